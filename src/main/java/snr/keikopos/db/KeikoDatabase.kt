/*
 * Opens one tenant's SQLite file and the tenant registry, with one DAO per table. Each field calls
 * table(), which runs CREATE TABLE IF NOT EXISTS with the entity's first field as primary key, so
 * constructing the class builds the schema. Fields initialise top to bottom, so the lokasi and
 * stock tables exist before the barang block creates the VBarang view over barang and stock. All
 * DAOs use the single connection of SqliteDatabase, so a transaction() opened through one of them
 * also covers writes made through the others.
 */
package snr.keikopos.db

import snr.keikopos.db.dao.BarangDao
import snr.keikopos.db.dao.BarangMultiPriceDao
import snr.keikopos.db.dao.BeliDao
import snr.keikopos.db.dao.BoundedDeviceDao
import snr.keikopos.db.dao.HakAksesDao
import snr.keikopos.db.dao.HeadDao
import snr.keikopos.db.dao.JualDao
import snr.keikopos.db.dao.MasterDao
import snr.keikopos.db.dao.PagedDao
import snr.keikopos.db.dao.PerusahaanDao
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.StockOpnameDao
import snr.keikopos.db.dao.StockUseDao
import snr.keikopos.db.dao.SyncDao
import snr.keikopos.db.dao.UserDao
import snr.keikopos.db.dao.UsersMasterDao
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.BiayaEntity
import snr.keikopos.db.entities.BiayaOperasionalEntity
import snr.keikopos.db.entities.BoundedDeviceEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.EDCEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.db.entities.RSalesDailyUserEntity
import snr.keikopos.db.entities.ReturBeliEntity
import snr.keikopos.db.entities.ReturJualEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.db.entities.StockUseEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.UsersMasterEntity
import snr.keikopos.db.entities.VBarang

/** Database satu tenant (keikopos.db); tabel dan view VBarang dibuat saat pertama dibuka. */
class KeikoDatabase(path: String) : SqliteDatabase(path) {
    private val users = UserDao(table("users", UserEntity.serializer()))
    private val perusahaan = PerusahaanDao(table("perusahaan", PerusahaanEntity.serializer()))
    private val hakAkses = HakAksesDao(table("hak_akses", HakAksesEntity.serializer()))
    /**
     * The second argument is the soft-delete column MasterDao filters on; customer uses deleted
     * because that is CustomerEntity's field name.
     */
    private val lokasi = MasterDao(table("lokasi", LokasiEntity.serializer()), "isDeleted")
    private val edc = MasterDao(table("edc", EDCEntity.serializer()), "isDeleted")
    private val jenis = MasterDao(table("jenis", JenisEntity.serializer()), "isDeleted")
    private val customer = MasterDao(table("customer", CustomerEntity.serializer()), "deleted")
    private val supplier = MasterDao(table("supplier", SupplierEntity.serializer()), "isDeleted")
    /**
     * null makes every biaya row count as active, because the filter becomes 1 = 1; BiayaEntity
     * has no delete flag.
     */
    private val biaya = MasterDao(table("biaya", BiayaEntity.serializer()), null)
    private val stock = StockDao(table("stock", StockEntity.serializer()))
    /**
     * VBarang is opened with create = false so no table is made under the view's name. The LEFT
     * JOIN yields one row per stock row of a barang, or a single row with null lokasi and stok
     * when it has none. Barang rows with isDeleted = 1 are left out.
     */
    private val barang = table("barang", BarangEntity.serializer()).let { barang ->
        execute(
            "CREATE VIEW IF NOT EXISTS VBarang AS SELECT b.id, s.lokasi, b.kode, b.nama, b.jenis, b.satuan, b.hpp, " +
                "s.qty AS stok FROM barang b LEFT JOIN stock s ON s.kode = b.kode WHERE b.isDeleted = 0"
        )
        BarangDao(barang, table("VBarang", VBarang.serializer(), create = false))
    }
    private val barangMultiPrice = BarangMultiPriceDao(table("barang_multi_price", BarangMultiPriceEntity.serializer()))
    private val boundedDevice = BoundedDeviceDao(table("bounded_device", BoundedDeviceEntity.serializer()))
    /**
     * Head and detail rows sit in separate tables, which JualDao links by noTrx.
     */
    private val jual = JualDao(table("jual_head", JualHeadEntity.serializer()), table("jual_detail", JualDetailEntity.serializer()))
    private val beli = BeliDao(table("beli_head", BeliHeadEntity.serializer()), table("beli_detail", BeliDetailEntity.serializer()))
    private val returJual = HeadDao(table("retur_jual", ReturJualEntity.serializer()))
    private val returBeli = HeadDao(table("retur_beli", ReturBeliEntity.serializer()))
    /**
     * Hutang, piutang and biaya operasional get PagedDao's search on noTrx or nama with an
     * optional date range, and no delete filter.
     */
    private val hutang = PagedDao(table("hutang", HutangEntity.serializer()))
    private val piutang = PagedDao(table("piutang", PiutangEntity.serializer()))
    private val biayaOperasional = PagedDao(table("biaya_operasional", BiayaOperasionalEntity.serializer()))
    private val stockUse = StockUseDao(table("stock_use", StockUseEntity.serializer()))
    private val stockOpname = StockOpnameDao(table("stock_opname", StockOpnameEntity.serializer()))
    private val dailyUser = SyncDao(table("daily_user", RSalesDailyUserEntity.serializer()))

    /**
     * Each accessor returns the same DAO instance for the life of this database.
     */
    fun userDao() = users
    fun perusahaanDao() = perusahaan
    fun hakAksesDao() = hakAkses
    fun lokasiDao() = lokasi
    fun edcDao() = edc
    fun jenisDao() = jenis
    fun customerDao() = customer
    fun supplierDao() = supplier
    fun biayaDao() = biaya
    fun stockDao() = stock
    fun barangDao() = barang
    fun barangMultiPriceDao() = barangMultiPrice
    fun boundedDeviceDao() = boundedDevice
    fun jualDao() = jual
    fun beliDao() = beli
    fun returJualDao() = returJual
    fun returBeliDao() = returBeli
    fun hutangDao() = hutang
    fun piutangDao() = piutang
    fun biayaOperasionalDao() = biayaOperasional
    fun stockUseDao() = stockUse
    fun stockOpnameDao() = stockOpname
    fun dailyUserDao() = dailyUser
}

/** Database registry tenant (tenant_data.db). */
class RegistryDatabase(path: String) : SqliteDatabase(path) {
    /**
     * UsersMasterDao uses version as the sync column and looks tenants up by email.
     */
    private val usersMaster = UsersMasterDao(table("users_master", UsersMasterEntity.serializer()))

    fun usersMasterDao() = usersMaster
}

/** Pembuka database seperti builder Room: [build] membuka (dan bila perlu membuat) file-nya. */
class DatabaseBuilder<T>(private val open: () -> T) {
    /**
     * Each build() runs the open function again, so every call opens a new connection to the file,
     * and each one needs its own close().
     */
    fun build(): T = open()
}

/**
 * SqliteDatabase creates the parent directory of path when it is missing, before opening the JDBC
 * connection.
 */
fun getDatabaseBuilder(path: String) = DatabaseBuilder { KeikoDatabase(path) }

fun getRegistryDatabaseBuilder(path: String) = DatabaseBuilder { RegistryDatabase(path) }
