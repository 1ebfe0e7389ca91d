package com.elnetix.music;

/**
 * Shared spectrum state: playback state/position and the source the
 * spectrum bars are drawn from. {@link #render(float[], long)} fills a
 * 32-point array from, in order, (1) a fresh per-frame {@link #pushFft}
 * feed (see {@link SpectrumCapture}), (2) the analysed {@link BeatSource}
 * drawn against the playback position, or (3) a deterministic synthetic
 * groove over the playback position keyed by the track; when nothing is
 * playing it draws an idle breath instead. Wall-clock values are passed in
 * by the caller.
 */
public final class SpectrumData {

    /**
     * render() returns false when it cannot draw this position, so the synthetic groove is used
     * instead.
     */
    public interface BeatSource {
        boolean hasData();
        boolean render(float[] out, double posMs);
        void ensureCoverage(double posMs);
        double coverageMs();
        String statusText();
    }

    public static final int BANDS = 32;

    private static volatile boolean playing;
    private static volatile int positionMs;
    private static volatile int durationMs;
    /** Wall-clock when position was last set; lets us extrapolate between updates. */
    private static volatile long lastUpdateMs;
    private static volatile boolean hasState;
    private static volatile int trackKey;
    private static volatile BeatSource beat;

    /**
     * Clock origin for the idle breath, and for the groove before any playback state arrives.
     */
    private static final long EPOCH = System.currentTimeMillis();

    // ---- real FFT feed (written by SpectrumCapture) ----
    private static final float[] realBands = new float[BANDS];
    private static volatile long lastFrameMs;
    private static volatile boolean everReal;
    /** A live FFT frame wins over the analysed beat for this long; after
     *  that the other sources take over again. */
    private static final long FRAME_TTL_MS = 450;

    private SpectrumData() {}

    /** Per-band 0..1 feed, treated as carrying signal. */
    public static void pushFft(float[] bands) {
        pushFft(bands, 1f);
    }

    /**
     * {@code avgEnergy} is the mean of the shaped band levels — only a
     * frame with avgEnergy > 0.004 marks the feed as real audio, so a
     * capture session that delivers only silence stays dark.
     */
    public static void pushFft(float[] bands, float avgEnergy) {
        if (bands == null) return;
        int n = Math.min(bands.length, BANDS);
        // render() copies under the same lock, so it never sees a half-written frame.
        synchronized (realBands) {
            for (int i = 0; i < n; i++) {
                float v = bands[i];
                realBands[i] = v < 0 ? 0 : (v > 1 ? 1 : v);
            }
        }
        lastFrameMs = System.currentTimeMillis();
        // Silent frames still refresh lastFrameMs but never switch the feed on by themselves.
        if (avgEnergy > 0.004f) everReal = true;
    }

    /** True while a FFT frame arrived with actual signal recently. */
    public static boolean hasRealData() {
        // everReal stays set until clearReal(), so a feed that has gone quiet keeps winning for as
        // long as frames keep arriving within 450 ms.
        return everReal && (System.currentTimeMillis() - lastFrameMs < FRAME_TTL_MS);
    }

    /** Wipes the live feed (e.g. when capture stops). */
    public static void clearReal() {
        synchronized (realBands) {
            for (int i = 0; i < BANDS; i++) realBands[i] = 0;
        }
        everReal = false;
        lastFrameMs = 0;
    }

    /** Installs (or clears, with null) the analysed beat source for the
     *  current track. */
    public static void setBeatSource(BeatSource source) {
        beat = source;
        if (source != null) {
            // reset the extrapolation so a fresh track doesn't briefly
            // render at the previous track's position
            positionMs = 0;
            lastUpdateMs = System.currentTimeMillis();
        }
    }

    /** Removes the current track's beat source. */
    public static void clearBeatSource() {
        beat = null;
    }

    /** The beat source of the current track (or null). */
    public static BeatSource beatSource() {
        return beat;
    }

