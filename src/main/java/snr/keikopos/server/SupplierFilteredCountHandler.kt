/*
 * Answers with the bare number of suppliers that selectFilteredCount finds for the query, in the
 * tenant database picked by the route's email, or 404 when that tenant is unknown.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond

/**
 * Returns the total count of suppliers matching an optional text query.
 */
internal class SupplierFilteredCountHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // A missing query reaches the DAO as an empty string, not null.
            val query = call.request.queryParameters["query"] ?: ""

            val tenantDb = registryService.getTenantDb(email)

            if (tenantDb == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val dao = tenantDb.supplierDao()
            call.respond(dao.selectFilteredCount(query))
        }
    }
}
