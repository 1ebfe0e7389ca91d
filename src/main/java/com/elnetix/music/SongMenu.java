/*
 * Offers the long-press actions for a song and runs the download, ringtone and source-switch flows
 * they lead to. show() builds labels and actions as two parallel lists, so the clicked index picks
 * the action. Downloads of non-script songs go straight to a tier choice; script songs first ask
 * the script for its quality options on the worker thread. Setting a ringtone may need a
 * system-settings permission round trip: the song is kept in pending until onActivityResult
 * resumes it, so the activity must route its results here.
 */
package com.elnetix.music;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌曲行长按菜单与下载入口：下载（先选音质）、收藏、设为闹钟/来电铃声（本地歌）、
 * 从收藏/历史移除、换源（已加载脚本源时）。
 */
final class SongMenu {
    /**
     * Request codes the activity passes back through onActivityResult.
     */
    static final int REQ_WRITE_SETTINGS = 7301, REQ_PICK_ALARM = 7302, REQ_PICK_RINGTONE = 7303;

    private final MainActivity a;
    // 等待「修改系统设置」授权回来后再设的歌与类型
    private Song pending;
    private int pendingType;

    SongMenu(MainActivity a) { this.a = a; }

    void show(final Song s) {
        final List<String> labels = new ArrayList<String>();
        final List<Runnable> acts = new ArrayList<Runnable>();
        // Only non-local songs can be downloaded.
        if (!s.isLocal()) { labels.add("下载"); acts.add(() -> download(s)); }
        // The favourite state is read before toggling, so the toast describes the change that was
        // made.
        final boolean fav = Store.isFavorite(s);
        labels.add(fav ? "取消收藏" : "收藏");
        acts.add(() -> {
            Store.toggleFavorite(s);
            a.toast(fav ? "已取消收藏" : "已收藏");
            a.refreshPlayer();
            // On the favourites page the list is redrawn to show the change.
            if (a.page == MainActivity.PAGE_FAV) a.showPage(a.page);
        });
        if (s.isLocal()) {
            labels.add("设为闹钟铃声"); acts.add(() -> setAs(s, RingtoneManager.TYPE_ALARM));
            labels.add("设为来电铃声"); acts.add(() -> setAs(s, RingtoneManager.TYPE_RINGTONE));
        }
        // The remove entry depends on which page the menu was opened from.
        if (a.page == MainActivity.PAGE_FAV) {
            labels.add("从收藏中移除"); acts.add(() -> { Store.removeFavorite(s); a.showPage(a.page); });
        } else if (a.page == MainActivity.PAGE_HIST) {
            labels.add("从历史中移除"); acts.add(() -> { Store.removeHistory(s); a.showPage(a.page); });
        }
        // Switching source is offered only for non-local songs when at least one enabled source
        // has loaded.
        if (!s.isLocal() && ScriptSource.get().hasEnabledLoaded()) { labels.add("换源"); acts.add(() -> switchSource(s)); }
        SkinDialog.builder(a).setTitle(s.title + " · " + s.artist)
            .setItems(labels.toArray(new String[0]), (d, w) -> acts.get(w).run()).show();
    }

    // ===== 下载 =====
    void download(final Song s) {
        if (s.isLocal()) { a.toast("「" + s.title + "」已是本地歌曲，无需下载"); return; }
        if (Downloader.get().isRunning(s)) { a.toast("正在下载：" + s.title); return; }
        // Songs that are not from a script source go straight to the tier picker.
        if (!SourceApi.isCustom(s.source) && !s.isCustom()) { pickTier(s); return; }
        // 脚本歌曲：问插件有哪些音质（带直链与大小），问不到再按档位选
        a.toast("正在读取可选音质…");
        a.worker.execute(() -> {
            List<QualityOption> got = null;
            // A failed probe counts as no options, so the tier picker is used.
            try { got = ScriptSource.get().probeQualitiesCached(s); } catch (Throwable ignored) {}
            final List<QualityOption> opts = got;
            a.main.post(() -> { if (opts == null || opts.isEmpty()) pickTier(s); else pickOption(s, opts); });
        });
    }

    private void pickTier(final Song s) {
        String[] items = new String[Quality.TIER_KEYS.length];
        for (int i = 0; i < items.length; i++) items[i] = Quality.label(Quality.TIER_KEYS[i]) + "\n" + Quality.hint(Quality.TIER_KEYS[i]);
        SkinDialog.builder(a).setTitle("下载音质 · " + s.title)
            .setSingleChoiceItems(items, Quality.indexOf(Quality.get(a)), (d, w) -> {
                d.dismiss();
                start(s, Quality.TIER_KEYS[w], null, Quality.label(Quality.TIER_KEYS[w]));
            })
            .setNegativeButton("取消", null).show();
    }

