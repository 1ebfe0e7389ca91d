/*
 * Builds the "Mine" settings page entirely in code, as sections of skinned cards inside the
 * activity's scroll view, and keeps each row's right-hand value in step with its setting. Every
 * row that has a value adds its TextView and its getter to two parallel lists, and refresh()
 * reruns all getters in that order. The box refreshes whenever it becomes shown, and every row
 * action that changes a setting refreshes afterwards. While the page is visible, a one-second tick
 * updates the sleep countdown and rebuilds the remote-config link rows when RemoteConfig.get()
 * returns a different object. build() must run before refresh(), because fillLinks needs the
 * update row and link card that build() creates.
 */
package com.elnetix.music;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 「我的」页：皮肤、播放设置、语音 Key、脚本音源、调试与关于，全部在代码里按当前皮肤搭出。
 * 每次显示与每次改动后刷新各项的值；显示中每秒刷新睡眠定时剩余与远程配置带来的链接。
 */
final class MinePage {
    /**
     * Minutes offered for the sleep timer, index for index with SLEEP_LABELS; the last entry is
     * the service's stop-after-current mode.
     */
    private static final int[] SLEEP_MIN = { 0, 15, 30, 45, 60, 90, PlayerService.SLEEP_AFTER_CURRENT };
    private static final String[] SLEEP_LABELS = { "关闭", "15 分钟", "30 分钟", "45 分钟", "60 分钟", "90 分钟", "播完本曲停止" };
    /**
     * Loudness gains in dB offered by the picker; 0 shows as off.
     */
    private static final int[] LOUD_DB = { 0, 3, 6, 9, 12 };
    private static final int[] TIMEOUT_SEC = { 0, 4, 6, 8, 10, 15 };   // play_timeout 单位为秒，0 = 不自动切歌
    private static final String[] FLOAT_SIZES = { "标准", "较大", "特大" };

    interface Val { String get(); }
    interface Pick { void on(int which); }

    private final MainActivity a;
    private final SkinManager sm;
    private final Skin skin;
    final LinearLayout box;
    /**
     * vals and getters always grow together in row(), so index i of one pairs with index i of the
     * other.
     */
    private final List<TextView> vals = new ArrayList<TextView>();
    private final List<Val> getters = new ArrayList<Val>();
    private LinearLayout linkCard;
    private View updateRow;
    private TextView sleepVal;
    /**
     * Child index in the about card where the remote-config link rows begin; fillLinks removes
     * everything from here down.
     */
    private int linkStart;
    /**
     * Config object last drawn into the link rows; it is compared by reference, so a fetch that
     * yields a new object triggers a redraw.
     */
    private RemoteConfig.Data shownCfg;

