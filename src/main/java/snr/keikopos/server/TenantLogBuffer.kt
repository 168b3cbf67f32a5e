/*
 * Batches activity messages per email and prints them as one comma-joined line once 1.5 seconds
 * pass with no new message. Each log call appends to the shared buffer under its lock and restarts
 * that email's delayed coroutine; flush takes the list out under the same lock and prints outside
 * it.
 */
package snr.keikopos.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TenantLogBuffer {
    private val buffer = mutableMapOf<String, MutableList<String>>()
    private val jobs = mutableMapOf<String, Job>()
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    fun log(email: String, message: String) {
        synchronized(buffer) {
            buffer.getOrPut(email) { mutableListOf() }.add(message)
            
            // Cancel existing job for this email
            jobs[email]?.cancel()
            
            // Start new delayed job
            jobs[email] = scope.launch {
                delay(1500) // 1.5 second buffer
                flush(email)
            }
        }
    }

    private fun flush(email: String) {
        val message: String
        synchronized(buffer) {
            jobs.remove(email)
            // A job already past its delay can still run after a newer log call, empty the buffer
            // and leave the newer job to find nothing here.
            val messages = buffer.remove(email) ?: return
            message = messages.joinToString(", ")
        }
        println("[$email] Activity: $message")
    }
}
