/*
 * Reverses StockOpnameDeleteHandler. For a record flagged deleted = 1, it passes a copy with
 * deleted = 0 as an insert to upsertStockOpnamesWithTriggers together with the stock DAO.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers

internal class StockOpnameRestoreHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext): Unit = with(routingContext) {
        val email = call.parameters["email"]!!
        val id = call.parameters["id"]!!

        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
        val stockOpnameDao = db.stockOpnameDao()

        val stockOpname = stockOpnameDao.selectById(id)

        // Missing or non-deleted records are skipped, so restoring twice does not apply the insert
        // again.
        if (stockOpname != null && stockOpname.deleted == 1) {
            // Clears the deleted flag again
            upsertStockOpnamesWithTriggers(
                inserts = listOf(stockOpname.copy(deleted = 0)),
                deletes = emptyList(),
                dao = stockOpnameDao,
                stockDao = db.stockDao()
            )
        }

        // Answers 200 whether or not anything changed.
        call.respond(HttpStatusCode.OK)
    }
}
