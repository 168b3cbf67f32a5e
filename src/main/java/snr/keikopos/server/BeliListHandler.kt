/*
 * Converts every beli head of a tenant to a model and sends them all as one list, without paging
 * or filtering.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/**
 * Route list semua Beli Head untuk tenant tertentu.
 */
internal class BeliListHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext): Unit = with(context) {
        val email = call.parameters["email"]!!
        // The run block sends 404 and returns from invoke, so no DAO call is made for an unknown
        // tenant.
        val db = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound)
            return
        }

        val isi = db.beliDao().selectAllHeadList()
        call.respond(isi.map { it.toModel() })
    }
}
