/*
 * Paints a full-view backdrop from the current Skin: a diagonal base gradient, two radial glows
 * near opposite corners and a faint white sheen at the top. The shaders are built in rebuild when
 * the size changes, or lazily in onDraw after setSkin or setScreenRefHeight clear them, and are
 * reused across frames. Vertical geometry uses refH when it is positive, so the gradients keep
 * screen proportions even when the view is taller or shorter. The nested Surface drawable reuses
 * only the base gradient, caching it per bounds size.
 */
package com.elnetix.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 氛围背景。
 * <p>
 * 分层绘制：
 * <ol>
 *   <li>底色：bgTop → bgBottom 的斜向渐变</li>
 *   <li>两枚大柔光晕（ambientA/B）：一枚偏左上、一枚偏右下，
 *       强度按皮肤的 ambientPower 缩放</li>
 *   <li>顶部一道极淡的白色反光条</li>
 * </ol>
 */
public class AmbientBackground extends View {

    /**
     * One paint serves all layers; its shader is swapped per layer and cleared after drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Skin skin;

    private LinearGradient baseShader;
    private RadialGradient glowA;
    private RadialGradient glowB;
    private LinearGradient topSheen;

    /**
     * 参考屏高：氛围渐变的纵向尺寸按此值计算，而非 view 自身高度。
     * -1 表示跟随 view 尺寸。
     */
    private int refH = -1;

    public AmbientBackground(Context c) { super(c); init(); }
    public AmbientBackground(Context c, AttributeSet a) { super(c, a); init(); }
    public AmbientBackground(Context c, AttributeSet a, int s) { super(c, a, s); init(); }

    /**
     * 设定渐变参考高度。传 -1（或不大于 0 的值）表示跟随 view 自身尺寸。
     * 设置后清空已缓存的渐变并重绘。
     */
    public void setScreenRefHeight(int screenHeightPx) {
        this.refH = screenHeightPx;
        // Clearing the shaders makes the next onDraw rebuild them with the new reference height.
        baseShader = null; glowA = null; glowB = null; topSheen = null;
        invalidate();
    }

    private void init() {
        // Guarantees onDraw is called even though the view sets no background.
        setWillNotDraw(false);
        try {
            SkinManager m = SkinManager.get();
            // A null or throwing SkinManager falls back to the default skin, so skin is set after
            // init.
            skin = m != null ? m.skin() : Skins.defaultSkin();
        } catch (Throwable t) { skin = Skins.defaultSkin(); }
    }

    public void setSkin(Skin s) {
        // A null skin is ignored and the current one stays.
        if (s == null) return;
        this.skin = s;
        baseShader = null; glowA = null; glowB = null; topSheen = null;
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Returns early for a zero size, leaving shaders null until a later draw rebuilds them.
        rebuild(w, h);
    }

