/*
 * Sends every customer of a tenant as a list of models, or 404 when the email matches no tenant
 * database.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

class CustomerListHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val businessEmail = context.call.parameters["email"]!!
        val database = registryService.getTenantDb(businessEmail)
        if (database == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        // No filter or paging is applied, so the response size grows with the table.
        val rows = database.customerDao().selectAllList()
        context.call.respond(rows.map { it.toModel() })
    }
}
