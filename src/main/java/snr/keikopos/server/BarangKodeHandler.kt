/*
 * Answers the barang that selectByKode returns for the kode path parameter in the email tenant's
 * database, sent as the object itself with no model mapping, or 404 when the database or the
 * barang is missing.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class BarangKodeHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        val kode = context.call.parameters["kode"]!!

        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        val barang = db.barangDao().selectByKode(kode)
        if (barang != null) {
            context.call.respond(barang)
        } else {
            context.call.respond(HttpStatusCode.NotFound)
        }
    }
}