    private void rebuild(int w, int h) {
        if (w <= 0 || h <= 0 || skin == null) return;
        // e.g. refH 2400 in a view 800 high: gradients are laid out for 2400, so only their top
        // third shows.
        int ref = refH > 0 ? refH : h;
        // ambientPower is clamped to [0, 1.4] and scales each glow's own alpha, e.g. alpha 0.5 at
        // power 1.2 gives 0.6.
        float p = Math.max(0f, Math.min(1.4f, skin.ambientPower));

        // 底色：左上 → 右下偏下的斜向渐变
        baseShader = new LinearGradient(0f, 0f, w * 0.35f, ref,
                skin.bgTop, skin.bgBottom, Shader.TileMode.CLAMP);

        // 主光晕 A（左上，ambientA 主色）：半径大、覆盖面大
        float ar = Math.max(w, ref) * 0.62f;
        // Centre at 14% across and 6% down the reference height, fading to transparent at ar, e.g.
        // 1488 px for w 1080 and ref 2400.
        glowA = new RadialGradient(w * 0.14f, ref * 0.06f, ar,
                new int[]{ SkinManager.alpha(skin.ambientA, alphaOf(skin.ambientA) * p),
                           SkinManager.alpha(skin.ambientA, 0f) },
                new float[]{ 0f, 1f }, Shader.TileMode.CLAMP);

        // 副光晕 B（右下，ambientB 次色）
        float br = Math.max(w, ref) * 0.55f;
        // Centre near the bottom-right; radius is 1320 px for the same 1080 by 2400 size.
        glowB = new RadialGradient(w * 0.92f, ref * 0.96f, br,
                new int[]{ SkinManager.alpha(skin.ambientB, alphaOf(skin.ambientB) * p),
                           SkinManager.alpha(skin.ambientB, 0f) },
                new float[]{ 0f, 1f }, Shader.TileMode.CLAMP);

        // 顶部一道极淡的反光条，深色主题更淡
        // Alpha 0x14 is about 8% white on dark skins and 0x40 is about 25% on light ones.
        int topStart = skin.dark ? 0x14FFFFFF : 0x40FFFFFF;    // 半透明白
        topSheen = new LinearGradient(0f, 0f, 0f, ref * 0.28f,
                topStart, 0x00FFFFFF, Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Covers shaders cleared by setSkin or setScreenRefHeight, or a size change that happened
        // before a skin was available.
        if (baseShader == null) rebuild(w, h);
        try {
            if (baseShader != null) {
                paint.setShader(baseShader);
                // Layers are drawn over the whole view in order, each blending over the previous
                // through its alpha.
                canvas.drawRect(0, 0, w, h, paint);
            }
            if (glowA != null) {
                paint.setShader(glowA);
                canvas.drawRect(0, 0, w, h, paint);
            }
            if (glowB != null) {
                paint.setShader(glowB);
                canvas.drawRect(0, 0, w, h, paint);
            }
            if (topSheen != null) {
                paint.setShader(topSheen);
                // The sheen fades out at 28% of the reference height, so the rect reaches that far.
                canvas.drawRect(0, 0, w, (refH > 0 ? refH : h) * 0.28f, paint);
            }
            paint.setShader(null);
        } catch (Throwable ignored) {}
    }

    /**
     * Alpha byte scaled to 0..1, e.g. 0x80 gives about 0.50.
     */
    private float alphaOf(int color) { return ((color >>> 24) & 0xFF) / 255f; }

    /**
     * 轻量版 Drawable：和 AmbientBackground 保持一致的色板，但只画底色渐变。
     */
    public static class Surface extends android.graphics.drawable.Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Skin skin;
        /**
         * Size the cached gradient was built for; setSkin resets cacheW to -1 to force a rebuild.
         */
        private int cacheW = -1, cacheH = -1;
        private LinearGradient base;

        public Surface() { try { SkinManager m = SkinManager.get(); skin = m != null ? m.skin() : Skins.defaultSkin(); } catch (Throwable t) { skin = Skins.defaultSkin(); } }
        public void setSkin(Skin s) { if (s == null) return; skin = s; cacheW = -1; invalidateSelf(); }

        @Override public void draw(Canvas canvas) {
            android.graphics.Rect b = getBounds();
            int w = b.width(), h = b.height();
            if (w <= 0 || h <= 0 || skin == null) return;
            // The gradient is rebuilt only when the bounds size changes or none exists yet.
            if (cacheW != w || cacheH != h || base == null) {
                base = new LinearGradient(0f, 0f, w * 0.35f, h,
                        skin.bgTop, skin.bgBottom, Shader.TileMode.CLAMP);
                cacheW = w; cacheH = h;
            }
            canvas.save();
            // The gradient is built from 0,0, so the canvas is shifted to the bounds' top-left and
            // restored afterwards.
            canvas.translate(b.left, b.top);
            try {
                paint.setShader(base);
                canvas.drawRect(0, 0, w, h, paint);
                paint.setShader(null);
            } catch (Throwable ignored) {}
            canvas.restore();
        }
        /**
         * Alpha and colour filters are ignored, and opacity is reported as opaque whatever the
         * skin colours.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(android.graphics.ColorFilter c) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }
}
