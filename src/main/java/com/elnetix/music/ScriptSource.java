/*
 * Hosts downloaded music-source scripts, each in its own hidden WebView, and uses them to resolve
 * playable stream links, search songs and list the qualities a song offers. configure rebuilds the
 * WebViews on the main thread. loadInto then downloads each script on a background thread, tells
 * lx scripts from mf plugins, injects a matching shim and evaluates the script, after which a
 * poller copies readiness metadata into the Source. Resolving, searching and probing run on worker
 * threads: evalSyncOn posts JavaScript to the main looper and blocks on a latch for its string
 * result, and these routines bail out with null or an empty list when called on the main thread.
 * Scripts report back through window globals that Java polls, and they reach the network through
 * the JsBridge exposed as _android. The shared state is the sources list, guarded by synchronizing
 * on the list itself, plus a per-thread deadline that caps one whole resolve.
 */
package com.elnetix.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音源脚本运行时。
 *
 * 每个启用的音源一个 android.webkit.WebView，先注入 shim 再执行脚本：
 *   - 落雪 lx 脚本：window.__name / __inited / __musicUrl / __handlers + lx.on/send/request
 *   - MusicFree 插件：window.module.exports 宿主
 *   - lx.request 通过 addJavascriptInterface(JsBridge) 由 Java 侧发 HTTP
 *
 * 取链 / 搜歌 / 清晰度都在主线程调 evaluateJavascript，后台线程同步等待结果。
 */
public final class ScriptSource {

    /**
     * Lazily created singleton; volatile so the double-checked locking in get never hands out a
     * reference before construction has finished.
     */
    private static volatile ScriptSource instance;
    /**
     * Stored only through setActiveUrl; probeQualities uses it as the preferred source url for
     * songs that are not custom.
     */
    private static volatile String activeUrl;

    /** 音源类型：落雪 lx 脚本 / MusicFree 插件 */
    public static final String KIND_LX = "lx";
    /**
     * Source.kind holds one of these two codes; the four-argument Source constructor turns any
     * other value into KIND_LX, and loadInto overwrites it with what detectKind finds.
     */
    public static final String KIND_MF = "mf";

    /**
     * Every WebView call is posted through this main-looper handler, because a WebView must be
     * driven from the thread that created it, and doConfigure creates them on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Live list of loaded sources. Readers and writers lock on this list object, and the
     * long-running loops copy it first so their WebView waits happen outside the lock; getSources
     * returns this same list, so outside callers must lock it too.
     */
    private final List<Source> sources = new ArrayList<>();
    // 从 assets 读取的 shim / 取链 / 搜歌 / 清晰度模板
    private String mfShimJs;
    /**
     * These script templates are set by configure only when a Context is passed, and each is null
     * if its asset can't be read; every consumer checks for null and returns early, and a missing
     * lxShimJs makes lx2 scripts fall back to the built-in lx shim.
     */
    private String mfResolveJs;
    private String mfSearchJs;
    private String mfQualitiesJs;
    private String lxShimJs;
    /**
     * One lock shared by all mf plugins, so in the whole process only one plugin resolve runs at a
     * time; each run clears, fills and polls window.__mfResult, and overlapping runs would read
     * each other's results.
     */
    private final Object mfResolveLock = new Object();

    // 整首解析的截止时间（毫秒，按线程）。beginResolveBudget 设置后，
    // 各插件遍历（resolveLoop）、插件内的取链轮询、单次 WebView 调用都受它约束。
    // null=未设置（无限制）。
    private static final ThreadLocal<Long> resolveDeadline = new ThreadLocal<>();
    /**
     * Example: a budget of 8000 ms set at time 1000 gives a deadline of 9000. It must be paired
     * with endResolveBudget on the same thread, or a reused pool thread would keep a stale
     * deadline and later resolves would stop at once.
     */
    public static void beginResolveBudget(long budgetMs) { resolveDeadline.set(System.currentTimeMillis() + budgetMs); }
    public static void endResolveBudget() { resolveDeadline.remove(); }
    /** 距截止时间还剩多少毫秒；未设预算 → Long.MAX_VALUE（不限制） */
    private static long resolveLeft() {
        // Example: with a deadline of 9000, a call at 8200 returns 800 and a call at 9500 returns
        // 0, never a negative value, so callers can feed it straight into Math.min for a wait.
        Long d = resolveDeadline.get();
        if (d == null) return Long.MAX_VALUE;
        return Math.max(0, d - System.currentTimeMillis());
    }
    /**
     * True only once a budget exists and the clock has reached it; with no budget this stays false
     * forever.
     */
    private static boolean resolveExpired() {
        Long d = resolveDeadline.get();
        return d != null && System.currentTimeMillis() >= d;
    }

    /**
     * Private so that get is the only way to obtain the shared instance.
     */
    private ScriptSource() {}

    public static void setActiveUrl(String url) { activeUrl = url; }
    public static String getActiveUrl() { return activeUrl; }

    /**
     * Double-checked locking: the unsynchronized first test keeps later calls cheap, and the
     * second test inside the lock stops two racing threads from each building an instance.
     */
    public static ScriptSource get() {
        if (instance == null) {
            synchronized (ScriptSource.class) {
                if (instance == null) instance = new ScriptSource();
            }
        }
        return instance;
    }

    /**
     * One configured source, holding both its settings and its runtime state. Fields written by
     * the loader and poller threads are volatile so that resolve and search threads see the
     * updates.
     */
    public static final class Source {
        public String name = "", url = "";
        /**
         * doConfigure creates WebViews only for enabled entries, so every Source left in the live
         * list is enabled unless a caller flips this flag afterwards.
         */
        public boolean enabled = true;
        // 来源类型：lx（落雪脚本）/ mf（MusicFree 插件）
        public volatile String kind = KIND_LX;
        public volatile String mfPlatform = ""; // MusicFree 插件的 platform
        public volatile String mfVersion = "";
        /**
         * For lx2 scripts readInited also copies the reported quality list here, so both kinds
         * carry their quality list in this field.
         */
        public volatile String mfQualities = "";  // 可选档位，逗号分隔
        // 所属分组
        public String groupId = "", groupName = "", groupUrl = "", groupDesc = "";
        /**
         * Status text shown to the user, rewritten at each loading stage and on failure.
         */
        public volatile String loadMsg = "";
        // 是否 lx user_api 2.0 脚本
        public volatile boolean lxUserApi2 = false;
        /**
         * Empty for every script except lx2 ones; loadInto sets it before the shim is injected,
         * because the shim template needs it.
         */
        public volatile String scriptMd5 = "";  // 填入 lx shim 的 __MD5__ 槽位
        // lx2 脚本上报的档位，逗号分隔
        public volatile String lxQualities = "";
        /**
         * Created and destroyed on the main thread; null before configure and after destroyAll,
         * and every loop skips a source whose WebView is null.
         */
        public WebView wv;
        /**
         * sourceLoaded turns true once the script has been evaluated, and for mf plugins
         * readMfMeta then overwrites it with whether getMediaSource exists. ready is set when the
         * blank start page finishes loading.
         */
        public volatile boolean sourceLoaded, ready;

