package snr.keikopos.server

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The folder where OtpService drops its mails. */
val pickup = File("C:\\inetpub\\mailroot\\Pickup")

/**
 * nanoTime gives each call its own address, so lastOtp never matches mail left in the shared
 * pickup folder by another test.
 */
fun uniqueEmail() = "t${System.nanoTime()}@example.com"

fun sanitize(email: String) = email.replace("@", "_").replace(".", "_")

/** The code of the newest OTP mail sent to [email]. */
fun lastOtp(email: String): String =
    pickup.listFiles()!!.filter { it.name.endsWith("_${sanitize(email)}.eml") }.maxBy { it.name }
        .readText().substringAfter("<strong>").substringBefore("</strong>")

fun newDataDir(): File = Files.createTempDirectory("keikopos").toFile()

/** Runs [block] against module() on the data folder [dir]. */
fun serverTest(dir: File = newDataDir(), block: suspend ApplicationTestBuilder.(File) -> Unit) {
    // This is a JVM-wide property set before the application starts, so module() sees this folder;
    // the most recent serverTest call decides it for every server in the JVM.
    System.setProperty("keikopos.data", dir.path)
    testApplication {
        application { module(this) }
        block(dir)
    }
}

suspend fun ApplicationTestBuilder.postJson(path: String, json: String): HttpResponse =
    client.post(path) {
        contentType(ContentType.Application.Json)
        setBody(json)
    }

/** Registers a tenant through the OTP routes and answers its e-mail. */
suspend fun ApplicationTestBuilder.register(email: String = uniqueEmail(), password: String = "rahasia"): String {
    // The OTP must be requested first so that lastOtp finds its mail.
    client.post("/registry/otp?email=$email")
    postJson("/registry/register", registerJson(email, lastOtp(email), password))
    return email
}

fun registerJson(email: String, otp: String, password: String = "rahasia") =
    """{"email":"$email","otp":"$otp","password":"$password","nama":"Budi","type":"trial","perusahaanNama":"Toko Budi",
       "perusahaanSlogan":null,"perusahaanAlamat":null,"perusahaanTlp":null,"isPkp":false}"""

/** The tenant's keikopos.db, as the registry records it. */
fun tenantDb(dir: File, email: String) = File(queryOne(File(dir, "tenant_data.db"), "SELECT dbPath FROM users_master WHERE email = '$email'")!!)

/** Runs plain SQL on a tenant's keikopos.db, as rows that no route writes get there. */
fun sql(dir: File, email: String, vararg statements: String) = sqlFile(tenantDb(dir, email), *statements)

fun sqlFile(file: File, vararg statements: String) =
    DriverManager.getConnection("jdbc:sqlite:${file.path}").use { c -> statements.forEach { c.createStatement().executeUpdate(it) } }

/**
 * Reads the first column of the first row, or null when no row matches.
 */
fun queryOne(file: File, query: String): String? =
    DriverManager.getConnection("jdbc:sqlite:${file.path}").use { c ->
        c.createStatement().executeQuery(query).use { if (it.next()) it.getString(1) else null }
    }

suspend fun HttpResponse.json(): JsonElement = Json.parseToJsonElement(bodyAsText())

/**
 * Fails when the field is absent; {"n":1} gives "1".
 */
operator fun JsonElement.get(name: String): String = jsonObject[name]!!.jsonPrimitive.content
