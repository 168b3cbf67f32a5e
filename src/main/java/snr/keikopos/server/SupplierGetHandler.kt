/*
 * Both misses answer a bare 404: an email with no tenant database, and a kode that selectByKode
 * does not find, so the status alone does not tell them apart. A found row is mapped to its model
 * before it is sent.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Route handler: looks up a supplier by its kode in the tenant database resolved from the e-mail.
internal class SupplierGetHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val kode = call.parameters["kode"]!!
            val db = registryService.getTenantDb(email)
            if (db == null) {
                call.respond(HttpStatusCode.NotFound)
                return
            }
            val s = db.supplierDao().selectByKode(kode)
            if (s != null) {
                call.respond(s.toModel())
            } else {
                call.respond(HttpStatusCode.NotFound)
            }
        }
    }
}
