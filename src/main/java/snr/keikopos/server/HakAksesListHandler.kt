package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Route handler that lists all access rights of the tenant identified by the "email" path parameter.
class HakAksesListHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            // An unknown tenant answers 404 instead of an empty list.
            call.respond(db.hakAksesDao().getAllHakAkses().map { it.toModel() })
        }
    }
}
