package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class BiayaListHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(call: RoutingContext) {
        val email = call.call.parameters["email"]!!
        val db = registryService.getTenantDb(email) ?: run {
            call.call.respond(HttpStatusCode.NotFound)
            return
        }
        val check = db.biayaDao().selectAllList()
        call.call.respond(check.map { it.toModel() })
    }
}
