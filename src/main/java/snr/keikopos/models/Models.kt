package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Pengguna aplikasi kasir; field sama dengan UserEntity. */
@Serializable
data class UsersModel(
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

/** Lokasi stok; field sama dengan LokasiEntity. */
@Serializable
data class LokasiModel(
    val id: String,
    val kode: String,
    val nama: String,
    val updatedAt: Long,
    val isDeleted: Int,
    val aktif: Int,
    val isSynced: Int?
)

/** EDC; field sama dengan EDCEntity. */
@Serializable
data class EDCModel(
    val id: String,
    val kode: String,
    val nama: String,
    val updatedAt: Long,
    val isDeleted: Int,
    val aktif: Int
)

/** Hak akses; field sama dengan HakAksesEntity. */
@Serializable
data class HakAksesModel(
    val id: String,
    val nama: String,
    val akses: String,
    val updatedAt: Long,
    val isDeleted: Int,
    val aktif: Int,
    val isSynced: Int?
)

/** Jenis barang; field sama dengan JenisEntity. */
@Serializable
data class JenisModel(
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

/** Pelanggan; field sama dengan CustomerEntity. */
@Serializable
data class CustomerModel(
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

/** Pemasok; field sama dengan SupplierEntity. */
@Serializable
data class SupplierModel(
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

/** Perusahaan; field sama dengan PerusahaanEntity. */
@Serializable
data class PerusahaanModel(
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

/** Barang; field sama dengan BarangEntity. */
@Serializable
data class BarangModel(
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

/** Harga bertingkat barang; field sama dengan BarangMultiPriceEntity. */
@Serializable
data class BarangMultiPriceModel(val id: String, val kode: String, val qty: Double, val harga: Double, val updatedAt: Long)

/** Kelompok biaya; field sama dengan BiayaEntity. */
@Serializable
data class BiayaModel(val id: String, val kode: String, val nama: String, val updatedAt: Long, val isSynced: Int)

/** Perangkat terikat; field sama dengan BoundedDeviceEntity. */
@Serializable
data class BoundedDeviceModel(val deviceId: String, val nama: String, val updatedAt: Long, val syncStatus: Int)

/** Rekap penjualan harian satu kasir; field sama dengan RSalesDailyUserEntity. */
@Serializable
data class RSalesDailyUser(val id: String, val tgl: String, val kasir: String, val total: Double)

/** Kepala penjualan; field sama dengan JualHeadEntity. */
@Serializable
data class JualHeadModel(
    val id: String,
    val noTrx: String,
    val tgl: String,
    val nama: String?,
    val total: Double,
    val discAkhir: Double?,
    val charge: Double?,
    val nonTunai: Double?,
    val sisa: Double?
)

/** Baris penjualan; field sama dengan JualDetailEntity. */
@Serializable
data class JualDetailModel(val id: String, val noTrx: String, val kode: String, val qty: Double?, val hpp: Double?)

/** Kepala pembelian. */
@Serializable
data class BeliHeadModel(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Baris pembelian. */
@Serializable
data class BeliDetailModel(val id: String, val noTrx: String, val kode: String, val qty: Double?)

/** Kepala retur penjualan. */
@Serializable
data class ReturJualModel(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Kepala retur pembelian. */
@Serializable
data class ReturBeliModel(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Pembayaran hutang. */
@Serializable
data class HutangModel(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Pembayaran piutang. */
@Serializable
data class PiutangModel(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Biaya operasional. */
@Serializable
data class BiayaOperasionalModel(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Kepala penggunaan stok. */
@Serializable
data class StockUseModel(val id: String, val noTrx: String, val tgl: String, val nama: String?, val deleted: Int)

/** Penyesuaian stok (stock opname). */
@Serializable
data class StockOpnameModel(
    val id: String,
    val noTrx: String,
    val tgl: String,
    val kode: String,
    val lokasi: String,
    val selisih: Double,
    val deleted: Int
)

/** Baris laporan stok: barang di satu lokasi dengan jumlah dan nilainya. */
@Serializable
data class StockModel(
    val id: String,
    val lokasi: String?,
    val kode: String,
    val nama: String?,
    val jenis: String?,
    val satuan: String?,
    val hpp: Double?,
    val effectiveQty: Double?,
    val total: Double?
)
