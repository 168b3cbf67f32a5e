/*
 * Generates and sends an OTP. The email comes from a JSON OtpRequest body when the request is
 * JSON, or from the email query parameter otherwise; with no email the handler answers 400.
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

internal class SendOtpHandler(
    private val otpService: OtpService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = when {
            // match ignores parameters such as charset, so application/json;charset=UTF-8 still
            // takes the body branch.
            context.call.request.contentType().match(ContentType.Application.Json) -> {
                val req = context.call.receive<OtpRequest>()
                req.email
            }
            else -> context.call.request.queryParameters["email"]
        }

        // A missing email query parameter gives null here and ends in the 400 branch.
        if (email != null) {
            otpService.generateAndSendOtp(email)
            context.call.response.status(HttpStatusCode.OK)
            context.call.respond(GenericResponse(true, "OTP Sent"))
        } else {
            context.call.response.status(HttpStatusCode.BadRequest)
            // The 400 body is a plain string, not a GenericResponse like the success branch.
            context.call.respond("Email diperlukan")
        }
    }
}
