/*
 * Reads email and code from a flat JSON object and asks OtpService.verifyOtp about them. It
 * answers GenericResponse(true) with 200 on success, and GenericResponse(false) with a message and
 * 400 otherwise.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.GenericResponse

/** Route handler that verifies an OTP code sent for an email address. */
internal class VerifyOtpHandler(
    private val otpService: OtpService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val req = call.receive<Map<String, String>>()
        // Missing fields become empty strings, so an incomplete body still reaches verifyOtp
        // instead of failing here.
        val email = req["email"] ?: ""
        val code = req["code"] ?: ""

        if (otpService.verifyOtp(email, code)) {
            call.response.status(HttpStatusCode.OK)
            call.respond(GenericResponse(true))
        } else {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(GenericResponse(false, "OTP tidak valid"))
        }
    }
}
