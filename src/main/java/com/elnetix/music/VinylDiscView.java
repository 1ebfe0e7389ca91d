package com.elnetix.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A vinyl record + tone arm built from layered shaders and vector geometry, all
 * colored from the current glow (cover color or skin accent). Everything scales
 * from the view size; when no cover image is set the label is drawn as a plain
 * dark fill.
 */
public class VinylDiscView extends ImageView {

    // ─── geometry, as fractions of the disc radius ───────────────────────
    private static final float R_RATIO = 0.375f;     // disc radius / smaller view side
    private static final float LABEL_RATIO = 0.555f; // label radius / disc radius
    private static final float ARC_R = 0.772f;       // groove arcs, disc radius fraction
    private static final float ARM_PIVOT_X = 1.02f;  // arm pivot / disc radius
    private static final float ARM_PIVOT_Y = -1.02f;
    private static final float ARM_LEN = 1.72f;

    // ─── motion ──────────────────────────────────────────────────────────
    // Disc rotation speed while playing (degrees per millisecond).
    private static final float SPIN_DEG_PER_MS = 0.03f;

    // The core brightens with the music: base brightness while idle, eased
    // toward the live energy while the spectrum is running.
    private static final float IDLE_PULSE = 0.26f;
    private static final float PULSE_LERP = 0.22f;

    // Glow crossfade when the cover color changes.
    private static final long COLOR_FADE_MS = 420L;

    // Cover swap transition: how long to wait for a new cover after a track
    // change, and how long the swap animation runs.
    private static final long SWAP_WAIT_MS = 900L;
    private static final long SWAP_MS = 660L;

    // After a manual play/pause toggle, trust the reported intent for a while
    // before reading the spectrum's playing state again.
    private static final long OVERRIDE_TTL_MS = 1500L;

    // Frame loop: ~30fps ticker; the clock advances by real elapsed time so the
    // motion speed doesn't depend on the actual frame rate.
    private static final long FRAME_MS = 33L;
    private static final long HIDDEN_MS = 200L; // poll slowly while the view isn't shown

    private static final int GLASS = 0xFFE9ECF2;     // cool near-white highlight
    private static final int FALLBACK = 0xFF9A7BFF;  // accent used before any skin arrives

