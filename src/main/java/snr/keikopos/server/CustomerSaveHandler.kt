/*
 * Upserts one customer sent in the request body into the tenant database, answering 200, or 404
 * for an unknown tenant.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.toEntity

internal class CustomerSaveHandler(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val body = call.receive<CustomerModel>()
            // The client's updatedAt and synced values are replaced with the server time and 1
            // before the upsert.
            db.customerDao().upsert(body.toEntity().copy(updatedAt = System.currentTimeMillis(), synced = 1))
            call.respond(HttpStatusCode.OK)
        }
    }
}
