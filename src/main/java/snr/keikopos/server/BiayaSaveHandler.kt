/*
 * Stores one biaya sent in the request body into the tenant database named by the email parameter,
 * and answers 200, or 404 for an unknown tenant.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.toEntity

/** Route handler that stores a biaya entry received in the request body for a tenant. */
internal class BiayaSaveHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = call.parameters["email"]!!
            // The tenant is resolved before the body is read, so an unknown email is rejected
            // without parsing the body.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val model = call.receive<BiayaModel>()
            // Any updatedAt and isSynced sent by the client are replaced: updatedAt gets the
            // server clock and isSynced is set to 1 before the upsert.
            db.biayaDao().upsert(model.toEntity().copy(
                updatedAt = System.currentTimeMillis(),
                isSynced = 1
            ))
            call.respond(HttpStatusCode.OK)
        }
    }
}
