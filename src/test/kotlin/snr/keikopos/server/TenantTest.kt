/*
 * Drives the per-tenant routes through a test client, with a freshly registered tenant for each
 * test, and checks what they store, list, page, filter, delete and restore. JSON builders at the
 * top supply complete entity bodies, so tests vary only ids, codes and names. Transaction tests
 * insert rows straight into the tenant's tables with sql and read them back through paged and
 * detail routes.
 */
package snr.keikopos.server

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

const val perusahaanJson =
    """{"id":"P1","nama":"Toko Budi","slogan":"Murah","alamat":"Jl. Mawar","tlp":"0811","pkp":true,"ppnVal":11.0,"resetFaktur":1}"""

/**
 * Builds a barang body with updatedAt, isDeleted and isSynced at 0. hpp defaults to 1000 and is
 * lowered where a test checks stock value.
 */
fun barangJson(id: String, kode: String, nama: String, hpp: Double = 1000.0) =
    """{"id":"$id","kode":"$kode","nama":"$nama","jenis":"0","satuan":"PCS","hpp":$hpp,"updatedAt":0,"isDeleted":0,"isSynced":0}"""

/**
 * Contact fields are null and amounts zero, so only id, kode and nama vary between customers.
 */
fun customerJson(id: String, kode: String, nama: String) =
    """{"id":"$id","kode":"$kode","nama":"$nama","alamat":null,"kota":null,"telp":null,"hp":null,"email":null,"tempo":0,
       "kategori":"Umum","plafon":0.0,"diskon":0.0,"poin":0.0,"deposit":0.0,"saldo":0.0,"created":"x","modified":"x",
       "createdBy":"admin","updatedAt":0,"deleted":0,"aktif":1,"synced":0}"""

fun supplierJson(id: String, kode: String, nama: String) =
    """{"id":"$id","kode":"$kode","nama":"$nama","alamat":null,"kota":null,"telp":null,"hp":null,"email":null,"plafon":0.0,
       "diskon":0.0,"deposit":0.0,"saldo":0.0,"created":"x","modified":"x","createdBy":"admin","updatedAt":0,"isDeleted":0,
       "aktif":1,"isSynced":0}"""

/**
 * Reads the kode of each array element in order, for compact list assertions.
 */
fun JsonElement.kodes() = jsonArray.map { it["kode"] }

class TenantTest {
    /** Registers a tenant and runs [block] with its route prefix. */
    private fun tenantTest(block: suspend io.ktor.server.testing.ApplicationTestBuilder.(String, File, String) -> Unit) =
        serverTest { dir ->
            val email = register()
            // The block gets the route prefix, the data dir and the email; the last two let sql
            // and tenantDb reach this tenant's file.
            block("/tenant/$email", dir, email)
        }

    /**
     * A new tenant has no company rows. After one post, the row reads back with pkp as 1 and the
     * posted ppnVal of 11.0 under nppkp.
     */
    @Test
    fun perusahaanIsSavedAndRead() = tenantTest { t, _, _ ->
        assertEquals("[]", client.get("$t/perusahaan").bodyAsText())
        assertEquals("true", postJson("$t/perusahaan", perusahaanJson).json()["success"])
        val row = client.get("$t/perusahaan").json().jsonArray.single()
        assertEquals(listOf("Toko Budi", "1", "11.0"), listOf(row["nama"], row["pkp"], row["nppkp"]))
    }

    /**
     * An access role posted with aktif 0 is stored active and is listed after the Admin role a new
     * tenant already has.
     */
    @Test
    fun hakAksesIsListedAndSavedActive() = tenantTest { t, _, _ ->
        postJson("$t/hakakses", """{"id":"Kasir","nama":"Kasir","akses":"[]","updatedAt":0,"isDeleted":0,"aktif":0,"isSynced":null}""")
        val rows = client.get("$t/hakakses").json().jsonArray
        assertEquals(listOf("Admin", "Kasir"), rows.map { it["id"] })
        assertEquals("1", rows[1]["aktif"])
    }

    @Test
    fun syncPullAnswersChangedRowsPerEntity() = tenantTest { t, _, _ ->
        postJson("$t/barang", barangJson("B1", "SHA01", "Shampo"))
        // Delete only flags the row, so the pull still returns it with isDeleted 1.
        client.delete("$t/barang/B1")
        // jenis at Long.MAX_VALUE has no newer row and so is missing from the keys.
        val pull = postJson("$t/sync", """{"barang":0,"customer":0,"edc":0,"jenis":${Long.MAX_VALUE}}""").json().jsonObject
        assertEquals(setOf("barang", "customer", "edc"), pull.keys)
        assertEquals("1", pull["barang"]!!.jsonArray.single()["isDeleted"])
        // customer and edc carry only the rows every new tenant starts with: one customer 000 and
        // seven edc rows.
        assertEquals(listOf("000"), pull["customer"]!!.kodes())
        assertEquals(7, pull["edc"]!!.jsonArray.size)
    }

