/*
 * Shows a small floating status panel through WindowManager, opened by a hidden 30-second press on
 * a bound view tree and refreshed once a second. attachLongPress installs one touch listener on
 * the tree; a press posts a timer on the main Handler, and lifting or cancelling removes it. When
 * the timer fires it sets the overlay flag in DebugConfig and calls show, which builds the panel,
 * adds it to the window and starts the refresh loop. That flag gates both show and refresh, so
 * clearing it (close button, onDebugDisabled) makes the next refresh call hide. The window
 * manager, panel and text view are held in static fields that hide resets.
 */
package com.elnetix.music;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 实时调试浮窗：叠在左上角的半透明小面板，每秒刷新一次。
 *
 *   - 实时监控状态：{@link RenderHealth#status()}
 *   - 内存快照、最新计时阶段（{@link DebugTrace#lastLine()}）、trace 条数
 *   - 按钮："记一条标记"=DebugLog.event + 阶段点；"关闭"=关浮层
 *
 * 在调试已开启时长按绑定的视图 30 秒打开（仅本次进程有效）。所有入口方法吞异常不崩。
 */
public final class DebugOverlay {

    private DebugOverlay() {}

    /**
     * Timer and refresh callbacks run on the UI thread, where views must be touched.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Kept so hide removes the view from the same manager that added it.
     */
    private static WindowManager wm;
    private static volatile View root;
    private static volatile TextView info;
    private static volatile boolean showing = false;

    /** 长按阈值：30 秒。 */
    public static final long LONG_PRESS_MS = 30_000L;

    /** 给视图及其全部子视图绑定 30 秒长按；长按触发后吞掉随后的 ACTION_UP，避免再触发点击。 */
    public static void attachLongPress(View row) {
        if (row == null) return;
        try {
            // A one-element array lets the anonymous classes share a mutable flag; the flag is
            // shared by every view in the tree, since they all get the same listener.
            final boolean[] fired = {false};
            final Runnable fire = new Runnable() {
                @Override public void run() {
                    // Checked again when the timer fires, because the switch can change during the
                    // 30 seconds.
                    if (!DebugLog.enabled()) return;    // 调试关闭时不打开浮层
                    fired[0] = true;
                    DebugConfig.setOverlayOn(true);
                    try { DebugLog.event("实时调试层", "静默长按 30 秒开启（仅本次有效）"); }
                    catch (Throwable ignored) {}
                    show(row.getContext());
                }
            };
            hook(row, new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent e) {
                    int a = e.getActionMasked();
                    if (a == MotionEvent.ACTION_DOWN) {
                        fired[0] = false;
                        // 调试未开启或浮层已开时不启动长按计时。
                        if (DebugLog.enabled() && !DebugConfig.overlayOn()) {
                            // Removing first means a new press restarts the single timer instead
                            // of queuing a second one.
                            main.removeCallbacks(fire);
                            main.postDelayed(fire, LONG_PRESS_MS);
                        }
                    } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                        main.removeCallbacks(fire);
                        // Returning true consumes the lift, so the view never turns the long press
                        // into a click; false leaves normal touch handling untouched.
                        if (fired[0]) {
                            // 长按已触发：消费本次抬起，不再产生点击。
                            fired[0] = false; return true;
                        }
                    }
                    return false;
                }
            });
        } catch (Throwable ignored) {}
    }

    /** 给视图及其全部子视图挂上同一 touch 监听。 */
    private static void hook(View v, View.OnTouchListener l) {
        if (v == null) return;
        try {
            // setOnTouchListener replaces any touch listener already on each view, and children
            // added after this call are not hooked.
            v.setOnTouchListener(l);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) hook(g.getChildAt(i), l);
            }
        } catch (Throwable ignored) {}
    }

    private static int px(Context c, int dp) {
        // For example, 10 dp becomes 20 px on a display with density 2.0.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    private static void show(Context ctx) {
        // The flag must be set before the call, which the long-press runnable does.
        if (!DebugConfig.overlayOn()) return;          // 调试层未开启时不起浮层
        if (showing) return;
        try {
            // The panel is built on the application Context, so it is not tied to the calling
            // Activity.
            Context app = ctx.getApplicationContext();
            wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return;

            LinearLayout col = new LinearLayout(app);
            col.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xE6222530);                                             // 约 90% 不透明深底
            bg.setCornerRadius(px(app, 10));
            bg.setStroke(px(app, 1), 0x66FFFFFF);
            col.setBackgroundDrawable(bg);
            int pad = px(app, 10);
            col.setPadding(pad, pad, pad, pad);

            TextView head = new TextView(app);
            head.setText("● 实时调试层 · 仅本次");
            head.setTextColor(0xFF8FD3FF);
            head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            head.setTypeface(null, Typeface.BOLD);
            col.addView(head);

            info = new TextView(app);
            info.setTextColor(0xFFEAF0FF);
            info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            info.setPadding(0, px(app, 6), 0, px(app, 6));
            // Filled at once so the panel is not blank before the first refresh.
            info.setText(compose());
            col.addView(info);

            LinearLayout ops = new LinearLayout(app);
            ops.setOrientation(LinearLayout.HORIZONTAL);
            Button mark = makeButton(app, "记一条标记", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        DebugLog.event("浮层标记",
                                RenderHealth.status());
                        DebugTrace.stage("用户标记");
                    } catch (Throwable ignored) {}
                }
            });
            Button close = makeButton(app, "关闭", new View.OnClickListener() {
                @Override public void onClick(View v) { DebugConfig.setOverlayOn(false); hide(); }
            });
            // Width 0 with weight 1 for each button splits the row evenly between the two buttons.
            ops.addView(mark, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            ops.addView(close, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            col.addView(ops);

            int width = px(app, 260);
            // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; earlier releases
            // use TYPE_PHONE. Without overlay permission addView throws, and the catch below
            // resets state.
            int type = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_TOUCH_MODAL passes touches outside the panel to the windows below, and
            // NOT_FOCUSABLE leaves key focus with the app.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    width,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = px(app, 12);
            lp.y = px(app, 90);                                                 // 避开状态栏
            wm.addView(col, lp);
            root = col;
            // Marked as showing only after addView succeeds, so a failed attempt leaves a later
            // press free to retry.
            showing = true;
            // Removed before posting so only one refresh chain runs.
            main.removeCallbacks(refresh);
            main.post(refresh);
        } catch (Throwable ignored) {
            // The flag goes off too, so a later long press can try again.
            DebugConfig.setOverlayOn(false);
            // Fields are cleared so that hide and isShowing agree with a panel that was never
            // added.
            showing = false; root = null; info = null;
        }
    }

    private static Button makeButton(Context c, String text, View.OnClickListener l) {
        Button b = new Button(c);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xFF3A6EA5);
        d.setCornerRadius(px(c, 6));
        b.setBackgroundDrawable(d);
        b.setPadding(px(c, 6), px(c, 4), px(c, 6), px(c, 4));
        b.setOnClickListener(l);
        return b;
    }

    /**
     * One catch covers every line, so a failure partway keeps the earlier lines and appends the
     * exception class name.
     */
    private static String compose() {
        StringBuilder s = new StringBuilder();
        try {
            s.append(RenderHealth.status()).append('\n');
            s.append("级别：").append(DebugConfig.verbose() ? "详细" : "标准")
                    .append(" · ANR：").append(AnrWatchdog.hitCount()).append(" 次")
                    .append(" · ").append(DebugLog.summary()).append('\n');
            Runtime r = Runtime.getRuntime();
            // Used heap in whole megabytes, truncated: 48.7 MB shows as 48.
            long used = (r.totalMemory() - r.freeMemory()) / (1024 * 1024);
            s.append("内存：约 ").append(used).append(" MB · trace：")
                    .append(DebugTrace.size()).append(" 条\n");
            s.append("最近：").append(DebugTrace.lastLine());
        } catch (Throwable t) { s.append("状态读取失败：").append(t.getClass().getSimpleName()); }
        return s.toString();
    }

    private static final Runnable refresh = new Runnable() {
        @Override public void run() {
            // Ends the chain without reposting once the flag is off or the panel is gone.
            if (!DebugConfig.overlayOn() || !showing) { hide(); return; }   // 调试层关闭即自关
            try {
                TextView t = info;
                if (t != null) t.setText(compose());
            } catch (Throwable ignored) {}
            // Each run schedules the next, so the period is one second plus the time compose
            // takes.
            main.postDelayed(this, 1000);
        }
    };

    /** 关闭浮层 + 停刷新。 */
    public static void hide() {
        // Stops the loop first, so no refresh runs against a view being removed.
        main.removeCallbacks(refresh);
        // A failed removeView is ignored; the fields are reset regardless so show can run again.
        try { if (wm != null && root != null) wm.removeView(root); } catch (Throwable ignored) {}
        showing = false; root = null; info = null;
    }

    /** 调试被关闭时调用：关 overlayOn 并关掉浮层；浮层未显示时也可安全调用。 */
    public static void onDebugDisabled() {
        try { DebugConfig.setOverlayOn(false); } catch (Throwable ignored) {}
        hide();
    }

    public static boolean isShowing() { return showing; }
}
