/*
 * Checks a posted LoginRequest against the registry and answers with a LoginMasterResponse. On a
 * match the response carries success, a token built from the tenant's uid and the tenant record;
 * otherwise it returns status 401 with success false and a message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.LoginMasterResponse
import snr.keikopos.models.LoginRequest

class LoginHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val loginReq = call.receive<LoginRequest>()
            // validateLogin returns the tenant when the credentials match and null otherwise. Null
            // is the only failure signal this handler acts on.
            val tenant = registryService.validateLogin(loginReq.email, loginReq.password)

            if (tenant != null) {
                // SUKSES: Tenant ditemukan di registry, kirim data mereka balik
                val mockToken = "mock-token-${tenant.uid}"

                call.respond(LoginMasterResponse(
                    success = true,
                    token = mockToken,
                    user = tenant
                ))
            } else {
                // GAGAL
                call.response.status(HttpStatusCode.Unauthorized)
                // The status was set just before, so this body goes out with 401 instead of the
                // default 200.
                call.respond(LoginMasterResponse(
                    success = false,
                    message = "Email atau Password salah"
                ))
            }
        }
    }
}