    @Test
    fun barangRoutes() = tenantTest { t, _, _ ->
        assertEquals(HttpStatusCode.OK, postJson("$t/barang", barangJson("B1", "SAB01", "Sabun")).status)
        assertEquals(HttpStatusCode.OK, postJson("$t/barang/sync", "[${barangJson("B2", "SHA01", "Shampo")}]").status)
        val list = client.get("$t/barang").json().jsonArray
        // The item from the single post lists with lokasi null, while the synced one gets TK, the
        // default location.
        assertEquals(listOf("null", "TK"), list.map { it["lokasi"] })
        assertEquals(list, client.get("$t/barang/all").json().jsonArray)
        assertEquals("Sabun", client.get("$t/barang/kode/SAB01").json()["nama"])
        assertEquals("Shampo", client.get("$t/barang/SHA01").json()["nama"])
        // Offset 1 skips SAB01 and limit 1 keeps just SHA01.
        assertEquals(listOf("SHA01"), client.get("$t/barang/paged?limit=1&offset=1").json().kodes())
        assertEquals(listOf("SHA01"), client.get("$t/barang/filtered?query=sham").json().kodes())
        // The lowercase s finds both items although their codes and names use a capital S, so
        // matching ignores case and the count is 2.
        assertEquals("2", client.get("$t/barang/filtered/count?query=s").bodyAsText())

        client.delete("$t/barang/B1")
        // After B1 is deleted, the count, the listing and the kode lookup all leave it out, the
        // lookup answering 404.
        assertEquals("1", client.get("$t/barang/count").bodyAsText())
        assertEquals(listOf("SHA01"), client.get("$t/barang").json().kodes())
        assertEquals(HttpStatusCode.NotFound, client.get("$t/barang/SAB01").status)
    }

    @Test
    fun multiPriceIsSavedAndListedByKode() = tenantTest { t, _, _ ->
        postJson("$t/barangmultiprice", """{"id":"M1","kode":"SHA01","qty":12.0,"harga":9000.0,"updatedAt":0}""")
        postJson("$t/barangmultiprice", """{"id":"M2","kode":"SAB01","qty":6.0,"harga":2000.0,"updatedAt":0}""")
        // Rows are listed only for the kode in the path, so of two saved prices SHA01 returns just
        // its own.
        val rows = client.get("$t/barangmultiprice/SHA01").json().jsonArray
        assertEquals(listOf("9000.0"), rows.map { it["harga"] })
    }

    @Test
    fun customerRoutes() = tenantTest { t, _, _ ->
        postJson("$t/customer", customerJson("C1", "C01", "Ani"))
        postJson("$t/customer/sync", "[${customerJson("C2", "C02", "Budi")}]")
        assertEquals(listOf("000", "C01", "C02"), client.get("$t/customer").json().kodes())
        // The default customer 000 sorts first, so offset 1 with limit 1 returns C01.
        assertEquals(listOf("C01"), client.get("$t/customer/paged?limit=1&offset=1").json().kodes())
        // Name filters ignore case: a lowercase fragment finds each customer by its capitalised
        // name and counts one.
        assertEquals(listOf("C02"), client.get("$t/customer/filtered?query=bud").json().kodes())
        assertEquals("1", client.get("$t/customer/filtered/count?query=ani").bodyAsText())
        assertEquals("Ani", client.get("$t/customer/C01").json()["nama"])
        // Delete takes the id C1 while lookups use the kode C01; afterwards both the listing and
        // the lookup lose it.
        client.delete("$t/customer/C1")
        assertEquals(listOf("000", "C02"), client.get("$t/customer").json().kodes())
        assertEquals(HttpStatusCode.NotFound, client.get("$t/customer/C01").status)
    }

