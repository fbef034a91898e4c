/*
 * Decides whether the exam URL embedded in the build at a given index may be opened, giving back a
 * Verdict that holds the URL only when every check passes. verify runs the checks in sequence and
 * stops at the first failure through fail, which logs the code and builds the user message. decode
 * and sha256Hex supply the plain URL and its digest, and signerMatches compares the installed
 * signing certificates. EXAM_URL_ENC, EXAM_URL_KEY and EXAM_URL_SHA256 are all read with the same
 * index.
 */
package id.weltazo.exambro

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.util.Base64
import java.security.MessageDigest

/**
 * URL/integrity guard.
 * Fail-closed: any mismatch returns a [Verdict] with an error code and no URL.
 *
 * Checks (in order):
 *  1. index range (U1)
 *  2. debuggable / debugger attached (S2, release only)
 *  3. signer fingerprint (S1)
 *  4. SHA-256 of decoded URL vs BuildConfig (U1)
 *  5. decoded URL whitespace / backslash / scheme / host / userinfo (U2)
 *  6. host in whitelist; an empty whitelist fails too (U3)
 */
object UrlGuard {

    /** Pola host: label alfanumerik/tanda hubung, minimal dua label. */
    internal val HOST_RE = Regex("[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+")

    /**
     * ok depends only on url, so every Verdict built by fail reports not ok whatever its code.
     */
    class Verdict(val url: String?, val code: String, val message: String) {
        val ok: Boolean get() = url != null
    }

    fun verify(context: Context, index: Int): Verdict {
        // The range is checked against EXAM_URL_ENC alone, and the key and hash arrays are then
        // indexed with the same value.
        if (index !in BuildConfig.EXAM_URL_ENC.indices) return fail("U1")

        // In debug builds this step is skipped, so a debugger can be attached there.
        if (!BuildConfig.DEBUG) {
            val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            if (debuggable || Debug.isDebuggerConnected()) return fail("S2")
        }

        if (!signerMatches(context)) return fail("S1")

        // A null from decode reports the same U1 code as a digest mismatch.
        val decoded = decode(index) ?: return fail("U1")
        val digest = sha256Hex(decoded.toByteArray(Charsets.UTF_8))
        if (!digest.equals(BuildConfig.EXAM_URL_SHA256[index], ignoreCase = true)) {
            return fail("U1")
        }

        // Whitespace and backslashes are rejected on the raw string because Uri.parse accepts them
        // without complaint.
        if (decoded.any { it.isWhitespace() || it == '\\' }) return fail("U2")
        val uri = runCatching { Uri.parse(decoded) }.getOrNull() ?: return fail("U2")
        val host = uri.host?.lowercase() ?: return fail("U2")
        // HOST_RE needs at least two labels, so a host like "localhost" fails here.
        if (!"https".equals(uri.scheme, ignoreCase = true) ||
            uri.userInfo != null ||
            !HOST_RE.matches(host)
        ) return fail("U2")

        val whitelist = "".split(",")
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
        if (whitelist.isEmpty() || whitelist.none { host == it || host.endsWith(".$it") }) {
            return fail("U3")
        }

        return Verdict(url = decoded, code = "OK", message = "")
    }

    private fun fail(code: String): Verdict {
        SecurityLogger.log(SecurityEvent.PAGE_ERROR, "url_guard_failed=$code")
        return Verdict(
            null, code,
            "Aplikasi tidak lolos pemeriksaan keamanan (kode $code). " +
                "Hapus aplikasi ini, lalu pasang ulang APK resmi dari admin/pengawas sekolah."
        )
    }

    private fun decode(index: Int): String? = try {
        val enc = Base64.decode(BuildConfig.EXAM_URL_ENC[index], Base64.NO_WRAP)
        val keyHex = BuildConfig.EXAM_URL_KEY[index]
        // Each two hex characters make one byte, so "0a1b" gives two bytes; an odd trailing
        // character is dropped, and non-hex input throws and yields null.
        val key = ByteArray(keyHex.length / 2) { i ->
            keyHex.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        }
        // The key repeats cyclically: with a 4-byte key, byte 5 is XORed with key byte 1.
        if (enc.isEmpty() || key.isEmpty()) null
        else String(ByteArray(enc.size) { i -> (enc[i].toInt() xor key[i % key.size].toInt()).toByte() })
    } catch (_: Exception) {
        null
    }

    @Suppress("PackageManagerGetSignatures") // signatures are only hashed and compared here
    private fun signerMatches(context: Context): Boolean {
        val expected = BuildConfig.SIGNER_SHA256
        // An empty configured fingerprint skips the signer check.
        if (expected.isEmpty()) return true // no fingerprint configured
        return try {
            val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
                val info = context.packageManager.getPackageInfo(
                    context.packageName, PackageManager.GET_SIGNING_CERTIFICATES
                )
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName, PackageManager.GET_SIGNATURES
                ).signatures
            }
            // Every signer must match, and a null or empty array fails; any lookup exception also
            // gives false.
            sigs != null && sigs.isNotEmpty() &&
                sigs.all { sha256Hex(it.toByteArray()).equals(expected, ignoreCase = true) }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Gives 64 lowercase hex characters, and the callers compare them ignoring case.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
