/*
 * Sends every biaya row of a tenant as a list of models, or 404 when the email matches no tenant
 * database.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class BiayaListHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        // The run block sends 404 and returns from invoke, so selectAllList is reached only for a
        // known tenant.
        val db = registryService.getTenantDb(email) ?: run {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        val biaya = db.biayaDao().selectAllList()
        context.call.respond(biaya.map { it.toModel() })
    }
}
