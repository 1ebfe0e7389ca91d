package com.elnetix.music;

import android.media.audiofx.Visualizer;
import android.util.Log;

/**
 * Live 32-band spectrum via android.media.audiofx.Visualizer on an audio
 * session. Each FFT frame is folded into SpectrumData.BANDS log-spaced
 * bands (peak magnitude per band), shaped with a square root,
 * auto-normalised against a slow energy envelope, tilted toward treble and
 * pushed to SpectrumData. Failures while attaching are swallowed so the
 * caller can fall back to the other spectrum sources.
 */
public final class SpectrumCapture {

    private static final String LOG = "SpCap";
    private final float[] bands = new float[SpectrumData.BANDS];
    private final float[] raw = new float[SpectrumData.BANDS];
    /**
     * -1 matches no real bin count, so the first frame always builds the band layout.
     */
    private int bandBins = -1;
    private final int[] bandStart = new int[SpectrumData.BANDS];
    private final int[] bandEnd = new int[SpectrumData.BANDS];

    private Visualizer vis;
    private int sessionId = -1;
    /**
     * Starting envelope; 0.46 / 0.35 gives a gain of about 1.31 until real frames move it.
     */
    private float env = 0.35f;
    private volatile boolean enabled = false;
    private boolean gotSignal = false;

    /** Frame-delivery count for the live session. Incremented on the (system-owned) listener thread. */
    private volatile int frameCount = 0;
    /** True once a frame with mean band level above 0.005 has arrived since attach(). Distinct from frameCount, which also counts silent frames. */
    private volatile boolean everSignal = false;
    /** Wall-clock of the most recent frame above that level; 0 until any arrives. */
    private volatile long lastSignalMs = 0L;
    /** Wall-clock of attach(); used to tell "still waiting" from "stopped" during PROBE_MS. */
    private volatile long attachMs = 0L;

    /**
     * Grace period after attach() during which zero frames still counts as producing.
     */
    private static final long PROBE_MS = 2200L;

    /**
     * Band i spans bins numBins^(i/32) up to numBins^((i+1)/32). With 512 bins the low bands are
     * one bin wide (band 0 is bins 1..2) and band 31 is bins 421..512. The layout is rebuilt only
     * when the bin count changes.
     */
    private void ensureBands(int numBins) {
        if (bandBins == numBins) return;
        for (int i = 0; i < SpectrumData.BANDS; i++) {
            int a = (int) Math.pow(numBins, (double) i / SpectrumData.BANDS);
            int b = (int) Math.pow(numBins, (double) (i + 1) / SpectrumData.BANDS);
            // Every band keeps at least one bin, and no band reaches past the last bin.
            if (b <= a) b = a + 1;
            if (b > numBins) b = numBins;
            bandStart[i] = a;
            bandEnd[i] = b;
        }
        bandBins = numBins;
    }

