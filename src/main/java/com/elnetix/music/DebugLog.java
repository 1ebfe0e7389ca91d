/*
 * Records debugging events as text blocks in per-day log files and packs them, together with
 * device, diagnostic and health reports, into a zip for export. The public entry points (event,
 * error, net, play, render) build a block through compose and redact, then enqueue hands it to one
 * daemon writer thread that drains a bounded queue into appendNow. Crash recording skips the queue
 * and writes synchronously. appendNow serializes file access under LOCK, rolls an oversized file
 * and, on every 20th write, trims by age and total size. A session file in private storage carries
 * start, ready=1 and crashed=1 markers from one process to the next, so sessionStart must read it
 * before markReady or recordCrash changes it. install is meant to run first: until app is set, the
 * private files resolve to bare relative paths.
 */
package com.elnetix.music;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 调试记录：把关键事件写到本地日志，并可导出为 zip。
 *
 * 要点：
 *  - 日志目录依次尝试：下载根/异常记录 → externalFilesDir/ElnetixMusic/异常记录 → filesDir/异常记录，
 *    每个候选都过 canWrite 校验；全都不可写时退回相对路径“异常记录”。
 *  - 异步写：事件入队，由一条 daemon writer 线程落盘；writer 未启动或队列已满时在当前线程直接写。
 *    导出前调 flush() 最多等 2 秒让队列写完。
 *  - 体量：单文件超过 1MB 滚动为 .1；每 20 次写入检查一次总量（8MB）与保留期（7 天），超出按修改时间从旧到新删除。
 *  - 未捕获异常：同步写入日志与 last-crash.txt，再交给原有的 handler。
 *  - session.txt 记录 start / ready=1 / crashed=1，下次启动据此判断上次是否非正常退出。
 *  - 网络失败按「域名|原因」60 秒去重；日志中的 http(s) 链接去掉 query 并截断到 64 字符。
 *  - 各方法内部吞掉 Throwable，记录本身不会引发二次崩溃。
 */
public final class DebugLog {

    /** 日志子目录名。 */
    public static final String DIR_NAME = "异常记录";

    /** 队列上限；满了就在当前线程直接写盘。 */
    private static final int QUEUE_CAP = 256;
    /** 网络失败去重窗（ms）：同域名同原因 60s 内只记一条 */
    private static final long NET_DEDUP_MS = 60_000L;
    /**
     * Dedup window for error(): if a code is logged at t=0, the same code at t=2999 is dropped
     * because 2999 < 3000, and the same code at t=3000 is logged again.
     */
    private static final long ERR_DEDUP_MS = 3000L;
    /** 单日志文件软上限（超了切 .1 滚动）。 */
    private static final long MAX_LOG_BYTES = 1024L * 1024L;
    /** 按天日志的总量上限；超了从最老的开始删。 */
    private static final long MAX_TOTAL_BYTES = 8L * 1024L * 1024L;
    /** 最大保留时长：超过 7 天的按天日志删掉。 */
    private static final long LOG_KEEP_MS = 7L * 24L * 3600_000L;
    /** 写入计数，用来每 N 条检查一次总量/过期（避免每条都全目录统计）。 */
    private static int writeCount;

    /**
     * Context stored by install and read without locking; while it is null, logDir skips its
     * second and third candidates and privateFile returns a bare name.
     */
    private static Context app;
    /**
     * Volatile so the unlocked first check in install sees a value set under the class lock by
     * another thread.
     */
    private static volatile boolean handlerInstalled;
    /** 异步 writer：事件进队列由此线程落盘。 */
    private static final LinkedBlockingQueue<String> QUEUE = new LinkedBlockingQueue<String>(QUEUE_CAP);
    /**
     * Counts entries handed to the queue and not yet written, including one the writer has already
     * taken, and flush polls it. enqueue increments it before offer, so the count never falls
     * below the real backlog while the writer races ahead.
     */
    private static final AtomicInteger PENDING = new AtomicInteger(0);
    /**
     * Set before the thread starts and reset if start throws, so enqueue can fall back to writing
     * on the caller's thread.
     */
    private static volatile boolean writerStarted;

    /**
     * Guards the roll-append-trim sequence in appendNow and the writeCount field, which is only
     * changed while this lock is held.
     */
    private static final Object LOCK = new Object();
    private static final Object NET_LOCK = new Object();
    /**
     * Maps a "host|cause" key to the time in ms when that key was last written to the log.
     */
    private static final Map<String, Long> NET_SEEN = new HashMap<String, Long>();
    /** 错误去重：同一 code 3s 内只记一条，单位 ms */
    private static final Object ERR_LOCK = new Object();
    /**
     * Maps an error code, or "?" for a null code, to the time in ms when it was last logged.
     */
    private static final Map<String, Long> ERR_SEEN = new HashMap<String, Long>();
    /** 本次进程是否已发生过未捕获异常 */
    private static volatile boolean crashedThisSession;

    /**
     * Only static members; no instances.
     */
    private DebugLog() {}

