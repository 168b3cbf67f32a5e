/*
 * Upserts the tenant's perusahaan record from a posted CreatePerusahaanRequest and answers with
 * GenericResponse(true). An email with no tenant database gets 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.models.CreatePerusahaanRequest
import snr.keikopos.models.GenericResponse

internal class PerusahaanSaveHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            // The tenant is resolved before the body is read, so an unknown email gets 404 without
            // the request being parsed.
            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound); return
            }

            val req = call.receive<CreatePerusahaanRequest>()
            // Fields the request does not carry are filled in here: icon and email are empty, tgl
            // is the current epoch millis and versi is 1. pkp becomes 1 or 0, tlp goes to hp,
            // ppnVal to nppkp and resetFaktur to faktur.
            val entity = PerusahaanEntity(
                id = req.id,
                nama = req.nama,
                icon = "",
                slogan = req.slogan,
                alamat = req.alamat,
                hp = req.tlp,
                email = "",
                pkp = if (req.pkp) 1 else 0,
                nppkp = req.ppnVal,
                faktur = req.resetFaktur,
                tgl = System.currentTimeMillis(),
                versi = 1
            )
            // The stored versi becomes 1 on every save, whatever value it held before.
            db.perusahaanDao().upsert(entity)

            call.respond(HttpStatusCode.OK, GenericResponse(true))
        }
    }
}
