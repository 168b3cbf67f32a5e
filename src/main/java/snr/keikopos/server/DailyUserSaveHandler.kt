/*
 * Reads one RSalesDailyUser from the request body, converts it to an entity and upserts it into
 * the tenant database, answering 200, or 404 for an unknown tenant.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toEntity
import snr.keikopos.models.RSalesDailyUser

/** POST handler that stores a daily user in the tenant database of the given e-mail. */
class DailyUserSaveHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val model = call.receive<RSalesDailyUser>()
            // Unlike the other save handlers in this package, the entity is stored exactly as
            // converted, with no server timestamp or sync flag applied.
            val entity = model.toEntity()

            val dao = db.dailyUserDao()

            dao.upsert(entity)
            call.respond(HttpStatusCode.OK)
        }
    }
}
