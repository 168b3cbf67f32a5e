/*
 * Answers the toModel form of the barang with the kode path parameter in the email tenant's
 * database, or 404 when the database or the barang is missing.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Responds with the barang identified by "kode" in the tenant database for "email".
internal class BarangGetHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        val kode = context.call.parameters["kode"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        // The let block ends in respond, which returns Unit, so the elvis branch runs only when
        // selectByKode gives null.
        db.barangDao().selectByKode(kode)?.let { b ->
            context.call.respond(b.toModel())
        } ?: context.call.respond(HttpStatusCode.NotFound)
    }
}
