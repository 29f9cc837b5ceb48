/*
 * Shows a live frequency bar chart of microphone audio, with a side panel of controls, once
 * consent, ads and the microphone permission are settled. The consent callback runs prepare(),
 * which asks for RECORD_AUDIO if needed. Then the same steps run in a fixed order: start and bind
 * BgService, build the UI in init(), and start polling with loop(). Polling waits for the bound
 * service, builds dtft when the service reports STATE_NOT_INIT, and asks it to init. The service
 * listener turns each sample buffer into floats, runs dtft.transform and posts the result to
 * barChart. Lifecycle callbacks share flags such as isReady, isLoop, isServiceStarted and
 * isReinitIfStop to mute, end, unbind and later restart the service, while marker sets are loaded,
 * saved and deleted through DatabaseManager.
 */
package extra.chan.audio.extrahz.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import extra.chan.audio.extrahz.BgService;
import extra.chan.audio.extrahz.R;
import extra.chan.audio.extrahz.abstracts.ExIconButton;
import extra.chan.audio.extrahz.abstracts.ExLabel;
import extra.chan.audio.extrahz.abstracts.ExLine;
import extra.chan.audio.extrahz.abstracts.ExTitle;
import extra.chan.audio.extrahz.extend.BarChartView;
import extra.chan.audio.extrahz.extend.PopupView;
import extra.chan.audio.extrahz.utils.DTFT;
import extra.chan.audio.extrahz.utils.DatabaseManager;
import extra.chan.audio.extrahz.utils.Func;
import extra.chan.audio.extrahz.utils.ResolutionHandler;
import extra.chan.audio.extrahz.utils.Theme;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State lives in fields shared by the lifecycle callbacks, the service listener and the click
 * listeners. View changes are made on the main thread; the service callback reaches the chart only
 * through runOnUiThread.
 */
public class ScreenHome extends AppCompatActivity {

