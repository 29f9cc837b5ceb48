/*
 * Tests the launch path and the home screen's layout: Main starts ScreenHome and finishes; a
 * granted launch shows the controls, the chart's axis labels and an AdView banner, and the right
 * column fits both in portrait and in a landscape configuration; a permission granted earlier is
 * not asked for again; and a refusal finishes the screen without starting the service.
 */
package extra.chan.audio.extrahz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import extra.chan.audio.extrahz.screen.ScreenHome;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launch and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void mainOpensTheHomeScreenAndFinishes() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // Idling lets posted work run before the started intent is read.
        shadowOf(getMainLooper()).idle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScreenHome.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void grantedHomeShowsTheChartTheControlsAndTheBanner() throws Exception {
        // A microphone file is needed for capture to reach STATE_READY.
        Host.microphone(1000);
        Host host = Host.launch(true);
        assertEquals(BgService.STATE_READY, host.screen().bgService.getState());
        List<String> texts = new ArrayList<>();
        for (TextView label : host.labels()) {
            texts.add(label.getText().toString());
        }
        // The right-column controls, the dB axis in steps of 10 from -40 to -120, and the octave
        // frequency labels from 16 Hz to 16 kHz.
        for (String text : new String[]{"Stop", "Ear\nBalance", "Marker", "Load", "Save", "Lock",
                "-40", "-50", "-60", "-70", "-80", "-90", "-100", "-110", "-120", "dB/Hz",
                "16", "32", "64", "128", "256", "512", "1k", "2k", "4k", "8k", "16k"}) {
            assertTrue(text, texts.contains(text));
        }
        boolean banner = false;
        ViewGroup root = host.screen().findViewById(R.id.main_layout);
        for (int i = 0; i < root.getChildCount(); i++) {
            // The banner is looked for among main_layout's direct children only.
            banner |= root.getChildAt(i) instanceof AdView;
        }
        assertTrue(banner);
        assertRightColumnFits(host);
        // The axis column width from getLeftW matches the width its first child was laid out at.
        assertEquals(host.chart().getChildAt(0).getWidth(), host.chart().getLeftW());
        host.close();

        // 800 by 400 dp at xhdpi (2 px per dp) is about 1600 by 800 px, so ResolutionHandler's
        // shorter side is about 800 px, giving right-column padding of about 40 px a side and a
        // default font of about 400 / 24 ≈ 16.7 sp.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land-xhdpi");
        host = Host.launch(true);
        assertRightColumnFits(host);
        host.close();
    }

    /**
     * Each line of each right-column label fits its view's width less its paddings, and the view
     * ends above the window's bottom.
     */
    private static void assertRightColumnFits(Host host) {
        // Layout runs on the looper, so it is idled before sizes are read.
        host.idle();
        for (String text : new String[]{"Stop", "Ear\nBalance", "Marker", "Load", "Save", "Lock"}) {
            TextView label = host.label(text);
            int room = label.getWidth() - label.getPaddingLeft() - label.getPaddingRight();
            int[] at = new int[2];
            label.getLocationInWindow(at);
            assertTrue(text + " ends at " + (at[1] + label.getHeight()),
                    at[1] + label.getHeight() <= label.getRootView().getHeight());
            // "Ear\nBalance" is checked line by line, as it takes two lines.
            for (String line : text.split("\n")) {
                assertTrue(line + " in " + label.getWidth() + " px", label.getPaint().measureText(line) <= room);
            }
        }
    }

    @Test
    public void aMicrophoneGrantedBeforeIsNotAskedFor() throws Exception {
        Host.microphone(1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host host = Host.launch(false);
        // With the permission already granted no request was made, so launch(false) never answers
        // a dialog.
        assertNull(shadowOf(host.screen()).getLastRequestedPermission());
        assertEquals(BgService.STATE_READY, host.screen().bgService.getState());
        // label throws AssertionError when no view has this text, so this asserts that Stop is
        // shown.
        host.label("Stop");
        host.close();
    }

    @Test
    public void refusedMicrophoneClosesTheScreen() {
        Host host = Host.launch(false);
        assertTrue(host.screen().isFinishing());
        // No microphone file is written here, and no service start was requested.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
