/*
 * Runs a locked-down exam browser. A start gate takes a QR scan or a typed code, RegistryClient
 * resolves it to an official URL, and launchExam loads that URL in a restricted WebView whose
 * SecureClient keeps navigation inside AppConfig's whitelist and pins the task once the first exam
 * page finishes. Lifecycle callbacks, window focus, touch flags, ScreenCaptureMonitor and several
 * main-looper Runnables turn leaving, overlays, multi-window and capture into logged warnings or a
 * session reset. Shared flags such as examLockActive, kioskLocked and dialogOpen decide which
 * events count. resetToStartGate clears those flags, the proxy, cookies and the WebView, then
 * shows the gate again without restarting the process.
 */
package id.weltazo.exambro

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.http.SslError
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import id.weltazo.exambro.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every Runnable here runs on the main looper through handler, so the flags below are read and
 * written on that thread. The network callback and the JS bridge are called on other threads and
 * hop to the main thread before they touch any state.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Becomes true only when the proxy override callback runs. Together with fallbackSwitching, it
     * limits tryFallbackProxy to one attempt until clearFallbackProxy resets both.
     */
    private var fallbackActive = false
    private var fallbackSwitching = false
    /**
     * Built in onStart when an exam session returns from the background. It is shown in
     * onWindowFocusChanged once the window has focus again, and it takes the place of the
     * focus-loss warning for that return.
     */
    private var pendingViolation: String? = null
    /**
     * Stops a second exit confirmation from stacking on the first. While it is set, Back does
     * nothing and checkLockReleased returns early.
     */
    private var exitDialogOpen = false
    /**
     * Set once lock task mode is actually observed. Only a later poll that finds no lock counts as
     * a release, so the time before the user accepts the pin prompt is not mistaken for unpinning.
     */
    private var pinSeen = false
    /**
     * Once true, the WebView is not loaded or stopped again. onDestroy and resetToStartGate skip
     * those calls, and retry recreates the whole activity instead.
     */
    private var renderGone = false
    /**
     * Set at the start of applyKioskLock even when startLockTask throws. This stops onPageFinished
     * from pinning a second time, and it gates the pin watcher.
     */
    private var kioskLocked = false
    /**
     * True for 5 s after the user chooses to continue the exam. During that time, focus loss
     * caused by the re-pin prompt is not recorded.
     */
    private var repinPending = false
    /**
     * Last observed multi-window state, so that checkMultiWindow reacts only to transitions and
     * not to every call.
     */
    private var inMultiWindow = false
    /**
     * True while the scanner activity covers this one. onStart then treats the return from the
     * background as intentional.
     */
    private var scanning = false
    /**
     * True while a registry lookup is outstanding. It blocks a new scan, the code panel and a
     * second verifyAndBegin.
     */
    private var verifying = false
    /**
     * Holds one slot per entry of BuildConfig.EXAM_URL_ENC. Every slot starts false until
     * setupButtons stores the UrlGuard verdict for that index, and startExam refuses any index
     * whose slot is false.
     */
    private val examGuardOk = BooleanArray(BuildConfig.EXAM_URL_ENC.size)
    // Tombol jalur ujian lama tidak ada di tata letak ini: daftar sengaja kosong.
    private val examButtons: List<LinearLayout> by lazy {
        emptyList()
    }
    private val examTitles: List<TextView> by lazy {
        emptyList()
    }
    private val examSubs: List<TextView> by lazy {
        emptyList()
    }
    /**
     * All delayed work in this class is posted here. onDestroy drops every pending callback at
     * once with removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from launchExam until resetToStartGate. It gates pin watching, the Back block, the
     * reset on backgrounding, the page menu and the fallback proxy.
     */
    private var examLockActive = false

    /**
     * showInfo removes this and reposts it each time, so every new banner message stays up for a
     * full 2.5 s.
     */
    private val hideInfo = Runnable {
        binding.infoBanner.visibility = View.GONE
    }

    // Jaringan hilang lebih lama dari masa tenggang: sesi ujian direset ke gerbang.
    private val OFFLINE_GRACE_MS = 5000L
    /**
     * Reached only if no onAvailable removed it during the grace period. It checks isOnline again
     * because another network may still carry traffic. Example: onLost at 0 s followed by
     * onAvailable at 3 s cancels it; with no onAvailable, it runs at 5 s and resets to the gate
     * even if no exam is open.
     */
    private val offlineCheck = Runnable {
        if (!isFinishing && !isOnline()) {
            SecurityLogger.log(SecurityEvent.PAGE_ERROR, "network_lost_reset_session")
            resetToStartGate(getString(R.string.error_network))
        }
    }
    private var networkCallbackRegistered = false
    /**
     * ConnectivityManager calls these methods off the main thread, so each one posts to handler
     * before touching offlineCheck.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post { handler.removeCallbacks(offlineCheck) }
        }

        // Removing before posting restarts the grace timer when several networks drop in a row, so
        // only one check is ever queued.
        override fun onLost(network: Network) {
            handler.post {
                handler.removeCallbacks(offlineCheck)
                handler.postDelayed(offlineCheck, OFFLINE_GRACE_MS)
            }
        }
    }

    /**
     * Created in onCreate. It is registered in onStart and unregistered in onStop, so capture is
     * watched only while the activity is started.
     */
    private var captureMonitor: ScreenCaptureMonitor? = null
    /**
     * Holds the elapsedRealtime of the last Back press on the exit path. A second press within
     * 2000 ms finishes the activity.
     */
    private var lastBackPressAt = 0L
    /**
     * Throttles the overlay warning to at most one every 3 s, since each new touch on an obscured
     * window would otherwise raise a new warning.
     */
    private var lastObscuredWarnAt = 0L
    /**
     * Set by a main-frame load error or a main-document SSL error. It keeps onPageFinished from
     * pinning on an error page, and launchExam, retry and the proxy reload clear it.
     */
    private var mainFrameFailed = false
    /**
     * True while an app dialog is showing. Focus lost to the dialog is then not recorded in
     * onWindowFocusChanged.
     */
    private var dialogOpen = false
    private var batteryReceiverRegistered = false

    // ── Start gate QR + kode ─────────────────────────────────────────────────
    private val scanLauncher =
        registerForActivityResult(ScanContract()) { result ->
            scanning = false
            // The scan result's contents are null or blank when the user backs out of the scanner.
            // That case returns silently and shows no dialog.
            val scanned = result.contents
            if (scanned.isNullOrBlank()) {
                return@registerForActivityResult // dibatalkan / kembali — bukan error
            }

            // A code is tried before a URL. If normalizeCode gives a result, that result is sent
            // even when the text would also pass normalizeUrl. The QR is rejected only when both
            // return null.
            val candidate = scanned.trim()
            val code = AppConfig.normalizeCode(candidate)
            val input = code ?: AppConfig.normalizeUrl(candidate)
            if (input == null) {
                showQrRejected(getString(R.string.qr_error_not_official))
                return@registerForActivityResult
            }
            // The input here is still unverified. verifyAndBegin checks connectivity and asks the
            // registry for the official URL before anything is loaded.
            verifyAndBegin(input)
        }

    // ── Batas durasi demo ────────────────────────────────────────────────────
    // Hitung mundur demo di bar bawah; saat habis, aplikasi ditutup.
    private var demoDeadline = 0L
    /**
     * Set when the demo has run out. It makes onDemoExpired and demoTick do their work only once.
     */
    private var demoExpired = false
    /**
     * Computes time left against elapsedRealtime, which keeps counting while the app is in the
     * background or the device sleeps, and which wall-clock changes do not affect.
     */
    private val demoTick = object : Runnable {
        override fun run() {
            if (demoExpired || isFinishing) return
            val left = demoDeadline - SystemClock.elapsedRealtime()
            if (left <= 0L) {
                onDemoExpired()
                return
            }
            // The remaining time is rounded up to whole seconds. Example: 61,500 ms left gives
            // (61500+999)/1000 = 62, shown as "01:02"; 1 ms left still shows "00:01", so "00:00"
            // appears only on expiry.
            val s = ((left + 999) / 1000).toInt()
            binding.demoCountdown.text =
                getString(R.string.demo_remaining, "%02d:%02d".format(s / 60, s % 60))
            // Reposting every 250 ms keeps the shown second within a quarter second of the real
            // boundary.
            handler.postDelayed(this, 250)
        }
    }

    /**
     * Created in onCreate. Speech is attempted only after the init callback sets warningTtsReady;
     * until then, speakExitWarning is skipped and speakExitAndClose falls back to a timer.
     */
    private var warningTts: TextToSpeech? = null
    private var warningTtsReady = false

    /**
     * Polls every 30 s, so the shown minute can lag by up to 30 s. Example: a clock started at
     * 10:00:45 shows 10:00 until the 10:01:15 tick.
     */
    private val statusClock = object : Runnable {
        override fun run() {
            if (isFinishing || !::binding.isInitialized) return
            binding.statusClock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            handler.postDelayed(this, 30_000)
        }
    }

    /**
     * Registered only between onStart and onStop. setupStatusBar fills the first values from the
     * sticky battery broadcast.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateBatteryStatus(intent)
        }
    }

    // Waktu aplikasi masuk background; dipakai untuk menghitung lamanya saat kembali.
    private var backgroundedAt = 0L
    // Waktu window kehilangan fokus; dipakai untuk peringatan saat fokus kembali.
    private var focusLostAt = 0L

    /**
     * Interval at which lock task state is sampled while a pinned exam is running.
     */
    private val PIN_POLL_MS = 400L
    /**
     * Samples the lock task state and keeps itself posted while both examLockActive and
     * kioskLocked are set. resetToStartGate clears those flags and removes it, and applyKioskLock
     * restarts it after a re-pin.
     */
    private val pinWatcher = object : Runnable {
        override fun run() {
            checkLockReleased()
            // Teruskan memantau; terhenti sendiri saat lock dilepas/sesi berakhir.
            if (examLockActive && kioskLocked) {
                handler.postDelayed(this, PIN_POLL_MS)
            }
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_SECURE sebelum super/setContent: layar tidak bisa difoto/direkam.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        // FLAG_SECURE was set before this call so that the window is already protected when
        // content is attached.
        super.onCreate(savedInstanceState)
        // From API 31 on, this asks the system to hide other apps' overlay windows while this
        // window is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setHideOverlayWindows(true)
        }

        // Edge-to-edge dengan status/nav bar transparan; bar disembunyikan oleh
        // enforceImmersive dan diganti bar status milik aplikasi.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Transparent bars let the layout draw under them. setupInsets and applyTopLayout then
        // supply the spacing by hand.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // Every later step reads views through binding, so it must exist before any setup call
        // below.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keeps the display awake for the length of an exam, because a timeout to the lock screen
        // would take focus away and count as a violation.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The application context keeps the speech engine from holding this activity. The init
        // callback also installs the completion listener that ends the app after the closing
        // phrase.
        warningTts = TextToSpeech(applicationContext) { status ->
            warningTtsReady = status == TextToSpeech.SUCCESS
            // Language, listener and audio attributes are set only on a successful init. On
            // failure, warningTtsReady stays false and every speech call falls back to silence or
            // a timer.
            if (warningTtsReady) {
                // Sets Indonesian speech, matching the Indonesian phrases that are spoken.
                warningTts?.language = Locale("id", "ID")
                warningTts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit
                    override fun onDone(utteranceId: String?) {
                        // Only the closing utterance ends the app. The plain warning uses another
                        // utterance id, so finishing it changes nothing.
                        if (utteranceId == "weltazo_exit_application") {
                            runOnUiThread { finishAfterExitSpeech() }
                        }
                    }
                    @Deprecated("API lama")
                    override fun onError(utteranceId: String?) {
                        if (utteranceId == "weltazo_exit_application") {
                            runOnUiThread { finishAfterExitSpeech() }
                        }
                    }
                })
                // If speakExitAndClose ran before init finished, its 1.2 s timer is already
                // queued. Calling it again now speaks, and exitFinishing makes sure that whichever
                // of the timer or the speech end comes first is the only one to finish.
                if (exitSpeechPending) speakExitAndClose()
                warningTts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
            }
        }

        // Initialised before its first log call so that the start event is recorded.
        SecurityLogger.init(applicationContext)
        SecurityLogger.log(
            SecurityEvent.APP_STARTED,
            "sdk=${Build.VERSION.SDK_INT} model=${Build.MODEL}",
        )

        // Lapis pertahanan tambahan terhadap klik-jacking oleh overlay.
        binding.root.filterTouchesWhenObscured = true
        // Views with this flag drop touches made while another window covers them.
        // dispatchTouchEvent still runs first and can raise the overlay warning.
        binding.webView.filterTouchesWhenObscured = true

        // Setup order matters. applyTopLayout runs once here using the platform status bar
        // dimension, because topInsetPx is still 0 until the insets listener reports a height.
        setupInsets()
        applyTopLayout()
        setupStatusBar()
        setupWebView()
        setupButtons()
        // Ruang tetap di bawah untuk bar hitung mundur demo.
        val barPad = (30 * resources.displayMetrics.density).toInt()
        // Reserves 30 dp at the bottom. Example: at density 2.75, 30 × 2.75 = 82.5, truncated to
        // 82 px.
        binding.root.setPadding(0, 0, 0, barPad)

        // A negative bottom margin equal to the root padding moves the bar down into that padded
        // strip, below the content.
        binding.demoBar.run {
            val lp = layoutParams as ViewGroup.MarginLayoutParams
            lp.height = barPad
            lp.bottomMargin = -barPad
            layoutParams = lp
        }
        // Raised above its siblings so the countdown stays visible over the gate and the WebView.
        binding.demoBar.bringToFront()

        // Batas sesi demo: 10 menit sejak aplikasi dibuka.
        binding.demoBar.visibility = View.VISIBLE
        // 600,000 ms is ten minutes, counted from activity creation.
        demoDeadline = SystemClock.elapsedRealtime() + 600_000L
        handler.post(demoTick)

        // Awal: hanya gerbang start yang terlihat.
        binding.webView.visibility = View.GONE
        // Only the start gate is visible at launch. launchExam shows the WebView later.
        binding.loadingView.visibility = View.GONE
        binding.progressBar.visibility = View.GONE
        binding.errorView.visibility = View.GONE
        binding.startGate.visibility = View.VISIBLE

        // The Back callback is tied to this activity's lifecycle, so it stops receiving events
        // after destruction.
        setupBackHandler()
        enforceImmersive()

        // The first callback handles screenshots and the second handles recording. Each logs its
        // own event and raises the warning panel.
        captureMonitor = ScreenCaptureMonitor(
            this,
            {
                SecurityLogger.log(SecurityEvent.SCREENSHOT_DETECTED)
                showViolation(getString(R.string.violation_screenshot))
            },
            {
                SecurityLogger.log(SecurityEvent.SCREEN_RECORDING_DETECTED)
                showViolation(getString(R.string.violation_recording))
            },
        )

        // Sesi bersih: tanpa cookie tersisa. Stempel app-token setelah cookie
        // dibersihkan.
        CookieManager.getInstance().removeAllCookies {
            // The cookie clear is asynchronous, so the token is stamped only in its callback. Set
            // any earlier, the pending clear could remove the new cookie.
            CookieManager.getInstance().flush()
            refreshAppToken()
        }
    }

    /**
     * Buat app-token dari APP_SECRET dan paket aplikasi, lalu pasang sebagai cookie
     * exambro_app di semua host yang diizinkan (kecuali host Google).
     */
    private fun refreshAppToken() {
        // With an empty secret, no exambro_app cookie is set, so pages receive no app token at
        // all.
        val secret = BuildConfig.APP_SECRET
        if (secret.isEmpty()) {
            SecurityLogger.log(SecurityEvent.PAGE_ERROR, "APP_SECRET kosong: token tidak dikirim")
            return
        }
        // The token is built from the secret, the application id and the version code, so a
        // rebuilt version produces a different token.
        val token = AppToken.create(secret, BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE)
        val cm = CookieManager.getInstance()
        // One cookie per allowed host, sent only over https. HttpOnly hides it from page scripts.
        // Hosts for which AppConfig.isGoogleHost returns true receive nothing.
        AppConfig.allHosts().forEach { host ->
            if (!AppConfig.isGoogleHost(host)) {
                cm.setCookie(
                    "https://$host",
                    "exambro_app=$token; Path=/; Secure; HttpOnly; SameSite=Lax",
                )
            }
        }
    }

    /**
     * Pairs each registration with its release in onStop, so a hidden activity holds no receiver,
     * network callback or polling loop.
     */
    override fun onStart() {
        super.onStart()
        // Catches a deadline that passed while the activity was stopped, even if demoTick did not
        // run at that moment.
        if (!demoExpired && SystemClock.elapsedRealtime() >= demoDeadline) onDemoExpired()
        captureMonitor?.register()
        registerStatusBarReceiver()
        handler.removeCallbacks(statusClock)
        handler.post(statusClock)
        registerNetworkCallback()
        handler.removeCallbacks(tokenRefresh)
        // Removing first means a repeated onStart never starts a second refresh loop. The token is
        // stamped at once and then every three minutes.
        handler.post(tokenRefresh)
        // Kembali dari aplikasi lain: catat lamanya dan tunda peringatan sampai fokus kembali.
        if (backgroundedAt > 0L) {
            // Returning from the scanner, or returning with no exam active, clears both timestamps
            // without warning, so the stale values cannot trigger a later focus warning.
            if (scanning || !examLockActive) {
                // Pemindai QR atau belum ada sesi ujian: perpindahan disengaja,
                // bukan pelanggaran.
                backgroundedAt = 0L
                focusLostAt = 0L
            } else {
                // Whole seconds are truncated. Example: 12,800 ms in the background gives 12 s in
                // the log and in the queued warning.
                val sec = ((SystemClock.elapsedRealtime() - backgroundedAt) / 1000).toInt()
                SecurityLogger.log(SecurityEvent.APP_FOREGROUNDED, "background=${sec}s")
                pendingViolation = getString(R.string.violation_background, sec)
                backgroundedAt = 0L
                focusLostAt = 0L
            }
        }
    }

    /**
     * Resume rechecks multi-window, hides the system bars again and samples the pin, so an unpin
     * that happened while paused is noticed.
     */
    override fun onResume() {
        super.onResume()
        checkMultiWindow()
        enforceImmersive()
        checkLockReleased()
    }

    /**
     * The cookie flush writes the token and session cookies to storage before the process may be
     * killed.
     */
    override fun onStop() {
        super.onStop()
        captureMonitor?.unregister()
        unregisterStatusBarReceiver()
        handler.removeCallbacks(statusClock)
        unregisterNetworkCallback()
        handler.removeCallbacks(tokenRefresh)
        // Pastikan cookie tersimpan.
        CookieManager.getInstance().flush()
        // Finishing and configuration changes are not counts as leaving, so only a real move to
        // the background is logged and reset.
        if (!isFinishing && !isChangingConfigurations) {
            // The warning is spoken before the reset so that the sound plays as the app leaves the
            // foreground.
            if (examLockActive) speakExitWarning()
            backgroundedAt = SystemClock.elapsedRealtime()
            SecurityLogger.log(SecurityEvent.APP_BACKGROUNDED)
            if (examLockActive) {
                // Aplikasi masuk background saat ujian: sesi ujian direset.
                resetToStartGate(getString(R.string.session_reset_background))
            }
        }
    }

    /**
     * Pending Runnables are dropped first so that none can touch the WebView after it is
     * destroyed, and the local proxy is stopped with the activity.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        FallbackProxy.stop()
        // Lepaskan dari hierarki sebelum destroy() agar WebView tidak bocor.
        (binding.webView.parent as? ViewGroup)?.removeView(binding.webView)
        // A WebView whose renderer is gone is only detached and destroyed. It is not asked to stop
        // loading.
        if (!renderGone) binding.webView.stopLoading()
        binding.webView.destroy()
        // Stopping and shutting down the engine releases it. Clearing the field leaves nothing
        // that can speak after destruction.
        warningTts?.stop()
        warningTts?.shutdown()
        warningTts = null
        super.onDestroy()
    }

    /**
     * Android calls this only for changes the activity handles itself. Other changes recreate the
     * activity, and onResume then repeats these checks.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        checkMultiWindow()
        enforceImmersive()
    }

    /**
     * A queued background warning is shown first and takes the place of the focus-time check. The
     * timestamp is cleared on every regain so that it is never measured twice.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enforceImmersive()
            checkMultiWindow()
            val pending = pendingViolation
            if (pending != null) {
                pendingViolation = null
                showViolation(pending)
            } else if (focusLostAt > 0L) {
                // Fokus kembali: kehilangan fokus minimal 1,5 detik dianggap pelanggaran.
                val lost = SystemClock.elapsedRealtime() - focusLostAt
                SecurityLogger.log(SecurityEvent.FOCUS_REGAINED, "lost=${lost}ms")
                // Example: focus away for 2,300 ms shows a 2 s warning; an absence of 1,400 ms is
                // only logged.
                if (lost >= 1500L) showViolation(
                    getString(R.string.violation_focus, (lost / 1000).toInt().coerceAtLeast(1)),
                )
            }
            // Cleared on every regain, including after a pending violation, so one absence is
            // measured only once.
            focusLostAt = 0L
        } else if (!dialogOpen && !repinPending && !isFinishing) {
            // Dialog aplikasi dan jeda setelah kiosk dipasang ulang tidak dihitung.
            focusLostAt = SystemClock.elapsedRealtime()
            SecurityLogger.log(SecurityEvent.FOCUS_LOST)
        }
    }

    /**
     * Only ACTION_DOWN is checked, so one gesture yields at most one overlay check. The
     * partial-obscure flag is read only on API 29 and later.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            val flags = ev.flags
            val obscured = (flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0 ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    (flags and MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0)
            if (obscured) {
                val now = SystemClock.elapsedRealtime()
                if (now - lastObscuredWarnAt > 3_000L) {
                    lastObscuredWarnAt = now
                    SecurityLogger.log(SecurityEvent.OBSCURED_TOUCH)
                    showViolation(getString(R.string.violation_overlay))
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // Masuk split-screen/freeform dicatat dan diperingatkan; keluarnya hanya dicatat.
    private fun checkMultiWindow() {
        // Multi-window mode is not available before API 24, so older devices skip the check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val now = isInMultiWindowMode
        if (now && !inMultiWindow) {
            SecurityLogger.log(SecurityEvent.MULTI_WINDOW_ENTERED)
            showViolation(getString(R.string.violation_multiwindow))
        } else if (!now && inMultiWindow) {
            SecurityLogger.log(SecurityEvent.MULTI_WINDOW_EXITED)
        }
        inMultiWindow = now
    }

    /**
     * QUEUE_FLUSH drops any speech still queued, so repeated warnings do not pile up. The volume
     * parameter asks for full level relative to the stream.
     */
    private fun speakExitWarning() {
        if (!warningTtsReady) return
        val audio = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f) }
        warningTts?.speak(
            "Keluar aplikasi",
            TextToSpeech.QUEUE_FLUSH,
            audio,
            "weltazo_exit_warning",
        )
    }

    /**
     * Registering with a null receiver returns the last sticky battery broadcast without
     * subscribing, so the bar shows a level before onStart registers the real receiver.
     */
    private fun setupStatusBar() {
        binding.statusClock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val sticky = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        updateBatteryStatus(sticky)
    }

    /**
     * On API 33 and later, the receiver is marked not exported, as that platform version expects
     * for dynamically registered receivers.
     */
    private fun registerStatusBarReceiver() {
        if (batteryReceiverRegistered) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                    batteryReceiver,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            }
            batteryReceiverRegistered = true
        } catch (_: Exception) {
            // Informasi daya bukan jalur keamanan; kegagalan tidak boleh menggagalkan ujian.
        }
    }

    /**
     * The flag is cleared even when unregistering throws, so the next onStart registers again.
     */
    private fun unregisterStatusBarReceiver() {
        if (!batteryReceiverRegistered) return
        try {
            unregisterReceiver(batteryReceiver)
        } catch (_: Exception) {
        }
        batteryReceiverRegistered = false
    }

    /**
     * Percent = level × 100 / scale, clamped to 0..100. Example: level 57 with scale 200 gives
     * 28%. A missing level (-1) leaves the old text in place.
     */
    private fun updateBatteryStatus(intent: Intent?) {
        if (intent == null || !::binding.isInitialized) return
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        // Clamping the scale to at least 1 keeps the percent division from dividing by zero.
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        if (level >= 0) {
            binding.batteryPercent.text = ((level * 100) / scale).coerceIn(0, 100).toString() + "%"
        }
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        binding.batteryCharging.visibility = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * exitSpeechPending records a close request made before speech was ready. exitFinishing makes
     * the close happen only once.
     */
    private var exitSpeechPending = false
    private var exitFinishing = false

    /**
     * Three ways lead to finishing: the utterance-done or error callback, a 2 s timer after
     * speaking, or a 1.2 s timer when the engine is not ready. Each goes through
     * finishAfterExitSpeech, which acts only the first time.
     */
    private fun speakExitAndClose() {
        if (exitFinishing) return
        exitSpeechPending = true
        if (!warningTtsReady) {
            // With no engine yet, the app still closes after 1.2 s, unless the init callback
            // speaks sooner.
            handler.postDelayed({ finishAfterExitSpeech() }, 1_200)
            return
        }
        exitSpeechPending = false
        val audio = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f) }
        warningTts?.speak(
            "Keluar aplikasi",
            TextToSpeech.QUEUE_FLUSH,
            audio,
            "weltazo_exit_application",
        )
        // Batas waktu bila event selesai TTS tidak pernah datang.
        handler.postDelayed({ finishAfterExitSpeech() }, 2_000)
    }

    /**
     * Every exit path calls this, so the exitFinishing and isFinishing checks make it act once:
     * the session is torn down, then the activity finishes.
     */
    internal fun finishAfterExitSpeech() {
        if (exitFinishing || isFinishing) return
        exitFinishing = true
        // The reset runs before finish so that the lock task, the proxy and the cookies are
        // cleared before the activity goes away.
        resetToStartGate("Sesi login diakhiri.")
        finish()
    }

    /**
     * The code panel is hidden so that no session can start during the closing speech.
     */
    private fun onDemoExpired() {
        if (demoExpired) return
        demoExpired = true
        handler.removeCallbacks(demoTick)
        SecurityLogger.log(SecurityEvent.PAGE_ERROR, "demo_expired")
        binding.demoCountdown.text = getString(R.string.demo_remaining, "00:00")
        binding.codePanel.visibility = View.GONE
        showInfo(getString(R.string.demo_expired))
        speakExitAndClose()
    }

    /**
     * Never reset, so the counter shows the total number of warnings for this activity instance,
     * across exam sessions.
     */
    private var violationCount = 0

    /**
     * The menu panel is hidden so it cannot cover the warning. Only the OK button closes the
     * panel, since Back ignores it while visible.
     */
    private fun showViolation(message: String) {
        speakExitWarning()
        violationCount += 1
        SecurityLogger.log(SecurityEvent.WARNING_SHOWN, "n=$violationCount")
        binding.warningMessage.text = message
        binding.warningCounter.text = getString(R.string.warning_counter, violationCount)
        binding.menuPanel.visibility = View.GONE
        binding.warningPanel.visibility = View.VISIBLE
    }

    // ── Setup ────────────────────────────────────────────────────────────────

    private fun setupInsets() {
        // Runs on every inset change, including the keyboard showing or hiding, so padding and the
        // top bar follow the current state.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            // Inset samping jadi padding root; inset bawah hanya saat keyboard tampil.
            // Inset atas ditangani applyTopLayout().
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime(),
            )
            // The bottom inset is used only while the keyboard is shown, because the navigation
            // bar is hidden in immersive mode. Example: a keyboard inset of 800 px plus 82 px
            // gives 882 px of padding.
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            // Ruang tetap 30dp untuk bar demo.
            val barPad = (30 * resources.displayMetrics.density).toInt()
            v.setPadding(
                bars.left,
                0,
                bars.right,
                bars.bottom.takeIf { imeVisible }.orZero() + barPad,
            )
            // The margin is written only when it differs, so setting layout params does not start
            // a new layout pass each time.
            val demoLp = binding.demoBar.layoutParams as ViewGroup.MarginLayoutParams
            if (demoLp.bottomMargin != -barPad) {
                demoLp.bottomMargin = -barPad
                binding.demoBar.layoutParams = demoLp
            }
            // Ignoring visibility gives the status bar height even while immersive mode hides it.
            // A value of 0 keeps the last height seen.
            val top = insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout(),
            ).top
            if (top > 0) topInsetPx = top
            applyTopLayout()
            // Consuming the insets stops child views from applying them a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Stays 0 until the insets listener reports a non-zero top. Until then, applyTopLayout uses
     * the platform dimension.
     */
    private var topInsetPx = 0

    /**
     * Bar status aplikasi di atas konten: tinggi = inset status bar + 40dp.
     * WebView dan progress bar digeser ke bawah setinggi bar itu lewat margin.
     * Idempoten: aman dipanggil berulang.
     */
    private fun applyTopLayout() {
        // Example at density 2.75: a 96 px status inset plus 40 dp (110 px) gives a 206 px bar.
        // The WebView and progress bar get the same top margin.
        val d = resources.displayMetrics.density
        val statusH = if (topInsetPx > 0) {
            topInsetPx
        } else {
            // Reads the platform's own status bar dimension. If that resource is missing, 24 dp is
            // used.
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (id > 0) resources.getDimensionPixelSize(id) else (24 * d).toInt()
        }
        val contentH = (40 * d).toInt() // tinggi konten toolbar tetap
        val barTotal = statusH + contentH

        binding.appStatusBar.apply {
            setPadding(paddingLeft, statusH, paddingRight, 0)
            val lp = layoutParams
            if (lp.height != barTotal) {
                lp.height = barTotal
                layoutParams = lp
            }
        }
        listOf(binding.webView, binding.progressBar).forEach { v ->
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            // Params are set only on a real change, so repeated calls from the insets listener do
            // not request a new layout.
            if (lp.topMargin != barTotal) {
                lp.topMargin = barTotal
                v.layoutParams = lp
            }
        }
    }

    /**
     * Lets a missing keyboard inset count as zero in the padding sum.
     */
    private fun Int?.orZero(): Int = this ?: 0

    /** Imersif lengket: system bar hilang, muncul sementara saat tepi diusap. */
    private fun enforceImmersive() {
        // Called again after dialogs, focus changes, resume and configuration changes, because any
        // of these can bring the system bars back.
        val c = WindowCompat.getInsetsController(window, window.decorView)
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun setupButtons() {
        // Nama sekolah kosong: barisnya disembunyikan.
        val sch = getString(R.string.school_name)
        // A blank school name, including one that is only spaces, hides the row.
        if (sch.isBlank()) binding.textSchoolName.visibility = View.GONE
        // Gerbang start hanya QR + kode; tombol jalur ujian lama disembunyikan.

        binding.textGateDesc.text = getString(R.string.gate_desc)
        // Only the scan and code buttons are shown. The old exam-path button stays hidden.
        binding.btnScan.visibility = View.VISIBLE
        binding.btnCode.visibility = View.VISIBLE
        binding.btnExam1.visibility = View.GONE

        binding.btnScan.setOnClickListener { startScan() }
        binding.btnCode.setOnClickListener { showCodePanel() }
        binding.btnCodeStart.setOnClickListener { submitCode() }
        binding.btnCodeCancel.setOnClickListener { hideCodePanel() }
        // The empty listener swallows taps, so the panel's backdrop cannot reach the gate buttons
        // beneath it.
        binding.codePanel.setOnClickListener { } // telan klik agar tidak tembus ke bawah
        binding.inputCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submitCode(); true
            } else false
        }

        // Closing the warning hides the system bars again, in case they appeared while the panel
        // was up.
        binding.btnWarningOk.setOnClickListener {
            binding.warningPanel.visibility = View.GONE
            enforceImmersive()
        }
        binding.btnRetry.setOnClickListener { retry() }

        // One index i is shared by the button, title and subtitle lists and by the BuildConfig
        // arrays. A title is set only when a label exists at i, and a subtitle only when the
        // description there is not blank.
        examButtons.forEachIndexed { i, b ->
            if (i < BuildConfig.EXAM_LABEL.size) {
                examTitles[i].text = BuildConfig.EXAM_LABEL[i]
            }
            if (i < BuildConfig.EXAM_DESC.size && BuildConfig.EXAM_DESC[i].isNotBlank()) {
                examSubs[i].text = BuildConfig.EXAM_DESC[i]
            }
            b.setOnClickListener { startExam(i) }
        }

        // Tombol menu melayang, hanya aktif di halaman sesi ujian.
        binding.pageMenu.setOnClickListener {
            // The toggle works only on a whitelisted page during an exam, so the gate and the
            // error view never open the menu.
            if (isExamSessionPage(binding.webView.url)) {
                if (binding.menuPanel.visibility == View.VISIBLE) hidePageMenu() else showPageMenu()
            }
        }
        // A tap on the panel's backdrop closes the menu.
        binding.menuPanel.setOnClickListener { hidePageMenu() } // klik di luar kartu = tutup
        binding.menuHome.setOnClickListener {
            hidePageMenu()
            goToExamHome()
        }
        binding.menuRefresh.setOnClickListener {
            hidePageMenu()
            // Reload is offered only online, so an offline tap shows a notice instead of an error
            // page.
            if (isOnline()) binding.webView.reload() else showInfo(getString(R.string.info_still_offline))
        }
        binding.menuExit.setOnClickListener {
            hidePageMenu()
            confirmExitApp()
        }

        // Verifikasi tiap jalur ujian; yang gagal dinonaktifkan dan diredupkan.
        var firstFailMessage: String? = null
        // Each verdict is stored at the button's index in examGuardOk. A failed path is disabled
        // and dimmed, and only the first failure message is kept.
        examButtons.forEachIndexed { i, b ->
            val verdict = UrlGuard.verify(this, i)
            examGuardOk[i] = verdict.ok
            if (!verdict.ok) {
                if (firstFailMessage == null) firstFailMessage = verdict.message
                b.isEnabled = false
                b.alpha = 0.5f
            }
        }
        // Pesan kegagalan pertama ditampilkan di deskripsi gerbang.
        firstFailMessage?.let { binding.textGateDesc.text = it }
    }

    // ── Gerbang start: scan QR ───────────────────────────────────────────────

    private fun startScan() {
        // No scan can start while a registry check is running.
        if (verifying) return
        // Menandai perpindahan ke pemindai agar tidak dihitung sebagai pelanggaran.
        scanning = true
        // Limited to QR codes, with the orientation locked and a custom capture activity.
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(getString(R.string.scan_prompt))
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setCaptureActivity(ScanActivity::class.java)
        // If the launch fails, scanning is cleared again, so the next return from the background
        // is not excused by mistake.
        try {
            scanLauncher.launch(options)
        } catch (_: Exception) {
            scanning = false
            showInfo(getString(R.string.info_scan_failed))
        }
    }

    // ── Gerbang start: masukkan kode ─────────────────────────────────────────

    private fun showCodePanel() {
        // Cannot be opened during a registry check. The old error is cleared and the keyboard is
        // requested for the field.
        if (verifying) return
        binding.inputCode.error = null
        binding.codePanel.visibility = View.VISIBLE
        binding.inputCode.requestFocus()
        getSystemService(InputMethodManager::class.java)
            ?.showSoftInput(binding.inputCode, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Returns early when already hidden, so the keyboard and immersive calls run only on a real
     * close.
     */
    private fun hideCodePanel() {
        if (binding.codePanel.visibility != View.VISIBLE) return
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(binding.inputCode.windowToken, 0)
        binding.codePanel.visibility = View.GONE
        binding.inputCode.error = null
        enforceImmersive()
    }

    /**
     * Follows the same code-first rule as the scanner. An invalid entry keeps the panel open with
     * the error shown, and the field is emptied only after the input is accepted.
     */
    private fun submitCode() {
        val typed = binding.inputCode.text?.toString().orEmpty()
        val code = AppConfig.normalizeCode(typed)
        val input = code ?: AppConfig.normalizeUrl(typed)
        if (input == null) {
            binding.inputCode.error = getString(R.string.error_url_invalid)
            binding.inputCode.requestFocus()
            return
        }
        hideCodePanel()
        binding.inputCode.setText("")
        verifyAndBegin(input)
    }

    /**
     * The offline check comes before setting verifying, so an offline attempt never locks the
     * gate. verifying is cleared first thing in the callback, even when the activity is already
     * finishing.
     */
    private fun verifyAndBegin(input: String) {
        if (verifying) return
        if (!isOnline()) {
            showInfo(getString(R.string.info_still_offline))
            return
        }
        verifying = true
        setGateBusy(true)
        RegistryClient.resolve(input) { official, officialTitle, error ->
            verifying = false
            if (isFinishing || isDestroyed) return@resolve
            setGateBusy(false)
            // URL resmi berskema HTTP tidak didukung.
            if (official != null && official.trim().startsWith("http://", ignoreCase = true)) {
                SecurityLogger.log(SecurityEvent.PAGE_ERROR, "registry_http_unsupported")
                showGateDialog(
                    getString(R.string.registry_rejected_title),
                    getString(R.string.registry_http_unsupported),
                )
                return@resolve
            }
            // Whitelist ditegakkan pada URL hasil registry, bukan input mentah.
            val finalUrl = official?.let(AppConfig::normalizeUrl)
            // A null from the registry or from normalizeUrl ends in a dialog. It shows the
            // registry's error, or a generic text when that error is null.
            if (finalUrl == null) {
                SecurityLogger.log(SecurityEvent.PAGE_ERROR, "registry_rejected")
                showGateDialog(
                    getString(R.string.registry_rejected_title),
                    error ?: getString(R.string.registry_error_generic),
                )
                return@resolve
            }
            launchExam(finalUrl, officialTitle.orEmpty())
        }
    }

    /**
     * Disables the two entry buttons and shows the loading view, so no second request can be made
     * while one is pending.
     */
    private fun setGateBusy(busy: Boolean) {
        binding.btnScan.isEnabled = !busy
        binding.btnCode.isEnabled = !busy
        binding.loadingView.visibility = if (busy) View.VISIBLE else View.GONE
        if (busy) showInfo(getString(R.string.registry_checking))
    }

    /**
     * A null message falls back to the same "not official" text the scanner uses.
     */
    private fun showQrRejected(message: String?) {
        SecurityLogger.log(SecurityEvent.PAGE_ERROR, "qr_rejected")
        showGateDialog(
            getString(R.string.qr_rejected_title),
            message ?: getString(R.string.qr_error_not_official),
        )
    }

    /**
     * The dismiss listener clears dialogOpen and hides the system bars again, whichever way the
     * dialog closes.
     */
    private fun showGateDialog(title: String, message: String) {
        // While a dialog is open, the focus loss it causes is not logged as a violation.
        dialogOpen = true
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener {
                dialogOpen = false
                enforceImmersive()
            }
            .show()
    }

    // ── Menu halaman sesi ujian ──────────────────────────────────────────────

    private fun showPageMenu() {
        // The menu is not opened over a visible warning panel, so the warning keeps the front.
        if (isExamSessionPage(binding.webView.url) && binding.warningPanel.visibility != View.VISIBLE) {
            binding.menuPanel.visibility = View.VISIBLE
        }
    }

    private fun hidePageMenu() {
        binding.menuPanel.visibility = View.GONE
    }

    /**
     * Reloads the exam's start URL. It does nothing off a session page or with a blank start URL,
     * and it only shows a notice when offline.
     */
    private fun goToExamHome() {
        if (!isExamSessionPage(binding.webView.url)) return
        if (!isOnline()) {
            showInfo(getString(R.string.info_still_offline))
            return
        }
        AppConfig.startUrl
            .takeIf(String::isNotBlank)
            ?.let(binding.webView::loadUrl)
    }

    /**
     * Confirming goes through speakExitAndClose, which resets the session and then finishes the
     * activity.
     */
    private fun confirmExitApp() {
        dialogOpen = true
        MaterialAlertDialogBuilder(this)
            .setTitle("Keluar aplikasi?")
            .setMessage("Sesi login akan dihapus dan aplikasi ditutup.")
            .setNegativeButton("Batal", null)
            .setPositiveButton("Keluar") { _, _ -> speakExitAndClose() }
            .setOnDismissListener {
                dialogOpen = false
                enforceImmersive()
            }
            .show()
    }

    /**
     * runCatching makes any exception from parsing or from the whitelist check count as "not a
     * session page".
     */
    private fun isExamSessionPage(url: String?): Boolean {
        return examLockActive && !url.isNullOrBlank() && url != "about:blank" &&
            runCatching { AppConfig.isAllowed(Uri.parse(url)) }.getOrDefault(false)
    }

    /**
     * Hiding the button also hides an open menu, so the menu cannot outlive a navigation away from
     * the session.
     */
    private fun updatePageMenu(url: String?) {
        val visible = isExamSessionPage(url)
        binding.pageMenu.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) binding.menuPanel.visibility = View.GONE
    }

    /**
     * Klik tombol jalur ujian: verifikasi ulang jalurnya; bila gagal, tombol
     * dinonaktifkan dan pesannya ditampilkan di deskripsi gerbang.
     */
    private fun startExam(index: Int) {
        // Indices outside examGuardOk, or paths that already failed, are ignored. A path that
        // passed is verified again on each click.
        if (index !in examGuardOk.indices || !examGuardOk[index]) return
        val verdict = UrlGuard.verify(this, index)
        val resolved = verdict.url
        if (resolved == null) {
            examGuardOk[index] = false
            binding.textGateDesc.text = verdict.message
            examButtons[index].isEnabled = false
            examButtons[index].alpha = 0.5f
            return
        }
        launchExam(resolved, "")
    }

    /**
     * Mulai sesi ujian: kunci whitelist ke URL ujian, tampilkan web, lalu muat
     * halaman awal. Kiosk dipasang di onPageFinished.
     */
    private fun launchExam(url: String, title: String) {
        // The whitelist is set before loading because AppConfig.startUrl and isAllowed depend on
        // it. kioskLocked is reset so that onPageFinished pins for the new session.
        if (!isOnline()) {
            showInfo(getString(R.string.info_still_offline))
            return
        }
        AppConfig.setExamUrl(url)
        SecurityLogger.log(SecurityEvent.APP_STARTED, "whitelist_host=${AppConfig.activeHost}")
        mainFrameFailed = false
        kioskLocked = false
        examLockActive = true

        binding.startGate.visibility = View.GONE
        binding.appStatusBar.visibility = View.VISIBLE
        binding.errorView.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        showInfo(
            if (title.isNotEmpty()) getString(R.string.info_loading_exam_titled, title)
            else getString(R.string.info_loading_exam),
        )
        // Stamped again after setExamUrl so that the exam's host receives the cookie before its
        // first request.
        refreshAppToken()
        binding.webView.loadUrl(AppConfig.startUrl)
        // Kiosk dimulai di onPageFinished setelah halaman utama selesai dimuat.
    }

    /**
     * kioskLocked is set before the try, so a device where startLockTask fails is not asked again
     * on every page finish. Without device-owner allowlisting, startLockTask starts screen
     * pinning, which the user must confirm.
     */
    private fun applyKioskLock() {
        kioskLocked = true
        try {
            startLockTask()
            // Mode pin layar (bukan device owner): beri tahu cara kerjanya.
            val manager = getSystemService(ActivityManager::class.java)
            // In the pinned state, the user is told how pinning behaves.
            if (manager?.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_PINNED) {
                showInfo(getString(R.string.kiosk_pin_warning))
            }
            SecurityLogger.log(SecurityEvent.APP_STARTED, "lock_task_after_page_loaded")
            // Pantau pelepasan pin: pin harus terlihat aktif dulu sebelum hilang.
            pinSeen = false
            // The watcher is restarted after pinSeen is cleared, so a re-pin waits to see the lock
            // again before it reacts to a release.
            handler.removeCallbacks(pinWatcher)
            handler.postDelayed(pinWatcher, PIN_POLL_MS)
        } catch (e: Exception) {
            SecurityLogger.log(SecurityEvent.PAGE_ERROR, "lock_task_unavailable=${e.javaClass.simpleName}")
            showInfo(getString(R.string.kiosk_not_configured))
        }
    }

    // ── Kiosk: deteksi pin dilepas ───────────────────────────────────────────

    private fun isTaskLocked(): Boolean {
        // Both the pinned and the locked states count as locked. Only LOCK_TASK_MODE_NONE counts
        // as free, and with no service available the task is treated as not locked.
        val manager = getSystemService(ActivityManager::class.java) ?: return false
        return manager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    /**
     * Example: polls see NONE before the pin prompt is accepted and nothing happens; then PINNED
     * sets pinSeen; a later NONE raises the exit confirmation once and clears pinSeen.
     */
    private fun checkLockReleased() {
        if (!examLockActive || !kioskLocked) return
        if (exitDialogOpen || isFinishing) return
        if (isTaskLocked()) {
            pinSeen = true
        } else if (pinSeen) {
            // Pin sebelumnya aktif dan kini dilepas.
            pinSeen = false
            SecurityLogger.log(SecurityEvent.LOCK_RELEASED, "back_recent_chord")
            showExitExamConfirm()
        }
    }

    /**
     * The dialog cannot be dismissed without a choice. Continue pins again with a 5 s focus grace;
     * Leave resets the session. The menu is hidden first so it cannot cover the dialog.
     */
    private fun showExitExamConfirm() {
        if (exitDialogOpen) return
        exitDialogOpen = true
        dialogOpen = true
        binding.menuPanel.visibility = View.GONE // menu tidak boleh menutupi dialog keluar
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.exit_exam_title)
            .setMessage(R.string.exit_exam_message)
            .setCancelable(false)
            .setPositiveButton(R.string.exit_exam_continue) { _, _ ->
                SecurityLogger.log(SecurityEvent.EXIT_CANCELLED)
                // Jeda singkat agar hilangnya fokus saat pin dipasang ulang tidak
                // dihitung sebagai pelanggaran.
                repinPending = true
                // After 5 s, focus loss counts again.
                handler.postDelayed({ repinPending = false }, 5000)
                // Pins again and restarts the watcher, and pinSeen is cleared so the new lock must
                // be seen first.
                applyKioskLock()
            }
            .setNegativeButton(R.string.exit_exam_leave) { _, _ ->
                speakExitWarning()
                // The warning speech is started before the reset, which shows the gate with the
                // done message.
                SecurityLogger.log(SecurityEvent.EXIT_CONFIRMED)
                resetToStartGate(getString(R.string.exit_exam_done))
            }
            .setOnDismissListener {
                // Clears both flags and hides the system bars whichever button closed the dialog.
                exitDialogOpen = false
                dialogOpen = false
                enforceImmersive()
            }
            .show()
    }

    /**
     * Pulang ke gerbang start bersih: lepas kiosk, kosongkan web (cookie/sesi dibuang),
     * dan siap menerima sesi ujian baru tanpa memulai ulang proses app.
     */
    private fun resetToStartGate(message: String) {
        // Before binding exists there is no UI to reset. Otherwise it runs whether or not an exam
        // is active.
        if (!::binding.isInitialized) return
        examLockActive = false
        kioskLocked = false
        pinSeen = false
        // The watcher is removed together with the flags, so no late poll reacts to the
        // stopLockTask below.
        handler.removeCallbacks(pinWatcher)
        clearFallbackProxy()
        AppConfig.clearExamUrl()
        try {
            // Any exception thrown by stopLockTask is ignored, so the rest of the reset still
            // runs.
            stopLockTask()
        } catch (_: Exception) {
        }
        // A WebView whose renderer is gone must not be used again.
        if (!renderGone) {
            // Loading about:blank replaces the exam page. onPageFinished clears history again once
            // the blank page has committed.
            binding.webView.stopLoading()
            binding.webView.loadUrl("about:blank")
            binding.webView.clearHistory()
            binding.webView.clearFormData()
        }
        binding.pageMenu.visibility = View.GONE
        binding.menuPanel.visibility = View.GONE
        binding.codePanel.visibility = View.GONE
        // Bersihkan semua cookie, lalu stempel ulang app-token.
        CookieManager.getInstance().removeAllCookies {
            // The token is stamped again inside the clear's callback, so the next session starts
            // with only the app cookie.
            CookieManager.getInstance().flush()
            refreshAppToken()
        }
        // The final visibility leaves only the gate, the top bar and the banner with the message.
        binding.webView.visibility = View.GONE
        binding.appStatusBar.visibility = View.VISIBLE
        binding.errorView.visibility = View.GONE
        binding.loadingView.visibility = View.GONE
        binding.startGate.visibility = View.VISIBLE
        showInfo(message)
    }

    /**
     * On API 24 and later, the default network is followed. Older versions follow any network with
     * internet capability.
     */
    private fun registerNetworkCallback() {
        if (networkCallbackRegistered) return
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm?.registerDefaultNetworkCallback(networkCallback)
            } else {
                cm?.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                    networkCallback,
                )
            }
            // The flag is set only after a successful registration, so a failure is retried on the
            // next onStart.
            networkCallbackRegistered = true
        } catch (e: Exception) {
            SecurityLogger.log(SecurityEvent.PAGE_ERROR, "network_callback=${e.javaClass.simpleName}")
        }
    }

    /**
     * Exceptions are ignored and the flag is cleared, so the next onStart registers again.
     */
    private fun unregisterNetworkCallback() {
        if (!networkCallbackRegistered) return
        try {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
        networkCallbackRegistered = false
    }

    // Stempel ulang app-token secara berkala selama aplikasi di foreground.
    private val TOKEN_REFRESH_MS = 3L * 60 * 1000
    /**
     * Posted by onStart and removed by onStop. It repeats every 180,000 ms (three minutes) whether
     * or not an exam is active.
     */
    private val tokenRefresh = object : Runnable {
        override fun run() {
            refreshAppToken()
            handler.postDelayed(this, TOKEN_REFRESH_MS)
        }
    }

    /**
     * With the renderer gone, the activity is recreated. Offline, only a notice is shown.
     * Otherwise the current page reloads when allowed, the start URL loads when it is not, and
     * with no session the app resets to the gate.
     */
    private fun retry() {
        if (renderGone) {
            recreate()
            return
        }
        if (!isOnline()) {
            showInfo(getString(R.string.info_still_offline))
            return
        }
        mainFrameFailed = false
        binding.errorView.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        val cur = binding.webView.url
        // Tanpa sesi: kembali ke gerbang. Halaman sekarang tidak sah: muat halaman
        // awal. Selain itu muat ulang halaman sekarang.
        if (
            AppConfig.startUrl.isEmpty() ||
            cur.isNullOrEmpty() ||
            cur == "about:blank" ||
            !AppConfig.isAllowed(Uri.parse(cur))
        ) {
            // An empty start URL means no session, so the reset leads back to the gate rather than
            // to a blank page.
            if (AppConfig.startUrl.isEmpty()) {
                resetToStartGate(getString(R.string.error_network))
            } else {
                binding.webView.loadUrl(AppConfig.startUrl)
            }
        } else {
            binding.webView.reload()
        }
    }

    /**
     * INVISIBLE keeps the WebView's size and state in place behind the error view, so retry can
     * show it again.
     */
    private fun showError(message: String) {
        binding.errorMessage.text = message
        binding.progressBar.visibility = View.GONE
        binding.loadingView.visibility = View.GONE
        binding.webView.visibility = View.INVISIBLE
        binding.errorView.visibility = View.VISIBLE
    }

    /**
     * The banner is shared: a newer message replaces the older one and restarts the 2.5 s timer.
     */
    private fun showInfo(message: String) {
        binding.infoBanner.text = message
        binding.infoBanner.visibility = View.VISIBLE
        handler.removeCallbacks(hideInfo)
        handler.postDelayed(hideInfo, 2500)
    }

    /**
     * Online bila jaringan aktif, atau salah satu jaringan lain, punya
     * NET_CAPABILITY_INTERNET.
     */
    private fun isOnline(): Boolean {
        // Having internet capability only says a network should reach the internet; it is not
        // proof of a working path. The active network is checked first, then every other one.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        if (hasInternet(cm, cm.activeNetwork)) return true
        for (n in cm.allNetworks) {
            if (hasInternet(cm, n)) return true
        }
        return false
    }

    /**
     * A null network or missing capabilities both count as no internet.
     */
    private fun hasInternet(cm: ConnectivityManager, n: Network?): Boolean {
        return n != null &&
            cm.getNetworkCapabilities(n)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    // Alihkan WebView lewat proxy lokal sebagai rute alternatif, sekali per sesi ujian.
    private fun tryFallbackProxy(reloadUrl: String?): Boolean {
        // Returns true only when the override was requested; the reload happens later in its
        // callback. Example: the first ERROR_CONNECT starts the proxy, and a later failure finds
        // fallbackActive set and returns false, so the error view is shown.
        if (fallbackActive || fallbackSwitching || !examLockActive) return false
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return false
        // FallbackProxy.start supplies the local port. If it throws, nothing is switched and the
        // caller shows the error.
        val port = try {
            FallbackProxy.start()
        } catch (e: Exception) { return false }
        fallbackSwitching = true
        SecurityLogger.log(SecurityEvent.PAGE_ERROR, "fallback_proxy_enabled")
        showInfo(getString(R.string.info_trying_alt_route))
        return try {
            val config = ProxyConfig.Builder()
                .addProxyRule("127.0.0.1:$port").build()
            ProxyController.getInstance().setProxyOverride(
                config,
                ContextCompat.getMainExecutor(this),
            ) {
                fallbackSwitching = false
                fallbackActive = true
                // The reload runs only if the activity is alive and the exam is still active when
                // the callback arrives.
                if (!isFinishing && !isDestroyed && examLockActive) {
                    mainFrameFailed = false
                    // reloadUrl hanya dipakai bila lolos whitelist; selain itu halaman awal.
                    val target = if (reloadUrl != null && AppConfig.isAllowed(Uri.parse(reloadUrl)))
                        // Example: a failed request for an allowed exam page reloads that page; a
                        // missing or disallowed URL reloads the start URL instead.
                        reloadUrl else AppConfig.startUrl
                    binding.errorView.visibility = View.GONE
                    binding.webView.visibility = View.VISIBLE
                    binding.webView.loadUrl(target)
                }
            }
            true
        } catch (e: Exception) {
            // If setting the override throws, the switching flag is cleared so that a later error
            // can try again.
            fallbackSwitching = false
            false
        }
    }

    // Lepas proxy override saat sesi selesai. Aman dipanggil berulang kali.
    private fun clearFallbackProxy() {
        // fallbackSwitching is cleared even when no override is active. The override is cleared
        // only once fallbackActive was set.
        fallbackSwitching = false
        if (!fallbackActive) return
        fallbackActive = false
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                ProxyController.getInstance().clearProxyOverride(
                    ContextCompat.getMainExecutor(this),
                ) {}
            }
        } catch (_: Exception) {
        }
    }

    // ── Back navigation ──────────────────────────────────────────────────────

    private fun setupBackHandler() {
        // Branch order sets priority: the exit dialog and the warning panel block Back; open
        // panels close first; during an exam Back only shows a notice. Only outside an exam can it
        // go back in the WebView or exit.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    SecurityLogger.log(SecurityEvent.BACK_PRESSED)
                    when {
                        // Dialog keluar dan panel peringatan tidak bisa ditutup dengan Back.
                        exitDialogOpen -> Unit
                        // The warning panel closes only through its OK button.
                        binding.warningPanel.visibility == View.VISIBLE -> Unit
                        binding.codePanel.visibility == View.VISIBLE -> hideCodePanel()
                        binding.menuPanel.visibility == View.VISIBLE -> hidePageMenu()
                        // During an exam, Back never moves through the WebView history.
                        examLockActive -> showInfo(getString(R.string.back_blocked_during_exam))
                        binding.errorView.visibility != View.VISIBLE && binding.webView.canGoBack() ->
                            binding.webView.goBack()
                        else -> {
                            // Example: a press at 10.0 s shows the notice; a second at 11.5 s
                            // finishes, while one at 12.5 s only restarts the window.
                            val now = SystemClock.elapsedRealtime()
                            if (now - lastBackPressAt < 2000) finish() else {
                                lastBackPressAt = now
                                showInfo(getString(R.string.info_press_back_again))
                            }
                        }
                    }
                }
            },
        )
    }

    // ── WebView ──────────────────────────────────────────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // JavaScript and DOM storage are on for exam pages. File, content and form-data access,
        // multiple windows and geolocation are off.
        val wv = binding.webView
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            saveFormData = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false

            setGeolocationEnabled(false)

            // Zoom dimatikan.
            setSupportZoom(false)
            // Zoom is off in every form, and text zoom is fixed at 100 so the device font size
            // does not scale the page.
            builtInZoomControls = false
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            textZoom = 100
            loadsImagesAutomatically = true
            // Appends a fixed marker to the default user agent, which lets servers recognise
            // requests from this app.
            userAgentString = "$userAgentString Exambro/2.0"
        }
        // Autofill sistem dimatikan untuk WebView dan turunannya.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, the WebView and everything inside it are left out of system
            // autofill.
            wv.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        wv.clearFormData()
        // Consuming long clicks stops the text selection menu, and with it copy actions.
        wv.isLongClickable = false
        wv.setOnLongClickListener { true } // tahan lama tidak memunculkan menu seleksi
        wv.isHapticFeedbackEnabled = false
        wv.overScrollMode = View.OVER_SCROLL_NEVER

        // Cookie pihak pertama saja.
        CookieManager.getInstance().apply {
            // Only first-party cookies are accepted, so cookies set by third-party frames are
            // refused.
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(wv, false)
        }

        // Blokir unduhan: catat URL lalu tampilkan info.
        wv.setDownloadListener { url, _, _, _, _ ->
            SecurityLogger.log(SecurityEvent.DOWNLOAD_BLOCKED, SecurityLogger.sanitizeUrl(url))
            // The download is never started; it is only logged with a sanitized URL and a notice
            // is shown.
            showInfo(getString(R.string.info_download_blocked))
        }

        wv.webViewClient = SecureClient()
        wv.webChromeClient = SecureChromeClient()
        // Exposed as window.ExambroApp to every page this WebView loads. For that reason,
        // examFinished checks the current URL before acting.
        wv.addJavascriptInterface(ExamBridge(), "ExambroApp")
    }

    /**
     * Jembatan JS untuk halaman ujian: mengakhiri sesi bila dipanggil dari halaman
     * yang lolos whitelist.
     */
    private inner class ExamBridge {
        /**
         * The bridge method is called on a WebView worker thread, so the URL is read and the reset
         * made on the UI thread.
         */
        @JavascriptInterface
        fun examFinished() {
            runOnUiThread {
                val url = binding.webView.url
                // A null URL is parsed as an empty string, which the whitelist check is then left
                // to decide.
                if (AppConfig.isAllowed(Uri.parse(url ?: ""))) {
                    SecurityLogger.log(SecurityEvent.APP_FOREGROUNDED, "exam_finished_by_web")
                    resetToStartGate(getString(R.string.session_finished))
                }
            }
        }
    }

    /**
     * Shows progress, blocks popups and turns JS dialogs into app dialogs that are accounted for
     * in dialogOpen.
     */
    private inner class SecureChromeClient : WebChromeClient() {
        /**
         * At 70% the full-screen loading view is hidden while the thin progress bar keeps going.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            binding.progressBar.progress = newProgress
            if (newProgress >= 70) binding.loadingView.visibility = View.GONE
        }

        /**
         * Returning false means no new window is created, and the attempt is logged and announced.
         */
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            SecurityLogger.log(SecurityEvent.POPUP_BLOCKED)
            showInfo(getString(R.string.info_popup_blocked))
            return false // popup tidak dibuat sama sekali
        }

        // Dialog alert/confirm dari JS ditampilkan sebagai dialog aplikasi.
        override fun onJsAlert(
            view: WebView,
            url: String?,
            message: String?,
            result: JsResult,
        ): Boolean {
            // The dialog cannot be cancelled, so the page's script, which waits on its result,
            // always gets confirm.
            dialogOpen = true
            MaterialAlertDialogBuilder(this@MainActivity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ -> result.confirm() }
                .setOnDismissListener { dialogOpen = false; enforceImmersive() }
                .show()
            return true
        }

        /**
         * Returns confirm or cancel through the two buttons. The dialog cannot be dismissed
         * otherwise, so the result is always answered.
         */
        override fun onJsConfirm(
            view: WebView,
            url: String?,
            message: String?,
            result: JsResult,
        ): Boolean {
            dialogOpen = true
            MaterialAlertDialogBuilder(this@MainActivity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ -> result.confirm() }
                .setNegativeButton(R.string.cancel) { _, _ -> result.cancel() }
                .setOnDismissListener { dialogOpen = false; enforceImmersive() }
                .show()
            return true
        }
    }

    /**
     * Keeps navigation inside AppConfig's whitelist, pins after the first exam page and handles
     * load, SSL and renderer failures.
     */
    private inner class SecureClient : WebViewClient() {
        /**
         * Returning false lets the WebView load an allowed URL; returning true cancels a
         * disallowed one.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            val uri = request.url
            if (AppConfig.isAllowed(uri)) return false // navigasi aman, lanjutkan

            SecurityLogger.log(SecurityEvent.NAVIGATION_BLOCKED, SecurityLogger.sanitizeUrl(uri.toString()))
            showInfo(getString(R.string.info_navigation_blocked))
            return true // blokir navigasi di luar whitelist
        }

        /**
         * The progress is set to 5 so the bar shows at once, before the first progress event
         * arrives.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            updatePageMenu(url)
            binding.progressBar.apply {
                progress = 5
                visibility = View.VISIBLE
            }
            // Penjaga whitelist tambahan untuk pemuatan yang tidak melewati
            // shouldOverrideUrlLoading (mis. redirect).
            if (url != null && url != "about:blank" && !AppConfig.isAllowed(Uri.parse(url))) {
                // Stops a disallowed load, such as a redirect, that did not pass through
                // shouldOverrideUrlLoading.
                view.stopLoading()
                SecurityLogger.log(SecurityEvent.NAVIGATION_BLOCKED, SecurityLogger.sanitizeUrl(url))
                showInfo(getString(R.string.info_navigation_blocked))
            }
        }

        /**
         * Calls such as pushState change the URL without a page start or finish, so this keeps the
         * page menu in step with them.
         */
        override fun doUpdateVisitedHistory(
            view: WebView,
            url: String?,
            isReload: Boolean,
        ) {
            // Perubahan URL tanpa muat halaman (mis. pushState) juga memperbarui menu.
            updatePageMenu(url)
        }

        /**
         * Ends the loading indicators and keeps the menu in step with the final URL before pinning
         * and form hardening.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            binding.progressBar.visibility = View.GONE
            binding.loadingView.visibility = View.GONE
            updatePageMenu(url)
            // The reset's blank page has committed only now, so the exam page leaves the history
            // here, and Back at the gate takes the exit path.
            if (url == "about:blank") view.clearHistory()
            // Kiosk dipasang sekali, setelah halaman ujian pertama selesai dimuat.
            if (
                examLockActive &&
                !kioskLocked &&
                !mainFrameFailed &&
                url != null &&
                url != "about:blank" &&
                AppConfig.isAllowed(Uri.parse(url))
            ) {
                // Pins only once per session, and only on a page that loaded without a main-frame
                // error and passes the whitelist.
                applyKioskLock()
            }
            // Matikan autocomplete/autocorrect/spellcheck pada form dan input halaman.
            val js = """(function(){
                document.querySelectorAll('form').forEach(function(f){f.setAttribute('autocomplete','off');});
                document.querySelectorAll('input').forEach(function(i){
                    i.setAttribute('autocomplete','off');
                    i.setAttribute('autocapitalize','none');
                    i.setAttribute('autocorrect','off');
                    i.setAttribute('spellcheck','false');
                });
            })();"""
            // The script runs after each finished load, so only inputs present at that moment get
            // the attributes. Form data is cleared again afterwards.
            view.evaluateJavascript(js, null)
            view.clearFormData()
        }

        /**
         * Subresource errors are ignored. Only a main-frame error marks the page as failed.
         */
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            if (!request.isForMainFrame) return
            mainFrameFailed = true
            val code = error.errorCode
            SecurityLogger.log(SecurityEvent.PAGE_ERROR, "code=$code")
            // Untuk masalah jaringan, coba rute alternatif lewat proxy; bila dimulai,
            // halaman dimuat ulang setelah proxy aktif.
            val netProblem = code == WebViewClient.ERROR_HOST_LOOKUP ||
                code == WebViewClient.ERROR_CONNECT || code == WebViewClient.ERROR_TIMEOUT ||
                code == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                code == WebViewClient.ERROR_IO || code == WebViewClient.ERROR_PROXY_AUTHENTICATION
            // The proxy is tried only when the device is online. Offline, the code falls through
            // to the reset.
            if (netProblem && isOnline() && tryFallbackProxy(request.url?.toString())) return

            val message = when (code) {
                WebViewClient.ERROR_TIMEOUT,
                WebViewClient.ERROR_IO,
                WebViewClient.ERROR_CONNECT,
                -> {
                    if (isOnline()) getString(R.string.error_server_unreachable)
                    else getString(R.string.error_network)
                }
                WebViewClient.ERROR_HOST_LOOKUP -> getString(R.string.error_dns)
                else -> getString(R.string.error_generic)
            }
            // Appends the numeric error code to the message, for example "(kode -2)" for a failed
            // host lookup.
            val full = "$message (kode $code)"
            // Tanpa internet: kembali ke gerbang start; selain itu tampilkan error.
            if (!isOnline()) {
                // With no internet, the session is reset to the gate instead of showing an error
                // page.
                resetToStartGate(getString(R.string.error_network))
            } else {
                showError(full)
            }
        }

        /**
         * The handler parameter shadows the activity's Handler in this method. The certificate is
         * always refused through cancel and never accepted.
         */
        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError,
        ) {
            handler.cancel()
            SecurityLogger.log(SecurityEvent.SSL_ERROR, "primary=${error.primaryError}")
            // A subresource's certificate is refused without failing the page: only an error on
            // the page's own URL is the main document's.
            if (error.url != view.url) return
            // A main-document SSL error marks the page as failed, so it is not pinned, and the
            // proxy route may be tried.
            mainFrameFailed = true
            // Sertifikat ditolak; bila online, coba rute alternatif.
            if (isOnline() && tryFallbackProxy(error.url)) return
            showError(getString(R.string.error_ssl))
        }

        /**
         * Returning true tells the system the app handled the renderer loss, so the app process is
         * not killed. The WebView must not be used again.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            renderGone = true // tombol coba lagi akan membuat ulang activity
            SecurityLogger.log(SecurityEvent.RENDER_PROCESS_GONE, "crash=${detail.didCrash()}")
            showError(getString(R.string.error_generic))
            return true
        }
    }
}
