/*
 * Answers with the selectFilteredCount result for the query parameter in the tenant database of
 * the email path parameter, or 404 when getTenantDb returns null.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Counts a tenant's items matching the query.
internal class BarangFilteredCountHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // A missing query becomes the empty string, which is passed to selectFilteredCount as
            // is.
            val query = call.request.queryParameters["query"] ?: ""

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val dao = db.barangDao()
            val count = dao.selectFilteredCount(query)
            call.respond(count)
        }
    }
}
