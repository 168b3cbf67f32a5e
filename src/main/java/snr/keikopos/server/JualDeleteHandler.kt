/*
 * Removes a sale head chosen by the id path parameter from the tenant database, answering 200, or
 * 404 when the email matches no tenant.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

// Deletes a sale header in the tenant database for the given email.
internal class JualDeleteHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        val id = context.call.parameters["id"]!!
        
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb != null) {
            // The id is passed to deleteHead unchecked, and 200 follows whether or not a row
            // matched.
            tenantDb.jualDao().deleteHead(id)
            context.call.respond(HttpStatusCode.OK)
        } else {
            context.call.respond(HttpStatusCode.NotFound)
        }
    }
}
