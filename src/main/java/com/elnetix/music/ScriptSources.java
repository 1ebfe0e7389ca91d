/*
 * Keeps the user's script sources as a JSON array in the "cfg" prefs and pushes them, with the
 * chosen primary URL, into ScriptSource. load() and save() convert between the JSON and Source
 * objects, and each save() is followed by apply() so the running sources follow the stored list.
 * The manager dialog redraws its list from load() on every change and every 1.5 seconds while it
 * is open. Adding a URL reads it on the worker thread and merges the result into the stored list
 * on the main thread.
 */
package com.elnetix.music;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 用户添加的脚本音源列表：存于 cfg 的 JSON（含已停用的），启动与每次改动后交给 ScriptSource.configure。
 * showManager 是「我的」页入口打开的管理弹窗。
 */
final class ScriptSources {
    /**
     * KEY holds the JSON list; KEY_ACTIVE holds the primary source's URL, with an empty string
     * meaning all sources.
     */
    static final String KEY = "script_sources", KEY_ACTIVE = "script_active";

    private ScriptSources() {}

    static List<ScriptSource.Source> load(Context c) {
        List<ScriptSource.Source> out = new ArrayList<ScriptSource.Source>();
        try {
            // A missing entry parses as an empty list.
            JSONArray ar = new JSONArray(c.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString(KEY, "[]"));
            for (int i = 0; i < ar.length(); i++) {
                JSONObject o = ar.getJSONObject(i);
                // Missing fields default to enabled and to the LX script kind.
                ScriptSource.Source s = new ScriptSource.Source(o.optString("name"), o.optString("url"),
                        o.optBoolean("enabled", true), o.optString("kind", ScriptSource.KIND_LX));
                s.groupId = o.optString("groupId"); s.groupName = o.optString("groupName");
                s.groupUrl = o.optString("groupUrl"); s.groupDesc = o.optString("groupDesc");
                out.add(s);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    static void save(Context c, List<ScriptSource.Source> list) {
        JSONArray ar = new JSONArray();
        try {
            for (ScriptSource.Source s : list) {
                ar.put(new JSONObject().put("name", s.name).put("url", s.url).put("enabled", s.enabled).put("kind", s.kind)
                        .put("groupId", s.groupId).put("groupName", s.groupName)
                        .put("groupUrl", s.groupUrl).put("groupDesc", s.groupDesc));
            }
        } catch (Throwable ignored) {}
        // Written even if building an entry threw, so the saved array holds only the entries put
        // before the error.
        c.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().putString(KEY, ar.toString()).apply();
        apply(c, list);
    }

    static void apply(Context c) { apply(c, load(c)); }

    private static void apply(Context c, List<ScriptSource.Source> list) {
        SharedPreferences sp = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        String active = sp.getString(KEY_ACTIVE, null);
        // Both null and an empty stored string leave no primary source, so all enabled sources are
        // used.
        ScriptSource.setActiveUrl(active != null && active.length() > 0 ? active : null);
        // The whole list, disabled entries included, is handed over.
        ScriptSource.get().configure(c, list);
    }

    // ===== 管理弹窗 =====

    /** 列出已存的音源及 ScriptSource 报告的加载状态；添加 URL / 导入 MusicFree 订阅、启停、删除（单条或整组）、选主用源。 */
    static void showManager(final MainActivity a) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(a.sm.dp(16), a.sm.dp(8), a.sm.dp(16), 0);
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        final EditText et = new EditText(a);
        et.setSingleLine(true);
        et.setHint("脚本地址 / MusicFree 订阅地址");
        bar.addView(et, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView add = a.chip("添加");
        bar.addView(add);
        body.addView(bar);
        final LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sc = new ScrollView(a);
        sc.addView(list);
        body.addView(sc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.sm.dp(340)));
        // The Runnable passes itself as the redraw callback, so actions in each row can redraw the
        // list they belong to.
        final Runnable render = new Runnable() { public void run() { render(a, list, this); } };
        // On a successful add the field is cleared and the list redrawn.
        add.setOnClickListener(v -> add(a, et.getText().toString().trim(), () -> { et.setText(""); render.run(); }));
        final AlertDialog dlg = SkinDialog.builder(a).setTitle("自定义脚本音源").setView(body)
                .setNegativeButton("关闭", null).show();
        render.run();
        // 加载状态由 ScriptSource 在后台线程更新：弹窗显示期间定时重画
        a.main.postDelayed(new Runnable() { public void run() {
            if (!dlg.isShowing()) return;
            render.run();
            a.main.postDelayed(this, 1500);
        } }, 1500);
    }

    private static void render(final MainActivity a, LinearLayout list, final Runnable again) {
        list.removeAllViews();
        final List<ScriptSource.Source> all = load(a);
        final String active = ScriptSource.getActiveUrl();
        // The first row names the primary source or says all sources are used; "use all" appears
        // only when a primary is set.
        LinearLayout top = row(a, list, "主用：" + (active == null ? "全部音源" : nameOf(all, active)), null);
        if (active != null) action(a, top, "用全部", () -> { setActive(a, null); again.run(); });
        String group = "";
        for (final ScriptSource.Source s : all) {
            // A group header comes before the first entry of each subscription; it relies on a
            // group's entries being adjacent, as add() appends them together. Example: entries in
            // groups A, A, B give headers A and B; an ungrouped entry resets the tracker.
            if (s.groupId.length() > 0 && !s.groupId.equals(group)) {
                LinearLayout g = row(a, list, "订阅：" + (s.groupDesc.length() > 0 ? s.groupDesc : s.groupName), s.groupId);
                action(a, g, "删除整组", () -> {
                    for (Iterator<ScriptSource.Source> i = all.iterator(); i.hasNext(); ) {
                        ScriptSource.Source o = i.next();
                        // Deleting a group also clears the primary choice if that URL was in the
                        // group.
                        if (s.groupId.equals(o.groupId)) { i.remove(); if (o.url.equals(active)) setActive(a, null); }
                    }
                    save(a, all); again.run();
                });
            }
            group = s.groupId;
            // Each row shows the label, a primary marker, the URL and the live load state on three
            // lines.
            LinearLayout r = row(a, list, s.listLabel() + (s.url.equals(active) ? " · 主用" : "") + "\n" + s.url + "\n" + state(s), s.url);
            action(a, r, s.enabled ? "停用" : "启用", () -> { s.enabled = !s.enabled; save(a, all); again.run(); });
            // Only enabled sources other than the current primary can be made primary.
            if (s.enabled && !s.url.equals(active)) action(a, r, "设为主用", () -> { setActive(a, s.url); again.run(); });
            action(a, r, "删除", () -> {
                all.remove(s);
                // Deleting the primary source falls back to using all sources.
                if (s.url.equals(active)) setActive(a, null);
                save(a, all); again.run();
            });
        }
        // The placeholder shows when nothing is stored.
        if (all.isEmpty()) row(a, list, "还没有音源：填入脚本或订阅地址后点「添加」", null);
    }

    /** ScriptSource 对这条已存音源报告的加载状态（只有启用的才交给它装载）。 */
    static String state(ScriptSource.Source saved) {
        if (!saved.enabled) return "已停用";
        List<ScriptSource.Source> live = ScriptSource.get().getSources();
        // The live list is locked while read, since the load states on it are updated from a
        // background thread.
        synchronized (live) {
            for (ScriptSource.Source s : live) {
                if (!saved.url.equals(s.url)) continue;
                // A load message takes precedence; otherwise the flags give loaded, loading script
                // or starting.
                if (s.loadMsg.length() > 0) return s.loadMsg;
                return s.sourceLoaded ? "已加载" : s.ready ? "正在加载脚本…" : "正在启动…";
            }
        }
        // An enabled source with no live entry shows as not loaded.
        return "未加载";
    }

    private static String nameOf(List<ScriptSource.Source> all, String url) {
        // Falls back to the raw URL when no stored source has it.
        for (ScriptSource.Source s : all) if (url.equals(s.url)) return s.listLabel();
        return url;
    }

    private static void setActive(MainActivity a, String url) {
        // null is stored as an empty string, which apply() reads back as no primary.
        a.cfg.edit().putString(KEY_ACTIVE, url == null ? "" : url).apply();
        ScriptSource.setActiveUrl(url);
    }

    /** 后台读取：订阅地址拆成一组 MusicFree 插件，其它按单个脚本（名称取脚本头的 @name）；同地址的旧条目被替换。 */
    private static void add(final MainActivity a, final String url, final Runnable done) {
        // Only addresses starting with "http" are accepted, which covers https too.
        if (!url.startsWith("http")) { a.toast("请填入 http(s) 开头的地址"); return; }
        a.toast("正在读取…");
        a.worker.execute(() -> {
            final List<ScriptSource.Source> got = new ArrayList<ScriptSource.Source>();
            String err = null;
            if (MusicFreeSub.looksLikeSub(url)) {
                String text = MusicFreeSub.get(url);
                List<MusicFreeSub.Item> items = MusicFreeSub.parse(text);
                // A parse result of null means the subscription could not be read; an empty list
                // means it has no plugins.
                if (items == null) err = "订阅读取失败";
                else if (items.isEmpty()) err = "订阅里没有插件";
                else {
                    String desc = MusicFreeSub.descOf(text);
                    // The group name is the subscription's description, or the file name from the
                    // URL when there is none.
                    String name = desc.length() > 0 ? desc : SourceTag.fileNameOf(url);
                    for (MusicFreeSub.Item it : items) {
                        ScriptSource.Source s = new ScriptSource.Source(it.name, it.url, true, ScriptSource.KIND_MF);
                        // Every plugin of a subscription gets the subscription URL as both group
                        // id and group URL, which is how rendering and deletion group them.
                        s.groupId = url; s.groupUrl = url; s.groupName = name;
                        s.groupDesc = MusicFreeSub.describe(items, name);
                        got.add(s);
                    }
                }
            } else {
                String n = ScriptSource.parseNameFromUrl(url);
                // A script whose name cannot be parsed is saved with an empty name.
                got.add(new ScriptSource.Source(n == null ? "" : n, url, true));
            }
            final String fail = err;
            a.main.post(() -> {
                if (fail != null) { a.toast(fail); return; }
                List<ScriptSource.Source> all = load(a);
                for (Iterator<ScriptSource.Source> i = all.iterator(); i.hasNext(); ) {
                    ScriptSource.Source o = i.next();
                    // An existing entry is dropped when its URL matches a new one or it belongs to
                    // the same non-empty group URL, so re-adding a subscription replaces the whole
                    // old group.
                    for (ScriptSource.Source s : got) if (o.url.equals(s.url) || (o.groupUrl.length() > 0 && o.groupUrl.equals(s.groupUrl))) { i.remove(); break; }
                }
                // New entries go to the end, keeping a group's entries adjacent.
                all.addAll(got);
                save(a, all);
                a.toast("已添加 " + got.size() + " 个音源");
                done.run();
            });
        });
    }

    /**
     * Each row is a vertical layout: the text at child 0 and an action bar at child 1, which
     * action() fills; the tag holds a URL or group id.
     */
    private static LinearLayout row(MainActivity a, LinearLayout list, String text, String tag) {
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(0, a.sm.dp(8), 0, a.sm.dp(8));
        r.setTag(tag);
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextColor(a.skin.textPri);
        r.addView(t);
        LinearLayout acts = new LinearLayout(a);
        r.addView(acts);
        list.addView(r);
        return r;
    }

    /**
     * Appends a chip that runs r to the row's action bar at child 1.
     */
    private static void action(MainActivity a, LinearLayout row, String text, final Runnable r) {
        TextView c = a.chip(text);
        c.setOnClickListener(v -> r.run());
        ((LinearLayout) row.getChildAt(1)).addView(c);
    }
}
