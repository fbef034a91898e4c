/*
 * Holds the exam session's host and the rules that decide which typed codes, URLs and hosts the
 * app accepts. setExamUrl opens a session by storing the start page and its lowercased host, and
 * clearExamUrl ends it; until a session is open, isAllowed refuses everything. isAllowed and
 * isProxyHostAllowed match a host against allHosts, which joins the session host with the
 * comma-separated build lists. normalizeCode and normalizeUrl turn gate input into a canonical
 * string or null, and callers treat null as rejected input.
 */
package id.weltazo.exambro

import android.net.Uri
import java.util.Locale

/**
 * The exam session's allowlist and the start gate's input rules. The session is bound to the host
 * of the official exam URL; the build's TRUSTED_DOMAINS and ALLOWED_HOSTS are added to it.
 */
object AppConfig {

    /** Kode ujian: huruf/angka, '-' dan '_', 4 sampai 32 karakter. */
    private val CODE_RE = Regex("[A-Z0-9_-]{4,32}")

    /** Halaman awal sesi ujian; "" selama tidak ada sesi. */
    @Volatile var startUrl: String = ""
        private set

    /**
     * The lowercased host of startUrl. It is null while no session is open or when the URL has no
     * host, and isAllowed keys on it.
     */
    @Volatile var activeHost: String? = null
        private set

    fun setExamUrl(url: String) {
        startUrl = url
        activeHost = Uri.parse(url).host?.lowercase(Locale.ROOT)
    }

    fun clearExamUrl() {
        startUrl = ""
        activeHost = null
    }

    fun normalizeCode(input: String): String? =
        input.trim().uppercase(Locale.ROOT).takeIf(CODE_RE::matches)

    fun normalizeUrl(input: String): String? {
        val trimmed = input.trim()
        if (trimmed.isEmpty() || trimmed.any { it.isWhitespace() || it == '\\' }) return null
        // Input without a scheme gets https, so a bare host and path still parse with a host. An
        // explicit http scheme survives this step and is refused by the check below.
        val uri = Uri.parse(if ("://" in trimmed) trimmed else "https://$trimmed")
        val authority = uri.encodedAuthority ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (!"https".equals(uri.scheme, ignoreCase = true) || uri.userInfo != null || !UrlGuard.HOST_RE.matches(host)) {
            return null
        }
        // Only the scheme and authority are rewritten. The path, query and fragment keep their
        // case.
        return uri.buildUpon().scheme("https").encodedAuthority(authority.lowercase(Locale.ROOT)).build().toString()
    }

    fun allHosts(): List<String> =
        (listOfNotNull(activeHost) + csv(BuildConfig.TRUSTED_DOMAINS) + csv(BuildConfig.ALLOWED_HOSTS)).distinct()

    /** https, and a host of the session or one under it; nothing while no session is open. */
    fun isAllowed(uri: Uri): Boolean =
        activeHost != null && "https".equals(uri.scheme, ignoreCase = true) &&
            uri.host?.let(::isProxyHostAllowed) == true

    fun isProxyHostAllowed(host: String): Boolean {
        val h = host.lowercase(Locale.ROOT)
        // The leading dot keeps a look-alike such as "bb.example" out of "b.example".
        return allHosts().any { h == it || h.endsWith(".$it") }
    }

    fun isGoogleHost(host: String): Boolean {
        val h = host.lowercase(Locale.ROOT)
        return h == "google.com" || h.endsWith(".google.com")
    }

    private fun csv(list: String): List<String> =
        list.split(",").map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }
}
