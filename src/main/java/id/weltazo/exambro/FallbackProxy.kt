/*
 * Runs a CONNECT-only HTTP proxy on the loopback interface. It opens tunnels only to port 443 on
 * the server host or on hosts that AppConfig allows. start binds the socket and runs an accept
 * loop on the shared pool, and each accepted client is handled on its own pool task. handle parses
 * the request head, checks the target, and connects through candidates, which puts DNS-over-HTTPS
 * answers ahead of the OS resolver. After a 200 reply, two pipes relay bytes in both directions.
 * The pool, the volatile server reference and dnsCache are shared by all threads, and stop ends
 * the accept loop by closing the socket.
 */
package id.weltazo.exambro

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Loopback HTTP-CONNECT proxy.
 *
 * Only CONNECT tunnels to allowlisted hosts on port 443 are accepted. The
 * bytes inside a tunnel are relayed untouched. Upstream addresses are
 * resolved through DNS-over-HTTPS first, then through the OS resolver.
 */
object FallbackProxy {

    /**
     * Applied per candidate address, so a host with three unreachable addresses can take up to 21
     * seconds before the 502 reply.
     */
    private const val CONNECT_TIMEOUT_MS = 7000

    /**
     * Unbounded cached pool: the accept loop uses one thread, and each open tunnel uses two.
     */
    private val pool = Executors.newCachedThreadPool()

    @Volatile private var server: ServerSocket? = null

    /** Start (idempotently) and return the bound loopback port. */
    @Synchronized
    fun start(): Int {
        // Repeated calls return the existing port while the socket is open, so only one accept
        // loop runs.
        server?.takeIf { !it.isClosed }?.let { return it.localPort }

        val ss = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        server = ss
        pool.execute { acceptLoop(ss) }
        return ss.localPort
    }

    @Synchronized
    fun stop() {
        // Closing makes the blocked accept throw, which ends acceptLoop; tunnels that are already
        // open stay up.
        try { server?.close() } catch (_: Exception) { }
        server = null
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (!ss.isClosed) {
            val client = try {
                ss.accept()
            } catch (_: IOException) {
                return
            }
            pool.execute { handle(client) }
        }
    }

    // ── Client handling ──────────────────────────────────────────

    private fun isHostAllowed(host: String): Boolean =
        host.isNotEmpty() &&
            (host == serverHost ||
                AppConfig.isProxyHostAllowed(host))

    /**
     * Computed once when the object initialises; a malformed URL yields an empty string, which
     * isHostAllowed never matches because it rejects empty hosts.
     */
    private val serverHost: String =
        runCatching {
            URL(BuildConfig.SERVER_API_URL)
                .host.lowercase(Locale.ROOT)
        }.getOrDefault("")

