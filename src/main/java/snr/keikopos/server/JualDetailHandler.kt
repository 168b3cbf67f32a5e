/*
 * Returns the sale detail rows of the transaction given by the NoTrx query parameter, converted to
 * models, or 404 for an unknown tenant.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.toModel

// Lists the sale details of a transaction; an empty list when no NoTrx is given.
internal class JualDetailHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        // The query key is read exactly as NoTrx and may be absent.
        val noTrx = context.call.request.queryParameters["NoTrx"]
        
        val tenantDb = registryService.getTenantDb(email)
        if (tenantDb != null) {
            // Without NoTrx there is no DAO call, and the response is 200 with an empty list, so
            // an empty result does not show whether the parameter was sent.
            val details = if (noTrx != null) {
                tenantDb.jualDao().selectDetailsByNoTrx(noTrx).map { it.toModel() }
            } else {
                emptyList()
            }
            context.call.respond(details)
        } else {
            context.call.respond(HttpStatusCode.NotFound)
        }
    }
}
