/*
 * Draws lyrics as three rows around a fractional visual index vidx. The row at offset 0 gets the
 * accent colour and the large size. Rows up to 1.5 lines away blend toward the secondary colour
 * and the normal size, and fade outward through a vertical gradient. setData stores the list and
 * the active index. Advancing by exactly one line animates vidx to the new index over 340 ms and
 * repaints on every frame; any other change jumps straight there. onDraw chooses the visible rows
 * from vidx, and drawRow centres each text inside its third of the padded height, adding an
 * ellipsis when it is too wide.
 */
package com.elnetix.music;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.List;

/**
 * 三行歌词视图
 *
 *  上一行 / 当前行 / 下一行，每行占可用高度的 1/3
 *  当前行使用强调色和大字号，上下两行淡化并向外侧渐隐
 *  切换到下一行时平滑滚动
 */
public class ThreeLineLyricView extends View {

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private List<Lyrics.Line> lines;
    /**
     * -1 means no active line.
     */
    private int active = -1;        // 当前歌词行索引
    /**
     * -1 means not positioned yet; onDraw then uses active instead.
     */
    private float vidx = -1f;       // 用于平滑滚动的视觉行索引
    /**
     * The running scroll animator. The end listener compares against it to tell whether its own
     * animation is still the current one.
     */
    private ValueAnimator anim;
    private float sizeOn, sizeOff;

    public ThreeLineLyricView(Context c) { super(c); init(c); }
    public ThreeLineLyricView(Context c, AttributeSet a) { super(c, a); init(c); }
    public ThreeLineLyricView(Context c, AttributeSet a, int s) { super(c, a, s); init(c); }

