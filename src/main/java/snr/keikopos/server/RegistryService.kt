/*
 * Keeps one registry database of tenant accounts and opens a separate database for each tenant.
 * Each tenant's file sits under baseDir, in a folder named from the tenant's sanitized email.
 * Registration saves the registry row with its path, then seeds the tenant database with default
 * rows. Login checks the password against the registry row, turns a plain-text password into a
 * bcrypt hash and fills a missing dbPath. Opened tenant databases stay cached by email until
 * closeTenantDb removes and closes them. registerTenant, ensureDbPath and getTenantDb all build
 * the same path layout: baseDir/sanitizedEmail/keikopos.db.
 */
package snr.keikopos.server

import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.mindrot.jbcrypt.BCrypt
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RegistryDatabase
import snr.keikopos.db.getDatabaseBuilder
import snr.keikopos.db.getRegistryDatabaseBuilder
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.EDCEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.UsersMasterEntity
import snr.keikopos.db.entities.toEntity
import snr.keikopos.db.entities.toModel
import snr.keikopos.models.UsersMasterModel

/**
 * RegistryService bertindak sebagai jantung data multi-tenant.
 * Menggunakan tenant_data.db sebagai pusat pendaftaran tenant.
 */
class RegistryService(private val baseDir: File) {
    
    // Cache untuk koneksi database tenant agar efisien
    private val tenantDatabases = ConcurrentHashMap<String, KeikoDatabase>()

    // Lazy initialization untuk registry database
    private val registryDb: RegistryDatabase by lazy {
        // The registry file is opened on the first access to registryDb from any method. Every
        // later call reuses the same instance.
        val registryFile = File(baseDir, "tenant_data.db")
        getRegistryDatabaseBuilder(registryFile.absolutePath).build()
    }

    /**
     * Memperbaiki path database yang kosong pada tenant yang sudah terdaftar
     */
    suspend fun repairEmptyDbPaths() {
        val tenants = registryDb.usersMasterDao().getAll()
        tenants.forEach { tenant ->
            if (tenant.dbPath == null) {
                val updated = tenant.ensureDbPath()
                registryDb.usersMasterDao().upsert(updated)
                println("Repaired dbPath for tenant: ${tenant.email}")
            }
        }
    }

    /**
     * Mendapatkan instance database tenant berdasarkan email
     */
    suspend fun getTenantDb(email: String): KeikoDatabase? {
        // A cache hit returns at once, without a registry read. An email with no registry row
        // returns null and caches nothing.
        return tenantDatabases[email] ?: run {
            val master = registryDb.usersMasterDao().getByEmail(email) ?: return null
            
            // Fallback jika dbPath masih null
            val dbPath = master.dbPath ?: File(baseDir, "${sanitizeEmail(email)}/keikopos.db").absolutePath.also {
                // Update master dengan path baru
                registryDb.usersMasterDao().upsert(master.copy(dbPath = it))
            }

            // ConcurrentHashMap.getOrPut puts a value only if the key is absent. If two callers
            // miss the cache together, both may build a database, but only the one already stored
            // is returned and cached.
            tenantDatabases.getOrPut(email) {
                getDatabaseBuilder(dbPath).build()
            }
        }
    }

    /**
     * Menutup koneksi database tenant dan menghapusnya dari cache.
     */
    suspend fun closeTenantDb(email: String) {
        // remove returns null for an email that was never cached, so close is skipped. The message
        // is still printed.
        tenantDatabases.remove(email)?.close()
        println("Closed and removed database connection from cache for: $email")
    }

