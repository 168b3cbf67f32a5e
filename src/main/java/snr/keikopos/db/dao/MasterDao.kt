/*
 * Wraps Table with query methods for each table. SyncDao gives each table an upsert, which is
 * INSERT OR REPLACE on the primary key, and selectAfter, which returns rows whose version column
 * is above a given value, soft-deleted ones included. MasterDao adds listing, paging, LIKE search
 * and kode lookup that skip soft-deleted rows, and StockDao changes quantities in place with
 * UPDATE.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.Table
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.BoundedDeviceEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.UsersMasterEntity
import snr.keikopos.db.entities.VBarang

/** DAO tabel yang disinkronkan: simpan baris dan ambil yang berubah setelah satu versi (termasuk yang dihapus). */
open class SyncDao<T>(internal val table: Table<T>, private val versionColumn: String = "updatedAt") {
    fun upsert(entity: T) = table.upsert(entity)
    /**
     * The comparison is strictly greater: passing the highest version already held returns only
     * newer rows, and a NULL version never matches.
     */
    fun selectAfter(version: Long): List<T> = table.select("$versionColumn > ?", version)
}

/** DAO data master ber-kode dan ber-nama; daftar, halaman dan hitungan melewatkan baris yang dihapus. */
open class MasterDao<T>(table: Table<T>, deletedColumn: String?) : SyncDao<T>(table) {
    /**
     * With deletedColumn "isDeleted" this is isDeleted = 0; with null it is 1 = 1, so the clauses
     * built on it stay valid.
     */
    protected val active = deletedColumn?.let { "$it = 0" } ?: "1 = 1"
    /**
     * The query is bound twice as %query%, once for kode and once for nama; an empty query gives
     * '%%' and matches every active row.
     */
    private val match = "$active AND (kode LIKE ? OR nama LIKE ?)"

    fun selectAllList(): List<T> = table.select("$active ORDER BY kode")
    fun selectPaged(limit: Long, offset: Long): List<T> = table.select("$active ORDER BY kode LIMIT ? OFFSET ?", limit, offset)
    fun selectFiltered(query: String): List<T> = table.select("$match ORDER BY kode", "%$query%", "%$query%")
    fun selectFilteredPaged(query: String, limit: Long, offset: Long): List<T> =
        table.select("$match ORDER BY kode LIMIT ? OFFSET ?", "%$query%", "%$query%", limit, offset)
    fun selectFilteredCount(query: String): Long = table.count(match, "%$query%", "%$query%")
    fun selectByKode(kode: String): T? = table.select("$active AND kode = ?", kode).firstOrNull()
    /**
     * Unlike selectByKode there is no active filter, so soft-deleted rows are returned too.
     */
    fun selectById(id: String): T? = table.select("id = ?", id).firstOrNull()
}

/** DAO barang, dengan view VBarang (barang beserta stoknya). */
class BarangDao(table: Table<BarangEntity>, private val vBarang: Table<VBarang>) : MasterDao<BarangEntity>(table, "isDeleted") {
    /**
     * The view already drops deleted barang; ordering by kode then lokasi keeps each barang's
     * stock rows together.
     */
    fun selectAllVBarang(): List<VBarang> = vBarang.select("1 = 1 ORDER BY kode, lokasi")
    fun countAll(): Long = table.count(active)

    /** Hapus lunak: baris ditandai dihapus agar penghapusannya sampai ke perangkat. */
    fun deleteById(id: String) {
        // Raising updatedAt to now puts the row above the versions devices already hold, so
        // selectAfter sends the deletion out.
        table.db.execute("UPDATE ${table.name} SET isDeleted = 1, updatedAt = ? WHERE id = ?", System.currentTimeMillis(), id)
    }
}

class UserDao(table: Table<UserEntity>) : SyncDao<UserEntity>(table) {
    fun getAllUsers(): List<UserEntity> = table.select("isDeleted = 0 ORDER BY username")
    fun getActiveUsers(): List<UserEntity> = table.select("isDeleted = 0 AND aktif = 1 ORDER BY username")
}

class HakAksesDao(table: Table<HakAksesEntity>) : SyncDao<HakAksesEntity>(table) {
    fun getAllHakAkses(): List<HakAksesEntity> = table.select("isDeleted = 0 ORDER BY nama")
}

class PerusahaanDao(table: Table<PerusahaanEntity>) : SyncDao<PerusahaanEntity>(table, "tgl") {
    /**
     * selectAll sorts by tgl descending, so this is the row with the newest tgl, or null on an
     * empty table.
     */
    fun getPerusahaan(): PerusahaanEntity? = selectAll().firstOrNull()
    fun selectAll(): List<PerusahaanEntity> = table.select("1 = 1 ORDER BY tgl DESC")
}

class BarangMultiPriceDao(table: Table<BarangMultiPriceEntity>) : SyncDao<BarangMultiPriceEntity>(table) {
    fun selectByKode(kode: String): List<BarangMultiPriceEntity> = table.select("kode = ? ORDER BY qty", kode)
}

class BoundedDeviceDao(table: Table<BoundedDeviceEntity>) : SyncDao<BoundedDeviceEntity>(table) {
    fun selectAll(): List<BoundedDeviceEntity> = table.select("1 = 1 ORDER BY deviceId")
    fun selectByDeviceId(deviceId: String): BoundedDeviceEntity? = table.select("deviceId = ?", deviceId).firstOrNull()
}

class StockDao(table: Table<StockEntity>) : SyncDao<StockEntity>(table) {
    /** Menambah stok [kode] di [lokasi] sebesar [delta]; barisnya dibuat bila belum ada. */
    fun addQty(kode: String, lokasi: String, delta: Double) {
        val now = System.currentTimeMillis()
        val changed = table.db.execute(
            "UPDATE ${table.name} SET qty = qty + ?, updatedAt = ? WHERE kode = ? AND lokasi = ?", delta, now, kode, lokasi
        )
        // A row is inserted only when the UPDATE matched none. Its qty is delta itself, e.g. delta
        // -3 on a missing kode and lokasi stores -3, and its id is lokasi-kode.
        if (changed == 0) upsert(StockEntity("$lokasi-$kode", kode, lokasi, delta, now))
    }

    /** Memberi [kode] baris stok 0 di tiap lokasi yang belum punya. */
    fun insertMissing(kode: String) {
        // ?1 is kode and ?2 the time, and each is reused. One row with qty 0 is added for each
        // active lokasi that lacks a stock row for kode, using the same lokasi-kode id that addQty
        // uses.
        table.db.execute(
            "INSERT INTO ${table.name} (id, kode, lokasi, qty, updatedAt) SELECT l.kode || '-' || ?1, ?1, l.kode, 0, ?2 " +
                "FROM lokasi l WHERE l.isDeleted = 0 AND NOT EXISTS " +
                "(SELECT 1 FROM ${table.name} s WHERE s.kode = ?1 AND s.lokasi = l.kode)",
            kode, System.currentTimeMillis()
        )
    }
}

/** DAO registry tenant. */
class UsersMasterDao(table: Table<UsersMasterEntity>) : SyncDao<UsersMasterEntity>(table, "version") {
    fun getAll(): List<UsersMasterEntity> = table.select("1 = 1 ORDER BY email")
    fun getByEmail(email: String): UsersMasterEntity? = table.select("email = ?", email).firstOrNull()
}
