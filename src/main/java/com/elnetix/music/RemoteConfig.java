/*
 * Loads a remote configuration written as a JavaScript file that contains an object literal, and
 * keeps the last valid raw text in SharedPreferences. fetch first applies the cached text
 * synchronously. It then downloads on a background thread and, when parsing succeeds, replaces the
 * shared snapshot, sets the fresh flag and stores the text. The callback is posted to the main
 * thread whether or not the download succeeded. parse runs stripComments, then objectBody, then
 * org.json, and rejects HTML pages, unparseable text and any result whose build is not positive.
 * Readers use get and appKey; each new snapshot is published with a single volatile write after it
 * is fully built.
 */
package com.elnetix.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 远程配置：book/config.js 是一段 JS → { ... } 形式的字面量（支持 // 与 块注释）。
 *
 * <p>包含：
 * <ul>
 *   <li>版本信息：version/build、notes、apkUrl、force、showCheckUpdate；</li>
 *   <li>关于页链接：links[{name,url,show,open}]（open="inner" 走内置网页）；</li>
 *   <li>云端统计 App Key：{@code YMAppKey}。</li>
 * </ul>
 * 拉取在后台线程，失败保留上次落盘值，全程不抛到主线程。
 */
public final class RemoteConfig {

    public static final String URL =
            "https://remote-config.example/app/book/config.js";

    private static final String PREF = "mm_remote_cfg";
    /**
     * Stores the raw text rather than parsed fields, so the cached copy goes through the same
     * parse checks on every start.
     */
    private static final String KEY_TEXT = "last_text";

    /** 关于页「外链」项。 */
    public static final class Link {
        public final String name;
        public final String url;
        public final boolean show;   // 仅 show==true 才显示
        public final boolean inner;  // true = 应用内 WebView 打开
        /**
         * Package-private; instances come only from parse, which has already dropped entries with
         * an empty name or a non-http(s) url.
         */
        Link(String n, String u, boolean s, boolean i) {
            name = n; url = u; show = s; inner = i;
        }
    }

    /** 远程配置快照。 */
    public static final class Data {
        public String version = "";          // 远程最新版本号（用于版本检测）
        public int build = 0;               // 远程最新版本号（数字，用于判断是否可升级）
        public String notes = "";
        public String apkUrl = "";           // 升级包直链
        public boolean force = false;
        public boolean showCheckUpdate = false;
        public String ymAppKey = "";         // 云端统计 App Key
        public final List<Link> links = new ArrayList<Link>();
    }

    /**
     * Replaced as a whole, never edited in place, so a reader that copies the reference sees one
     * consistent snapshot.
     */
    private static volatile Data sData;
    private static volatile boolean sFresh; // 本次进程是否已成功拉到远程
    private RemoteConfig() { }

    /** 当前生效配置（含落盘缓存；未拉取前为 null）。 */
    public static Data get() { return sData; }

    /** 是否已成功拉到最新远程配置。 */
    public static boolean fresh() { return sFresh; }

    /** 当前远程配置里的云端统计 App Key（无则空串）。 */
    public static String appKey() {
        Data d = sData;
        return d == null ? "" : d.ymAppKey;
    }

    /** 从远程文本直接解析出 App Key。无效 ⇒ 空串。 */
    public static String appKeyOf(String rawText) {
        Data d = parse(rawText);
        return d == null ? "" : d.ymAppKey;
    }

    /**
     * 后台拉取远程配置（落盘缓存后回调主线程）。
     * 先同步应用上次缓存，再异步刷新。
     */
    public static void fetch(Context ctx, final Runnable onDone) {
        // Uses the application context so the worker thread does not hold on to the caller's
        // activity.
        final Context app = ctx.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        try {
            SharedPreferences sp = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // No stored text gives null here, so parse returns null and sData keeps whatever it
            // held.
            Data cached = parse(sp.getString(KEY_TEXT, null));
            if (cached != null) sData = cached;
        } catch (Throwable ig) { }

        new Thread(new Runnable() {
            public void run() {
                String text = null;
                try { text = HttpUtils.get(URL, 8000); }
                catch (Throwable t) { DebugLog.net(URL, "远程配置拉取失败（升级检查 / 拓展分类不可用）", t); }
                final Data d = parse(text);
                // Logs an invalid response only when text actually arrived; a failed request was
                // already logged in the catch above.
                if (d == null && text != null && text.length() > 0)
                    DebugLog.net(URL, "远程配置内容无效（长度 " + text.length() + "）", null);
                if (d != null) {
                    sData = d;
                    sFresh = true;
                    try {
                        app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                                .putString(KEY_TEXT, text).apply();
                    } catch (Throwable ig) { }
                }
                // Runs even when the fetch failed; callers tell the cases apart with fresh() and
                // get().
                main.post(new Runnable() { public void run() { if (onDone != null) onDone.run(); } });
            }
        }, "mm-remote-config").start();
    }