    /** Asks the current beat source to cover up to the given point. */
    public static void tickBeat(double coverageMs) {
        BeatSource b = beat;
        if (b != null) b.ensureCoverage(coverageMs);
    }

    /**
     * Publishes the current playback state. {@code trackKey} is any stable
     * per-track identifier and only seeds the synthetic source.
     */
    public static void setPlayback(boolean isPlaying, int positionMs, int durationMs, int trackKey) {
        playing = isPlaying;
        // Negative positions and durations are stored as 0.
        SpectrumData.positionMs = positionMs < 0 ? 0 : positionMs;
        SpectrumData.durationMs = durationMs < 0 ? 0 : durationMs;
        SpectrumData.trackKey = trackKey;
        lastUpdateMs = System.currentTimeMillis();
        hasState = true;
        // Pausing drops the live feed, so resuming does not briefly show stale bars.
        if (!isPlaying) clearReal();
    }

    /** Play/pause toggling without touching the position anchor. */
    public static void setPlaying(boolean isPlaying) {
        playing = isPlaying;
        if (!isPlaying) clearReal();
    }

    /** Bare position update (seek) without touching the play state. */
    public static void syncPosition(int positionMs) {
        SpectrumData.positionMs = positionMs < 0 ? 0 : positionMs;
        lastUpdateMs = System.currentTimeMillis();
        hasState = true;
    }

    public static boolean isPlaying() {
        return playing;
    }

    /** How the last {@link #render} call filled the bars: 0 = idle drift,
     *  1 = real FFT, 2 = analysed beat, 3 = synthetic groove. */
    public static final int SRC_IDLE = 0;
    public static final int SRC_FFT = 1;
    public static final int SRC_BEAT = 2;
    public static final int SRC_SYNTH = 3;

    private static volatile int lastSource;

    /** See {@link #render}'s source priority; for an on-screen hint. */
    public static int sourceMode() {
        return lastSource;
    }

    public static String sourceText() {
        switch (lastSource) {
            case SRC_FFT:
                return "真实音频 FFT（随音乐律动）";
            case SRC_BEAT: {
                BeatSource b = beat;   // single read of the volatile field
                String st = b != null ? b.statusText() : "";
                return "音频节奏分析（随音乐律动" +
                        (st.length() > 0 ? " · " + st : "") + "）";
            }
            case SRC_SYNTH:
                return "装饰律动（音频不可解析）";
            default:
                return "暂停待机呼吸";
        }
    }

