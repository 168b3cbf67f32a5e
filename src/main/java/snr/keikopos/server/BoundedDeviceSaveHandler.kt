/*
 * Reads one bounded device from the request body and upserts it into the tenant database named by
 * the email parameter, answering 200, or 404 for an unknown tenant.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toEntity
import snr.keikopos.models.BoundedDeviceModel

/** POST handler that stores a bounded device in the tenant database of the given e-mail. */
class BoundedDeviceSaveHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            val model = call.receive<BoundedDeviceModel>()

            val dao = db.boundedDeviceDao()
            // This entity's flag is named syncStatus, where other handlers in this package use
            // isSynced or synced. It is set to 1, and updatedAt is replaced with the server time.
            val entity = model.toEntity().copy(updatedAt = System.currentTimeMillis(), syncStatus = 1)
            dao.upsert(entity)

            call.respond(HttpStatusCode.OK)
        }
    }
}
