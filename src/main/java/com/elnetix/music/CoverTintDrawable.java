/*
 * Paints a rounded rectangle filled with a vertical four-stop gradient, from the top colour
 * through a mixed middle colour to the bottom colour, plus an optional inset stroke. The setters
 * update fields and call invalidateSelf; those that affect the gradient also drop the cached
 * shader. draw() then calls ensureShader, which rebuilds the LinearGradient only when the size,
 * endFraction or colours differ from the values it last built with. getOpacity reports translucent
 * whenever the corners are rounded or the fill alpha is below 255.
 */
package com.elnetix.music;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 封面取色背景：手绘「自顶向下带中间过渡的三色渐变」+ 圆角 + 细描边。
 *
 * <p>中间色经 {@link SkinManager#mix} 由顶/底色混合得到；以 {@link #setEndFraction(float)} 调节
 * 「底色出现的高度」。顶/底取色、圆角、描边经 setter 传入，Shader 缓存按宽/高/占比/颜色键控自动重建。
 */
public class CoverTintDrawable extends Drawable {

    /**
     * These defaults are used until setColors is called.
     */
    private int topColor = 0xFFF4F8FD;
    private int bottomColor = 0xFFFBFCFE;
    private float radiusPx = 0f;
    /**
     * A stroke width of 0 means draw() skips the stroke.
     */
    private int strokeWidthPx = 0;
    private int strokeColor = 0;

    /**
     * 三色渐变中「底色出现」的高度比例：值越小底色越早出现，值越大渐变越温和。
     * 中间停点按该比例缩放。
     */
    private float endFraction = 0.62f;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * A null shader forces ensureShader to rebuild it on the next draw.
     */
    private LinearGradient shader;
    /** Shader 缓存键：尺寸/占比/顶/底色任一变化即重建。 */
    private int shaderW = -1, shaderH = -1, shaderTop = 0, shaderBottom = 0;
    private float shaderEnd = -1f;

    public CoverTintDrawable() {
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 设置顶/底目标色；中间色由 SkinManager.mix 自动派生。
     */
    public void setColors(int top, int bottom) {
        // Identical colours return early and avoid a redundant redraw.
        if (top == topColor && bottom == bottomColor) {
            return;
        }
        topColor = top;
        bottomColor = bottom;
        shader = null;
        invalidateSelf();
    }

    /** 底色出现高度比例，范围 0.22..0.95；变化时自动重建渐变 Shader。 */
    public void setEndFraction(float fraction) {
        // The value is clamped to the range: 1.2 becomes 0.95 and 0.1 becomes 0.22.
        float f = Math.max(0.22f, Math.min(0.95f, fraction));
        // Changes under 0.004 are ignored, e.g. 0.62 to 0.623 does nothing.
        if (Math.abs(f - endFraction) < 0.004f) {
            return;
        }
        endFraction = f;
        shader = null;
        invalidateSelf();
    }

    public void setCorner(float radiusPx) {
        float r = Math.max(0f, radiusPx);
        // Negative radii become 0, and changes under half a pixel are ignored; the radius is not
        // part of the shader, so the cache is kept.
        if (Math.abs(r - this.radiusPx) < 0.5f) {
            return;
        }
        this.radiusPx = r;
        invalidateSelf();
    }

    /**
     * There is no equality check here, so every call triggers a redraw.
     */
    public void setStroke(int widthPx, int color) {
        strokeWidthPx = Math.max(0, widthPx);
        strokeColor = color;
        invalidateSelf();
    }

    private void ensureShader(int w, int h) {
        if (shader != null && w == shaderW && h == shaderH
                && Math.abs(endFraction - shaderEnd) < 1e-4f
                && topColor == shaderTop && bottomColor == shaderBottom) {
            return;
        }
        shaderW = w;
        shaderH = h;
        shaderEnd = endFraction;
        shaderTop = topColor;
        shaderBottom = bottomColor;
        // The 0.02 floor keeps the end stop above 0; with the default 0.62 the stops are 0,
        // 0.3596, 0.62 and 1.
        float end = Math.max(0.02f, endFraction);
        // The middle colour comes from SkinManager.mix with a weight of 0.52.
        int mid = SkinManager.mix(topColor, bottomColor, 0.52f);
        // The gradient spans y 0 to h in canvas coordinates; the repeated bottom colour holds it
        // flat from the end stop down to the bottom edge.
        shader = new LinearGradient(0, 0, 0, h,
                new int[]{topColor, mid, bottomColor, bottomColor},
                new float[]{0f, 0.58f * end, end, 1f},
                Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        if (rect.isEmpty()) {
            return;
        }
        // The rounded size doubles as the cache key, so sub-pixel size changes do not rebuild the
        // shader.
        int w = Math.round(rect.width());
        int h = Math.round(rect.height());
        if (w <= 0 || h <= 0) {
            return;
        }
        ensureShader(w, h);
        fillPaint.setShader(shader);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, radiusPx, radiusPx, fillPaint);

        if (strokeWidthPx > 0) {
            // A stroke is centred on its path, so moving the rect in by half the width keeps the
            // whole stroke inside the bounds, e.g. width 2 gives an inset of 1.
            float inset = strokeWidthPx / 2f;
            // Clearing the shader makes the stroke a solid strokeColor.
            strokePaint.setShader(null);
            strokePaint.setStrokeWidth(strokeWidthPx);
            strokePaint.setColor(strokeColor);
            // With no corner radius the round rect is a plain rectangle.
            RectF strokeRect = new RectF(rect.left + inset, rect.top + inset,
                    rect.right - inset, rect.bottom - inset);
            // The radius is reduced by the inset so the stroke follows the inner curve of the
            // fill, e.g. radius 12 with width 2 gives 11, never less than 0.
            canvas.drawRoundRect(strokeRect,
                    Math.max(0f, radiusPx - inset), Math.max(0f, radiusPx - inset),
                    strokePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the fill paint takes the alpha; the stroke keeps its own colour's alpha.
        fillPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The colour filter affects the gradient fill only, not the stroke.
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Rounded corners and a faded fill let what is behind show through.
        return radiusPx > 0f || fillPaint.getAlpha() < 255 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }
}
