/*
 * Starts the HTTP server and wires every route. module installs JSON content negotiation, creates
 * one OtpService and one RegistryService that all handlers share, and runs a registry repair step
 * to completion before registering routes. Requests under /tenant/{email} are logged per call and
 * served by per-resource handler objects that resolve the tenant's database from the email.
 * /upload/{email} swaps a tenant's database file for an uploaded one.
 */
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
    /**
     * wait = true blocks the calling thread until the server stops, so main does not return while
     * the server is serving.
     */
    embeddedServer(Netty, port = 8080, module = ApplicationModule).start(wait = true)
}

/** Memasang JSON, layanan OTP dan registry (folder data: properti sistem `keikopos.data`), dan semua route. */
fun module(app: Application) {
    // json() is the only converter installed here, so call.receive and call.respond of the
    // @Serializable models in the handlers go through kotlinx.serialization JSON.
    app.install(ContentNegotiation) { json() }
    // This single instance is handed to every handler that needs it, so an OTP sent through
    // /registry/otp is checked by the same object in /registry/otp/verify, /registry/register and
    // /auth/forgot-password.
    val otpService = OtpService()
    // A relative folder such as the default "data" resolves against the process working directory.
    val registryService = RegistryService(File(System.getProperty("keikopos.data", "data")))
    // module is not a suspend function, so runBlocking waits for the repair to finish before any
    // route is installed and before any request can reach the registry.
    runBlocking { registryService.repairEmptyDbPaths() }

    app.routing {
        get("/", RootHandler())
        // The uploaded body is first written to a staging file, and it is moved over the tenant's
        // database only when the part handler reports a received file.
        post("/upload/{email}") {
            val email = call.parameters["email"]!!
            // Answers 404 when no tenant has this email or when its record has no dbPath.
            val dbFile = registryService.getByEmail(email)?.dbPath?.let(::File)
                ?: return@post call.respond(HttpStatusCode.NotFound)
            // The staging file sits beside the target database, and its directory is created if
            // needed, so the later move stays inside one directory.
            val stagingFile = File(dbFile.parentFile.apply { mkdirs() }, "keikopos.db.upload")
            // Starts as null and is handed to UploadPartHandler with the staging file. Only a
            // value of exactly true afterwards counts as a received file; null and false both lead
            // to the 400 branch.
            val fileReceived = AtomicReference<Boolean?>(null)
            call.receiveMultipart().forEachPart(UploadPartHandler(stagingFile, fileReceived))
            if (fileReceived.get() == true) {
                // The tenant database is closed before the move so it is not held open while its
                // file is swapped.
                registryService.closeTenantDb(email)
                // REPLACE_EXISTING lets the move overwrite the current database file; without it
                // the move fails whenever the file already exists.
                Files.move(stagingFile.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                call.respond(GenericResponse(true, "Database diunggah"))
            } else {
                // Reached when no part set the flag to true; the staging file is not moved.
                call.respond(HttpStatusCode.BadRequest, GenericResponse(false, "File tidak ada"))
            }
        }
        // These routes work on tenant accounts rather than on a tenant database: OTP sending and
        // checking, registration, version sync and lookup by email.
        route("/registry") {
            // SendOtpHandler takes the email from a JSON body or from the email query parameter.
            post("/otp", SendOtpHandler(otpService))
            get("/sync", RegistrySyncHandler(registryService))
            get("/user/{email}", RegistryUserHandler(registryService))
            post("/otp/verify", VerifyOtpHandler(otpService))
            // Registration passes either a fresh OTP check or an earlier verified flag from the
            // same OtpService.
            post("/register", RegisterHandler(otpService, registryService))
        }
        route("/auth") {
            // Bad credentials get a 401 with a LoginMasterResponse body rather than an empty
            // response.
            post("/login", LoginHandler(registryService))
            post("/forgot-password", ForgotPasswordHandler(registryService, otpService))
        }
        // The literal /status segment is matched in preference to the /{email} subtree below, so
        // it is never taken as an email.
        route("/tenant") {
            get("/status", TenantStatusHandler(registryService))
            // Everything below takes the tenant email from the path. The handlers shown in this
            // document look up the tenant database from it and answer 404 when there is none.
            route("/{email}") {
                install(createRouteScopedPlugin("TenantLog") {
                    onCall { call ->
                        TenantLogBuffer.log(call.parameters["email"]!!, "${call.request.httpMethod.value} ${call.request.path()}")
                    }
                })
                get("/users", UsersListHandler(registryService))
                get("/perusahaan", PerusahaanListHandler(registryService))
                get("/hakakses", HakAksesListHandler(registryService))
                post("/hakakses", HakAksesSaveHandler(registryService))
                post("/perusahaan", PerusahaanSaveHandler(registryService))
                post("/sync", TenantSyncHandler(registryService))
                // Literal segments such as /all, /kode, /paged, /filtered and /count win over
                // /{kode} in Ktor's route matching. So GET /barang/count reaches the count handler
                // instead of a lookup of an item whose kode is "count".
                route("/barang") {
                    get("", BarangListHandler(registryService))
                    get("/all", BarangAllHandler(registryService))
                    get("/kode/{kode}", BarangKodeHandler(registryService))
                    get("/paged", BarangPagedHandler(registryService))
                    get("/filtered", BarangFilteredHandler(registryService))
                    get("/filtered/count", BarangFilteredCountHandler(registryService))
                    get("/count", BarangCountHandler(registryService))
                    get("/{kode}", BarangGetHandler(registryService))
                    // A POST to the bare path goes to the save handler and a POST to /sync goes to
                    // the sync handler; DELETE takes the row id from the path.
                    post("", BarangSaveHandler(registryService))
                    post("/sync", BarangSyncHandler(registryService))
                    delete("/{id}", BarangDeleteHandler(registryService))
                }
                get("/barangmultiprice/{kode}", BarangMultiPriceListHandler(registryService))
                post("/barangmultiprice", BarangMultiPriceSaveHandler(registryService))
                // Same layout as barang: the literal /paged and /filtered segments take precedence
                // over /{kode}.
                route("/customer") {
                    get("", CustomerListHandler(registryService))
                    get("/paged", CustomerPagedHandler(registryService))
                    get("/filtered", CustomerFilteredHandler(registryService))
                    get("/filtered/count", CustomerFilteredCountHandler(registryService))
                    get("/{kode}", CustomerGetHandler(registryService))
                    post("", CustomerSaveHandler(registryService))
                    post("/sync", CustomerSyncHandler(registryService))
                    delete("/{id}", CustomerDeleteHandler(registryService))
                }
                // Supplier mirrors customer route for route, including save, sync and delete by
                // id.
                route("/supplier") {
                    get("", SupplierListHandler(registryService))
                    get("/paged", SupplierPagedHandler(registryService))
                    get("/filtered", SupplierFilteredHandler(registryService))
                    get("/filtered/count", SupplierFilteredCountHandler(registryService))
                    get("/{kode}", SupplierGetHandler(registryService))
                    post("", SupplierSaveHandler(registryService))
                    post("/sync", SupplierSyncHandler(registryService))
                    delete("/{id}", SupplierDeleteHandler(registryService))
                }
                // jual and beli share one pattern: DELETE by {id}, a detail GET and a paged GET.
                // The paged handlers default to page 1 and pageSize 20.
                delete("/jual/{id}", JualDeleteHandler(registryService))
                get("/jual/detail", JualDetailHandler(registryService))
                get("/jual/paged", JualPagedHandler(registryService))
                get("/beli", BeliListHandler(registryService))
                delete("/beli/{id}", BeliDeleteHandler(registryService))
                get("/beli/detail", BeliDetailHandler(registryService))
                get("/beli/paged", BeliPagedHandler(registryService))
                // This nested route sits next to the earlier GET /users; only requests with a
                // further segment such as /all or /active, or a POST, reach these handlers.
                route("/users") {
                    get("/all", UsersAllHandler(registryService))
                    get("/active", UsersActiveHandler(registryService))
                    post("", UsersSaveHandler(registryService))
                    post("/sync", UsersSyncHandler(registryService))
                }
                route("/biaya") {
                    get("", BiayaListHandler(registryService))
                    get("/filtered", BiayaFilteredHandler(registryService))
                    post("", BiayaSaveHandler(registryService))
                    post("/sync", BiayaSyncHandler(registryService))
                }
                get("/jenis", JenisListHandler(registryService))
                get("/lokasi", LokasiListHandler(registryService))
                get("/edc", EDCListHandler(registryService))
                get("/biayaoperasional/paged", BiayaOperasionalPagedHandler(registryService))
                get("/stockuse/paged", StockUsePagedHandler(registryService))
                // The stockuse DELETE only flags the head as deleted (see StockUseDeleteHandler);
                // the restore POST on the same {id} goes to its own handler.
                delete("/stockuse/{id}", StockUseDeleteHandler(registryService))
                post("/stockuse/{id}/restore", StockUseRestoreHandler(registryService))
                get("/returjual/paged", ReturJualPagedHandler(registryService))
                get("/returbeli/paged", ReturBeliPagedHandler(registryService))
                get("/hutang/paged", HutangPagedHandler(registryService))
                get("/piutang/paged", PiutangPagedHandler(registryService))
                get("/stockopname/paged", StockOpnamePagedHandler(registryService))
                // The stockopname DELETE and restore flip the deleted flag of one record through
                // upsertStockOpnamesWithTriggers. Both answer 200 even when the id is unknown or
                // the record is already in that state.
                delete("/stockopname/{id}", StockOpnameDeleteHandler(registryService))
                post("/stockopname/{id}/restore", StockOpnameRestoreHandler(registryService))
                get("/stock/paged", StockPagedHandler(registryService))
                get("/boundeddevice", BoundedDeviceListHandler(registryService))
                get("/boundeddevice/{deviceId}", BoundedDeviceGetHandler(registryService))
                post("/boundeddevice", BoundedDeviceSaveHandler(registryService))
                post("/dailyuser", DailyUserSaveHandler(registryService))
                get("/dashboard", DashboardHandler(registryService))
            }
        }
    }
}
