/*
 * Takes a JSON array of users for the tenant picked by the route's email and passes them as one
 * batch of entities to syncUsersWithTriggers, then answers 200. The run block answers 404 and
 * returns from invoke itself, so nothing after it runs for an unknown tenant.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.syncUsersWithTriggers
import snr.keikopos.models.UsersModel
import snr.keikopos.models.toEntity

internal class UsersSyncHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend operator fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        val db = registryService.getTenantDb(email) ?: run {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        val users = context.call.receive<List<UsersModel>>()
        // Incoming users are stamped with the current time and flagged before syncing
        val entities = users.map { it.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1) }
        syncUsersWithTriggers(entities, db.userDao())
        context.call.respond(HttpStatusCode.OK)
    }
}
