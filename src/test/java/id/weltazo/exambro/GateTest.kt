/*
 * Robolectric tests of the start gate: what the first screen shows, and how a typed code or URL is
 * resolved through RegistryStub into an exam page or a message. Each test launches a fresh
 * activity through Host.launch and submits text the way a user does. It then reads views, the
 * WebView's last loaded URL, AppConfig and the latest dialog.
 */
package id.weltazo.exambro

import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import id.weltazo.exambro.Host.dialogMessage
import id.weltazo.exambro.Host.shown
import id.weltazo.exambro.Host.submit
import id.weltazo.exambro.Host.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GateTest {
    @After
    fun stopRegistry() = Host.stopRegistry()

    /**
     * The shadow records the last URL given to loadUrl; null means no exam page was opened.
     */
    private fun MainActivity.loaded() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun startsOnTheGate() {
        val a = Host.launch().get()
        assertTrue(a.shown(R.id.startGate))
        assertTrue(a.shown(R.id.textSchoolName))
        assertFalse(a.shown(R.id.webView))
        // The countdown starts at the ten-minute demo limit that SessionTest runs down.
        assertEquals("Demo: sisa waktu 10:00", a.text(R.id.demoCountdown))
        assertTrue(a.findViewById<View>(R.id.demoBar).getGlobalVisibleRect(Rect()))
        assertTrue(a.text(R.id.statusClock).matches(Regex("\\d\\d:\\d\\d")))
        // Host.launch broadcasts a level of 45 out of a scale of 50, which is 90 percent.
        assertEquals("90%", a.text(R.id.batteryPercent))
        assertTrue(a.shown(R.id.batteryCharging))
        // FLAG_SECURE must already be set on the gate's window, before any exam has opened.
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun typedCodeOpensTheExamBoundToItsHost() {
        val a = Host.launch().get()
        // Surrounding spaces and lower case still find the exam, matching the trim and uppercase
        // in AppConfig.normalizeCode.
        a.submit(" mtk-001 ")
        assertEquals("https://cbt.sekolah.example/ujian/matematika", a.loaded())
        assertEquals("Memuat ujian: Ujian Matematika", a.text(R.id.infoBanner))
        assertTrue(a.shown(R.id.webView))
        assertFalse(a.shown(R.id.startGate))
        // The session host comes from the URL that the registry returned, not from the typed code.
        assertEquals("cbt.sekolah.example", AppConfig.activeHost)
    }

    @Test
    fun typedUrlIsResolvedToTheOfficialOne() {
        val a = Host.launch().get()
        // The upper case in the host and the missing scheme are normalized, and the page that
        // opens is the registry's answer.
        a.submit("CBT.sekolah.example/ujian/bahasa")
        assertEquals("https://cbt.sekolah.example/ujian/bahasa", a.loaded())
        assertEquals("Memuat ujian: Ujian Bahasa Indonesia", a.text(R.id.infoBanner))
    }

    @Test
    fun inputThatIsNeitherCodeNorUrlGetsAFieldErrorAndCancelCloses() {
        val a = Host.launch().get()
        // Each input is refused on the device: AB is shorter than four characters, http is not
        // https, and user info is not allowed. So the panel stays open with a field error.
        for (typed in listOf("AB", "http://cbt.sekolah.example/ujian", "https://user@cbt.sekolah.example/")) {
            a.submit(typed)
            assertEquals(typed, "Kode atau alamat ujian tidak valid.", a.findViewById<EditText>(R.id.inputCode).error)
            assertTrue(a.shown(R.id.codePanel))
        }
        a.findViewById<View>(R.id.btnCodeCancel).performClick()
        assertFalse(a.shown(R.id.codePanel))
        assertNull(a.loaded())
    }

    @Test
    fun registryRefusalsShowTheirDialogs() {
        val a = Host.launch().get()
        a.submit("XYZ-999")
        assertEquals("Kode ujian tidak ditemukan.", dialogMessage())
        Host.dialog().dismiss()
        a.submit("https://lain.example/ujian")
        assertEquals("Alamat ujian tidak terdaftar.", dialogMessage())
        Host.dialog().dismiss()
        a.submit("IPA-003")
        assertEquals(a.getString(R.string.registry_http_unsupported), dialogMessage())
        assertNull(a.loaded())
        assertTrue(a.shown(R.id.startGate))
    }

    @Test
    fun unreachableRegistryIsNamedByTheFirstFailure() {
        val a = Host.launch().get()
        Host.stopRegistry()
        a.submit("MTK-001")
        // The message names the first failed step in brackets, here CONNECT, because nothing is
        // listening.
        assertTrue(dialogMessage(), dialogMessage().startsWith("Tidak dapat terhubung ke server ujian [CONNECT]."))
        assertNull(a.loaded())
    }

    @Test
    fun offlineGateSendsNoRequest() {
        val a = Host.launch().get()
        // Without the internet capability, the gate reports that it is offline and opens no
        // dialog.
        Host.online(a, false)
        a.submit("MTK-001")
        assertEquals("Tidak ada koneksi internet.", a.text(R.id.infoBanner))
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(a.shown(R.id.startGate))
    }
}