    /**
     * Mendaftarkan tenant baru dan melakukan inisialisasi data default.
     */
    suspend fun registerTenant(model: UsersMasterModel, permissionList: List<String>?) {
        val now = LocalDateTime.now().toString()
        val sanitizedEmail = sanitizeEmail(model.email)
        val tenantDir = File(baseDir, sanitizedEmail).apply { if (!exists()) mkdirs() }
        val dbPath = File(tenantDir, "keikopos.db").absolutePath

        // Simpan ke Registry (termasuk dbPath)
        val updatedMaster = model.copy(dbPath = dbPath)
        // The registry row is written before the tenant database is built. If seeding fails, the
        // row stays with its dbPath set.
        registryDb.usersMasterDao().upsert(updatedMaster.toEntity())

        // Inisialisasi Database Fisik tenant
        val tenantDb = getDatabaseBuilder(dbPath).build()

        // Default Initialization
        tenantDb.userDao().upsert(UserEntity(model.uid + "admin", "admin", "admin", "admin", "Admin", System.currentTimeMillis(), 0, 1, null))
        // Default user, location and EDC ids are the tenant uid followed by a fixed code, for
        // example uid "u1" gives "u1TK". The category, customer and supplier rows below use fixed
        // ids with no uid prefix.
        tenantDb.lokasiDao().upsert(LokasiEntity(model.uid + "TK", "TK", "Toko", System.currentTimeMillis(), 0, 1, null))
        listOf(
            EDCEntity(model.uid + "01", "01", "BCA", System.currentTimeMillis(), 0, 1),
            EDCEntity(model.uid + "02", "02", "Mandiri", System.currentTimeMillis(), 0, 1),
            EDCEntity(model.uid + "03", "03", "BNI46", System.currentTimeMillis(), 0, 1),
            EDCEntity(model.uid + "04", "04", "BRI", System.currentTimeMillis(), 0, 1),
            EDCEntity(model.uid + "05", "05", "OVO", System.currentTimeMillis(), 0, 1),
            EDCEntity(model.uid + "06", "06", "DANA", System.currentTimeMillis(), 0, 1),
            EDCEntity(model.uid + "07", "07", "GoPay", System.currentTimeMillis(), 0, 1)
        ).forEach { tenantDb.edcDao().upsert(it) }

        // Only a null list falls back to the defaults. An empty list is kept, so the Admin row
        // gets "[]".
        val finalPerms = permissionList ?: listOf(
            "Barang", "Jenis", "Customer", "Supplier", "EDC", "Biaya", "Lokasi", "Users",
            "Perusahaan", "Penjualan", "Pembelian", "ReturJual", "ReturBeli", "Piutang",
            "Hutang", "Penggunaan", "Penyesuaian", "ByOperasional", "LPenjualan", "LPembelian",
            "LPiutang", "LHutang", "LReturJual", "LReturBeli", "LPenyesuaian", "LCustomer",
            "LSupplier", "LStock", "Dashboard", "Setting", "Akses", "ManualPrice","Dashboard","LaporanRekapKasir"
        )
        // The permissions are stored as one JSON array string on the single "Admin" row.
        tenantDb.hakAksesDao().upsert(HakAksesEntity("Admin","Admin", Json.encodeToString(finalPerms), System.currentTimeMillis(), 0, 1, null))

        tenantDb.jenisDao().upsert(JenisEntity("0", "0", "RANDOM", now ,now, System.currentTimeMillis(), 0, 1, null))
        tenantDb.customerDao().upsert(CustomerEntity("000", "000", "NON MEMBER",null,null,null,null,null,0,"Umum",0.0,0.0,0.0,0.0,0.0,  now , now ,"admin", System.currentTimeMillis(), 0, 1, null))
        tenantDb.supplierDao().upsert(SupplierEntity("000", "000", "RESERVED" , null , null , null ,null ,null , 0.0,0.0,0.0,0.0, now ,now ,"admin", System.currentTimeMillis(), 0, 1, null))
    }

    /**
     * Does nothing when the email is unknown. A row with a null dbPath gets the derived path
     * filled in. The version is set to the current time.
     */
    suspend fun updateSubscription(email: String, type: String, expired: String) {
        registryDb.usersMasterDao().getByEmail(email)?.let { master ->
            // Pastikan path tetap ada saat update
            val updated = master.ensureDbPath().copy(expired = expired, type = type, version = System.currentTimeMillis())
            registryDb.usersMasterDao().upsert(updated)
        }
    }

