/*
 * Soft-deletes one stock opname record. It looks the record up by id in the tenant database and,
 * if it is not yet deleted, passes a copy with deleted = 1 as a delete to
 * upsertStockOpnamesWithTriggers along with the stock DAO. It then upserts the flagged copy.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers

internal class StockOpnameDeleteHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext): Unit = with(routingContext) {
        val email = call.parameters["email"]!!
        val id = call.parameters["id"]!!

        val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
        val stockOpnameDao = db.stockOpnameDao()

        val stockOpname = stockOpnameDao.selectById(id)

        // Missing or already-deleted records are left alone, so a repeated call does not run the
        // stock triggers a second time.
        if (stockOpname != null && stockOpname.deleted == 0) {
            // Soft delete: the record is kept and only flagged as deleted
            upsertStockOpnamesWithTriggers(
                inserts = emptyList(),
                deletes = listOf(stockOpname.copy(deleted = 1)),
                dao = stockOpnameDao,
                stockDao = db.stockDao()
            )
            stockOpnameDao.upsert(stockOpname.copy(deleted = 1))
        }

        // Once the tenant is found, 200 is sent in every case, including for an unknown id.
        call.respond(HttpStatusCode.OK)
    }
}
