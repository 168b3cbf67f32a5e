/*
 * Starts a password reset. The email is read from a JSON body when the request is sent as JSON,
 * and from the email query parameter otherwise. An OTP is generated and sent only when
 * registryService knows the email. A missing email gets 400, and an unregistered one gets 404 with
 * a message.
 */
package snr.keikopos.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.GenericResponse
import snr.keikopos.models.OtpRequest

/**
 * Route handler that sends an OTP to a registered email, read from a JSON body
 * or from the "email" query parameter.
 */
class ForgotPasswordHandler(
    private val registryService: RegistryService,
    private val otpService: OtpService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        context.handle()
    }

    private suspend fun RoutingContext.handle() {
        // For a JSON request, a query parameter is ignored even when the body holds no email.
        val email = if (call.request.contentType().match(ContentType.Application.Json)) {
            call.receive<OtpRequest>().email
        } else {
            call.request.queryParameters["email"]
        }

        // When no email comes from either source, the response is 400 and no OTP is generated.
        if (email == null) {
            call.respond(HttpStatusCode.BadRequest)
            return
        }

        if (registryService.isEmailExists(email)) {
            // The OTP is generated and sent before the response, so the 200 answer follows the
            // call to otpService.
            otpService.generateAndSendOtp(email)
            call.response.status(HttpStatusCode.OK)
            call.respond(GenericResponse(true, "OTP Sent"))
        } else {
            // The status is set first, so the following respond sends the message body with 404
            // instead of the default 200.
            call.response.status(HttpStatusCode.NotFound)
            call.respond(mapOf("message" to "Email tidak terdaftar"))
        }
    }
}
