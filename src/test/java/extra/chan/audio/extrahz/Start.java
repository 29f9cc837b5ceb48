package extra.chan.audio.extrahz;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import extra.chan.audio.extrahz.utils.DTFT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (not a test): launches the app under Robolectric as its launcher would, grants the
 * microphone, taps "Stop" and prints what the home screen shows. The microphone is the file that
 * EXTRAHZ_MIC names (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        Host host = Host.launch(true);
        StringBuilder shown = new StringBuilder("Home screen:");
        for (TextView label : host.labels()) {
            shown.append(" [").append(label.getText().toString().replace('\n', ' ')).append(']');
        }
        System.out.println(shown);

        if (host.screen().bgService.getState() == BgService.STATE_ERROR) {
            host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            ShadowAlertDialog failure = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
            System.out.println("Dialog: " + failure.getTitle() + " / " + failure.getMessage());
            host.close();
            return;
        }
        host.tap("Stop");
        host.waitFor(host::flowing);
        host.run(1000);
        float[] bars = host.bars();
        int highest = host.highestBar();
        System.out.printf("Capturing: %d bars, the highest at %.1f Hz (%.2f of full height)%n",
                bars.length, DTFT.hzArr[highest], bars[highest]);
        host.close();
    }
}
