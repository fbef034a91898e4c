package id.weltazo.exambro

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Resolves the exam URL by calling the registry gateway (app-api.php) over HTTPS.
 */
object RegistryClient {

    /**
     * A single worker thread means resolve calls run one at a time, in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Calls back on the main thread with (url, title, error). */
    fun resolve(input: String, callback: (url: String?, title: String?, error: String?) -> Unit) {
        executor.execute {
            var url: String? = null
            // title starts as "" rather than null, so on any failure the callback receives url
            // null and title "".
            var title: String? = ""
            var error: String? = null
            try {
                val body = requestWithFallback(input)
                val json = JSONObject(body)
                if (json.optBoolean("ok", false)) {
                    val u = json.optString("url")
                    if (u.isNotEmpty()) {
                        // url is set only when "ok" is true and "url" is non-empty. If the server
                        // sends neither a url nor an error, both url and error reach the callback
                        // as null.
                        url = u
                        title = json.optString("title", "")
                    } else error = json.optString("error").ifBlank { null }
                } else {
                    error = json.optString("error").ifBlank { null }
                }
            } catch (e: NetError) {
                // Koneksi gagal (langsung maupun via proxy): pesan menyertakan klasifikasi
                // (DNS/TIMEOUT/SSL/...) untuk diagnostik.
                error = "Tidak dapat terhubung ke server ujian [${e.kind}]. " +
                    "Pastikan sinyal/paket data aktif lalu coba lagi. " +
                    "Bila tetap gagal, pindah ke Wi-Fi sekolah atau hubungi pengawas."
            } catch (e: Exception) {
                // Any other exception, such as a body from the first '{' that is not valid JSON,
                // ends up here.
                error = "Respons server ujian tidak valid. Hubungi pengawas."
            }
            main.post { callback(url, title, error) }
        }
    }

    /**
     * Coba langsung dulu (2 kali). Bila gagal terus, nyalakan proxy lokal sebagai fallback
     * lalu coba sekali lewat proxy loopback itu.
     */
    private fun requestWithFallback(input: String): String {
        var direct: NetError? = null
        // Two direct attempts. The first NetError is kept so that its kind is the one reported.
        repeat(2) {
            try {
                // This return leaves requestWithFallback itself, because repeat is inline.
                return request(input, null)
            } catch (e: NetError) {
                direct = direct ?: e
            }
        }
        return try {
            val port = FallbackProxy.start()
            request(input, Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
        } catch (e: NetError) {
            // Reaching this point means both direct attempts threw, so direct is always set and
            // the proxy's own error is not reported.
            throw direct ?: e
        } catch (e: IOException) {
            // This catches a failure to start FallbackProxy. NetError is an IOException too, so
            // the catch above must come first.
            throw direct ?: NetError("PROXY", e)
        }
    }

    /** Kegagalan request dengan klasifikasi diagnostik ([kind]); exception sumber ditahan. */
    private class NetError(val kind: String, cause: Throwable) : IOException(cause)

    @Throws(NetError::class)
    private fun request(input: String, proxy: Proxy?): String {
        // Pastikan koneksi selalu ditutup agar tidak bocor meski parsing respons melempar
        // exception.
        var conn: HttpsURLConnection? = null
        return try {
            conn = (if (proxy != null)
                URL(BuildConfig.SERVER_API_URL).openConnection(proxy)
            else
                URL(BuildConfig.SERVER_API_URL).openConnection()) as HttpsURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.useCaches = false
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")

            // Bila input dikenali sebagai kode (normalizeCode), kirim 'code'; selain itu
            // kirim 'url' mentah.
            val code = AppConfig.normalizeCode(input)
            val payload = (if (code != null) {
                "code=" + URLEncoder.encode(code, "UTF-8")
            } else {
                "url=" + URLEncoder.encode(input, "UTF-8")
            }) + "&school=" + URLEncoder.encode(BuildConfig.SERVER_SCHOOL, "UTF-8")

            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

            val status = conn.responseCode
            // errorStream can be null. raw then becomes "" and the failure surfaces below as kind
            // "HTTP <status>".
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Respons bisa diawali teks non-JSON; ambil mulai objek JSON pertama.
            val start = raw.indexOf('{')
            // For example, a 502 with an HTML body that has no '{' gives kind "HTTP 502".
            if (start < 0) throw NetError("HTTP $status", IOException("non-json response"))
            raw.substring(start)
        } catch (e: NetError) {
            // Rethrown as is, so its HTTP kind is not reclassified by the IOException branch.
            throw e
        } catch (e: IOException) {
            throw NetError(classify(e), e)
        } finally {
            conn?.disconnect()
        }
    }

    private fun classify(e: IOException): String = when (e) {
        is java.net.UnknownHostException -> "DNS"
        is java.net.SocketTimeoutException -> "TIMEOUT"
        is javax.net.ssl.SSLException -> "SSL"
        is java.net.ConnectException, is java.net.NoRouteToHostException -> "CONNECT"
        else -> "IO"
    }
}