        public Source() {}
        public Source(String name, String url, boolean enabled) {
            this.name = name; this.url = url; this.enabled = enabled;
        }
        public Source(String name, String url, boolean enabled, String kind) {
            this.name = name; this.url = url; this.enabled = enabled;
            // Any kind other than KIND_MF, including null, becomes KIND_LX.
            this.kind = KIND_MF.equals(kind) ? KIND_MF : KIND_LX;
        }
        public boolean isMf() { return KIND_MF.equals(kind); }
        /** 是否 lx user_api 2.0 脚本。 */
        public boolean isLx2() { return lxUserApi2; }
        /**
         * Example: a disabled source with an empty name yields the default label followed by the
         * off marker.
         */
        public String listLabel() {
            String n = (name == null || name.length() == 0) ? "音源" : name;
            return n + (enabled ? "" : "（关）");
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<Source> getSources() { return sources; }

    /**
     * For the first source with this url, the result is its mfPlatform when set, else its name,
     * else the url. Example: an lx source named "A" with no platform gives "A". An unknown, null
     * or empty url gives "".
     */
    public String nameForUrl(String url) {
        if (url == null || url.length() == 0) return "";
        synchronized (sources) {
            for (int i = 0; i < sources.size(); i++) {
                Source s = sources.get(i);
                if (url.equals(s.url)) {
                    if (s.mfPlatform != null && s.mfPlatform.length() > 0) return s.mfPlatform;
                    if (s.name != null && s.name.length() > 0) return s.name;
                    return s.url == null ? "" : s.url;
                }
            }
        }
        return "";
    }

    /**
     * Unlike nameForUrl, this gives "" when the name is blank or equals the default label that
     * listLabel and readInited use, so callers can fall back to their own text.
     */
    public String displayNameForUrl(String url) {
        if (url == null || url.length() == 0) return "";
        synchronized (sources) {
            for (int i = 0; i < sources.size(); i++) {
                Source s = sources.get(i);
                if (url.equals(s.url)) {
                    String nm = s.name == null ? "" : s.name.trim();
                    if (nm.length() == 0 || "音源".equals(nm)) return "";
                    return nm;
                }
            }
        }
        return "";
    }

    /**
     * Ids take the form "custom:" plus the url. A url that repeats across sources is listed once,
     * in first-seen order, and sources with an empty url are skipped.
     */
    public List<String> enabledCustomIds() {
        ArrayList<String> out = new ArrayList<>();
        synchronized (sources) {
            for (int i = 0; i < sources.size(); i++) {
                Source s = sources.get(i);
                if (s.url == null || s.url.length() == 0) continue;
                String id = "custom:" + s.url;
                if (!out.contains(id)) out.add(id);
            }
        }
        return out;
    }

    /**
     * Does not check the enabled flag, because the live list holds only sources that doConfigure
     * accepted as enabled.
     */
    public Set<String> enabledUrls() {
        Set<String> out = new HashSet<>();
        synchronized (sources) {
            for (int i = 0; i < sources.size(); i++) {
                Source s = sources.get(i);
                if (s.url != null && s.url.length() > 0) out.add(s.url);
            }
        }
        return out;
    }

    /**
     * Membership is an exact string match on url; it does not require the script to be loaded.
     */
    public boolean isEnabledUrl(String url) {
        if (url == null || url.length() == 0) return false;
        synchronized (sources) {
            for (int i = 0; i < sources.size(); i++) if (url.equals(sources.get(i).url)) return true;
        }
        return false;
    }

    /**
     * True when at least one source has finished evaluating its script and still has a WebView.
     */
    public boolean hasEnabledLoaded() {
        synchronized (sources) {
            for (int i = 0; i < sources.size(); i++) {
                Source s = sources.get(i);
                if (s.enabled && s.sourceLoaded && s.wv != null) return true;
            }
        }
        return false;
    }

    /**
     * Same test as hasEnabledLoaded, limited to mf plugins, which are the only sources searchSongs
     * queries.
     */
    public boolean hasEnabledMf() {
        synchronized (sources) {
            for (int i = 0; i < sources.size(); i++) {
                Source s = sources.get(i);
                if (s.enabled && s.sourceLoaded && s.isMf() && s.wv != null) return true;
            }
        }
        return false;
    }

    /**
     * Counts mf plugins and lx2 scripts, the two kinds that probeQualities can use.
     */
    public boolean hasEnabledBroad() {
        synchronized (sources) {
            for (int i = 0; i < sources.size(); i++) {
                Source s = sources.get(i);
                if (s.enabled && s.sourceLoaded && s.wv != null && (s.isMf() || s.isLx2())) return true;
            }
        }
        return false;
    }

    // ---------- 加载 ----------

    /** 用传入的音源列表重建 WebView（只装载启用的）。任意线程可调。 */
    public void configure(final Context ctx, final List<Source> cfgList) {
        // A null list is ignored and the current sources stay as they are. Assets are reread on
        // the calling thread before the rebuild, so the templates are in place before any new
        // script loads.
        if (cfgList == null) return;
        if (ctx != null) {
            Context app = ctx.getApplicationContext();
            mfShimJs = readAsset(app, "mf_shim.js");
            mfResolveJs = readAsset(app, "mf_resolve.js");
            mfSearchJs = readAsset(app, "mf_search.js");
            mfQualitiesJs = readAsset(app, "mf_qualities.js");
            lxShimJs = readAsset(app, "lx_shim.js");
        }
        // Off the main thread the rebuild is posted and this call returns before it happens; on
        // the main thread it runs inline.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(new Runnable() { public void run() { doConfigure(ctx, cfgList); } });
        } else doConfigure(ctx, cfgList);
    }

    private void doConfigure(Context ctx, List<Source> cfgList) {
        // Old WebViews are torn down before the list is cleared, so none of them stays alive after
        // its Source has been dropped.
        destroyAll();
        synchronized (sources) {
            sources.clear();
            for (Source s : cfgList) {
                if (!s.enabled) continue;
                // The caller's Source objects are reused and mutated here, so whoever built
                // cfgList sees the status and kind updates on the same objects.
                s.wv = createWebView(ctx);
                sources.add(s);
                // Only starts a background download, so the lock is held just briefly for each
                // source.
                loadInto(s);
            }
        }
    }

    public void removeAll() {
        // Posted even from the main thread, so teardown happens after the current call returns.
        main.post(new Runnable() {
            public void run() {
                destroyAll();
                synchronized (sources) { sources.clear(); }
            }
        });
    }

    /**
     * Each WebView is stopped, emptied and destroyed. A failure on one is swallowed so the rest
     * are still reset, and the flags are cleared so every has* check and resolve loop skips the
     * source.
     */
    private void destroyAll() {
        synchronized (sources) {
            for (int i = 0; i < sources.size(); i++) {
                Source s = sources.get(i);
                try {
                    if (s.wv != null) {
                        s.wv.stopLoading();
                        s.wv.removeAllViews();
                        s.wv.destroy();
                    }
                } catch (Throwable ignored) { }
                s.wv = null; s.sourceLoaded = false; s.ready = false;
            }
        }
    }

