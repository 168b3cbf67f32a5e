/*
 * Takes a JSON array of suppliers for the tenant picked by the route's email and hands them to
 * syncSuppliersWithTriggers as one batch, then answers 200. Each item is first turned into an
 * entity with the server's clock as updatedAt and isSynced 1. An unknown tenant gets 404 before
 * the body is read.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.syncSuppliersWithTriggers
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toEntity

internal class SupplierSyncHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val database = registryService.getTenantDb(email)
            if (database == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val suppliers = call.receive<List<SupplierModel>>()

            val toUpsert = suppliers.map {
                // The clock is read per item, so one batch can carry slightly different updatedAt
                // values.
                it.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
            }
            val supplierDao = database.supplierDao()
            syncSuppliersWithTriggers(toUpsert, supplierDao)
            call.respond(HttpStatusCode.OK)
        }
    }
}
