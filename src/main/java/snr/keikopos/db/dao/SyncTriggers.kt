package snr.keikopos.db.dao

import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.UserEntity

// What the app database's triggers did, done here in code, each call in one transaction.

/** Menyimpan barang dari perangkat; barang tanpa baris stok mendapat stok 0 di tiap lokasi. */
@Suppress("UNUSED_PARAMETER")
fun syncBarangsWithTriggers(
    barangs: List<BarangEntity>,
    barangDao: BarangDao,
    barangMultiPriceDao: BarangMultiPriceDao,
    stockDao: StockDao
) = barangDao.table.db.transaction {
    barangs.forEach {
        barangDao.upsert(it)
        stockDao.insertMissing(it.kode)
    }
}

/** Menyimpan pemasok dari perangkat. */
fun syncSuppliersWithTriggers(suppliers: List<SupplierEntity>, supplierDao: MasterDao<SupplierEntity>) =
    supplierDao.table.db.transaction { suppliers.forEach(supplierDao::upsert) }

/** Menyimpan pengguna dari perangkat. */
fun syncUsersWithTriggers(users: List<UserEntity>, userDao: UserDao) =
    userDao.table.db.transaction { users.forEach(userDao::upsert) }

/** Menyimpan stock opname; yang masuk menambah stok sebesar selisihnya, yang dihapus menariknya kembali. */
fun upsertStockOpnamesWithTriggers(
    inserts: List<StockOpnameEntity>,
    deletes: List<StockOpnameEntity>,
    dao: StockOpnameDao,
    stockDao: StockDao
) = dao.table.db.transaction {
    inserts.forEach {
        dao.upsert(it)
        stockDao.addQty(it.kode, it.lokasi, it.selisih)
    }
    deletes.forEach {
        dao.upsert(it)
        stockDao.addQty(it.kode, it.lokasi, -it.selisih)
    }
}
