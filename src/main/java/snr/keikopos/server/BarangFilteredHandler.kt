/*
 * Answers one page of selectFilteredPaged results, each mapped through toModel, for the tenant of
 * the email path parameter; query, limit and offset come from query parameters, and a null tenant
 * database gives 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Lists a tenant's items matching the query, one page at a time.
internal class BarangFilteredHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val query = call.request.queryParameters["query"] ?: ""
            // A missing or non-numeric limit, such as limit=abc, falls back to 50, and offset
            // falls back to 0 in the same way.
            val limit = call.request.queryParameters["limit"]?.toLongOrNull() ?: 50L
            val offset = call.request.queryParameters["offset"]?.toLongOrNull() ?: 0L

            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val dao = db.barangDao()
            val result = dao.selectFilteredPaged(query, limit, offset).map { it.toModel() }
            call.respond(result)
        }
    }
}
