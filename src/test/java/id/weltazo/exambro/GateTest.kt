package id.weltazo.exambro

import android.view.View
import android.view.WindowManager
import id.weltazo.exambro.Host.shown
import id.weltazo.exambro.Host.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GateTest {
    @Test
    fun startsOnTheGate() {
        val a = Host.launch().get()
        assertTrue(a.shown(R.id.startGate))
        assertFalse(a.shown(R.id.webView))
        assertEquals("Demo: sisa waktu 10:00", a.text(R.id.demoCountdown))
        assertTrue(a.text(R.id.statusClock).matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }
}