    /**
     * 从 book/config.js 文本解析（宽松 JSON：支持非严格语法）。返回 null ⇒ 视为失败。
     * <p>兜底：静态托管对文件丢失常回 HTTP 200 + HTML 404 页（看似"拉到内容"
     * 却不是配置）。先拦 &lt;!doctype/&lt;html/page not found 之类，再要求 build &gt; 0 才算真。</p>
     */
    public static Data parse(String text) {
        if (text == null || text.length() == 0) return null;
        String low = text.toLowerCase();
        // Markers are checked case-insensitively on the lowered copy before any parsing, so an
        // HTML error page is rejected outright.
        if (low.contains("<!doctype") || low.contains("<html") || low.contains("page not found") || low.contains("<body")) return null;
        try {
            // Comments are removed before the brace search so that braces inside comments do not
            // affect the depth count.
            text = stripComments(text);
            String body = objectBody(text);
            if (body == null) return null;
            JSONObject o = new JSONObject(body);
            Data d = new Data();
            d.version = trim(o.optString("version", ""));
            d.build = o.optInt("build", 0);
            d.notes = o.optString("notes", "");
            d.apkUrl = trim(o.optString("apkUrl", ""));
            d.force = o.optBoolean("force", false);
            d.showCheckUpdate = o.optBoolean("showCheckUpdate", false);
            Object yk = o.opt("YMAppKey");   // 用 opt 而非 optString，避免数值型被转成字符串
            d.ymAppKey = (yk instanceof String) ? trim((String) yk) : "";
            JSONArray arr = o.optJSONArray("links");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject l = arr.optJSONObject(i);
                    if (l == null) continue;
                    String name = trim(l.optString("name", ""));
                    String url = trim(l.optString("url", ""));
                    // Invalid links are skipped one by one; the rest of the config is still
                    // accepted.
                    if (name.length() == 0 || !safeUrl(url)) continue;
                    // show defaults to true when absent; open must equal "inner" ignoring case and
                    // surrounding spaces, otherwise the link is external.
                    boolean show = l.optBoolean("show", true);
                    boolean inner = "inner".equalsIgnoreCase(trim(l.optString("open", "")));
                    d.links.add(new Link(name, url, show, inner));
                }
            }
            // Checked after all fields are read; e.g. a config with a version but no build key
            // returns null as a whole.
            if (d.build <= 0) return null;
            return d;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 仅放行 http/https；拒绝 javascript: / file: / data: 等。 */
    public static boolean safeUrl(String u) {
        if (u == null) return false;
        String l = u.toLowerCase();
        return l.startsWith("http://") || l.startsWith("https://");
    }

    private static String trim(String s) { return s == null ? "" : s.trim(); }

    /**
     * 截取第一个平衡的顶层 {...}，跳过字符串中的大括号（处理嵌套与转义引号）。
     * 健壮处理 "const config = {...}; const obj = {...}" 这类含多个对象的 JS。
     */
    static String objectBody(String s) {
        // Only double-quoted strings are tracked. For `a = {"k":"}"}; b = {}` the brace inside the
        // quotes is ignored and `{"k":"}"}` is returned.
        int start = s.indexOf('{');
        if (start < 0) return null;
        int depth = 0, i = start;
        boolean inStr = false, esc = false;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (inStr) {
                if (esc) esc = false;
                else if (c == '\\') esc = true;
                else if (c == '"') inStr = false;
            } else {
                if (c == '"') inStr = true;
                else if (c == '{') depth++;
                else if (c == '}') {
                    depth--;
                    // Returns as soon as depth returns to zero, so any text after the first
                    // complete object is excluded.
                    if (depth == 0) return s.substring(start, i + 1);
                }
            }
            i++;
        }
        // Unbalanced braces return null, which parse treats as failure.
        return null;
    }

    /**
     * 剥离 // 与 块注释（感知字符串，http:// 不会被误判为注释）。
     * 注释块整体跳过，故注释里的花括号不影响后续对象提取。
     */
    static String stripComments(String s) {
        StringBuilder out = new StringBuilder(s.length());
        int i = 0, n = s.length();
        boolean inStr = false, esc = false;
        while (i < n) {
            char c = s.charAt(i);
            if (inStr) {
                out.append(c);
                if (esc) esc = false;
                else if (c == '\\') esc = true;
                else if (c == '"') inStr = false;
                i++;
            } else {
                if (c == '"') { out.append(c); inStr = true; i++; }
                else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
                    while (i < n && s.charAt(i) != '\n') i++;
                    // The newline ending a line comment is kept; a line comment that runs to the
                    // end of the text leaves nothing behind.
                    if (i < n) { out.append('\n'); i++; }
                } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                    i += 2;
                    while (i + 1 < n && !(s.charAt(i) == '*' && s.charAt(i + 1) == '/')) i++;
                    // An unterminated block comment moves i past the end, so the loop stops and
                    // the rest of the text is dropped.
                    i += 2;
                } else { out.append(c); i++; }
            }
        }
        return out.toString();
    }
}
