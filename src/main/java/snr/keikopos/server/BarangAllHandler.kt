/*
 * Responds with all rows from selectAllVBarang in the tenant database for the email path
 * parameter, or 404 when getTenantDb returns null.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class BarangAllHandler(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend operator fun invoke(context: RoutingContext) {
        // A route without an email parameter throws at this assertion.
        val email = context.call.parameters["email"]!!
        val database = registryService.getTenantDb(email)
        if (database == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        val dao = database.barangDao()
        context.call.respond(dao.selectAllVBarang())
    }
}
