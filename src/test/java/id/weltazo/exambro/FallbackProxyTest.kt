/*
 * Tests FallbackProxy against the RegistryStub that Host starts once for the whole class. Each
 * test asks FallbackProxy.start for the listening port. It then talks to the proxy either as an
 * HTTP proxy for HttpURLConnection or over a raw socket.
 */
package id.weltazo.exambro

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The loopback CONNECT proxy, as RegistryClient uses it for its fallback try (a plain JVM, no Android host). */
class FallbackProxyTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startRegistry() = Host.startRegistry()

        @AfterClass @JvmStatic
        fun stop() {
            FallbackProxy.stop()
            Host.stopRegistry()
        }
    }

    /**
     * Sends a raw request head and returns only the first response line, the status line.
     */
    private fun statusOf(head: String): String = Socket("127.0.0.1", FallbackProxy.start()).use { s ->
        s.getOutputStream().write(head.toByteArray())
        s.getInputStream().bufferedReader().readLine()
    }

    @Test
    fun tunnelsTlsToTheRegistryEndToEnd() {
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", FallbackProxy.start()))
        val conn = URL(BuildConfig.SERVER_API_URL).openConnection(proxy) as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("code=MTK-001&school=demo".toByteArray()) }
        assertEquals(200, conn.responseCode)
        assertTrue(conn.inputStream.bufferedReader().readText().contains("\"url\":\"https://cbt.sekolah.example/ujian/matematika\""))
    }

    @Test
    fun refusesAllButAllowedPort443Tunnels() {
        // Only CONNECT is served, the target needs an explicit port, and only an admitted host on
        // port 443 gets through. A GET gets 405, a missing port gets 400, and an unknown host or
        // another port gets 403.
        assertEquals("HTTP/1.1 405 Method Not Allowed", statusOf("GET http://exam.example/ HTTP/1.1\r\n\r\n"))
        assertEquals("HTTP/1.1 400 Bad Request", statusOf("CONNECT exam.example HTTP/1.1\r\n\r\n"))
        assertEquals("HTTP/1.1 403 Forbidden", statusOf("CONNECT lain.example:443 HTTP/1.1\r\n\r\n"))
        assertEquals("HTTP/1.1 403 Forbidden", statusOf("CONNECT exam.example:8443 HTTP/1.1\r\n\r\n"))
    }

    @Test
    fun unreachableAllowedHostGets502() {
        // With the registry stopped, a tunnel to an admitted host cannot connect, so the proxy
        // answers 502. The finally block restarts the registry for the later tests in this class.
        Host.stopRegistry()
        try {
            assertEquals("HTTP/1.1 502 Bad Gateway", statusOf("CONNECT exam.example:443 HTTP/1.1\r\n\r\n"))
        } finally {
            Host.startRegistry()
        }
    }
}