    suspend fun validateLogin(email: String, password: String): UsersMasterModel? {
        val master = registryDb.usersMasterDao().getByEmail(email) ?: return null
        // Prefix $2y$ / $2b$ diseragamkan ke $2a$ agar bisa dicek oleh BCrypt
        val storedHash = if (master.password.startsWith("\$2y$")) {
            master.password.replaceFirst("\$2y$", "\$2a$")
        } else if (master.password.startsWith("\$2b$")) {
            master.password.replaceFirst("\$2b$", "\$2a$")
        } else {
            master.password
        }

        var currentMaster = master
        var needsUpdate = false

        // After the normalization above, any stored value starting with a bcrypt prefix now begins
        // with $2a$. Only values with no such prefix reach the plain-text comparison.
        val isValid = if (!storedHash.startsWith("\$2a$") &&
            !storedHash.startsWith("\$2y$") &&
            !storedHash.startsWith("\$2b$")) {
            // Password tersimpan belum di-hash: bandingkan langsung lalu simpan versi hash
            if (master.password == password) {
                val hashed = BCrypt.hashpw(password, BCrypt.gensalt())
                // The new hash replaces the plain-text password in the row. The dbPath is filled
                // in at the same time, and both reach the registry through the single upsert
                // below.
                currentMaster = master.ensureDbPath().copy(password = hashed) // Isi path dan password
                needsUpdate = true
                true
            } else {
                false
            }
        } else {
            try {
                if (BCrypt.checkpw(password, storedHash)) {
                    if (currentMaster.dbPath == null) {
                        currentMaster = currentMaster.ensureDbPath() // Pastikan terisi saat login
                        needsUpdate = true
                    }
                    true
                } else {
                    false
                }
            } catch (e: Throwable) {
                // Any error from checkpw counts as a wrong password, for example on a malformed
                // hash.
                false
            }
        }

        // The row is written only when something changed. This path does not change the version,
        // unlike updateSubscription and updateMasterPassword.
        if (needsUpdate) {
            registryDb.usersMasterDao().upsert(currentMaster)
        }

        return if (isValid) currentMaster.toModel() else null
    }

    private fun sanitizeEmail(email: String): String {
        // Underscores are doubled first so a literal "_at_" in an address stays distinct from a
        // replaced "@". Example: "a_at_b" becomes "a__at__b", while "a@b" becomes "a_at_b".
        return email.replace("_", "__").replace("@", "_at_").replace(".", "_dot_")
    }

    /**
     * Memastikan dbPath terisi jika null
     */
    private fun UsersMasterEntity.ensureDbPath(): UsersMasterEntity {
        // A row that already has a path is returned unchanged. Otherwise a copy with the derived
        // path is returned, and the caller must upsert it.
        if (dbPath != null) return this
        val sanitizedEmail = sanitizeEmail(email)
        val path = File(baseDir, "$sanitizedEmail/keikopos.db").absolutePath
        return copy(dbPath = path)
    }

    suspend fun getAllTenants(): List<UsersMasterModel> {
        return registryDb.usersMasterDao().getAll().map { it.toModel() }
    }

    suspend fun updateMasterPassword(email: String, newPassword: String): Boolean {
        val master = registryDb.usersMasterDao().getByEmail(email) ?: return false
        // A value that already starts with a bcrypt prefix is stored as given. Anything else is
        // hashed with a new salt.
        val storedPassword = if (newPassword.startsWith("\$2a$") ||
            newPassword.startsWith("\$2y$") ||
            newPassword.startsWith("\$2b$")) {
            newPassword
        } else {
            BCrypt.hashpw(newPassword, BCrypt.gensalt())
        }
        // Returns false only for an unknown email. Otherwise the new password, a filled dbPath and
        // a new version are written together.
        val updated = master.ensureDbPath().copy(password = storedPassword, version = System.currentTimeMillis())
        registryDb.usersMasterDao().upsert(updated)
        return true
    }

    suspend fun isEmailExists(email: String): Boolean {
        return registryDb.usersMasterDao().getByEmail(email) != null
    }

    suspend fun getByEmail(email: String): UsersMasterModel? {
        return registryDb.usersMasterDao().getByEmail(email)?.toModel()
    }

    suspend fun getAfter(version: Long): List<UsersMasterModel> {
        // The version filter is applied by selectAfter. updateSubscription and
        // updateMasterPassword set the version to the current time in milliseconds.
        return registryDb.usersMasterDao().selectAfter(version).map { it.toModel() }
    }
}