    /**
     * Fills {@code out} with BANDS values in 0..1 for this frame. Source
     * priority: live FFT (when the per-frame feed is fresh) → the analysed
     * beat source (drawn against the playback position) → the synthetic
     * deterministic groove over the same clock, → an idle breath when
     * nothing is playing. {@code nowMs} is the caller's wall clock (0 or
     * less means "use the system clock"). No RNG is involved: everything
     * repeats exactly for a given trackKey.
     */
    public static void render(float[] out, long nowMs) {
        // Only the first min(out.length, BANDS) entries are written.
        if (out == null) return;
        int n = Math.min(out.length, BANDS);

        if (!playing) {
            // Idle level swings between 0.21 and 0.5 at the left edge over each 3.6 s period.
            double t = (nowMs > 0 ? nowMs : System.currentTimeMillis()) - EPOCH;
            t /= 1000.0;
            // 3.6 s breathing period
            double sw = 0.5 + 0.5 * Math.sin(6.2831853 / 3.6 * t);
            for (int i = 0; i < n; i++) {
                double col = (float) i / (n - 1);
                // Taper from 1.0 at the left edge to 0.62 at the right edge.
                double env = 1.0 - col * 0.38;
                double v = 0.5 * env * (0.42 + 0.58 * sw)
                        + 0.028 * env * Math.sin(t * 0.85 + i * 0.36);
                out[i] = (float) Math.max(0, Math.min(0.58, v));
            }
            lastSource = SRC_IDLE;
            return;
        }

        long now = nowMs > 0 ? nowMs : System.currentTimeMillis();
        // Time since the last position update, clamped at 0 in case the clock steps backward.
        long elapsed = hasState ? now - lastUpdateMs : 0L;
        if (elapsed < 0) elapsed = 0;
        // extrapolate at most 2 s past the last position update
        if (elapsed > 2000) elapsed = 2000;
        // With no playback state yet, the groove runs on time since class load.
        double posMs = hasState ? positionMs + elapsed : now - EPOCH;
        double t = posMs / 1000.0;

        // live FFT feed wins whenever it's fresh
        if (hasRealData()) {
            synchronized (realBands) {
                for (int i = 0; i < n; i++) out[i] = realBands[i];
            }
            lastSource = SRC_FFT;
            return;
        }

        // analysed beats drawn against the playback position
        BeatSource b = beat;
        if (b != null && b.render(out, posMs)) {
            lastSource = SRC_BEAT;
            return;
        }

        long seed = trackKey;
        // Both values fall in 0..1 and depend only on trackKey, so a track always gets the same
        // groove.
        float phase = frac(Math.abs(seed) * 0.0001f + 0.137f);
        float groove = frac(Math.abs(seed ^ 0x5f3759dfL) * 0.0001f + 0.731f);
        // per-track tempo of 92..128 BPM, in beats per second
        double beatsPerSec = (92 + phase * 36) / 60f;
        // Example: phase 0.5 gives 110 BPM, about 1.83 beats per second.
        double beatPos = t * beatsPerSec + groove * 0.6;
        double beatIdx = Math.floor(beatPos);
        // Four-beat bar. Even beats get a full kick and odd beats get 0.55; the snare lands on
        // beats 1 and 3.
        int step = ((int) Math.floor(beatPos)) & 3;
        // The distance into the current beat drives exponential decays. Hats fade fastest, then
        // snare, then kick.
        double kickBeat = Math.exp(-(beatPos - beatIdx) * 6)
                * (step % 2 == 0 ? 1.0 : 0.55);
        double snareBeat = (step == 1 || step == 3)
                ? Math.exp(-(beatPos - beatIdx) * 9) * 0.65 : 0;
        double hatBeat = Math.exp(-(beatPos - beatIdx) * 14) * 0.35;
        // The hat gate's period is 16 to 24 seconds, depending on groove.
        double hatGate = 0.5 + 0.5 * Math.sin(6.2831853 / (8.0 * groove + 16.0) * t);

        for (int i = 0; i < n; i++) {
            float col = (float) i / (n - 1);
            double colN = 1f - col;
            double drift = 0.5 + 0.5 * Math.sin((phase * 0.9 + 0.55) * i + seed * 0.0007);
            double swell = 0.5 + 0.5 * Math.sin(t * (3.1 + groove * 1.7) + i * 0.47);
            double kick = kickBeat * (0.16 + 0.44 * colN) * (0.55 + 0.45 * hatGate);
            double snare = snareBeat * (0.08 + 0.2 * col);
            double hat = hatBeat * (0.03 + 0.07 * col);
            double air = swell * 0.075 * (0.25 + 0.75 * col);
            double body = drift * 0.075 * (0.4 + 0.6 * colN);
            double warble = 0.05 * hatGate * colN;
            // The 0.055 floor keeps every bar slightly lit.
            double v = kick + 0.055 + snare + hat + air + body + warble;
            out[i] = (float) Math.max(0, Math.min(1.0, v));
        }
        lastSource = SRC_SYNTH;
    }

    /**
     * Fractional part in 0..1, also for negative input.
     */
    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * trackKey is left as it was.
     */
    public static void reset() {
        playing = false;
        positionMs = 0;
        durationMs = 0;
        lastUpdateMs = 0;
        hasState = false;
        beat = null;
        lastSource = SRC_IDLE;
        clearReal();
    }
}
