/*
 * Fetches one customer by the kode path parameter from a tenant's database and returns it as a
 * model.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class CustomerGetHandler(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val kode = call.parameters["kode"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val row = db.customerDao().selectByKode(kode)
            // 404 covers both an unknown tenant and a missing kode, and the status alone does not
            // tell them apart.
            if (row == null) call.respond(HttpStatusCode.NotFound) else call.respond(row.toModel())
        }
    }
}
