package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond

import snr.keikopos.models.toModel

/**
 * Retrieves a paged and filtered list of suppliers in the tenant database.
 *
 * This endpoint supports text-based filtering and pagination through query parameters.
 * When no parameters are provided, it returns the first page (50 records).
 */
internal class SupplierFilteredHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email  = call.parameters["email"]!!
            val query  = call.request.queryParameters["query"]  ?: ""
            // Missing or non-numeric limit and offset fall back to 50 and 0.
            val limit  = call.request.queryParameters["limit"]?.toLongOrNull()  ?: 50L
            val offset = call.request.queryParameters["offset"]?.toLongOrNull() ?: 0L

            val tenantDb = registryService.getTenantDb(email)

            if (tenantDb == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val dao   = tenantDb.supplierDao()
            // offset counts rows, not pages: limit 50 with offset 100 returns the third block of
            // 50.
            val items = dao.selectFilteredPaged(query, limit, offset).map { it.toModel() }
            call.respond(items)
        }
    }
}
