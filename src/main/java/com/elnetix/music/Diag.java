/*
 * Builds a plain-text diagnostic report when the user asks for it. If DebugLog is disabled, it
 * returns only a notice. report() first asks environment() for a snapshot of app settings, crash
 * streak, device, memory, storage, network, signing-certificate digest, DEX count and enabled
 * custom sources. Unless DebugConfig is in minimal mode, it then appends probeSources(), which
 * times a HEAD request to each built-in and enabled custom source on a small thread pool under one
 * shared time budget. logcat() separately reads a bounded logcat dump on its own thread with a
 * timeout. init() must run first to store the Context in the static app field; otherwise the
 * context-dependent sections are skipped or report failure.
 */
package com.elnetix.music;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 环境诊断 + 音源连通性探测，只在调试模式开启且用户导出日志时运行。
 *
 * <ol>
 *   <li><b>环境诊断</b>（不打网络）：机型/系统版本/屏幕/内存/存储/网络类型/调试策略/
 *       包名版本 / 签名证书 SHA1（识别二次打包）/ DEX 分包数。</li>
 *   <li><b>音源连通性探测</b>：对内置音源与已启用的自定义源各做一次 HEAD 探测，报「可达（ms）/不可达」。
 *       只记录耗时，不读响应内容；源地址只导出 host，不导出完整订阅 URL。</li>
 * </ol>
 *
 * <p>logcat 用 {@code logcat -d -t N} 一次性取最近 N 行，并设超时，拿不到则该块留空。
 */
public final class Diag {
    private Diag() {}

    /**
     * Used as both the connect timeout and the read timeout in probe(); probeSources() also waits
     * for each result at most this plus 200 ms.
     */
    private static final long PROBE_TIMEOUT_MS = 1500; // 每源连接/读取超时
    /** 整段源探测最多阻塞导出这么久，未完的源直接跳过。 */
    private static final long PROBE_BUDGET_MS = 2500;
    /**
     * Passed to logcat's -t option and also used as the reader loop's line cap.
     */
    private static final int LOGCAT_LINES = 300;      // 末尾行数
    private static final long LOGCAT_TIMEOUT_MS = 2000; // logcat 取数超时：拿不到该块留空
    /**
     * Volatile so that a Context stored by init() is visible to report(), probes and logcat()
     * running on other threads.
     */
    private static volatile Context app;

    /** 注入应用 Context，供取包信息/网络等。 */
    public static void init(Context a) {
        // Only the first non-null argument is kept; later calls change nothing. The application
        // context is preferred so the static field does not pin a shorter-lived context. The raw
        // argument is used if getApplicationContext() returns null or throws.
        if (app == null && a != null) {
            try { Context appCtx = a.getApplicationContext(); app = appCtx == null ? a : appCtx; }
            catch (Throwable t) { app = a; }
        }
    }

