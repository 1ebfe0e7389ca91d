/*
 * Draws an ImageView's content clipped to a rounded rectangle or a circle. The radius and circle
 * flag come from XML attributes or setRadius. onDraw rebuilds the clip path from the current size
 * on every draw and falls back to plain drawing when no clip is needed or clipping throws.
 */
package com.elnetix.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片视图：按圆角半径（0=方角）或圆形裁剪，
 * 让专辑封面 / 缩略图跟随卡片圆角观感。
 * 裁剪异常时回落到普通绘制。
 */
public class RoundedImageView extends ImageView {

    private float radius = 0f;        // 圆角半径（px）
    private boolean circle = false;   // true ⇒ 圆形（按短边取材）

    private final Path clip = new Path();
    private final RectF rect = new RectF();

    /**
     * Without attributes the view has square corners until setRadius is called.
     */
    public RoundedImageView(Context c) { super(c); }
    public RoundedImageView(Context c, AttributeSet a) { super(c, a); read(c, a); }
    public RoundedImageView(Context c, AttributeSet a, int d) { super(c, a, d); read(c, a); }

    private void read(Context c, AttributeSet a) {
        if (a == null) return;
        try {
            TypedArray ta = c.obtainStyledAttributes(a, R.styleable.RoundedImageView);
            radius = ta.getDimension(R.styleable.RoundedImageView_rivRadius, 0f);
            circle = ta.getBoolean(R.styleable.RoundedImageView_rivCircle, false);
            // If reading the attributes fails, the defaults stay in place: square corners, no
            // circle.
            ta.recycle();
        } catch (Throwable ignore) { }
    }

    /** 代码侧设置圆角半径（px）。 */
    public void setRadius(float r) { radius = r; invalidate(); }

    private boolean needClip(int w, int h) {
        if (w <= 0 || h <= 0) return false;
        if (circle) return true;
        // The radius is capped at half the shorter side; e.g. 200×100 with radius 80 gives 50, and
        // an effective radius of 1 px or less skips clipping.
        float effective = Math.min(radius, Math.min(w, h) / 2f);
        return effective > 1f;
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (!needClip(w, h)) { super.onDraw(canvas); return; }

        clip.reset();
        if (circle) {
            // The circle is centred and its diameter is the shorter side; for 200×100 that is
            // radius 50 at (100, 50).
            clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        } else {
            float r = Math.min(radius, Math.min(w, h) / 2f);
            rect.set(0, 0, w, h);
            clip.addRoundRect(rect, r, r, Path.Direction.CW);
        }
        // Saving before the clip lets restoreToCount in finally remove it even when drawing
        // throws.
        int sc = canvas.save();
        try {
            canvas.clipPath(clip);
            super.onDraw(canvas);
        } catch (Throwable t) {
            // 不支持 clipPath 时，退回普通方角绘制。
            super.onDraw(canvas);
        } finally {
            canvas.restoreToCount(sc);
        }
    }
}
