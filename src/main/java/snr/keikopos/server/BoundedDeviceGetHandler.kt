/*
 * Looks up one bounded device by the deviceId path parameter in a tenant's database and returns it
 * as a model.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel

internal class BoundedDeviceGetHandler(private val registryService: RegistryService) :
    suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        val deviceId = context.call.parameters["deviceId"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        val deviceEntity = db.boundedDeviceDao().selectByDeviceId(deviceId)
        // 404 is sent both for an unknown tenant and for an unknown device, and the status alone
        // does not tell the two apart.
        if (deviceEntity != null) context.call.respond(deviceEntity.toModel())
        else context.call.respond(HttpStatusCode.NotFound)
    }
}