    private void pickOption(final Song s, final List<QualityOption> opts) {
        String[] items = new String[opts.size()];
        for (int i = 0; i < items.length; i++) items[i] = opts.get(i).line();
        SkinDialog.builder(a).setTitle("下载音质 · " + s.title)
            .setItems(items, (d, w) -> {
                QualityOption o = opts.get(w);
                // A script option passes its direct link, while tier downloads pass null and leave
                // resolving to the downloader.
                start(s, o.q, o.url, Quality.actualLabel(o.q));
            })
            .setNegativeButton("取消", null).show();
    }

    private void start(Song s, String quality, String url, String label) {
        Downloader.get().start(s, quality, url);
        a.toast("开始下载：" + s.title + "（" + label + "）");
    }

    // ===== 闹钟 / 来电铃声 =====
    private static String kind(int type) { return type == RingtoneManager.TYPE_ALARM ? "闹钟铃声" : "来电铃声"; }

    private void setAs(final Song s, final int type) {
        // Without the permission, the song and type are kept in pending and the settings screen is
        // opened; onActivityResult resumes from there.
        if (!AlarmRingtoneSetter.canWriteSettings(a)) {
            pending = s;
            pendingType = type;
            a.toast("请允许「修改系统设置」，返回后继续设置" + kind(type));
            AlarmRingtoneSetter.requestWriteSettings(a, REQ_WRITE_SETTINGS);
            return;
        }
        a.worker.execute(() -> {
            // The write runs on the worker thread; if it fails, the user is offered the system
            // picker, using the request code for that type.
            final boolean ok = AlarmRingtoneSetter.setAs(a, s, type);
            a.main.post(() -> {
                if (ok) { a.toast("已设为" + kind(type) + "：" + s.title); return; }
                // 直接写入没生效：改用系统铃声选择器
                SkinDialog.builder(a).setMessage("没能把「" + s.title + "」设为" + kind(type) + "，改用系统铃声选择？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去选择", (d, w) -> AlarmRingtoneSetter.openPicker(a, type,
                        type == RingtoneManager.TYPE_ALARM ? REQ_PICK_ALARM : REQ_PICK_RINGTONE))
                    .show();
            });
        });
    }

    void onActivityResult(int req, int res, Intent data) {
        if (req == REQ_WRITE_SETTINGS) {
            Song s = pending;
            // pending is cleared before retrying, so a later result with this code does nothing.
            pending = null;
            if (s == null) return;
            // Retrying through setAs checks the permission again before writing.
            if (AlarmRingtoneSetter.canWriteSettings(a)) setAs(s, pendingType);
            else a.toast("未获得修改系统设置的权限，没有设置" + kind(pendingType));
        } else if (req == REQ_PICK_ALARM || req == REQ_PICK_RINGTONE) {
            int type = req == REQ_PICK_ALARM ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_RINGTONE;
            // The picker result is applied only when the user confirmed.
            if (res == Activity.RESULT_OK && AlarmRingtoneSetter.applyPickerResult(a, data, type)) a.toast("已设置" + kind(type));
        }
    }

    // ===== 换源 =====
    private void switchSource(final Song s) {
        final List<ScriptSource.Source> list = new ArrayList<ScriptSource.Source>();
        List<ScriptSource.Source> all = ScriptSource.get().getSources();
        // Enabled, loaded sources are copied under the lock, so the dialog indexes a stable list.
        synchronized (all) { for (ScriptSource.Source src : all) if (src.enabled && src.sourceLoaded) list.add(src); }
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) items[i] = list.get(i).listLabel();
        SkinDialog.builder(a).setTitle("换源 · " + s.title).setItems(items, (d, w) -> {
            final ScriptSource.Source src = list.get(w);
            a.toast("正在从「" + src.listLabel() + "」取链…");
            a.worker.execute(() -> {
                // The link is fetched with the current quality from the chosen source on the
                // worker thread.
                final String url = ScriptSource.get().resolveUrlFor(s, Quality.get(a), src.url);
                a.main.post(() -> {
                    if (url == null) { a.toast("「" + src.listLabel() + "」没有取到这首歌"); return; }
                    // The song object itself is updated; if it is in the shown list, playback
                    // restarts from it with a copy of that list, otherwise only the toast shows.
                    s.customUrl = src.url;
                    s.streamUrl = url;
                    int i = a.shown.indexOf(s);
                    if (i >= 0) a.playList(new ArrayList<Song>(a.shown), i);
                    a.toast("已换到「" + src.listLabel() + "」");
                });
            });
        }).show();
    }
}
