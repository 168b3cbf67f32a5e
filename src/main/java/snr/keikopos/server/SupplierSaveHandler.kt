/*
 * The posted body is decoded into a SupplierModel, turned into an entity and upserted, so an
 * existing id is overwritten. The server replaces the client's updatedAt with its own clock and
 * sets isSynced to 1 before storing.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toEntity

// Route handler: stores the posted supplier in the tenant database resolved from the e-mail.
internal class SupplierSaveHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email)
            // The tenant is resolved before the body is read, so an unknown email gets 404 without
            // decoding the payload.
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            val model = call.receive<SupplierModel>()
            db.supplierDao().upsert(
                model.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
            )
            call.respond(HttpStatusCode.OK)
        }
    }
}
