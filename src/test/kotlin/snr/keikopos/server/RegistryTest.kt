/*
 * Exercises the registry and account routes end to end through a Ktor test client, plus two checks
 * that call OtpService and RegistryService directly. Most tests run inside serverTest and register
 * fresh tenants under unique emails. OTP codes come from lastOtp, and sent mail is counted as
 * files in the pickup folder. JSON fields are compared as text, so flags and numbers appear as
 * strings such as "true" or "0".
 */
package snr.keikopos.server

import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.mindrot.jbcrypt.BCrypt

class RegistryTest {
    @Test
    fun healthAnswers() = serverTest {
        assertEquals("KeikoPOS Ktor Server is running", client.get("/").bodyAsText())
    }

    /**
     * A single OTP refuses a wrong code, accepts the right one once and refuses it on reuse. A
     * request with no email is refused with 400.
     */
    @Test
    fun otpIsSentVerifiedOnceAndRejectedWhenWrong() = serverTest {
        val email = uniqueEmail()
        assertEquals("true", postJson("/registry/otp", """{"email":"$email"}""").json()["success"])
        val otp = lastOtp(email)
        // Picks whichever of two fixed codes differs from the real one, so this guess can never
        // match by chance.
        val wrong = if (otp == "111111") "222222" else "111111"
        assertEquals(HttpStatusCode.BadRequest, postJson("/registry/otp/verify", """{"email":"$email","code":"$wrong"}""").status)
        assertEquals(HttpStatusCode.OK, postJson("/registry/otp/verify", """{"email":"$email","code":"$otp"}""").status)
        assertEquals(HttpStatusCode.BadRequest, postJson("/registry/otp/verify", """{"email":"$email","code":"$otp"}""").status)
        assertEquals(HttpStatusCode.BadRequest, client.post("/registry/otp").status)

        client.post("/registry/otp?email=$email")
        val next = lastOtp(email)
        val guess = if (next == "111111") "222222" else "111111"
        // After five wrong guesses even the correct code is refused, so failed attempts lock the
        // OTP.
        repeat(5) { postJson("/registry/otp/verify", """{"email":"$email","code":"$guess"}""") }
        assertEquals(HttpStatusCode.BadRequest, postJson("/registry/otp/verify", """{"email":"$email","code":"$next"}""").status)
    }

    /**
     * A negative duration makes the verified mark expire as soon as it is set, so isVerified must
     * report false.
     */
    @Test
    fun verifiedEmailExpires() {
        val otpService = OtpService()
        otpService.markAsVerified("a@example.com", durationMs = -1)
        assertFalse(otpService.isVerified("a@example.com"))
    }

    @Test
    fun registerNeedsAVerifiedNewEmail() = serverTest {
        val email = uniqueEmail()
        // No OTP has been verified for this email yet, so registering is refused.
        assertEquals(HttpStatusCode.BadRequest, postJson("/registry/register", registerJson(email, "")).status)
        client.post("/registry/otp?email=$email")
        postJson("/registry/otp/verify", """{"email":"$email","code":"${lastOtp(email)}"}""")
        val created = postJson("/registry/register", registerJson(email, ""))
        assertEquals(HttpStatusCode.OK, created.status)
        assertEquals(email, created.json()["email"])
        assertEquals("Toko Budi", client.get("/registry/user/$email").json()["perusahaanNama"])

        client.post("/registry/otp?email=$email")
        // Registering the same email again after a fresh OTP gets 409 instead of replacing the
        // tenant.
        assertEquals(HttpStatusCode.Conflict, postJson("/registry/register", registerJson(email, lastOtp(email))).status)

        // Two emails differing only by a dot versus an underscore must not share a tenant
        // database. An item saved for the first leaves the second with a count of 0.
        val dotted = register("d${System.nanoTime()}.x@example.com")
        val underscored = register(dotted.replace(".x@", "_x@"))
        postJson("/tenant/$dotted/barang", barangJson("B1", "SHA01", "Shampo"))
        assertEquals("0", client.get("/tenant/$underscored/barang/count").bodyAsText())
    }

    /**
     * Login with the registered password answers success with the user's email inside the user
     * object. A wrong password gets 401.
     */
    @Test
    fun loginAnswersTheTenantOrRefuses() = serverTest {
        val email = register(password = "rahasia")
        val ok = postJson("/auth/login", """{"email":"$email","password":"rahasia"}""").json()
        assertEquals("true", ok["success"])
        assertEquals(email, ok.jsonObject["user"]!!["email"])
        val bad = postJson("/auth/login", """{"email":"$email","password":"salah"}""")
        assertEquals(HttpStatusCode.Unauthorized, bad.status)
    }

    @Test
    fun forgotPasswordSendsOtpToRegisteredEmailsOnly() = serverTest {
        val email = register()
        // Counts mail files in the pickup folder whose names end with this email in sanitized
        // form, so each mail sent to it adds one.
        fun mails() = pickup.listFiles()!!.count { it.name.endsWith("_${sanitize(email)}.eml") }
        val before = mails()
        assertEquals(HttpStatusCode.OK, client.post("/auth/forgot-password?email=$email").status)
        assertEquals(before + 1, mails())
        assertEquals(HttpStatusCode.NotFound, postJson("/auth/forgot-password", """{"email":"${uniqueEmail()}"}""").status)
        assertEquals(HttpStatusCode.BadRequest, client.post("/auth/forgot-password").status)
    }

