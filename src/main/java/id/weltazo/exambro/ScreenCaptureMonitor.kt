/*
 * Connects one activity to the platform's screenshot and screen-recording notifications and turns
 * them into the two callbacks given at construction. register creates each platform callback only
 * on a new enough API level and only once. It keeps each callback in a field so unregister can
 * pass the same object back for removal. Both callbacks run on the activity's main executor.
 */
package id.weltazo.exambro

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import java.util.function.Consumer

/**
 * Watches for screenshots (API 34+) and screen recording (API 35+) of [activity]. register and
 * unregister are each harmless when repeated.
 */
class ScreenCaptureMonitor(
    private val activity: Activity,
    private val onScreenshot: () -> Unit,
    private val onRecording: () -> Unit,
) {
    private var screenshotCallback: Activity.ScreenCaptureCallback? = null
    private var recordingCallback: Consumer<Int>? = null

    fun register() {
        if (Build.VERSION.SDK_INT >= 34 && screenshotCallback == null) {
            val callback = Activity.ScreenCaptureCallback { onScreenshot() }
            activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
            screenshotCallback = callback
        }
        if (Build.VERSION.SDK_INT >= 35 && recordingCallback == null) {
            val callback = Consumer<Int> { state ->
                if (state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE) onRecording()
            }
            // addScreenRecordingCallback returns the current recording state, which the check
            // below uses.
            val state = activity.windowManager.addScreenRecordingCallback(activity.mainExecutor, callback)
            recordingCallback = callback
            // A recording already running when the screen is shown is reported at once.
            if (state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE) onRecording()
        }
    }

    fun unregister() {
        if (Build.VERSION.SDK_INT >= 34) {
            screenshotCallback?.let(activity::unregisterScreenCaptureCallback)
        }
        if (Build.VERSION.SDK_INT >= 35) {
            recordingCallback?.let(activity.windowManager::removeScreenRecordingCallback)
        }
        // The fields are cleared on every API level, so a later register creates the callbacks
        // afresh.
        screenshotCallback = null
        recordingCallback = null
    }
}
