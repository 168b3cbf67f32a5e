/*
 * A null tenant database ends the request with 404 before barangDao is reached.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/** Responds with all barang rows of the tenant identified by the "email" parameter. */
internal class BarangListHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]

            // email is read as nullable and asserted only here, so a route without it throws at
            // this call.
            val db = registryService.getTenantDb(email!!)
            if(db == null){
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val list = db.barangDao().selectAllVBarang()
            call.respond(list)
        }
    }
}
