/*
 * Deletes one beli head, chosen by the id path parameter, from the tenant database named by the
 * email parameter. It answers 200 after the delete, or 404 when the tenant is unknown.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class BeliDeleteHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val id = call.parameters["id"]!!
            val db = registryService.getTenantDb(email)
            if (db != null) {
                // Nothing here checks that the id existed, so the answer is 200 either way.
                db.beliDao().deleteHead(id)
                call.respond(HttpStatusCode.OK)
            } else call.respond(HttpStatusCode.NotFound)
        }
    }
}
