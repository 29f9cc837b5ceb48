package extra.chan.audio.extrahz.utils;

/**
 * The ear's relative sensitivity by frequency, after the A-weighting curve of IEC 61672, which
 * approximates the 40-phon equal-loudness contour.
 */
public class EqualLoudness {
    /**
     * Linear amplitude ratio, 1 at 1 kHz and capped at 1 where the curve rises above it (1 to
     * 6 kHz). For example 100 Hz gives about 0.11 (-19 dB).
     */
    public double getAmpRatioByFreq(double frequency) {
        double f2 = frequency * frequency;
        double ra = (12194.0 * 12194.0 * f2 * f2)
                / ((f2 + 20.6 * 20.6)
                * Math.sqrt((f2 + 107.7 * 107.7) * (f2 + 737.9 * 737.9))
                * (f2 + 12194.0 * 12194.0));
        // +2.00 dB sets the curve to 0 dB at 1 kHz.
        double ratio = ra * Math.pow(10, 2.0 / 20.0);
        return Math.min(1.0, ratio);
    }
}
