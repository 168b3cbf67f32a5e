/*
 * Serves one page of a tenant's biaya operasional rows. The rows are filtered by search and an
 * optional from/to range and wrapped in a PagedResultModel. Page rows and the filtered total come
 * from two separate DAO calls with the same filters.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

internal class BiayaOperasionalPagedHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            // An absent or non-numeric page or pageSize falls back to 1 or 20.
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
            val search = call.request.queryParameters["search"] ?: ""
            val from = call.request.queryParameters["from"]
            val to = call.request.queryParameters["to"]
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            // Page numbers start at 1: page 2 with pageSize 20 skips 20 rows.
            val offset = (page - 1) * pageSize
            val items = db.biayaOperasionalDao().selectPaged(search, from, to, pageSize, offset)
            val total = db.biayaOperasionalDao().countFiltered(search, from, to)
            // For example, 41 matching rows at 20 per page give ceil(2.05) = 3 pages.
            val totalPages = ceil(total.toDouble() / pageSize).toInt()
            val list = items.map { it.toModel() }
            call.respond(PagedResultModel(total.toInt(), pageSize, page, totalPages, list))
        }
    }
}
