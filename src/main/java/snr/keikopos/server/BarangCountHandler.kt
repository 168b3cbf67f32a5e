package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Responds with the number of barang rows in the tenant database for "email".
internal class BarangCountHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        // A missing tenant answers 404, so any numeric reply, including 0, comes from an existing
        // tenant database.
        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        val count = db.barangDao().countAll()
        context.call.respond(count)
    }
}
