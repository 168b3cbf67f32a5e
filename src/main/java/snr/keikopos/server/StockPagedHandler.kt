/*
 * Unlike the other paged handlers, this one loads every row of selectAllVBarang, filters and pages
 * in memory, and builds each StockModel itself. Each model's total is stock times hpp.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.math.ceil
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.StockModel

// Route handler returning a paged, optionally filtered stock list of the tenant identified by the "email" path parameter.
class StockPagedHandler(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.parameters["email"]!!
            val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
            val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 20
            val search = call.request.queryParameters["search"] ?: ""

            val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

            // The whole list is read on every request; the page is cut from it afterwards.
            val allItems = db.barangDao().selectAllVBarang()

            val filtered = if (search.isNotBlank()) {
                // Matches nama or kode as a case-insensitive substring; a null nama never matches
                // on its own, and a blank search keeps all rows.
                allItems.filter { it.nama?.contains(search, ignoreCase = true) == true || it.kode.contains(search, ignoreCase = true) }
            } else allItems

            val offset = (page - 1) * pageSize
            // drop then take: page 2 with pageSize 20 keeps items 21 to 40, and a page past the
            // end yields an empty list. In total, a null stok or hpp counts as 0, so stok 3.0 with
            // a null hpp gives 0.0.
            val pagedItems = filtered.drop(offset).take(pageSize).map { item ->
                StockModel(
                    id = item.id,
                    lokasi = item.lokasi,
                    kode = item.kode,
                    nama = item.nama,
                    jenis = item.jenis,
                    satuan = item.satuan,
                    hpp = item.hpp,
                    effectiveQty = item.stok,
                    total = (item.stok ?: 0.0) * (item.hpp ?: 0.0)
                )
            }

            // Both the total and the page count come from the filtered list, so they reflect the
            // search: 45 matches at 20 per page give 3 pages.
            val totalPages = ceil(filtered.size.toDouble() / pageSize).toInt()
            call.respond(PagedResultModel(filtered.size, pageSize, page, totalPages, pagedItems))
        }
    }
}
