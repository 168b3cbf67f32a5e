/*
 * Serves a paged, filtered listing of stock use heads for the tenant whose database the registry
 * finds from the route's email. Two DAO calls run with the same search and date filters. One
 * fetches only the requested page and one counts every match, and both go out with the derived
 * page count in a PagedResultModel. An unknown tenant gets a bare 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

// Lists a tenant's stock use heads page by page, filtered by search text and an optional date range.
internal class StockUsePagedHandler(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            // Pages are 1-based: a missing or non-numeric page means 1, and a missing or
            // non-numeric pageSize means 20.
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
            val search = call.request.queryParameters["search"] ?: ""
            // The date bounds stay null when absent and reach the DAO as raw strings, unparsed.
            val from = call.request.queryParameters["from"]
            val to = call.request.queryParameters["to"]

            val database = registryService.getTenantDb(email)
            if (database != null) {
                // Rows to skip before this page: page 3 at pageSize 20 skips 40.
                val offset = (page - 1) * pageSize

                val items =
                    database
                        .stockUseDao()
                        .selectHeadPaged(
                            search = search,
                            from = from,
                            to = to,
                            pageSize = pageSize,
                            offset = offset,
                        )
                val total =
                    database
                        .stockUseDao()
                        .countHeadFiltered(
                            search = search,
                            from = from,
                            to = to,
                        )

                // Rounds up so a partial last page counts: 41 matches at pageSize 20 gives 2.05,
                // and so 3 pages.
                val totalPages = ceil(total.toDouble() / pageSize).toInt()

                call.respond(
                    PagedResultModel(
                        total = total.toInt(),
                        pageSize = pageSize,
                        page = page,
                        totalPages = totalPages,
                        items = items.map { it.toModel() },
                    ),
                )
            } else {
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
