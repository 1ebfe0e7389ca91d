/*
 * Animates a 32-band spectrum. A self-reposting ticker pulls band levels from SpectrumData.render,
 * and step smooths them into cur and lets the peak markers fall. Then invalidate leads to onDraw.
 * onDraw draws one of three styles, either across all 32 bands or, in vertical mode, across 3 to 9
 * buckets built by computeCols. Vertical mode uses a gradient that updateUpGradient keys to
 * average energy and height. The ticker runs only while running is requested, the view is attached
 * and it is visible, and syncTicker re-checks this on every change. The Paint, Path, RectF and
 * buffer objects are shared by all styles and reused every frame.
 */
package com.elnetix.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 频谱可视化 —— 支持多风格：
 *   BAR（渐变柱）/ MIRROR（上下镜像柱）/ WAVE（填充波形）。
 *
 * 数据来自 {@link SpectrumData#render(float[], long)}，渲染侧只需持续喂时钟并做平滑。
 *
 * 自绘 View。setColors 设置主色/辅色；
 * isShown() 门控 + 暂停降到 ~15Hz。
 */
public class SpectrumView extends View {

    /**
     * Style ids double as indexes into STYLE_NAMES; setStyle folds any int into this 0..2 range.
     */
    public static final int STYLE_BAR = 0;
    public static final int STYLE_MIRROR = 1;
    public static final int STYLE_WAVE = 2;
    public static final String[] STYLE_NAMES = {"柱状", "镜面", "波形"};

    /**
     * Sizes colEnergy and colPeak; computeCols never lets cols exceed it.
     */
    private static final int MAX_COLS = 9; // 上滑看板：最多 9 根，画布不够自动少
    /**
     * Also used as the first delay when syncTicker starts the ticker.
     */
    private static final long FRAME_MS = 33L;       // ~30fps 播放时
    private static final long IDLE_FRAME_MS = 66L;  // 暂停时

    private final float dens;
    /**
     * Every per-band array is sized by n; xsBuf and ysBuf also serve the vertical wave, whose at
     * most 9 columns fit inside 32.
     */
    private final int n = 32; // 频带数
    /**
     * target is overwritten each frame; step clamps each value to 0..1 before use, so cur and peak
     * stay within 0..1.
     */
    private final float[] target = new float[n];
    private final float[] cur = new float[n];
    private final float[] peak = new float[n];
    private final float[] peakVel = new float[n];

    // 上滑看板：把 32 频带分桶聚合成少数粗柱（每桶取 均值0.4+峰值0.6，峰不被均值抹平）
    private final float[] colEnergy = new float[MAX_COLS];
    private final float[] colPeak = new float[MAX_COLS];
    /**
     * Rewritten by computeCols on every vertical frame; 6 only matters before the first one.
     */
    private int cols = 6;

    private final float[] xsBuf = new float[n];
    private final float[] ysBuf = new float[n];

    /**
     * fill's shader is swapped between the plain bar gradient from rebuildPaints and the board
     * gradient from updateUpGradient.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint peakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path waveLine = new Path();
    private final Path waveFill = new Path();

    private int accent = 0xFF5EB0FF;
    private int accentAlt = 0xFF9B6FFF;
    private int style = STYLE_BAR;
    private boolean wantRunning = false;
    private boolean attached = false;
    private boolean vertical = false;     // 上滑看板模式：聚合粗柱
    private boolean mirrorFreq = false;   // true：低频(贝斯)在右 → 看板整体镜像
    private float avgE = 0.5f;            // 当前帧平均能量，调制看板渐变的亮度/过渡位置
    /**
     * -1 can never equal a real quant of 0..12, so setting it forces the next updateUpGradient to
     * rebuild.
     */
    private int upQuant = -1, upH = -1;   // 看板渐变缓存键（档位 + 高度），换色/尺寸变化时重建

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Returns without reposting, so the loop dies here until syncTicker posts it again.
            if (!wantRunning || !attached) return;
            if (!isShown()) { // 不可见时低频轮询，恢复可见后续上
                postDelayed(this, 180);
                return;
            }
            step();
            invalidate();
            // The rate is chosen per frame, so pausing drops to 66 ms without restarting the
            // ticker.
            postDelayed(this, SpectrumData.isPlaying() ? FRAME_MS : IDLE_FRAME_MS);
        }
    };

    public SpectrumView(Context c) { super(c); dens = c.getResources().getDisplayMetrics().density; init(); }
    public SpectrumView(Context c, AttributeSet a) { super(c, a); dens = c.getResources().getDisplayMetrics().density; init(); }

    private void init() {
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2f * dens);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        rebuildPaints();
    }

    /** 设置配色：主色（柱底）+ 辅色（柱顶/峰点/线） */
    public void setColors(int accent, int accentAlt) {
        this.accent = accent;
        this.accentAlt = accentAlt;
        upQuant = -1; // 颜色变了，看板渐变失效，下一帧重建
        rebuildPaints();
        invalidate();
    }

    public void setStyle(int s) {
        // Wraps negatives too: -1 gives (-1 + 3) % 3 = 2 (WAVE), and 4 gives 1 (MIRROR).
        style = ((s % 3) + 3) % 3;
        invalidate();
    }

    public int getStyle() { return style; }

    /** 上滑看板：vertical 切换为聚合粗柱的看板画法；mirrorFreq 时低频(贝斯/鼓)在右 */
    public void setVertical(boolean v, boolean mirror) {
        vertical = v;
        mirrorFreq = mirror;
        // Resetting the cache matters because rebuildPaints below installs the plain bar shader;
        // in vertical mode the next onDraw then replaces it with the board gradient.
        upQuant = -1;
        rebuildPaints();
        invalidate();
    }

    public boolean isVertical() { return vertical; }

    public void setRunning(boolean on) { wantRunning = on; syncTicker(); }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; syncTicker(); }
    @Override protected void onDetachedFromWindow() { attached = false; syncTicker(); super.onDetachedFromWindow(); }
    /** A view made visible again starts the ticker that setRunning or attach skipped while it was hidden. */
    @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); syncTicker(); }

    private void syncTicker() {
        // Removing first means repeated calls never queue two tickers. Only this view's own
        // visibility is checked here; hidden ancestors are handled by the ticker's isShown poll.
        removeCallbacks(ticker);
        if (wantRunning && attached && getVisibility() == VISIBLE) {
            postDelayed(ticker, FRAME_MS);
        }
    }

    private void rebuildPaints() {
        // Before layout the height is 0, so a 44dp fallback is used. onSizeChanged calls this
        // again with the real height.
        int h = getHeight() > 0 ? getHeight() : (int) (44 * dens);
        // 柱体渐变：底部主色 → 顶部辅色高光
        LinearGradient bars = new LinearGradient(0, h, 0, 0,
                tint(accent, 0.30f), tint(accentAlt, 0.95f), Shader.TileMode.CLAMP);
        fill.setShader(bars);
        peakPaint.setColor(tint(accentAlt, 0.72f));
        line.setColor(tint(accentAlt, 0.92f));
    }

    /** 按平均能量分 13 档重建看板渐变；缓存键为 档位 × 高度，内容没变不重新分配 */
    private void updateUpGradient(int h) {
        // Example: avgE 0.5 gives q 6 and s 0.5, so the base alpha is 0.46, the glow alpha 0.85,
        // the white mix 0.33, and the glow stop sits at 0.50 of the height.
        int q = (int) (avgE * 12f);
        if (q < 0) q = 0;
        if (q > 12) q = 12;
        // Stepping energy into 13 levels lets most frames hit this early return instead of
        // allocating a new shader.
        if (q == upQuant && h == upH) return; // 内容没变，免每帧 GC
        upQuant = q;
        upH = h;
        float s = q / 12f;         // 能量档 0..1 → 各段亮度 + 过渡位置
        float cool = 0.20f + 0.26f * s;   // 顶端向白色混合的比例
        int mid = tint(accent, 0.40f + 0.12f * s);      // 底段 0.40~0.52
        int glow = tint(accentAlt, 0.74f + 0.22f * s);      // 第二段 0.74~0.96
        int cap = tint(lerp(accentAlt, 0xFFFFFFFF, cool), 1f); // 顶端：偏白的高光
        LinearGradient g = new LinearGradient(0, h, 0, 0,
                new int[]{mid, glow, cap}, new float[]{0f, 0.62f - 0.24f * s, 1f},
                Shader.TileMode.CLAMP);
        fill.setShader(g); // 影响柱/镜面/波形填充
    }

    /**
     * Keeps the RGB and replaces the alpha. Example: 0.30 gives round(76.5) = 77.
     */
    private static int tint(int color, float alpha) {
        int a = Math.round(alpha * 255f);
        if (a < 0) a = 0;
        if (a > 255) a = 255;
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /** 颜色线性内插：t=0→a，t=1→b，alpha 取 255 */
    private static int lerp(int a, int b, float t) {
        // The alpha bytes of both inputs are ignored and the result is always opaque. Example:
        // black to white with t = 0.25 gives round(63.75) = 64 per channel, that is 0xFF404040.
        if (t < 0) t = 0; if (t > 1) t = 1;
        int ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        int r = ar + Math.round((br - ar) * t);
        int g = ag + Math.round((bg - ag) * t);
        int bl = ab + Math.round((bb - ab) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        upQuant = -1; // 高度变了，看板渐变要重建
        rebuildPaints();
    }

    /** 取目标、做平滑/峰值回落。 */
    private void step() {
        // target is read right after this call, which supplies this frame's raw level for each
        // band at the current wall-clock time.
        SpectrumData.render(target, System.currentTimeMillis());
        float sum = 0;
        for (int i = 0; i < n; i++) {
            float t = target[i];
            if (t < 0) t = 0;
            if (t > 1) t = 1;
            // 指数平滑：攀升偏快给"弹跳感"，回落更慢自然重力感
            float a = t > cur[i] ? 0.48f : 0.13f;
            cur[i] += (t - cur[i]) * a;
            // 峰点：跟随后加速回落
            if (cur[i] > peak[i]) {
                peak[i] = cur[i];
                peakVel[i] = 0f;
            } else {
                // Fall speed grows by 0.0018 per frame, so after 10 frames a peak has dropped
                // 0.0018 × 55 = 0.099. The max keeps it from going below cur.
                peakVel[i] += 0.0018f;
                peak[i] = Math.max(cur[i], peak[i] - peakVel[i]);
            }
            sum += cur[i];
        }
        // Averages the clamped levels, so avgE stays within 0..1, as updateUpGradient expects.
        avgE = sum / n; // 看板渐变的调制量
    }

    /** 把 32 频带分桶聚合成 cols 根粗柱（纯数据，不碰 Canvas） */
    private void computeCols(int w) {
        // Gives one column per 5dp of width, clamped to 3..9. Example: density 2 and width 70
        // gives 7 columns, and the bucket bounds i*32/7 are 0,4,9,13,18,22,27,32.
        int c = (int) (w / (5f * dens));
        if (c < 3) c = 3;
        if (c > MAX_COLS) c = MAX_COLS;
        cols = c;
        for (int i = 0; i < cols; i++) {
            int s = i * n / cols;
            int e = (i + 1) * n / cols;
            // With cols at most 9 and n 32, buckets are never empty; the guard still keeps the
            // division below from dividing by zero.
            if (e <= s) e = s + 1;
            if (e > n) e = n;
            float avg = 0, mx = 0, pk = 0;
            for (int b = s; b < e; b++) {
                float v = cur[b];
                avg += v;
                if (v > mx) mx = v;
                if (peak[b] > pk) pk = peak[b];
            }
            // Example: bucket levels 0.2, 0.4 and 0.9 give a mean of 0.5, so 0.2 + 0.54 = 0.74.
            colEnergy[i] = avg / (e - s) * 0.4f + mx * 0.6f; // 均值定体量 + 峰值保动感
            colPeak[i] = pk;
        }
    }

    /**
     * With mirrorFreq on, screen column 0 reads the last bucket (index cols-1), so the lowest
     * bands appear on the right.
     */
    private float eAt(int i) { return colEnergy[mirrorFreq ? cols - 1 - i : i]; }
    private float pAt(int i) { return colPeak[mirrorFreq ? cols - 1 - i : i]; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // Skips drawing before layout or when the view is collapsed, when slot widths would be
        // meaningless.
        if (w <= 0 || h <= 0) return;
        if (vertical) {
            // The gradient must be current before computeCols and the draws, because all three
            // board styles fill with it.
            updateUpGradient(h); // 看板渐变随画布高度
            computeCols(w);
            if (style == STYLE_WAVE) drawUpWave(canvas, w, h);
            else if (style == STYLE_MIRROR) drawUpMirror(canvas, w, h);
            else drawUpBars(canvas, w, h);
        } else {
            drawStyled(canvas, w, h);
        }
    }

    private void drawStyled(Canvas canvas, int w, int h) {
        if (style == STYLE_WAVE) drawWave(canvas, w, h);
        else if (style == STYLE_MIRROR) drawMirror(canvas, w, h);
        else drawBars(canvas, w, h);
    }

    // ── 上滑看板的三种风格：x 轴=频率（聚合粗柱），y 轴=能量 ──

    // 粗柱：圆角柱 + 峰点
    private void drawUpBars(Canvas c, int w, int h) {
        float pad = 2f * dens;
        float slot = (w - pad * 2) / cols;
        float bw = slot * 0.74f;
        if (bw < 1f) bw = 1f;
        float base = h - 2f * dens;
        float maxH = h - 7f * dens;
        // The corner radius is half the bar width but at most 4dp, so wide board columns are
        // rounded rectangles rather than capsules.
        float r = Math.min(bw * 0.5f, 4f * dens);
        for (int i = 0; i < cols; i++) {
            float e = eAt(i);
            float left = pad + i * slot + (slot - bw) * 0.5f;
            float bh = e * maxH;
            // Keeps a 1.5dp sliver visible even at zero energy.
            if (bh < 1.5f * dens) bh = 1.5f * dens;
            rect.set(left, base - bh, left + bw, base);
            c.drawRoundRect(rect, r, r, fill);
            float py = base - pAt(i) * maxH; // 峰点颜色随能量在主色与辅色间插值
            // peakPaint's color is overwritten per column here, which is why drawBars sets it
            // again before its own use.
            peakPaint.setColor(tint(lerp(accent, accentAlt, e), 0.85f));
            rect.set(left, py - 2f * dens, left + bw, py);
            c.drawRect(rect, peakPaint);
        }
    }

    // 镜面：以 68% 高处为基线上下镜像，下半倒影较短
    private void drawUpMirror(Canvas c, int w, int h) {
        float pad = 2f * dens;
        float slot = (w - pad * 2) / cols;
        float bw = slot * 0.72f;
        if (bw < 1f) bw = 1f;
        // The upward bar spans at most 68% of the height minus 4dp, and the reflection below is
        // 0.42 of that, about 0.29 of the height, so it fits under the baseline.
        float mid = h * 0.68f;
        float maxH = mid - 4f * dens;
        float r = Math.min(bw * 0.5f, 4f * dens);
        for (int i = 0; i < cols; i++) {
            float e = eAt(i);
            float left = pad + i * slot + (slot - bw) * 0.5f;
            float bh = e * maxH;
            if (bh < 1.5f * dens) bh = 1.5f * dens;
            rect.set(left, mid - bh, left + bw, mid + bh * 0.42f);
            c.drawRoundRect(rect, r, r, fill);
            float py = mid - pAt(i) * maxH;
            peakPaint.setColor(tint(lerp(accent, accentAlt, e), 0.85f));
            rect.set(left, py - 2f * dens, left + bw, py);
            c.drawRect(rect, peakPaint);
        }
    }

    // 看板波形：填充区域闭合到底部，填充以降低的透明度绘制在顶线下
    private void drawUpWave(Canvas c, int w, int h) {
        float pad = 2f * dens;
        float slot = (w - pad * 2) / cols;
        float base = h - 1f * dens;
        float maxH = h - 8f * dens;
        // Only the first cols entries of the shared buffers are used.
        float[] X = xsBuf, Y = ysBuf;
        for (int i = 0; i < cols; i++) {
            X[i] = pad + slot * (i + 0.5f);
            Y[i] = base - eAt(i) * maxH;
        }
        waveLine.reset();
        waveLine.moveTo(X[0], Y[0]);
        for (int i = 1; i < cols; i++) {
            float mx = (X[i - 1] + X[i]) * 0.5f;
            float my = (Y[i - 1] + Y[i]) * 0.5f;
            // Each segment uses the previous point as its control point and ends at the midpoint
            // to the next. The lineTo after the loop closes the last half-gap to the final point.
            waveLine.quadTo(X[i - 1], Y[i - 1], mx, my);
        }
        waveLine.lineTo(X[cols - 1], Y[cols - 1]);
        waveFill.reset();
        waveFill.addPath(waveLine);
        // Closes the fill region down to the bottom edge at both padded sides.
        waveFill.lineTo(w - pad, h);
        waveFill.lineTo(pad, h);
        waveFill.close();
        // The fill alpha is lowered for the translucent area and restored right after, so later
        // bar frames keep full alpha.
        int a = fill.getAlpha();
        fill.setAlpha(90);
        c.drawPath(waveFill, fill);
        fill.setAlpha(a);
        // This overwrites line's color, so drawWave re-sets it at its start.
        line.setColor(tint(lerp(accentAlt, 0xFFFFFFFF, 0.25f), 0.95f)); // 偏白的顶线
        c.drawPath(waveLine, line);
    }

    // ── BAR：32 根渐变柱 + 顶端细峰点 ──
    private void drawBars(Canvas c, int w, int h) {
        // Reset here because drawUpBars leaves a per-column color on peakPaint.
        peakPaint.setColor(tint(accentAlt, 0.72f));
        float pad = 2f * dens;
        float slot = (w - pad * 2) / n;
        float bw = slot * 0.60f;            // 留出柱间缝隙，更"胶片感"
        if (bw < 1f) bw = 1f;
        float base = h - 2f * dens;
        float maxH = h - 7f * dens;
        // Half the width gives fully round ends, so each thin bar draws as a capsule.
        float r = bw * 0.5f;                // 全圆角胶囊
        for (int i = 0; i < n; i++) {
            float left = pad + i * slot + (slot - bw) * 0.5f;
            float bh = cur[i] * maxH;
            if (bh < 1.5f * dens) bh = 1.5f * dens; // 静止也留一线光
            rect.set(left, base - bh, left + bw, base);
            c.drawRoundRect(rect, r, r, fill);
            // 细峰点
            float py = base - peak[i] * maxH;
            rect.set(left, py - 1.5f * dens, left + bw, py);
            c.drawRect(rect, peakPaint);
        }
    }

    // ── MIRROR：上下镜像柱，中线为基准 ──
    private void drawMirror(Canvas c, int w, int h) {
        float pad = 2f * dens;
        float slot = (w - pad * 2) / n;
        float bw = slot * 0.58f;
        if (bw < 1f) bw = 1f;
        float mid = h * 0.5f;
        // 46% of the height each way from the center leaves a 4% margin at top and bottom.
        float maxH = h * 0.46f;
        float r = bw * 0.5f;
        for (int i = 0; i < n; i++) {
            float left = pad + i * slot + (slot - bw) * 0.5f;
            float bh = cur[i] * maxH;
            if (bh < 1.5f * dens) bh = 1.5f * dens;
            rect.set(left, mid - bh, left + bw, mid + bh);
            c.drawRoundRect(rect, r, r, fill);
        }
    }

    // ── WAVE：填充波形 —— 二次贝塞尔平滑曲线 + 半透明填充 ──
    private void drawWave(Canvas c, int w, int h) {
        line.setColor(tint(accentAlt, 0.92f));
        float pad = 2f * dens;
        float slot = (w - pad * 2) / n;
        // The baseline sits at 62% and the full range is 52%, so a full-level band reaches 10% of
        // the height from the top.
        float base = h * 0.62f;
        float maxH = h * 0.52f;
        float[] X = xsBuf, Y = ysBuf;
        for (int i = 0; i < n; i++) {
            X[i] = pad + slot * (i + 0.5f);
            Y[i] = base - cur[i] * maxH;                       // i==0(最低频) 在左
        }
        waveLine.reset();
        waveLine.moveTo(X[0], Y[0]);
        for (int i = 1; i < n; i++) {
            float mx = (X[i - 1] + X[i]) * 0.5f;
            float my = (Y[i - 1] + Y[i]) * 0.5f;
            waveLine.quadTo(X[i - 1], Y[i - 1], mx, my);
        }
        waveLine.lineTo(X[n - 1], Y[n - 1]);
        // 填充区域 = 曲线下方到底部闭合
        waveFill.reset();
        waveFill.addPath(waveLine);
        waveFill.lineTo(w - pad, h);
        waveFill.lineTo(pad, h);
        waveFill.close();
        int fa = fill.getAlpha();
        fill.setAlpha(90);
        c.drawPath(waveFill, fill);
        fill.setAlpha(fa);
        c.drawPath(waveLine, line);
    }
}
