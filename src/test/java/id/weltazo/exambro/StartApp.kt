package id.weltazo.exambro

import id.weltazo.exambro.Host.shown
import id.weltazo.exambro.Host.submit
import id.weltazo.exambro.Host.text
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test (surefire leaves it out unless named): Robolectric launches MainActivity
 * with the registry stand-in running and prints what the start gate shows. With -Dexambro.code=...
 * the code is typed into the gate and what follows is printed too.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val a = Host.launch().get()
        println("start gate shown: ${a.shown(R.id.startGate)}")
        println("school: ${a.text(R.id.textSchoolName)} (shown: ${a.shown(R.id.textSchoolName)})")
        println("gate: ${a.text(R.id.textGateDesc)}")
        println("buttons: [${a.text(R.id.btnScan)}] [${a.text(R.id.btnCode)}]")
        println("status bar: ${a.text(R.id.statusClock)}  battery ${a.text(R.id.batteryPercent)} charging: ${a.shown(R.id.batteryCharging)}")
        println("demo bar: ${a.text(R.id.demoCountdown)}")
        val code = System.getProperty("exambro.code") ?: return Host.stopRegistry()
        a.submit(code)
        println("typed $code: banner \"${a.text(R.id.infoBanner)}\", web view loads ${shadowOf(a.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl}")
        Host.stopRegistry()
    }
}
