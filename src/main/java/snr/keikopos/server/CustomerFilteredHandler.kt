/*
 * Returns one block of a tenant's customers that match the query text, using limit/offset paging,
 * as a list of models.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

class CustomerFilteredHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routing: RoutingContext) {
        val email = routing.call.parameters["email"]!!
        val query = routing.call.request.queryParameters["query"] ?: ""
        // An absent or non-numeric limit or offset falls back to 50 or 0, so a bare request
        // returns the first 50 matches.
        val limit = routing.call.request.queryParameters["limit"]?.toLongOrNull() ?: 50L
        val offset = routing.call.request.queryParameters["offset"]?.toLongOrNull() ?: 0L

        val db = registryService.getTenantDb(email)
        if (db == null) {
            routing.call.respond(HttpStatusCode.NotFound)
            return
        }

        val dao = db.customerDao()
        // Only the rows are returned, with no total, so a client needs the separate count handler
        // to size its pages.
        val all = dao.selectFilteredPaged(query, limit, offset).map { it.toModel() }
        routing.call.respond(all)
    }
}