    @Test
    fun supplierRoutes() = tenantTest { t, _, _ ->
        postJson("$t/supplier", supplierJson("S1", "S01", "Sumber"))
        postJson("$t/supplier/sync", "[${supplierJson("S2", "S02", "Jaya")}]")
        assertEquals(listOf("000", "S01", "S02"), client.get("$t/supplier").json().kodes())
        // Offset 2 skips 000 and S01, so even limit 5 leaves only S02.
        assertEquals(listOf("S02"), client.get("$t/supplier/paged?limit=5&offset=2").json().kodes())
        assertEquals(listOf("S01"), client.get("$t/supplier/filtered?query=umb").json().kodes())
        assertEquals("1", client.get("$t/supplier/filtered/count?query=jaya").bodyAsText())
        // Lookup uses the kode S02, while the delete below takes the id S2.
        assertEquals("Jaya", client.get("$t/supplier/S02").json()["nama"])
        client.delete("$t/supplier/S2")
        assertEquals(listOf("000", "S01"), client.get("$t/supplier").json().kodes())
    }

    /**
     * Three sales heads are inserted, two for the same customer and one a month earlier, plus one
     * detail row for the first.
     */
    @Test
    fun salesArePagedDetailedAndDeleted() = tenantTest { t, dir, email ->
        sql(dir, email,
            "INSERT INTO jual_head VALUES ('J1','PJ-001','2026-12-01 10:00:00','Ani',100,0,0,0,0)",
            "INSERT INTO jual_head VALUES ('J2','PJ-002','2026-12-05 10:00:00','Budi',50,0,0,0,0)",
            "INSERT INTO jual_head VALUES ('J3','PJ-003','2026-11-20 10:00:00','Ani',30,0,0,0,0)",
            "INSERT INTO jual_detail VALUES ('D1','PJ-001','SHA01',2,10)")
        // The search matches two heads, so pageSize 1 gives total 2 and 2/1 = 2 pages, with PJ-001
        // on the first.
        val ani = client.get("$t/jual/paged?search=ani&pageSize=1").json()
        assertEquals(listOf("2", "2"), listOf(ani["total"], ani["totalPages"]))
        assertEquals(listOf("PJ-001"), ani.jsonObject["items"]!!.jsonArray.map { it["noTrx"] })
        // A head with a time of day on the from date is included although from is a bare date, and
        // a head dated after the to date is not.
        val december = client.get("$t/jual/paged?from=2026-12-01&to=2026-12-04").json()
        assertEquals(listOf("J1"), december.jsonObject["items"]!!.jsonArray.map { it["id"] })
        assertEquals(listOf("SHA01"), client.get("$t/jual/detail?NoTrx=PJ-001").json().kodes())
        assertEquals("[]", client.get("$t/jual/detail").bodyAsText())
        client.delete("$t/jual/J1")
        // After the delete by id, two heads remain in the unfiltered total.
        assertEquals("2", client.get("$t/jual/paged").json()["total"])
    }

    @Test
    fun purchasesAreListedPagedDetailedAndDeleted() = tenantTest { t, dir, email ->
        sql(dir, email,
            "INSERT INTO beli_head VALUES ('B1','PB-001','2026-12-02','Sumber',200)",
            "INSERT INTO beli_head VALUES ('B2','PB-002','2026-12-03','Jaya',100)",
            "INSERT INTO beli_detail VALUES ('D1','PB-001','SHA01',20)")
        // The later-dated head B2 is expected first in the plain listing.
        assertEquals(listOf("B2", "B1"), client.get("$t/beli").json().jsonArray.map { it["id"] })
        assertEquals("1", client.get("$t/beli/paged?search=jaya").json()["total"])
        assertEquals(listOf("SHA01"), client.get("$t/beli/detail?NoTrx=PB-001").json().kodes())
        client.delete("$t/beli/B2")
        assertEquals(listOf("B1"), client.get("$t/beli").json().jsonArray.map { it["id"] })
    }

