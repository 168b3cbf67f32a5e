package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

/** Route handler that responds with every jenis of the tenant named by the "email" parameter. */
internal class JenisListHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            // Every row is returned unpaged; an unknown tenant answers 404 rather than an empty
            // list.
            val models = db.jenisDao().selectAllList().map { it.toModel() }
            call.respond(models)
        }
    }
}
