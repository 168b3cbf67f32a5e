/*
 * Sends every EDC row of a tenant as a list of models, or 404 when the email matches no tenant
 * database.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.EDCEntity
import snr.keikopos.models.toModel

internal class EDCListHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val entities = db.edcDao().selectAllList()
            // The EDCEntity::toModel reference selects the entity-to-model extension imported from
            // the models package.
            call.respond(entities.map(EDCEntity::toModel))
        }
    }
}
