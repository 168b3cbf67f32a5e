/*
 * Creates a tenant account after an OTP check and echoes the new record. A failed check gives 400
 * and an existing email gives 409. On success it builds a UsersMasterModel with a random UUID, a
 * bcrypt hash and a 30-day expiry, registers it with the permission list and clears the verified
 * flag.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.mindrot.jbcrypt.BCrypt
import snr.keikopos.models.RegisterWithOtpRequest
import snr.keikopos.models.UsersMasterModel

class RegisterHandler(
    private val otpService: OtpService,
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<RegisterWithOtpRequest>()

            // Check verification
            val isValid = if (req.otp.isNotBlank()) {
                // Any non-blank value is checked against the OTP for this email; an empty or
                // whitespace-only value falls through to isVerified instead.
                otpService.verifyOtp(req.email, req.otp)
            } else {
                // Use previously verified email flag
                otpService.isVerified(req.email)
            }

            // This check runs before the email-exists test, so an unverified request gets 400 even
            // for a registered email.
            if (!isValid) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(mapOf("message" to "OTP tidak valid atau kadaluwarsa"))
                return
            }

            // Reached only after a passing OTP check; a duplicate email stops here with 409 before
            // anything is written.
            if (registryService.isEmailExists(req.email)) {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(mapOf("message" to "Email sudah terdaftar"))
                return
            }

            // Proceed with registration
            val now = LocalDateTime.now()
            val newUid = UUID.randomUUID().toString()
            // gensalt gives a fresh random salt for each hash, so equal passwords store different
            // values; only the hash goes into the model.
            val hashedPassword = BCrypt.hashpw(req.password, BCrypt.gensalt())
            // The expiry is now plus 30 days, formatted as a zoneless LocalDateTime string in the
            // same format as the creation time passed below.
            val expiryDate = now.plus(30, ChronoUnit.DAYS).toString()

            // Arguments are positional, so their order must follow the UsersMasterModel
            // constructor. The null fills the slot after type.
            val newTenant = UsersMasterModel(
                newUid,
                req.email,
                req.nama,
                hashedPassword,
                now.toString(),
                expiryDate,
                req.type,
                null,
                req.perusahaanNama,
                req.perusahaanSlogan,
                req.perusahaanAlamat,
                req.perusahaanTlp,
                req.isPkp,
                System.currentTimeMillis()
            )

            // registerTenant runs before clearVerified, so if it throws, the verified flag is kept
            // for a retry.
            registryService.registerTenant(newTenant, req.permissionList)

            // Clear verification status after successful registration
            otpService.clearVerified(req.email)

            // Responds with the new model so the client receives the generated uid and dates.
            call.respond(newTenant)
        }
    }
}
