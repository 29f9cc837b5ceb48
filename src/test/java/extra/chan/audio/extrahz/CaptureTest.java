/*
 * Robolectric tests of live capture, driven through Host: a written tone file feeds the
 * microphone, the screen is launched with the permission granted, and the tests tap labels and
 * read the chart's arrays by reflection. They cover unmuting and muting with Stop, the chart's
 * peak hold, the failure dialog when the microphone file is absent, Ear Balance weighting and its
 * persistence, and how pause and resume end and restart capture. The host field is set by each
 * test's launch and closed after it.
 */
package extra.chan.audio.extrahz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import extra.chan.audio.extrahz.abstracts.ExLabel;
import extra.chan.audio.extrahz.extend.BarChartView;
import extra.chan.audio.extrahz.utils.DTFT;
import extra.chan.audio.extrahz.utils.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Capture from the microphone stand-in into the spectrum. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private Host host;

    @After
    public void close() {
        // Null when a test never launches, as in the peak-hold test, or fails before launching.
        if (host != null) {
            host.close();
        }
    }

    private boolean ready() {
        BgService service = host.screen().bgService;
        // The screen's service field is null until the service is bound and again after pause, so
        // it is checked before its state.
        return service != null && service.getState() == BgService.STATE_READY;
    }

    private int stopColor() {
        return ((ColorDrawable) host.label("Stop").getBackground()).getColor();
    }

    /** The low bars (16 to 128 Hz) summed over a dozen buffers. */
    private float lowBars() {
        float sum = 0;
        // Twelve reads 25 ms apart add several buffers together, so one frame alone does not
        // decide the comparison made with Ear Balance on.
        for (int frame = 0; frame < 12; frame++) {
            float[] bars = host.bars();
            for (int i = 0; i < 90; i++) {
                sum += bars[i];
            }
            host.run(25);
        }
        return sum;
    }

    @Test
    public void stopUnmutesTheSpectrumOfTheToneAndMutesItAgain() throws Exception {
        Host.microphone(1000);
        host = Host.launch(true);
        assertTrue(host.waitFor(this::ready));

        host.tap("Stop");
        // The first tap unmutes; this colour equals Theme.listLineColor.
        assertEquals(0xff666666, stopColor());
        assertTrue(host.waitFor(host::flowing));
        host.run(200);
        // Finds the frequency bin closest to the tone; with strict < a tie keeps the lower index.
        int nearest = 0;
        for (int i = 0; i < DTFT.hzArr.length; i++) {
            if (Math.abs(DTFT.hzArr[i] - 1000) < Math.abs(DTFT.hzArr[nearest] - 1000)) {
                nearest = i;
            }
        }
        assertEquals(nearest, host.highestBar());

        host.tap("Stop");
        // The second tap mutes again and changes the colour.
        assertEquals(0xffff0000, stopColor());
        host.run(200);
        float[] muted = host.bars();
        // While muted the chart keeps the very array it last got, so identity shows that no new
        // frame arrived in 300 ms.
        host.run(300);
        assertSame(muted, host.bars());
    }

    @Test
    public void aPeakIsHeldForAHundredLowerFramesThenFalls() {
        BarChartView chart = new BarChartView(RuntimeEnvironment.getApplication(), 400, 300, new String[]{"-40", "dB/Hz"});
        Object barsView = ReflectionHelpers.getField(chart, "bView");
        chart.setBarData(new float[]{0.8f, 0.1f});
        // A hundred frames below the peak leave it held; bar 1's peak rises to 0.2 at once,
        // because a higher value replaces the held one.
        for (int i = 0; i < 100; i++) {
            chart.setBarData(new float[]{0.4f, 0.2f});
        }
        // Read once and checked again after the next frame, so the check relies on the peaks being
        // updated in the same array.
        float[] peaks = ReflectionHelpers.getField(barsView, "dataMaxArr");
        assertEquals(0.8f, peaks[0], 0f);
        assertEquals(0.2f, peaks[1], 0f);
        chart.setBarData(new float[]{0.4f, 0.2f});
        // The 101st lower frame starts the fall, from 0.8 to 0.78.
        assertEquals(0.78f, peaks[0], 0.0001f);
    }

    @Test
    public void aMicrophoneThatCantBeOpenedShowsTheFailureAndOkCloses() {
        Host.noMicrophone();
        host = Host.launch(true);
        // Launch returns once the service reports STATE_ERROR; the dialog may appear on a later
        // looper turn, so it is waited for.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Fail to initialize", shadowOf(dialog).getTitle().toString());
        assertEquals("Please check whether microphone is used by another app", shadowOf(dialog).getMessage().toString());
        // The neutral button closes the screen, seen as isFinishing once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();
        assertTrue(host.screen().isFinishing());
    }

    @Test
    public void earBalanceWeightsTheLowBarsAndIsRestoredOnTheNextStart() throws Exception {
        Host.microphone(1000);
        host = Host.launch(true);
        assertTrue(host.waitFor(this::ready));
        host.tap("Stop");
        assertTrue(host.waitFor(host::flowing));
        host.run(100);
        // The bars with the weighting off, the baseline for the comparison below.
        float flat = lowBars();

        host.tap("Ear\nBalance");
        ExLabel earBalance = (ExLabel) host.label("Ear\nBalance");
        assertTrue(earBalance.isOn());
        assertEquals(0xff, Color.alpha(earBalance.getCurrentTextColor()));
        assertNotEquals(earBalance.getCurrentTextColor(), ((ColorDrawable) earBalance.getBackground()).getColor());
        host.run(100);
        // With the weighting on, the bars up to 128 Hz fall below half their unweighted sum.
        assertTrue(lowBars() < flat / 2);
        DatabaseManager db = new DatabaseManager(host.app);
        assertTrue(db.isEqualLoudness());
        db.close();

        // Leaving and returning to the screen restarts capture; the label is on again only if the
        // stored value is read back.
        host.pause();
        host.resume();
        assertTrue(host.waitFor(this::ready));
        assertTrue(((ExLabel) host.label("Ear\nBalance")).isOn());
    }

    @Test
    public void pauseEndsCaptureAndResumeStartsItAgain() throws Exception {
        Host.microphone(1000);
        host = Host.launch(true);
        assertTrue(host.waitFor(this::ready));
        // Kept here because pause clears the screen's field.
        BgService service = host.screen().bgService;
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        host.pause();
        assertNull(host.screen().bgService);
        // Pause unbinds and stops the service and releases the wake lock held while capture was
        // ready.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertEquals(BgService.STATE_STOPPED, service.getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        host.resume();
        assertTrue(host.waitFor(this::ready));
        // Exactly one Stop label shows that resume does not add a second set of controls.
        assertEquals(1, host.labels().stream().filter(label -> label.getText().toString().equals("Stop")).count());
        // Until Stop is tapped the chart keeps its placeholder array; capture then replaces it.
        float[] placeholder = host.bars();
        host.tap("Stop");
        assertTrue(host.waitFor(host::flowing));
        assertNotSame(placeholder, host.bars());
    }
}