    private fun handle(client: Socket) {
        var upstream: Socket? = null
        try {
            // Limits how long a client can stall before sending its request head.
            client.soTimeout = 15000
            val head = readHead(client.getInputStream()) ?: run {
                client.closeQuietly(); return
            }
            val firstLine = head.substringBefore("\r\n").trim()
            val parts = firstLine.split(" ")
            if (parts.size < 2 || !parts[0].equals("CONNECT", ignoreCase = true)) {
                reply(client, "405 Method Not Allowed")
                client.closeQuietly(); return
            }
            // target is host:port
            val target = parts[1]
            // The last colon is used so that a bracketed IPv6 target such as [::1]:443 splits
            // correctly; idx <= 0 means there is no colon or no host.
            val idx = target.lastIndexOf(':')
            if (idx <= 0) {
                reply(client, "400 Bad Request")
                client.closeQuietly(); return
            }
            val host = target.substring(0, idx).trim('[', ']').lowercase(Locale.ROOT)
            // A non-numeric port falls back to 443, so "host:abc" is treated as port 443.
            val port = target.substring(idx + 1).toIntOrNull() ?: 443

            // Only tunnels we were asked to serve. Refuse everything else so
            // this never becomes an open proxy.
            if (port != 443 || !isHostAllowed(host)) {
                reply(client, "403 Forbidden")
                client.closeQuietly(); return
            }

            val conn = connectTo(host, port)
            if (conn == null) {
                reply(client, "502 Bad Gateway")
                client.closeQuietly(); return
            }
            upstream = conn
            val out = client.getOutputStream()
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray(Charsets.US_ASCII))
            out.flush()
            // From here on the two sockets are bridged byte-for-byte.
            client.soTimeout = 0
            // Relays upstream to client on a second thread; when either side ends it closes both
            // sockets, which unblocks the pipe in the other direction.
            pool.execute {
                try {
                    pipe(conn.getInputStream(), client.getOutputStream())
                } catch (_: Exception) { }
                conn.closeQuietly(); client.closeQuietly()
            }
            pipe(client.getInputStream(), conn.getOutputStream())
        } catch (_: Exception) {
            // swallow — connection will just close
        } finally {
            // Runs also after a normal end of the client-to-upstream pipe, so neither socket is
            // left open.
            upstream?.closeQuietly()
            client.closeQuietly()
        }
    }

    /** Read the CONNECT request head up to CRLFCRLF (bounded). */
    private fun readHead(input: InputStream): String? {
        // Reads one byte at a time so that no tunnel bytes after the blank line are consumed;
        // returns null on EOF or past 8192 characters.
        val sb = StringBuilder()
        while (sb.length < 8192) {
            val b = input.read()
            if (b < 0) return null
            sb.append(b.toChar())
            if (sb.endsWith("\r\n\r\n")) return sb.toString()
        }
        return null
    }

    /**
     * Write errors are ignored because every caller closes the client right afterwards.
     */
    private fun reply(client: Socket, status: String) {
        try {
            val out = client.getOutputStream()
            out.write(
                "HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .toByteArray(Charsets.US_ASCII),
            )
            out.flush()
        } catch (_: Exception) { }
    }

    private fun pipe(input: InputStream, output: OutputStream) {
        val buf = ByteArray(16 * 1024)
        while (true) {
            // Each chunk is flushed right away so that interactive TLS traffic is not held back.
            val n = input.read(buf)
            if (n < 0) break
            output.write(buf, 0, n)
            output.flush()
        }
    }

    private fun Socket.closeQuietly() { try { close() } catch (_: Exception) { } }

    // ── Upstream connection by IP (DoH-resolved) ─────────────────

    /** Connect to [host], trying each candidate address over TCP with a timeout. */
    private fun connectTo(host: String, port: Int): Socket? {
        // Addresses are tried in candidate order, and the first one that connects is returned.
        for (addr in candidates(host)) {
            val s = Socket()
            try {
                s.tcpNoDelay = true
                s.connect(InetSocketAddress(addr, port), CONNECT_TIMEOUT_MS)
                return s
            } catch (_: Exception) {
                // next candidate
                s.closeQuietly()
            }
        }
        return null
    }

    /**
     * Maps host to (fetch time in ms, addresses); only DoH results are stored here.
     */
    private val dnsCache = ConcurrentHashMap<String, Pair<Long, List<InetAddress>>>()
    private const val DNS_TTL_MS = 5 * 60 * 1000L

    private fun candidates(host: String): List<InetAddress> {
        // Insertion order plus removal of duplicates: DoH addresses first, then OS IPv4, then the
        // remaining OS addresses.
        val out = LinkedHashSet<InetAddress>()
        // 1) A records from DoH
        out.addAll(dohLookup(host))
        // 2) plain OS DNS (IPv4 first)
        val l = try { InetAddress.getAllByName(host).asList() } catch (_: Exception) { emptyList() }
        // The second addAll only appends addresses not yet present, which are the non-IPv4 ones.
        out.addAll(l.filterIsInstance<Inet4Address>()); out.addAll(l)
        return out.toList()
    }

    /** DoH endpoint templates; the "exambro.doh" setting (comma-separated) replaces these two. */
    private val DOH_ENDPOINTS = System.getProperty("exambro.doh")?.split(",") ?: listOf(
        "https://1.1.1.1/dns-query?name={h}&type=A",
        "https://8.8.8.8/resolve?name={h}&type=A",
    )

    private fun dohLookup(host: String): List<InetAddress> {
        val now = System.currentTimeMillis()
        // An entry is reused for 300000 ms if it is not empty.
        dnsCache[host]?.let { (ts, addrs) ->
            if (now - ts < DNS_TTL_MS && addrs.isNotEmpty()) return addrs
        }
        for (tpl in DOH_ENDPOINTS) {
            val url = try {
                URL(tpl.replace("{h}", URLEncoder.encode(host, "UTF-8")))
            } catch (_: Exception) {
                continue
            }
            var c: HttpsURLConnection? = null
            try {
                // A template that is not HTTPS skips to the next endpoint.
                c = (url.openConnection() as? HttpsURLConnection) ?: continue
                c.connectTimeout = 4000
                c.readTimeout = 4000
                c.useCaches = false
                c.setRequestProperty("Accept", "application/dns-json")
                val json = c.inputStream.bufferedReader().use { it.readText() }
                val answers = JSONObject(json).optJSONArray("Answer") ?: continue
                val out = ArrayList<InetAddress>()
                for (i in 0 until answers.length()) {
                    val a = answers.getJSONObject(i)
                    // Type 1 is the DNS A record; CNAME and other answers are ignored.
                    if (a.optInt("type") == 1) { // A
                        val data = a.optString("data")
                        // keep only IPv4 literals
                        if (data.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) {
                            out.add(InetAddress.getByName(data))
                        }
                    }
                }
                // An empty result tries the next endpoint and caches nothing.
                if (out.isNotEmpty()) {
                    dnsCache[host] = now to out
                    return out
                }
            } catch (_: Exception) {
            } finally {
                try { c?.disconnect() } catch (_: Exception) { }
            }
        }
        // When every endpoint fails, candidates depends only on the OS resolver.
        return emptyList()
    }
}
