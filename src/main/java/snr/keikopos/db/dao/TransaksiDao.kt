/*
 * Gives transaction tables paged search by text and date. TrxDao builds one WHERE clause with
 * numbered parameters, and every subclass reuses it for both page and count, so a list page and
 * its total agree on the filter. HeadDao and PagedDao only expose that pair under different names.
 * JualDao and BeliDao add reads of detail rows by noTrx, and JualDao can join details to heads for
 * a date period.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.Table
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.db.entities.StockUseEntity

/**
 * Dasar DAO transaksi: pencarian [searchColumn] atau noTrx, tanggal `tgl` dari/sampai bila diberikan,
 * halaman terbaru dulu; baris dengan [deletedColumn] = 1 dilewatkan.
 */
open class TrxDao<T>(internal val table: Table<T>, searchColumn: String = "nama", deletedColumn: String? = null) {
    /**
     * ?1 is the %search% pattern, used for both noTrx and searchColumn. ?2 and ?3 are the from and
     * to dates, and a null or empty one drops that bound. date() compares by day only, so a tgl
     * later in the day of ?3 still matches.
     */
    private val filter = (deletedColumn?.let { "$it = 0 AND " } ?: "") +
        "(noTrx LIKE ?1 OR $searchColumn LIKE ?1) " +
        "AND (IFNULL(?2, '') = '' OR date(tgl) >= date(?2)) AND (IFNULL(?3, '') = '' OR date(tgl) <= date(?3))"

    /**
     * The filter uses ?1 to ?3, so paging appends ?4 for the page size and ?5 for the offset,
     * bound in that order; newest tgl comes first, with ties broken by noTrx.
     */
    protected fun page(search: String, from: String?, to: String?, pageSize: Int, offset: Int): List<T> =
        table.select("$filter ORDER BY tgl DESC, noTrx DESC LIMIT ?4 OFFSET ?5", "%$search%", from, to, pageSize, offset)

    /**
     * Only the first three arguments are passed, matching the parameters the filter uses.
     */
    protected fun count(search: String, from: String?, to: String?): Long = table.count(filter, "%$search%", from, to)
}

/** DAO kepala transaksi yang dibaca per halaman (penjualan, pembelian, retur, penggunaan stok). */
open class HeadDao<T>(table: Table<T>, deletedColumn: String? = null) : TrxDao<T>(table, deletedColumn = deletedColumn) {
    fun selectHeadPaged(search: String, from: String?, to: String?, pageSize: Int, offset: Int) = page(search, from, to, pageSize, offset)
    fun countHeadFiltered(search: String, from: String?, to: String?) = count(search, from, to)
}

/** DAO baris transaksi yang dibaca per halaman (hutang, piutang, biaya operasional, stock opname). */
open class PagedDao<T>(table: Table<T>, searchColumn: String = "nama", deletedColumn: String? = null) :
    TrxDao<T>(table, searchColumn, deletedColumn) {
    fun selectPaged(search: String, from: String?, to: String?, pageSize: Int, offset: Int) = page(search, from, to, pageSize, offset)
    fun countFiltered(search: String, from: String?, to: String?) = count(search, from, to)
}

class JualDao(table: Table<JualHeadEntity>, private val details: Table<JualDetailEntity>) : HeadDao<JualHeadEntity>(table) {
    /**
     * The join keeps only detail rows whose noTrx has a head row.
     */
    private val detailsOfHeads = "SELECT d.* FROM ${details.name} d JOIN ${table.name} h ON h.noTrx = d.noTrx"

    fun selectAllHeadList(): List<JualHeadEntity> = table.select("1 = 1 ORDER BY tgl DESC")
    /**
     * BETWEEN is inclusive on both days.
     */
    fun selectHeadsByPeriod(dari: String, sampai: String): List<JualHeadEntity> =
        table.select("date(tgl) BETWEEN date(?) AND date(?) ORDER BY tgl DESC", dari, sampai)
    fun selectDetailsByNoTrx(noTrx: String): List<JualDetailEntity> = details.select("noTrx = ? ORDER BY id", noTrx)
    fun selectAllDetails(): List<JualDetailEntity> = details.query(detailsOfHeads)
    fun selectDetailsByPeriod(dari: String, sampai: String): List<JualDetailEntity> =
        details.query("$detailsOfHeads WHERE date(h.tgl) BETWEEN date(?) AND date(?)", dari, sampai)
    fun deleteHead(id: String) {
        table.db.execute("DELETE FROM ${table.name} WHERE id = ?", id)
    }
}

class BeliDao(table: Table<BeliHeadEntity>, private val details: Table<BeliDetailEntity>) : HeadDao<BeliHeadEntity>(table) {
    fun selectAllHeadList(): List<BeliHeadEntity> = table.select("1 = 1 ORDER BY tgl DESC")
    fun selectDetailsByNoTrx(noTrx: String): List<BeliDetailEntity> = details.select("noTrx = ? ORDER BY id", noTrx)
    fun deleteHead(id: String) {
        table.db.execute("DELETE FROM ${table.name} WHERE id = ?", id)
    }
}

/**
 * Head paging hides rows with deleted = 1, but selectHeadById does not.
 */
class StockUseDao(table: Table<StockUseEntity>) : HeadDao<StockUseEntity>(table, "deleted") {
    fun selectHeadById(id: String): StockUseEntity? = table.select("id = ?", id).firstOrNull()
    fun upsertHead(head: StockUseEntity) = table.upsert(head)
}

/**
 * Searches on kode instead of nama and hides rows with deleted = 1.
 */
class StockOpnameDao(table: Table<StockOpnameEntity>) : PagedDao<StockOpnameEntity>(table, "kode", "deleted") {
    fun selectById(id: String): StockOpnameEntity? = table.select("id = ?", id).firstOrNull()
    fun upsert(entity: StockOpnameEntity) = table.upsert(entity)
}