    private static final String TAG = "ScreenHome";
    /**
     * main_layout stacks its children in the order they are added: content (the current page),
     * then cover (the popup layer), then the banner that init adds last. Later children draw on
     * top, so popups cover the page and the banner covers both.
     */
    private FrameLayout main_layout, content, cover;
    /**
     * btn_play is labelled "Stop" but toggles mute; setMute paints it red while muted and grey
     * otherwise.
     */
    private ExLabel btn_play, btn_mute, equalLoudnessBtn;
    private RectButton markerBtn;
    private String currentViewId = "";
    private PageListener pageListener;
    private BarChartView barChart;
    private ProgressDialog pd;
    /**
     * Stays null until loop() sees STATE_NOT_INIT or a mode click rebuilds it; onGetBuffer and the
     * equal-loudness click do nothing while it is null.
     */
    private DTFT dtft = null;
    private Context context;
    private ImageView bg;
    private AudioManager audioManager;
    /**
     * Starts at 0 and is set in showHome from the measured width of the "Stop" text; it sizes the
     * right column, the separator and the chart width.
     */
    private int rightW = 0;
    private long startLoopTime = 0;
    /**
     * Passed to every DTFT constructor together with the service sample rate.
     */
    private int bufferSize = 1024;
    /**
     * isMute starts true. isLoop gates every poll in loop(). isLockMarker is reset to true each
     * time showHome builds the page.
     */
    private boolean isMute = true, isLoop = false, isLockMarker = true;
    private AdView adView;
    /**
     * isReady becomes true only at the end of a successful init(). isReinitIfStop makes one
     * STOPPED state reset the service instead of ending polling. onGetBuffer drops buffers while
     * isStop is true.
     */
    private boolean isReady = false, isReinitIfStop = false, isStop = false;
    // Any Chinese default (zh, zh_TW, zh_CN ...) becomes Locale.CHINESE, which the messages are
    // chosen by.
    private Locale locale = Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()) ? Locale.CHINESE : Locale.getDefault();
    /**
     * Created and acquired in onResume, then released and nulled in onPause, so each resume gets a
     * new partial wake lock.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Static, so the two fonts are loaded from assets once per process by the first init() and
     * reused by later activity instances.
     */
    public static Typeface defaultFont, iconFont;

    /**
     * Non-null from onServiceConnected until onPause drops it; loop() and onResume choose their
     * branch by this reference.
     */
    public BgService bgService = null;
    /**
     * Set before the start attempt, so it stays true even when startService or bindService throws.
     * onPause and onDestroy clear it.
     */
    private boolean isServiceStarted = false;
    /**
     * The same connection object is used by bindService and by both unbindService calls, so
     * unbinding matches the binding it made.
     */
    private ServiceConnection connc = new ServiceConnection() {
        // Keeps the local service object and installs the buffer listener. Until this runs, loop()
        // keeps waiting with bgService null.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.e("Main", "onServiceConnected");
            bgService = ((BgService.LocalBinder) service).getService();
            bgService.setListener(new BgService.Listener() {
                @Override
                public void onGetBuffer(short[] buffer) {
                    if (dtft != null && !isStop) {
                        final float[] audioBuffer = new float[buffer.length];
                        for (int k = 0; k < buffer.length; k++) {
                            audioBuffer[k] = buffer[k] / (float) Short.MAX_VALUE;
                        }
                        // The final result is captured by the posted Runnable, which draws it when
                        // the main thread runs that Runnable.
                        final float[] fftBuffer = dtft.transform(audioBuffer);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                barChart.setBarData(fftBuffer);
                            }
                        });
                    }
                }
            });
        }

        // Leaves bgService unchanged; only onPause clears the reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    int paddingW = 0;
    int paddingH = 0;
    /**
     * Set by pageListener.onShowPage to the last page id it was asked for.
     */
    int page_id = 0;
    private double volLv = 0.0;

    /**
     * Code 1001 matches the request made in prepare(). When the permission is granted, it runs the
     * same start steps prepare() runs on its granted branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1001: {// If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startBgService();
                    init();
                    isLoop = true;
                    loop();
                } else { // close the app if permission is not granted
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Renews screen metrics, loads the fonts once, creates the loading dialog, adds one banner and
     * creates pageListener. Then it sets isReady and builds the home page. If creating or loading
     * the banner throws, it shows a toast and returns with isReady false, so no listener or page
     * is built and onResume starts nothing.
     */
    private void init() {
        // Must run before showHome, which sizes every view from ResolutionHandler's viewport and
        // padding values.
        ResolutionHandler.renew(context, getWindowManager());
        if (defaultFont == null) {
            defaultFont = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        }
        if (iconFont == null) {
            iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        }
        // A new dialog is created on every init(), replacing the one pageListener used before.
        pd = new ProgressDialog(context);
        try {
            // The null check keeps repeated init() calls from adding a second banner; only
            // onDestroy clears adView.
            if (adView == null) {
                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                adParams.gravity = Gravity.CENTER_HORIZONTAL;

                adView = new AdView(context);
                adView.setLayoutParams(adParams);
                adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
                adView.setAdSize(AdSize.BANNER);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // Added after content and cover, so the banner draws above both layers.
                main_layout.addView(adView);
            }
        } catch (Exception e) {
            // Marks the activity not ready, so onResume skips its restart branches.
            isReady = false;
            e.printStackTrace();
            if (locale == Locale.CHINESE) {
                Toast.makeText(context, "初始化程序失敗", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Fail to initialize", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // onShowPage clears content, records the id, closes any loading dialog and builds the home
        // page. Any other id is redirected to PAGE_HOME. onLoading shows the dialog only if
        // onLoaded has not come within 100 ms.
        pageListener = new PageListener() {
            // 1 between onLoading and onLoaded, 0 otherwise. The delayed check reads it, so a load
            // that finishes within 100 ms never shows the dialog.
            private int onLoadState = 0;

            @Override
            public void onShowPage(int page_id, JSONObject args) {
                content.removeAllViews();
                ScreenHome.this.page_id = page_id;

                pageListener.onLoaded();
                try {
                    if (page_id == PAGE_HOME) {
                        showHome();
                    } else {
                        Log.e("onShowPage", "DEFAULT");
                        // An unknown id re-enters with PAGE_HOME; for example onShowPage(5, args)
                        // becomes onShowPage(1, args). That call takes the home branch, so the
                        // recursion is one level deep.
                        pageListener.onShowPage(PAGE_HOME, args);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.gc();
            }

            @Override
            public void onLoading(final String title) {
                onLoadState = 1;

                // Posting through main_layout runs the check on the main thread after 100 ms.
                main_layout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (onLoadState == 1) {
                            pd.setTitle(title);
                            pd.show();
                        }
                    }
                }, 100);
            }

            @Override
            public void onLoaded() {
                onLoadState = 0;

                pd.dismiss();
            }
        };
        isReady = true;
        // Builds the home page directly, without going through pageListener, in place of the
        // page an earlier init() built.
        content.removeAllViews();
        showHome();
    }

    /**
     * Sets up the window and the two layers, then starts the consent flow. The service, the page
     * and polling are started only from prepare() or from onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Views and toasts are built on the application context; the AlertDialogs use
        // ScreenHome.this, since they need an activity window.
        context = getApplicationContext();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        main_layout = findViewById(R.id.main_layout);
        main_layout.setBackgroundColor(0xff333333);
        // content is added before cover, so popups placed in cover overlay the page.
        content = getContentLayout();
        main_layout.addView(content);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        cover = new FrameLayout(context);

        main_layout.addView(cover, params);

        // prepare() runs only after consent info is updated and ads may be requested. If consent
        // gathering fails it never runs from here. onResume has its own start path guarded by
        // isServiceStarted.
        ConsentRequestParameters params2 = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Kept in a field so the form callback can ask canRequestAds after the form closes.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params2,
                () -> {
                    // Runs after the consent info update succeeds. It shows the form only if one
                    // is needed, then calls back with an error or null.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAdError -> {
                                if (loadAdError != null) {
                                    Log.w(TAG, String.format("%s: %s", loadAdError.getErrorCode(), loadAdError.getMessage()));
                                }

                                // Consent has been gathered.
                                if (consentInformation.canRequestAds()) {
                                    // Runs whether or not loading the form reported an error, as
                                    // long as ads may be requested.
                                    prepare();
                                }
                            });
                },
                formError ->
                        // Consent gathering failed.
                        Log.w(TAG, String.format("%s: %s", formError.getErrorCode(), formError.getMessage())));
    }

    private ConsentInformation consentInformation;

    /**
     * Initializes the ads SDK, then asks for the microphone if it is not granted. The answer
     * arrives in onRequestPermissionsResult with code 1001. If it is already granted, it starts at
     * once. The service must start before loop() polls for the binding, and init() must run first
     * because loop() updates equalLoudnessBtn, which showHome creates.
     */
    private void prepare() {
        MobileAds.initialize(context);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
        } else {
            startBgService();
            init();
            isLoop = true;
            loop();
        }
    }

    /**
     * startService keeps the service running apart from the binding. bindService with
     * BIND_AUTO_CREATE creates it if needed and reports the binder later through connc, so
     * bgService is still null when this returns.
     */
    private void startBgService() {
        Log.e(TAG, "startBgService");
        isServiceStarted = true;
        try {
            startService(new Intent(context, BgService.class));
            bindService(new Intent(context, BgService.class), connc, BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
            if (locale == Locale.CHINESE) {
                Toast.makeText(context, "初始化音訊裝置失敗", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Fail to initialize audio components", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Polls the service state from the main thread. Every branch that calls loop() again schedules
     * the next check after loopDelay. ERROR and STOPPED set isLoop to false, so polling ends in
     * both, unless STOPPED comes with isReinitIfStop, which resets the service and polls on.
     * Nothing runs while isLoop is false.
     */
    private void loop() {
        // Each call posts one check; the branches below decide whether to post the next one.
        if (isLoop) {
            // The delay is read when the check is posted: 50 ms until the first STATE_READY, then
            // 10 ms from then on, since nothing restores 50.
            main_layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bgService != null) {
                        if (bgService.getState() == BgService.STATE_NOT_INIT) {
                            Log.e("loop", "BgService.STATE_NOT_INIT");

                            // Mode 0 matches musicScaleArr, which showHome sets on the chart;
                            // onClick_modeBtn uses the same mapping.
                            dtft = new DTFT(bgService.sample_rate, bufferSize, 0);
                            // If reading the stored preference throws, dtft keeps its own default,
                            // and the button below shows that value.
                            DatabaseManager db = new DatabaseManager(context);
                            try {
                                dtft.setEqualLoudness(db.isEqualLoudness());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            db.close();
                            equalLoudnessBtn.setOn(dtft.isEqualLoudness());

                            // After asking the service to init, polling continues until the state
                            // changes.
                            bgService.init();
                            loop();
                        } else if (bgService.getState() == BgService.STATE_NOT_CREATED) {
                            Log.e("loop", "BgService.STATE_NOT_CREATED");

                            loop();
                        } else if (bgService.getState() == BgService.STATE_READY) {
                            // While ready, polling continues every 10 ms; the try only guards the
                            // posting of the next check.
                            loopDelay = 10;

                            try {
                                loop();
                            } catch (Exception e) {
                                e.printStackTrace();
                                isLoop = false;
                            }
                        } else if (bgService.getState() == BgService.STATE_ERROR) {
                            Log.e("loop", "BgService.STATE_ERROR");
                            // Cleared first so no further check is posted; the dialog's OK button
                            // then finishes the activity.
                            isLoop = false;

                            // This check already runs on the main thread, so runOnUiThread runs
                            // the dialog code at once.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String title, content;
                                        if (locale == Locale.CHINESE) {
                                            title = "初始化程序失敗";
                                            content = "請檢查是否麥克風被其他程式佔用";
                                        } else {
                                            title = "Fail to initialize";
                                            content = "Please check whether microphone is used by another app";
                                        }
                                        new AlertDialog.Builder(ScreenHome.this)
                                                .setTitle(title)
                                                .setMessage(content)
                                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                }).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else if (bgService.getState() == BgService.STATE_STOPPED) {
                            Log.e("loop", "BgService.STATE_STOPPED");

                            // One-shot: cleared before the reset, so a later STOPPED state ends
                            // polling unless onResume arms the flag again.
                            if (isReinitIfStop) {
                                isReinitIfStop = false;
                                bgService.reset();
                                loop();
                            } else {
                                isLoop = false;
                            }
                        }
                    } else {
                        // The sleep runs on the main thread before the next post, so while unbound
                        // the checks come about 500 ms plus loopDelay apart (550 ms before the
                        // first READY).
                        Log.e("loop", "BgService == null");
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        loop();
                    }
                }
            }, loopDelay);
        }
    }

    /**
     * The delay used by loop(): 50 ms at first, 10 ms once the service has reported STATE_READY.
     */
    private long loopDelay = 50;

    /**
     * Takes a new wake lock, resumes the banner, and, if init() has succeeded, restarts the
     * service or polling depending on how the service was left.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; the class name
            // serves as its tag.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
            wakeLock.acquire();
        }

        if (adView != null) {
            adView.resume();
        }

        // isReady is false until prepare() has run init() (consent and the microphone permission
        // settled), and after init() failed to add the ad view. In those cases resuming starts
        // nothing.
        if (isReady) {
            // If bgService is null because onPause dropped it, isServiceStarted is false too, so
            // the full start runs again, including init(), which rebuilds the home page. If the
            // service was started but is not yet bound, nothing is done here.
            if (bgService == null) {
                if (!isServiceStarted) {
                    startBgService();
                    init();
                    isLoop = true;
                    loop();
                }
            } else if (bgService != null && (bgService.getState() == BgService.STATE_NOT_INIT || bgService.getState() == BgService.STATE_STOPPED)) {
                // A bound service that is uninitialized or stopped is reset and polled again.
                bgService.reset();
                isLoop = true;
                loop();
            } else if (!isLoop) {
                // Polling is restarted and the flag armed; the flag is set after loop() only posts
                // the check, so the check sees it.
                isLoop = true;
                loop();
                isReinitIfStop = true;
            }
        }
    }

    /**
     * Releases the wake lock, pauses the banner, mutes and ends the service, unbinds and clears
     * isServiceStarted, so the next onResume can start everything again.
     */
    @Override
    public void onPause() {
        Log.e(TAG, "onPause");

        if (adView != null) {
            adView.pause();
        }

        // Nulled so onResume creates and acquires a new lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        // Mutes first so the service is silenced before end(). The connection is unbound and the
        // reference dropped, so the next onResume binds again and gets a new callback.
        if (bgService != null) {
            setMute(true);
            bgService.end();
            bgService = null;
        }
        // Unbinding a connection that is not bound throws IllegalArgumentException, for example
        // when consent never led to startBgService; the catch absorbs it.
        try {
            unbindService(connc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        isServiceStarted = false;
        super.onPause();
    }

    /**
     * Stops polling, clears all views, destroys the banner and unbinds once more. If onPause
     * already unbound, that second unbind throws and is caught.
     */
    @Override
    public void onDestroy() {
        Log.e("Life-Cycle", "onDestroy");
        currentViewId = "";
        // With isLoop false, a check that is already posted runs once more but posts nothing
        // further.
        isLoop = false;
        main_layout.removeAllViews();
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        isServiceStarted = false;
        try {
            unbindService(connc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Page switch and loading-dialog callbacks; init() supplies the single implementation.
     */
    public interface PageListener {
        void onShowPage(int page_id, JSONObject args);

        void onLoading(String title);

        void onLoaded();
    }

    /**
     * A frame that fills its parent; it becomes content and holds the current page.
     */
    private FrameLayout getContentLayout() {
        FrameLayout content = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        content.setLayoutParams(params);
        return content;
    }

    /**
     * Page id 1, the only id onShowPage builds directly.
     */
    public static int PAGE_HOME = 1;

    /**
     * Builds a right column of fixed rightW squares beside a 1 px separator and the chart. For
     * example, with a viewport width of 1000 and rightW of 80, the chart spans x 0–919, the
     * separator is at 920 and the column covers 921–999.
     */
    private void showHome() {
        DatabaseManager db = new DatabaseManager(context);
        try {
            // This 15% width is overwritten below once the "Stop" text is measured.
            rightW = ResolutionHandler.getWByPercentage(0.15f);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ResolutionHandler.getViewPortH());
            LinearLayout rightView = new LinearLayout(context);
            rightView.setOrientation(LinearLayout.VERTICAL);
            rightView.setBackgroundColor(0xff282828);

            btn_play = new ExLabel(context, "Stop");
            btn_play.setColor(0xffffffff, 0xffff0000);
            btn_play.setOnClickListener(onClick_stopBtn);
            btn_play.setPadding(0, 0, 0, 0);
            btn_play.setGravity(Gravity.CENTER);
            Rect bounds = new Rect();
            Paint textPaint = btn_play.getPaint();
            String text = btn_play.getText().toString();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // For example, text 60 px wide with a padding of 10 gives rightW 80: 80×80 play and
            // balance buttons and an 80×160 marker panel.
            rightW = bounds.width() + ResolutionHandler.getPaddingW() * 2;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rightW, rightW);
            rightView.addView(btn_play, params);

            equalLoudnessBtn = new ExLabel(context, "Ear\nBalance");
            equalLoudnessBtn.setColor(0xffffffff, 0xff666666);
            equalLoudnessBtn.setOnClickListener(onClick_equalLoudnessBtn);
            equalLoudnessBtn.setPadding(0, 0, 0, 0);
            equalLoudnessBtn.setGravity(Gravity.CENTER);
            params = new LinearLayout.LayoutParams(rightW, rightW);
            rightView.addView(equalLoudnessBtn, params);

            markerBtn = new RectButton(context, rightW, rightW * 2);
            params = new LinearLayout.LayoutParams(rightW, rightW * 2);
            rightView.addView(markerBtn, params);

            // The column starts 1 px right of the separator and is 1 px narrower than rightW, so
            // the two together fill exactly rightW.
            rightView.setX(ResolutionHandler.getViewPortW() - rightW + 1);
            params2.width = rightW - 1;
            content.addView(rightView, params2);

            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(1, ResolutionHandler.getViewPortH());
            ExLine separator = new ExLine(context);
            separator.setBackgroundColor(0xFF666666);
            content.addView(separator, params3);
            separator.setX(ResolutionHandler.getViewPortW() - rightW);

            // Nine levels in 10 dB steps from -40 to -120, followed by the unit label, passed to
            // the chart's constructor.
            String[] hLabels = new String[]{
                    "-40",
                    "-50",
                    "-60",
                    "-70",
                    "-80",
                    "-90",
                    "-100",
                    "-110",
                    "-120",
                    "dB/Hz"
            };
            FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(ResolutionHandler.getViewPortW() - rightW, ResolutionHandler.getViewPortH());
            barChart = new BarChartView(context, ResolutionHandler.getViewPortW() - rightW, ResolutionHandler.getViewPortH(), hLabels);
            // Placeholder bars, shown until the first transformed buffer replaces them.
            barChart.setBarData(new float[]{0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 1f, 0.9f, 0.01f});
            content.addView(barChart, params4);
            if (barChart != null) {
                // Music labels match the mode 0 dtft that loop() creates.
                barChart.setWScale(musicScaleArr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        // Every rebuild starts locked and syncs the panel icon and the chart to the same state.
        isLockMarker = true;
        markerBtn.setLockMarker(isLockMarker);
        barChart.setLockMarker(isLockMarker);
    }

    /**
     * Eleven octave labels, each double the previous, from 16 Hz to 16 kHz; chosen for mode 0.
     */
    String[] musicScaleArr = new String[]{
            "16",
            "32",
            "64",
            "128",
            "256",
            "512",
            "1k",
            "2k",
            "4k",
            "8k",
            "16k",
    };
    /**
     * Half-octave steps, each about ×1.414 (64, 90.5, 128 … 724, 1024), ending at 2k; chosen for
     * any mode other than 0.
     */
    String[] speechScaleArr = new String[]{
            "64",
            "90",
            "128",
            "181",
            "256",
            "362",
            "512",
            "724",
            "1k",
            "2k",
    };

    /**
     * Stores the flag, forwards it to the service when bound and recolors btn_play when it exists.
     * Either may still be null, as both are checked.
     */
    private void setMute(boolean isMute) {
        this.isMute = isMute;

        if (bgService != null) {
            bgService.setMute(isMute);
        }
        if (btn_play != null) {
            if (this.isMute) {
                btn_play.setBackgroundColor(0xffff0000);
            } else {
                btn_play.setBackgroundColor(0xff666666);
            }
        }
    }

    /**
     * Flips the field and applies it; setMute writes the same value back and pushes it to the
     * service and the button.
     */
    private View.OnClickListener onClick_stopBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isMute = !isMute;
            setMute(isMute);
        }
    };

    /**
     * Only acts once dtft exists. It flips the setting, updates the button, and stores the new
     * value so the next dtft built in loop() starts with it.
     */
    private View.OnClickListener onClick_equalLoudnessBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dtft != null) {
                dtft.setEqualLoudness(!dtft.isEqualLoudness());
                equalLoudnessBtn.setOn(dtft.isEqualLoudness());
                DatabaseManager db = new DatabaseManager(context);
                try {
                    db.setEqualLoudness(dtft.isEqualLoudness());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.close();
            }
        }
    };

    /**
     * Expects an Integer mode in the view's tag. It rebuilds dtft with that mode and reloads the
     * stored equal-loudness setting. Mode 0 picks the music labels and any other value the speech
     * labels. A non-Integer tag or an unbound service throws inside the try and is only logged.
     */
    private View.OnClickListener onClick_modeBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatabaseManager db = new DatabaseManager(context);
            try {
                int mode = (Integer) v.getTag();
                dtft = new DTFT(bgService.sample_rate, bufferSize, mode);
                dtft.setEqualLoudness(db.isEqualLoudness());
                equalLoudnessBtn.setOn(dtft.isEqualLoudness());
                if (barChart != null) {
                    barChart.setWScale(mode == 0 ? musicScaleArr : speechScaleArr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.close();
        }
    };

    /**
     * Rebuilds the marker popup in cover: a title and one row per stored set, each with a
     * clickable name and a delete button. The View argument is not read, which lets the delete
     * flow call it with null. Tapping the shadow closes the popup.
     */
    private View.OnClickListener onClick_selectMarker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cover.removeAllViews();
            JSONArray myMarkerSet = new JSONArray();
            DatabaseManager db = new DatabaseManager(context);
            try {
                // On failure the list stays the empty array created above, so "Nothing..." is
                // shown.
                myMarkerSet = db.selectMarkerSet();
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.close();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            PopupView popup = new PopupView(context, ResolutionHandler.contentW);
            popup.setBackgroundColor(0xcc000000);
            popup.addItem(new ExTitle(context, "My Marker(s)"));
            TableLayout contentL = new TableLayout(context);
            contentL.setBackgroundColor(Theme.contentBgColor);
            try {
                TableRow.LayoutParams params2 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (myMarkerSet.length() == 0) {
                    TableRow row = new TableRow(context);
                    ExLabel nothing = new ExLabel(context, "Nothing...");
                    nothing.setColor(0xffffffff, 0x00000000);
                    row.addView(nothing, params2);
                    contentL.addView(row);
                } else {
                    for (int i = 0; i < myMarkerSet.length(); i++) {
                        TableRow row = new TableRow(context);
                        JSONObject m = myMarkerSet.getJSONObject(i);
                        ExLabel markerName = new ExLabel(context, m.getString("name"));
                        markerName.setColor(0xffffffff, 0x00000000);
                        // The set's stored value travels with the label, and onClick_setMarker
                        // reads it back.
                        markerName.setData("value", m.getString("value"));
                        markerName.setOnClickListener(onClick_setMarker);
                        // The row splits contentW into a name and a square button of the text
                        // height; for example, contentW 600 and btnh 48 give 552 + 48.
                        int btnh = Func.getTextViewH(markerName);
                        markerName.setMaxWidth(ResolutionHandler.contentW - btnh);
                        row.addView(markerName, new TableRow.LayoutParams(ResolutionHandler.contentW - btnh, btnh));
                        TableRow.LayoutParams params3 = new TableRow.LayoutParams(btnh, btnh);
                        ExIconButton deleteBtn = new ExIconButton(context, ExIconButton.BTN_CROSS, onClick_deleteMarker);
                        // The database id travels on the button's tag, and the delete confirmation
                        // reads it back.
                        deleteBtn.setTag(m.getInt("id"));
                        row.addView(deleteBtn, params3);
                        contentL.addView(row);

                        TableLayout.LayoutParams params4 = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1);
                        View line3 = new View(context);
                        line3.setBackgroundColor(0xff666666);
                        contentL.addView(line3, params4);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            popup.addItem(contentL);
            popup.setListener(new PopupView.Listener() {
                @Override
                public void onClick_shadow() {
                    cover.removeAllViews();
                }
            });
            cover.addView(popup, params);
        }
    };

    /**
     * The clicked view is the name label. Its stored value goes to the chart, and the popup closes
     * only if that call does not throw.
     */
    private View.OnClickListener onClick_setMarker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ExLabel markerName = (ExLabel) v;
                barChart.setMarkerSet(markerName.getData("value"));
                cover.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Asks for confirmation. Yes deletes the set whose id is on the button's tag, then calls
     * onClick_selectMarker with null to rebuild the list. No only closes the dialog.
     */
    private View.OnClickListener onClick_deleteMarker = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ScreenHome.this);
            builder.setMessage("Are you sure?");
            builder.setTitle("Delete Marker");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        final int id = (Integer) v.getTag();
                        DatabaseManager db = new DatabaseManager(context);
                        try {
                            db.deleteMarkerSet(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        db.close();
                        // The rebuild clears cover first, so the old popup is replaced, not
                        // stacked.
                        onClick_selectMarker.onClick(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };

    /**
     * Only offered once the chart exists. It prompts for a name and saves the chart's current
     * marker set under it.
     */
    private View.OnClickListener onClick_saveMarker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (barChart != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ScreenHome.this);
                builder.setTitle("Name");
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(ResolutionHandler.getPaddingW(),
                        ResolutionHandler.getPaddingH(),
                        ResolutionHandler.getPaddingW(),
                        ResolutionHandler.getPaddingH());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText input = new EditText(context);
                layout.addView(input, params);
                builder.setView(layout);
                builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (input != null) {
                            // The builder's positive button closes the dialog after this handler
                            // either way, so an empty name shows the toast and saves nothing.
                            if (input.getText().toString().contentEquals("")) {
                                Toast.makeText(context, "Please input a name", Toast.LENGTH_LONG).show();
                            } else {
                                DatabaseManager db = new DatabaseManager(context);
                                try {
                                    db.insertMarkerSet(input.getText().toString(), barChart.getMarkerSet());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                db.close();
                                // Hides the keyboard that the EditText opened before the dialog
                                // goes away.
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                dialog.dismiss();
                            }
                        }
                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Flips the lock and keeps the panel icon and the chart in step.
     */
    private View.OnClickListener onClick_lockMarker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isLockMarker = !isLockMarker;
            markerBtn.setLockMarker(isLockMarker);
            barChart.setLockMarker(isLockMarker);
        }
    };

    /**
     * A W×H panel, built as W×2W by showHome, stacking a "Marker" header and three rows of W/2
     * each: Load, Save and Lock. In each row the icon and the label share one listener. For
     * example, with W 80 the bands start at 0, 40, 80 and 120, and each row has a 1 px line above
     * it.
     */
    class RectButton extends FrameLayout {
        private Context context;
        private int W, H;
        private ImageView lockBtn;

        public RectButton(Context context, int w, int h) {
            super(context);
            this.context = context;

            W = w;
            H = h;

            setBackgroundColor(0xffdddddd);
            int y = 0;
            // Half the width is the height of each band; paddingH is not used in the layout.
            int paddingW = W / 2;
            int paddingH = H / 2;
            // Icons take 40% of the width and the labels the rest; for example, W 80 gives a 32 px
            // icon and a 48 px label starting at x 32.
            int iconH = (int) (W * 0.4);
            // For W 80 this is (int)9.6 = 9, giving icon padding of 4 left and 9 top and bottom.
            int iconPaddingW = (int) ((W * 0.08) * 1.5);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    paddingW - 1);
            ExLabel head = new ExLabel(context, "Marker");
            head.setColor(0xff333333, 0x00000000);
            head.setPadding(0, 0, 0, 0);
            head.setGravity(Gravity.CENTER);
            addView(head, params);
            // y tracks the top of the next band; each line sits at y - 1, the bottom pixel of the
            // band above, which every band leaves free by being paddingW - 1 tall.
            y += paddingW;

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    1);
            params.topMargin = y - 1;
            ExLine line1 = new ExLine(context);
            addView(line1, params);

            params = new FrameLayout.LayoutParams(iconH, paddingW - 1);
            params.topMargin = W - paddingW;
            ImageView selectBtn = new ImageView(context);
            selectBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            selectBtn.setPadding(iconPaddingW / 2, iconPaddingW, 0, iconPaddingW);
            selectBtn.setImageResource(R.drawable.fa_toggle_down);
            selectBtn.setOnClickListener(onClick_selectMarker);
            addView(selectBtn, params);

            params = new FrameLayout.LayoutParams(W - iconH, paddingW - 1);
            params.topMargin = y;
            params.leftMargin = iconH;
            ExLabel selectLabel = new ExLabel(context, "Load");
            selectLabel.setColor(0xff333333, 0x00000000);
            selectLabel.setPadding(0, 0, 0, 0);
            selectLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            selectLabel.setTextSize(ResolutionHandler.fontsize_small);
            selectLabel.setOnClickListener(onClick_selectMarker);
            addView(selectLabel, params);

            y += paddingW;

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    1);
            params.topMargin = y - 1;
            ExLine line2 = new ExLine(context);
            addView(line2, params);

            params = new FrameLayout.LayoutParams(iconH, paddingW - 1);
            params.topMargin = y;
            ImageView saveBtn = new ImageView(context);
            saveBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            saveBtn.setPadding(iconPaddingW / 2, iconPaddingW, 0, iconPaddingW);
            saveBtn.setImageResource(R.drawable.fa_save);
            saveBtn.setOnClickListener(onClick_saveMarker);
            addView(saveBtn, params);

            params = new FrameLayout.LayoutParams(W - iconH, paddingW - 1);
            params.topMargin = y;
            params.leftMargin = iconH;
            ExLabel saveLabel = new ExLabel(context, "Save");
            saveLabel.setColor(0xff333333, 0x00000000);
            saveLabel.setPadding(0, 0, 0, 0);
            saveLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            saveLabel.setTextSize(ResolutionHandler.fontsize_small);
            saveLabel.setOnClickListener(onClick_saveMarker);
            addView(saveLabel, params);

            y += paddingW;

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    1);
            params.topMargin = y - 1;
            ExLine line3 = new ExLine(context);
            addView(line3, params);

            params = new FrameLayout.LayoutParams(iconH, paddingW - 1);
            params.topMargin = y;
            lockBtn = new ImageView(context);
            lockBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            lockBtn.setPadding(iconPaddingW / 2, iconPaddingW, 0, iconPaddingW);
            // Starts checked, matching the locked state that showHome sets right after building
            // the panel.
            lockBtn.setImageResource(R.drawable.ic_check_box);
            lockBtn.setOnClickListener(onClick_lockMarker);
            addView(lockBtn, params);

            params = new FrameLayout.LayoutParams(W - iconH, paddingW - 1);
            params.topMargin = y;
            params.leftMargin = iconH;
            ExLabel lockLabel = new ExLabel(context, "Lock");
            lockLabel.setColor(0xff333333, 0x00000000);
            lockLabel.setPadding(0, 0, 0, 0);
            lockLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            lockLabel.setTextSize(ResolutionHandler.fontsize_small);
            lockLabel.setOnClickListener(onClick_lockMarker);
            addView(lockLabel, params);
        }

        /**
         * Shows a checked box while locked and a blank outline otherwise. lockBtn is set in the
         * constructor, so this works on any built panel.
         */
        public void setLockMarker(boolean isLock) {
            if (isLock) {
                lockBtn.setImageResource(R.drawable.ic_check_box);
            } else {
                lockBtn.setImageResource(R.drawable.ic_check_box_outline_blank);
            }
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus; it does nothing when no view has
     * focus.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
