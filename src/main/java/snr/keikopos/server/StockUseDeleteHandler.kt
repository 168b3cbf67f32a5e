/*
 * Marks a tenant's stock use head as deleted by upserting a copy with deleted = 1; the tenant is
 * resolved from the email path value, with 404 when absent.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class StockUseDeleteHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.parameters["email"]!!
        val id = call.parameters["id"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        // Unknown ids are ignored and still get 200. Unlike the stock opname delete, no stock
        // helper is called here.
        val head = db.stockUseDao().selectHeadById(id)
        // Soft delete: the head is kept and only flagged as deleted
        if(head != null) db.stockUseDao().upsertHead(head.copy(deleted = 1))

        call.respond(HttpStatusCode.OK)
    }
}
