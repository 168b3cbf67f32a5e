/*
 * Returns the number of a tenant's customers that match the query text, or 404 for an unknown
 * tenant.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class CustomerFilteredCountHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routing: RoutingContext) {
        val email = routing.call.parameters["email"]!!
        // An absent query becomes the empty string before it reaches selectFilteredCount.
        val query = routing.call.request.queryParameters["query"] ?: ""

        val db = registryService.getTenantDb(email)
        if (db == null) {
            routing.call.respond(HttpStatusCode.NotFound)
            return
        }

        val dao = db.customerDao()
        val count = dao.selectFilteredCount(query)
        // The count is sent as the bare response body, not wrapped in an object.
        routing.call.respond(count)
    }
}