    // ─── paints ──────────────────────────────────────────────────────────
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);   // vinyl + lights (fill)
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // artwork
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  // label edge rings (stroke)
    private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint armPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint armHeadPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // headshell / pivot drawing
    private final RectF arcOval = new RectF();
    private final RectF armHead = new RectF();
    private final RectF pivotBox = new RectF();
    private final Path armRodPath = new Path();

    // ─── scratch (allocated once, reused every frame) ────────────────────
    private final float[] bands = new float[SpectrumData.BANDS];
    private static final int RAY_BANDS = 10;           // spectrum bands averaged into the pulse

    // Stars: tiny specks scattered over and around the disc.
    // Fixed polars generated once — twinkle and a slow rotation are applied at draw time.
    private static final int STAR_COUNT = 240;
    // The light rays escaping the label.
    private static final int RAY_N = 96;
    private static final float RAY_INNER_BAND = 0.02f;
    private static final float RAY_INNER_R = 0.585f;

    private final float[] starAng = new float[STAR_COUNT];   // angle (rad)
    private final float[] starRad = new float[STAR_COUNT];   // fraction of disc radius
    private final float[] starSize = new float[STAR_COUNT];  // size factor, scaled by radius at draw
    private final float[] starPhase = new float[STAR_COUNT]; // rad

    // Dust sprinkled over the groove region, same shape as the stars but
    // smaller, dimmer and drifting more lazily.
    private static final int DUST_N = 110;
    private final float[] dustAng = new float[DUST_N];
    private final float[] dustRad = new float[DUST_N];
    private final float[] dustSize = new float[DUST_N];
    private final float[] dustPhase = new float[DUST_N];

    // The RAY_N straight tapered shafts
    private final float[] rayAng = new float[RAY_N];
    private final float[] rayHalf = new float[RAY_N];  // half-width (rad)
    private final float[] rayIn = new float[RAY_N];    // inner end (× disc radius)
    private final float[] rayOut = new float[RAY_N];   // outer end (× disc radius)
    private final Path rayPath = new Path();
    private final Path rayRingPath = new Path();

    // ─── shaders (rebuilt on size/cover/glow change) ─────────────────────
    private Bitmap cover = null;
    private BitmapShader coverShader;
    private Shader discShader;     // vinyl body, tinted by the glow color
    private Shader arcBackingShader; // band keeping the arcs legible
    private Shader rayShader;      // radial falloff of the light rays
    private Shader lightShader;    // light sweep across the disc
    // angular light / shade marks on the disc
    private Shader angleLightShader; // cool light marks
    private Shader angleShadeShader; // dark asymmetry mark
    // angular coloring along the arc circle
    private Shader arcBandShader;    // keyed brightness bands along the arc circle
    private Shader arcDyeShader;     // faint dye tint
    private int shaderGlow;

    private boolean coverTried = false;
    private int vw = 0, vh = 0;

    // ─── glow tracks the accent color ────────────────────────────────────
    // Accent used until a skin or cover arrives.
    private int glowFrom = FALLBACK;
    private int glowTo = FALLBACK;
    private int skinAccent = FALLBACK; // latest accent the host told us about
    private long fadeStart = 0;
    private boolean fading = false;

    // ─── cover swap transition ───────────────────────────────────────────
    private int outGlow = FALLBACK;
    private BitmapShader outShader = null;  // outgoing cover shader
    private long swapStart = 0;
    private boolean swapping = false;
    private boolean pendingSwap = false; // track change seen; waiting for the new cover
    private long trackChangeMs = 0;

    // ─── rotation / tonearm state ────────────────────────────────────────
    private float spinDeg = 0f;     // current disc angle
    private float outSpinDeg = 0f;  // swap: outgoing disc angle (frozen at swap start)
    private float armDeg = 0f;      // animated arm angle
    private float pulse = 0.35f;    // eased core brightness

    private long lastFrameMs = 0;
    private long clockMs = 0;       // accumulated animation clock (capped dt)
    private long starClockMs = 0;   // star/dust twinkle clock
    // Play/pause intent reported by the host; takes precedence for OVERRIDE_TTL_MS.
    private Boolean playOverride = null;
    private long playOverrideMs = 0;   // when the intent was last reported

    private boolean attached = false;
    private boolean wantRunning = true;
    private boolean ready = false; // false until init() finishes (super constructors may call overrides first)

    // The frame loop, self-posting.
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The chain ends here without reposting; syncTicker starts a new one.
            if (!wantRunning || !attached) return;
            boolean playing = isPlayingNow();
            // Not shown: skip the frame and poll slowly.
            if (!isShown()) {
                // Resetting lastFrameMs means the first visible frame uses FRAME_MS rather than
                // the whole hidden gap.
                lastFrameMs = 0;
                postDelayed(this, HIDDEN_MS);
                return;
            }
            long now = System.currentTimeMillis();
            // Cap dt so a long pause doesn't jump the clock; the first frame
            // uses a nominal frame length.
            long dt = (lastFrameMs == 0) ? FRAME_MS : (now - lastFrameMs);
            lastFrameMs = now;
            // A negative dt can occur if the wall clock is set back.
            if (dt < 0) dt = FRAME_MS;
            if (dt > 120) dt = 120;

            clockMs += dt;
            starClockMs += dt;

            // Core brightness follows the music. While playing, average the first
            // RAY_BANDS bands and ease toward that energy; while paused, decay
            // toward the idle value.
            if (playing) {
                SpectrumData.render(bands, now);
                float sum = 0;
                for (int i = 0; i < RAY_BANDS; i++) sum += bands[i];
                // Example: a band average of 0.3 gives m = 0.48, so target = 0.18 + 0.82 × 0.48 ≈
                // 0.57. Target spans 0.18..1.0.
                float m = clamp01((sum / RAY_BANDS) * 1.6f);
                float target = 0.18f + 0.82f * m;
                // The easing is per frame, not scaled by dt.
                pulse += (target - pulse) * PULSE_LERP;
                // At 0.03°/ms a full turn takes 12 s, about 1° per 33 ms frame.
                if (!swapping) spinDeg = (spinDeg + dt * SPIN_DEG_PER_MS) % 360f;
            } else {
                // Each frame closes 10% of the gap to IDLE_PULSE.
                pulse += (IDLE_PULSE - pulse) * 0.10f;
                // let the bands fade out toward silence rather than holding them
                for (int i = 0; i < bands.length; i++) bands[i] *= 0.85f;
            }

            // Ease the arm toward its play/pause angle.
            float tgt = armTarget(playing);
            // At a 33 ms frame the arm closes about 13% of the gap per frame. Since dt never
            // exceeds 120, the factor stays at or below 0.46.
            armDeg += (tgt - armDeg) * Math.min(1f, dt / 260f);

            // Retire fade flags that have elapsed.
            if (fading && now - fadeStart >= COLOR_FADE_MS) fading = false;
            // A swap starts after SWAP_WAIT_MS even if no new cover arrived, with the current cover
            // as the outgoing side.
            if (pendingSwap && now - trackChangeMs >= SWAP_WAIT_MS) onSameCover();
            if (swapping && now - swapStart >= SWAP_MS) swapping = false;

            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    // ─── construction ────────────────────────────────────────────────────
    public VinylDiscView(Context context) { super(context); init(); }
    public VinylDiscView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public VinylDiscView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(); }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        armPaint.setStyle(Paint.Style.STROKE);
        armPaint.setStrokeCap(Paint.Cap.ROUND);
        starPaint.setStyle(Paint.Style.FILL);

        // Stars: golden-angle spread with sine-hash jitter, deterministic per index.
        for (int i = 0; i < STAR_COUNT; i++) {
            starAng[i] = (float) ((i * 2.399963229728653) % (Math.PI * 2)); // golden angle
            // Stars span 0.6..1.32 × radius, so many fall outside the disc.
            starRad[i] = 0.6f + frac(Math.sin(i * 12.9898) * 43758.5453) * 0.72f;
            // Sizes span 0.35..1.9, and only those above 1.42 get a flare.
            starSize[i] = 0.35f + frac(Math.sin(i * 78.233) * 12345.6789) * 1.55f;
            starPhase[i] = (float) (frac(Math.sin(i * 3.771) * 9876.543) * Math.PI * 2);
        }

        // Dust: hashed angles within a 6°..84° sector, staying inside a band around the arcs.
        for (int i = 0; i < DUST_N; i++) {
            // Averaging two noises gives a triangular spread, so the dust bunches mid-sector.
            float angleNoise = (frac(Math.sin(i * 31.7) * 12345.6) + frac(Math.sin(i * 77.3) * 9876.5)) * 0.5f;
            float radiusNoise = frac(Math.sin(i * 12.34) * 45678.9);
            // 6°..84° is the upper-right quadrant at start, since drawDust measures from 12
            // o'clock clockwise.
            dustAng[i] = (float) Math.toRadians(angleNoise * 78f + 6f);
            // The radius stays within ARC_R ± 0.085, that is 0.687..0.857.
            dustRad[i] = ARC_R + (radiusNoise - 0.5f) * 0.17f;
            dustSize[i] = 0.25f + frac(Math.sin(i * 53.1) * 7654.3) * 1.2f;
            dustPhase[i] = (float) (frac(Math.sin(i * 9.7) * 5527.3) * Math.PI * 2);
        }

        // Ray layout: golden-angle shafts, widths and lengths jittered per index
        // so they never read as a uniform spoke wheel.
        for (int i = 0; i < RAY_N; i++) {
            rayAng[i] = (float) ((i * 2.399963229728653) % (Math.PI * 2)); // golden angle
            // Half-widths span 1.3°..2.8°.
            rayHalf[i] = (float) Math.toRadians(1.3 + frac(Math.sin(i * 91.17) * 32718.31) * 1.5);
            rayIn[i] = RAY_INNER_R;
            // Outer ends span 0.94..0.99 before scaling.
            rayOut[i] = 0.94f + frac(Math.sin(i * 61.83) * 19357.3) * 0.05f;
        }

        // The arm starts at the paused angle, so the first frames don't sweep it in.
        armDeg = armTarget(false);
        ready = true;
    }

    // Fractional part in 0..1, also for negative inputs (unlike x % 1).
    private static float frac(double x) { return (float) (x - Math.floor(x)); }

    // ─── angular shaping ─────────────────────────────────────────────────
    // Brightness weight around the disc (degrees): a sum of gaussian bumps and
    // dips on a 0.58 base, so light and shade sit at uneven angles.
    private static float angularWeight(float deg) {
        return clamp01(
                0.58f
                        + gauss(deg, 315, 30) * 0.40f
                        + gauss(deg, 145, 17) * 0.36f
                        + gauss(deg, 8, 15) * 0.20f
                        + gauss(deg, 232, 13) * 0.13f
                        - gauss(deg, 55, 17) * 0.11f
                        - gauss(deg, 195, 24) * 0.03f);
    }

    // Only the strongest parts of angularWeight, rescaled to 0..1.
    private static float angularPeak(float deg) {
        // The 0.58 base alone maps to 0.26. A weight of 0.45 maps to 0 and 0.95 maps to 1.
        return clamp01((angularWeight(deg) - 0.45f) / 0.50f);
    }

    // Luminance of the groove arcs around the disc.
    private static float arcLum(float deg) {
        return clamp01(
                0.50f
                        + gauss(deg, 322, 36) * 0.45f
                        + gauss(deg, 148, 24) * 0.54f
                        + gauss(deg, 5, 18) * 0.30f
                        + gauss(deg, 228, 22) * 0.18f
                        - gauss(deg, 55, 20) * 0.26f);
    }

    // Gaussian bump over the angular distance (wrapped to 0..180°).
    private static float gauss(float angleDeg, float centerDeg, float sigmaDeg) {
        // Example: 350° against a 5° center gives d = 345, wrapped to 15.
        float d = Math.abs(angleDeg - centerDeg);
        if (d > 180) d = 360 - d;
        double t = d / sigmaDeg;
        return (float) Math.exp(-0.5 * t * t);
    }

    // ─── public state ────────────────────────────────────────────────────

    /** Host pushes the accent on every skin change. */
    public void setSkin(int accentColor) { setSkin(accentColor, true); }

    /** @param animate ignored. */
    public void setSkin(int accentColor, boolean animate) {
        skinAccent = accentColor;
        // With a cover set, the accent is only stored, and the glow keeps the cover's color.
        if (cover == null) {
            // No cover yet: the glow simply tracks the accent.
            glowTo = accentColor;
            glowFrom = accentColor;
        }
        invalidate();
    }

    /** The color the disc is heading toward (dominant cover color when one is set,
     *  else the skin accent) — useful for tinting surrounding chrome to match. */
    public int glowColor() { return glowTo; }

    /** Play/pause intent reported by the host. For OVERRIDE_TTL_MS it takes
     *  precedence over the spectrum's playing state. */
    public void setPlaying(boolean playing) {
        // The intent wins for OVERRIDE_TTL_MS, 1.5 s; after that isPlayingNow reads the spectrum
        // again.
        playOverride = playing;
        playOverrideMs = System.currentTimeMillis();
        invalidate();
    }

    /** Track change: wait for the new cover (at most SWAP_WAIT_MS before the swap starts anyway). */
    public void notifyTrackChange() {
        pendingSwap = true;
        trackChangeMs = System.currentTimeMillis();
        invalidate();
    }

    /** The new track has the same cover: run the swap animation right away with
     *  the current cover on both sides. */
    public void onSameCover() {
        // Outside a pending swap this does nothing.
        if (!pendingSwap) return;
        long now = System.currentTimeMillis();
        outGlow = currentGlow(now);
        // The current cover becomes the outgoing side, so both layers show the same art.
        outShader = coverShader;
        startSwap(now);
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Before init() finishes, only ImageView gets the bitmap; ensureCover() later picks it up
        // from the drawable as long as no cover was set.
        if (ready) setCoverBitmap(bm);
    }

    /** Host hands us the song's cover art (already decoded). */
    public void setCoverBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        long now = System.currentTimeMillis();
        // Same cover and no swap pending or running: nothing to do.
        if (bitmap == cover && !pendingSwap && !swapping) return;
        // keep the outgoing cover + glow for the swap animation
        outGlow = currentGlow(now);
        outShader = coverShader;
        cover = bitmap;
        // Setting this stops ensureCover from replacing the cover with the ImageView drawable.
        coverTried = true; // an explicitly set cover overrides the ImageView drawable path
        // If the view has no size yet, rebuildShaders returns early and coverShader stays null.
        // The label is then drawn plain until onSizeChanged rebuilds it.
        coverShader = null;
        rebuildShaders();
        // crossfade the glow toward the new cover's dominant color
        glowFrom = outGlow;
        glowTo = dominantColor(bitmap);
        fadeStart = now;
        // Equal colors skip the fade, so the glow shaders aren't rebuilt every frame for nothing.
        fading = glowFrom != glowTo;
        // swap only when there was a previous cover (the first set has nothing to swap from)
        if (outShader == null) {
            swapping = false;
            pendingSwap = false;
        } else {
            startSwap(now);
        }
        invalidate();
    }

    /**
     * Start the swap: the outgoing disc keeps its current angle in outSpinDeg,
     * and the incoming disc starts from angle 0.
     */
    private void startSwap(long now) {
        outSpinDeg = spinDeg;
        spinDeg = 0f;
        swapStart = now;
        swapping = true;
        pendingSwap = false;
    }

    /**
     * If the host gave us the cover as an ImageView drawable rather than a bitmap,
     * grab it once (called from onDraw).
     */
    private void ensureCover() {
        if (cover != null || coverTried) return;
        coverTried = true; // decide once
        Drawable d = getDrawable();
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            if (b != null && !b.isRecycled()) setCoverBitmap(b);
        }
    }

    // ─── size / visibility ───────────────────────────────────────────────

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        vw = w;
        vh = h;
        rebuildShaders();
    }

    @Override
    protected void onAttachedToWindow() {
        // attached must be set before syncTicker, which posts only while attached.
        attached = true;
        syncTicker();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);
        syncTicker(); // hidden views shouldn't burn frames
    }

    private void syncTicker() {
        // The ticker and the other fields are assigned only after the super constructor returns,
        // and setVisibility can run before that.
        if (!ready) return;
        // Removing first keeps at most one self-posting chain alive. Without it, repeated
        // setVisibility calls would stack chains, and each chain advances the clocks, so motion
        // would run faster.
        removeCallbacks(ticker);
        if (wantRunning && attached && getVisibility() == VISIBLE) {
            lastFrameMs = 0; // no stale dt
            postDelayed(ticker, FRAME_MS);
        }
    }

    /** The host's reported intent while it is fresh, else the spectrum's playing state. */
    private boolean isPlayingNow() {
        if (playOverride != null && System.currentTimeMillis() - playOverrideMs < OVERRIDE_TTL_MS) {
            return playOverride;
        }
        return SpectrumData.isPlaying();
    }

    // ─── compose ─────────────────────────────────────────────────────────
    // disc (or both swap layers) → stars → dust → arm.

    @Override
    protected void onDraw(Canvas canvas) {
        ensureCover();
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        float cx = w / 2f, cy = h / 2f;
        float radius = R_RATIO * Math.min(w, h);
        if (radius <= 1f) return;

        long now = System.currentTimeMillis();
        int glow = currentGlow(now);

        // Pulse spans 0.18..1 while playing, so brightness spans about 0.81..1.2. At idle, 0.26
        // gives about 0.85.
        float brightness = 0.72f + pulse * 0.48f; // pulses with the music

        if (swapping) {
            float p = clamp01((now - swapStart) / (float) SWAP_MS);
            // out layer
            drawSwapLayer(canvas, cx, cy, radius, outGlow, outShader, brightness, now, p, true);
            // new layer
            drawSwapLayer(canvas, cx, cy, radius, glow, coverShader, brightness, now, p, false);
        } else {
            // While a glow fade runs, currentGlow changes every frame, so the glow shaders are
            // rebuilt each frame for up to COLOR_FADE_MS.
            ensureShaders(cx, cy, radius, glow);
            renderDisc(canvas, cx, cy, radius, glow, coverShader, brightness, now, spinDeg);
        }
        drawStars(canvas, cx, cy, radius, glow, brightness);
        drawDust(canvas, cx, cy, radius, glow, brightness);
        drawArm(canvas, cx, cy, radius, glow);
    }

    /** One half of the swap: the outgoing disc shrinks, turns and drifts up-left
     *  while fading out; the incoming one arrives from down-right while fading in. */
    private void drawSwapLayer(Canvas canvas, float cx, float cy, float radius, int glow,
                               BitmapShader shader, float brightness, long now, float p, boolean out) {
        float scale, alpha, rotDeg, dx, dy;
        if (out) {
            // The outgoing layer finishes at p = 0.9, the incoming one at p = 0.86, both before
            // SWAP_MS ends.
            float e = smooth(clamp01(p / 0.90f));
            float c = 1f - e;
            scale = 1f - 0.17f * e;                    // shrinks
            alpha = 255f * c;                         // fades out
            rotDeg = -11f * e;                        // counterclockwise
            dx = -0.11f * radius * e;                 // drifts left
            dy = -0.09f * radius * e;                 // and up
        } else {
            float e = smooth(clamp01(p / 0.86f));
            // The incoming disc starts at the 0.83 scale where the outgoing one ends.
            scale = 0.83f + 0.17f * e;                // grows to full size
            alpha = 255f * e;                         // fades in
            float c = 1f - e;
            rotDeg = 11f * c;                         // settles from a clockwise offset
            dx = 0.11f * radius * c;                   // arrives from down-right
            dy = 0.09f * radius * c;
        }
        // The offscreen layer costs a full-view buffer, so a nearly invisible layer is skipped.
        if (alpha <= 2f) return;

        ensureShaders(cx, cy, radius, glow);

        // The whole disc is composited offscreen and faded as one. With per-paint alpha, the
        // stacked layers would show through each other.
        int n = canvas.saveLayerAlpha(0, 0, vw, vh, (int) alpha, Canvas.ALL_SAVE_FLAG);
        // The scale and rotation pivot on the center, and the translate shifts the result.
        canvas.translate(dx, dy);
        canvas.scale(scale, scale, cx, cy);
        canvas.rotate(rotDeg, cx, cy);

        // The incoming disc uses spinDeg, which startSwap reset to 0. The ticker doesn't advance
        // it while swapping, so the new disc stays still until the swap ends.
        renderDisc(canvas, cx, cy, radius, glow, shader, brightness, now, out ? outSpinDeg : spinDeg);

        canvas.restoreToCount(n);
    }

    private void renderDisc(Canvas canvas, float cx, float cy, float radius, int glow, BitmapShader shader, float brightness, long now, float spin) {
        // 1. vinyl body
        discPaint.setShader(discShader);
        canvas.drawCircle(cx, cy, radius, discPaint);
        discPaint.setShader(null);

        // 1a. angular light / dye / shade marks
        drawAngleBands(canvas, cx, cy, radius);

        int sv = canvas.save(); // label rings and artwork spin together
        canvas.rotate(spin, cx, cy);

        float labelR = radius * LABEL_RATIO;

        // 2. dark ring just outside the label, then a thin glow-tinted ring beyond it
        ringPaint.setColor(0x8C0C0E14);
        ringPaint.setStrokeWidth(radius * 0.020f);
        canvas.drawCircle(cx, cy, labelR + radius * 0.014f, ringPaint);

        ringPaint.setColor(withAlpha(mixColor(glow, GLASS, 0.55f), 120));
        ringPaint.setStrokeWidth(radius * 0.007f);
        canvas.drawCircle(cx, cy, labelR + radius * 0.030f, ringPaint);

        if (shader != null) {
            labelPaint.setShader(shader);
            labelPaint.setAlpha(255);
            canvas.drawCircle(cx, cy, labelR, labelPaint);
            labelPaint.setShader(null);
        } else {
            // No cover yet: plain dark label.
            labelPaint.setShader(null);
            labelPaint.setColor(0xFF262A31);
            canvas.drawCircle(cx, cy, labelR, labelPaint);
        }

        // 3. thin dark edge just inside the artwork
        ringPaint.setColor(0x33000000);
        ringPaint.setStrokeWidth(radius * 0.007f);
        canvas.drawCircle(cx, cy, labelR - radius * 0.004f, ringPaint);

        canvas.restoreToCount(sv); // label spin ends here

        // 4. light sweep (does not spin)
        discPaint.setShader(lightShader);
        canvas.drawCircle(cx, cy, radius * 0.998f, discPaint);
        discPaint.setShader(null);

        // 5. backing band behind the arcs
        drawArcBacking(canvas, cx, cy, radius);

        // 6. light rays, spinning with the disc
        int sr = canvas.save();
        canvas.rotate(spin, cx, cy);
        drawRays(canvas, cx, cy, radius);
        canvas.restoreToCount(sr);

        // 7. groove arcs (do not spin)
        drawArcs(canvas, cx, cy, radius, brightness);
    }

    /** Backing band: transparent inside, darkening around the arc circle so the arcs stay legible. */
    private void drawArcBacking(Canvas canvas, float cx, float cy, float radius) {
        if (arcBackingShader == null) return;
        discPaint.setShader(arcBackingShader);
        canvas.drawCircle(cx, cy, radius, discPaint);
        discPaint.setShader(null);
    }

    /** The RAY_N light rays: straight tapered shafts leaving the label circle.
     *  Each ray's length and width follow the pulse, one of the first RAY_BANDS
     *  spectrum bands, and a per-ray phase sine. A thin ring just outside the
     *  label is filled with the same shader. */
    private void drawRays(Canvas canvas, float cx, float cy, float radius) {
        if (rayShader == null) return;
        discPaint.setStyle(Paint.Style.FILL);
        discPaint.setShader(rayShader);
        // The alpha saturates at 255 once pulse reaches about 0.61. At idle, 0.26 gives about 199.
        float rayAlpha = 0.62f + pulse * 0.62f;
        discPaint.setAlpha((int) Math.min(255, 255 * rayAlpha));

        double t = clockMs / 1000.0;
        // The sine only adds above the idle pulse of 0.26, so the rays don't breathe at rest.
        float shaft = Math.max(0f, pulse - 0.26f);

        rayPath.reset();
        for (int i = 0; i < RAY_N; i++) {
            double a = rayAng[i];
            float angleDeg = (float) Math.toDegrees(a);
            float arc = angularPeak(angleDeg);
            // Ray i follows band i mod RAY_BANDS.
            float energy = clamp01(bands[i % RAY_BANDS] * 1.7f);
            float pulseWave = (float) Math.sin(t * 6.0 + i * 0.7) * 0.5f + 0.5f;
            float excite = clamp01(pulse * 0.42f + energy * 0.38f + pulseWave * 0.40f * shaft);

            float rIn = rayIn[i] * radius;
            float rayHeight = 0.52f * excite + 0.70f;
            float rOut = rayOut[i] * radius * (0.40f * arc + 0.60f) * rayHeight;
            // The minimum keeps every ray visible. Example: a low-weight ray at rest reaches only
            // 0.94 × 0.60 × 0.70 ≈ 0.39 × radius, inside rIn = 0.585, so it becomes a stub of
            // 0.045 × radius.
            if (rOut < rIn + radius * 0.045f) rOut = rIn + radius * 0.045f;

            float widen = excite * 0.44f + 0.78f;

            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            float nx = -sin, ny = cos; // unit normal to the ray direction
            // The half-width grows with distance, so each shaft widens from base to tip.
            float base = (float) Math.tan(rayHalf[i]) * rIn * widen;
            float tip = (float) Math.tan(rayHalf[i]) * rOut * widen;

            // All rays go into one path and are drawn in a single call.
            rayPath.moveTo(cx + cos * rIn + nx * base, cy + sin * rIn + ny * base);
            rayPath.lineTo(cx + cos * rOut + nx * tip, cy + sin * rOut + ny * tip);
            rayPath.lineTo(cx + cos * rOut - nx * tip, cy + sin * rOut - ny * tip);
            rayPath.lineTo(cx + cos * rIn - nx * base, cy + sin * rIn - ny * base);
            rayPath.close();
        }
        canvas.drawPath(rayPath, discPaint);

        // thin ring where the rays start
        rayRingPath.reset();
        rayRingPath.addCircle(cx, cy, (RAY_INNER_R + RAY_INNER_BAND) * radius, Path.Direction.CW);
        rayRingPath.addCircle(cx, cy, RAY_INNER_R * radius, Path.Direction.CCW);
        // With even-odd fill, the two circles leave only the thin band between them.
        rayRingPath.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(rayRingPath, discPaint);

        // discPaint is shared by every disc step, so alpha, shader and style are restored after
        // each use.
        discPaint.setAlpha(255);
        discPaint.setShader(null);
    }

    /** Wide stroked ring with the angular light, dye and shade sweeps stacked on it. */
    private void drawAngleBands(Canvas canvas, float cx, float cy, float radius) {
        if (angleLightShader == null || angleShadeShader == null) return;
        discPaint.setStyle(Paint.Style.STROKE);
        discPaint.setStrokeWidth(radius * 0.32f);
        discPaint.setShader(angleLightShader);
        canvas.drawCircle(cx, cy, radius * 0.74f, discPaint);
        discPaint.setShader(arcDyeShader);
        canvas.drawCircle(cx, cy, radius * 0.74f, discPaint);
        discPaint.setShader(angleShadeShader);
        canvas.drawCircle(cx, cy, radius * 0.74f, discPaint);
        // Reset to FILL because renderDisc fills circles with this same paint next.
        discPaint.setStyle(Paint.Style.FILL);
        discPaint.setShader(null);
    }

    /** Build the two angular sweeps: light where angularPeak is high, and a small
     *  dark mark around 55°. */
    private void buildAngleShaders(float cx, float cy) {
        final int N = 72;
        int[] lightColors = new int[N + 1];
        int[] shadeColors = new int[N + 1];
        float[] markStops = new float[N + 1];
        for (int i = 0; i <= N; i++) {
            // For i = N this gives 90° again, so the first and last stops match and the sweep has
            // no seam.
            float ang = (i * 360f / N + 90f) % 360f; // sweep starts at 3 o'clock; angles measured from 12 o'clock
            lightColors[i] = withAlpha(GLASS, (int) (60 * angularPeak(ang)));
            shadeColors[i] = withAlpha(0xFF000000, (int) (26 * gauss(ang, 55, 26)));
            markStops[i] = i / (float) N;
        }
        // If a builder throws, the shaders stay null and the draw methods skip them.
        try {
            angleLightShader = new SweepGradient(cx, cy, lightColors, markStops);
            angleShadeShader = new SweepGradient(cx, cy, shadeColors, markStops);
        } catch (Throwable t) {
            angleLightShader = null;
            angleShadeShader = null;
        }
    }

    /** The groove arcs: 12 concentric strokes on the same circle, from wide and
     *  faint to thin and strong, colored by the arc band sweep. */
    private void drawArcs(Canvas canvas, float cx, float cy, float radius, float brightness) {
        if (arcBandShader == null) return;
        discPaint.setStyle(Paint.Style.STROKE);
        discPaint.setShader(arcBandShader);
        float rr = ARC_R * radius;
        arcOval.set(cx - rr, cy - rr, cx + rr, cy + rr);

        // stroke widths (radius fractions) and their alphas
        final float[] strokeWidths = { 0.200f, 0.166f, 0.136f, 0.110f, 0.088f, 0.069f,
                0.053f, 0.040f, 0.030f, 0.022f, 0.016f, 0.011f };
        final float[] strokeAlphas = { 0.10f, 0.13f, 0.16f, 0.20f, 0.25f, 0.31f,
                0.38f, 0.46f, 0.55f, 0.65f, 0.76f, 0.88f };
        for (int i = 0; i < strokeWidths.length; i++) {
            discPaint.setStrokeWidth(strokeWidths[i] * radius);
            // At brightness 1.2 the last stroke computes to about 269 and is capped to 255.
            discPaint.setAlpha((int) Math.min(255, strokeAlphas[i] * 255 * brightness));
            canvas.drawCircle(cx, cy, rr, discPaint);
        }
        discPaint.setAlpha(255);
        discPaint.setShader(null);
        discPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draw the star field: STAR_COUNT tiny dots, each slowly orbiting and
     * twinkling independently. The pulse modulates both brightness and size.
     */
    private void drawStars(Canvas canvas, float cx, float cy, float radius, int glow, float brightness) {
        double t = starClockMs / 1000.0;
        int sc = mixColor(0xFFFFFFFF, glow, 0.16f); // white with a hint of the glow
        for (int i = 0; i < STAR_COUNT; i++) {
            // slow angular drift
            float ang = starAng[i] + (float) (0.04 * t);
            float r = starRad[i] * radius;
            float x = cx + (float) Math.cos(ang) * r;
            float y = cy + (float) Math.sin(ang) * r;

            // twinkle, speed varying per group of five
            float tw = 0.4f + 0.6f * (float) Math.sin((1.5 + (i % 5) * 0.31) * t + starPhase[i]);
            int a = (int) (255 * tw * (0.72f + pulse * 0.40f));
            if (a <= 8) continue;

            starPaint.setColor(withAlpha(sc, a));
            float sz = 0.0038f * radius * starSize[i] * (0.88f + pulse * 0.36f);
            canvas.drawCircle(x, y, sz, starPaint);

            // the largest stars get a small cross-shaped flare
            if (starSize[i] > 1.42f) {
                starPaint.setStrokeWidth(0.0022f * radius);
                float arm = sz * (3.4f + tw * 1.6f); // flare arm length
                canvas.drawLine(x - arm, y, x + arm, y, starPaint);
                canvas.drawLine(x, y - arm, x, y + arm, starPaint);
                float d = arm * 0.34f; // short diagonal arms
                starPaint.setStrokeWidth(0.0014f * radius);
                canvas.drawLine(x - d, y - d, x + d, y + d, starPaint);
                canvas.drawLine(x - d, y + d, x + d, y - d, starPaint);
            }
        }
    }

    /** Fine dust over the groove field: smaller and dimmer than the stars,
     *  drifting more slowly and on its own twinkle rhythm. */
    private void drawDust(Canvas canvas, float cx, float cy, float radius, int glow, float brightness) {
        double t = starClockMs / 1000.0;
        int dc = mixColor(0xFFFFFFFF, glow, 0.08f); // barely tinted by the glow
        for (int i = 0; i < DUST_N; i++) {
            // slower drift than the stars, with a little radial breathing
            float ang = dustAng[i] + (float) (0.018 * t);
            float r = (dustRad[i] + (float) Math.sin(1.7 * t + dustPhase[i]) * 0.012f) * radius;
            // x uses sine and y uses negative cosine, so angles here run clockwise from 12
            // o'clock, unlike the stars.
            float x = cx + (float) Math.sin(ang) * r;
            float y = cy - (float) Math.cos(ang) * r;

            // twinkle, speed varying per group of seven
            float tw = 0.35f + 0.65f * (float) Math.sin((2.4f + (i % 7) * 0.29) * t + dustPhase[i]);
            int a = (int) (255 * tw * (0.68f + pulse * 0.30f) * brightness);
            if (a <= 10) continue;

            starPaint.setColor(withAlpha(dc, a));
            float sz = 0.0026f * radius * dustSize[i] * (0.90f + pulse * 0.30f);
            canvas.drawCircle(x, y, sz, starPaint);

            // the largest motes get a small cross
            if (dustSize[i] > 1.12f) {
                starPaint.setStrokeWidth(0.0016f * radius);
                float arm = sz * (2.6f + tw * 1.4f);
                canvas.drawLine(x - arm, y, x + arm, y, starPaint);
                canvas.drawLine(x, y - arm, x, y + arm, starPaint);
            }
        }
    }

    /**
     * The tone arm: a curved rod from the pivot (top right of the disc) with a
     * headshell and stylus, rotated by armDeg, plus the pivot cap drawn unrotated.
     */
    private void drawArm(Canvas canvas, float cx, float cy, float radius, int glow) {
        // pivot and tip
        float px = cx + ARM_PIVOT_X * radius;
        float py = cy + ARM_PIVOT_Y * radius;
        float l = ARM_LEN * radius;

        // Before rotation the tip is at (0.695, 0.70) × radius from the center, about 0.99 ×
        // radius away. The rod's curve doesn't move the tip.
        float tx = px - 0.325f * radius;
        float ty = py + l;

        int silverRef = mixColor(0xFFFFFFFF, glow, 0.55f);
        int silverDeep = mixColor(0xFFFFFFFF, glow, 0.28f);

        int sv = canvas.save();
        canvas.rotate(armDeg, px, py); // rod + headshell rotate together

        // curved rod from the pivot to the tip
        armRodPath.reset();
        armRodPath.moveTo(px, py);
        armRodPath.cubicTo(px + 0.04f * radius, py + 0.35f * l,
                tx + 0.06f * radius, py + l * 0.72f, tx, ty);

        // dark wide under-stroke for separation
        armPaint.setStyle(Paint.Style.STROKE);
        armPaint.setStrokeCap(Paint.Cap.ROUND);
        armPaint.setShader(null);
        armPaint.setColor(0x590A0E16);
        armPaint.setStrokeWidth(radius * 0.050f);
        canvas.drawPath(armRodPath, armPaint);
        // silver body
        armPaint.setShader(new LinearGradient(px - 0.02f * radius, py, tx, ty,
                new int[]{withAlpha(silverRef, 217), withAlpha(silverDeep, 158), withAlpha(silverRef, 199)},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        armPaint.setStrokeWidth(radius * 0.036f);
        canvas.drawPath(armRodPath, armPaint);
        armPaint.setShader(null);
        // thin highlight, shifted slightly left
        armPaint.setColor(withAlpha(0xFFFFFFFF, 230));
        armPaint.setStrokeWidth(radius * 0.006f);
        int saveCount = canvas.save();
        canvas.translate(-radius * 0.01f, 0);
        canvas.drawPath(armRodPath, armPaint);
        canvas.restoreToCount(saveCount);

        // headshell
        float hw = radius * 0.072f;
        float hh = radius * 0.048f;
        float corner = radius * 0.016f;
        armHeadPaint.setShader(null);
        armHeadPaint.setStyle(Paint.Style.FILL);
        armHead.set(tx - hw, ty - hh, tx + hw, ty + radius * 0.050f);
        armHeadPaint.setColor(withAlpha(silverRef, 204));
        canvas.drawRoundRect(armHead, corner, corner, armHeadPaint);
        armHeadPaint.setStyle(Paint.Style.STROKE); // rim
        armHeadPaint.setStrokeWidth(radius * 0.005f);
        armHeadPaint.setColor(withAlpha(0xFFFFFFFF, 217));
        canvas.drawRoundRect(armHead, corner, corner, armHeadPaint);
        armHeadPaint.setStyle(Paint.Style.FILL);
        // glow-tinted bar under the headshell
        float nib = radius * 0.028f;
        armHead.set(tx - radius * 0.050f, ty + nib, tx + radius * 0.050f, ty + radius * 0.042f);
        armHeadPaint.setColor(withAlpha(glow, 230));
        canvas.drawRoundRect(armHead, radius * 0.006f, radius * 0.006f, armHeadPaint);
        // stylus
        armPaint.setStyle(Paint.Style.STROKE);
        armPaint.setColor(withAlpha(0xFFFFFFFF, 204));
        armPaint.setStrokeWidth(radius * 0.004f);
        canvas.drawLine(tx, ty + radius * 0.046f, tx + radius * 0.010f, ty + radius * 0.104f, armPaint);

        // The pivot cap is drawn after the rod, so it covers the rod's start.
        canvas.restoreToCount(sv); // rotated part ends here

        // pivot cap, outside the rotation
        armHeadPaint.setStyle(Paint.Style.FILL);
        armHeadPaint.setColor(0x730C1018); // contact shadow
        canvas.drawCircle(px, py, radius * 0.100f, armHeadPaint);
        armHeadPaint.setShader(new RadialGradient(px - 0.02f * radius, py - 0.03f * radius,
                0.095f * radius,
                new int[]{withAlpha(0xFFFFFFFF, 242), withAlpha(silverDeep, 184), withAlpha(silverRef, 89)},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        float cr = radius * 0.086f;
        canvas.drawCircle(px, py, cr, armHeadPaint);
        armHeadPaint.setShader(null);
        // highlight arc on the upper-left of the cap
        armPaint.setStyle(Paint.Style.STROKE);
        armPaint.setColor(withAlpha(0xFFFFFFFF, 230));
        armPaint.setStrokeWidth(radius * 0.006f);
        pivotBox.set(px - cr, py - cr, px + cr, py + cr);
        canvas.drawArc(pivotBox, 200f, 110f, false, armPaint);
        // small center tinted with the glow
        armHeadPaint.setColor(withAlpha(glow, 217));
        canvas.drawCircle(px, py, radius * 0.022f, armHeadPaint);
    }

    // ─── gradient builders ───────────────────────────────────────────────

    /** Rebuild the cover shader and all gradients for the current size and glow. */
    private void rebuildShaders() {
        if (vw <= 0 || vh <= 0) return;
        float cx = vw / 2f, cy = vh / 2f;
        float radius = R_RATIO * Math.min(vw, vh);

        // makeShader returns null while no cover is set.
        coverShader = makeShader(cover, cx, cy, LABEL_RATIO * radius);

        buildAngleShaders(cx, cy); // angular marks don't depend on the glow

        long now = System.currentTimeMillis();
        int glow = currentGlow(now);
        buildGlowShaders(cx, cy, radius, glow);
        shaderGlow = glow;
    }

    /** Lazy guard (onDraw): glow shaders rebuild only when missing or the glow changed. */
    private void ensureShaders(float cx, float cy, float radius, int glow) {
        // Only two shaders are tested, because buildGlowShaders sets all the glow shaders
        // together.
        if (discShader == null || lightShader == null || shaderGlow != glow) {
            buildGlowShaders(cx, cy, radius, glow);
            shaderGlow = glow;
        }
    }

    /** Glow-tinted gradients: disc body, rays, light sweep, arc backing, and the arc sweeps. */
    private void buildGlowShaders(float cx, float cy, float radius, int glow) {
        int vinyl1 = mixColor(GLASS, glow, 0.46f); // center
        int vinyl2 = mixColor(GLASS, glow, 0.33f); // mid-record
        int vinyl3 = mixColor(GLASS, glow, 0.20f); // toward the edge

        // disc body, fading to transparent at the edge
        discShader = new RadialGradient(cx, cy, radius,
                new int[]{withAlpha(vinyl1, 236), withAlpha(vinyl1, 231), withAlpha(vinyl2, 225),
                        withAlpha(vinyl3, 214), 0x00000000},
                new float[]{0f, 0.55f, 0.72f, 0.86f, 0.975f},
                Shader.TileMode.CLAMP);

        // rays: transparent inside the label, brightest where the rays start, fading outward
        int rayColor = mixColor(glow, 0xFFFFFFFF, 0.18f);
        rayShader = new RadialGradient(cx, cy, radius,
                new int[]{0x00000000, 0x00000000, withAlpha(rayColor, 190), withAlpha(rayColor, 150),
                        withAlpha(rayColor, 88), withAlpha(rayColor, 26), 0x00000000},
                new float[]{0f, RAY_INNER_R - 0.012f, RAY_INNER_R, 0.70f, 0.84f, 0.94f, 0.985f},
                Shader.TileMode.CLAMP);

        // faint diagonal light from the top-left
        lightShader = new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
                new int[]{withAlpha(GLASS, 30), withAlpha(mixColor(glow, GLASS, 0.5f), 10), 0x00000000, 0x00000000},
                new float[]{0f, 0.34f, 0.62f, 1f},
                Shader.TileMode.CLAMP);

        // dark band around the arc circle
        int cool = mixColor(glow, 0xFF140A06, 0.62f);
        arcBackingShader = new RadialGradient(cx, cy, radius,
                new int[]{0x00000000, withAlpha(cool, 120), withAlpha(cool, 190), withAlpha(cool, 165),
                        withAlpha(cool, 80), 0x00000000},
                new float[]{0.575f, 0.65f, 0.772f, 0.845f, 0.905f, 0.955f},
                Shader.TileMode.CLAMP);

        buildArcShaders(cx, cy, glow);
    }

    /** Sweeps along the arc circle: brightness bands keyed by arcLum, warmed near
     *  322°, 148° and 5°, plus a faint dye where angularPeak is high. */
    private void buildArcShaders(float cx, float cy, int glow) {
        int warmW = mixColor(glow, 0xFFFFFFFF, 0.60f); // bright base
        int dye = mixColor(glow, GLASS, 0.35f);
        final int N = 180;
        int[] bandColors = new int[N + 1];
        int[] markColors = new int[N + 1];
        float[] markStops = new float[N + 1];
        for (int i = 0; i <= N; i++) {
            float ang = (i * 360f / N + 90f) % 360f; // sweep starts at 3 o'clock; angles measured from 12 o'clock
            float peak = angularPeak(ang);
            float a1 = gauss(ang, 322, 28);
            float a2 = gauss(ang, 148, 20);
            float a3 = gauss(ang, 5, 16);
            float warmth = clamp01((float) Math.pow(a1, 1.05) * 1.0f
                    + (float) Math.pow(a2, 1.2) * 0.55f
                    + (float) Math.pow(a3, 1.3) * 0.25f);
            int mark = mixColor(warmW, 0xFFFFF5DF, warmth);
            float lum = arcLum(ang);
            bandColors[i] = withAlpha(mark, (int) (255 * lum * (0.72f + warmth * 0.28f)));
            markColors[i] = withAlpha(dye, (int) (peak * 70));
            markStops[i] = i / (float) N;
        }
        try {
            arcBandShader = new SweepGradient(cx, cy, bandColors, markStops);
            arcDyeShader = new SweepGradient(cx, cy, markColors, markStops);
        } catch (Throwable t) {
            arcDyeShader = null;
            arcBandShader = null;
        }
    }

    /** BitmapShader, center-cropped to cover a circle of the given radius around (cx, cy). */
    private static BitmapShader makeShader(Bitmap bmp, float cx, float cy, float radius) {
        if (bmp == null || bmp.isRecycled() || radius <= 0) return null;
        BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float diameter = radius * 2f;
        // Center-crop: the shorter side fills the diameter. Example: a 300×200 bitmap with radius
        // 100 gets scale max(0.67, 1) = 1, and 50 px are cut from each side.
        float scale = Math.max(diameter / bmp.getWidth(), diameter / bmp.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        float dx = cx - (bmp.getWidth() * scale) / 2f;
        float dy = cy - (bmp.getHeight() * scale) / 2f;
        m.postTranslate(dx, dy);
        shader.setLocalMatrix(m);
        return shader;
    }

    // ─── color math ──────────────────────────────────────────────────────

    /** The current glow color, eased from glowFrom to glowTo over COLOR_FADE_MS. */
    private int currentGlow(long now) {
        if (!fading) return glowTo;
        float t = clamp01((now - fadeStart) / (float) COLOR_FADE_MS);
        return mixColor(glowFrom, glowTo, t);
    }

    /**
     * Example: 0.25 eases to about 0.16, while 0.5 stays 0.5.
     */
    private static float smooth(float x) { // smoothstep easing
        x = clamp01(x);
        return x * x * (3f - 2f * x);
    }

    /**
     * Dominant hue of a cover: pixels are sampled on a grid, and the hues of the
     * sufficiently colorful ones are averaged as vectors on the color wheel
     * (weighted by saturation and brightness). The result is returned at a fixed
     * saturation and brightness so it stays vivid on the disc.
     */
    public static int dominantColor(Bitmap bitmap) {
        try {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            if (w <= 0 || h <= 0) return FALLBACK;
            // Example: a 512×512 cover gives step 19, so 27 × 27 = 729 samples.
            int step = Math.max(1, Math.min(w, h) / 26);
            float[] hsv = new float[3];
            double vx = 0, vy = 0, tot = 0;
            for (int y = step / 2; y < h; y += step) {
                for (int x = step / 2; x < w; x += step) {
                    int c = bitmap.getPixel(x, y);
                    // Mostly transparent pixels don't count toward the hue.
                    if (Color.alpha(c) < 128) continue;
                    Color.colorToHSV(c, hsv);
                    // Skip blacks/whites/greys — they carry luminance, not the cover's
                    // colour, and would just drag the hue toward grey/muddy.
                    if (hsv[2] < 0.16f || hsv[2] > 0.97f) continue;
                    if (hsv[1] < 0.16f) continue;
                    // Saturated, brighter pixels weigh more. Value adds to a 0.35 floor, so darker
                    // colorful pixels still count.
                    double wt = hsv[1] * (0.35 + hsv[2]);
                    // Hues are averaged as vectors, so 350° and 10° average to 0° rather than
                    // 180°.
                    double a = hsv[0] * Math.PI / 180.0;
                    vx += Math.cos(a) * wt;
                    vy += Math.sin(a) * wt;
                    tot += wt;
                }
            }
            // Opposite hues cancel to a near-zero vector, which also falls back.
            if (tot <= 0 || vx * vx + vy * vy < 1e-6) return FALLBACK; // no usable colours — keep the fallback
            float hue = (float) (Math.atan2(vy, vx) * 180.0 / Math.PI);
            // atan2 yields −180..180°, so the result is wrapped into 0..360.
            if (hue < 0) hue += 360f;
            // fixed saturation/brightness; only the hue comes from the cover
            return Color.HSVToColor(new float[]{hue, 0.62f, 0.96f});
        } catch (Throwable t) {
            return FALLBACK;
        }
    }

    /** Per-channel linear blend of two colors, fully opaque. */
    private static int mixColor(int from, int to, float t) {
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        // The result is always opaque; callers reapply alpha with withAlpha.
        return Color.argb(255,
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    /**
     * Clamping lets callers pass computed alphas outside 0..255.
     */
    private static int withAlpha(int color, int alpha) {
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Positive canvas rotation is clockwise, which swings the tip toward the disc center. At +8°
     * the tip sits about 0.79 × radius from center, near ARC_R. At −8° it sits about 1.19 ×
     * radius, off the disc.
     */
    private float armTarget(boolean playing) { return playing ? 8f : -8f; }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
