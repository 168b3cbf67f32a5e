/*
 * Accepts a JSON list of barang models for one tenant, stamps each with the server clock and
 * isSynced = 1, and passes the batch to syncBarangsWithTriggers along with the tenant's barang,
 * multi-price and stock DAOs. The tenant is resolved before the body is read, so an unknown email
 * gets 404 without the body being parsed.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.db.dao.syncBarangsWithTriggers
import snr.keikopos.models.BarangModel
import snr.keikopos.models.toEntity

/** Stores the posted barang list in the tenant identified by the "email" parameter. */
internal class BarangSyncHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {

            val email = call.parameters["email"]
            // A missing email parameter makes !! throw before any lookup is made.
            val db = registryService.getTenantDb(email!!)
            if(db == null){
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val list = call.receive<List<BarangModel>>()
            val entities = list.map {
                // currentTimeMillis is read once per item, so items in one batch can carry
                // slightly different updatedAt values.
                it.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
            }

            syncBarangsWithTriggers(entities, db.barangDao(), db.barangMultiPriceDao(), db.stockDao())
            call.respond(HttpStatusCode.OK)
        }
    }
}
