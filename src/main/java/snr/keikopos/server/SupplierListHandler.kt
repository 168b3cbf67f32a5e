/*
 * Sends every row selectAllList returns for the tenant picked by the route's email, mapped to
 * models, or 404 for an unknown tenant. The tests expect a default supplier with kode 000 in the
 * list and soft-deleted ones left out.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import io.ktor.server.response.respond
import snr.keikopos.models.toModel

internal class SupplierListHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        val database = registryService.getTenantDb(email)
        if (database == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        val suppliers = database.supplierDao().selectAllList().map { it.toModel() }
        context.call.respond(suppliers)
    }
}
