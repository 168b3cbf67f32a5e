/*
 * Returns the beli detail rows of one transaction as models, or 404 when the email matches no
 * tenant database.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.toModel

class BeliDetailHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // The query key is read exactly as NoTrx and is optional.
            val noTrx = call.request.queryParameters["NoTrx"]
            val db = registryService.getTenantDb(email)
            if (db != null) {
                // Without NoTrx the response is still 200, with an empty list. The explicit
                // List<BeliDetailModel> type argument on that branch gives the serializer the
                // element type.
                if (noTrx != null) {
                    val details = db.beliDao().selectDetailsByNoTrx(noTrx)
                    call.respond(details.map { it.toModel() })
                }else call.respond<List<BeliDetailModel>>(emptyList())
            }else call.respond(HttpStatusCode.NotFound)
        }
    }
}
