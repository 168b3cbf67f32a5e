/*
 * Reports how many perusahaan rows a tenant database holds, sending a StatusResponse of the email
 * and that count. A missing email gets 400 and an unknown tenant 404. Any exception during lookup
 * or query is printed and answered with 500 and its message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal class TenantStatusHandler(
  private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // call.parameters also holds query values, which is how the ?email= form used by the
            // tests reaches this check.
            val email = call.parameters["email"]
            if (email == null) {
                call.respondText("Missing email", status = HttpStatusCode.BadRequest)
                return
            }

            try {
                val db = registryService.getTenantDb(email)
                if (db == null) {
                    call.respondText("Tenant not found", status = HttpStatusCode.NotFound)
                    return
                }

                val perusahaan = db.perusahaanDao().selectAll()
                call.respond(
                    StatusResponse(
                        email,
                        perusahaan.size
                    )
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                call.respondText("Internal server error: ${e.message}", status = HttpStatusCode.InternalServerError)
            }
        }
    }
}
