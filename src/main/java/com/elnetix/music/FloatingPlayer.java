/*
 * Runs a draggable mini-player in a system overlay window that drives PlayerService. show()
 * inflates the layout, tints it from the skin, scales it by a size preset, measures the expanded
 * and collapsed shapes and adds the window, while hide() cancels pending callbacks and animators
 * and drops the view references. While shown, a 500 ms tick copies position and duration from the
 * service into the seekbar, and update() pushes the song info and play state. onTouch splits
 * gestures into drag, tap and long press. A long press toggles auto-collapse, and an idle timer
 * that is re-armed after each interaction collapses the window by animating its layout params.
 */
package com.elnetix.music;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Floating mini-player shown in an overlay window.
 *
 * Interactions:
 *  - drag: move the window freely over the screen
 *  - tap ◀ ❚❚ ▶: previous / play-pause / next
 *  - tap ✕: close the floating player
 *  - tap the cover (or the collapsed window): expand / collapse
 *  - tap elsewhere: open the main activity
 *  - touch and hold for 1.5 s: toggle auto-collapse after 10 s without interaction
 */
public class FloatingPlayer implements View.OnTouchListener {

    /**
     * Delay before idleCollapse runs; armIdle posts it only while the window is shown, expanded
     * and has auto-collapse on.
     */
    private static final int IDLE_COLLAPSE_MS = 10_000;

    /**
     * Key in the "cfg" preferences; read in the constructor and rewritten each time a long press
     * flips the flag.
     */
    private static final String PREF_AUTO_COLLAPSE = "float_autocollapse";

    /**
     * Key for the size preset index; sizeIndex treats the stored value as an index into
     * SIZE_SCALES.
     */
    static final String PREF_FLOAT_SIZE = "float_size";

    /**
     * Multipliers applied to dimen resources by scaledPx; index 0 is the unscaled default, and
     * preset 1 turns a 40 px dimen into round(51.2) = 51 px.
     */
    private static final float[] SIZE_SCALES = { 1.00f, 1.28f, 1.56f };

    /**
     * Hold time for a long press; the ring fills from empty to full over this span.
     */
    private static final int LONG_PRESS_MS = 1500;
    /**
     * Interval between ring redraws, so a full hold takes about 38 frames.
     */
    private static final int PRESS_FRAME_MS = 40;

    /**
     * Context for resources, preferences, toasts and starting the activity; svc receives every
     * playback command.
     */
    private final Context ctx;
    private final PlayerService svc;
    private final WindowManager wm;

    /**
     * View references are valid only between a successful show and hide, which nulls them; most
     * methods check showing or null before using them.
     */
    private View root, bar;
    private  android.widget.ImageView cover;
    private TextView title, artist;
    private android.widget.ImageView prev, play, next, close;
     private android.widget.SeekBar seek;
    private PressRing pressRing;
    /**
     * Becomes true only after wm.addView succeeds; every runnable checks it so a stale post does
     * nothing.
     */
    private boolean showing;
    /**
     * All timers run on the main thread so they can touch the views directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** True while the user is dragging the progress seekbar (suppresses background sync). */
    private boolean seeking = false;

