/*
 * Answers one page of selectPaged rows, each mapped through toModel, from the email tenant's
 * database, or 404 when getTenantDb returns null.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

internal class BarangPagedHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        // When absent or not parseable as a Long, limit becomes 50 and offset 0; a request with
        // only limit=20 therefore passes 20 and 0.
        val limit = context.call.request.queryParameters["limit"]?.toLongOrNull() ?: 50L
        val offset = context.call.request.queryParameters["offset"]?.toLongOrNull() ?: 0L

        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        val barang = db.barangDao().selectPaged(limit, offset).map { it.toModel() }
        context.call.respond(barang)
    }
}
