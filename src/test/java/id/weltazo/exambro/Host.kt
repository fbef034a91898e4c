/*
 * Shared Robolectric setup for the tests: it starts and stops one RegistryStub, launches
 * MainActivity as an installed app, switches the network and drives the main looper. The registry
 * lives in a field, so startRegistry does nothing while one is running and stopRegistry can be
 * called twice. The view helpers act on whatever activity they are called on, so they need one
 * from launch.
 */
package id.weltazo.exambro

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.nio.file.Path
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import registry.RegistryStub

/** What the host (Robolectric) does for a run: the registry stand-in, the network, the main looper. */
object Host {
    private var registry: RegistryStub? = null

    fun startRegistry() {
        if (registry == null) {
            // The stub serves RegistryStub.DATA on port 443, using the keystore file named by the
            // registry.keystore system property.
            registry = RegistryStub.start(RegistryStub.DATA, Path.of(System.getProperty("registry.keystore")), 443)
        }
    }

    fun stopRegistry() {
        registry?.stop()
        registry = null
    }

    /**
     * Installs and launches the app as a device would: the manifest's install-time permissions
     * granted, the network online, MainActivity created, started and resumed.
     */
    fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // Grants every permission that the manifest requests. The !! fails the launch if the
        // package requests none.
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING),
        )
        // A new process: no exam session left from an earlier run.
        AppConfig.clearExamUrl()
        startRegistry()
        // The device has been up a while, and its speech engine gets ready after the app asks for it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Online is switched on after setup, on the activity's own ConnectivityManager.
        online(controller.get(), true)
        return controller
    }

    /** Gives the active network internet, or takes it away. */
    fun online(activity: Activity, on: Boolean) {
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        // A fresh capabilities object has no capabilities, and INTERNET is added only when on is
        // true. So off means a network without internet, not the absence of a network.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until [done] holds; the registry answers from a worker thread. */
    fun idleUntil(done: () -> Boolean) {
        // The loop is bounded by wall-clock time because the registry answers in real time. It
        // sleeps 10 ms between idles and fails after 20 seconds.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Types [input] into the gate's code panel and starts it, as the user does. */
    fun Activity.submit(input: String) {
        findViewById<View>(R.id.btnCode).performClick()
        findViewById<EditText>(R.id.inputCode).setText(input)
        findViewById<View>(R.id.btnCodeStart).performClick()
        // A hidden loading view marks the lookup as finished, whatever its result was.
        idleUntil { findViewById<View>(R.id.loadingView).visibility != View.VISIBLE }
    }

    /**
     * Advances the looper's clock and runs the delayed tasks that fall due within ms; SessionTest
     * uses it for timers.
     */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogMessage(): String = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * A minimal main-frame GET with a user gesture, for calling shouldOverrideUrlLoading and
     * onReceivedError directly.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE
}
