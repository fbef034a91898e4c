/*
 * Checks that a QR scan is handled like typed gate input. A cancelled scan does nothing, plain
 * text gets a rejection dialog and an exam code opens its page.
 */
package id.weltazo.exambro

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.google.zxing.client.android.Intents
import id.weltazo.exambro.Host.shown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @After
    fun stopRegistry() = Host.stopRegistry()

    @Test
    fun scannedTextGoesTheWayOfATypedOne() {
        val a = Host.launch().get()
        // Each scan clicks btnScan and checks that ScanActivity was started for a result. It then
        // returns the given text as the scan result, or RESULT_CANCELED with no data when the text
        // is null.
        fun scan(result: String?) {
            a.findViewById<View>(R.id.btnScan).performClick()
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(ScanActivity::class.java.name, started.intent.component!!.className)
            val data = result?.let { Intent().putExtra(Intents.Scan.RESULT, it) }
            shadowOf(a).receiveResult(started.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
            // Idles until the loading view is hidden, so the lookup for a scanned code can finish.
            Host.idleUntil { !a.shown(R.id.loadingView) }
        }
        scan(null)
        assertNull(ShadowDialog.getLatestDialog())
        scan("Selamat datang di ujian")
        assertEquals("QR ini bukan kode atau alamat ujian resmi.", Host.dialogMessage())
        Host.dialog().dismiss()
        scan("BIN-002")
        assertEquals("https://cbt.sekolah.example/ujian/bahasa", shadowOf(a.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(a.shown(R.id.webView))
    }
}
