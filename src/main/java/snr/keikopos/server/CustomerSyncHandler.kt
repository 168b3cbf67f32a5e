/*
 * Upserts each customer of a posted list into the tenant database with one shared server timestamp
 * and synced = 1. An unknown tenant gets 404 before the body is read.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.models.CustomerModel
import snr.keikopos.models.toEntity

class CustomerSyncHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val ds = registryService.getTenantDb(email)
            if (ds == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val items = call.receive<List<CustomerModel>>()

            // One timestamp is taken for the whole batch, so every row of a request gets the same
            // updatedAt.
            val time = System.currentTimeMillis()
            // Rows are written one upsert at a time. An empty list writes nothing and still
            // answers 200.
            items.forEach {
                ds.customerDao().upsert(it.toEntity().copy(updatedAt = time, synced = 1))
            }

            call.respond(HttpStatusCode.OK)
        }
    }
}
