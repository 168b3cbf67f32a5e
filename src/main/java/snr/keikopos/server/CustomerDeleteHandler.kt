/*
 * Marks one customer, chosen by the id path parameter, as deleted in the tenant database. The row
 * is read first and then written back through upsert.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class CustomerDeleteHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val ds = registryService.getTenantDb(email)
            if (ds == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            // Soft delete: the record is kept and flagged as deleted
            val item = ds.customerDao().selectById(id)
            // An id with no matching row is not an error: nothing is written and 200 is still
            // returned.
            if (item != null) {
                // Only updatedAt and deleted change on the copy, and every other column of the
                // read row is written back as it was.
                ds.customerDao().upsert(
                    item.copy(
                        updatedAt = System.currentTimeMillis(),
                        deleted = 1
                    )
                )
            }

            call.respond(HttpStatusCode.OK)
        }
    }
}
