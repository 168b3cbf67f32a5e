/*
 * Sends all bounded devices of a tenant as models, or 404 when the email matches no tenant
 * database.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel

internal class BoundedDeviceListHandler(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        // selectAll is called with no filter or paging, so the response holds every stored device.
        val deviceEntities = db.boundedDeviceDao().selectAll()
        context.call.respond(deviceEntities.map { it.toModel() })
    }
}