    private void init(Context c) {
        sizeOn = c.getResources().getDimension(R.dimen.lyric_size_on);
        sizeOff = c.getResources().getDimension(R.dimen.lyric_size);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<Lyrics.Line> lst, int active) {
        // The list is compared by reference, so passing the same list object with the same index
        // does nothing.
        if (this.lines == lst && this.active == active) return;
        final boolean newList = (lst != this.lines);
        final int prevActive = this.active;
        this.lines = lst;
        this.active = active;
        ValueAnimator old = anim;
        // anim is cleared before cancel(), because cancel() triggers onAnimationEnd. That listener
        // then sees a != anim and does not snap vidx to the stale target.
        if (old != null) { anim = null; old.cancel(); }
        // 跳到下一行 -> 平滑滚动；其他 -> 直接跳转
        if (!newList && active >= 0 && prevActive >= 0 && active == prevActive + 1) {
            // Starts from the current vidx, so a step that arrives mid-scroll continues smoothly:
            // with vidx at 4.6 and active moving from 5 to 6, it scrolls from 4.6 to 6.
            final float from = vidx < 0 ? prevActive : vidx;
            final float to = active;
            ValueAnimator va = ValueAnimator.ofFloat(from, to);
            va.setDuration(340);
            va.setInterpolator(new DecelerateInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) {
                    vidx = (Float) a.getAnimatedValue();
                    invalidate();
                }
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator a) {
                    // Only the animator that is still current snaps vidx exactly onto its target
                    // and releases itself.
                    if (a == anim) { vidx = to; anim = null; invalidate(); }
                }
            });
            anim = va;
            va.start();
        } else {
            // A new list, a backward move or a skip of several lines jumps without animation.
            vidx = active;
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas can) {
        super.onDraw(can);
        final int w = getWidth();
        final int h = getHeight();
        // Nothing is drawn before layout gives the view a size.
        if (w <= 0 || h <= 0) return;

        Skin skin = SkinManager.get() == null ? null : SkinManager.get().skin();
        // Fixed fallback colours are used when no skin is available.
        final int accent = skin == null ? 0xFF5B8CFF : skin.accent;
        final int textSec = skin == null ? 0xFFA0A0A0 : skin.textSec;

        final float pt = getPaddingTop();
        final float pb = getPaddingBottom();
        final float pl = getPaddingLeft();
        final float pr = getPaddingRight();

        final float bh = h - pt - pb;       // 可用高度
        if (bh <= 0) return;
        // With 300 px of usable height, each row is 100 px tall.
        final float rh = bh / 3f;           // 行高，每行 1/3（上一行 / 当前 / 下一行）

        float cIdx = vidx < 0 ? active : vidx;
        float bw = w - pl - pr;             // 可用宽度

        // 绘制视觉位置前后 1.5 行范围内的行
        int firstRow = (int) Math.floor(cIdx - 1.5f);
        int lastRow  = (int) Math.ceil(cIdx + 1.5f);
        int centerRow = Math.round(cIdx);

        for (int row = firstRow; row <= lastRow; row++) {
            float off = row - cIdx;          // 相对视觉位置的偏移（0:当前；-1:上行；+1:下行）
            float absOff = Math.abs(off);
            if (absOff > 1.5f) continue;     // 超出范围不绘制

            // Offset -1 puts the row top at pt, offset 0 at pt+rh and offset +1 at pt+2rh;
            // fractional offsets slide between these positions during a scroll.
            float rowTop = pt + (off + 1f) * rh;
            float dist = absOff > 1f ? 1f : absOff;   // 离中心的距离，最大为 1
            int rowColor = blend(accent, textSec, dist);// 当前行强调色 -> 其他行次要色
            // At dist 0.4, the colour is 60% accent and 40% textSec, and the size has moved 40% of
            // the way from sizeOn to sizeOff.
            float rowSize = sizeOn + (sizeOff - sizeOn) * dist;  // 当前行大字号 -> 其他行普通字号

            // 上下两行向外侧渐隐
            Shader shader = null;
            // For rows above the centre, the gradient runs from faint at the top edge to full at
            // the bottom. At dist 1 the outer edge has alpha 0.12 × 255 = 30. faded replaces the
            // alpha rather than multiplying it.
            if (off < 0) {
                shader = new LinearGradient(0, rowTop, 0, rowTop + rh,
                        faded(rowColor, 1f - dist * 0.88f),
                        faded(rowColor, 1f), Shader.TileMode.CLAMP);
            } else if (off > 0) {
                shader = new LinearGradient(0, rowTop, 0, rowTop + rh,
                        faded(rowColor, 1f),
                        faded(rowColor, 1f - dist * 0.88f),
                        Shader.TileMode.CLAMP);
            }
            // centerRow is passed along so drawRow knows which row gets the placeholder when it
            // has no text.
            drawRow(can, row, rowTop, rh, bw, w, rowColor, shader, rowSize, centerRow);
        }
    }

    private void drawRow(Canvas can, int idx, float rowTop, float rowH, float bw, int w,
                         int color, Shader shader, float size, int centerRow) {
        String txt = null;
        CharSequence cs = null;
        // Indices before the first line or past the last one stay null and draw nothing, unless
        // they are the centre row.
        if (idx >= 0 && lines != null && idx < lines.size()) {
            txt = lines.get(idx).text;
            cs = txt;
        }
        // 当前行没有文字时显示音符
        if (idx == centerRow && (txt == null || txt.length() == 0)) {
            txt = "♪";
            cs = txt;
        }
        if (cs == null || txt.length() == 0) return;

        paint.setTextSize(size);
        paint.setColor(color);
        paint.setShader(shader);

        // 超出宽度时末尾显示省略号
        if (bw > 0) {
            // Measured with the size that was just set, so setTextSize must run before the
            // ellipsize call.
            cs = TextUtils.ellipsize(cs, paint, bw, TextUtils.TruncateAt.END);
        }

        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline until the middle of the glyph box sits on the middle of the row.
        float baseline = rowTop + rowH / 2f - (fm.ascent + fm.descent) / 2f;
        can.drawText(cs.toString(), w / 2f, baseline, paint);

        // The paint is shared across rows, so the shader is reset for the next row.
        paint.setShader(null);   // 清除 shader，避免影响后续绘制
    }

    // 按 t（0~1）在两个 ARGB 颜色之间逐通道插值
    private static int blend(int a, int b, float t) {
        // Example: t 0.5 between the red channels 0x5B (91) and 0xA0 (160) gives (int) 125.5 =
        // 125.
        if (t <= 0) return a;
        if (t >= 1) return b;
        int aa = (a >>> 24) & 0xFF, ra = (a >>> 16) & 0xFF, ga = (a >>> 8) & 0xFF, ba = a & 0xFF;
        int ab = (b >>> 24) & 0xFF, rb = (b >>> 16) & 0xFF, gb = (b >>> 8) & 0xFF, bb = b & 0xFF;
        float nt = 1f - t;
        int ao = (int) (aa * nt + ab * t);
        int ro = (int) (ra * nt + rb * t);
        int go = (int) (ga * nt + gb * t);
        int bo = (int) (ba * nt + bb * t);
        return (ao << 24) | (ro << 16) | (go << 8) | bo;
    }

    // 保留 RGB，按 alpha（0~1）设置透明度
    private static int faded(int c, float alpha) {
        if (alpha < 0) alpha = 0;
        if (alpha > 1) alpha = 1;
        // The alpha is clamped first; 0.12 becomes 30.
        int aa = (int) (alpha * 255f);
        return (aa << 24) | (c & 0x00FFFFFF);
    }
}