    /** Poll playback position into the float seekbar; self-rescheduling while shown. */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (!showing) return;
            syncProgress();
            // Reposts itself every 500 ms; it stops on its own once showing is false, and hide
            // also removes it.
            ui.postDelayed(this, 500);
        }
    };

    /**
     * Overlay window params, mutated in place by drag and animation and pushed through safeUpdate;
     * null until the first show.
     */
    private WindowManager.LayoutParams lp;

    /**
     * Current shape of the window; show resets it to expanded each time.
     */
    private boolean expanded = true;
    private boolean autoCollapse = true;  // collapse after the idle timeout
    /**
     * Scale and index of the size preset, refreshed from preferences on each show.
     */
    private float sizeScale = 1f;
    private int sizeIdx = 0;
    /**
     * Pixel sizes from measureShapes: the full bar and the side of the square collapsed window;
     * setExpanded animates between them.
     */
    private int expandedW, expandedH, collapsedSide;
    /**
     * Skin colors for the icons and ring, or fixed fallbacks when the skin cannot be read.
     */
    private int colorAccent, colorPrimary, colorTertiary;

    /**
     * anim drives expand and collapse, spinAnim the cover twirl; starting either one cancels its
     * previous run.
     */
    private ValueAnimator anim;
    private ValueAnimator spinAnim;

    /**
     * Distance in px a finger must travel before a touch counts as a drag; at least 10 dp.
     */
    private int moveSlop;

    /**
     * Raw screen coordinates and window position at ACTION_DOWN; a drag moves the window by the
     * raw delta from these.
     */
    private float downX, downY;
    private int startX, startY;
    /**
     * Set once the slop is exceeded; it suppresses the tap action on ACTION_UP.
     */
    private boolean moved;

    // long-press state
    private boolean pressActive;
    /**
     * Uptime at ACTION_DOWN; both press runnables measure the hold from it.
     */
    private long pressStartAt;
    /**
     * Set when the long press fired during this gesture, so ACTION_UP does not also run a tap.
     */
    private boolean longFired;
    /**
     * Whether ACTION_DOWN landed on the cover; this decides between toggling the shape and opening
     * the main activity.
     */
    private boolean downOnCover;

    // Long press toggles auto-collapse; the ring over the cover shows its progress.
    
    private final Runnable longPress = new Runnable() {
        @Override public void run() {
            if (!showing || lp == null || !pressActive) return;
            // Posted for the exact deadline; the elapsed-time check ignores an early run, and only
            // one firing happens because fireLongPress clears pressActive.
            if (SystemClock.uptimeMillis() - pressStartAt < LONG_PRESS_MS) return;
            fireLongPress();
        }
    };

    /**
     * Animation loop: every PRESS_FRAME_MS it sets the ring to elapsed/1500, so 600 ms gives 0.4,
     * and it fires the long press once the hold reaches 1500 ms.
     */
    private final Runnable pressTick = new Runnable() {
        @Override public void run() {
            if (!pressActive || !showing || lp == null) return;
            long dt = SystemClock.uptimeMillis() - pressStartAt;
            if (pressRing != null) {
                pressRing.setProgress(Math.min(1f, dt / (float) LONG_PRESS_MS));
            }
            if (dt >= LONG_PRESS_MS) fireLongPress();
            else ui.postDelayed(this, PRESS_FRAME_MS);
        }
    };

    private final Runnable idleCollapse = new Runnable() {
        @Override public void run() {
            // Collapses with animation only if the window is still shown and expanded when the
            // timer ends.
            if (showing && expanded) setExpanded(false, true);
        }
    };

    /**
     * The stored auto-collapse flag defaults to true when it is missing or unreadable.
     */
    public FloatingPlayer(Context ctx, PlayerService svc) {
        this.ctx = ctx;
        this.svc = svc;
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        try {
            autoCollapse = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                    .getBoolean(PREF_AUTO_COLLAPSE, true);
        } catch (Throwable ignored) {}
    }

    //  long press → toggle auto-collapse
    private void startPress() {
        // Called from ACTION_DOWN; it starts the hold clock and shows the ring.
        if (!showing || lp == null) return;
        pressActive = true;
        pressStartAt = SystemClock.uptimeMillis();
        if (pressRing != null) {
            if (bar != null && cover != null) {
                try {
                    // Moves the ring over the cover's current spot, adding the bar's vertical
                    // translation because a collapsed window shifts the bar, so the ring stays
                    // aligned after any size change.
                    FrameLayout.LayoutParams plp = (FrameLayout.LayoutParams) pressRing.getLayoutParams();
                    if (plp != null) {
                        plp.leftMargin = bar.getLeft() + cover.getLeft();
                        plp.topMargin = bar.getTop() + Math.round(bar.getTranslationY()) + cover.getTop();
                        plp.width = cover.getWidth();
                        plp.height = cover.getHeight();
                        pressRing.setLayoutParams(plp);
                    }
                } catch (Throwable ignored) {}
            }
            pressRing.setProgress(0f);
            pressRing.setVisibility(View.VISIBLE);
        }
        // Both runnables are cleared first so a repeated ACTION_DOWN leaves no duplicates;
        // longPress is posted for the absolute deadline while pressTick starts at once.
        ui.removeCallbacks(longPress);
        ui.removeCallbacks(pressTick);
        ui.postAtTime(longPress, pressStartAt + LONG_PRESS_MS);
        ui.post(pressTick);
    }

    /**
     * Stops both press runnables and hides the ring; called when a drag starts, on up or cancel,
     * when the press fires and from hide.
     */
    private void cancelPress() {
        pressActive = false;
        ui.removeCallbacks(longPress);
        ui.removeCallbacks(pressTick);
        if (pressRing != null) {
            pressRing.setProgress(0f);
            pressRing.setVisibility(View.GONE);
        }
    }

    private void fireLongPress() {
        if (!pressActive || !showing || lp == null) return;
        // Cancelling before the flip makes a second runnable that reaches this method return
        // early, so each hold toggles only once.
        cancelPress();
        longFired = true;
        autoCollapse = !autoCollapse;
        try {
            ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                    .edit().putBoolean(PREF_AUTO_COLLAPSE, autoCollapse).apply();
        } catch (Throwable ignored) {}
        // Turning the flag on starts the 10 s countdown at once; turning it off removes any
        // pending collapse.
        if (autoCollapse) armIdle();
        else ui.removeCallbacks(idleCollapse);
        // The spin direction shows the new state: clockwise when enabled, counter-clockwise when
        // disabled, followed by a toast.
        spinCover(autoCollapse);
        toast(autoCollapse ? "已开启 · 无操作 10 秒自动收回" : "已关闭 · 不再自动收回");
    }

    public boolean isShowing() { return showing; }

    public  void show() {
        // No-op while already shown, so repeated calls never add a second window.
        if (showing || wm == null) return;
        // Re-read the size pref on every show so a changed setting applies
        // the next time the window is shown.
        sizeIdx = sizeIndex(ctx);
        sizeScale = SIZE_SCALES[sizeIdx];
        
        // Inflated with no parent; the window manager supplies the root's layout when the view is
        // added.
        root = LayoutInflater.from(ctx).inflate(R.layout.float_player, null);
        bar = root.findViewById(R.id.fBar);
        cover = root.findViewById(R.id.fCover);
        title = root.findViewById(R.id.fTitle);
        artist = root.findViewById(R.id.fArtist);
        prev = root.findViewById(R.id.fPrev);
        play = root.findViewById(R.id.fPlay);
        next = root.findViewById(R.id.fNext);
        close = root.findViewById(R.id.fClose);
        seek = root.findViewById(R.id.fSeek);
        if (seek != null) {
            seek.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                // seeking stops syncProgress from moving the thumb under the finger; the seek
                // reaches the service only when the drag ends, in the same units as getPosition.
                @Override public void onStartTrackingTouch(android.widget.SeekBar sb) { seeking = true; }
                @Override public void onProgressChanged(android.widget.SeekBar sb, int progress, boolean fromUser) {}
                @Override public void onStopTrackingTouch(android.widget.SeekBar sb) {
                    try { svc.seekTo(sb.getProgress()); } catch (Throwable ignored) {}
                    seeking = false;
                    armIdle();
                }
            });
        }

        // Tint with the active skin, like the rest of the UI.
        try {
            SkinManager sk = SkinManager.init(ctx);
            Skin s = sk.skin();
            // Background, text and icon colors come from the active skin.
            sk.bg(root, sk.solid(s.surface, s.radiusCard, 1, s.stroke));
            title.setTextColor(s.textPri);
            artist.setTextColor(s.textSec);
            colorAccent = s.accent;
            colorPrimary = s.textPri;
            colorTertiary = s.textTer;
        } catch (Throwable ignored) {
            // Fallback colors used if the skin cannot be loaded, so the icons and ring still get a
            // tint.
            colorAccent = 0xFF2BE0A8;
            colorPrimary = 0xFFF1F6FF;
            colorTertiary = 0xFF8A93A6;
        }
        // Order matters: colors must exist before icons are drawn, sizes must be applied before
        // measuring, and measuring must finish before the window params use expandedW and
        // expandedH.
        styleButtons(false);
        applySizeScale();
        measureShapes();

        try {
            int pad = scaledPx(R.dimen.f_pad);
            int coverSize = scaledPx(R.dimen.f_cover);
            // The ring is added as the root's last child so it draws over the bar; its first
            // position is only an estimate of the cover spot, which startPress corrects.
            PressRing ring = new PressRing(ctx, colorAccent);
            FrameLayout.LayoutParams rlp =
                    new FrameLayout.LayoutParams(coverSize, coverSize);
            rlp.leftMargin = pad;
            rlp.topMargin = pad;
            ring.setVisibility(View.GONE);
            ((FrameLayout) root).addView(ring, rlp);
            pressRing = ring;
        } catch (Throwable ignored) {
            pressRing = null;
        }
        // Drag slop is the system touch slop, but never less than 10 dp.
        try { moveSlop = Math.max(dp(10), ViewConfiguration.get(ctx).getScaledTouchSlop()); }
        catch (Throwable t) { moveSlop = dp(10); }

        // Button actions; the transport buttons also restart the idle timer.
        prev.setOnClickListener(v -> { armIdle(); svc.prev(); });
        play.setOnClickListener(v -> { armIdle(); svc.toggle(); });
        next.setOnClickListener(v -> { armIdle(); svc.next(); });
        // Close asks the service to disable the float instead of calling hide directly.
        close.setOnClickListener(v -> svc.setFloatEnabled(false));
        // Touches on the root outside the buttons reach onTouch.
        root.setOnTouchListener(this);

        // Overlays use TYPE_APPLICATION_OVERLAY from API 26 and fall back to TYPE_PHONE on older
        // releases.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        expanded = true;
        // Not focusable, so key input keeps going to the app underneath while touches inside the
        // window still arrive.
        lp = new WindowManager.LayoutParams(expandedW, expandedH,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = dp(16);
        lp.y = dp(110);
        // Clamps the start position so the expanded window fits on narrow screens, with a 2 dp
        // right margin and never a negative x.
        if (lp.x + expandedW > screenWidth()) {
            lp.x = Math.max(0, screenWidth() - expandedW - dp(2));
        }
        try {
            wm.addView(root, lp);
            showing = true;
            // The idle timer and the progress tick start only after the window was actually added.
            armIdle();
            // Start tracking playback position for the float seekbar.
            ui.removeCallbacks(progressTick);
            ui.post(progressTick);
        } catch (Throwable t) {
            // e.g. overlay permission missing; don't crash
            showing = false;
            root = null;
        }
    }

    // Size preset index stored in prefs; out-of-range values fall back to 0.
    

    static int sizeIndex(Context c) {
        int i = c.getSharedPreferences("cfg", Context.MODE_PRIVATE).getInt(PREF_FLOAT_SIZE, 0);
        // A stored 3 with three presets, or any negative value, returns 0.
        return (i < 0 || i >= SIZE_SCALES.length) ? 0 : i;
    }

    private int scaledPx(int dimenRes) {
        // Dimen pixels times the current scale, rounded; 12 px at 1.56 gives 19.
        return Math.round(ctx.getResources().getDimensionPixelSize(dimenRes) * sizeScale);
    }

    // Scales views and text from their dimen values; skipped at the default size.

    private void applySizeScale() {
        // Reads the preference again, so sizeScale matches it even if this runs outside show.
        sizeIdx = sizeIndex(ctx);
        sizeScale = SIZE_SCALES[sizeIdx];
        if (sizeScale <= 1f) return;
        try {
            setViewSize(cover, scaledPx(R.dimen.f_cover), scaledPx(R.dimen.f_cover));
            View meta = root.findViewById(R.id.fMeta);
            // Only the text column's width is scaled; WRAP_CONTENT is negative, so setViewSize
            // keeps its height.
            if (meta != null) setViewSize(meta, scaledPx(R.dimen.f_title_w), ViewGroup.LayoutParams.WRAP_CONTENT);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPx(R.dimen.f_title));
            artist.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPx(R.dimen.f_sub));
            View[] btns = { prev, play, next, close };
            for (View b : btns) {
                if (b != null) setViewSize(b, scaledPx(R.dimen.f_btn), scaledPx(R.dimen.f_btn));
            }
            int pad = scaledPx(R.dimen.f_pad);
            // Padding is set on the bar only when it is a ViewGroup.
            if (bar instanceof ViewGroup) ((ViewGroup) bar).setPadding(pad, pad, pad, pad);
        } catch (Throwable ignored) {}
    }

    private static void setViewSize(View v, int w, int h) {
        if (v == null) return;
        ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p == null) return;
        p.width = w;
        // Non-positive heights such as WRAP_CONTENT or MATCH_PARENT are ignored and the existing
        // height is kept.
        if (h > 0) p.height = h;
        v.setLayoutParams(p);
    }

    private void measureShapes() {
        int pad = scaledPx(R.dimen.f_pad);
        // The collapsed window is a square: the cover plus padding on both sides.
        collapsedSide = scaledPx(R.dimen.f_cover) + pad * 2;
        int mw = 0, mh = 0;
        try {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // An unspecified spec lets the bar report its natural size at the current scale.
            bar.measure(spec, spec);
            mw = bar.getMeasuredWidth();
            mh = bar.getMeasuredHeight();
        } catch (Throwable ignored) {}
        // The expanded size is never below the collapsed square: with 8 px padding and a 48 px
        // cover, collapsedSide is 64, so a 60 px tall bar becomes 64.
        expandedW = Math.max(mw, collapsedSide);
        expandedH = Math.max(mh, collapsedSide);
        // The bar is pinned to that size, so a shrinking window clips it rather than laying it out
        // again.
        if (bar.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) bar.getLayoutParams();
            fl.width = expandedW;
            fl.height = expandedH;
            bar.setLayoutParams(fl);
        } else {
            bar.setLayoutParams(new FrameLayout.LayoutParams(expandedW, expandedH));
        }
    }

    private void styleButtons(boolean playing) {
        // Nothing to style before show has found the buttons.
        if (prev == null) return;
        try {
            prev.setImageBitmap(NotifyIcons.icon(ctx, NotifyIcons.PREV, colorPrimary));
            next.setImageBitmap(NotifyIcons.icon(ctx, NotifyIcons.NEXT, colorPrimary));
            close.setImageBitmap(NotifyIcons.icon(ctx, NotifyIcons.CLOSE, colorTertiary));
            play.setImageBitmap(NotifyIcons.icon(ctx,
                    playing ? NotifyIcons.PAUSE : NotifyIcons.PLAY, colorAccent));
        } catch (Throwable ignored) {}
    }

    /**
     * Callbacks and animators are cleared before the showing check, so a hide after a failed show
     * still stops pending work.
     */
    public  void hide() {
        cancelPress();
        ui.removeCallbacks(longPress);
        ui.removeCallbacks(idleCollapse);
        ui.removeCallbacks(progressTick);
        seeking = false;
        if (anim != null) { try { anim.cancel(); } catch (Throwable ignored) {} anim = null; }
        if (spinAnim != null) { try { spinAnim.cancel(); } catch (Throwable ignored) {} spinAnim = null; }
        if (!showing || root == null) return;
        // removeView errors are swallowed so the references below are still cleared.
        try { wm.removeView(root); } catch (Throwable ignored) {}
        root = null;
        bar = null;
        cover = null;
        pressRing = null; // removed together with the root view
        prev = null;
        play = null;
        next = null;
        close = null;
        seek = null;
        showing = false;
    }

    // Sync position/duration into the float seekbar from the service player.
    // Skipped while the user is dragging so it doesn't fight the finger.
    private void syncProgress() {
        // Runs only while shown and after the seekbar was found.
        if (seek == null || !showing) return;
        try {
            int dur = svc.getDuration();
            int pos = svc.getPosition();
            // Clamps the position, so 185000 with a 180000 duration becomes 180000 and a negative
            // value becomes 0; a zero duration leaves the max unchanged.
            if (dur > 0 && pos > dur) pos = dur;
            if (pos < 0) pos = 0;
            if (dur > 0) seek.setMax(dur);
            if (!seeking) seek.setProgress(pos);
        } catch (Throwable ignored) {}
    }

    /** Refresh the displayed info. Safe to call often; cheap if not visible. */
    public  void update(Song s, boolean playing) {
        // Calls before show or after hide do nothing.
        if (!showing || root == null) return;
        try { if (play != null) play.setImageBitmap(NotifyIcons.icon(ctx,
                playing ? NotifyIcons.PAUSE : NotifyIcons.PLAY, colorAccent)); } catch (Throwable ignored) {}
        // With no song the title shows a placeholder string and the cover is cleared.
        if (s == null) {
            title.setText(R.string.no_song);
            artist.setText("");
            if (cover != null) cover.setImageDrawable(null);
            return;
        }
        title.setText(s.title);
        artist.setText(s.artist);
        // The cover is requested at 200 dp whatever the size preset.
        ImageLoader.get().load(s.coverUrl, dp(200), cover);
    }

    private void applyBarOffset(int windowH) {
        if (bar == null) return;
        // Centers the full-size bar vertically in a window of height windowH: a 64 px window with
        // an 80 px bar shifts it up 8 px, keeping the cover in view when collapsed.
        bar.setTranslationY((windowH - expandedH) / 2f);
    }

    //  expand / collapse with animation

    private void setExpanded(final boolean target, boolean animate) {
        // Needs a shown window with params.
        if (lp == null || root == null) return;
        final boolean changed = expanded != target;
        expanded = target;
        // Each call clears the idle timer, and a call that leaves the window expanded arms it
        // again.
        ui.removeCallbacks(idleCollapse);
        if (expanded) armIdle();

        final int toW = target ? expandedW : collapsedSide;
        final int toH = target ? expandedH : collapsedSide;

        // Same state: only snap the size back if it drifted, with no animation.
        if (!changed) {
            if (lp.width != toW || lp.height != toH) {
                lp.width = toW;
                lp.height = toH;
                safeUpdate();
            }
            applyBarOffset(toH);
            return;
        }

        // Starting sizes are at least 1 px, so interpolation never begins from zero or from a
        // negative value such as WRAP_CONTENT.
        final int fromW = Math.max(1, lp.width);
        final int fromH = Math.max(1, lp.height);
        final int fromX = lp.x;
        // Pull the expanded window back in if it would overflow the right edge.
        int targetX = fromX;
        if (target) {
            // Only expanding can overflow, so only then is x pulled left to keep a 2 dp right
            // margin.
            int maxX = screenWidth() - expandedW - dp(2);
            if (fromX > maxX) targetX = Math.max(0, maxX);
        }
        final int endX = targetX;

        if (!animate) {
            lp.x = endX;
            lp.width = toW;
            lp.height = toH;
            applyBarOffset(toH);
            safeUpdate();
            return;
        }

        // Animate the window's position and size directly.
        if (anim != null) { try { anim.cancel(); } catch (Throwable ignored) {} }
        // t runs from 0 to 1 and x, width and height move linearly with it; collapsing from 300 to
        // 64 wide gives 182 at t 0.5.
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(target ? DUR_EXPAND : DUR_COLLAPSE);
        va.setInterpolator(new DecelerateInterpolator(1.6f));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                float t = (float) a.getAnimatedValue();
                lp.x = fromX + Math.round((endX - fromX) * t);
                lp.width = Math.max(1, fromW + Math.round((toW - fromW) * t));
                lp.height = Math.max(1, fromH + Math.round((toH - fromH) * t));
                applyBarOffset(lp.height);
                safeUpdate();
            }
        });
        // Kept so a later toggle or hide can cancel this run mid-way.
        anim = va;
        va.start();
    }

    // Expand / collapse animation durations.

    private static final int DUR_EXPAND = 240;
    private static final int DUR_COLLAPSE = 190;

    /**
     * Restarts the countdown from zero; callers invoke it after each interaction.
     */
    private void armIdle() {
        ui.removeCallbacks(idleCollapse);
        if (showing && expanded && autoCollapse) {
            ui.postDelayed(idleCollapse, IDLE_COLLAPSE_MS);
        }
    }

    private void toast(CharSequence msg) {
        try {
            Toast t = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
            // Puts the toast just below the window, at least 64 dp from the top and no closer than
            // 120 dp to the bottom; a window at y 300 with height 200 at density 2 gives 516 px.
            int y = dp(64);
            if (lp != null) y = Math.max(y, lp.y + lp.height + dp(8));
            int screenH = ctx.getResources().getDisplayMetrics().heightPixels;
            if (y > screenH - dp(120)) y = Math.max(dp(64), screenH - dp(120));
            t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
            t.show();
        } catch (Throwable ignored) {}
    }

    /** Twirls the cover and briefly shrinks it to confirm the auto-collapse toggle. */
    private void spinCover(boolean positive) {
        // Skipped when no cover view exists.
        if (cover == null) return;
        if (spinAnim != null) {
            try { spinAnim.cancel(); } catch (Throwable ignored) {}
        }
        final float to = positive ? 360f : -360f;
        // Resets before starting so a cancelled spin doesn't leave the cover rotated or shrunk.
        resetSpin();
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(640);
        a.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator anim) {
                if (cover == null) return;
                float t = (float) anim.getAnimatedValue();
                cover.setRotation(to * t);
                final float depth = 0.22f;
                // The scale dips to 0.78 at the midpoint, where the sine peaks, and returns to 1
                // at both ends.
                float s = 1f - (float) Math.sin(t * Math.PI) * depth;
                cover.setScaleX(s);
                cover.setScaleY(s);
            }
        });
        a.addListener(new android.animation.Animator.AnimatorListener() {
            @Override public void onAnimationStart(android.animation.Animator animation) {}
            // Both end and cancel restore rotation and scale.
            @Override public void onAnimationEnd(android.animation.Animator animation) { resetSpin(); }
            @Override public void onAnimationCancel(android.animation.Animator animation) { resetSpin(); }
            @Override public void onAnimationRepeat(android.animation.Animator animation) {}
        });
        spinAnim = a;
        a.start();
    }

    private void resetSpin() {
        if (cover != null) {
            cover.setRotation(0f);
            cover.setScaleX(1f);
            cover.setScaleY(1f);
        }
    }

    /**
     * Every change to the window params is pushed through here.
     */
    private void safeUpdate() {
        try { wm.updateViewLayout(root, lp); }
        catch (Throwable ignored) { /* window removed mid-drag */ }
    }

    private int screenWidth() {
        try {
            // Falls back to resource display metrics if the display query throws.
            return wm.getDefaultDisplay().getWidth();
        } catch (Throwable t) {
            return ctx.getResources().getDisplayMetrics().widthPixels;
        }
    }

    //  touch handling

    @Override public boolean onTouch(View v, MotionEvent e) {
        // Touches before the first show are not consumed.
        if (lp == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                startX = lp.x;
                startY = lp.y;
                moved = false;
                longFired = false;
                // The cover test uses view-local coordinates at down time, so where the finger
                // lifts doesn't matter.
                downOnCover = isOnCover(e.getX(), e.getY());
                // Holding the window pauses auto-collapse until the gesture ends.
                ui.removeCallbacks(idleCollapse);
                startPress();
                return true;

            case MotionEvent.ACTION_MOVE: {
                int dx = (int) (e.getRawX() - downX);
                int dy = (int) (e.getRawY() - downY);
                // Below the slop the window stays still; past it the long press is dropped and the
                // window follows the finger from where it started.
                if (!moved && (Math.abs(dx) > moveSlop || Math.abs(dy) > moveSlop)) {
                    moved = true;
                    cancelPress();
                }
                if (moved) {
                    // The window is moved with no screen-edge clamping.
                    lp.x = startX + dx;
                    lp.y = startY + dy;
                    safeUpdate();
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
                cancelPress();
                if (!moved && !longFired) {
                    // Tap inside the cover poster toggles expand/collapse; any
                    // other tap opens the main page. Long press has priority.
                    if (downOnCover) setExpanded(!expanded, true);
                    else openMain();
                }
                // Every gesture end, tap or not, restarts the idle countdown.
                armIdle();
                return true;

            // A cancelled gesture runs no tap action.
            case MotionEvent.ACTION_CANCEL:
                cancelPress();
                armIdle();
                return true;
        }
        return false;
    }

    private boolean isOnCover(float localX, float localY) {
        // Only the expanded state has a separate cover. Collapsed = whole window.
        if (!expanded || cover == null || bar == null) return true;
        // Only the horizontal position is tested, with 4 dp of slack: a cover spanning 8 to 56 px
        // at density 1 accepts 4 to 60.
        int left = bar.getLeft() + cover.getLeft();
        int right = bar.getLeft() + cover.getRight();
        return localX >= left - dp(4) && localX <= right + dp(4);
    }

    private void openMain() {
        Intent i = new Intent(ctx, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP reuses
        // the activity if it is already on top.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try { ctx.startActivity(i); } catch (Throwable ignored) {}
    }

    private int dp(int v) {
        // Converts dp to px with rounding, so 10 dp at density 2.75 gives 28.
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Circular progress overlay for the long press: a dark disc, a faint full track and an accent
     * arc sized to progress.
     */
    private static final class PressRing extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private float progress;

        PressRing(Context ctx, int accent) {
            super(ctx);
            float stroke = 3f * ctx.getResources().getDisplayMetrics().density;
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(stroke);
            track.setColor(SkinManager.alpha(0xFFFFFFFF, 0.30f));
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(stroke);
            fill.setStrokeCap(Paint.Cap.ROUND);
            fill.setColor(accent);
            shade.setStyle(Paint.Style.FILL);
            shade.setColor(SkinManager.alpha(0xFF000000, 0.42f));
        }

        void setProgress(float p) {
            // Clamps to the range 0 to 1 and redraws.
            progress = p < 0f ? 0f : (p > 1f ? 1f : p);
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            float cx = w / 2f;
            float cy = h / 2f;
            // The radius leaves room for the stroke, so a 48 px view with a 6 px stroke gives r
            // 18.
            float r = Math.min(w, h) / 2f - fill.getStrokeWidth();
            c.drawCircle(cx, cy, r, shade);
            float pad = 2f;
            oval.set(cx - r + pad, cy - r + pad, cx + r - pad, cy + r - pad);
            // Arcs start at -90 degrees, the top, and sweep clockwise.
            c.drawArc(oval, -90f, 360f, false, track);
            if (progress > 0f) c.drawArc(oval, -90f, 360f * progress, false, fill);
        }
    }
}
