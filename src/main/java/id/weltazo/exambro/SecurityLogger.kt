/*
 * Writes security events as time-stamped lines to Logcat. After init has stored the application
 * context, it also appends each line to security.log in the files directory. A file failure is
 * swallowed, so a write error never escapes log.
 */
package id.weltazo.exambro

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Security log: one time-stamped line per event, to Logcat and, once init has run, to
 * security.log in the app's files dir.
 */
object SecurityLogger {

    private const val TAG = "ExambroSecurity"

    @Volatile private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Synchronized so that concurrent callers append whole lines one at a time. A new
     * SimpleDateFormat is built per call, so no formatter is shared between threads.
     */
    @Synchronized
    fun log(event: SecurityEvent, detail: String = "") {
        val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(Date())
        // trimEnd drops the trailing space when detail is empty, leaving just the stamp and the
        // event name.
        val line = "$stamp ${event.name} $detail".trimEnd()
        Log.i(TAG, line)
        val context = appContext ?: return
        try {
            File(context.filesDir, "security.log").appendText(line + "\n")
        } catch (_: Exception) {
            // Log berkas bukan jalur keamanan; Logcat tetap mencatat.
        }
    }

    /** Buang query dan fragment agar token di URL tidak pernah tercatat. */
    fun sanitizeUrl(url: String): String = url.substringBefore('#').substringBefore('?')
}
