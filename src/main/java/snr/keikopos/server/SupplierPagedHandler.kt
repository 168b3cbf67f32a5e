/*
 * Sends one slice of the tenant's suppliers from selectPaged as a plain list of models, with no
 * total or page count, so the end of the data shows only as a list shorter than limit. An unknown
 * tenant gets 404.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import snr.keikopos.models.toModel

internal class SupplierPagedHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        // Missing or non-numeric paging parameters fall back to the defaults
        val limit = context.call.request.queryParameters["limit"]?.toLongOrNull() ?: 50L
        // Example: limit 5 with offset 2 over three suppliers returns only the third.
        val offset = context.call.request.queryParameters["offset"]?.toLongOrNull() ?: 0L
        val database = registryService.getTenantDb(email)
        if (database == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        val suppliers = database.supplierDao().selectPaged(limit, offset).map { it.toModel() }
        context.call.respond(suppliers)
    }
}
