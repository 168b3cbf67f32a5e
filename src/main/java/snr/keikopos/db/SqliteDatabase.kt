package snr.keikopos.db

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** JSON yang dipakai untuk memindahkan baris antara SQLite dan kelas @Serializable. */
internal val rowJson = Json { encodeDefaults = true }

/** Satu file SQLite dengan satu koneksi yang dipakai bergantian oleh semua DAO-nya. */
open class SqliteDatabase(path: String) {
    private val connection: Connection = run {
        File(path).absoluteFile.parentFile.mkdirs()
        DriverManager.getConnection("jdbc:sqlite:$path")
    }

    /** Menjalankan [block] dalam satu transaksi; transaksi di dalam transaksi ikut yang luar. */
    fun <R> transaction(block: () -> R): R = synchronized(connection) {
        if (!connection.autoCommit) return block()
        connection.autoCommit = false
        try {
            block().also { connection.commit() }
        } catch (e: Throwable) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    /** Menjalankan satu perintah SQL dengan parameter berurutan; hasilnya jumlah baris yang berubah. */
    fun execute(sql: String, vararg args: Any?): Int = statement(sql, args) { it.executeUpdate() }

    /** Menjalankan satu query dan membaca tiap barisnya dengan [read]. */
    fun <R> query(sql: String, args: Array<out Any?>, read: (ResultSet) -> R): List<R> =
        statement(sql, args) { st -> st.executeQuery().use { rs -> buildList { while (rs.next()) add(read(rs)) } } }

    private fun <R> statement(sql: String, args: Array<out Any?>, run: (PreparedStatement) -> R): R = synchronized(connection) {
        connection.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, arg -> st.setObject(i + 1, arg) }
            run(st)
        }
    }

    /** Tabel [name] dengan kolom dari field [serializer], dibuat bila belum ada; field pertama jadi primary key. */
    fun <T> table(name: String, serializer: KSerializer<T>, create: Boolean = true): Table<T> =
        Table(this, name, serializer).also { if (create) it.create() }

    fun close() = synchronized(connection) { connection.close() }
}

/** Tabel (atau view) SQLite yang barisnya dibaca dan ditulis sebagai [T]. */
class Table<T>(val db: SqliteDatabase, val name: String, private val serializer: KSerializer<T>) {
    private val descriptor = serializer.descriptor
    private val columns = List(descriptor.elementsCount) { descriptor.getElementName(it) }
    private val kinds = List(descriptor.elementsCount) { descriptor.getElementDescriptor(it).kind }

    internal fun create() {
        val defs = columns.zip(kinds) { column, kind ->
            val type = when (kind) {
                PrimitiveKind.STRING -> "TEXT"
                PrimitiveKind.DOUBLE, PrimitiveKind.FLOAT -> "REAL"
                else -> "INTEGER"
            }
            "$column $type"
        }
        db.execute("CREATE TABLE IF NOT EXISTS $name (${defs.joinToString()}, PRIMARY KEY (${columns[0]}))")
    }

    /** Baris yang memenuhi [clause] (kondisi WHERE, boleh diikuti ORDER BY / LIMIT). */
    fun select(clause: String, vararg args: Any?): List<T> = query("SELECT * FROM $name WHERE $clause", *args)

    /** Baris hasil [sql] lengkap yang kolomnya sama dengan tabel ini. */
    fun query(sql: String, vararg args: Any?): List<T> = db.query(sql, args, ::read)

    fun count(clause: String, vararg args: Any?): Long =
        db.query("SELECT COUNT(*) FROM $name WHERE $clause", args) { it.getLong(1) }.single()

    fun upsert(entity: T) {
        val row = rowJson.encodeToJsonElement(serializer, entity).jsonObject
        val values = columns.map<String, Any?> { column ->
            when (val value = row[column]) {
                null, JsonNull -> null
                is JsonPrimitive -> when {
                    value.isString -> value.content
                    else -> value.booleanOrNull?.let { if (it) 1 else 0 } ?: value.longOrNull ?: value.content.toDouble()
                }
                else -> value.toString()
            }
        }
        db.execute(
            "INSERT OR REPLACE INTO $name (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }})",
            *values.toTypedArray()
        )
    }

    private fun read(rs: ResultSet): T {
        val row = columns.zip(kinds) { column, kind ->
            column to when (val value = rs.getObject(column)) {
                null -> JsonNull
                is Number -> if (kind == PrimitiveKind.BOOLEAN) JsonPrimitive(value.toInt() != 0) else JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        }
        return rowJson.decodeFromJsonElement(serializer, JsonObject(row.toMap()))
    }
}
