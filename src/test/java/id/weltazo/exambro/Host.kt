package id.weltazo.exambro

import android.app.Activity
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.nio.file.Path
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import registry.RegistryStub

/** What the host (Robolectric) does for a run: the registry stand-in, the network, the main looper. */
object Host {
    private var registry: RegistryStub? = null

    fun startRegistry() {
        if (registry == null) {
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
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        online(controller.get(), true)
        return controller
    }

    /** Gives the active network internet, or takes it away. */
    fun online(activity: Activity, on: Boolean) {
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until [done] holds; the registry answers from a worker thread. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE
}
