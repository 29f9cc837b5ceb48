/*
 * Computes a spectrum over a fixed set of log-spaced frequencies, starting at 16 Hz and running up
 * through the octave below 32768, by correlating a sample block with precomputed cosine and sine
 * tables. The constructor builds the frequency list, the loudness weights and the tables once for
 * a given sample rate and block size. Each transform call then maps a block of samples to one
 * clamped level per frequency.
 */
package extra.chan.audio.extrahz.utils;

import android.util.Log;

public class DTFT {
    final float PI = (float)Math.PI;

    float sampleRate, samplePeriod;
    int sampleCount, index;
    public static float[] hzArr, equalLoudnessRatioArr, notePitchArr = new float[] {
            4186.01f, 4434.92f, 4698.63f, 4978.03f, 5274.04f, 5587.65f, 5919.91f
            , 6271.93f, 6644.88f, 7040.0f, 7458.62f, 7902.13f};
    public static int hzSubDivision = 15;
    public static int[] hzMusicScaleArr = new int[] {16,32,64,128,256,512,1024,2048,4096,8192,16384,32768};

    int slotCount;

    float[][] cos, sin;
    int sampleIndex;

    public float maxdB = 30.f;

    static final float dtft_interval = 48.0f;
    static final boolean pitchOnly = true;

    public DTFT(float sampleRate, int sampleCount, int index) {
        this.sampleRate = sampleRate;
        samplePeriod = 1.0f/sampleRate;
        this.sampleCount = sampleCount;

        EqualLoudness equalLoudness = new EqualLoudness();

        // This overwrites the static subdivision count, so the 11 octaves of the scale give 11 ×
        // 30 = 330 slots. Each new instance also replaces the static hzArr and
        // equalLoudnessRatioArr.
        hzSubDivision = 30;
        this.slotCount = (hzMusicScaleArr.length-1) * hzSubDivision;
        int i = 0;
        Log.e("DTFT", "slotCount: "+slotCount);
        equalLoudnessRatioArr = new float[slotCount];
        cos = new float[slotCount][sampleCount];
        sin = new float[slotCount][sampleCount];
        hzArr = new float[slotCount];
        // Split each octave of the scale into hzSubDivision log-spaced frequencies
        for(int ii=1; ii<hzMusicScaleArr.length; ii++) {
            int from = hzMusicScaleArr[ii-1];
            int to = hzMusicScaleArr[ii];
            if(from > 0)
                from = (int) (Math.log10(from)/Math.log10(2));
            to = (int) (Math.log10(to)/Math.log10(2));

            for (int jj = 0; jj < hzSubDivision; jj++) {
                // For the octave 16 to 32 the exponents are 4 and 5, so slot jj holds 2^(4 +
                // jj/30): jj 0 gives 16 Hz and jj 15 gives about 22.6 Hz. Each octave's upper
                // bound comes from the next octave's first slot.
                hzArr[i] = (float)Math.pow(2, from + ((float)(((to-from)*jj))/hzSubDivision));
                equalLoudnessRatioArr[i] = (float)equalLoudness.getAmpRatioByFreq(hzArr[i]);
                ++i;
            }
        }

        // Each table holds slotCount × sampleCount values, so 330 slots with a 1024-sample block
        // take 337,920 floats per table.
        for(int ii=0; ii<slotCount; ii++) {
            for (sampleIndex = 0; sampleIndex < sampleCount; sampleIndex ++) {
                cos[ii][sampleIndex] = (float)Math.cos(PI*2*hzArr[ii]*samplePeriod*sampleIndex);
                sin[ii][sampleIndex] = (float)Math.sin(PI*2*hzArr[ii]*samplePeriod*sampleIndex);
            }
        }

        realArr = new float[slotCount];
        imgArr = new float[slotCount];
        tArr = new float[sampleCount];

    }

    public float[] realArr, imgArr, tArr;
    /**
     * arr must hold at least sampleCount samples. realArr and imgArr are overwritten on every
     * call, but the returned array is new each time.
     */
    public float[] transform(float[] arr) {
        for(int ii=0; ii<slotCount; ii++) {
            realArr[ii] = 0;
            imgArr[ii] = 0;
            for(int jj=0; jj<sampleCount; jj++) {
                realArr[ii] += arr[jj] * cos[ii][jj];
                imgArr[ii] += arr[jj] * sin[ii][jj];
            }

            realArr[ii] *= samplePeriod;
            // Negating the sine sum gives the e^(-jωt) kernel of the transform.
            imgArr[ii] *= -samplePeriod;
        }


        float[] rt = new float[slotCount];
        for(int ii=0; ii<slotCount; ii++) {
            // A power of 1e-6 gives -60 dB, which becomes 60 after the 120 offset.
            double dB = 120+10.0*Math.log10((realArr[ii]*realArr[ii])+(imgArr[ii]*imgArr[ii]));

            // With maxdB 30 the divisor is 90, so 60 dB maps to about 0.67 and 90 dB or more
            // reaches 1. Silence (log10 of 0) and levels below 0 dB are clamped to 0.
            rt[ii] = (float)( dB/(120-maxdB) );
            if(rt[ii] > 1) rt[ii] = 1;
            if(rt[ii] < 0) rt[ii] = 0;
            // The weight multiplies the already clamped level, using the ratio computed for this
            // slot in the constructor.
            if(isEqualLoudness) {
                rt[ii] *= equalLoudnessRatioArr[ii];
            }
        }
        return rt;
    }

    private boolean isEqualLoudness = false;
    public void setEqualLoudness(boolean isEqualLoudness) { this.isEqualLoudness = isEqualLoudness; }
    public boolean isEqualLoudness() { return this.isEqualLoudness; }

}
