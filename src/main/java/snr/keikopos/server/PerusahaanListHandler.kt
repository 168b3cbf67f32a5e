/*
 * Returns the tenant's perusahaan record as a JSON list. The list has one element when
 * getPerusahaan finds a row and is empty when it returns null; an email with no tenant database
 * gets 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class PerusahaanListHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!

            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val p      = db.perusahaanDao().getPerusahaan()
            // Wrapping the record in a list keeps the response shape the same whether or not the
            // record exists.
            val result = if (p != null) listOf(p.toModel()) else emptyList()

            call.respond(result)
        }
    }
}
