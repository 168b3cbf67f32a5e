package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Kepala transaksi penjualan. */
@Serializable
data class JualHeadEntity(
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

/** Baris barang satu penjualan. */
@Serializable
data class JualDetailEntity(
    val id: String,
    val noTrx: String,
    val kode: String,
    val qty: Double?,
    val hpp: Double?
)

/** Kepala transaksi pembelian. */
@Serializable
data class BeliHeadEntity(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Baris barang satu pembelian. */
@Serializable
data class BeliDetailEntity(val id: String, val noTrx: String, val kode: String, val qty: Double?)

/** Kepala retur penjualan. */
@Serializable
data class ReturJualEntity(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Kepala retur pembelian. */
@Serializable
data class ReturBeliEntity(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Pembayaran hutang ke pemasok. */
@Serializable
data class HutangEntity(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Pembayaran piutang dari pelanggan. */
@Serializable
data class PiutangEntity(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Biaya operasional. */
@Serializable
data class BiayaOperasionalEntity(val id: String, val noTrx: String, val tgl: String, val nama: String?, val total: Double)

/** Kepala penggunaan stok; [deleted] 1 bila dihapus. */
@Serializable
data class StockUseEntity(val id: String, val noTrx: String, val tgl: String, val nama: String?, val deleted: Int)

/** Penyesuaian stok satu barang di satu lokasi sebesar [selisih]; [deleted] 1 bila dihapus. */
@Serializable
data class StockOpnameEntity(
    val id: String,
    val noTrx: String,
    val tgl: String,
    val kode: String,
    val lokasi: String,
    val selisih: Double,
    val deleted: Int
)