    /** 尽早调：记下 Application Context、初始化配置与诊断、挂未捕获异常处理。 */
    public static void install(Context c) {
        // A null context leaves everything uninitialized, including the crash handler.
        if (c == null) return;
        try {
            // Keeps the application Context so the static field does not pin a shorter-lived one;
            // falls back to c when the call returns null or throws.
            Context ac = c.getApplicationContext();
            app = (ac != null) ? ac : c;
        } catch (Throwable t) { app = c; }
        // DebugConfig and Diag are initialized on every call, even a repeated one; only the
        // handler installation below is guarded.
        try { DebugConfig.init(c); } catch (Throwable ignored) {}
        try { Diag.init(c); } catch (Throwable ignored) {}
        // Double-checked: the volatile fast path skips the lock, and the second check under the
        // class lock ensures concurrent callers chain exactly one handler.
        if (handlerInstalled) return;
        synchronized (DebugLog.class) {
            if (handlerInstalled) return;
            handlerInstalled = true;
            try {
                // The handler that was the default before this call is captured so it still
                // receives every uncaught exception after the crash has been recorded.
                final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override public void uncaughtException(Thread t, Throwable e) {
                        // Any failure while recording is swallowed so the previous handler is
                        // always reached.
                        try { recordCrash(t, e); } catch (Throwable ignored) {}
                        if (prev != null) prev.uncaughtException(t, e);
                    }
                });
            } catch (Throwable ignored) {}
        }
    }

    // ---- 调试总开关（委托 DebugConfig）----
    public static boolean enabled() { return DebugConfig.enabled(); }
    public static boolean retained() { return DebugConfig.retained(); }
    public static void onEnabled() { DebugConfig.onEnabled(); }
    public static void onDisabled() { DebugConfig.onDisabled(); }
    /** 若 DebugConfig 判定到了清理时间：清空全部记录并复位清理时间。 */
    public static void purgeIfExpired() {
        // Only when DebugConfig reports the purge as due; the clear time is reset after the clear
        // is attempted, even if the clear failed.
        if (!DebugConfig.purgeDue()) return;
        try { clearAll(); } catch (Throwable ignored) {}
        DebugConfig.clearOffAt();
    }

    // ---- 会话/崩溃 ----
    /** 本次进程是否已发生过崩溃 */
    public static boolean hadCrashThisSession() { return crashedThisSession; }

    /** 启动时调：(1) 读上次会话标记推断是否异常退出；(2) 若开关开，写新会话起始。
     *  必须先读旧 session 再覆写，否则读到的是自己刚写的起始。
     *  开关关时删掉 session 文件，不写。 */
    public static void sessionStart() {
        // With logging off, the session file is removed so a later enabled launch does not judge a
        // run it never tracked.
        if (!enabled()) {
            try { File s = sessionFile(); if (s.exists()) s.delete(); } catch (Throwable ignored) {}
            return;
        }
        // 1. 读旧 session：既无 crashed 也无 ready = 上次没走到就绪就退出了，按运行时长区分疑似启动闪退。
        try {
            // readFile yields an empty string for a missing file, so a first launch skips the
            // judgement and only writes the new start.
            String prev = readFile(sessionFile());
            if (prev != null && prev.length() > 0) {
                boolean crashed = prev.indexOf("crashed=1") >= 0;
                boolean ready = prev.indexOf("ready=1") >= 0;
                if (!crashed && !ready) {
                    // ran is the time from the previous session's start= value to this launch.
                    // parseStart gives -1 when no start is found, which falls to the INFO branch
                    // with "time unknown". Example: start 8000 ms before now gives 8 seconds and a
                    // CRASH entry; 20000 ms gives an INFO entry saying about 20 seconds.
                    long st = parseStart(prev);
                    long ran = (st > 0) ? (System.currentTimeMillis() - st) : -1;
                    // 运行不足 15 秒就消失，按疑似启动闪退记
                    if (ran >= 0 && ran < 15_000L) {
                        write("CRASH", "上次启动未完成 · 疑似启动闪退（启动后 " + (ran / 1000) + " 秒进程消失，未进入主界面）", null);
                    } else {
                        write("INFO", "上次运行未正常收尾（没有走到启动完成，" +
                                (ran > 0 ? "运行约 " + (ran / 1000) + " 秒" : "时间未知") +
                                "）；不是崩溃，仅作时间线参考", null);
                    }
                }
            }
        } catch (Throwable ignored) {}
        // 2. 覆盖写新会话起始
        try { writeFile(sessionFile(), "start=" + System.currentTimeMillis() + "\n", false); }
        catch (Throwable ignored) {}
    }

    /** 进主界面/就绪时调：清连崩计数，并在 session 里追加 ready=1。 */
    public static void markReady() {
        // Nothing is recorded when logging is off, so a later sessionStart with logging on sees no
        // ready=1 from this run.
        if (!enabled()) return;
        // A successful reach of the main screen resets DebugConfig's consecutive-crash count.
        try { DebugConfig.clearCrashStreak(); } catch (Throwable ignored) {}
        try {
            String prev = readFile(sessionFile());
            if (prev == null) prev = "";
            // Repeated calls leave a single ready=1 line.
            if (prev.indexOf("ready=1") < 0) {
                writeFile(sessionFile(), prev + "ready=1\n", false);
            }
        } catch (Throwable ignored) {}
    }

    // ---- 事件/错误/崩溃 ----
    public static void event(String code, String msg) {
        if (!enabled()) return;
        // A null or empty msg logs only the code; a null code is printed as the text "null" by
        // string concatenation.
        write("INFO", code + (msg == null || msg.length() == 0 ? "" : " · " + msg), null);
    }

    /** 业务错误：先交给 RenderHealth，再按 code 去重后落盘（同一 code 3 秒内只记一条）。 */
    public static void error(String code, Throwable e) {
        if (!enabled()) return;
        // RenderHealth sees every error, including ones the dedup below drops.
        try { RenderHealth.error(code, e); } catch (Throwable ignored) {}
        // A null code shares the "?" key, so all null-code errors dedup together.
        final String key = (code == null) ? "?" : code;
        final long now = System.currentTimeMillis();
        synchronized (ERR_LOCK) {
            Long last = ERR_SEEN.get(key);
            if (last != null && now - last < ERR_DEDUP_MS) return;
            ERR_SEEN.put(key, now);
            // Once more than 200 codes are tracked the whole table is emptied, so any code may log
            // again at once.
            if (ERR_SEEN.size() > 200) ERR_SEEN.clear();   // 防表无限增长
        }
        // The stack goes through stack(), which caps it at 24000 characters.
        write("ERR", code, stack(e));
    }

    /** 未捕获异常：同步写日志，覆盖写 last-crash.txt，并在 session 里标记 crashed=1。 */
    public static void recordCrash(Thread t, Throwable e) {
        // Set before the enabled check so hadCrashThisSession and the tick in later writes reflect
        // the crash even with logging off.
        crashedThisSession = true;
        try { RenderHealth.crash(t, e); } catch (Throwable ignored) {}
        if (!enabled()) return;
        // DebugConfig is told of the crash before anything is written, so its bookkeeping is done
        // even if disk writes fail.
        try { DebugConfig.onCrash(); } catch (Throwable ignored) {}
        String head = "未捕获异常 · 线程 " + (t == null ? "?" : t.getName());
        String body = stack(e);
        writeSync("CRASH", head, body);   // 同步：进程被杀前尽量落盘
        try {
            // Overwritten on each crash, so last-crash.txt holds only the most recent one, with
            // its own timestamp and device line.
            writeFile(lastCrashFile(), "==== " + stamp() + " ====\n" +
                    "[CRASH] " + head + "\n" + deviceLine() + "\n" + body, false);
            // session 标记：本次因崩溃退出
            String prevSession = readFile(sessionFile());
            if (prevSession == null) prevSession = "";
            // A second crash in the same session does not add a duplicate marker.
            if (prevSession.indexOf("crashed=1") < 0)
                writeFile(sessionFile(), prevSession + "crashed=1\n", false);
        } catch (Throwable ignored) {}
    }

    /** 网络失败 */
    public static void net(String url, String reason, Throwable e) {
        if (!enabled()) return;
        // RenderHealth gets every failure before dedup; only the host is passed, not the full URL.
        try { RenderHealth.netFail(hostOf(url), reason, e); } catch (Throwable ignored) {}
        // With an exception the key uses its simple class name, otherwise the reason text.
        // Example: two timeouts to the same host with different reason strings share one key when
        // both carry the same exception class.
        String key = hostOf(url) + "|" + (e == null ? reason : e.getClass().getSimpleName());
        long now = System.currentTimeMillis();
        synchronized (NET_LOCK) {
            Long last = NET_SEEN.get(key);
            // Same key within 60000 ms is dropped; the first one after the window logs again.
            if (last != null && now - last < NET_DEDUP_MS) return;
            NET_SEEN.put(key, now);
            if (NET_SEEN.size() > 200) NET_SEEN.clear();   // 防表无限增长
        }
        StringBuilder sb = new StringBuilder();
        // Only the host is written, so paths and query strings of the URL never reach this entry.
        sb.append(hostOf(url)).append(" · ").append(reason == null ? "" : reason);
        if (e != null) sb.append(" · ").append(e.getClass().getSimpleName())
                .append(e.getMessage() == null ? "" : ": " + e.getMessage());
        sb.append("\n（同域名同原因 60 秒内只记一条）");
        write("NET", sb.toString(), null);
    }

    /** 播放相关事件。 */
    public static void play(String msg) {
        // write repeats this check; returning here just skips building the call.
        if (!enabled()) return;
        write("PLAY", msg, null);
    }
    /** 渲染相关事件。 */
    public static void render(String msg, String detail) {
        if (!enabled()) return;
        write("RENDER", msg, detail);
    }

    // ---- 给 UI 读：上次崩溃文本（无→空串）----
    public static String lastCrash() {
        // Missing file or any read failure yields an empty string, never null.
        try { return readFile(lastCrashFile()); } catch (Throwable t) { return ""; }
    }
    /** 清上次崩溃文本，并把 session 里的 crashed=1 换成 ready=1。 */
    public static void clearLastCrash() {
        try {
            File lc = lastCrashFile();
            if (lc.exists()) lc.delete();
            try {
                String s = readFile(sessionFile());
                if (s != null && s.indexOf("crashed=1") >= 0) {
                    // The marker text is removed, leaving its line break; ready=1 is added so the
                    // next sessionStart finds a marker and does not report an unfinished run.
                    String updated = s.replace("crashed=1", "");
                    if (updated.indexOf("ready=1") < 0) updated += "ready=1\n";
                    writeFile(sessionFile(), updated, false);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    /** 清空全部本地记录：队列、各候选日志目录、last-crash、session、旧 crash.txt 与去重表。 */
    public static void clearAll() {
        // Queued entries are dropped first so the writer does not write them into directories that
        // are about to be deleted.
        resetQueue();
        // logDir() gives only the currently chosen candidate; the other two candidate directories
        // are deleted explicitly below in case entries were written to them when that candidate
        // was the one chosen.
        try { deleteTree(logDir()); } catch (Throwable ignored) {}
        // 每个候选目录单独 try，一个失败不影响后续清理
        try {
            File oldPub = (app != null) ? app.getExternalFilesDir(null) : null;
            if (oldPub != null) deleteTree(new File(new File(oldPub, "ElnetixMusic"), DIR_NAME));
        } catch (Throwable ignored) {}
        try { if (app != null) deleteTree(new File(app.getFilesDir(), DIR_NAME)); } catch (Throwable ignored) {}
        // Session and last-crash live in private storage outside the log dirs, so they are deleted
        // by name.
        try { lastCrashFile().delete(); sessionFile().delete(); } catch (Throwable ignored) {}
        // Also removes crash.txt files at two fixed locations outside the log directories.
        try { new File(new File(Environment.getExternalStorageDirectory(), "ElnetixMusic"), "crash.txt").delete(); }
        catch (Throwable ignored) {}
        try { if (app != null) new File(app.getFilesDir(), "crash.txt").delete(); }
        catch (Throwable ignored) {}
        // Emptying the dedup tables lets the next failure of any key log immediately.
        synchronized (NET_LOCK) { NET_SEEN.clear(); }
        synchronized (ERR_LOCK) { ERR_SEEN.clear(); }
    }

    /** 只清按天日志文件和 last-crash，保留 session。 */
    public static void clearLogs() {
        resetQueue();
        try {
            File dir = logDir();
            File[] files = dir.listFiles();
            if (files != null) for (File f : files) {
                // isLog limits deletion to debug-*.log files and their rolled copies; session.txt
                // is elsewhere and kept, so abnormal-exit detection still works.
                if (f.isFile() && isLog(f)) f.delete();
            }
        } catch (Throwable ignored) {}
        try { lastCrashFile().delete(); } catch (Throwable ignored) {}
        synchronized (NET_LOCK) { NET_SEEN.clear(); }
        synchronized (ERR_LOCK) { ERR_SEEN.clear(); }
    }

    /** 删掉导出目录里以前导出的调试 zip。 */
    public static void purgeExports() {
        try {
            File d = exportDir();
            File[] files = (d == null) ? null : d.listFiles();
            if (files == null) return;
            for (File f : files) {
                String n = f.getName();
                // Matches the file name exportZip builds, so other files in the export directory
                // are left alone.
                if (f.isFile() && n.startsWith("ElnetixMusic-调试记录-") && n.endsWith(".zip"))
                    f.delete();
            }
        } catch (Throwable ignored) {}
    }

    /** 清空异步写入队列并复位计数（clearAll/clearLogs 共用）。 */
    private static void resetQueue() {
        // Only what is dropped from the queue is uncounted; an entry the writer already took still
        // counts until it is written.
        try { PENDING.addAndGet(-QUEUE.drainTo(new java.util.ArrayList<String>())); } catch (Throwable ignored) {}
    }

    // ---- UI 摘要：.log 文件数与占用 ----
    public static String summary() {
        try {
            File dir = logDir();
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) return "暂无记录";
            long total = 0; int n = 0;
            // Counts only names ending in .log, so rolled .log.1 files are left out of both the
            // count and the size.
            for (File f : files) if (f.isFile() && f.getName().endsWith(".log")) { total += f.length(); n++; }
            if (n == 0) return "暂无记录";
            // Integer division truncates: 1536000 bytes shows as 1500 KB, and 3.9 MB shows as 3
            // MB.
            String sz = total < 1024 ? total + " B" : (total < 1024 * 1024 ? total / 1024 + " KB" : total / 1024 / 1024 + " MB");
            return n + " 个文件 · " + sz;
        } catch (Throwable t) { return "暂无记录"; }
    }

    /** 给 UI 显示的目录：优先下载根下的“异常记录”子目录；取不到则用 logDir()。 */
    public static File dir() {
        // Unlike logDir, this path is not checked with canWrite, so it can differ from where
        // entries are actually written when that directory is not writable.
        try { File root = DownloadStore.dir(); if (root != null) return new File(root, DIR_NAME); }
        catch (Throwable ignored) {}
        return logDir();
    }

    /** 导出：先刷新队列，再把设备说明/复现说明/健康快照/诊断/日志文件打包为 zip。 */
    public static File exportZip() throws Exception {
        // Waits up to 2 seconds for queued entries so the zip includes the latest events.
        flush();
        File dir = logDir();
        File out = exportDir();
        if (out == null) throw new Exception("拿不到可写的下载目录");
        if (!out.exists() && !out.mkdirs()) throw new Exception("无法创建导出目录");
        // Second-resolution name; two exports in the same second produce the same name, and
        // FileOutputStream overwrites the earlier zip.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File zip = new File(out, "ElnetixMusic-调试记录-" + stamp + ".zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        try {
            zos.putNextEntry(new ZipEntry("device-info.txt"));
            zos.write(deviceReport().getBytes("UTF-8"));
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("repro.txt"));
            zos.write(reproNotes().getBytes("UTF-8"));
            zos.closeEntry();
            // 渲染健康快照
            try {
                // Each optional report has its own try so one failing source does not abort the
                // export; its entry may then be partly written.
                zos.putNextEntry(new ZipEntry("render.txt"));
                zos.write(RenderHealth.report().getBytes("UTF-8"));
                zos.closeEntry();
            } catch (Throwable ignored) {}
            try {
                zos.putNextEntry(new ZipEntry("trace.txt"));
                zos.write(DebugTrace.dump().getBytes("UTF-8"));
                zos.closeEntry();
            } catch (Throwable ignored) {}
            try {
                zos.putNextEntry(new ZipEntry("diag.txt"));
                zos.write(Diag.report().getBytes("UTF-8"));
                zos.closeEntry();
            } catch (Throwable ignored) {}
            // logcat 为空时不建条目
            try {
                // A null result throws inside the try and simply skips the entry.
                String lc = Diag.logcat();
                if (lc.length() > 0) {
                    zos.putNextEntry(new ZipEntry("logcat.txt"));
                    zos.write(lc.getBytes("UTF-8"));
                    zos.closeEntry();
                }
            } catch (Throwable ignored) {}
            // 日志目录里的文件（不含 zip）
            File[] files = dir.listFiles();
            if (files != null) for (File f : files) {
                // Zips are skipped so that exported archives found in the log directory are not
                // nested inside the new one.
                if (!f.isFile() || f.getName().endsWith(".zip")) continue;
                try {
                    zos.putNextEntry(new ZipEntry("logs/" + f.getName()));
                    // readBytes caps each file at 8 MB.
                    zos.write(readBytes(f));
                    zos.closeEntry();
                } catch (Throwable ignored) {}
            }
        } finally {
            // Close errors are swallowed, and the zip is still returned and logged.
            try { zos.close(); } catch (Throwable ignored) {}
        }
        // This entry goes through the queue after the zip is closed, so it appears in the next
        // export, not this one.
        write("INFO", "导出异常记录 · " + zip.getName(), null);
        return zip;
    }

    /** 导出目录：优先下载根，其次 externalFilesDir，最后 filesDir。 */
    public static File exportDir() {
        try {
            File root = DownloadStore.dir();
            // Unlike logDir, the download root itself is checked, not a subdirectory.
            if (root != null && canWrite(root)) return root;
        } catch (Throwable ignored) {}
        try {
            if (app != null) {
                File ext = app.getExternalFilesDir(null);
                if (ext != null && canWrite(ext)) return ext;
            }
        } catch (Throwable ignored) {}
        // The last fallback is not checked for writability; null is returned only when app is null
        // or the call throws.
        try { return (app != null) ? app.getFilesDir() : null; } catch (Throwable ignored) {}
        return null;
    }

    // ---- 内部 ----
    /** 异步写一条：开关关时不写。 */
    private static void write(String head, String msg, String stack) {
        if (!enabled()) return;
        // DebugConfig is ticked with the crash flag on every queued write; writeSync skips this.
        try { DebugConfig.tick(crashedThisSession); } catch (Throwable ignored) {}
        enqueue(compose(head, msg, stack));
    }

    /** 同步写（崩溃路径）：不经队列直接写盘，尽量在进程被杀前落盘。 */
    private static void writeSync(String head, String msg, String stack) {
        if (!enabled()) return;
        // Bypasses the queue and the writer thread, because on the crash path the process may end
        // before the writer runs.
        appendNow(compose(head, msg, stack));
    }

    /** 组装一条日志文本：时间 + 头 + 设备 + 详情，再做链接脱敏。 */
    private static String compose(String head, String msg, String stack) {
        StringBuilder sb = new StringBuilder();
        sb.append("==== ").append(stamp()).append(" ====\n");
        sb.append('[').append(head).append("] ").append(msg).append('\n');
        sb.append(deviceLine()).append('\n');
        // A stack line is added only when non-empty, so plain events have just the header and
        // device lines plus a blank separator.
        if (stack != null && stack.length() > 0) sb.append(stack).append('\n');
        sb.append('\n');
        // Redaction covers the whole block, including stack text and exception messages.
        return redact(sb.toString());
    }

    /**
     * A match runs until whitespace, a quote or an angle bracket, so trailing punctuation such as
     * a comma or closing parenthesis stays part of the link.
     */
    private static final Pattern URL_RE = Pattern.compile("https?://[^\\s\"'<>]+");
    private static final int URL_MAX_LEN = 64;

    /** 链接脱敏：去掉 ? 之后的 query，再截断到 URL_MAX_LEN；去过或截过的加“…[已脱敏]”。 */
    private static String redact(String s) {
        // Null and empty both become an empty string.
        if (s == null || s.length() == 0) return "";
        try {
            Matcher m = URL_RE.matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String url = m.group();
                int qi = url.indexOf('?');
                String cleaned = (qi < 0) ? url : url.substring(0, qi);
                // A link with a query is cut at "?" and marked; a 70-character link with no query
                // is cut to 64 characters and marked; a 40-character link with no query is kept as
                // is.
                boolean redacted = qi >= 0 || cleaned.length() > URL_MAX_LEN;
                if (cleaned.length() > URL_MAX_LEN) cleaned = cleaned.substring(0, URL_MAX_LEN);
                String repl = cleaned + (redacted ? "…[已脱敏]" : "");
                // quoteReplacement stops "$" and backslashes in a link from being read as group
                // references.
                m.appendReplacement(sb, Matcher.quoteReplacement(repl));
            }
            m.appendTail(sb);
            s = sb.toString();
        } catch (Throwable ignored) {}
        // If matching throws, s was never reassigned, so the text is returned as it came in.
        return s;
    }

    /** 把一条日志入异步队列，由 writer 线程消费。
     *  writer 没能启动或队列已满时，在当前线程直接写盘。 */
    private static void enqueue(String t) {
        // Empty text is dropped, so neither the counter nor the file is touched.
        if (t == null || t.length() == 0) return;
        startWriter();
        // 在 startWriter 后判：启动可能失败，失败时同步直写，别丢记录
        if (!writerStarted) { appendNow(t); return; }
        // Counted before offer so the writer cannot take and decrement the entry before it was
        // counted.
        PENDING.incrementAndGet();
        if (!QUEUE.offer(t)) {                   // 满：不阻塞，改为直接写
            PENDING.decrementAndGet();           // offer 失败=没入队，撤回计数
            appendNow(t);
        }
    }

    /**
     * Starts the single consumer thread lazily on the first enqueue.
     */
    private static void startWriter() {
        if (writerStarted) return;
        synchronized (DebugLog.class) {
            if (writerStarted) return;
            // Set before start so a second caller that enters the lock after this one cannot
            // create another thread.
            writerStarted = true;
            Thread th = new Thread(new Runnable() {
                @Override public void run() {
                    while (true) {
                        String item;
                        // An interrupt or other failure in take just loops, so the writer never
                        // exits.
                        try { item = QUEUE.take(); } catch (Throwable e) { continue; }
                        try { appendNow(item); } catch (Throwable ignored) {}
                        // Decremented even when the write failed, so flush never waits on an entry
                        // that will not be written.
                        PENDING.decrementAndGet();
                    }
                }
            }, "mm-debug-writer");
            // Daemon, so the writer does not keep the process alive.
            th.setDaemon(true);
            try { th.start(); } catch (Throwable e) { writerStarted = false; }
        }
    }

    /** 真正落盘：在 LOCK 内 roll → append，每 20 次写入检查一次配额。 */
    private static void appendNow(String t) {
        if (t == null || t.length() == 0) return;
        try {
            // The path is resolved outside the lock; logDir may create directories on each call.
            File f = todayFile();
            synchronized (LOCK) {
                rollIfBig(f);
                appendFile(f, t);
                writeCount++;
                // Counts writes since the process started, from either path, so trimming runs on
                // every 20th write regardless of which thread wrote.
                if (writeCount % 20 == 0) { trimQuota(); }
            }
        } catch (Throwable ignored) {}
    }

    /** 按修改时间从旧到新遍历日志文件：过期（超过 7 天）或总量超 8MB 时删除。 */
    private static void trimQuota() {
        try {
            File[] files = logDir().listFiles();
            if (files == null) return;
            // Explicit comparison instead of subtracting longs avoids overflow when casting the
            // difference to int; the oldest file comes first.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    long ta = a.lastModified(), tb = b.lastModified();
                    return (ta < tb) ? -1 : ((ta == tb) ? 0 : 1);
                }
            });
            long total = 0;
            // Only debug log files count toward the 8 MB total; zips and other files in the
            // directory are ignored.
            for (File f : files) if (f.isFile() && isLog(f)) total += f.length();
            long now = System.currentTimeMillis();
            for (File f : files) {
                if (!f.isFile() || !isLog(f)) continue;
                boolean expired = (now - f.lastModified()) > LOG_KEEP_MS;
                // overCap is re-evaluated after each delete, so size trimming stops once under 8
                // MB, while expired files are removed wherever they fall. Example: oldest-first
                // sizes 3, 3 and 4 MB total 10 MB; deleting the first brings the total to 7 MB and
                // the rest are kept.
                boolean overCap = total > MAX_TOTAL_BYTES;
                if (expired || overCap) {
                    long len = f.length();
                    if (f.delete()) total -= len;
                }
            }
        } catch (Throwable ignored) {}
    }

    /** 只有 debug-*.log（含滚动的 .log.1）算日志文件。 */
    private static boolean isLog(File f) {
        String nm = f.getName();
        // contains(".log") rather than endsWith, so rolled .log.1 files also count.
        return nm.startsWith("debug-") && nm.contains(".log");
    }

    /** 等队列写完（最多 2s）：导出 zip 前调。 */
    private static void flush() {
        try {
            long deadline = System.currentTimeMillis() + 2000L;
            // Polls every 10 ms and returns as soon as the count hits zero; entries written
            // directly with appendNow were never counted.
            while (PENDING.get() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10L);
            }
        } catch (Throwable ignored) {}
    }

    // ---- 文件 I/O ----
    private static File todayFile() {
        // Date in the device's default time zone, so a new file starts at local midnight.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return new File(logDir(), "debug-" + day + ".log");
    }

    /** 超过单文件上限就改名为 .1（只留一代 .1）。调用方持有 LOCK。 */
    private static void rollIfBig(File f) {
        try {
            // The size check comes before the append, so a file can exceed 1 MB by one entry.
            // Example: a 1.2 MB file is renamed to its .1 name and the next append creates a fresh
            // file.
            if (f.exists() && f.length() > MAX_LOG_BYTES) {
                File old = new File(f.getParentFile(), f.getName() + ".1");
                // Only one rolled generation is kept; the previous .1 is deleted first.
                if (old.exists()) old.delete();
                // rename 失败就忽略，继续往原文件追加
                f.renameTo(old);
            }
        } catch (Throwable ignored) {}
    }

    /** 日志目录：
     *  1. 下载根下“异常记录”子目录
     *  2. externalFilesDir/ElnetixMusic/异常记录
     *  3. filesDir/异常记录
     *  每个候选都过 canWrite 校验；都不可写时返回相对路径“异常记录”。 */
    private static File logDir() {
        // The field is copied once so all candidates in this call use the same Context.
        Context a = app;
        // 1) 下载根下"异常记录"子目录
        try {
            File root = DownloadStore.dir();
            if (root != null) {
                File d = new File(root, DIR_NAME);
                if (canWrite(d)) return d;
            }
        } catch (Throwable ignored) {}
        // 2) app 专属外部存储（无需额外权限）
        if (a != null) {
            try {
                File ext = a.getExternalFilesDir(null);
                if (ext != null) {
                    File d = new File(new File(ext, "ElnetixMusic"), DIR_NAME);
                    if (canWrite(d)) return d;
                }
            } catch (Throwable ignored) {}
            // 3) app 私有目录
            try {
                File d = new File(a.getFilesDir(), DIR_NAME);
                if (canWrite(d)) return d;
            } catch (Throwable ignored) {}
        }
        // A relative path resolves against the process working directory.
        return new File(DIR_NAME);
    }

    private static File sessionFile() {
        return privateFile("session.txt");
    }

    private static File lastCrashFile() {
        return privateFile("last-crash.txt");
    }

    private static File privateFile(String name) {
        try {
            if (app == null) return new File(name);
            // Kept under filesDir/debug, outside every log directory, so clearLogs and the size
            // trimming never touch session or last-crash.
            File dir = new File(app.getFilesDir(), "debug");
            return new File(dir, name);
        } catch (Throwable t) {
            return new File(name);
        }
    }

    private static boolean canWrite(File d) {
        try {
            // Creates the directory as a side effect; an existing non-directory fails the check.
            if (!d.exists() && !d.mkdirs()) return false;
            return d.isDirectory() && d.canWrite();
        } catch (Throwable t) { return false; }
    }

    private static void appendFile(File f, String t) throws Exception {
        File p = f.getParentFile();
        // Parent created on demand; errors propagate, and appendNow swallows them.
        if (p != null && !p.exists()) p.mkdirs();
        FileOutputStream fos = new FileOutputStream(f, true);
        try { fos.write(t.getBytes("UTF-8")); fos.flush(); }
        finally { fos.close(); }
    }

    /**
     * Swallows every error; append=false overwrites the whole file.
     */
    private static void writeFile(File f, String t, boolean append) {
        try {
            File p = f.getParentFile();
            if (p != null && !p.exists()) p.mkdirs();
            FileOutputStream fos = new FileOutputStream(f, append);
            try {
                fos.write(t.getBytes("UTF-8"));
                fos.flush();
            } finally { fos.close(); }
        } catch (Throwable ignored) {}
    }

    private static String readFile(File f) {
        try {
            if (f == null || !f.exists() || f.length() <= 0) return "";
            FileInputStream fis = new FileInputStream(f);
            try {
                // One read call for at most 512 KB; a zero-length or missing file returns before
                // opening.
                byte[] b = new byte[(int) Math.min(f.length(), 512 * 1024)];
                int n = fis.read(b);
                return n <= 0 ? "" : new String(b, 0, n, "UTF-8");
            } finally { fis.close(); }
        } catch (Throwable t) { return ""; }
    }

    private static byte[] readBytes(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        try {
            // Capped at 8 MB; the loop reads until the buffer is full or end of file.
            byte[] buf = new byte[(int) Math.min(f.length(), MAX_TOTAL_BYTES)];
            int off = 0, n;
            while (off < buf.length && (n = fis.read(buf, off, buf.length - off)) > 0) off += n;
            // If the file shrank after its length was taken, the returned array holds only the
            // bytes actually read.
            if (off == buf.length) return buf;
            byte[] trimmed = new byte[off];
            System.arraycopy(buf, 0, trimmed, 0, off);
            return trimmed;
        } finally { fis.close(); }
    }

    private static void deleteTree(File f) {
        try {
            if (f == null || !f.exists()) return;
            // Children are deleted first, because File.delete fails on a non-empty directory.
            if (f.isDirectory()) {
                File[] cs = f.listFiles();
                if (cs != null) for (File c : cs) deleteTree(c);
            }
            f.delete();
        } catch (Throwable ignored) {}
    }

    private static String stack(Throwable e) {
        if (e == null) return "";
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            String s = sw.toString();
            // Stacks longer than 24000 characters are cut, with a marker line appended.
            if (s.length() > 24000) s = s.substring(0, 24000) + "\n…（已截断）";
            return s;
        } catch (Throwable t) { return String.valueOf(e); }
    }

    private static long parseStart(String s) {
        try {
            String k = "start=";
            int i = s.indexOf(k);
            if (i < 0) return -1;
            int j = i + k.length();
            int end = j;
            while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
            if (end == j) return -1;
            return Long.parseLong(s.substring(j, end));
        } catch (Throwable t) { return -1; }
    }

    private static String hostOf(String url) {
        if (url == null) return "?";
        try {
            String s = url;
            // Drops the scheme and "://", then everything from the first "/", then from "?"; a
            // port stays part of the host. An empty result becomes "?".
            int p = s.indexOf("://"); if (p >= 0) s = s.substring(p + 3);
            int q = s.indexOf('/'); if (q >= 0) s = s.substring(0, q);
            q = s.indexOf('?'); if (q >= 0) s = s.substring(0, q);
            return s.length() == 0 ? "?" : s;
        } catch (Throwable t) { return "?"; }
    }

    /** App 版本 + Android 版本/SDK + 品牌型号（每条事件都带）。 */
    private static String deviceLine() {
        try {
            String v = "";
            if (app != null) {
                PackageManager pm = app.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
                // Looked up for every entry composed, since each entry carries this line.
                v = pi.versionName + "(" + pi.versionCode + ")";
            }
            return "App " + v + " · Android " + Build.VERSION.RELEASE
                    + " (" + Build.VERSION.SDK_INT + ") · "
                    + Build.MANUFACTURER + " " + Build.MODEL;
        } catch (Throwable t) {
            // Fallback used when the package lookup or Build fields fail.
            return "App ? · Android " + Build.VERSION.RELEASE;
        }
    }

    /** zip 内 device-info.txt：导出时间、版本、调试策略、设备、内存、Application/DEX 数、日志目录与文件列表。 */
    private static String deviceReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("Muriel音乐 · 调试记录\n");
        sb.append("导出时间：").append(stamp()).append("\n");
        sb.append("版本：").append(deviceLine()).append("\n\n");
        try {
            sb.append("---- 调试策略（build 179）----\n");
            sb.append(DebugConfig.describe()).append("\n");
        } catch (Throwable ignored) {}
        try {
            sb.append("厂商：").append(Build.MANUFACTURER).append("\n");
            sb.append("型号：").append(Build.MODEL).append("\n");
            sb.append("系统：Android ").append(Build.VERSION.RELEASE)
                    .append("（SDK ").append(Build.VERSION.SDK_INT).append("）\n");
            sb.append("ABI：");
            // SUPPORTED_ABIS exists from API 21; older devices report the single CPU_ABI.
            if (Build.VERSION.SDK_INT >= 21) {
                String[] abis = Build.SUPPORTED_ABIS;
                for (int i = 0; i < abis.length; i++) sb.append(i == 0 ? "" : ", ").append(abis[i]);
            } else {
                sb.append(Build.CPU_ABI);
            }
            sb.append("\n");
        } catch (Throwable ignored) {}
        try {
            long maxMem = Runtime.getRuntime().maxMemory() / 1024 / 1024;
            sb.append("内存上限：").append(maxMem).append(" MB\n");
        } catch (Throwable ignored) {}
        try {
            // With a null app this throws, and the Application and DEX lines are skipped.
            ApplicationInfo ai = app.getApplicationInfo();
            String appCls = (ai.className == null) ? "（未声明 · 系统默认）" : ai.className;
            sb.append("Application：").append(appCls).append("\n");
            sb.append("DEX 文件数：").append(dexCount(ai.sourceDir)).append("\n");
        } catch (Throwable ignored) {}
        try {
            File dir = logDir();
            sb.append("日志目录：").append(dir.getAbsolutePath()).append("\n");
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                sb.append("日志文件：\n");
                // Sorted by name so the listing is in a stable order.
                Arrays.sort(files);
                for (File f : files) if (f.isFile()) sb.append("  ").append(f.getName()).append(" · ").append(f.length()).append(" B\n");
            } else sb.append("日志文件：暂无\n");
        } catch (Throwable ignored) {}
        sb.append("\n提示：把本 zip 直接发给开发者即可定位；日志按天分文件，包含崩溃堆栈、网络失败、播放错误与启动/退出时间线。\n");
        return sb.toString();
    }

    /** zip 内 repro.txt：引导用户补充复现说明。 */
    private static String reproNotes() {
        // Plain template; only the export time varies.
        return "Muriel音乐 · 问题复现说明\n"
                + "导出时间：" + stamp() + "\n\n"
                + "请补充下面几项后，连同本 zip 一起发给开发者：\n"
                + "1. 出问题的时间（大约几点）与操作步骤\n"
                + "2. 当时选中的音乐源（全部源 / 某个自定义源 / 内置源名）\n"
                + "3. 具体现象（空白 / 卡住 / 播放失败 / 下载失败 / 闪退）\n"
                + "4. 是否可稳定复现、换源后是否还出现\n\n"
                + "日志文件在 logs/ 目录，按天分文件；device-info.txt 为设备与调试策略摘要。\n"
                + "日志中的网络直链已默认脱敏，不含完整 token / 签名。\n";
    }

    /** 统计 APK 里 classes*.dex 的数量；一个也没数到时给 1。 */
    private static int dexCount(String sourceDir) {
        ZipFile zf = null;
        int n = 0;
        try {
            zf = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                String nm = en.nextElement().getName();
                if (nm.startsWith("classes") && nm.endsWith(".dex")) n++;
            }
            // Returns 1 both when no classes*.dex entry is found and when the APK cannot be
            // opened, so the result is never 0.
            return n > 0 ? n : 1;
        } catch (Throwable t) {
            return n > 0 ? n : 1;
        } finally {
            try { if (zf != null) zf.close(); } catch (Throwable ignored) {}
        }
    }

    private static String stamp() {
        // Local time to the second, matching the headers written in each entry.
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()); }
        catch (Throwable t) { return "?"; }
    }
}
