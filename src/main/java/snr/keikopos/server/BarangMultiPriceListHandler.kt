/*
 * Answers the toModel form of every multi-price row that selectByKode returns for the kode path
 * parameter in the email tenant's database.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class BarangMultiPriceListHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val kode = call.parameters["kode"]!!
            // respond returns Unit, so this elvis both sends 404 and leaves invoke when
            // getTenantDb returns null.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            call.respond(db.barangMultiPriceDao().selectByKode(kode).map { it.toModel() })
        }
    }
}
