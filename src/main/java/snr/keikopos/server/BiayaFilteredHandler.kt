/*
 * Answers with the tenant's biaya rows that selectFiltered returns for the query text, converted
 * to models, or with 404 for an unknown tenant.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import snr.keikopos.models.toModel

/** Route handler that lists a tenant's biaya entries, filtered by the optional "query" parameter. */
internal class BiayaFilteredHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            // An absent query becomes the empty string, and that string is passed to
            // selectFiltered unchanged.
            val query = call.request.queryParameters["query"] ?: ""
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            call.respond(db.biayaDao().selectFiltered(query).map { it.toModel() })
        }
    }
}
