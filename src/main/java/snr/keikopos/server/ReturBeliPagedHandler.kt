/*
 * Pages a tenant's returBeli head rows. The email picks the tenant database, then selectHeadPaged
 * and countHeadFiltered run with the same search and date bounds. PagedResultModel receives total,
 * pageSize, page, totalPages and items in that positional order.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toModel

internal class ReturBeliPagedHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val email = call.parameters["email"]!!

        val page     = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
        val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
        val search   = call.request.queryParameters["search"] ?: ""
        val from     = call.request.queryParameters["from"]
        val to       = call.request.queryParameters["to"]

        // An unknown tenant gets 404 before any DAO call.
        val db = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound); return
        }

        // For example, page 4 with pageSize 10 gives offset 30.
        val offset   = (page - 1) * pageSize
        val items    = db.returBeliDao().selectHeadPaged(search, from, to, pageSize, offset)
        val total    = db.returBeliDao().countHeadFiltered(search, from, to)
        // Math.ceil on a double division counts the partial page, so 31 rows at 10 per page give 4
        // pages.
        val totalPages = Math.ceil(total.toDouble() / pageSize).toInt()

        call.respond(
            PagedResultModel(total.toInt(), pageSize, page, totalPages, items.map { it.toModel() })
        )
    }
}
