package com.elnetix.music;

/**
 * Spectrum-bar DSP: a radix-2 FFT, the 32-band layout, a peak stride merge
 * and 0..255 band quantization. Pure arithmetic with no Android
 * dependencies.
 */
public final class SpectrumDsp {

    /** Bars per frame. */
    public static final int BANDS = 32;
    /** PCM samples per FFT frame. */
    public static final int FFT_SIZE = 1024;
    /** Hop size in samples. */
    public static final int HOP = 512;

    private static final int BINS = FFT_SIZE / 2;

    private static final float[] WIN = new float[FFT_SIZE];
    /** Forward-FFT twiddles e^{-i 2 pi k / FFT_SIZE}, k < BINS. */
    private static final float[] TW_R = new float[BINS];
    private static final float[] TW_I = new float[BINS];
    private static final int[] BAND_START = new int[BANDS];
    private static final int[] BAND_END = new int[BANDS];
    private static final float[] TILT = new float[BANDS];
    static {
        for (int n = 0; n < FFT_SIZE; n++) {
            // Symmetric Hann window; the end samples are weighted 0.
            WIN[n] = 0.5f - 0.5f * (float) Math.cos(2 * Math.PI * n / (FFT_SIZE - 1));
        }
        // Only the first half of the twiddles is needed: in fft(), k * stride never exceeds
        // FFT_SIZE/2 - 1.
        for (int k = 0; k < BINS; k++) {
            double ang = -2 * Math.PI * k / FFT_SIZE;
            TW_R[k] = (float) Math.cos(ang);
            TW_I[k] = (float) Math.sin(ang);
        }
        for (int i = 0; i < BANDS; i++) {
            // Same log layout as SpectrumCapture.ensureBands with 512 bins, so band 0 skips bin 0
            // (DC).
            int a = (int) Math.pow(BINS, (double) i / BANDS);
            int b = (int) Math.pow(BINS, (double) (i + 1) / BANDS);
            if (b <= a) b = a + 1;
            if (b > BINS) b = BINS;
            BAND_START[i] = a;
            BAND_END[i] = b;
            TILT[i] = 0.9f + (i / (float) BANDS) * 0.5f;   // SpectrumCapture's tilt
        }
    }

    private SpectrumDsp() {}

