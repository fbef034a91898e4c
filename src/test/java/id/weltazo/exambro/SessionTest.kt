/*
 * Robolectric tests of an open exam session that call the WebView client's callbacks directly, the
 * way WebView would. launch sets up the activity, WebView and client through Host. open also
 * submits MTK-001 and, by default, finishes loading the exam page. The assertions read views, the
 * shadow WebView's records, lock task state, dialogs, speech, cookies and security.log.
 */
package id.weltazo.exambro

import android.app.ActivityManager
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import id.weltazo.exambro.Host.request
import id.weltazo.exambro.Host.shown
import id.weltazo.exambro.Host.submit
import id.weltazo.exambro.Host.text
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

/** An exam session opened through the gate, page events delivered as WebView does. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * The page the registry returns for MTK-001, as GateTest also checks.
     */
    private val exam = "https://cbt.sekolah.example/ujian/matematika"
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var a: MainActivity
    private lateinit var web: WebView
    private lateinit var client: WebViewClient

    @After
    fun stopRegistry() = Host.stopRegistry()

    private fun launch() {
        controller = Host.launch()
        a = controller.get()
        web = a.findViewById(R.id.webView)!!
        client = shadowOf(web).webViewClient
    }

    private fun open(page: Boolean = true) {
        launch()
        a.submit("MTK-001")
        // page=false leaves the load unfinished, so a test can deliver events before
        // onPageFinished.
        if (page) client.onPageFinished(web, exam)
    }

    /**
     * Reads what SecurityLogger appended to the log file.
     */
    private fun log() = File(a.filesDir, "security.log").readText()

    @Test
    fun guardKeepsNavigationInsideTheExamHosts() {
        launch()
        // Before any session exists, even the exam URL is overridden, matching isAllowed returning
        // false while activeHost is null.
        assertTrue("no session", client.shouldOverrideUrlLoading(web, request(exam)))
        a.submit("MTK-001")
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://cbt.sekolah.example/soal/2")))
        // A subdomain of the session host passes. xcbt fails the leading-dot rule, and http is
        // refused even though the host matches.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://media.cbt.sekolah.example/a.png")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://xcbt.sekolah.example/")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://cbt.sekolah.example/soal/2")))
        assertEquals("Halaman di luar ujian diblokir.", a.text(R.id.infoBanner))
        // Only the URL without its query and fragment reaches the log, so the token value never
        // appears.
        client.onPageStarted(web, "https://evil.example/curi?token=rahasia#x", null)
        assertTrue(log().contains("NAVIGATION_BLOCKED https://evil.example/curi\n"))
        assertFalse(log().contains("rahasia"))
        // A false result from onCreateWindow means no window is created.
        assertFalse(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, Message()))
        assertEquals("Jendela baru diblokir.", a.text(R.id.infoBanner))
        // Downloads are refused, even from the exam host.
        shadowOf(web).downloadListener.onDownloadStart("https://cbt.sekolah.example/f.pdf", "", "", "application/pdf", 1)
        assertEquals("Unduhan diblokir.", a.text(R.id.infoBanner))
    }

    @Test
    fun firstExamPagePinsAndAReleasedPinOffersToLeave() {
        open(page = false)
        // A certificate error reported for an image URL rather than the page URL must not show the
        // error view.
        val image = SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://cbt.sekolah.example/aset/soal.png")
        client.onReceivedSslError(web, object : SslErrorHandler() { override fun cancel() = Unit }, image)
        client.onPageFinished(web, exam)
        assertFalse("a subresource's bad certificate fails no page", a.shown(R.id.errorView))
        val am = a.getSystemService(ActivityManager::class.java)
        // Finishing the first exam page starts lock task mode, and the script evaluated on the
        // page turns spellcheck off.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("'spellcheck','false'"))
        Host.idleFor(500)
        // Lock task mode ended from outside is noticed within half a second and brings up the exit
        // dialog. Its negative button leaves the session.
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
        Host.idleFor(500)
        assertEquals(a.getString(R.string.exit_exam_message), Host.dialogMessage())
        Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idleFor(0)
        assertTrue(a.shown(R.id.startGate))
        assertEquals("Sesi ujian ditinggalkan.", a.text(R.id.infoBanner))
    }

    @Test
    fun pageMenuRefreshesAndExitSpeaksAndClosesTheApp() {
        open()
        assertTrue(a.shown(R.id.pageMenu))
        a.findViewById<View>(R.id.pageMenu).performClick()
        a.findViewById<View>(R.id.menuRefresh).performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        a.findViewById<View>(R.id.pageMenu).performClick()
        a.findViewById<View>(R.id.menuExit).performClick()
        // Confirming exit speaks a farewell and ends the session, so isAllowed becomes false. The
        // activity finishes within 2.5 seconds.
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleFor(2_500)
        assertTrue(a.isFinishing)
        assertEquals("Keluar aplikasi", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertFalse(AppConfig.isAllowed(android.net.Uri.parse(exam)))
    }

    @Test
    fun examFinishedFromTheExamPageReturnsToTheGate() {
        open()
        val bridge = shadowOf(web).getJavascriptInterface("ExambroApp")
        // Calls the bridge's examFinished by reflection, as page script would through the
        // ExambroApp interface.
        bridge.javaClass.getMethod("examFinished").apply { isAccessible = true }.invoke(bridge)
        Host.idleFor(0)
        assertTrue(a.shown(R.id.startGate))
        assertEquals("Sesi ujian selesai.", a.text(R.id.infoBanner))
    }

    @Test
    fun lostFocusWarnsAndLeavingTheAppResetsTheSession() {
        open()
        a.onWindowFocusChanged(false)
        // Two seconds without focus followed by regained focus produce the first warning, which
        // names the duration.
        Host.idleFor(2_000)
        a.onWindowFocusChanged(true)
        assertTrue(a.shown(R.id.warningPanel))
        assertEquals("Layar ujian kehilangan fokus selama 2 detik.", a.text(R.id.warningMessage))
        assertEquals("Peringatan ke-1", a.text(R.id.warningCounter))
        // After a renderer crash, pausing and stopping the activity returns to the gate without
        // loading anything into the dead WebView.
        client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        controller.pause().stop()
        assertEquals("the dead WebView is left alone", exam, shadowOf(web).lastLoadedUrl)
        assertTrue(a.shown(R.id.startGate))
        assertEquals("Aplikasi ditinggalkan saat ujian: sesi direset.", a.text(R.id.infoBanner))
    }

    @Test
    fun loadErrorsShowRetryAndALastingNetworkLossResets() {
        open()
        client.onReceivedError(web, request(exam), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        })
        assertTrue(a.shown(R.id.errorView))
        // WebViewClient.ERROR_CONNECT is -6, and that code appears in the message.
        assertEquals("Server ujian tidak dapat dijangkau. (kode -6)", a.text(R.id.errorMessage))
        a.findViewById<View>(R.id.btnRetry).performClick()
        assertFalse(a.shown(R.id.errorView))
        assertEquals(1, shadowOf(web).reloadInvocations)
        val ssl = object : SslErrorHandler() {
            var cancelled = false
            override fun cancel() { cancelled = true }
        }
        // A certificate error on the page URL itself is cancelled and shown as a refused
        // connection.
        client.onReceivedSslError(web, ssl, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, exam))
        assertTrue(ssl.cancelled)
        assertEquals("Sertifikat server ujian tidak sah. Koneksi ditolak.", a.text(R.id.errorMessage))
        Host.online(a, false)
        val cm = a.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        // After the network is lost, the session survives 4.9 seconds and is reset by 5.1 seconds,
        // and the reset is logged.
        Host.idleFor(4_900)
        assertFalse(a.shown(R.id.startGate))
        Host.idleFor(200)
        assertTrue(a.shown(R.id.startGate))
        assertTrue(log().contains("network_lost_reset_session"))
    }

    @Test
    fun demoLimitClosesTheAppAfterTenMinutes() {
        a = Host.launch().get()
        // Nine minutes keep the app open. Another 61 seconds pass the ten-minute limit: the
        // countdown shows zero and the code panel is hidden, and the app then finishes within 2.5
        // seconds.
        Host.idleFor(9 * 60_000)
        assertFalse(a.isFinishing)
        Host.idleFor(61_000)
        assertEquals("Demo: sisa waktu 00:00", a.text(R.id.demoCountdown))
        assertFalse(a.shown(R.id.codePanel))
        Host.idleFor(2_500)
        assertTrue(a.isFinishing)
    }

    @Test
    fun backIsBlockedDuringAnExamAndTwiceClosesOutsideOne() {
        open()
        // During an exam, back only shows a notice. On the gate, the first back closes the code
        // panel, and of the next two presses only the second finishes the app.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("Tombol kembali tidak dapat dipakai selama ujian.", a.text(R.id.infoBanner))
        assertFalse(a.isFinishing)
        a = Host.launch().get()
        a.findViewById<View>(R.id.btnCode).performClick()
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.shown(R.id.codePanel))
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun noAppTokenWithTheEmptySecret() {
        // Expects no cookie for the exam URL and a log line that names APP_SECRET.
        open(page = false)
        assertNull(CookieManager.getInstance().getCookie(exam))
        assertTrue(log().contains("APP_SECRET kosong"))
    }

    @Test
    fun urlGuardFailsEveryRouteWithNoneConfigured() {
        // With no configured routes, the guard returns no URL, the code U1 and a message telling
        // the user to reinstall the official APK.
        val verdict = UrlGuard.verify(RuntimeEnvironment.getApplication(), 0)
        assertNull(verdict.url)
        assertEquals("U1", verdict.code)
        assertTrue(verdict.message.contains("pasang ulang APK resmi"))
    }
}
