package snr.keikopos.server

import io.ktor.http.content.PartData
import io.ktor.utils.io.jvm.javaio.copyTo

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference

// Writes an uploaded file part to the staging file and flags that a file arrived.
internal class UploadPartHandler(
    private val stagingFile: File,
    private val fileReceived: AtomicReference<Boolean?>
) : suspend (PartData) -> Unit {
    /**
     * Parts that are not files are only disposed, and the received flag is left untouched.
     */
    override suspend fun invoke(part: PartData) {
        if (part is PartData.FileItem) {
            val bytes = part.provider()
            // Every file part overwrites the staging file, so when several files arrive only the
            // last one is kept.
            FileOutputStream(stagingFile).use { fos -> bytes.copyTo(fos) }
            fileReceived.set(true)
        }
        part.dispose()
    }
}
