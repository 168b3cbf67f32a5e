/*
 * Serves one page of a tenant's hutang rows, filtered by search and an optional from/to range. It
 * returns them in a PagedResultModel with the filtered total and page count. The rows and the
 * total come from two DAO calls that share the same filters.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

// ── Hutang list ───────────────────────────────────────────────────────────────

internal class HutangPagedHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email    = call.parameters["email"]!!
            // An absent or non-numeric page or pageSize falls back to 1 or 20.
            val page     = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
            val search   = call.request.queryParameters["search"] ?: ""
            val from     = call.request.queryParameters["from"]
            val to       = call.request.queryParameters["to"]
            // Unknown tenant: answer 404
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            // Pages start at 1, so page 4 with pageSize 20 gives offset 60.
            val offset     = (page - 1) * pageSize
            val items      = db.hutangDao().selectPaged(search, from, to, pageSize, offset)
            val total      = db.hutangDao().countFiltered(search, from, to)
            // For example, 61 matching rows at 20 per page give ceil(3.05) = 4 pages.
            val totalPages = kotlin.math.ceil(total.toDouble() / pageSize).toInt()
            call.respond(PagedResultModel(total.toInt(), pageSize, page, totalPages, items.map { it.toModel() }))
        }
    }
}
