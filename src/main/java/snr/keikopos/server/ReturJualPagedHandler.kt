/*
 * Follows the same paging flow as the returBeli handler but over returJualDao. It defaults to page
 * 1 and pageSize 20, answers 404 for an unknown tenant, then runs one page query and one count
 * query that share search, from and to.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

class ReturJualPagedHandler(val registryService: RegistryService) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(ctx: RoutingContext) {
        val email = ctx.call.parameters["email"]!!
        val page = ctx.call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val pageSize = ctx.call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
        val search = ctx.call.request.queryParameters["search"] ?: ""
        val from = ctx.call.request.queryParameters["from"]
        val to = ctx.call.request.queryParameters["to"]

        // The lookup happens after the query values are read but before any DAO call.
        val db = registryService.getTenantDb(email)
        if (db == null) {
            ctx.call.respond(HttpStatusCode.NotFound)
            return
        }

        // Rows skipped before this page: page 1 gives 0, and page 2 with pageSize 20 gives 20.
        val offset = (page - 1) * pageSize
        val items = db.returJualDao().selectHeadPaged(search, from, to, pageSize, offset)
        val total = db.returJualDao().countHeadFiltered(search, from, to)
        // A total of 20 with pageSize 20 gives exactly 1 page; a total of 21 gives 2.
        val totalPages = Math.ceil(total.toDouble() / pageSize).toInt()

        val dtos = items.map { it.toModel() }

        // Arguments are positional: total, pageSize, page, totalPages, then the mapped items.
        ctx.call.respond(
            PagedResultModel(
                total.toInt(),
                pageSize,
                page,
                totalPages,
                dtos
            )
        )
    }
}
