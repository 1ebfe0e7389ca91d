/*
 * Shows a one-time disclaimer dialog and records acceptance in the private "cfg" preferences,
 * keyed by agreement version. showIfNeeded checks accepted() and opens the dialog only when the
 * stored version is below VERSION. Inside show(), the agree button stays disabled until CheckView
 * is ticked. Agreeing stores the version, dismisses the dialog and posts the optional callback to
 * the main thread. In force mode, declining goes through quit(), which stops PlayerService,
 * finishes the task and kills the process.
 */
package com.elnetix.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 学习免责协议：首次使用必须勾选同意后才能使用。
 * 接受的版本号保存在 "cfg" 偏好中；保存的版本低于 VERSION 时会重新弹窗。
 */
public final class Agreement {

    private Agreement() {}

    /** 协议版本。用户接受过的版本 < 当前值时会重新弹窗。 */
    public static final int VERSION = 1;

    public static final String TITLE = "学习免责协议";

    /**
     * Preference key holding the last accepted VERSION. A missing key reads as 0, so a fresh
     * install always fails the check.
     */
    private static final String KEY = "agreement_v";

    /** 免责主文本 */
    public static final String TEXT =
        "欢迎使用 Muriel音乐。本软件为个人学习、研究 Android 原生开发而编写的自用作品，非商业产品。使用前请完整阅读并理解以下条款：\n" +
        "\n" +
        "一、性质与用途\n" +
        "本软件仅供个人学习、技术交流与非商业性自用，不提供任何形式的商业授权、担保或技术支持。请勿将其用于商业经营、公开传播、二次分发或任何违反所在地法律法规的用途。\n" +
        "\n" +
        "二、内容与版权\n" +
        "软件内可检索、播放的音乐、歌词、封面等内容均来自第三方公开网络接口或权利人公开页面，相关版权、商标及一切权利归原权利人所有。本软件不存储、不上传、不传播任何音频文件，仅提供链接聚合与本机播放能力，不对第三方内容的合法性、准确性、可用性作任何承诺。\n" +
        "\n" +
        "三、歌单订阅与下载\n" +
        "歌单订阅仅解析公开分享信息；下载功能仅将文件保存到本机公共下载目录，供个人离线收听。请尊重各平台服务条款与权利人合法权益，勿将下载内容用于传播或商用。因使用第三方内容引发的版权、账号、法律等一切纠纷与责任，由使用者自行承担，与本软件作者无关。\n" +
        "\n" +
        "四、隐私与数据\n" +
        "本软件不收集、不上传任何个人信息。收藏、历史、歌单订阅、下载记录等数据仅保存在本机，卸载即清空。真实音频频谱读取的是播放中的音频输出混音，不启用麦克风、不录音、不上传。\n" +
        "\n" +
        "五、风险与免责\n" +
        "本软件按「现状」提供，作者不对可用性、稳定性、安全性及内容合法性作任何明示或暗示担保。因使用或无法使用本软件造成的任何直接或间接损失，作者不承担任何责任。\n" +
        "\n" +
        "六、协议的生效与变更\n" +
        "继续使用本软件即表示你已阅读、理解并同意上述全部条款。协议可能随版本更新，更新后需重新确认；如不同意，请停止使用并卸载本软件。\n" +
        "\n" +
        "—— Muriel音乐 · 仅供个人学习研究";

    /** 是否已接受（且接受的版本 >= 当前版本） */
    public static boolean accepted(Context c) {
        // Any failure reading preferences counts as not accepted, so the dialog is shown rather
        // than silently skipped.
        try {
            SharedPreferences sp = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
            // Example: stored 1 and VERSION 1 gives true. Raising VERSION to 2 makes the stored 1
            // fail, so the dialog reappears.
            return sp.getInt(KEY, 0) >= VERSION;
        } catch (Throwable t) { return false; }
    }

    private static void accept(Context c) {
        // apply() commits asynchronously. A read right after this returns the new value from the
        // in-memory copy.
        c.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().putInt(KEY, VERSION).apply();
    }

    /**
     * 若未接受则弹出协议弹窗。返回 true 表示“已弹出（等待用户决定）”，false 表示之前已接受、无需弹窗。
     * 用户不同意 → 退出进程。
     */
    public static boolean showIfNeeded(final Activity act) {
        return showIfNeeded(act, null);
    }

