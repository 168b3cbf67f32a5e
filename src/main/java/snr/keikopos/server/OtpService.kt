package snr.keikopos.server

import java.io.File
import java.security.SecureRandom
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

/**
 * Generates one-time codes, delivers them as e-mail files and tracks verified addresses.
 */
class OtpService {
    // In-memory storage for OTPs (Email -> OTP and its expiry timestamp)
    private val otps = ConcurrentHashMap<String, Pair<String, Long>>()

    // Wrong codes tried per email since its last OTP was sent
    private val failedAttempts = ConcurrentHashMap<String, Int>()
    
    // Tracks email addresses that successfully passed OTP verification (Email -> Expiry Timestamp)
    private val verifiedEmails = ConcurrentHashMap<String, Long>()

    private val random = SecureRandom()

    /**
     * Generate a 6-digit OTP and send it to the specified email.
     */
    fun generateAndSendOtp(email: String): String {
        // nextInt(900000) yields 0..899999, so the code is always 100000..999999: six digits,
        // never a leading zero.
        val otp = (100000 + random.nextInt(900000)).toString()
        // The mail tells the user the code expires in 10 minutes
        otps[email] = otp to System.currentTimeMillis() + 10 * 60 * 1000
        // A new code starts with a fresh count of five tries.
        failedAttempts.remove(email)
        
        println("Sending OTP Code to $email")
        saveEmailToPickup(email, otp)
        
        // The code is returned even when the mail file could not be written.
        return otp
    }

    /**
     * Saves the OTP email as a .eml file in the SMTP pickup directory.
     */
    private fun saveEmailToPickup(email: String, otp: String) {
        try {
            // Standard IIS SMTP pickup path
            val pickupPath = "C:\\inetpub\\mailroot\\Pickup"
            val pickupDir = File(pickupPath)
            
            if (!pickupDir.exists()) {
                pickupDir.mkdirs()
            }

            val fileName = "otp_${System.currentTimeMillis()}_${email.replace("@", "_").replace(".", "_")}.eml"
            val emlFile = File(pickupDir, fileName)
            
            val date = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)

            // Line breaks would allow extra headers to be injected
            val headerEmail = email.replace("\r", "").replace("\n", "")
            
            val emlContent = buildString {
                append("From: \"KeikoPOS OTP\" <otp@mailer.example>\r\n")
                append("To: $headerEmail\r\n")
                append("Subject: KeikoPOS OTP Verification\r\n")
                append("Date: $date\r\n")
                append("MIME-Version: 1.0\r\n")
                append("Content-Type: text/html; charset=utf-8\r\n")
                // The empty line ends the headers, and everything after it is the HTML body.
                append("\r\n")
                append("<html>\r\n")
                append("<body style=\"font-family: sans-serif;\">\r\n")
                append("    <p>Your verification code is: <strong>$otp</strong>.</p>\r\n")
                append("    <p>It will expire in 10 minutes.</p>\r\n")
                append("</body>\r\n")
                append("</html>\r\n")
            }

            emlFile.writeText(emlContent)
            println("Email saved to: ${emlFile.absolutePath}")
            
        } catch (e: Exception) {
            System.err.println("Failed to save OTP email: ${e.message}")
        }
    }

    /**
     * Verifies if the provided OTP is correct for the given email.
     */
    fun verifyOtp(email: String, code: String): Boolean {
        // If no code is pending (never sent, already used or dropped), this fails without counting
        // a try.
        val (storedOtp, expiry) = otps[email] ?: return false
        // A matching but expired code falls through and counts as a wrong try, and the stale entry
        // stays until it is replaced or dropped.
        if (storedOtp == code && System.currentTimeMillis() <= expiry) {
            otps.remove(email)
            // Keep verification for the default duration (15 minutes)
            markAsVerified(email)
            return true
        }
        // After five wrong codes the OTP is dropped and a new one must be sent
        if (failedAttempts.merge(email, 1, Int::plus)!! >= 5) otps.remove(email)
        return false
    }

    fun isVerified(email: String): Boolean {
        val expiry = verifiedEmails[email] ?: return false
        // Expired entries are removed only when looked up here.
        if (System.currentTimeMillis() > expiry) {
            verifiedEmails.remove(email)
            return false
        }
        return true
    }

    /**
     * Calling this again restarts the window from now and replaces the earlier expiry.
     */
    fun markAsVerified(email: String, durationMs: Long = 15 * 60 * 1000) {
        verifiedEmails[email] = System.currentTimeMillis() + durationMs
    }

    fun clearVerified(email: String) {
        verifiedEmails.remove(email)
    }
}