    /** StrictMode 开关：仅「详细级(verbose)」且非连续崩溃最小模式才开，只 penaltyLog，不改行为。 */
    public static void installStrictMode() {
        // Nothing is installed unless verbose level is on and the crash-streak minimal mode is
        // off.
        if (!DebugConfig.verbose() || DebugConfig.minimalMode()) return;
        try {
            // Both policies detect everything but only log violations, so no detected violation
            // crashes or alters the app.
            android.os.StrictMode.setThreadPolicy(new android.os.StrictMode.ThreadPolicy.Builder()
                    .detectAll().penaltyLog().build());
            android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder()
                    .detectAll().penaltyLog().build());
            DebugLog.event("诊断", "StrictMode 已开启（详细级 · penaltyLog，不改行为）");
        } catch (Throwable ignored) { /* 开启失败 → 静默跳过 */ }
    }

    /** 拼完整诊断报告（用户点"导出日志"时调）。 */
    public static String report() {
        StringBuilder sb = new StringBuilder();
        sb.append("Muriel音乐 · 环境诊断报告（build 181）\n");
        sb.append("------------------------------------------------------------\n");
        // With debug logging off, the caller gets just the header and a notice; nothing is
        // collected.
        if (!DebugLog.enabled()) {
            sb.append("（调试模式未开启，本次不采集）\n");
            return sb.toString();
        }
        // Each section has its own catch, so a failing environment snapshot still lets the probe
        // section run. The error is shown by its exception class name only.
        try { sb.append(environment()); }
        catch (Throwable t) { sb.append("（环境快照生成失败：").append(t.getClass().getSimpleName()).append("）\n"); }
        // 最小模式：跳过音源主动探测，只保留上面已生成的最小环境快照
        if (DebugConfig.minimalMode()) {
            sb.append("\n---- 连续崩溃最小模式 ----\n");
            sb.append("已跳过音源主动探测 / logcat / StrictMode，仅保留最小环境快照，\n");
            sb.append("避免崩溃循环里再叠加诊断开销；日志保留期已自动延长（见 device-info.txt）。\n");
        } else {
            try { sb.append(probeSources()); }
            catch (Throwable t) { sb.append("\n（音源探测失败：").append(t.getClass().getSimpleName()).append("）\n"); }
        }
        return sb.toString();
    }

    // ---------------- 1) 环境诊断 ----------------
    private static String environment() {
        StringBuilder sb = new StringBuilder();
        // The volatile field is read once, so every section below sees the same Context even if
        // init() runs concurrently.
        Context c = app;
        sb.append("导出时间：").append(now()).append("\n\n");

        sb.append("---- 应用与调试策略 ----\n");
        sb.append(DebugConfig.describe());
        if (c != null) {
            try {
                PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                sb.append("版本：").append(pi.versionName).append("（build ").append(pi.versionCode).append("）\n");
                // Missing keys print the defaults -1 and "off", so an empty preferences file still
                // yields a line.
                SharedPreferences sp = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
                sb.append("播放音质档：").append(sp.getInt("qkind", -1))
                        .append(" · 自动续播：").append(sp.getBoolean("autoresume", false) ? "开" : "关").append("\n");
            } catch (Throwable ignored) {}
        }

        // 连续崩溃次数与最小模式状态
        try { sb.append("连续崩溃：").append(DebugConfig.crashStreak()).append(" 次")
                .append(" · 最小模式：").append(DebugConfig.minimalMode() ? "是" : "否").append("\n"); }
        catch (Throwable ignored) {}

        sb.append("\n---- 设备与系统 ----\n");
        try {
            sb.append("厂商/型号：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
            sb.append("系统：Android ").append(Build.VERSION.RELEASE).append("（SDK ")
                    .append(Build.VERSION.SDK_INT).append("）\n");
            sb.append("语言：").append(java.util.Locale.getDefault().toString())
                    .append(" · 时区：").append(TimeZone.getDefault().getID()).append("\n");
            if (c != null) {
                android.util.DisplayMetrics dm = c.getResources().getDisplayMetrics();
                sb.append("屏幕密度：").append(dm.densityDpi).append(" dpi\n");
            }
            // The verdict is a heuristic; the raw fingerprint is printed beside it so a reader can
            // judge it.
            sb.append("模拟器：").append(isEmulator() ? "疑似是" : "否")
                    .append("（fingerprint=").append(Build.FINGERPRINT).append("）\n");
        } catch (Throwable ignored) {}

        try {
            if (c != null) {
                ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // Bytes are integer-divided into MB and the remainder is truncated. For
                    // example, 1,610,612,736 bytes shows as 1536.
                    sb.append("可用内存：约 ").append(mi.availMem / (1024 * 1024)).append(" MB")
                            .append(" · 低内存设备：").append(am.isLowRamDevice() ? "是" : "否").append("\n");
                }
            }
            sb.append("堆上限：").append(Runtime.getRuntime().maxMemory() / (1024 * 1024)).append(" MB\n");
        } catch (Throwable ignored) {}

        try {
            File dir = Environment.getDataDirectory();
            StatFs sf = new StatFs(dir.getAbsolutePath());
            // The cast to long happens before multiplying, so the product cannot overflow int. For
            // example, 2,000,000 blocks × 4096 bytes = 8,192,000,000, which prints as 7812 MB.
            long free = (long) sf.getAvailableBlocks() * sf.getBlockSize();
            sb.append("内部可用存储：约 ").append(free / (1024 * 1024)).append(" MB\n");
        } catch (Throwable ignored) {}

        try {
            if (c != null) {
                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    // + binds tighter than ?:, so the roaming suffix belongs only to the non-null
                    // branch and isRoaming() is never called on null.
                    String type = ni == null ? "无连接" : ni.getTypeName()
                            + (ni.isRoaming() ? " · 漫游中" : "");
                    sb.append("网络：").append(type).append("\n");
                }
            }
        } catch (Throwable ignored) {}

        sb.append("\n---- 签名与分包（识别二次打包） ----\n");
        try {
            // If the digest cannot be read, the line shows the failure text. The case-insensitive
            // comparison then falls to the mismatch verdict.
            String sha1 = signatureSha1();
            sb.append("签名证书 SHA1：").append(sha1.length() > 0 ? sha1 : "读取失败").append("\n");
            sb.append("判定：").append(OFFICIAL_SHA1.equalsIgnoreCase(sha1) ? "官方签名"
                    : "与官方证书不一致 —— 疑似二次打包 / 云注入，排查先从这里看").append("\n");
            if (c != null) {
                // Counts classesN.dex entries in the installed APK at sourceDir.
                sb.append("DEX 文件数：").append(dexCount(c.getApplicationInfo().sourceDir))
                        .append("（正常为 1；4.4 dalvik 分包会启动闪退）\n");
                sb.append("Application：").append(c.getApplicationInfo().className).append("\n");
            }
        } catch (Throwable ignored) {}

        sb.append("\n---- 启用音源清单 ----\n");
        sb.append("内置音源：网易云 / QQ音乐 / 酷狗 / B站（4）\n");
        try {
            // Each enabled URL is printed as its display name (or host when the name is empty)
            // followed by its host. A throw anywhere in the loop replaces the rest with the
            // exception class name.
            Set<String> enabled = ScriptSource.get().enabledUrls();
            sb.append("已启用自定义源：").append(enabled.size()).append(" 条\n");
            for (String u : enabled) {
                // 脱敏：完整 URL 不导出，只报 host
                String n = ScriptSource.get().displayNameForUrl(u);
                sb.append("  · 拓•").append(n.length() > 0 ? n : hostOf(u))
                        .append("（").append(hostOf(u)).append("）\n");
            }
        } catch (Throwable t) {
            sb.append("已启用自定义源：读取失败（").append(t.getClass().getSimpleName()).append("）\n");
        }
        // A null active URL means no single source is selected.
        sb.append("当前选中源：").append(ScriptSource.getActiveUrl() == null ? "全部源" : "单独源").append("\n");
        // 源清单只显示显示名与 host，不导出完整源 URL（其中可能含 token/签名）
        sb.append("说明：自定义源只显示 host，不导出完整订阅 URL（含 token / 签名一律不落盘）。\n");
        return sb.toString();
    }

    // ---------------- 2) 音源连通性主动探测（只在导出时调一次） ----------------
    // 并发 HEAD（每源 PROBE_TIMEOUT_MS 超时）+ 总体预算 PROBE_BUDGET_MS：未完的源直接跳过；并发度 ≤4。
    private static String probeSources() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n---- 音源连通性探测（导出时·后台线程·每源 1.5s / 总预算 2.5s）----\n");
        // Built-in targets come first, followed by enabled custom sources, each as a two-element
        // label/URL pair.
        List<String[]> targets = new ArrayList<>(); // [显示名, url]
        for (String[] b : BUILTIN) targets.add(b);
        try {
            for (String u : ScriptSource.get().enabledUrls()) {
                // Null URLs and those not starting with "http" are skipped; the prefix covers
                // https too.
                if (u == null || !u.startsWith("http")) continue;
                String n = ScriptSource.get().displayNameForUrl(u);
                targets.add(new String[]{"拓•" + (n.length() > 0 ? n : hostOf(u)), u});
            }
        } catch (Throwable ignored) { }
        ExecutorService pool = null;
        try {
            // The pool is clamped to 1–4 threads. With the four built-in entries always present,
            // it comes to 4, so extra targets queue behind the first four.
            pool = Executors.newFixedThreadPool(Math.min(4, Math.max(1, targets.size())));
            List<Future<String>> futs = new ArrayList<>();
            for (int i = 0; i < targets.size(); i++) {
                final String[] t = targets.get(i);
                // Each task returns one finished report line, so the collecting loop only
                // concatenates.
                futs.add(pool.submit(new Callable<String>() {
                    @Override public String call() {
                        long ms = probe(t[1]);
                        return "  " + t[0] + " · " + (ms < 0 ? "不可达/超时" : "可达 " + ms + "ms")
                                + " · " + hostOf(t[1]) + "\n";
                    }
                }));
            }
            // The budget clock starts after all tasks are queued. Results are read in submission
            // order, so output order matches target order even when later probes finish first.
            long deadline = System.currentTimeMillis() + PROBE_BUDGET_MS;
            for (int i = 0; i < futs.size(); i++) {
                // Each wait is the smaller of the remaining budget and 1700 ms. Trace: the first
                // get may wait 1700 ms, leaving 800; the next waits at most 800. Once nothing
                // remains, say at i = 3 of 7, the line reports 4 sources skipped.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    sb.append("  （总预算到点，其余 ").append(futs.size() - i).append(" 源跳过）\n");
                    break;
                }
                try {
                    sb.append(futs.get(i).get(Math.min(left, PROBE_TIMEOUT_MS + 200), TimeUnit.MILLISECONDS));
                } catch (Throwable t) {
                    // A timeout, task failure or interrupt yields a skipped line for that target
                    // only, and collection continues.
                    sb.append("  ").append(targets.get(i)[0]).append(" · 超时/跳过\n");
                }
            }
        } catch (Throwable t) {
            sb.append("  （探测未启动：").append(t.getClass().getSimpleName()).append("）\n");
        } finally {
            // shutdownNow drops queued probes and interrupts running ones, so the report is
            // returned without waiting for them.
            if (pool != null) try { pool.shutdownNow(); } catch (Throwable ignored) { }
        }
        sb.append("说明：仅为用户主动导出时的诊断 HEAD，结果只在本地；不上传、不写常规日志、不影响播放取数。\n");
        return sb.toString();
    }

    /** HEAD 探测单个 url，返回耗时ms；失败返回 -1。只看连通与状态码，不读响应体。 */
    private static long probe(String url) {
        HttpURLConnection conn = null;
        // Timing starts before the connection is opened, so the figure includes setup, connect and
        // the wait for the status line.
        long t0 = System.currentTimeMillis();
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout((int) PROBE_TIMEOUT_MS);
            conn.setReadTimeout((int) PROBE_TIMEOUT_MS);
            conn.setRequestMethod("HEAD");
            // Redirects are not followed, so a 3xx answer counts and the timing covers a single
            // round trip.
            conn.setInstanceFollowRedirects(false);
            // This call sends the request and blocks until the status line arrives or a timeout
            // fires.
            conn.getResponseCode();
            return System.currentTimeMillis() - t0; // 拿到任何状态码即算可达
        } catch (Throwable t) {
            // Any failure maps to -1: a bad URL, a non-HTTP connection failing the cast, a timeout
            // or a refused connection. The caller renders -1 as unreachable.
            return -1;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) { }
        }
    }

    // ---------------- logcat（单独取，末尾有界） ----------------
    /** 取最近 LOGCAT_LINES 行 logcat；仅调试模式且非最小模式时采集。
     *  读取在单独线程里进行，超过 LOGCAT_TIMEOUT_MS 拿不到则返回空串。 */
    public static String logcat() {
        if (!DebugLog.enabled() || DebugConfig.minimalMode()) return "";
        // The process is stored here so the finally block can destroy it whether reading finished,
        // timed out or failed.
        final Process[] procHolder = new Process[1]; // 供回收时 destroy
        ExecutorService pool = null;
        try {
            // -d -t N：一次性取最近 N 行后退出，非流式
            procHolder[0] = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", String.valueOf(LOGCAT_LINES)});
            // The reader is opened on the calling thread but consumed only by the worker task.
            final BufferedReader r = new BufferedReader(
                    new InputStreamReader(procHolder[0].getInputStream(), "UTF-8"), 8192);
            pool = Executors.newSingleThreadExecutor();
            Future<String> f = pool.submit(new Callable<String>() {
                @Override public String call() {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Muriel音乐 · 最近 ").append(LOGCAT_LINES).append(" 行 logcat（build 181）\n");
                    sb.append("------------------------------------------------------------\n");
                    try {
                        String line; int n = 0;
                        // The counter is tested before readLine(), so at most LOGCAT_LINES lines
                        // are read. At n = 300 the loop stops without reading another line.
                        while (n++ < LOGCAT_LINES && (line = r.readLine()) != null) {
                            sb.append(line).append('\n');
                        }
                    } catch (Throwable ignored) { /* 读断只保留已读 */ }
                    return sb.toString();
                }
            });
            // On timeout or failure the result is an empty string, and any lines the worker
            // already collected are discarded.
            try { return f.get(LOGCAT_TIMEOUT_MS, TimeUnit.MILLISECONDS); }
            catch (Throwable t) { return ""; } // 超时/异常：留空，不阻塞导出
        } catch (Throwable ignored) {
            return ""; // exec 失败：留空，绝不抛
        } finally {
            // The process is destroyed and the worker interrupted on every path, including early
            // returns from the try.
            if (procHolder[0] != null) { try { procHolder[0].destroy(); } catch (Throwable ignored) { } }
            if (pool != null) { try { pool.shutdownNow(); } catch (Throwable ignored) { } }
        }
    }

    // ---------------- helpers ----------------
    public static final String OFFICIAL_SHA1 = "A5:D2:69:D9:56:CA:94:AC:A3:CF:AE:E1:9E:9A:EE:95:2E:DA:33:70";

    /** 内置音源 [名, 探测地址]，只用于探测。 */
    private static final String[][] BUILTIN = {
            {"网易云", "http://music.163.com/"},
            {"QQ音乐", "https://y.qq.com/"},
            {"酷狗", "http://www.kugou.com/"},
            {"B站", "https://www.bilibili.com/"},
    };

    /**
     * Lowercasing uses Locale.US so locale-specific case rules cannot change the substring
     * matches. Any throw, such as a null build field, yields false.
     */
    private static boolean isEmulator() {
        try {
            String fp = Build.FINGERPRINT.toLowerCase(java.util.Locale.US);
            String model = Build.MODEL.toLowerCase(java.util.Locale.US);
            return fp.startsWith("generic") || fp.contains("vbox") || fp.contains("test-keys")
                    || model.contains("emulator") || model.contains("android sdk built for x86");
        } catch (Throwable ignored) { return false; }
    }

    /** 取签名证书（第一张）的 SHA1，冒号分隔。无法读取返回空串。 */
    private static String signatureSha1() {
        try {
            // Without an injected Context there is no way to query the package, so the result is
            // an empty string.
            if (app == null) return "";
            PackageManager pm = app.getPackageManager();
            PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) return "";
            // Only the first signature is digested; further certificates are ignored.
            Signature sig = info.signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] dig = md.digest(sig.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < dig.length; i++) {
                if (i > 0) sb.append(':');
                // Formatting a byte with %02X prints its unsigned value. For example, bytes 0x0A
                // and -1 become "0A:FF"; a 20-byte SHA-1 gives 20 pairs and 19 colons.
                sb.append(String.format(java.util.Locale.US, "%02X", dig[i]));
            }
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    /**
     * Counts entries whose names start with "classes" and end with ".dex". For example,
     * classes.dex plus classes2.dex gives 2.
     */
    private static int dexCount(String apkPath) {
        int count = 0;
        java.util.zip.ZipFile zf = null;
        try {
            zf = new java.util.zip.ZipFile(apkPath);
            java.util.Enumeration<? extends java.util.zip.ZipEntry> it = zf.entries();
            while (it.hasMoreElements()) {
                String n = it.nextElement().getName();
                if (n.startsWith("classes") && n.endsWith(".dex")) count++;
            }
        } catch (Throwable ignored) { }
        finally { if (zf != null) try { zf.close(); } catch (Throwable ignored) { } }
        // The result is never below 1, so an unreadable APK or one with no matching entry still
        // reports 1.
        return count <= 0 ? 1 : count;
    }

    /** 从 url 取 host，避免导出完整 URL。 */
    private static String hostOf(String url) {
        if (url == null) return "?";
        try {
            String u = url;
            int p = u.indexOf("://");
            if (p >= 0) u = u.substring(p + 3);
            int slash = u.indexOf('/');
            if (slash >= 0) u = u.substring(0, slash);
            int q = u.indexOf('?');
            if (q >= 0) u = u.substring(0, q);
            return u.length() == 0 ? "?" : u;
        } catch (Throwable t) { return "?"; }
    }

    private static String now() {
        try {
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
            // The time is rendered in the device's default time zone.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            return fmt.format(new Date());
        } catch (Throwable t) { return "?"; }
    }
}