    MinePage(MainActivity act) {
        a = act; sm = act.sm; skin = act.skin;
        // Overriding onVisibilityChanged makes switching to this page refresh its values without
        // the activity having to call refresh().
        box = new LinearLayout(a) {
            @Override protected void onVisibilityChanged(View changed, int vis) {
                super.onVisibilityChanged(changed, vis);
                if (isShown()) refresh();
            }
        };
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(sm.dp(14), sm.dp(4), sm.dp(14), sm.dp(28));
        ((ScrollView) a.minePage).addView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        build();
        refresh();
        // Starts the one-second tick; it reschedules itself until the activity is destroyed.
        a.main.postDelayed(tick, 1000);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (a.isDestroyed()) return;
            if (box.isShown()) {
                // Only the sleep text changes every second, so it is updated on its own rather
                // than through a full refresh.
                sleepVal.setText(sleepText());
                if (RemoteConfig.get() != shownCfg) refresh();
            }
            a.main.postDelayed(this, 1000);
        }
    };

    void refresh() {
        // Reruns every registered getter, so a value changed elsewhere (service, dialog, remote
        // config) shows up here.
        for (int i = 0; i < vals.size(); i++) vals.get(i).setText(getters.get(i).get());
        RemoteConfig.Data d = RemoteConfig.get();
        // Link rows are rebuilt only when the config object changes, not on every refresh.
        if (d != shownCfg) { shownCfg = d; fillLinks(d); }
    }

    // ===== 条目 =====
    private void build() {
        LinearLayout c = section("外观");
        // The skin picker is passed null as its second argument and has no follow-up here; the row
        // picks up the new skin name on the next refresh.
        row(c, "界面皮肤", () -> sm.skin().name, v -> SkinPickerDialog.show(a, null));
        row(c, "频谱样式", () -> SpectrumView.STYLE_NAMES[spectrumStyle()], v ->
            choose("频谱样式", SpectrumView.STYLE_NAMES, spectrumStyle(), w -> {
                a.cfg.edit().putInt("spectrum_style", w).apply();
                // The pref is written before applySpectrumStyle(), so the style is applied from
                // the saved value.
                a.applySpectrumStyle();
            }));
        row(c, "悬浮窗大小", () -> FLOAT_SIZES[FloatingPlayer.sizeIndex(a)], v ->
            choose("悬浮窗大小", FLOAT_SIZES, FloatingPlayer.sizeIndex(a), w -> {
                a.cfg.edit().putInt(FloatingPlayer.PREF_FLOAT_SIZE, w).apply();
                // The float size is saved either way; a running service also resizes its window
                // now.
                if (a.svc != null) a.svc.applyFloatSize();
            }));

        c = section("播放");
        row(c, "音质", () -> Quality.label(Quality.get(a)), v -> {
            String[] items = new String[Quality.TIER_KEYS.length];
            // Each choice shows the tier label and its hint on a second line; the preselected
            // index comes from the current quality.
            for (int i = 0; i < items.length; i++) items[i] = Quality.TIER_LABELS[i] + "\n" + Quality.TIER_HINTS[i];
            choose("音质", items, Quality.indexOf(Quality.get(a)), w -> {
                Quality.set(a, Quality.TIER_KEYS[w]);
                a.toast(Quality.label(Quality.TIER_KEYS[w]) + " · " + Quality.hint(Quality.TIER_KEYS[w]));
            });
        });
        // row() returns the whole row; child 0 is the title and child 1 the value TextView, kept
        // in sleepVal so the tick can update it.
        sleepVal = (TextView) ((ViewGroup) row(c, "睡眠定时", this::sleepText, v -> {
            if (svcMissing()) return;
            int cur = 0;
            // Finds the option matching the current sleep mode; if none matches, the dialog
            // preselects index 0 (off).
            for (int i = 0; i < SLEEP_MIN.length; i++) if (SLEEP_MIN[i] == a.svc.getSleepMode()) cur = i;
            choose("睡眠定时（" + sleepText() + "）", SLEEP_LABELS, cur, w -> {
                a.svc.setSleepTimer(SLEEP_MIN[w]);
                a.toast(w == 0 ? "已关闭睡眠定时" : "睡眠定时：" + SLEEP_LABELS[w]);
            });
        })).getChildAt(1);
        row(c, "均衡器", this::eqText, v -> {
            if (svcMissing()) return;
            final String[] names = PlayerService.eqPresetNames();
            if (names == null) { a.toast("本机不支持均衡器"); return; }
            // Item 0 is "off" and presets follow shifted by one, so preset p shows at index p+1
            // and the choice w is sent back as w-1. Example: preset 2 is preselected at index 3;
            // picking index 0 sends -1.
            String[] items = new String[names.length + 1];
            items[0] = "关闭";
            System.arraycopy(names, 0, items, 1, names.length);
            // Math.min keeps the preselected index within the items when the stored preset exceeds
            // the preset count.
            choose("均衡器", items, Math.min(names.length, a.svc.getEqPreset() + 1), w -> a.svc.setEqPreset(w - 1));
        });
        row(c, "响度增强", this::loudText, v -> {
            if (svcMissing()) return;
            String[] items = new String[LOUD_DB.length];
            int cur = 0;
            for (int i = 0; i < items.length; i++) {
                items[i] = dbLabel(LOUD_DB[i]);
                // The last option equal to the service's current gain is preselected, else index
                // 0.
                if (LOUD_DB[i] == a.svc.getLoudGain()) cur = i;
            }
            choose("响度增强", items, cur, w -> a.svc.setLoudGain(LOUD_DB[w]));
        });
        toggle(c, "记住播放进度", "remember", true, null);
        toggle(c, "开机自动播放", "boot_play", false, null);
        row(c, "无响应自动切歌", () -> timeoutLabel(a.cfg.getInt("play_timeout", 6)), v -> {
            String[] items = new String[TIMEOUT_SEC.length];
            // Defaults to index 2 (6 seconds, the same default as the pref) when the stored value
            // is not among the options.
            int cur = 2;
            for (int i = 0; i < items.length; i++) {
                items[i] = timeoutLabel(TIMEOUT_SEC[i]);
                if (TIMEOUT_SEC[i] == a.cfg.getInt("play_timeout", 6)) cur = i;
            }
            // Stored in seconds; 0 turns automatic skipping off.
            choose("起播超时后切到下一首", items, cur, w -> a.cfg.edit().putInt("play_timeout", TIMEOUT_SEC[w]).apply());
        });

        c = section("语音与音源");
        row(c, "在线语音识别", () -> VoiceStatus.label(a.cfg.getString("baidu_key", ""), a.cfg.getString("baidu_secret", "")),
            v -> editVoiceKeys());
        row(c, "自定义脚本音源", () -> ScriptSource.get().enabledUrls().size() + " 个启用", v -> ScriptSources.showManager(a));

        c = section("调试");
        // The toggle flips the pref first, so the hook reads the new value: enabling or disabling
        // logging, and also closing the overlay when turned off.
        toggle(c, "调试模式", "debug", true, () -> {
            if (a.cfg.getBoolean("debug", true)) DebugLog.onEnabled();
            else { DebugLog.onDisabled(); DebugOverlay.onDebugDisabled(); }
        });
        // The level value indexes the three labels off/standard/verbose.
        row(c, "调试级别", () -> new String[] { "关闭", "标准", "详细" }[DebugConfig.level()], v -> {
            if (!DebugLog.enabled()) { a.toast("请先开启调试模式"); return; }
            // Only standard and verbose are offered; index 1 maps to verbose, 0 to standard.
            choose("调试级别", new String[] { "标准", "详细" }, DebugConfig.verbose() ? 1 : 0,
                w -> DebugConfig.setLevel(w == 1 ? DebugConfig.LEVEL_VERBOSE : DebugConfig.LEVEL_STANDARD));
        });
        View st = row(c, "调试状态", DebugLog::summary, v -> message("调试状态",
            DebugConfig.describe() + "记录：" + DebugLog.summary() + "\n目录：" + DebugLog.dir()));
        DebugOverlay.attachLongPress(st);   // 调试开启时长按 30 秒打开实时调试层
        // An empty crash text means no crash is recorded, both for the label and for the click
        // action.
        row(c, "上次崩溃", () -> DebugLog.lastCrash().length() == 0 ? "无" : "有记录", v -> {
            String t = DebugLog.lastCrash();
            if (t.length() == 0) { a.toast("没有崩溃记录"); return; }
            SkinDialog.builder(a).setTitle("上次崩溃").setView(scrollText(t))
                .setPositiveButton("清除", (d, w) -> { DebugLog.clearLastCrash(); refresh(); })
                .setNegativeButton("关闭", null).show();
        });
        row(c, "导出调试记录", () -> "打包分享", v -> exportLogs());
        row(c, "清空日志", null, v -> SkinDialog.builder(a).setMessage("清空本地调试日志与崩溃记录？")
            .setPositiveButton("清空", (d, w) -> { DebugLog.clearLogs(); a.toast("日志已清空"); refresh(); })
            .setNegativeButton("取消", null).show());
        row(c, "环境诊断", null, v -> {
            a.toast("正在诊断…");
            // The report is built on the worker thread and shown on the main thread, unless the
            // activity is finishing by then.
            a.worker.execute(() -> {
                final String r = Diag.report();
                a.main.post(() -> { if (!a.isFinishing()) message("环境诊断", r); });
            });
        });

        c = section("关于");
        // The version is read once at build time; its getter returns this fixed string.
        final String ver = versionText();
        row(c, "版本", () -> ver, null);
        row(c, "学习免责协议", null, v -> Agreement.show(a, false));
        row(c, "更新记录", () -> ChangeLog.count() > 0 ? ChangeLog.versionAt(0) : "", v -> showChangeLog());
        updateRow = row(c, "检查更新", null, v -> checkUpdate());
        // The about card doubles as the container for the remote links, which fillLinks appends
        // after this point.
        linkCard = c;
        linkStart = c.getChildCount();
    }

    // ===== 各项的值 =====
    private int spectrumStyle() {
        int st = a.cfg.getInt("spectrum_style", SpectrumView.STYLE_BAR);
        // An out-of-range stored style falls back to 0; for example 9 with four names gives 0.
        return st >= 0 && st < SpectrumView.STYLE_NAMES.length ? st : 0;
    }

    private String sleepText() {
        if (a.svc == null) return "—";
        int left = a.svc.getSleepRemainSec();
        // A non-negative remaining count is shown as a countdown; seconds are converted to
        // milliseconds for fmt, e.g. 90 becomes 90000.
        if (left >= 0) return "剩余 " + MainActivity.fmt(left * 1000L);
        // With no countdown, the mode tells stop-after-current apart from off.
        return a.svc.getSleepMode() == PlayerService.SLEEP_AFTER_CURRENT ? "播完本曲停止" : "关闭";
    }

    private String eqText() {
        if (a.svc == null) return "—";
        int p = a.svc.getEqPreset();
        if (p < 0) return "关闭";
        String[] n = PlayerService.eqPresetNames();
        // A preset beyond the known names shows as a 1-based number; for example p = 4 with three
        // names shows "预设 5".
        return n != null && p < n.length ? n[p] : "预设 " + (p + 1);
    }

    private String loudText() { return a.svc == null ? "—" : dbLabel(a.svc.getLoudGain()); }

    /**
     * Zero or negative means off; 6 shows as "+6 dB".
     */
    private static String dbLabel(int db) { return db <= 0 ? "关闭" : "+" + db + " dB"; }

    private static String timeoutLabel(int sec) { return sec <= 0 ? "关闭" : sec + " 秒"; }

    private int localBuild() {
        // Any failure gives 0, so a remote build above 0 counts as newer in checkUpdate.
        try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode; } catch (Throwable t) { return 0; }
    }

    private String versionText() {
        try {
            PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            // For example versionName "1.2" and code 12 give "v1.2（build 12）"; a null versionName
            // leaves only the build part.
            return (pi.versionName != null ? "v" + pi.versionName : "") + "（build " + pi.versionCode + "）";
        } catch (Throwable t) { return ""; }
    }

    /**
     * Guard for actions that need the bound player service; it tells the user and returns true
     * when the service is not there.
     */
    private boolean svcMissing() {
        if (a.svc != null) return false;
        a.toast("播放服务未就绪");
        return true;
    }

    // ===== 动作 =====
    private void editVoiceKeys() {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(sm.dp(20), sm.dp(8), sm.dp(20), 0);
        final EditText key = field(l, "API Key", a.cfg.getString("baidu_key", ""));
        final EditText secret = field(l, "Secret Key", a.cfg.getString("baidu_secret", ""));
        SkinDialog.builder(a).setTitle("在线语音识别（百度短语音）").setView(l)
            .setPositiveButton("保存", (d, w) -> {
                // Both values are trimmed before saving, and refresh() then updates the voice
                // row's status label.
                a.cfg.edit().putString("baidu_key", key.getText().toString().trim())
                    .putString("baidu_secret", secret.getText().toString().trim()).apply();
                refresh();
            })
            .setNegativeButton("取消", null).show();
    }

    /**
     * Adds a single-line field with a hint and starting text to the dialog layout and returns it
     * so the save handler can read it.
     */
    private EditText field(LinearLayout l, String hint, String val) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setText(val);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = sm.dp(8);
        l.addView(e, lp);
        return e;
    }

    /** 后台打包 zip，经 DebugProvider 以只读 content Uri 分享。 */
    private void exportLogs() {
        a.toast("正在导出…");
        a.worker.execute(() -> {
            File z = null; String err = null;
            // A failure keeps the exception's message, or its toString() when there is no message,
            // to show in the toast.
            try { z = DebugLog.exportZip(); } catch (Throwable t) { err = t.getMessage() != null ? t.getMessage() : t.toString(); }
            // Copies into final locals so the main-thread lambda can capture them.
            final File zip = z; final String fail = err;
            a.main.post(() -> {
                // Refreshes first, since exporting may change the debug summary shown in the rows.
                refresh();
                if (zip == null) { a.toast("导出失败：" + fail); return; }
                Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, DebugProvider.uriFor(zip))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // With no app to take the share, the user is told the file path instead.
                try { a.startActivity(Intent.createChooser(send, "分享调试记录")); }
                catch (Throwable t) { a.toast("已导出到 " + zip.getAbsolutePath()); }
            });
        });
    }

    private void showChangeLog() {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(sm.dp(20), sm.dp(4), sm.dp(20), sm.dp(8));
        for (int i = 0; i < ChangeLog.count(); i++) {
            // The newest entry (index 0) uses the accent colour and less top padding; older
            // entries are spaced 14dp apart.
            TextView v = text(ChangeLog.versionAt(i) + "  ·  " + ChangeLog.dateAt(i), 14, i == 0 ? skin.accent : skin.textPri);
            v.setTypeface(null, Typeface.BOLD);
            v.setPadding(0, sm.dp(i == 0 ? 4 : 14), 0, sm.dp(4));
            l.addView(v);
            for (int j = 0; j < ChangeLog.itemCountAt(i); j++) {
                // Each item is prefixed with its type in brackets and indented under its version
                // heading.
                TextView it = text("【" + ChangeLog.itemTypeAt(i, j) + "】" + ChangeLog.itemTextAt(i, j), 13, skin.textSec);
                it.setPadding(sm.dp(10), sm.dp(2), 0, sm.dp(2));
                l.addView(it);
            }
        }
        ScrollView sv = new ScrollView(a);
        sv.addView(l);
        SkinDialog.builder(a).setTitle("更新记录").setView(sv).setPositiveButton("关闭", null).show();
    }

    /** 重新拉取远程配置：有更新交给 UpdateManager，否则提示已是最新。 */
    private void checkUpdate() {
        a.toast("正在检查更新…");
        RemoteConfig.fetch(a, () -> {
            // The callback may run after the activity has started finishing; it then does nothing.
            if (a.isFinishing()) return;
            RemoteConfig.Data d = RemoteConfig.get();
            refresh();
            // An update dialog opens only when the remote build is higher than the installed one
            // and RemoteConfig.safeUrl accepts the APK URL; otherwise the user is told the app is
            // up to date.
            if (d == null) a.toast("检查更新失败，请稍后再试");
            else if (d.build > localBuild() && RemoteConfig.safeUrl(d.apkUrl)) UpdateManager.show(a, d);
            else a.toast("已是最新版本");
        });
    }

    /** 关于分区末尾：远程配置里 show 为 true 的链接；检查更新按 showCheckUpdate 显隐。 */
    private void fillLinks(RemoteConfig.Data d) {
        // With no config, the check-update row is hidden and no links are added.
        updateRow.setVisibility(d != null && d.showCheckUpdate ? View.VISIBLE : View.GONE);
        while (linkCard.getChildCount() > linkStart) linkCard.removeViewAt(linkStart);
        if (d == null) return;
        // row() adds a divider before each link too, so removing from linkStart clears both
        // dividers and rows.
        for (final RemoteConfig.Link k : d.links) if (k.show) row(linkCard, k.name, null, v -> openLink(k));
    }

    private void openLink(RemoteConfig.Link k) {
        // Links not marked inner open in an external app via ACTION_VIEW; the toast covers the
        // case where none can handle it.
        if (!k.inner) {
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(k.url))); }
            catch (Throwable t) { a.toast("没有可打开链接的应用"); }
            return;
        }
        WebView wv = new WebView(a);
        wv.setWebViewClient(new WebViewClient());
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(k.url);
        // The WebView is 60% of screen height; for example 2000px gives 1200px.
        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (a.getResources().getDisplayMetrics().heightPixels * 0.6f)));
        AlertDialog d = SkinDialog.builder(a).setTitle(k.name).setView(wv).setPositiveButton("关闭", null).show();
        // The WebView is destroyed when the dialog closes.
        d.setOnDismissListener(x -> wv.destroy());
    }

    // ===== 视图小工具 =====
    private LinearLayout section(String title) {
        // Adds a small title and an empty card to the page and returns the card, which later row()
        // calls fill.
        TextView t = text(title, 12, skin.textTer);
        t.setPadding(sm.dp(6), sm.dp(16), 0, sm.dp(6));
        box.addView(t);
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        sm.bg(card, sm.card());
        box.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /** 一行：标题 + 右侧状态值；值由 val 计算，refresh() 时更新。返回整行。 */
    private View row(LinearLayout card, String title, Val val, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(sm.dp(16), sm.dp(13), sm.dp(16), sm.dp(13));
        // Weight 1 with zero width lets the title take all space left of the value.
        r.addView(text(title, 15, skin.textPri), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (val != null) {
            TextView v = text(val.get(), 13, skin.textSec);
            v.setGravity(Gravity.END);
            // Long values are capped at 200dp wide, right-aligned.
            v.setMaxWidth(sm.dp(200));
            r.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            vals.add(v); getters.add(val);
        }
        if (click != null) r.setOnClickListener(click);
        // A divider goes only between rows, so the first row in a card has none.
        if (card.getChildCount() > 0) {
            View div = new View(a);
            div.setBackgroundColor(skin.stroke);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lp.setMargins(sm.dp(16), 0, sm.dp(16), 0);
            card.addView(div, lp);
        }
        card.addView(r, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return r;
    }

    /**
     * A yes/no row bound to a boolean pref with the given default; clicking flips it, runs the
     * optional hook, then refreshes.
     */
    private void toggle(LinearLayout card, String title, final String key, final boolean def, final Runnable after) {
        row(card, title, () -> a.cfg.getBoolean(key, def) ? "开" : "关", v -> {
            a.cfg.edit().putBoolean(key, !a.cfg.getBoolean(key, def)).apply();
            if (after != null) after.run();
            refresh();
        });
    }

    private void choose(String title, String[] items, int checked, final Pick p) {
        SkinDialog.builder(a).setTitle(title)
            .setSingleChoiceItems(items, checked, (d, w) -> { d.dismiss(); p.on(w); refresh(); })
            .setNegativeButton("取消", null).show();
    }

    private void message(String title, String msg) {
        SkinDialog.builder(a).setTitle(title).setView(scrollText(msg)).setPositiveButton("关闭", null).show();
    }

    /**
     * Selectable text in a scroll view, used for long outputs such as the diagnostics or crash
     * text.
     */
    private ScrollView scrollText(String t) {
        TextView tv = text(t, 12, skin.textSec);
        tv.setTextIsSelectable(true);
        tv.setPadding(sm.dp(20), sm.dp(8), sm.dp(20), sm.dp(8));
        ScrollView sv = new ScrollView(a);
        sv.addView(tv);
        return sv;
    }

    private TextView text(String t, float sp, int color) {
        TextView v = new TextView(a);
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        return v;
    }
}
