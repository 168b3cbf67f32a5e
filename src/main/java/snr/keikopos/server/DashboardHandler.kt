/*
 * Builds a sales dashboard for one tenant in a single request. Stock value, receivables and
 * payables are totals over all barang, customer and supplier rows. Sales figures and HPP come from
 * the sale heads and sale details, limited to the Dari–Sampai period when both bounds are given.
 * Any failure while loading sales data ends the request with 500.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.DashboardModel

class DashboardHandler(private val registryService: RegistryService) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        // Dari and Sampai are used as a period only when both are non-empty. If either is missing,
        // every sale head and detail is counted.
        val dari = context.call.request.queryParameters["Dari"] ?: ""
        val sampai = context.call.request.queryParameters["Sampai"] ?: ""

        val db = registryService.getTenantDb(email)
        if (db == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        val barangList = db.barangDao().selectAllVBarang()
        // Stock value is stok × hpp per barang, with missing values counted as 0. For example, 10
        // units at hpp 2500 add 25000.
        val nilaiStok = barangList.sumOf { (it.stok ?: 0.0) * (it.hpp ?: 0.0) }

        // Piutang sums customer saldo and hutang sums supplier saldo over all rows. The period
        // filter does not apply to either.
        val totalPiutang = db.customerDao().selectAllList().sumOf { it.saldo ?: 0.0 }
        val totalHutang = db.supplierDao().selectAllList().sumOf { it.saldo ?: 0.0 }

        // If loading the heads throws, 500 is sent and nothing else is computed.
        val allHeads = try {
            if (dari.isNotEmpty() && sampai.isNotEmpty()) {
                db.jualDao().selectHeadsByPeriod(dari, sampai)
            } else {
                db.jualDao().selectAllHeadList()
            }
        } catch (e: Exception) {
            context.call.respond(HttpStatusCode.InternalServerError)
            return
        }

        val totalSales = allHeads.sumOf { it.total }
        val countSales = allHeads.size.toDouble()
        val diskon = allHeads.sumOf { it.discAkhir ?: 0.0 }
        val sureCharge = allHeads.sumOf { it.charge ?: 0.0 }
        // This adds the end discount back and removes the charge. For example, total 100000,
        // discAkhir 5000 and charge 2000 give 103000.
        val subTotal = allHeads.sumOf { it.total + (it.discAkhir ?: 0.0) - (it.charge ?: 0.0) }
        val cardSales = allHeads.sumOf { it.nonTunai ?: 0.0 }
        // jual_kredit is the sum of each head's sisa, and a missing sisa counts as 0.
        val jualKredit = allHeads.sumOf { it.sisa ?: 0.0 }

        // HPP is computed from the sales details (qty × hpp) for the same period
        val totalHpp = try {
            // The details use the same period choice as the heads, so HPP and sales cover the same
            // range.
            val details = if (dari.isNotEmpty() && sampai.isNotEmpty()) {
                db.jualDao().selectDetailsByPeriod(dari, sampai)
            } else {
                db.jualDao().selectAllDetails()
            }
            details.sumOf { (it.qty ?: 0.0) * (it.hpp ?: 0.0) }
        } catch (e: Exception) {
            context.call.respond(HttpStatusCode.InternalServerError)
            return
        }

        // For example, sales of 103000 with HPP 70000 give a gross profit of 33000.
        val labaKotor = totalSales - totalHpp
        val labaBersih = labaKotor // net profit equals gross profit here

        val model = DashboardModel(
            total_sales = totalSales,
            diskon = diskon,
            sure_charge = sureCharge,
            sub_total_sales = subTotal,
            total_hpp = totalHpp,
            laba_kotor = labaKotor,
            laba_bersih = labaBersih,
            save_money = cardSales,
            jual_kredit = jualKredit,
            hutang = totalHutang,
            nilai_stok = nilaiStok,
            piutang = totalPiutang,
            count_sales = countSales
        )

        context.call.respond(model)
    }
}
