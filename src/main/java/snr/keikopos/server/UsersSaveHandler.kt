/*
 * Stores one posted user for the tenant picked by the route's email through upsert, so a body with
 * an existing id replaces that row, then answers 200. The tenant is resolved before the body is
 * read, so an unknown email gets 404 without decoding anything.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.UsersModel
import snr.keikopos.models.toEntity

class UsersSaveHandler(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val model = call.receive<UsersModel>()
            // Stamp the entity with the current time and flag it before storing
            db.userDao().upsert(model.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1))
            call.respond(HttpStatusCode.OK)
        }
    }
}
