// View binding for res/layout/activity_main.xml, in the form Android's build generates it.
package id.weltazo.exambro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import id.weltazo.exambro.R;

/**
 * Holds direct references to the views of the main layout. They are looked up once by id when the
 * binding is built, so callers read fields instead of repeating findViewById.
 */
public final class ActivityMainBinding {
    /**
     * The inflated layout root. The cast in inflate requires activity_main's root to be a
     * FrameLayout.
     */
    private final FrameLayout rootView;

    public final LinearLayout appStatusBar;
    public final TextView batteryCharging;
    /**
     * The tests expect 90% here after Host.launch broadcasts a level of 45 out of a scale of 50.
     */
    public final TextView batteryPercent;
    public final Button btnCode;
    /**
     * btnCode opens codePanel, btnCodeStart submits inputCode and btnCodeCancel closes the panel,
     * which is how Host.submit and GateTest drive them.
     */
    public final Button btnCodeCancel;
    public final Button btnCodeStart;
    public final Button btnExam1;
    public final Button btnRetry;
    public final Button btnScan;
    public final Button btnWarningOk;
    public final FrameLayout codePanel;
    public final LinearLayout demoBar;
    public final TextView demoCountdown;
    public final TextView errorMessage;
    public final LinearLayout errorView;
    public final TextView infoBanner;
    /**
     * inputCode carries the field error for input that is neither a code nor a URL, as GateTest
     * checks.
     */
    public final EditText inputCode;
    /**
     * loadingView stays visible while a gate lookup runs; Host.submit idles until it is hidden.
     */
    public final FrameLayout loadingView;
    public final Button menuExit;
    public final Button menuHome;
    public final FrameLayout menuPanel;
    public final Button menuRefresh;
    public final Button pageMenu;
    public final ProgressBar progressBar;
    public final LinearLayout startGate;
    public final TextView statusClock;
    public final TextView textGateDesc;
    public final TextView textSchoolName;
    public final TextView warningCounter;
    public final TextView warningMessage;
    public final FrameLayout warningPanel;
    /**
     * webView is hidden on the gate and shown once an exam page is loaded.
     */
    public final WebView webView;

    /**
     * Every field is found in the given root without a check. findViewById returns null for an id
     * missing from the layout, so every id here must exist in activity_main.
     */
    private ActivityMainBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.appStatusBar = rootView.findViewById(R.id.appStatusBar);
        this.batteryCharging = rootView.findViewById(R.id.batteryCharging);
        this.batteryPercent = rootView.findViewById(R.id.batteryPercent);
        this.btnCode = rootView.findViewById(R.id.btnCode);
        this.btnCodeCancel = rootView.findViewById(R.id.btnCodeCancel);
        this.btnCodeStart = rootView.findViewById(R.id.btnCodeStart);
        this.btnExam1 = rootView.findViewById(R.id.btnExam1);
        this.btnRetry = rootView.findViewById(R.id.btnRetry);
        this.btnScan = rootView.findViewById(R.id.btnScan);
        this.btnWarningOk = rootView.findViewById(R.id.btnWarningOk);
        this.codePanel = rootView.findViewById(R.id.codePanel);
        this.demoBar = rootView.findViewById(R.id.demoBar);
        this.demoCountdown = rootView.findViewById(R.id.demoCountdown);
        this.errorMessage = rootView.findViewById(R.id.errorMessage);
        this.errorView = rootView.findViewById(R.id.errorView);
        this.infoBanner = rootView.findViewById(R.id.infoBanner);
        this.inputCode = rootView.findViewById(R.id.inputCode);
        this.loadingView = rootView.findViewById(R.id.loadingView);
        this.menuExit = rootView.findViewById(R.id.menuExit);
        this.menuHome = rootView.findViewById(R.id.menuHome);
        this.menuPanel = rootView.findViewById(R.id.menuPanel);
        this.menuRefresh = rootView.findViewById(R.id.menuRefresh);
        this.pageMenu = rootView.findViewById(R.id.pageMenu);
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.startGate = rootView.findViewById(R.id.startGate);
        this.statusClock = rootView.findViewById(R.id.statusClock);
        this.textGateDesc = rootView.findViewById(R.id.textGateDesc);
        this.textSchoolName = rootView.findViewById(R.id.textSchoolName);
        this.warningCounter = rootView.findViewById(R.id.warningCounter);
        this.warningMessage = rootView.findViewById(R.id.warningMessage);
        this.warningPanel = rootView.findViewById(R.id.warningPanel);
        this.webView = rootView.findViewById(R.id.webView);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // The layout is inflated without a parent and without attaching, so the caller must attach
        // getRoot itself, for example as the content view.
        View root = inflater.inflate(R.layout.activity_main, null, false);
        // The cast throws ClassCastException if the layout's root is not a FrameLayout.
        return new ActivityMainBinding((FrameLayout) root);
    }
}
