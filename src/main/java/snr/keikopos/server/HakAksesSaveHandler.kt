/*
 * Upserts one hak akses sent in the request body into the tenant database and confirms with a
 * GenericResponse body.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.models.GenericResponse
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.toEntity

internal class HakAksesSaveHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound); return
            }

            val model = call.receive<HakAksesModel>()
            // aktif is always forced to 1, so a save cannot store an inactive record whatever the
            // client sent.
            db.hakAksesDao().upsert(model.toEntity().copy(aktif = 1))

            // Unlike most handlers here, success carries a GenericResponse(true) body, not a bare
            // 200 status.
            call.respond(HttpStatusCode.OK, GenericResponse(true))
        }
    }
}
