/*
 * Upserts each biaya of a posted list into the tenant database, stamping every row with the same
 * server time and isSynced = 1. An unknown tenant gets 404 before the body is read.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.toEntity

/**
 * Menerima List<BiayaModel> dan menyimpan setiap item ke database tenant.
 */
internal class BiayaSyncHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!

            val db = registryService.getTenantDb(email) ?: run {
                call.respond(HttpStatusCode.NotFound)
                return
            }

            val list = call.receive<List<BiayaModel>>()

            // The time is read once, so every row of one request shares the same updatedAt value.
            val now = System.currentTimeMillis()

            // Rows are upserted one at a time. An empty list writes nothing and still answers 200.
            list.forEach { biaya ->
                db.biayaDao().upsert(biaya.toEntity().copy(updatedAt = now, isSynced = 1))
            }

            call.respond(HttpStatusCode.OK)
        }
    }
}
