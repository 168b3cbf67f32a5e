/*
 * Converts between database entities and models by a JSON round trip: convertFields encodes the
 * source with rowJson and decodes the result as the target, so fields are matched by serialized
 * name rather than by position. rowJson sets only encodeDefaults, so the library's defaults hold:
 * decoding fails on a source field the target lacks and on a target field without a default that
 * the source lacks. StockEntity is the exception, built through its constructor with positional
 * arguments carrying id, lokasi, kode and qty, with null elsewhere.
 */
package snr.keikopos.models

import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.BiayaEntity
import snr.keikopos.db.entities.BiayaOperasionalEntity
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
import snr.keikopos.db.entities.ReturBeliEntity
import snr.keikopos.db.entities.ReturJualEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.db.entities.StockUseEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.rowJson

/** Memindahkan field yang bernama sama dari satu kelas @Serializable ke kelas lain (entity <-> model). */
internal inline fun <reified A, reified B> A.convertFields(): B =
    rowJson.decodeFromJsonElement(rowJson.encodeToJsonElement(this))

/**
 * Int fields such as isDeleted and aktif become JSON numbers, so any same-named model field has to
 * decode from a number.
 */
fun UserEntity.toModel(): UsersModel = convertFields()
fun UsersModel.toEntity(): UserEntity = convertFields()
fun LokasiEntity.toModel(): LokasiModel = convertFields()
fun EDCEntity.toModel(): EDCModel = convertFields()
fun HakAksesEntity.toModel(): HakAksesModel = convertFields()
fun HakAksesModel.toEntity(): HakAksesEntity = convertFields()
fun JenisEntity.toModel(): JenisModel = convertFields()
fun CustomerEntity.toModel(): CustomerModel = convertFields()
fun CustomerModel.toEntity(): CustomerEntity = convertFields()
fun SupplierEntity.toModel(): SupplierModel = convertFields()
fun SupplierModel.toEntity(): SupplierEntity = convertFields()
/**
 * This file gives no toEntity for perusahaan, lokasi, EDC or jenis, or for the transaction
 * entities below, so those map only from the database outward.
 */
fun PerusahaanEntity.toModel(): PerusahaanModel = convertFields()
fun BarangEntity.toModel(): BarangModel = convertFields()
fun BarangModel.toEntity(): BarangEntity = convertFields()
fun BarangMultiPriceEntity.toModel(): BarangMultiPriceModel = convertFields()
fun BarangMultiPriceModel.toEntity(): BarangMultiPriceEntity = convertFields()
fun BiayaEntity.toModel(): BiayaModel = convertFields()
fun BiayaModel.toEntity(): BiayaEntity = convertFields()
fun JualHeadEntity.toModel(): JualHeadModel = convertFields()
fun JualDetailEntity.toModel(): JualDetailModel = convertFields()
fun BeliHeadEntity.toModel(): BeliHeadModel = convertFields()
fun BeliDetailEntity.toModel(): BeliDetailModel = convertFields()
fun ReturJualEntity.toModel(): ReturJualModel = convertFields()
fun ReturBeliEntity.toModel(): ReturBeliModel = convertFields()
fun HutangEntity.toModel(): HutangModel = convertFields()
fun PiutangEntity.toModel(): PiutangModel = convertFields()
fun BiayaOperasionalEntity.toModel(): BiayaOperasionalModel = convertFields()
fun StockUseEntity.toModel(): StockUseModel = convertFields()
/**
 * The model has to accept every StockOpnameEntity field, including selisih and deleted, or the
 * decode fails.
 */
fun StockOpnameEntity.toModel(): StockOpnameModel = convertFields()

/** Baris stok untuk sinkronisasi: jumlahnya tanpa data barang. */
fun StockEntity.toModel() = StockModel(id, lokasi, kode, null, null, null, null, qty, null)