    /**
     * JavaScript is on and file access off. The bridge is registered as _android, the name the
     * built-in lx shim calls for lx.request. Loading about:blank gives the view a document, and
     * when that page finishes, onPageFinished marks the Source that owns this exact view instance
     * as ready.
     */
    private WebView createWebView(Context ctx) {
        WebView wv = new WebView(ctx.getApplicationContext());
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setAllowFileAccess(false);
        wv.addJavascriptInterface(new JsBridge(), "_android");
        wv.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                synchronized (sources) {
                    for (int i = 0; i < sources.size(); i++) {
                        Source s = sources.get(i);
                        if (s.wv == view) s.ready = true;
                    }
                }
            }
        });
        wv.loadUrl("about:blank");
        return wv;
    }

    private void loadInto(final Source s) {
        // The url is captured up front; each failure path below sets loadMsg and returns, leaving
        // sourceLoaded false so every loop skips the source.
        final String url = s.url;
        new Thread(new Runnable() {
            public void run() {
                String js = fetchSource(url);
                if (js == null) { s.loadMsg = "下载失败（源文件获取不到 / 服务器离线）"; return; }
                String kind = detectKind(js);
                if (kind == null) { s.loadMsg = "不是可识别的音源脚本（既非落雪 LX，也非 MusicFree 插件）"; return; }
                s.kind = kind;
                // 识别 lx user_api 2.0 脚本
                boolean lx2 = KIND_LX.equals(kind) && isLxUserApi2(js, url);
                s.lxUserApi2 = lx2;
                // Hashes the UTF-8 text of the script as downloaded, for the shim's MD5 slot.
                s.scriptMd5 = lx2 ? md5Hex(js) : "";
                if (!s.isMf()) {
                    // Only lx sources take their name from the header comment here; mf plugins get
                    // theirs from their exports in readMfMeta, and a name that is already set is
                    // kept in both cases.
                    if (s.name == null || s.name.trim().length() == 0) {
                        String parsed = parseNameFromJs(js);
                        if (parsed != null) s.name = parsed;
                    }
                }
                main.post(new Runnable() {
                    public void run() {
                        try {
                            // The shim goes in first. Both evaluations are queued in order on the
                            // same WebView, so the globals the script expects exist before its
                            // top-level code runs.
                            injectShim(s.wv, s.name, kind, s);
                            s.wv.evaluateJavascript(js, new ValueCallback<String>() {
                                public void onReceiveValue(String value) {
                                    // Set when the script's top-level evaluation returns, whatever
                                    // it returned; the kind-specific poller then decides readiness
                                    // and status.
                                    s.sourceLoaded = true;
                                    if (s.isMf()) readMfMeta(s);
                                    else readInited(s);
                                }
                            });
                        } catch (Throwable e) {
                            s.loadMsg = "加载异常：" + e.getMessage(); s.sourceLoaded = false;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on its own thread because it blocks while polling. Only loadMsg and, for lx2, the
     * quality fields change; sourceLoaded stays true even if no ready signal arrives, so
     * resolveLoop still tries the source.
     */
    private void readInited(final Source s) {
        new Thread(new Runnable() {
            public void run() {
                // 轮询 __inited 直到脚本发出就绪信号；lx2 脚本等待更久
                long patience = s.isLx2() ? 12000 : 2500;
                // Each round costs up to 300 ms of evaluation plus a 250 ms sleep, so plain
                // scripts get roughly five rounds.
                long dead = System.currentTimeMillis() + patience;
                String inited = null;
                while (System.currentTimeMillis() < dead) {
                    // The JavaScript returns the text 'null' while nothing has been sent, which is
                    // distinct from the Java null that evalSyncOn returns on a timeout; both count
                    // as not ready.
                    inited = evalSyncOn(s.wv, "window.__inited&&window.__inited.length>0?window.__inited:'null'", 300);
                    if (inited != null && !"null".equals(inited) && inited.length() > 0) break;
                    try { Thread.sleep(250); } catch (Throwable e) { break; }
                }
                // lx2：补读 shim 暂存的 __lxQualitys 档位
                if (s.isLx2()) {
                    String q = evalSyncOn(s.wv, "window.__lxQualitys||''", 300);
                    // Written into both fields so that resolveLoop, which reads lxQualities, and
                    // the quality lists built from mfQualities all see the script's own list.
                    if (q != null && !"null".equals(q) && q.length() > 0) { s.lxQualities = q; s.mfQualities = q; }
                }
                StringBuilder sb = new StringBuilder();
                sb.append(s.name != null && s.name.length() > 0 ? s.name : "音源").append("：");
                if (inited == null || "null".equals(inited) || inited.length() == 0) {
                    sb.append(s.isLx2() ? "正在连接音源服务器…（首次加载需实时签名）" : "未收到就绪信号");
                } else {
                    sb.append("接口已就绪");
                    try {
                        // The inited payload is the JSON that the shim's send stored. Example:
                        // {"sources":{"a":{},"b":{}}} appends the names a and b in brackets; a
                        // payload that fails to parse still leaves the ready text.
                        JSONObject j = new JSONObject(inited);
                        JSONObject src = j.optJSONObject("sources");
                        if (src != null && src.names() != null) {
                            JSONArray names = src.names();
                            sb.append("（支持：");
                            for (int i = 0; i < names.length(); i++) { if (i > 0) sb.append("、"); sb.append(names.optString(i)); }
                            sb.append("）");
                        }
                    } catch (Throwable ignored) { }
                }
                s.loadMsg = sb.toString();
            }
        }).start();
    }

    /**
     * Returns null on any exception or on a status other than 200. The body is read before the
     * status check, and readAll switches to the error stream for statuses of 400 and above.
     * Redirects are followed.
     */
    private static String fetchSource(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            c.setConnectTimeout(10000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(true);
            Tls.enable(c);
            byte[] raw = readAll(c);
            String s = new String(raw, "UTF-8");
            return c.getResponseCode() == 200 ? s : null;
        } catch (Throwable e) { return null; }
        finally { if (c != null) try { c.disconnect(); } catch (Throwable ignored) { } }
    }

    /** 识别脚本类型：落雪 LX（globalThis.lx / EVENT_NAMES / user_api 2.0）或 MusicFree 插件（supportedQualities/getMediaSource 等）。 */
    private static String detectKind(String js) {
        // Order matters: lx markers are tested first, so a script that contains both lx markers
        // and "require(" counts as lx. The mf test is broad, and any "require(" or "module[" is
        // enough.
        if (js == null) return null;
        if (js.indexOf("globalThis.lx") >= 0 || js.indexOf("EVENT_NAMES") >= 0) return KIND_LX;
        if (isLxUserApi2(js, null)) return KIND_LX;
        if (js.indexOf("supportedQualities") >= 0 || js.indexOf("getMediaSource") >= 0
                || js.indexOf("require(") >= 0 || js.indexOf("module[") >= 0) return KIND_MF;
        return null;
    }

    static boolean isLxUserApi2(String js, String url) {
        if (js == null) return false;
        // 常见指纹：SERVER_SCRIPT_CONFIG + fingerprint/signSalt/apiKey/apiUrl。
        if (js.indexOf("SERVER_SCRIPT_CONFIG") >= 0
                && (js.indexOf("signSalt") >= 0 || js.indexOf("fingerprint") >= 0
                    || js.indexOf("apiKey") >= 0 || js.indexOf("apiUrl") >= 0)) return true;

        boolean hasHeader = js.indexOf("@name") >= 0 && js.indexOf("@version") >= 0;
        boolean hasMarker = js.indexOf("lx-music") >= 0 || js.indexOf("SCRIPT_MD5") >= 0
                || js.indexOf("signSalt") >= 0 || js.indexOf("fingerprint") >= 0
                || js.indexOf("rconfig") >= 0 || js.indexOf("apiKey") >= 0;
        if (hasHeader && hasMarker) return true;

        if (url != null) {
            String u = url.toLowerCase(Locale.US);
            if (u.indexOf("lx-music-source") >= 0 || u.endsWith("/lx/latest.js")
                    || u.indexOf("/lx/latest") >= 0) return true;
        }
        return false;
    }

    /**
     * Yields 32 lowercase hex digits through toHex.
     */
    private static String md5Hex(String js) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(js.getBytes("UTF-8"));
            return toHex(d);
        } catch (Throwable e) { return "00000000000000000000000000000000"; }
    }

    /** 读取 MusicFree 插件的名称/平台/版本/档位，以 getMediaSource 是否存在作为就绪判据 */
    private void readMfMeta(final Source s) {
        // Polls for up to 3 s, each round costing up to 400 ms of evaluation and a 200 ms sleep,
        // until the exports report ok:1. The plugin counts as loaded only if getMediaSource is a
        // function, so a plugin without it is skipped by every resolve and search loop.
        new Thread(new Runnable() {
            public void run() {
                String r = null; long dead = System.currentTimeMillis() + 3000;
                while (System.currentTimeMillis() < dead) {
                    r = evalSyncOn(s.wv,
                        "(function(){try{var m=window.module&&window.module.exports;if(!m)return JSON.stringify({ok:0,msg:'no-exports'});var q=m.supportedQualities;return JSON.stringify({ok:1,name:String(m.name||''),platform:String(m.platform||''),version:String(m.version||''),qualities:(q&&q.length)?q.join(','):'',hasSrc:typeof m.getMediaSource==='function',hasSearch:typeof m.search==='function'});}catch(e){return JSON.stringify({ok:0,msg:String(e)});}})()", 400);
                    // A substring check avoids parsing every poll result; the full JSON is parsed
                    // once after the loop.
                    if (r != null && r.indexOf("\"ok\":1") >= 0) break;
                    try { Thread.sleep(200); } catch (Throwable e) { break; }
                }
                try {
                    // If no poll succeeded, r holds the last failure JSON or is null, and null is
                    // turned into "{}" so the parse below reaches the failure branch instead of
                    // throwing.
                    JSONObject j = new JSONObject(r == null ? "{}" : r);
                    if (j.optInt("ok") == 1) {
                        s.mfPlatform = j.optString("platform", "");
                        s.mfVersion = j.optString("version", "");
                        // supportedQualities 以逗号拼接，决定可选档位
                        s.mfQualities = j.optString("qualities", "");
                        String nm = j.optString("name", "");
                        // The plugin's own name fills in only when the configured name is empty.
                        if (nm.length() > 0 && (s.name == null || s.name.length() == 0)) s.name = nm;
                        s.sourceLoaded = j.optBoolean("hasSrc", false);
                        String ql = s.mfQualities.length() > 0 ? (" · 档位 " + s.mfQualities) : "";
                        s.loadMsg = s.sourceLoaded
                            ? ("MusicFree 插件已就绪" + (s.mfVersion.length() > 0 ? ("（v" + s.mfVersion + "）") : "") + ql)
                            : "插件缺少 getMediaSource，无法取链";
                    } else {
                        s.sourceLoaded = false;
                        s.loadMsg = "MusicFree 插件加载失败（" + j.optString("msg", "无导出") + "）";
                    }
                } catch (Throwable e) {
                    s.sourceLoaded = false; s.loadMsg = "MusicFree 插件加载失败（系统 WebView 版本过低？）";
                }
            }
        }).start();
    }

    /**
     * getResponseCode is what sends the request. The stream is closed here, but disconnecting the
     * connection is left to the caller.
     */
    private static byte[] readAll(HttpURLConnection c) throws Exception {
        // An error status carries its body in the error stream (none when the server sent none).
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) return new byte[0];
        ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
        while ((n = in.read(b)) != -1) bo.write(b, 0, n);
        in.close(); return bo.toByteArray();
    }

    /** 从脚本头注释里读 @name */
    public static String parseNameFromJs(String js) {
        if (js == null) return null;
        String[] lines = js.split("\\n");
        for (int i = 0; i < lines.length; i++) {
            String ln = lines[i]; int idx = ln.indexOf("@name");
            if (idx >= 0) {
                String v = ln.substring(idx + 5).trim().replaceFirst("^\\*\\s*", "").replace("*/", "").trim();
                if (v.length() > 0) return v;
            }
        }
        return null;
    }

    /** 直接读取远程音源原文并解析名称。 */
    public static String parseNameFromUrl(String urlStr) {
        // Same download as fetchSource with a shorter read timeout; a status other than 200, or
        // any failure, yields null.
        if (urlStr == null || urlStr.length() == 0) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            c.setConnectTimeout(10000); c.setReadTimeout(12000);
            String js = new String(readAll(c), "UTF-8");
            return c.getResponseCode() == 200 ? parseNameFromJs(js) : null;
        } catch (Throwable e) { return null; }
        finally { if (c != null) try { c.disconnect(); } catch (Throwable ignored) { } }
    }

    // ---------- 取链 ----------

    private static String mapSource(String s) {
        // Plain lx scripts are asked only about these two engine ids; every other id gives null,
        // and resolveLoop then skips plain lx scripts.
        if ("netease".equals(s)) return "wy";
        if ("qq".equals(s)) return "tx";
        return null;
    }

    // 把引擎 source id 映射为 lx2 脚本的平台码；不认识的返回 null（跳过）。
    private static String mapSourceLx2(String s) {
        // A null id also yields null, so resolveLoop skips lx2 scripts for it.
        if (s == null) return null;
        if ("netease".equals(s)) return "wy";
        if ("qq".equals(s)) return "tx";
        if ("kugou".equals(s)) return "kg";
        if ("bili".equals(s)) return "bili";
        if ("kuwo".equals(s)) return "kw";
        if ("migu".equals(s)) return "mg";
        // custom:<url> 按网易码发出
        if (s.startsWith("custom:")) return "wy";
        return null;
    }

    /** 按 source id + songId 取直链 */
    public String resolveUrl(String source, String songId, String quality) {
        // Builds a bare Song from just the source and id, so title, artist and album go out as
        // empty strings.
        Song sg = new Song(); sg.source = source; sg.sid = songId; return resolveLoop(sg, quality, null);
    }
    /** 指向某条具体源取链（换源用） */
    public String resolveUrlFor(String sourceId, String songId, String quality, String targetSourceUrl) {
        Song sg = new Song(); sg.source = sourceId; sg.sid = songId; return resolveLoop(sg, quality, targetSourceUrl);
    }
    public String resolveUrl(Song song, String quality) { return resolveLoop(song, quality, null); }
    public String resolveUrlFor(Song song, String quality, String targetSourceUrl) { return resolveLoop(song, quality, targetSourceUrl); }

    /**
     * 依次在已加载的音源上取链，第一条拿到 http(s) 直链即返回。
     * targetSourceUrl：可选，只用这一条源（换源用）；null=遍历全部。
     * MusicFree 插件只处理自定义歌曲；lx 脚本按平台码发 musicUrl 请求。
     */
    private String resolveLoop(Song song, String quality, String targetSourceUrl) {
        // On the main thread evalSyncOn would block the very looper that has to run the
        // JavaScript, so each call would just time out; returning null at once avoids that stall.
        if (Looper.myLooper() == Looper.getMainLooper()) return null;
        if (song == null || song.sid == null || song.sid.length() == 0) return null;
        DebugTrace.stage("插件换链循环", "onlyUrl", targetSourceUrl == null ? "all" : "1");

        String src = song.source;
        String lxSrc = mapSource(src);       // 网易 "wy" / QQ "tx"
        String lx2Src = mapSourceLx2(src);   // user_api 2.0：wy/tx/kg/bili/kw/mg/custom
        // q is the quality code for plain lx scripts, chosen against the fixed default list; lx2
        // scripts get their own code below, chosen against their reported list.
        String q = Quality.resolve(quality, "128k,320k,flac");
        // Each value is escaped because it is pasted into single-quoted JavaScript string literals
        // below.
        String sid = esc(song.sid);
        String t = esc(song.title == null ? "" : song.title);
        String a = esc(song.artist == null ? "" : song.artist);
        String alb = esc(song.album == null ? "" : song.album);

        List<Source> snap;
        // Copied so the per-source waits, up to 15 s each, run without holding the list lock.
        synchronized (sources) { snap = new ArrayList<>(sources); }

        // 换源锁定：把锁定源提到首位，其余顺序不变。
        final String preferredUrl = song.customUrl;
        if (preferredUrl != null && preferredUrl.length() > 0 && snap.size() > 1) {
            // Collections.sort is stable, so only the locked source moves. Example: sources A, B,
            // C with C locked become C, A, B.
            Collections.sort(snap, new Comparator<Source>() {
                @Override public int compare(Source x, Source y) {
                    boolean xh = preferredUrl.equals(x.url), yh = preferredUrl.equals(y.url);
                    return xh == yh ? 0 : (xh ? -1 : 1);
                }
            });
        }

        for (int i = 0; i < snap.size(); i++) {
            // The budget is checked before each source; a source that has already started still
            // gets its own capped wait.
            if (resolveExpired()) break;
            Source s = snap.get(i);
            if (!s.enabled || !s.sourceLoaded || s.wv == null) continue;
            if (targetSourceUrl != null && !targetSourceUrl.equals(s.url)) continue;
            if (s.isMf()) {
                // mf plugins are tried only when SourceApi.isCustom accepts the song's source; a
                // null result falls through to the next source instead of ending the loop.
                if (!SourceApi.isCustom(song.source)) continue;
                String url = resolveMf(s, song, quality);
                if (url != null) return url;
                continue;
            }

            boolean isLx2 = s.isLx2();
            String pSrc = isLx2 ? lx2Src : lxSrc;
            // No platform code for this kind of script means it can't be asked about this song.
            if (pSrc == null) continue;

            // 档位基准：lx2 用脚本上报的档位，普通 lx 用默认档位
            String srcQ = (isLx2 && s.lxQualities != null && s.lxQualities.length() > 0)
                ? s.lxQualities : "128k,320k,flac";
            String payloadQ = (isLx2) ? Quality.resolve(quality, srcQ) : q;

            // The musicInfo literal is left open and closed by the "'}" appended inside the script
            // text below. Example: a plain lx script and song id 42 give
            // {songmid:'42',songId:'42'}; lx2 adds the title, artist, album and platform fields,
            // ending with source:'<code>'.
            StringBuilder ml = new StringBuilder();
            if (isLx2) {
                // lx2 额外带常见的歌曲字段别名和平台码
                ml.append("{songmid:'").append(sid).append("',")
                  .append("songId:'").append(sid).append("',")
                  .append("name:'").append(t).append("',")
                  .append("title:'").append(t).append("',")
                  .append("singer:'").append(a).append("',")
                  .append("artist:'").append(a).append("',")
                  .append("album:'").append(alb).append("',")
                  .append("source:'").append(pSrc);
            } else {
                ml.append("{songmid:'").append(sid).append("',")
                  .append("songId:'").append(sid);
            }

            // 依次尝试：handler 同步返回 URL/对象 → Promise 结果 → 轮询 __musicUrl。
            String js =
                "(function(){try{var h=window.__handlers[String(globalThis.EVENT_NAMES.request)];" +
                "if(typeof h!=='function')return JSON.stringify({code:-1,msg:'no-handler'});" +
                "window.__musicUrl='';" +
                "function okFrom(u){if(typeof u==='string'&&u.indexOf('http')===0)return JSON.stringify({code:0,url:u});" +
                "if(u&&u.url)return JSON.stringify({code:0,url:u.url});return null;}" +
                "var r=h({action:'musicUrl',source:'" + pSrc + "',info:{musicInfo:" + ml.append("'}").toString() + ",type:'" + payloadQ + "'}});" +
                "var d=okFrom(r);if(d)return d;" +
                "if(r&&typeof r.then==='function'){return r.then(function(u){var dd=okFrom(u);if(dd)return dd;" +
                "if(window.__musicUrl){try{var m=JSON.parse(window.__musicUrl);var d2=okFrom(m);if(d2)return d2;}catch(e){}}" +
                "return JSON.stringify({code:-4,msg:'no-url'});},function(e){return JSON.stringify({code:-2,msg:String(e)});});}" +
                "return new Promise(function(res){var tries=0;(function poll(){try{var m=JSON.parse(window.__musicUrl);" +
                "var d3=okFrom(m);if(d3)return res(d3);}catch(e){}" +
                "if(tries++>25)return res(JSON.stringify({code:-4,msg:'no-url'}));setTimeout(poll,200);})();});" +
                "}catch(e){return JSON.stringify({code:-3,msg:String(e)});}})()";

            // 单源等待上限受剩余预算约束，至少 500ms
            long wait = Math.min(isLx2 ? 15000 : 12000, resolveLeft());
            String out = evalSyncOn(s.wv, js, (int) Math.max(500L, wait));
            // A timeout moves on to the next source.
            if (out == null) continue;
            try {
                JSONObject rs = new JSONObject(out);
                // Only code 0 with an http or https url is accepted; anything else, including
                // unparsable output, falls through to the next source.
                if (rs.optInt("code") == 0) {
                    String url = rs.optString("url", "");
                    if (url.length() > 0 && !"null".equals(url) &&
                        (url.startsWith("http://") || url.startsWith("https://"))) return url;
                }
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * Serializes every plugin resolve on mfResolveLock.
     */
    private String resolveMf(Source s, Song song, String quality) {
        synchronized (mfResolveLock) {
            return resolveMfLocked(s, song, quality);
        }
    }

    /**
     * Runs the resolve template in the plugin and polls window.__mfResult for its answer. Returns
     * the url only for code 0 with http or https; any other finished answer returns null without
     * further waiting.
     */
    private String resolveMfLocked(Source s, Song song, String quality) {
        if (mfResolveJs == null || s.wv == null) return null;
        // 插件未报 platform 时按 URL 猜平台；歌曲自带的平台优先
        String plat = s.mfPlatform;
        // When the plugin reports no platform, the first substring found in the lowercased url, in
        // the order listed, picks one, so a url matching two patterns gets the earlier one; if
        // none match, the platform stays empty.
        if (plat == null || plat.length() == 0) {
            String u = s.url == null ? "" : s.url.toLowerCase(Locale.US);
            if (u.contains("qq")) plat = "qq";
            else if (u.contains("netease") || u.contains("wy")) plat = "netease";
            else if (u.contains("kugou")) plat = "kugou";
            else if (u.contains("kuwo")) plat = "kuwo";
            else if (u.contains("migu")) plat = "migu";
            else if (u.contains("qishui")) plat = "qishui";
            else plat = "";
        }
        // The song's own platform, set from search results, overrides both the plugin's value and
        // the guess.
        if (song.mfPlatform != null && song.mfPlatform.length() > 0) plat = song.mfPlatform;
        boolean sameNativeSource = ("qq".equals(plat) && "qq".equals(song.source))
            || ("netease".equals(plat) && "netease".equals(song.source))
            || ("kugou".equals(plat) && "kugou".equals(song.source));
        boolean cfgIsSelf = song.isCustom() && song.customUrl != null && song.customUrl.equals(s.url);
        // The plugin is told to search for a match unless the song came from this very plugin, or
        // the plugin's platform matches the song's engine source.
        boolean needSearch = !cfgIsSelf && !sameNativeSource;

        String q = Quality.resolve(quality, s.mfQualities);
        String title = song.title == null ? "" : song.title;
        String artist = song.artist == null ? "" : song.artist;
        String album = song.album == null ? "" : song.album;
        String cover = song.coverUrl == null ? "" : song.coverUrl;
        // Example: qualities "128k, 320k," become {"128k":{},"320k":{}}; blank codes are dropped.
        JSONObject qualities = new JSONObject();
        if (song.qualities != null && song.qualities.length() > 0) {
            String[] qs = song.qualities.split(",");
            for (int i = 0; i < qs.length; i++) {
                String code = qs[i].trim();
                if (code.length() == 0) continue;
                try { qualities.put(code, new JSONObject()); } catch (Throwable ignored) { }
            }
        }
        // The song id goes through esc, so the template must place it inside its own quotes; every
        // other text value goes through JSONObject.quote, which adds quotes itself.
        String js = mfResolveJs
            .replace("__SID__", esc(song.sid))
            .replace("__TITLE__", JSONObject.quote(title))
            .replace("__ARTIST__", JSONObject.quote(artist))
            .replace("__ALBUM__", JSONObject.quote(album))
            .replace("__COVER__", JSONObject.quote(cover))
            .replace("__PLATFORM__", JSONObject.quote(plat))
            .replace("__QUALITIES__", qualities.toString())
            .replace("__QUALITY__", JSONObject.quote(q))
            .replace("__KW__", JSONObject.quote((title + " " + artist).trim()))
            .replace("__WANT__", JSONObject.quote(title))
            .replace("__DURATION__", String.valueOf(song.durationMs))
            .replace("__NEED_SEARCH__", needSearch ? "true" : "false");
        // Clears the result first so that an answer left over from an earlier run is not read as
        // this song's.
        evalSyncOn(s.wv, "window.__mfResult='';", 500);
        // The 4 s wait covers only the synchronous start of the template; the answer arrives later
        // in __mfResult.
        evalSyncOn(s.wv, js, 4000);
        // Polls for up to 20 s or the remaining budget, whichever is shorter.
        long dead = System.currentTimeMillis() + Math.min(20000, resolveLeft());
        while (System.currentTimeMillis() < dead) {
            String r = evalSyncOn(s.wv, "window.__mfResult||''", 400);
            // The empty string means no answer yet, and anything of two characters or fewer is
            // ignored too; the first longer value ends the loop.
            if (r != null && r.length() > 2) {
                try {
                    JSONObject rs = new JSONObject(r);
                    if (rs.optInt("code") == 0) {
                        String url = rs.optString("url", "");
                        return url.startsWith("http://") || url.startsWith("https://") ? url : null;
                    }
                } catch (Throwable ignored) { }
                return null;
            }
            try { Thread.sleep(200); } catch (Throwable e) { break; }
        }
        return null;
    }

    // ---------- 清晰度探测 ----------

    // 清晰度探测结果的内存缓存（按访问顺序淘汰，带过期时间）
    private static final long Q_CACHE_TTL = 600_000L;
    /**
     * Entries live 10 minutes (600000 ms), and at most 48 songs are kept.
     */
    private static final int Q_CACHE_MAX = 48;
    /**
     * Stores the time of the probe along with the options; the options list is copied when stored
     * and again when read.
     */
    private static final class QCacheEntry {
        final long at; final List<QualityOption> items;
        QCacheEntry(long at, List<QualityOption> items) { this.at = at; this.items = items; }
    }
    /**
     * The third constructor argument, true, orders the map by access, so iteration starts at the
     * least recently used entry, which putQualities evicts first. qInflight, declared next, holds
     * the keys of songs being probed, and both are guarded by this object's monitor.
     */
    private final LinkedHashMap<String, QCacheEntry> qCache =
        new LinkedHashMap<String, QCacheEntry>(16, 0.75f, true);
    // 正在探测中的 song.key()，用于去重
    private final HashSet<String> qInflight = new HashSet<>();

    /** 命中未过期的内存缓存返回副本，否则 null。不触发网络。 */
    public synchronized List<QualityOption> peekQualities(Song song) {
        // An expired entry is removed on sight. Because the map is ordered by access, a hit also
        // makes the song the most recently used.
        if (song == null) return null;
        String key = song.key();
        QCacheEntry e = qCache.get(key);
        if (e == null) return null;
        if (System.currentTimeMillis() - e.at > Q_CACHE_TTL) { qCache.remove(key); return null; }
        return new ArrayList<>(e.items);
    }

    /**
     * Null or empty lists are not cached, so a probe that found nothing is tried again next time.
     */
    private synchronized void putQualities(Song song, List<QualityOption> items) {
        if (song == null || items == null || items.isEmpty()) return;
        qCache.put(song.key(), new QCacheEntry(System.currentTimeMillis(), new ArrayList<>(items)));
        // Example: inserting the 49th song drops the one that was least recently read or written.
        while (qCache.size() > Q_CACHE_MAX) {
            Iterator<String> it = qCache.keySet().iterator();
            if (!it.hasNext()) break;
            it.next(); it.remove();
        }
    }

    /** 把外部得到的清晰度列表写入缓存。 */
    public void cacheQualities(Song song, List<QualityOption> items) { putQualities(song, items); }

    /** 查缓存；未命中同步探测一次并入缓存。不要在主线程调。 */
    public List<QualityOption> probeQualitiesCached(Song song) {
        // When another thread is already probing the same song, this one waits up to 1.5 s for the
        // cache to fill and then gives up with an empty list, instead of starting a second probe.
        // A null song uses the key "".
        List<QualityOption> cached = peekQualities(song);
        if (cached != null) return cached;
        String key = song == null ? "" : song.key();
        boolean added;
        synchronized (this) { added = qInflight.add(key); }
        if (!added) {
            long dead = System.currentTimeMillis() + 1500; // 已有探测在跑 → 等它填缓存
            while (System.currentTimeMillis() < dead) {
                List<QualityOption> c = peekQualities(song);
                if (c != null) return c;
                try { Thread.sleep(150); } catch (Throwable e) { break; }
            }
            return new ArrayList<>(); // 没等到，不重复探测
        }
        try {
            // The result is returned even when empty; only a non-empty result is cached.
            List<QualityOption> items = probeQualities(song);
            if (items != null && !items.isEmpty()) putQualities(song, items);
            return items;
        } finally {
            // Runs even if the probe throws, so the key never stays claimed forever.
            synchronized (this) { qInflight.remove(key); }
        }
    }

    /** 后台预取一首歌的清晰度（已缓存/同歌探测中 → 不做）。 */
    public void prefetchQualities(final Song song) {
        // Local songs are never probed. The in-flight key is claimed before the thread starts, so
        // two quick calls for one song start only one probe.
        if (song == null || song.isLocal()) return;
        if (peekQualities(song) != null) return;
        final String key = song.key();
        synchronized (this) { if (!qInflight.add(key)) return; }
        new Thread(new Runnable() { public void run() {
            try {
                List<QualityOption> items = probeQualities(song);
                if (items != null && !items.isEmpty()) putQualities(song, items);
            } catch (Throwable ignored) { }
            finally { synchronized (ScriptSource.this) { qInflight.remove(key); } }
        } }, "prefetch-quality").start();
    }

    /** MusicFree 插件搜索。onlyUrl 锁定到指定插件源。 */
    public List<Song> searchSongs(String keyword, int offset, String onlyUrl) {
        // Waits up to 4 s for some source to finish loading, then searches each loaded mf plugin
        // in list order and joins their results. With onlyUrl it stops after the first matching
        // source; if that source is not an mf plugin, nothing is searched.
        List<Song> out = new ArrayList<>();
        if (Looper.myLooper() == Looper.getMainLooper()) return out;
        if (keyword == null || keyword.trim().length() == 0) return out;
        long dead = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < dead && !mfReady(onlyUrl)) {
            try { Thread.sleep(250); } catch (Throwable e) { break; }
        }
        List<Source> snap;
        synchronized (sources) { snap = new ArrayList<>(sources); }
        for (int i = 0; i < snap.size(); i++) {
            Source s = snap.get(i);
            if (!s.enabled || !s.sourceLoaded || s.wv == null || !s.isMf()) continue;
            if (onlyUrl != null && !onlyUrl.equals(s.url)) continue;
            List<Song> rs = searchOn(s, keyword.trim(), offset);
            if (rs != null) out.addAll(rs);
            if (onlyUrl != null) break; // 指定插件源只用它
        }
        return out;
    }

    /**
     * With onlyUrl, any loaded source at that url counts, whatever its kind; without it, any
     * loaded mf plugin or lx2 script counts.
     */
    private boolean mfReady(String onlyUrl) {
        synchronized (sources) {
            for (int i = 0; i < sources.size(); i++) {
                Source s = sources.get(i);
                if (!s.enabled || s.wv == null) continue;
                if (!s.sourceLoaded) continue;
                if (onlyUrl != null) {
                    if (onlyUrl.equals(s.url)) return true;
                    continue;
                }
                if (s.isMf() || s.isLx2()) return true;
            }
        }
        return false;
    }

    /**
     * Same clear, run and poll pattern as resolveMfLocked, on __mfSearch with a 10 s poll.
     * Example: offset 45 gives 45/20 = 2, so page 3. A timeout returns null, which searchSongs
     * skips.
     */
    private List<Song> searchOn(final Source s, String keyword, int offset) {
        if (mfSearchJs == null || s.wv == null) return null;
        // search 的 page 是页号，不是偏移量——按每页 20 条换算。
        int pageNum = (offset / 20) + 1;
        String js = mfSearchJs.replace("__KW__", JSONObject.quote(keyword)).replace("__PAGE__", String.valueOf(pageNum));
        evalSyncOn(s.wv, "window.__mfSearch='';", 500);
        evalSyncOn(s.wv, js, 4000);
        long dead = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < dead) {
            String r = evalSyncOn(s.wv, "window.__mfSearch||''", 400);
            if (r != null && r.length() > 2) return parseSearchResult(r, s);
            try { Thread.sleep(200); } catch (Throwable e) { break; }
        }
        return null;
    }

    /**
     * Entries lacking an id or title are dropped. Each kept song is tagged custom:<plugin url>
     * with customUrl set, so resolveLoop later sends it to mf plugins and resolveMfLocked treats
     * this plugin as its own. A parse failure returns the songs built so far.
     */
    private List<Song> parseSearchResult(String r, Source s) {
        List<Song> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(r);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", "");
                String title = o.optString("title", "");
                if (id.length() == 0 || title.length() == 0) continue;
                Song sg = new Song();
                sg.sid = id;
                sg.source = "custom:" + s.url;
                sg.customUrl = s.url;
                sg.title = title;
                sg.artist = o.optString("artist", "");
                sg.album = o.optString("album", "");
                sg.coverUrl = o.optString("cover", "");
                sg.durationMs = o.optLong("duration", 0);
                String plat = o.optString("platform", "");
                sg.mfPlatform = plat.length() > 0 ? plat : s.mfPlatform; // 搜索条目自身的平台优先
                // 搜索结果里该歌可用的档位 key + 各档大小
                JSONArray ka = o.optJSONArray("keys");
                if (ka != null) {
                    // Example: keys [" 128k ", "", "flac"] become "128k,flac".
                    StringBuilder kb = new StringBuilder();
                    for (int k = 0; k < ka.length(); k++) {
                        String kk = ka.optString(k, "").trim(); if (kk.length() == 0) continue;
                        if (kb.length() > 0) kb.append(",");
                        kb.append(kk);
                    }
                    sg.qualities = kb.toString();
                }
                JSONObject so = o.optJSONObject("sizes");
                // Kept as raw JSON; sizeFromMap later normalizes each value to bytes.
                sg.sizeMap = so != null ? so.toString() : ""; // 档位 key → 大小
                out.add(sg);
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /**
     * 反查一首歌的可用清晰度。必须在后台线程调（底层同步等待 WebView，主线程直接返回空）。
     *
     * 自定义歌曲优先用它所属的源，否则优先当前主用源；都没有时落到首个可用源。
     * MusicFree 插件优先，其次 lx2 脚本。
     */
    public List<QualityOption> probeQualities(Song song) {
        ArrayList<QualityOption> out = new ArrayList<>();
        if (Looper.myLooper() == Looper.getMainLooper()) return out; // 主线程禁用：阻塞等插件会致 ANR
        if (song == null) return out;
        List<Source> snap;
        synchronized (sources) { snap = new ArrayList<>(sources); }

        // Custom songs prefer the plugin they came from; other songs prefer the active source.
        String prefer = song.isCustom() ? song.customUrl : getActiveUrl();
        Source primaryMf = null, primaryLx2 = null;
        // The first pass finds the mf plugin and lx2 script at the preferred url; the two passes
        // after it fill each gap with the first loaded source of that kind.
        if (prefer != null && prefer.length() > 0) {
            for (int i = 0; i < snap.size(); i++) {
                Source s = snap.get(i);
                if (!s.enabled || !s.sourceLoaded || s.wv == null) continue;
                if (s.isMf() && primaryMf == null && prefer.equals(s.url)) primaryMf = s;
                if (s.isLx2() && primaryLx2 == null && prefer.equals(s.url)) primaryLx2 = s;
            }
        }
        if (primaryMf == null) {
            for (int i = 0; i < snap.size(); i++) {
                Source s = snap.get(i);
                if (s.enabled && s.sourceLoaded && s.isMf() && s.wv != null) { primaryMf = s; break; }
            }
        }
        if (primaryLx2 == null) {
            for (int i = 0; i < snap.size(); i++) {
                Source s = snap.get(i);
                if (s.enabled && s.sourceLoaded && s.isLx2() && s.wv != null) { primaryLx2 = s; break; }
            }
        }

        // mf plugins win even when only the lx2 script matched the preferred url. Example:
        // preferred url on lx2 script B while unrelated plugin A is loaded; A is probed.
        if (primaryMf != null) return probeOn(primaryMf, song);
        if (primaryLx2 != null) return probeLx2(primaryLx2, song);
        return out;
    }

    /**
     * Needs no network: each code from the script's list, or the default list, gets a size
     * estimated from the song's duration and is marked approximate.
     */
    private static List<QualityOption> probeLx2(Source s, Song song) {
        List<QualityOption> out = new ArrayList<>();
        String qs = (s.lxQualities != null && s.lxQualities.length() > 0) ? s.lxQualities : "128k,320k,flac";
        String[] arr = qs.split(",");
        for (int i = 0; i < arr.length; i++) {
            String q = arr[i].trim(); if (q.length() == 0) continue;
            QualityOption item = new QualityOption(q, "", QualityOption.estimate(q, song == null ? 0 : song.durationMs));
            item.approx = true;
            out.add(item);
        }
        return QualityOption.dedup(out);
    }
    /**
     * Example: a value of 12 is read as megabytes and becomes 12 × 1048576 = 12582912 bytes;
     * 3500000 is kept as bytes; a missing, zero or unparsable value gives 0.
     */
    private static long sizeFromMap(String sizeMapJson, String q) {
        if (sizeMapJson == null || sizeMapJson.length() == 0) return 0;
        try {
            long v = new JSONObject(sizeMapJson).optLong(q, 0); // 字符串数字也被 optLong 解析
            if (v <= 0) return 0;
            // <100000 当 MB 换算为字节（×1048576），大值已是字节。
            return v < 100000 ? Math.round(v * 1048576.0) : v;
        } catch (Throwable e) { return 0; }
    }

    /**
     * Builds a track item, runs the quality template in the plugin and polls __mfQualities for up
     * to 4 s. Every exit path fills in sizes and dedups the list, and when the plugin gives
     * nothing it falls back to the song's own quality keys.
     */
    private List<QualityOption> probeOn(final Source s, Song song) {
        List<QualityOption> items = new ArrayList<>();
        if (mfQualitiesJs == null || s.wv == null) return items;

        String sid = song.sid == null ? "" : song.sid;
        String title = song.title == null ? "" : song.title;
        String artist = song.artist == null ? "" : song.artist;
        String plat = song.mfPlatform != null && song.mfPlatform.length() > 0 ? song.mfPlatform : s.mfPlatform;
        if (plat == null) plat = "";

        // 构造 musicInfo item
        JSONObject item = new JSONObject();
        JSONArray keys = new JSONArray();
        JSONObject qualityMap = new JSONObject();
        try {
            // 插件读取 id 的字段名各不相同，全部带同一值
            String[] idNames = new String[]{"id","songmid","songId","mid","hash","rid","cid","copyrightId","rawId","albumId","albumMid","bvid","audioId","songID","musicId"};
            for (int k = 0; k < idNames.length; k++) item.put(idNames[k], sid);
            item.put("title", title);
            item.put("artist", artist);
            item.put("album", song.album == null ? "" : song.album);
            item.put("artwork", song.coverUrl == null ? "" : song.coverUrl);
            item.put("cover", song.coverUrl == null ? "" : song.coverUrl);
            // The plugin receives seconds. Example: 215000 ms becomes 215.0.
            item.put("duration", song.durationMs / 1000.0);
            item.put("platform", plat);
            item.put("source", plat); // 备用键名
            // 档位取歌曲自带的档位 key
            if (song.qualities != null && song.qualities.length() > 0) {
                String[] qs = song.qualities.split(",");
                for (int ki = 0; ki < qs.length; ki++) {
                    String qcode = qs[ki].trim(); if (qcode.length() == 0) continue;
                    keys.put(qcode);
                    // Known sizes are attached per quality. Example: a sizeMap value of 5 for
                    // "320k" gives {"size":5242880}.
                    JSONObject mm = new JSONObject(); long qsz = sizeFromMap(song.sizeMap, qcode);
                    if (qsz > 0) mm.put("size", qsz);  // 已知大小一并带上
                    qualityMap.put(qcode, mm);
                }
            }
            item.put("qualities", qualityMap);
        } catch (Throwable ignored) { }

        // sizes（key→字节数）
        String sizesJson = "{}";
        try {
            if (song.sizeMap != null && song.sizeMap.length() > 0) {
                JSONObject so = new JSONObject(song.sizeMap); JSONArray names = so.names();
                if (names != null) {
                    JSONObject sizes = new JSONObject();
                    for (int k = 0; k < names.length(); k++) {
                        String code = names.optString(k, ""); long v = sizeFromMap(song.sizeMap, code); if (v > 0) sizes.put(code, v);
                    }
                    sizesJson = sizes.toString();
                }
            }
        } catch (Throwable ignored) { }

        // 歌曲不属于该源时，插件需先搜索匹配
        boolean needSearch = !(song.isCustom() && song.customUrl.equals(s.url));
        String js = mfQualitiesJs
            .replace("__ITEM__", item.toString())
            .replace("__KEYS__", keys.toString())
            .replace("__SIZES__", sizesJson)
            .replace("__NEED_SEARCH__", needSearch ? "true" : "false")
            .replace("__KW__", JSONObject.quote((title + " " + artist).trim()))
            .replace("__WANT__", JSONObject.quote(title));
        // Cleared first so a previous song's quality list is not read.
        evalSyncOn(s.wv, "window.__mfQualities='';", 500);
        evalSyncOn(s.wv, js, 4000);
        String r = null;
        long dead = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < dead) {
            r = evalSyncOn(s.wv, "window.__mfQualities||''", 400);
            if (r != null && r.length() > 2) break;
            try { Thread.sleep(150); } catch (Throwable e) { break; }
        }
        // No answer in time: use the song's own keys and fill sizes.
        if (r == null || r.length() < 3) {
            if (items.isEmpty()) fallbackFromSong(items, song);
            fillSizesParallel(items, song.durationMs);
            return QualityOption.dedup(items);
        }
        try {
            // Each item gives a quality code, an optional url and an optional size; items with a
            // blank code are skipped, and a malformed answer leaves the list empty for the
            // fallback below.
            JSONArray arr = new JSONObject(r).optJSONArray("items");
            if (arr == null) {
                if (items.isEmpty()) fallbackFromSong(items, song);
                fillSizesParallel(items, song.durationMs);
                return QualityOption.dedup(items);
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it == null) continue;
                String q = it.optString("q", "").trim();
                if (q.length() == 0) continue;
                QualityOption qo = new QualityOption(q, it.optString("url", ""), it.optLong("size", 0));
                items.add(qo);
            }
        } catch (Throwable ignored) { }
        if (items.isEmpty()) fallbackFromSong(items, song);
        fillSizesParallel(items, song.durationMs);
        return QualityOption.dedup(items);
    }

    /** 插件没给出档位时，退回歌曲自带的档位 key（大小取 sizeMap）。 */
    private static void fallbackFromSong(List<QualityOption> out, Song song) {
        // Does nothing when the song carries no quality keys, which leaves the list empty.
        if (song != null && song.qualities != null && song.qualities.length() > 0) {
            String[] arr = song.qualities.split(",");
            for (int i = 0; i < arr.length; i++) {
                String q = arr[i].trim(); if (q.length() == 0) continue;
                long sz = sizeFromMap(song.sizeMap, q);
                out.add(new QualityOption(q, "", sz));
            }
        }
    }

    /** 并行探测真实文件大小（最多 8 个链接），探不到的按时长估算 */
    private static void fillSizesParallel(List<QualityOption> items, long durationMs) {
        // Options sharing a url are grouped so that each url is requested only once. Only the
        // first 8 urls get a request; the rest, and any request that fails or is too slow, fall
        // back to a size estimated from the duration and marked approximate.
        Map<String, List<QualityOption>> byUrl = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            QualityOption qo = items.get(i);
            if (qo.sizeBytes > 0) continue;                  // 已有大小 → 不探测
            if (qo.url == null || !qo.url.startsWith("http")) continue;
            List<QualityOption> l = byUrl.get(qo.url);
            if (l == null) { l = new ArrayList<>(); byUrl.put(qo.url, l); }
            l.add(qo);
        }
        final List<String> urls = new ArrayList<>(byUrl.keySet());
        // sizes[i] belongs to urls[i]; 0 means unknown.
        final long[] sizes = new long[urls.size()];
        List<Thread> ts = new ArrayList<>();
        for (int i = 0; i < urls.size() && i < 8; i++) {
            final int idx = i;
            Thread th = new Thread(new Runnable() { public void run() { sizes[idx] = headSize(urls.get(idx), 2500); } }, "head-size");
            ts.add(th); th.start();
        }
        // All joins share one 2.8 s deadline. A thread that is still running is left behind, and
        // anything it writes after this point is never read.
        long dead = System.currentTimeMillis() + 2800;
        for (int i = 0; i < ts.size(); i++) {
            long left = dead - System.currentTimeMillis(); if (left <= 0) break;
            try { ts.get(i).join(left); } catch (InterruptedException ignored) { }
        }
        for (int i = 0; i < urls.size(); i++) {
            long v = sizes[i]; if (v <= 0) continue;
            List<QualityOption> l = byUrl.get(urls.get(i));
            if (l != null) for (int k = 0; k < l.size(); k++) l.get(k).sizeBytes = v;
        }
        for (int i = 0; i < items.size(); i++) {
            QualityOption qo = items.get(i);
            if (qo.sizeBytes > 0) continue;
            // An estimate of 0 leaves the size at 0 and the option is not marked approximate.
            long est = QualityOption.estimate(qo.q, durationMs);
            if (est > 0) { qo.sizeBytes = est; qo.approx = true; }
        }
    }

    /** 测真实文件大小：Range 请求，优先 Content-Range，其次 Content-Length，最后 x-file-size。 */
    public static long headSize(String u) { return headSize(u, 6000); }

    /** timeoutMs：连接和读取超时。 */
    public static long headSize(String u, int timeoutMs) {
        // Asks for byte 0 only, so the total can come from Content-Range without downloading the
        // file. Example: "bytes 0-0/12345" gives 12345. A server that ignores Range and answers
        // 200 supplies the size through Content-Length. Identity encoding keeps Content-Length
        // from describing a compressed body. A non-2xx status or any failure gives 0.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Range", "bytes=0-0");
            c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            c.setRequestProperty("Accept-Encoding", "identity");
            c.setRequestProperty("Connection", "close");
            String origin = refererOf(u);
            if (origin.length() > 0) c.setRequestProperty("Referer", origin);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(true);
            Tls.enable(c);
            int sc = c.getResponseCode(); if (sc < 200 || sc >= 300) return 0;
            long sz = 0;
            String cr = c.getHeaderField("Content-Range"); // bytes 0-0/12345
            if (cr != null) { int i = cr.lastIndexOf('/'); if (i > 0) try { sz = Long.parseLong(cr.substring(i + 1).trim()); } catch (Throwable ignored) { } }
            if (sz <= 0) { String cl = c.getHeaderField("Content-Length"); if (cl != null) try { sz = Long.parseLong(cl.trim()); } catch (Throwable ignored) { } }
            if (sz <= 0) { String xfs = c.getHeaderField("x-file-size"); if (xfs != null) try { sz = Long.parseLong(xfs.trim()); } catch (Throwable ignored) { } }
            return sz;
        } catch (Throwable e) { return 0; }
        finally { if (c != null) try { c.disconnect(); } catch (Throwable ignored) { } }
    }

    /** URL → "scheme://host/" 作 Referer */
    private static String refererOf(String u) {
        // Keeps only scheme and host, dropping port, path and query; an unparsable url gives "".
        try { URL x = new URL(u); return x.getProtocol() + "://" + x.getHost() + "/"; }
        catch (Throwable e) { return ""; }
    }

    // ---------- WebView 注入 & lx shim ----------

    /** 在主线程执行 JS，当前线程同步等待字符串结果（超时返回 null） */
    private String evalSyncOn(WebView wv, String js, int timeoutMs) {
        // Must run off the main thread: the posted runnable needs the main looper, so awaiting
        // there would always time out. On a timeout it returns whatever the result slot holds,
        // normally null, and a reply that arrives later is never read.
        if (wv == null) return null;
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] result = new String[]{ null };
        main.post(new Runnable() {
            public void run() {
                try {
                    wv.evaluateJavascript(js, new ValueCallback<String>() {
                        public void onReceiveValue(String value) {
                            // The callback receives the script's value JSON-encoded; unquote turns
                            // a string result back into plain text.
                            result[0] = unquote(value); latch.countDown();
                        }
                    });
                } catch (Throwable e) { latch.countDown(); }
            }
        });
        try { latch.await(timeoutMs, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) { }
        return result[0];
    }

    /** 读 assets 文本文件 */
    private static String readAsset(Context ctx, String name) {
        // Returns null when the asset is missing or can't be read; callers treat null as the
        // feature being unavailable.
        if (ctx == null) return null;
        InputStream in = null;
        try {
            in = ctx.getAssets().open(name);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) != -1) bo.write(b, 0, n);
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) { }
        }
    }

    /** MusicFree 插件 shim：提供 module.exports 宿主，再执行 assets 里的 shim */
    private void injectMfShim(WebView wv) {
        // Resets __mfResult and gives the page an empty module.exports before the plugin runs, so
        // the plugin's exports land where readMfMeta and the templates look for them.
        String mf = mfShimJs;
        String js = "window.__mfResult='';window.module={exports:{}};" +
            (mf == null ? "window.__mfShimReady=false;" : mf);
        // 缺 shim 时标记 __mfShimReady=false
        wv.evaluateJavascript(js, null);
    }


    // lx 源 shim：lx2 脚本用 assets 里的 lx_shim.js（填入名称/版本/MD5）；
    // 其他 lx 脚本注入内置的 window.__name/__inited/__musicUrl/__handlers + globalThis.lx 接口。
    private void injectShim(WebView wv, String name, String kind, Source src) {
        // mf plugins get the module host. lx2 scripts get the asset template with name, version
        // and MD5 filled in. Every other lx script gets the built-in shim, where lx.on stores
        // handlers by event name, lx.send keeps inited and musicUrl payloads as JSON in globals
        // that Java polls, and lx.request calls _android.http synchronously and hands back the
        // body parsed as JSON, or as raw text when that fails.
        if (KIND_MF.equals(kind)) { injectMfShim(wv); return; }
        if (src != null && src.isLx2() && lxShimJs != null) {
            String js = lxShimJs
                .replace("__NAME__", esc(name == null ? "" : name))
                .replace("__VERSION__", "2.7.0")
                .replace("__MD5__", src.scriptMd5 != null ? src.scriptMd5 : "");
            wv.evaluateJavascript(js, null);
            return;
        }
        String js = new StringBuilder()
            .append("window.__name='").append(esc(name == null ? "" : name)).append("';")
            .append("window.__inited='';window.__musicUrl='';window.__handlers={};")
            .append("globalThis.EVENT_NAMES={request:'request',musicUrl:'musicUrl',inited:'inited',updateAlert:'updateAlert'};")
            .append("globalThis.lx={version:'2.1.3',env:'mobile',isMobile:true,isDesktop:false,EVENT_NAMES:globalThis.EVENT_NAMES,")
            .append("utils:{b64Decode:function(s){try{return atob(s);}catch(e){return '';}},b64Encode:function(s){try{return btoa(s);}catch(e){return '';}},randomUserAgent:function(){return 'Mozilla/5.0 (Linux; Android 4.4.4; Mobile) AppleWebKit/537.36'}},")
            .append("request:function(url,opts,cb){var o=opts||{};var r=_android.http((o.method||'GET'),url,JSON.stringify(o.headers||{}),o.body||'');var j=JSON.parse(r);var b;try{b=JSON.parse(j.body);}catch(e){b=j.body;}cb(null,{body:b,statusCode:j.status,headers:j.headers});},")
            .append("on:function(ev,fn){window.__handlers[String(ev)]=fn;},")
            .append("send:function(ev,data){var e=String(ev);if(e===String(globalThis.EVENT_NAMES.inited)){window.__inited=JSON.stringify(data);}")
            .append("if(e===String(globalThis.EVENT_NAMES.musicUrl)){window.__musicUrl=JSON.stringify(data);}},")
            .append("currentScriptInfo:{version:'2.1.3',name:window.__name}};")
            .toString();
        wv.evaluateJavascript(js, null);
    }

    /**
     * evaluateJavascript delivers string results wrapped in quotes with escapes; this strips the
     * quotes and undoes the quote, backslash, newline, return and tab escapes. Example: "a\"b" in
     * quotes becomes a"b. Non-string results pass through trimmed, and "null" becomes Java null.
     */
    private static String unquote(String value) {
        if (value == null || "null".equals(value)) return null;
        String v = value.trim();
        if (v.startsWith("\"") && v.endsWith("\""))
            return v.substring(1, v.length()-1).replace("\\\"","\"").replace("\\\\","\\").replace("\\n","\n").replace("\\r","\r").replace("\\t","\t");
        return v;
    }
    /**
     * Escapes text for a single-quoted JavaScript literal. Example: O'Neil becomes O\'Neil, and a
     * newline becomes backslash-n so the literal stays on one line.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r");
    }
    /**
     * Example: "a-bc" is cleaned to "abc", padded to "0abc" and gives the two bytes 0x0a and 0xbc;
     * null gives an empty array.
     */
    private static byte[] hexToBytes(String s) {
        // 去掉所有非 hex 字符
        if (s == null) return new byte[0];
        String clean = s.replaceAll("[^0-9a-fA-F]", "");
        if (clean.length() % 2 != 0) clean = "0" + clean; // 奇数位时前补 0
        byte[] b = new byte[clean.length()/2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(clean.substring(i*2, i*2+2), 16);
        return b;
    }
    /**
     * Two lowercase digits per byte. Example: byte -1 gives "ff" and byte 5 gives "05".
     */
    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            String h = Integer.toHexString(b[i] & 0xFF);
            if (h.length() < 2) sb.append('0');
            sb.append(h);
        }
        return sb.toString();
    }

    /** JS 侧可调的 Java 能力：lx.request 经此走 Java HTTP；另提供摘要/HMAC。 */
    public class JsBridge {
        @JavascriptInterface
        public String http(String method, String url, String headersJson, String body) {
            // Always returns JSON. On success it holds status, body text and headers, with header
            // names lowercased and repeated values joined by ", "; on any failure it holds status
            // 0, an empty body and an err message.
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // HttpURLConnection takes only upper-case method names; scripts often write "post".
                if (method != null) method = method.toUpperCase(Locale.US);
                c.setRequestMethod(method == null ? "GET" : method);
                c.setConnectTimeout(12000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(true);
                Tls.enable(c);
                // Headers that are not valid JSON are ignored, and the request goes out without
                // them.
                if (headersJson != null && headersJson.length() > 0) {
                    try { JSONObject hd = new JSONObject(headersJson); JSONArray ns = hd.names();
                        if (ns != null) for (int i = 0; i < ns.length(); i++) { String n = ns.optString(i); c.setRequestProperty(n, hd.optString(n)); } }
                    catch (Throwable ignored) { }
                }
                // A body is written only for methods other than GET; the method has already been
                // uppercased, so a script's "get" is also treated as GET.
                if (body != null && body.length() > 0 && !"GET".equals(method)) {
                    c.setDoOutput(true); c.getOutputStream().write(body.getBytes("UTF-8"));
                }
                int sc = c.getResponseCode();
                JSONObject hdOut = new JSONObject();
                try {
                    Map<String, List<String>> hf = c.getHeaderFields();
                    if (hf != null) {
                        for (Map.Entry<String, List<String>> e : hf.entrySet()) {
                            if (e.getKey() == null || e.getValue() == null || e.getValue().isEmpty()) continue;
                            StringBuilder vs = new StringBuilder();
                            for (int i = 0; i < e.getValue().size(); i++) { if (i > 0) vs.append(", "); vs.append(e.getValue().get(i)); }
                            hdOut.put(e.getKey().toLowerCase(Locale.US), vs.toString());
                        }
                    }
                } catch (Throwable ignored) { }
                String bodyOut;
                // readAll reads the error stream for statuses of 400 and above, so the script also
                // receives the server's error body.
                try { bodyOut = new String(readAll(c), "UTF-8"); } catch (Throwable e) { bodyOut = ""; }
                c.disconnect();
                JSONObject o = new JSONObject(); o.put("status", sc); o.put("body", bodyOut); o.put("headers", hdOut);
                return o.toString();
            } catch (Throwable e) {
                JSONObject o = new JSONObject(); try { o.put("status", 0); o.put("body", ""); o.put("err", e.getMessage()); } catch (Throwable ignored) { }
                return o.toString();
            }
        }
        /**
         * Data and key arrive as hex and the result is lowercase hex. Names starting with "Hmac"
         * go to Mac; any other name is a digest, with SHA1, SHA256 and SHA512 mapped to their
         * standard forms (for example SHA256 becomes SHA-256), and null means MD5. An unknown
         * algorithm or any other failure returns "".
         */
        @JavascriptInterface
        public String crypto(String alg, String dataHex, String keyHex) {
            try {
                byte[] data = hexToBytes(dataHex);
                String a = (alg == null) ? "MD5" : alg;
                if (a.startsWith("Hmac")) {
                    Mac mac = Mac.getInstance(a);
                    mac.init(new SecretKeySpec(hexToBytes(keyHex), a));
                    return toHex(mac.doFinal(data));
                } else {
                    if ("SHA1".equals(a)) a = "SHA-1"; else if ("SHA256".equals(a)) a = "SHA-256"; else if ("SHA512".equals(a)) a = "SHA-512";
                    MessageDigest md = MessageDigest.getInstance(a);
                    return toHex(md.digest(data));
                }
            } catch (Throwable e) { return ""; }
        }
    }
}
