package extra.chan.audio.extrahz;

import static org.junit.Assert.assertEquals;

import extra.chan.audio.extrahz.utils.EqualLoudness;

import org.junit.Test;

/** The weighting behind Ear Balance: 1 at 1 kHz, never above 1, falling off towards the bass. */
public class EqualLoudnessTest {

    @Test
    public void theRatioFollowsTheCurveAndIsCappedAtOne() {
        EqualLoudness curve = new EqualLoudness();
        assertEquals(1.0, curve.getAmpRatioByFreq(1000), 0.001);
        assertEquals(1.0, curve.getAmpRatioByFreq(2500), 0.0);
        assertEquals(0.110, curve.getAmpRatioByFreq(100), 0.002);
        assertEquals(0.0093, curve.getAmpRatioByFreq(30), 0.0005);
        assertEquals(0.751, curve.getAmpRatioByFreq(10000), 0.005);
    }
}