    @Test
    fun tenantUsersAreSavedSyncedAndFiltered() = tenantTest { t, _, _ ->
        val user = """{"id":"U1","username":"kasir","nama":"Kasir","password":"x","hakAkses":"Admin","updatedAt":0,"isDeleted":0,"aktif":0,"isSynced":0}"""
        postJson("$t/users", user)
        // The synced copy is the same body with id U2 and aktif set to 1.
        postJson("$t/users/sync", "[${user.replace("U1", "U2").replace("\"aktif\":0", "\"aktif\":1")}]")
        // A new tenant already holds one user, so after a post and a sync both the all and the
        // plain listings have three.
        assertEquals(3, client.get("$t/users/all").json().jsonArray.size)
        assertEquals(3, client.get("$t/users").json().jsonArray.size)
        // Only the inactive U1 is missing from active, which leaves the default user and U2.
        assertFalse(client.get("$t/users/active").json().jsonArray.any { it["id"] == "U1" })
        assertEquals(2, client.get("$t/users/active").json().jsonArray.size)
    }

    @Test
    fun biayaIsSavedSyncedAndFiltered() = tenantTest { t, _, _ ->
        postJson("$t/biaya", """{"id":"BY1","kode":"LST","nama":"Listrik","updatedAt":0,"isSynced":0}""")
        postJson("$t/biaya/sync", """[{"id":"BY2","kode":"AIR","nama":"Air","updatedAt":0,"isSynced":0}]""")
        // AIR is listed before LST although it was added second.
        assertEquals(listOf("AIR", "LST"), client.get("$t/biaya").json().kodes())
        assertEquals(listOf("LST"), client.get("$t/biaya/filtered?query=list").json().kodes())
    }

    @Test
    fun defaultListsOfANewTenant() = tenantTest { t, _, _ ->
        assertEquals(listOf("0"), client.get("$t/jenis").json().kodes())
        assertEquals(listOf("TK"), client.get("$t/lokasi").json().kodes())
        assertEquals((1..7).map { "0$it" }, client.get("$t/edc").json().kodes())
    }

    /**
     * Each of five transaction tables gets one row inside the queried month and one two months
     * earlier. Every paged route must count only the first by dates and only the second by
     * searching its name, and the route is passed as the assertion message.
     */
    @Test
    fun transactionPagesFilterByDateAndSearch() = tenantTest { t, dir, email ->
        val tables = mapOf("biaya_operasional" to "biayaoperasional", "retur_jual" to "returjual",
            "retur_beli" to "returbeli", "hutang" to "hutang", "piutang" to "piutang")
        tables.keys.forEach {
            sql(dir, email, "INSERT INTO $it VALUES ('1','X-001','2026-12-04','Ani',10)", "INSERT INTO $it VALUES ('2','X-002','2026-10-04','Budi',5)")
        }
        tables.values.forEach { route ->
            val page = client.get("$t/$route/paged?from=2026-12-01&to=2026-12-31").json()
            assertEquals("1" to "X-001", page["total"] to page.jsonObject["items"]!!.jsonArray.single()["noTrx"], route)
            assertEquals("1", client.get("$t/$route/paged?search=budi").json()["total"], route)
        }
        // Page 3 at size 1 lies past the two rows: total and totalPages still read 2 and the item
        // list is empty.
        val pastEnd = client.get("$t/biayaoperasional/paged?page=3&pageSize=1").json()
        assertEquals(listOf("2", "2", "0"), listOf(pastEnd["total"], pastEnd["totalPages"], pastEnd.jsonObject["items"]!!.jsonArray.size.toString()))
    }

    /**
     * Deleting the stock use head removes it from the paged total and restoring brings it back, 0
     * then 1.
     */
    @Test
    fun stockUseIsDeletedAndRestored() = tenantTest { t, dir, email ->
        sql(dir, email, "INSERT INTO stock_use VALUES ('SU1','SU-001','2026-12-07','Rusak',0)")
        client.delete("$t/stockuse/SU1")
        assertEquals("0", client.get("$t/stockuse/paged").json()["total"])
        client.post("$t/stockuse/SU1/restore")
        assertEquals("1", client.get("$t/stockuse/paged").json()["total"])
    }

    /**
     * Deleting and restoring a stock opname each run twice against stock set to the opname's
     * quantity of 5, to show repeats do not move stock again.
     */
    @Test
    fun stockOpnameDeleteAndRestoreMoveStock() = tenantTest { t, dir, email ->
        postJson("$t/barang/sync", "[${barangJson("B1", "SHA01", "Shampo")}]")
        sql(dir, email, "INSERT INTO stock_opname VALUES ('SO1','SO-001','2026-12-08','SHA01','TK',5,0)",
            "UPDATE stock SET qty = 5 WHERE kode = 'SHA01'")
        suspend fun qty() = client.get("$t/stock/paged")
        repeat(2) { client.delete("$t/stockopname/SO1") }
        // After the deletes effectiveQty is 0 rather than -5, so the opname's 5 was taken off
        // once; after the restores it is back to 5, not 10.
        assertEquals("0.0", qty().json().jsonObject["items"]!!.jsonArray.single()["effectiveQty"])
        assertEquals("0", client.get("$t/stockopname/paged").json()["total"])
        repeat(2) { client.post("$t/stockopname/SO1/restore") }
        assertEquals("5.0", qty().json().jsonObject["items"]!!.jsonArray.single()["effectiveQty"])
        assertEquals("1", client.get("$t/stockopname/paged?search=SHA").json()["total"])
    }

    @Test
    fun stockReportIsPagedAndValued() = tenantTest { t, dir, email ->
        postJson("$t/barang/sync", "[${barangJson("B1", "SAB01", "Sabun", 2.0)},${barangJson("B2", "SHA01", "Shampo", 3.0)}]")
        sql(dir, email, "UPDATE stock SET qty = 4")
        // Two items with hpp 2 and 3 get qty 4 each. Page 2 at size 1 holds SHA01, whose total is
        // 4 × 3 = 12, and two items give 2 pages.
        val page = client.get("$t/stock/paged?pageSize=1&page=2").json()
        assertEquals(listOf("2", "2"), listOf(page["total"], page["totalPages"]))
        val item = page.jsonObject["items"]!!.jsonArray.single()
        assertEquals(listOf("SHA01", "TK", "12.0"), listOf(item["kode"], item["lokasi"], item["total"]))
        assertEquals("1", client.get("$t/stock/paged?search=sab").json()["total"])
    }

    /**
     * syncStatus posted as 0 reads back as 1, and an unknown device id gets 404.
     */
    @Test
    fun boundedDevicesAreSavedAndFound() = tenantTest { t, _, _ ->
        postJson("$t/boundeddevice", """{"deviceId":"DEV1","nama":"Tablet","updatedAt":0,"syncStatus":0}""")
        assertEquals(listOf("DEV1"), client.get("$t/boundeddevice").json().jsonArray.map { it["deviceId"] })
        assertEquals("1", client.get("$t/boundeddevice/DEV1").json()["syncStatus"])
        assertEquals(HttpStatusCode.NotFound, client.get("$t/boundeddevice/DEV2").status)
    }

    @Test
    fun dailyUserIsStored() = tenantTest { t, dir, email ->
        postJson("$t/dailyuser", """{"id":"D1","tgl":"2026-12-10","kasir":"kasir1","total":150000.0}""")
        // The row is read straight from the tenant database file, as no listing route is called.
        assertEquals("kasir1", queryOne(tenantDb(dir, email), "SELECT kasir FROM daily_user"))
    }

    /**
     * Two of the three sales fall in the period. nilai_stok 30 is stock 3 × hpp 10, and hutang 60
     * and piutang 40 are the saldo values set on supplier and customer. laba_kotor 130 equals
     * total_sales 150 minus total_hpp 20.
     */
    @Test
    fun dashboardSumsThePeriod() = tenantTest { t, dir, email ->
        postJson("$t/barang/sync", "[${barangJson("B1", "SHA01", "Shampo", 10.0)}]")
        sql(dir, email,
            "UPDATE stock SET qty = 3", "UPDATE customer SET saldo = 40", "UPDATE supplier SET saldo = 60",
            "INSERT INTO jual_head VALUES ('J1','PJ-001','2026-12-01 10:00:00','Ani',100,5,1,20,0)",
            "INSERT INTO jual_head VALUES ('J2','PJ-002','2026-12-05 10:00:00','Budi',50,0,0,0,10)",
            "INSERT INTO jual_head VALUES ('J3','PJ-003','2026-11-20 10:00:00','Ani',30,0,0,0,0)",
            "INSERT INTO jual_detail VALUES ('D1','PJ-001','SHA01',2,10)",
            "INSERT INTO jual_detail VALUES ('D3','PJ-003','SHA01',1,10)")
        val d = client.get("$t/dashboard?Dari=2026-12-01&Sampai=2026-12-31").json()
        val names = listOf("total_sales", "diskon", "sure_charge", "sub_total_sales", "total_hpp", "laba_kotor", "laba_bersih",
            "save_money", "jual_kredit", "hutang", "nilai_stok", "piutang", "count_sales")
        assertEquals(listOf(150.0, 5.0, 1.0, 154.0, 20.0, 130.0, 130.0, 20.0, 10.0, 60.0, 30.0, 40.0, 2.0), names.map { d[it].toDouble() })
        // Without a period all three sales count, raising count_sales to 3 and total_hpp to 30.
        assertEquals("3.0", client.get("$t/dashboard").json()["count_sales"])
        assertEquals("30.0", client.get("$t/dashboard").json()["total_hpp"])
        // With the hpp column of jual_detail renamed, the dashboard answers 500, so it depends on
        // that column.
        sql(dir, email, "ALTER TABLE jual_detail RENAME COLUMN hpp TO hpp_old")
        assertEquals(HttpStatusCode.InternalServerError, client.get("$t/dashboard").status)
    }
}
