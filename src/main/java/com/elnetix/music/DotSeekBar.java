/*
 * Draws a seek bar by hand as a rounded track, a filled progress part and a two-circle dot, after
 * hiding the stock thumb and progress drawable. Touches are handled directly: onTouchEvent maps
 * the finger's x to progress through updateFromTouch. That method sets progress with the listener
 * detached, then reports the change itself as user input. A private copy of the listener, kept by
 * setOnSeekBarChangeListener, makes this possible. applySkin recolours the same paints that onDraw
 * uses.
 */
package com.elnetix.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.SeekBar;

/**
 * 自绘进度条：细轨道 + 圆形拖动点。
 */
public class DotSeekBar extends SeekBar {

    /**
     * trackPaint draws the unplayed track, progPaint the played part, ringPaint the outer dot and
     * corePaint its centre.
     */
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint corePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private final RectF rect = new RectF();

    /**
     * Pixel defaults used only if init fails before reading density; init replaces them with
     * dp-scaled values.
     */
    private float density = 1f, dotR = 8f, coreR = 4f, trackH = 4f, padH = 12f;
    /**
     * Kept here because updateFromTouch must call the listener directly and also detach and
     * reattach it on the superclass.
     */
    private OnSeekBarChangeListener seekListener;

    public DotSeekBar(Context context) { super(context); init(context); }
    public DotSeekBar(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public DotSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); init(context);
    }

    private void init(Context context) {
        try {
            density = context.getResources().getDisplayMetrics().density;
            // A zero or negative density is treated as 1 so the sizes below stay positive.
            if (density <= 0) density = 1f;
            dotR = 8f * density;
            coreR = 4f * density;
            trackH = 4f * density;
            // For example, at density 2 dotR is 16px and padH is 24px.
            padH = dotR + 4f * density;   // 两端留出拖动点 + 边距，不被裁
            trackPaint.setColor(context.getResources().getColor(R.color.track_bg));
            int accent;
            try { accent = context.getResources().getColor(R.color.accent); }
            catch (Throwable t) { accent = 0xFF1DB954; }
            progPaint.setColor(accent);
            ringPaint.setColor(accent);
            corePaint.setColor(context.getResources().getColor(R.color.thumb_core));
            // With no thumb and a transparent progress drawable, only the shapes drawn in onDraw
            // show. Padding is zeroed because padH already provides the side insets.
            setThumb(null);
            GradientDrawable g = new GradientDrawable();
            g.setColor(Color.TRANSPARENT);
            setProgressDrawable(g);
            setPadding(0, 0, 0, 0);
        } catch (Throwable t) {
            // On failure the error is logged, and the view keeps the defaults set so far.
            CrashLog.record(context, "DotSeekBar.init 失败", t);
        }
    }

    /** 按当前皮肤给进度条重新上色：未播轨道 / 已播进度 / 拖动点。 */
    public void applySkin(int track, int prog, int core) {
        try {
            trackPaint.setColor(track);
            progPaint.setColor(prog);
            // The ring shares the progress colour so the dot matches the played part.
            ringPaint.setColor(prog);
            corePaint.setColor(core);
            invalidate();
        } catch (Throwable ignored) {}
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // The height is the dot diameter plus 6dp, e.g. 32 + 12 = 44px at density 2.
            // getDefaultSize uses this only when the height spec is unspecified, and otherwise the
            // spec's size.
            int h = (int) (2 * dotR + 6f * density);
            setMeasuredDimension(
                    getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    getDefaultSize(h, heightMeasureSpec));
        } catch (Throwable t) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        try {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            float cy = h / 2f;
            float l = padH, r = w - padH;
            // In a view too narrow for padH, the margins shrink to dotR; if the track is still
            // under 1px, nothing is drawn.
            if (r - l < 1f) { l = dotR; r = w - dotR; if (r - l < 1f) return; }
            // Half of the track thickness, capped by the view height, serves as both the
            // half-height and the corner radius.
            float half = Math.min(trackH, h) / 2f;

            rect.set(l, cy - half, r, cy + half);
            canvas.drawRoundRect(rect, half, half, trackPaint);

            int max = getMax();
            // Progress becomes a fraction clamped to 0..1, e.g. 30 of 120 gives 0.25; with l=24
            // and r=376, pos is 24 + 0.25 * 352 = 112.
            float prog = max <= 0 ? 0 : (float) getProgress() / max;
            if (prog < 0) prog = 0;
            if (prog > 1) prog = 1;
            float pos = l + prog * (r - l);

            // The filled bar is at least one corner radius long, so at zero progress it still
            // shows as a small rounded stub.
            rect.set(l, cy - half, Math.max(pos, l + half), cy + half);
            canvas.drawRoundRect(rect, half, half, progPaint);

            // The core is drawn after the ring so it sits on top.
            canvas.drawCircle(pos, cy, dotR, ringPaint);
            canvas.drawCircle(pos, cy, coreR, corePaint);
        } catch (Throwable t) {
            CrashLog.record(getContext(), "DotSeekBar.onDraw 失败", t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops scrolling parents from taking over the drag from the first touch until
                    // up or cancel releases it.
                    disallow(true);
                    if (listener() != null) listener().onStartTrackingTouch(this);
                    updateFromTouch(event.getX());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    updateFromTouch(event.getX());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Up and cancel also apply the last x, so the final finger position counts.
                    updateFromTouch(event.getX());
                    disallow(false);
                    if (listener() != null) listener().onStopTrackingTouch(this);
                    return true;
            }
        } catch (Throwable t) {
            CrashLog.record(getContext(), "DotSeekBar.onTouchEvent 失败", t);
            return true;
        }
        // Every event is consumed, including those of actions not handled above.
        return true;
    }

    /** 取回保存的拖动回调监听器 */
    private OnSeekBarChangeListener listener() {
        return seekListener;
    }

    /** 让父 ListView/ScrollView 别抢这次触摸 */
    private void disallow(boolean disallow) {
        try {
            ViewParent p = getParent();
            if (p != null) p.requestDisallowInterceptTouchEvent(disallow);
        } catch (Throwable ignored) {}
    }

    /** 把监听器存一份，触摸时直接回调 */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        seekListener = l;
        // The superclass also gets the listener, so progress set from code still reaches it
        // through the framework.
        try { super.setOnSeekBarChangeListener(l); } catch (Throwable ignored) {}
    }

    /**
     * Maps x onto the padded track, e.g. width 400 and padH 24 give a span of 352; x=200 gives rel
     * 0.5, which is 50 when max is 100.
     */
    private void updateFromTouch(float x) {
        int w = getWidth();
        if (w <= 0) return;
        float l = padH, r = w - padH;
        // A zero or negative span maps every touch to the start.
        float rel = (r - l) <= 0 ? 0 : (x - l) / (r - l);
        if (rel < 0) rel = 0;
        if (rel > 1) rel = 1;
        int max = getMax();
        int target = Math.round(rel * max);
        if (target != getProgress()) {
            // Detached while setting, so the listener hears this step once, below, as the user's.
            try { super.setOnSeekBarChangeListener(null); setProgress(target); } catch (Throwable ignored) {}
            try { super.setOnSeekBarChangeListener(seekListener); } catch (Throwable ignored) {}
            invalidate();
        }
        // Called on every touch step, even when progress did not change, always with fromUser
        // true.
        if (seekListener != null) {
            seekListener.onProgressChanged(this, getProgress(), true);
        }
    }
}