    /** 带回调版本：用户同意后在主线程执行 onAccepted。 */
    public static boolean showIfNeeded(final Activity act, final Runnable onAccepted) {
        // A false return means the caller can continue at once. A true return means it must wait
        // for the user's choice or for onAccepted.
        if (accepted(act)) return false;
        show(act, true, onAccepted);
        return true;
    }

    /**
     * 显示协议（force=true 为强制模式：只能在底部同意/退出，点空白或返回也不消失）。
     * 勾选框或整行任意位置都可切换勾选；未勾选时“同意”按钮不可用。
     */
    public static void show(final Activity act, final boolean force) {
        show(act, force, null);
    }

    public static void show(final Activity act, final boolean force, final Runnable onAccepted) {
        Skin sk;
        SkinManager sm = SkinManager.get();
        // Falls back to the "aurora" skin when no SkinManager instance is available yet, so the
        // colors below never come from a null skin.
        if (sm != null) sk = sm.skin(); else sk = Skins.byId("aurora");
        // Density converts dp to pixels. For example, at density 3 the 18dp padding becomes 54px.
        // The int casts below truncate.
        float dp = act.getResources().getDisplayMetrics().density;

        // —— 正文 ——
        TextView tv = new TextView(act);
        tv.setText(TEXT);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        tv.setTextColor(sk.textSec);
        tv.setLineSpacing(4 * dp, 1f);

        ScrollView sv = new ScrollView(act);
        sv.setVerticalScrollBarEnabled(false);
        // Lets short text still fill the scroll area instead of collapsing it.
        sv.setFillViewport(true);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sv.addView(tv, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // —— 勾选行：勾选框 + 说明 —— 整行可点
        CheckView check = new CheckView(act, sk);

        LinearLayout checkRow = new LinearLayout(act);
        checkRow.setOrientation(LinearLayout.HORIZONTAL);
        checkRow.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (18 * dp);
        checkRow.setPadding(pad, (int) (12 * dp), pad, (int) (4 * dp));
        int boxSize = (int) (20 * dp);
        checkRow.addView(check, new LinearLayout.LayoutParams(boxSize, boxSize));

        TextView hint = new TextView(act);
        hint.setText("我已阅读并同意上述《学习免责协议》");
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        hint.setTextColor(sk.textPri);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.leftMargin = (int) (9 * dp);
        checkRow.addView(hint, hp);

        // —— 装配 —— 用 weight 让 ScrollView 填满，勾选行留在底部可见
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the scroll view all leftover space. This keeps the
        // checkbox row visible at the bottom however long the text is.
        root.addView(sv, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(checkRow, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only force mode gets a listener that quits. Otherwise the null listener leaves the
        // negative button as a plain close, which AlertDialog dismisses by default.
        DialogInterface.OnClickListener negListener = null;
        if (force) {
            negListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { quit(act); }
            };
        }
        // The positive listener is null here because AlertDialog would dismiss on any click. A
        // listener is set directly on the button after show() instead, so an unticked click leaves
        // the dialog open.
        final AlertDialog dlg = SkinDialog.builder(act)
            .setTitle(TITLE + (force ? " · 首次使用需确认" : ""))
            .setView(root)
            .setPositiveButton("同意并继续", null)   // 先不绑定，稍后判断勾选
            .setNegativeButton(force ? "不同意并退出" : "关闭", negListener)
            .show();

        // 强制：不响应点空白 / 返回，用户只能在底部选择
        if (force) {
            // Together with the key listener, this leaves the two bottom buttons as the only way
            // out in force mode.
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override public boolean onKey(DialogInterface d, int code, KeyEvent e) {
                    // 拦截返回键(KEYCODE_BACK=4)/搜索键(84)
                    return code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_SEARCH;
                }
            });
        }

        // 拿到“同意”按钮：勾选前禁用
        Button agreeBtn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns the button only after show(). The null checks keep setup going if it
        // is absent.
        if (agreeBtn != null) {
            agreeBtn.setEnabled(false);
            agreeBtn.setAlpha(0.45f);
        }

        // 点整行或勾选框 → 切换勾选状态，并刷新“同意”按钮可用性
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The enabled state and alpha are recomputed from the new checked value, so the
                // button always mirrors the box.
                check.setChecked(!check.isChecked());
                // 同步“同意”按钮可用性
                if (agreeBtn != null) {
                    agreeBtn.setEnabled(check.isChecked());
                    agreeBtn.setAlpha(check.isChecked() ? 1f : 0.45f);
                }
            }
        };
        // Both views share one listener. A tap on the box is consumed by the box itself, so it
        // toggles once and not twice.
        checkRow.setOnClickListener(toggle);
        check.setOnClickListener(toggle);

        if (agreeBtn != null) {
            agreeBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Guards against clicks that arrive while the box is unticked, even though the
                    // button is normally disabled then.
                    if (!check.isChecked()) return;   // 没勾选不给通过
                    // The version is saved before dismissing, so a failed dismiss cannot lose the
                    // acceptance.
                    accept(act);
                    try { dlg.dismiss(); } catch (Throwable ignored) {}
                    if (onAccepted != null) {
                        // Posting runs onAccepted after the current click handling finishes, not
                        // inside it.
                        new Handler(Looper.getMainLooper()).post(onAccepted);
                    }
                }
            });
        }
    }

    /**
     * 不同意 → 退出正在运行的软件：
     * 停止 PlayerService，结束任务栈，120ms 后结束进程。
     */
    public static void quit(Activity act) {
        // 1) 停服务
        try {
            // Each step is wrapped separately so a failure in one does not stop the later steps.
            act.stopService(new Intent(act, PlayerService.class));
        } catch (Throwable ignored) {}
        // 2) 结束整个任务栈
        try { act.finishAffinity(); }
        catch (Throwable t) {
            // Falls back to finishing just this activity if finishAffinity throws.
            try { act.finish(); } catch (Throwable ignored) {}
        }
        // 3) 给 finish 一点时间再强杀
        try {
            // The 120ms delay gives the finish calls a chance to run before the process is killed.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    try { android.os.Process.killProcess(android.os.Process.myPid()); }
                    catch (Throwable ignored) {}
                    // Runs only if killProcess returned without ending the process.
                    try { System.exit(0); } catch (Throwable ignored) {}
                }
            }, 120);
        } catch (Throwable ignored) {}
    }

    // —— 圆角勾选框 ——
    // 未选：描边圆角方框；选中：填充强调色 + 对勾
    static class CheckView extends View {
        private final Skin sk;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Path tick = new Path();
        /**
         * Starts unticked, which matches the agree button being disabled at setup.
         */
        private boolean checked = false;
        CheckView(Context c, Skin s) { super(c); sk = s; }

        boolean isChecked() { return checked; }
        void setChecked(boolean v) { checked = v; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // Skips drawing before layout has given the view a size.
            if (w <= 0 || h <= 0) return;
            // Stroke scales with height but never drops below 2px. At h=60 it is 5.4, while at
            // h=20 the max gives 2.
            float stroke = Math.max(2f, h * 0.09f);
            // Insetting by half the stroke keeps the outline inside the view bounds instead of
            // clipping at the edges.
            float inset = stroke / 2f;
            r.set(inset, inset, w - inset, h - inset);
            float rad = h * 0.18f;         // 圆角

            if (checked) {
                // 填充强调色
                p.setStyle(Paint.Style.FILL);
                p.setColor(sk.accent);
                canvas.drawRoundRect(r, rad, rad, p);
                // 对勾
                p.setStyle(Paint.Style.STROKE);
                p.setColor(sk.onAccent);
                p.setStrokeWidth(Math.max(2f, h * 0.11f));
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                tick.reset();
                // The tick points are fractions of the view size. At w=h=60 the path runs
                // (14.4,31.2) → (25.8,42) → (46.2,18).
                tick.moveTo(w * 0.24f, h * 0.52f);
                tick.lineTo(w * 0.43f, h * 0.70f);
                tick.lineTo(w * 0.77f, h * 0.30f);
                canvas.drawPath(tick, p);
            } else {
                // 描边，颜色弱化
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(stroke);
                p.setColor(SkinManager.alpha(sk.textTer, 0.9f));
                canvas.drawRoundRect(r, rad, rad, p);
            }
        }
    }
}
