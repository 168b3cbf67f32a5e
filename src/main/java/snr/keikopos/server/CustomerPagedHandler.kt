/*
 * Returns one block of a tenant's customers by raw limit/offset, with no search filter, as a list
 * of models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

class CustomerPagedHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val businessEmail = context.call.parameters["email"]!!
        // offset counts rows, not pages. With limit 50, offset 100 returns the third block of 50.
        // Missing or non-numeric values fall back to 50 and 0.
        val limit = context.call.request.queryParameters["limit"]?.toLongOrNull() ?: 50L
        val offset = context.call.request.queryParameters["offset"]?.toLongOrNull() ?: 0L
        val database = registryService.getTenantDb(businessEmail)
        if (database == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        // No total is sent, so the client cannot tell from this response alone how many rows
        // remain.
        val rows = database.customerDao().selectPaged(limit, offset)
        context.call.respond(rows.map { it.toModel() })
    }
}
