/*
 * Answers a change pull for several entity types at once. The body maps entity names to the last
 * version the client holds. For each recognised name, the matching DAO's selectAfter returns the
 * newer rows, which are mapped to models and gathered under that name. The answer is assembled as
 * a JsonObject by hand because the collected lists hold different model types.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.serialization.kotlinx.json.DefaultJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import snr.keikopos.db.entities.toModel
import snr.keikopos.models.toModel

class TenantSyncHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        // Names are matched after lowercasing, so Barang and barang both work. A name no branch
        // knows yields an empty list and is silently dropped rather than rejected.
        val request = context.call.receive<Map<String, Long>>()
        val db = registryService.getTenantDb(email) ?: return context.call.respond(HttpStatusCode.NotFound)
        // Keys keep the spelling the client sent, not the lowercased form used for matching.
        val results = mutableMapOf<String, List<Any>>()

        request.forEach { (entity, lastVersion) ->
            val list: List<Any> = when (entity.lowercase()) {
                "perusahaan" -> db.perusahaanDao().selectAfter(lastVersion).map { it.toModel() }
                "supplier" -> db.supplierDao().selectAfter(lastVersion).map { it.toModel() }
                "barang" -> db.barangDao().selectAfter(lastVersion).map { it.toModel() }
                "lokasi" -> db.lokasiDao().selectAfter(lastVersion).map { it.toModel() }
                "barangmultiprice" -> db.barangMultiPriceDao().selectAfter(lastVersion).map { it.toModel() }
                "boundeddevice" -> db.boundedDeviceDao().selectAfter(lastVersion).map { it.toModel() }
                "hakakses" -> db.hakAksesDao().selectAfter(lastVersion).map { it.toModel() }
                "edc" -> db.edcDao().selectAfter(lastVersion).map { it.toModel() }
                "biaya" -> db.biayaDao().selectAfter(lastVersion).map { it.toModel() }
                "jenis" -> db.jenisDao().selectAfter(lastVersion).map { it.toModel() }
                "stock" -> db.stockDao().selectAfter(lastVersion).map { it.toModel() }
                "users" -> db.userDao().selectAfter(lastVersion).map { it.toModel() }
                "customer" -> db.customerDao().selectAfter(lastVersion).map { it.toModel() }
                else -> emptyList()
            }
            // Only entities with changed rows are sent back
            if (list.isNotEmpty()) {
                // Example from the tests: barang, customer and edc at 0 with jenis at
                // Long.MAX_VALUE come back as the keys barang, customer and edc only.
                results[entity] = list
            }
        }

        // Each row is written with its own model's serializer
        context.call.respond(JsonObject(results.mapValues { (_, list) -> JsonArray(list.map { DefaultJson.encodeToJsonElement(serializer(it.javaClass), it) }) }))
    }
}
