/*
 * Decodes a BarangModel from the request body and upserts its toEntity form through barangDao in
 * the email tenant's database, answering 200, or 404 when getTenantDb returns null.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BarangModel
import snr.keikopos.models.toEntity

internal class BarangSaveHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // The tenant is checked before the body is decoded, so an unknown email answers 404
            // without the body being read.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val dto = call.receive<BarangModel>()
            // Stamp the update time and flag the row as synced
            db.barangDao().upsert(dto.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1))
            call.respond(HttpStatusCode.OK)
        }
    }
}
