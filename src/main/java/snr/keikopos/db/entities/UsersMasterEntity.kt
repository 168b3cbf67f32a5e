/*
 * Describes one registry row: Table makes uid, the first field, the primary key, and it stores
 * isPkp as INTEGER 0 or 1 and reads it back as a Boolean. UsersMasterDao.selectAfter compares
 * against version.
 */
package snr.keikopos.db.entities

import kotlinx.serialization.Serializable
import snr.keikopos.models.UsersMasterModel
import snr.keikopos.models.convertFields

/** Tenant yang terdaftar di registry, dengan path database-nya dan masa langganannya. */
@Serializable
data class UsersMasterEntity(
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

fun UsersMasterEntity.toModel(): UsersMasterModel = convertFields()
fun UsersMasterModel.toEntity(): UsersMasterEntity = convertFields()
