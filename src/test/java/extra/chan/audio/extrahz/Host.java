package extra.chan.audio.extrahz;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import extra.chan.audio.extrahz.extend.BarChartView;
import extra.chan.audio.extrahz.screen.ScreenHome;
import extra.chan.audio.extrahz.utils.DTFT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of Android's host that Robolectric leaves out, for the start and the tests: launching
 * Main and following its intent to ScreenHome, answering the RECORD_AUDIO request as the user
 * would, delivering startService to BgService's onStartCommand and its binder to bindService, and
 * running the main looper while the capture threads work in real time. The OpenSL ES stand-in's
 * microphone is the file named by EXTRAHZ_MIC.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<BgService> service = Robolectric.buildService(BgService.class).create();
    public final ActivityController<ScreenHome> home;
    private int startId = 0;

    /**
     * Launches Main as the launcher does and opens the ScreenHome it starts. RECORD_AUDIO is asked
     * for and granted or refused on the dialog; a refused screen is left where it closes, a
     * granted one once capture is ready or has failed.
     */
    public static Host launch(boolean grant) {
        return new Host(grant);
    }

    private Host(boolean grant) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BgService.class), service.get().onBind(null));
        Robolectric.buildActivity(Main.class).setup();
        shadowOf(getMainLooper()).idle();
        home = Robolectric.buildActivity(ScreenHome.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(home.get()).getLastRequestedPermission();
        if (request != null) {
            // The permission dialog covers the screen, so it is paused until the answer.
            home.pause();
            if (grant) {
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            }
            home.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            if (!home.get().isFinishing()) {
                home.resume();
            }
        }
        if (!home.get().isFinishing()) {
            deliverStartedServices();
            waitFor(() -> {
                BgService bgService = screen().bgService;
                return bgService != null && (bgService.getState() == BgService.STATE_READY
                        || bgService.getState() == BgService.STATE_ERROR);
            });
        }
    }

    /** Android runs onStartCommand for each startService. */
    public void deliverStartedServices() {
        while (shadowOf(app).getNextStartedService() != null) {
            service.startCommand(0, ++startId);
        }
    }

    public void pause() {
        home.pause();
        idle();
    }

    public void resume() {
        home.resume();
        deliverStartedServices();
        idle();
    }

    public void close() {
        if (!home.get().isDestroyed()) {
            home.pause().stop().destroy();
        }
    }

    /** Runs the main looper for a few frames of its own clock. */
    public void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets real time pass for the capture threads, running the main looper meanwhile. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs until the condition holds, for ten seconds at most. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(20);
        }
        return true;
    }

    public ScreenHome screen() {
        return home.get();
    }

    public BarChartView chart() {
        return ReflectionHelpers.getField(screen(), "barChart");
    }

    /** The heights of the chart's bars, as last set. */
    public float[] bars() {
        Object barsView = ReflectionHelpers.getField(chart(), "bView");
        return ReflectionHelpers.getField(barsView, "dataArr");
    }

    /** Capture has replaced the placeholder bars with one bar per frequency. */
    public boolean flowing() {
        return bars().length == DTFT.hzArr.length;
    }

    /** The index of the highest bar. */
    public int highestBar() {
        float[] bars = bars();
        int highest = 0;
        for (int i = 0; i < bars.length; i++) {
            if (bars[i] > bars[highest]) {
                highest = i;
            }
        }
        return highest;
    }

    /** Every TextView on the screen with text, in drawing order. */
    public List<TextView> labels() {
        List<TextView> found = new ArrayList<>();
        collect(screen().getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The topmost label with this text. */
    public TextView label(String text) {
        TextView found = null;
        for (TextView view : labels()) {
            if (view.getText().toString().equals(text)) {
                found = view;
            }
        }
        if (found == null) {
            throw new AssertionError("no label " + text);
        }
        return found;
    }

    public void tap(String text) {
        label(text).performClick();
        idle();
    }

    /** A finger put down on the view at (x0, y0), moved to (x1, y1) and lifted. */
    public void drag(View view, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** One second of a sine tone at half scale, as 16-bit little-endian mono PCM at 48 kHz. */
    public static void microphone(double hz) throws IOException {
        byte[] pcm = new byte[48000 * 2];
        for (int i = 0; i < 48000; i++) {
            short sample = (short) (16384 * Math.sin(2 * Math.PI * hz * i / 48000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(System.getenv("EXTRAHZ_MIC"))) {
            out.write(pcm);
        }
    }

    public static void noMicrophone() {
        new File(System.getenv("EXTRAHZ_MIC")).delete();
    }
}