    @Test
    fun registrySyncAndLookup() = serverTest {
        // Passing the tenant's own version as lastVersion leaves it out while 0 includes it, so
        // sync returns only versions strictly above lastVersion.
        val email = register()
        val version = client.get("/registry/user/$email").json()["version"]
        assertTrue(client.get("/registry/sync?lastVersion=0").json().jsonArray.any { it["email"] == email })
        assertTrue(client.get("/registry/sync?lastVersion=$version").json().jsonArray.none { it["email"] == email })
        assertEquals(HttpStatusCode.NotFound, client.get("/registry/user/${uniqueEmail()}").status)
    }

    @Test
    fun tenantStatusCountsCompanyRows() = serverTest {
        val email = register()
        assertEquals("0", client.get("/tenant/status?email=$email").json()["count"])
        postJson("/tenant/$email/perusahaan", perusahaanJson)
        assertEquals("1", client.get("/tenant/status?email=$email").json()["count"])
        assertEquals(HttpStatusCode.BadRequest, client.get("/tenant/status").status)
        assertEquals(HttpStatusCode.NotFound, client.get("/tenant/status?email=${uniqueEmail()}").status)
        assertEquals(HttpStatusCode.NotFound, client.get("/tenant/${uniqueEmail()}/barang").status)
    }

    @Test
    fun uploadReplacesTheTenantDatabase() = serverTest { dir ->
        val a = register()
        val b = register()
        postJson("/tenant/$a/barang", barangJson("B1", "SHA01", "Shampo"))
        val fileOfA = tenantDb(dir, a).readBytes()
        val noFile = client.submitFormWithBinaryData("/upload/$b", formData { append("note", "x") })
        assertEquals(HttpStatusCode.BadRequest, noFile.status)
        assertEquals("0", client.get("/tenant/$b/barang/count").bodyAsText())
        // The part carries a filename in Content-Disposition, which makes Ktor deliver it as a
        // file item. After the upload, b lists a's single item.
        val upload = client.submitFormWithBinaryData("/upload/$b", formData {
            append("file", fileOfA, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"keikopos.db\"") })
        })
        assertEquals("true", upload.json()["success"])
        assertEquals("SHA01", client.get("/tenant/$b/barang").json().jsonArray.single()["kode"])
        assertEquals(HttpStatusCode.NotFound, client.submitFormWithBinaryData("/upload/${uniqueEmail()}", formData {}).status)
    }

    /**
     * Requests for one tenant are gathered and printed as a single activity line naming each
     * method and path in order.
     */
    @Test
    fun tenantCallsAreLoggedAsOneLine() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // Console output is redirected into memory with autoflush and restored in finally, so a
        // failed assertion cannot leave later tests writing into the buffer.
        System.setOut(PrintStream(out, true))
        try {
            serverTest {
                val email = register()
                client.get("/tenant/$email/lokasi")
                client.get("/tenant/$email/edc")
                Thread.sleep(2000)
                val lines = out.toString().lines().filter { it.startsWith("[$email] Activity:") }
                assertEquals(listOf("[$email] Activity: GET /tenant/$email/lokasi, GET /tenant/$email/edc"), lines)
            }
        } finally {
            System.setOut(console)
        }
    }

    /**
     * A registry row whose dbPath was cleared between runs gets the same path back when the server
     * starts again on the same data dir.
     */
    @Test
    fun emptyDbPathIsRepairedAtStart() {
        val dir = newDataDir()
        lateinit var email: String
        serverTest(dir) { email = register() }
        val registered = tenantDb(dir, email).path
        sqlFile(File(dir, "tenant_data.db"), "UPDATE users_master SET dbPath = NULL")
        serverTest(dir) { client.get("/") }
        assertEquals(registered, queryOne(File(dir, "tenant_data.db"), "SELECT dbPath FROM users_master"))
    }

    /**
     * Drives RegistryService directly. After a plain password is registered and used to log in
     * once, the stored password is a bcrypt hash with the $2a$ prefix and still validates.
     */
    @Test
    fun registryServiceUpdatesTenants() = runBlocking {
        val service = RegistryService(newDataDir())
        val model = snr.keikopos.models.UsersMasterModel(
            "u1", "a@example.com", "Ani", "plain", "2026-01-01", "2026-02-01", "trial",
            null, null, null, null, null, false, 1L
        )
        service.registerTenant(model, listOf("Barang"))
        assertNull(service.validateLogin("a@example.com", "wrong"))
        assertNotNull(service.validateLogin("a@example.com", "plain"))
        assertTrue(service.getByEmail("a@example.com")!!.password.startsWith("\$2a$"))
        assertNotNull(service.validateLogin("a@example.com", "plain"))

        // A hash whose prefix is rewritten to the $2y$ variant must still validate, and updating
        // an unknown email reports false.
        service.updateMasterPassword("a@example.com", BCrypt.hashpw("baru", BCrypt.gensalt()).replaceFirst("\$2a$", "\$2y$"))
        assertNotNull(service.validateLogin("a@example.com", "baru"))
        assertFalse(service.updateMasterPassword("none@example.com", "x"))

        // Changing the subscription updates type and expiry and moves version away from its
        // initial 1, the value registry sync compares against.
        service.updateSubscription("a@example.com", "pro", "2027-01-01")
        val updated = service.getAllTenants().single()
        assertEquals("pro" to "2027-01-01", updated.type to updated.expired)
        assertNotEquals(1L, updated.version)
    }
}