    private final Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int rate) {}

        @Override
        public void onFftDataCapture(Visualizer v, byte[] data, int rate) {
            // Frames that arrive while disabled, or that are too short, are neither counted nor
            // drawn.
            if (!enabled || data == null || data.length < 8) return;
            frameCount++;
            compute(data);
        }
    };

    /** True if attach() succeeded for the current session. Independent of {@link #enabled}. */
    public boolean isAttached() {
        return vis != null;
    }

    /** True if we're attached AND updates are being pushed. */
    public boolean isEnabled() {
        return enabled && vis != null;
    }

    /**
     * False when detached. Otherwise true once any frame has arrived, or while still inside
     * PROBE_MS of attach() with no frame yet.
     */
    public boolean isProducing() {
        if (vis == null) return false;
        if (frameCount > 0) return true;
        return System.currentTimeMillis() - attachMs < PROBE_MS;
    }

    public int getFrameCount() { return frameCount; }

    /** True once a frame with real signal has been delivered in this session. Use this to tell "visualizer is alive but no music" from "visualizer is broken". */
    public boolean hasEverSignal() { return everSignal; }

    /**
     * Detaches any previous Visualizer, then attaches a new one to the given
     * audio session. Returns false for a non-positive session id or when the
     * Visualizer cannot be created or configured.
     */
    public synchronized boolean attach(int sid) {
        // Detaching first means at most one Visualizer is held, and the old session's feed is
        // cleared.
        detach();
        if (sid <= 0) return false;
        Visualizer v = null;
        try {
            v = new Visualizer(sid);
            int csRange[] = Visualizer.getCaptureSizeRange();
            // Capture size: the device maximum clamped to 256..1024, or 512
            // when the range is unknown.
            int target = 512;
            if (csRange != null && csRange.length >= 2) {
                target = Math.min(1024, Math.max(256, csRange[1]));
            }
            v.setCaptureSize(target);
            int max = Visualizer.getMaxCaptureRate();
            // Capture rate is in millihertz: half the device maximum, but never below 5000, which
            // is 5 frames per second.
            int rate = Math.max(5000, max / 2);
            v.setDataCaptureListener(listener, rate, false, true); // FFT only
            // The Visualizer delivers no data until it is enabled.
            v.setEnabled(true);
            // Fields are set only after every call above succeeded, so a throw leaves vis null and
            // nothing half-attached.
            vis = v;
            sessionId = sid;
            env = 0.35f;
            enabled = true;
            gotSignal = false;
            frameCount = 0;
            everSignal = false;
            lastSignalMs = 0L;
            attachMs = System.currentTimeMillis();
            Log.i(LOG, "Visualizer attached, session=" + sid + " captureSize=" + target + " rate=" + rate);
            return true;
        } catch (Throwable t) {
            Log.w(LOG, "Visualizer attach failed: " + t);
            // Release the instance created before the failure so the audio session is not left
            // holding it.
            if (v != null) try { v.release(); } catch (Throwable ignored) {}
            vis = null;
            enabled = false;
            SpectrumData.clearReal();
            return false;
        }
    }

    public synchronized void setEnabled(boolean on) {
        // enabled can never be true without a Visualizer.
        enabled = on && vis != null;
        if (vis != null) {
            try { vis.setEnabled(enabled); } catch (Throwable ignored) {}
        }
        if (!enabled) SpectrumData.clearReal();
    }

    public synchronized void detach() {
        enabled = false;
        Visualizer v = vis;
        vis = null;
        sessionId = -1;
        frameCount = 0;
        everSignal = false;
        if (v != null) {
            try { v.setEnabled(false); } catch (Throwable ignored) {}
            try { v.release(); } catch (Throwable ignored) {}
        }
        SpectrumData.clearReal();
    }

    /** data: [0] DC real, [1] Re(Nyquist), then (re, im) per bin. */
    private void compute(byte[] d) {
        int numBins = d.length / 2;
        // Fewer bins than bands would collapse the band layout, so such frames are dropped.
        if (numBins < SpectrumData.BANDS) return;
        ensureBands(numBins);
        float energy = 0f;
        for (int band = 0; band < SpectrumData.BANDS; band++) {
            int a = bandStart[band], b = bandEnd[band];
            float mag = 0f;
            // Bin k reads bytes 2k and 2k+1. Band 0 starts at bin 1, so bytes 0 and 1 are never
            // read.
            for (int k = a; k < b; k++) {
                int idx = k * 2;
                float re = d[idx];
                float im = d[idx + 1];
                float mg = (float) Math.sqrt(re * re + im * im);
                if (mg > mag) mag = mg;
            }
            // log-style shaping so quiet bands still carry motion
            float nv = (float) Math.sqrt(Math.min(1f, mag / 110f));
            // Magnitudes of 110 or more saturate at 1; for example 27.5 gives sqrt(0.25) = 0.5.
            raw[band] = nv;
            energy += nv;
        }
        energy /= SpectrumData.BANDS;
        // Slow envelope: each frame moves it 3.5% toward the frame's mean level.
        env = env * 0.965f + energy * 0.035f;
        // Gain pulls the envelope toward 0.46. Envelope 0.23 gives 2.0; below about 0.21 the gain
        // clamps to 2.2, and above about 0.71 it clamps to 0.65.
        float norm = (0.46f / Math.max(0.1f, env));
        if (norm < 0.65f) norm = 0.65f;
        if (norm > 2.2f) norm = 2.2f;

        // A frame with real signal arrived.
        if (energy > 0.005f) {
            lastSignalMs = System.currentTimeMillis();
            everSignal = true;
            if (!gotSignal) {
                gotSignal = true;
                Log.i(LOG, "first non-zero FFT frame, avg=" + energy);
            }
        }

        for (int bi = 0; bi < SpectrumData.BANDS; bi++) {
            // slight tilt toward treble
            float tilt = 0.9f + (bi / (float) SpectrumData.BANDS) * 0.5f;
            // Tilt runs from 0.9 at band 0 to about 1.38 at band 31.
            float v = raw[bi] * norm * tilt;
            bands[bi] = v < 0f ? 0f : (v > 1f ? 1f : v);
        }
        SpectrumData.pushFft(bands, energy);
    }

    public int getSessionId() { return sessionId; }
}
