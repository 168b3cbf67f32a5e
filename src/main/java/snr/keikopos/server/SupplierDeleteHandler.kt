/*
 * Handles a supplier delete by id for the tenant picked by the route's email. The row is read,
 * copied with isDeleted 1 and updatedAt set to the server's clock, and written back through
 * upsert, so it stays in the table. An unknown tenant gets 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class SupplierDeleteHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val database = registryService.getTenantDb(email)
            if (database == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            // Soft delete: the supplier is only flagged as deleted.
            database.supplierDao()
                .apply {
                    val toUpdate = selectById(id)
                    // An unknown id writes nothing but still answers 200, so repeating a delete
                    // also succeeds.
                    if (toUpdate != null) {
                        upsert(
                            toUpdate.copy(
                                updatedAt = System.currentTimeMillis(),
                                isDeleted = 1
                            )
                        )
                    }
                }
            call.respond(HttpStatusCode.OK)
        }
    }
}
