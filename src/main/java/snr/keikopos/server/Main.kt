package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.forEachPart
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import snr.keikopos.models.GenericResponse

/** Jawaban status tenant: e-mailnya dan jumlah baris perusahaannya. */
@Serializable
data class StatusResponse(val email: String, val count: Int)

/** Menjalankan server di port 8080. */
fun main() {
    embeddedServer(Netty, port = 8080, module = MainMainClosure).start(wait = true)
}

/** Memasang JSON, layanan OTP dan registry (folder data: properti sistem `keikopos.data`), dan semua route. */
fun module(app: Application) {
    app.install(ContentNegotiation) { json() }
    val otpService = OtpService()
    val registryService = RegistryService(File(System.getProperty("keikopos.data", "data")))
    runBlocking { registryService.repairEmptyDbPaths() }

    app.routing {
        get("/", MainModuleClosure3x1())
        post("/upload/{email}") {
            val email = call.parameters["email"]!!
            val dbFile = registryService.getByEmail(email)?.dbPath?.let(::File)
                ?: return@post call.respond(HttpStatusCode.NotFound)
            val stagingFile = File(dbFile.parentFile.apply { mkdirs() }, "keikopos.db.upload")
            val fileReceived = AtomicReference<Boolean?>(null)
            call.receiveMultipart().forEachPart(MainModuleClosure3x2x1(stagingFile, fileReceived))
            if (fileReceived.get() == true) {
                registryService.closeTenantDb(email)
                Files.move(stagingFile.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                call.respond(GenericResponse(true, "Database diunggah"))
            } else {
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "File tidak ada"))
            }
        }
        route("/registry") {
            post("/otp", MainModuleClosure3x3x1(otpService))
            get("/sync", MainModuleClosure3x3x2(registryService))
            get("/user/{email}", MainModuleClosure3x3x3(registryService))
            post("/otp/verify", MainModuleClosure3x3x4(otpService))
            post("/register", MainModuleClosure3x3x5(otpService, registryService))
        }
        route("/auth") {
            post("/login", MainModuleClosure3x4x1(registryService))
            post("/forgot-password", MainModuleClosure3x4x2(registryService, otpService))
        }
        route("/tenant") {
            get("/status", MainModuleClosure3x5x1(registryService))
            route("/{email}") {
                install(createRouteScopedPlugin("TenantLog") {
                    onCall { call ->
                        TenantLogBuffer.log(call.parameters["email"]!!, "${call.request.httpMethod.value} ${call.request.path()}")
                    }
                })
                get("/users", MainModuleClosure3x5x2x1(registryService))
                get("/perusahaan", MainModuleClosure3x5x2x2(registryService))
                get("/hakakses", MainModuleClosure3x5x2x3(registryService))
                post("/hakakses", MainModuleClosure3x5x2x4(registryService))
                post("/perusahaan", MainModuleClosure3x5x2x5(registryService))
                post("/sync", MainModuleClosure3x5x2x6(registryService))
                route("/barang") {
                    get("", MainModuleClosure3x5x2x8x1(registryService))
                    get("/all", MainModuleClosure3x5x2x8x2(registryService))
                    get("/kode/{kode}", MainModuleClosure3x5x2x8x3(registryService))
                    get("/paged", MainModuleClosure3x5x2x8x4(registryService))
                    get("/filtered", MainModuleClosure3x5x2x8x5(registryService))
                    get("/filtered/count", MainModuleClosure3x5x2x8x6(registryService))
                    get("/count", MainModuleClosure3x5x2x8x7(registryService))
                    get("/{kode}", MainModuleClosure3x5x2x8x8(registryService))
                    post("", MainModuleClosure3x5x2x8x9(registryService))
                    post("/sync", MainModuleClosure3x5x2x8x10(registryService))
                    delete("/{id}", MainModuleClosure3x5x2x8x11(registryService))
                }
                get("/barangmultiprice/{kode}", MainModuleClosure3x5x2x9x1(registryService))
                post("/barangmultiprice", MainModuleClosure3x5x2x9x2(registryService))
                route("/customer") {
                    get("", MainModuleClosure3x5x2x10x1(registryService))
                    get("/paged", MainModuleClosure3x5x2x10x2(registryService))
                    get("/filtered", MainModuleClosure3x5x2x10x3(registryService))
                    get("/filtered/count", MainModuleClosure3x5x2x10x4(registryService))
                    get("/{kode}", MainModuleClosure3x5x2x10x5(registryService))
                    post("", MainModuleClosure3x5x2x10x6(registryService))
                    post("/sync", MainModuleClosure3x5x2x10x7(registryService))
                    delete("/{id}", MainModuleClosure3x5x2x10x8(registryService))
                }
                route("/supplier") {
                    get("", MainModuleClosure3x5x2x11x1(registryService))
                    get("/paged", MainModuleClosure3x5x2x11x2(registryService))
                    get("/filtered", MainModuleClosure3x5x2x11x3(registryService))
                    get("/filtered/count", MainModuleClosure3x5x2x11x4(registryService))
                    get("/{kode}", MainModuleClosure3x5x2x11x5(registryService))
                    post("", MainModuleClosure3x5x2x11x6(registryService))
                    post("/sync", MainModuleClosure3x5x2x11x7(registryService))
                    delete("/{id}", MainModuleClosure3x5x2x11x8(registryService))
                }
                delete("/jual/{id}", MainModuleClosure3x5x2x12x4(registryService))
                get("/jual/detail", MainModuleClosure3x5x2x13(registryService))
                get("/jual/paged", MainModuleClosure3x5x2x14(registryService))
                get("/beli", MainModuleClosure3x5x2x15x1(registryService))
                delete("/beli/{id}", MainModuleClosure3x5x2x15x4(registryService))
                get("/beli/detail", MainModuleClosure3x5x2x16(registryService))
                get("/beli/paged", MainModuleClosure3x5x2x17(registryService))
                route("/users") {
                    get("/all", MainModuleClosure3x5x2x18x1(registryService))
                    get("/active", MainModuleClosure3x5x2x18x2(registryService))
                    post("", MainModuleClosure3x5x2x18x3(registryService))
                    post("/sync", MainModuleClosure3x5x2x18x4(registryService))
                }
                route("/biaya") {
                    get("", MainModuleClosure3x5x2x19x1(registryService))
                    get("/filtered", MainModuleClosure3x5x2x19x2(registryService))
                    post("", MainModuleClosure3x5x2x19x3(registryService))
                    post("/sync", MainModuleClosure3x5x2x19x4(registryService))
                }
                get("/jenis", MainModuleClosure3x5x2x20x1(registryService))
                get("/lokasi", MainModuleClosure3x5x2x21x1(registryService))
                get("/edc", MainModuleClosure3x5x2x22x1(registryService))
                get("/biayaoperasional/paged", MainModuleClosure3x5x2x23x1(registryService))
                get("/stockuse/paged", MainModuleClosure3x5x2x24x1(registryService))
                delete("/stockuse/{id}", MainModuleClosure3x5x2x24x4(registryService))
                post("/stockuse/{id}/restore", MainModuleClosure3x5x2x24x5(registryService))
                get("/returjual/paged", MainModuleClosure3x5x2x25x1(registryService))
                get("/returbeli/paged", MainModuleClosure3x5x2x26x1(registryService))
                get("/hutang/paged", MainModuleClosure3x5x2x27x1(registryService))
                get("/piutang/paged", MainModuleClosure3x5x2x28x1(registryService))
                get("/stockopname/paged", MainModuleClosure3x5x2x29x1(registryService))
                delete("/stockopname/{id}", MainModuleClosure3x5x2x29x4(registryService))
                post("/stockopname/{id}/restore", MainModuleClosure3x5x2x29x5(registryService))
                get("/stock/paged", MainModuleClosure3x5x2x30x1(registryService))
                get("/boundeddevice", MainModuleClosure3x5x2x31x1(registryService))
                get("/boundeddevice/{deviceId}", MainModuleClosure3x5x2x31x2(registryService))
                post("/boundeddevice", MainModuleClosure3x5x2x31x3(registryService))
                post("/dailyuser", MainModuleClosure3x5x2x32x2(registryService))
                get("/dashboard", MainModuleClosure3x5x2x33(registryService))
            }
        }
    }
}
