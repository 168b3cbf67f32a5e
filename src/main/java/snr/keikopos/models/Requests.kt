package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Jawaban umum: berhasil atau tidak, dengan pesan bila ada. */
@Serializable
data class GenericResponse(val success: Boolean, val message: String? = null)

/** Permintaan kirim OTP ke satu e-mail. */
@Serializable
data class OtpRequest(val email: String)

/** Permintaan login tenant. */
@Serializable
data class LoginRequest(val email: String, val password: String)

/** Jawaban login: token dan data tenant bila berhasil, pesan bila gagal. */
@Serializable
data class LoginMasterResponse(
    val success: Boolean,
    val token: String? = null,
    val user: UsersMasterModel? = null,
    val message: String? = null
)

/** Pendaftaran tenant baru dengan OTP (atau e-mail yang sudah diverifikasi). */
@Serializable
data class RegisterWithOtpRequest(
    val email: String,
    val otp: String,
    val password: String,
    val nama: String,
    val type: String,
    val perusahaanNama: String?,
    val perusahaanSlogan: String?,
    val perusahaanAlamat: String?,
    val perusahaanTlp: String?,
    val isPkp: Boolean,
    val permissionList: List<String>? = null
)

/** Tenant di registry; field sama dengan UsersMasterEntity. */
@Serializable
data class UsersMasterModel(
    val uid: String,
    val email: String,
    val nama: String,
    val password: String,
    val created: String,
    val expired: String,
    val type: String,
    val dbPath: String?,
    val perusahaanNama: String?,
    val perusahaanSlogan: String?,
    val perusahaanAlamat: String?,
    val perusahaanTlp: String?,
    val isPkp: Boolean,
    val version: Long
)

/** Permintaan simpan data perusahaan. */
@Serializable
data class CreatePerusahaanRequest(
    val id: String,
    val nama: String,
    val slogan: String,
    val alamat: String,
    val tlp: String,
    val pkp: Boolean,
    val ppnVal: Double,
    val resetFaktur: Int
)

/** Satu halaman hasil query beserta jumlah seluruhnya. */
@Serializable
data class PagedResultModel<T>(val total: Int, val pageSize: Int, val page: Int, val totalPages: Int, val items: List<T>)

/** Ringkasan dashboard untuk satu periode. */
@Serializable
data class DashboardModel(
    val total_sales: Double,
    val diskon: Double,
    val sure_charge: Double,
    val sub_total_sales: Double,
    val total_hpp: Double,
    val laba_kotor: Double,
    val laba_bersih: Double,
    val save_money: Double,
    val jual_kredit: Double,
    val hutang: Double,
    val nilai_stok: Double,
    val piutang: Double,
    val count_sales: Double
)
