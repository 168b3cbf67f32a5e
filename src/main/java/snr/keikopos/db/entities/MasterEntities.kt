package snr.keikopos.db.entities

import kotlinx.serialization.Serializable
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.models.RSalesDailyUser
import snr.keikopos.models.convertFields

/** Pengguna aplikasi kasir di satu tenant. */
@Serializable
data class UserEntity(
    val id: String,
    val username: String,
    val nama: String,
    val password: String,
    val hakAkses: String,
    val updatedAt: Long,
    val isDeleted: Int,
    val aktif: Int,
    val isSynced: Int?
)

/** Lokasi (gudang atau toko) tempat stok disimpan. */
@Serializable
data class LokasiEntity(
    val id: String,
    val kode: String,
    val nama: String,
    val updatedAt: Long,
    val isDeleted: Int,
    val aktif: Int,
    val isSynced: Int?
)

/** Mesin EDC / dompet digital untuk pembayaran non tunai. */
@Serializable
data class EDCEntity(
    val id: String,
    val kode: String,
    val nama: String,
    val updatedAt: Long,
    val isDeleted: Int,
    val aktif: Int
)

/** Hak akses: daftar menu (JSON) yang boleh dibuka pengguna. */
@Serializable
data class HakAksesEntity(
    val id: String,
    val nama: String,
    val akses: String,
    val updatedAt: Long,
    val isDeleted: Int,
    val aktif: Int,
    val isSynced: Int?
)

/** Jenis (kelompok) barang. */
@Serializable
data class JenisEntity(
    val id: String,
    val kode: String,
    val nama: String,
    val created: String,
    val modified: String,
    val updatedAt: Long,
    val isDeleted: Int,
    val aktif: Int,
    val isSynced: Int?
)

/** Pelanggan; [saldo] adalah piutangnya. */
@Serializable
data class CustomerEntity(
    val id: String,
    val kode: String,
    val nama: String,
    val alamat: String?,
    val kota: String?,
    val telp: String?,
    val hp: String?,
    val email: String?,
    val tempo: Int,
    val kategori: String,
    val plafon: Double,
    val diskon: Double,
    val poin: Double,
    val deposit: Double,
    val saldo: Double?,
    val created: String,
    val modified: String,
    val createdBy: String,
    val updatedAt: Long,
    val deleted: Int,
    val aktif: Int,
    val synced: Int?
)

/** Pemasok; [saldo] adalah hutang kepadanya. */
@Serializable
data class SupplierEntity(
    val id: String,
    val kode: String,
    val nama: String,
    val alamat: String?,
    val kota: String?,
    val telp: String?,
    val hp: String?,
    val email: String?,
    val plafon: Double,
    val diskon: Double,
    val deposit: Double,
    val saldo: Double?,
    val created: String,
    val modified: String,
    val createdBy: String,
    val updatedAt: Long,
    val isDeleted: Int,
    val aktif: Int,
    val isSynced: Int?
)

/** Data perusahaan (toko) milik tenant. */
@Serializable
data class PerusahaanEntity(
    val id: String,
    val nama: String,
    val icon: String,
    val slogan: String,
    val alamat: String,
    val hp: String,
    val email: String,
    val pkp: Int,
    val nppkp: Double,
    val faktur: Int,
    val tgl: Long,
    val versi: Int
)

/** Barang yang dijual. */
@Serializable
data class BarangEntity(
    val id: String,
    val kode: String,
    val nama: String?,
    val jenis: String?,
    val satuan: String?,
    val hpp: Double?,
    val updatedAt: Long,
    val isDeleted: Int,
    val isSynced: Int
)

/** Harga jual barang untuk pembelian mulai [qty]. */
@Serializable
data class BarangMultiPriceEntity(
    val id: String,
    val kode: String,
    val qty: Double,
    val harga: Double,
    val updatedAt: Long
)

/** Stok satu barang di satu lokasi. */
@Serializable
data class StockEntity(
    val id: String,
    val kode: String,
    val lokasi: String,
    val qty: Double,
    val updatedAt: Long
)

/** View VBarang: tiap barang dengan baris stoknya (barang tanpa stok tetap ada). */
@Serializable
data class VBarang(
    val id: String,
    val lokasi: String?,
    val kode: String,
    val nama: String?,
    val jenis: String?,
    val satuan: String?,
    val hpp: Double?,
    val stok: Double?
)

/** Kelompok biaya. */
@Serializable
data class BiayaEntity(
    val id: String,
    val kode: String,
    val nama: String,
    val updatedAt: Long,
    val isSynced: Int
)

/** Perangkat yang terikat ke tenant. */
@Serializable
data class BoundedDeviceEntity(
    val deviceId: String,
    val nama: String,
    val updatedAt: Long,
    val syncStatus: Int
)

/** Rekap penjualan harian satu kasir. */
@Serializable
data class RSalesDailyUserEntity(
    val id: String,
    val tgl: String,
    val kasir: String,
    val total: Double
)

fun BoundedDeviceEntity.toModel(): BoundedDeviceModel = convertFields()
fun BoundedDeviceModel.toEntity(): BoundedDeviceEntity = convertFields()
fun RSalesDailyUser.toEntity(): RSalesDailyUserEntity = convertFields()
