/*
 * Decodes a BarangMultiPriceModel from the body, converts it with toEntity, stamps it and hands it
 * to barangMultiPriceDao's upsert before answering 200.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.toEntity

/**
 * Route handler that upserts a multi-price item into the tenant database
 * selected by the `email` path parameter.
 */
internal class BarangMultiPriceSaveHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            // The tenant is checked before the body is read, so an unknown email gets 404 without
            // the body being decoded.
            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
            val model = call.receive<BarangMultiPriceModel>()

            val dao = db.barangMultiPriceDao()
            // Any updatedAt sent by the client is replaced by the current server time in
            // milliseconds.
            val entity = model.toEntity().copy(
                updatedAt = System.currentTimeMillis()
            )

            dao.upsert(entity)
            call.respond(HttpStatusCode.OK)
        }
    }
}