    /**
     * Iterative radix-2 DIT FFT, in place. Re/im must be FFT_SIZE long and
     * hold the input on entry; they hold the spectrum on exit.
     */
    public static void fft(float[] re, float[] im) {
        final int n = FFT_SIZE;
        // Bit-reversal permutation, so the butterflies below can work in place.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                float tr = re[i]; re[i] = re[j]; re[j] = tr;
                float ti = im[i]; im[i] = im[j]; im[j] = ti;
            }
        }
        // Butterfly stages of size 2, 4, ... FFT_SIZE. Each stage's twiddle index steps by n /
        // len.
        for (int len = 2; len <= n; len <<= 1) {
            int half = len >> 1, stride = n / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < half; k++) {
                    int t = k * stride;
                    float wr = TW_R[t], wi = TW_I[t];
                    int p = i + k, q = p + half;
                    float vr = re[q] * wr - im[q] * wi;
                    float vi = re[q] * wi + im[q] * wr;
                    re[q] = re[p] - vr;
                    im[q] = im[p] - vi;
                    re[p] += vr;
                    im[p] += vi;
                }
            }
        }
    }

    /** The shared analyser: windowed FFT + 32-band peak fold + square-root
     *  shaping + a slow auto-gain envelope + treble tilt, the same shaping
     *  SpectrumCapture applies to Visualizer frames. */
    public static final class Analyzer {
        private final float[] re = new float[FFT_SIZE];
        private final float[] im = new float[FFT_SIZE];
        private final float[] raw = new float[BANDS];
        private float env = 0.35f;

        public void reset() { env = 0.35f; }

        /** Reads FFT_SIZE samples from {@code buf} starting at
         *  {@code off} (zero-padded outside the buffer) and writes up to
         *  BANDS bands (0..1) into {@code out}. Returns the mean shaped
         *  band level before normalisation. */
        public float push(short[] buf, int off, float[] out) {
            int n = Math.min(out.length, BANDS);
            for (int i = 0; i < FFT_SIZE; i++) {
                int j = off + i;
                // Samples are scaled to about -1..1. Positions outside buf read as 0, so a final
                // partial frame or a negative offset is zero-padded.
                float v = (j >= 0 && j < buf.length) ? buf[j] / 32768f : 0f;
                re[i] = v * WIN[i];
                im[i] = 0f;
            }
            fft(re, im);
            float energy = 0f;
            for (int bi = 0; bi < BANDS; bi++) {
                float mag = 0f;
                for (int k = BAND_START[bi]; k < BAND_END[bi]; k++) {
                    float mg = (float) Math.sqrt((double) re[k] * re[k] + (double) im[k] * im[k]);
                    if (mg > mag) mag = mg;
                }
                // The 64 full-scale magnitude here plays the role of 110 in SpectrumCapture, for
                // float PCM input.
                float nv = (float) Math.sqrt(Math.min(1f, mag / 64f));
                raw[bi] = nv;
                energy += nv;
            }
            energy /= BANDS;
            env = env * 0.965f + energy * 0.035f;
            float norm = 0.46f / Math.max(0.1f, env);
            if (norm < 0.65f) norm = 0.65f;
            if (norm > 2.2f) norm = 2.2f;
            for (int bi = 0; bi < n; bi++) {
                float v = raw[bi] * norm * TILT[bi];
                out[bi] = v < 0f ? 0f : (v > 1f ? 1f : v);
            }
            // This is the mean before auto-gain, in the form SpectrumData.pushFft expects for
            // avgEnergy.
            return energy;
        }
    }

    /** Merges every `stride` consecutive band frames into one by taking
     *  the per-band peak. */
    public static final class StrideMerge {
        private final float[] peak = new float[BANDS];
        private final int stride;
        private int count;

        /**
         * A stride below 1 is treated as 1, which writes every frame straight through.
         */
        public StrideMerge(int stride) { this.stride = stride < 1 ? 1 : stride; }

        /** Folds `band` in; returns true when `out` now holds a finished
         *  peak frame (the accumulator resets). */
        public boolean push(float[] band, float[] out) {
            int n = Math.min(band.length, BANDS);
            for (int i = 0; i < n; i++) {
                if (band[i] > peak[i]) peak[i] = band[i];
            }
            // The accumulator starts at 0, so a value at or below 0 never raises a band's peak.
            if (++count < stride) return false;
            writePeak(out);
            return true;
        }

        /** Writes the partial merge accumulated so far as a peak frame;
         *  returns false when empty. */
        public boolean flush(float[] out) {
            // Writes nothing when no frame has been pushed since the last write.
            if (count <= 0) return false;
            writePeak(out);
            return true;
        }

        /** Copies the peak into `out` and starts a new peak at 0. */
        private void writePeak(float[] out) {
            int n = Math.min(out.length, BANDS);
            for (int i = 0; i < n; i++) {
                out[i] = peak[i];
                peak[i] = 0f;
            }
            count = 0;
        }

        /** Frames accumulated but not yet written. */
        public int pending() { return count; }
    }

    /**
     * Clamps BANDS band values to 0..1 and writes them as 0..255 bytes
     * into {@code out} starting at {@code off}.
     */
    public static void quantize(float[] bands, byte[] out, int off) {
        // bands must hold at least BANDS values, and out must have room for BANDS bytes from off.
        for (int i = 0; i < BANDS; i++) {
            float v = bands[i];
            if (v < 0f) v = 0f;
            if (v > 1f) v = 1f;
            // Example: 0.5 rounds 127.5 up to 128. Values above 127 are stored as negative bytes.
            out[off + i] = (byte) Math.round(v * 255f);
        }
    }

    /** Inverse of {@link #quantize} for one byte. */
    public static float unquantize(byte b) {
        // Masking with 0xFF undoes the sign, so 255 maps back to 1.0. The step is 1/255, about
        // 0.004.
        return (b & 0xFF) / 255f;
    }
}
