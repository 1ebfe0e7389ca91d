/*
 * Tracks one page session in debug mode and turns the collected signals into a single verdict on
 * whether the first list content reached the screen. begin() resets all static state under the
 * STATE lock and posts a delayed JUDGE on the main looper. The signal methods can be called from
 * any thread and update volatile fields or lock-guarded lists. The verdict is fixed once by
 * conclude(), either from firstFrame() with a positive song count or from judge() when the window
 * expires. report() and status() then read that verdict, or a live evidence snapshot before it
 * exists.
 */
package com.elnetix.music;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 页面渲染健康监测：记录 onCreate 到发现页列表首批内容上屏之间的阶段，
 * 采集崩溃、主线程阻塞（ANR）、网络异常、首屏兜底、空结果等信号，
 * 在判定窗口到点或首帧上屏时给出「是否正常渲染」结论与最可能原因链。
 */
public final class RenderHealth {

    /** 判定窗口：begin() 后到点仍未首帧即判定为未正常渲染（晚于 6 秒首屏兜底）。 */
    public static final long JUDGE_DELAY_MS = 8000L;

    /**
     * Lock for the timeline and host lists, the counters updated in netFail, anr and error, and
     * the concluded check-and-set, so only one caller can fix the verdict.
     */
    private static final Object STATE = new Object();

    /**
     * Created lazily by mainHandler(); if creation throws it stays null and callers skip
     * scheduling or cancelling JUDGE.
     */
    private static volatile Handler main;

    /**
     * Wall-clock millis taken at begin(); 0 means no session has started, in which case phase()
     * adopts its own time as the origin.
     */
    private static volatile long t0;
    private static volatile String phase = "未开始";   // 当前阶段（被阻塞时停在此处 = 卡点）。
    private static volatile long phaseAt;
    /**
     * Entries look like "+1200ms  name", offsets from t0; phase() stops adding after 40 entries.
     */
    private static final List<String> timeline = new ArrayList<String>();

    // 采集项（可从任意线程读取，标 volatile）。
    private static volatile int sdk = -1;
    private static volatile boolean contentViewDone;
    private static volatile String sourceSel = "";            // 本次选中的内置音源
    private static volatile int permission = -1;              // -1 未知 / 0 被拒 / 1 已授予
    private static volatile boolean launchFlowDone;
    private static volatile boolean firstFrame;               // 真正上屏 = 监控达标
    private static volatile int firstFrameSongs;
    private static volatile long firstFrameAt;                // 首帧上屏时刻 ms
    private static volatile boolean cachedShown;
    private static volatile boolean emptyResult;
    private static volatile boolean watchdog;                 // 6 秒首屏兜底是否被触发
    private static volatile boolean crashed;
    private static volatile String crashBrief = "";
    private static volatile int anrCount;
    private static volatile long anrMaxMs;
    private static volatile String anrStack = "";             // 最长一次 ANR 的主线程堆栈快照
    private static volatile String errTags = "";              // 错误标签汇总
    /**
     * Each netFail call increments nfTotal and exactly one category, so since begin() the six
     * categories sum to nfTotal.
     */
    private static volatile int nfOther, nfHttp, nfConn, nfDns, nfTimeout, nfSsl, nfTotal;
    /**
     * At most 12 distinct non-empty hosts, guarded by STATE.
     */
    private static final List<String> nfHosts = new ArrayList<String>();  // 异常域名样本（排重）
    private static volatile boolean tlsPatched;               // 4.4 走逐连接 TLSv1.2 补丁；5.x+ 系统原生

    // 结论固化（判定一次后 report() 直接给出结论 + 证据链）。
    private static volatile boolean concluded;
    private static volatile boolean renderOk;
    private static volatile String verdictTitle = "监控中";
    private static volatile String verdictBody = "结论将在页面判定窗口到点后生成。";

    /**
     * A single shared instance, so removeCallbacks(JUDGE) cancels exactly the runnable that
     * begin() posted.
     */
    private static final Runnable JUDGE = new Runnable() { public void run() { judge(); } };

    private RenderHealth() {}

    /**
     * Returns a Handler bound to the main looper, creating it on first use; any failure is
     * swallowed and null is returned.
     */
    private static Handler mainHandler() {
        if (main == null) {
            try { main = new Handler(Looper.getMainLooper()); } catch (Throwable ignored) { }
        }
        return main;
    }

    /** 会话起点（onCreate）：置监控时钟零点，清空上轮状态并安排判定。 */
    public static void begin() {
        // Nothing is reset or scheduled in this case, so the previous state and verdict remain.
        if (!DebugLog.enabled()) return; // 未进入调试模式：不采集。
        try {
            synchronized (STATE) {
                t0 = System.currentTimeMillis();
                phase = "onCreate 入口";
                phaseAt = t0;
                timeline.clear();
                timeline.add("+0ms  onCreate 入口");
                contentViewDone = false;
                firstFrame = false; firstFrameSongs = 0; firstFrameAt = 0L;
                cachedShown = false; emptyResult = false; watchdog = false;
                launchFlowDone = false;
                crashed = false; crashBrief = "";
                anrCount = 0; anrMaxMs = 0L; anrStack = ""; errTags = "";
                nfOther = nfHttp = nfConn = nfDns = nfTimeout = nfSsl = nfTotal = 0;
                nfHosts.clear();
                concluded = false; renderOk = false;
                verdictTitle = "监控中"; verdictBody = "结论将在页面判定窗口到点后生成。";
                // Captured from the running device; tls() may overwrite it later with the value it
                // is given.
                sdk = Build.VERSION.SDK_INT;
            }
            DebugTrace.reset();
            DebugTrace.stage("页面会话开始", "sdk", String.valueOf(sdk));
            Handler h = mainHandler();
            if (h != null) {
                // Removing before posting leaves only one pending judgment, timed from the latest
                // begin(), even if begin() runs twice.
                h.removeCallbacks(JUDGE);
                h.postDelayed(JUDGE, JUDGE_DELAY_MS);
            }
        } catch (Throwable ignored) { }
    }

    /** 阶段点位（任意线程）：记入时间线，最后一条即「卡点」。 */
    public static void phase(String name) {
        if (!DebugLog.enabled()) return;
        try {
            long now = System.currentTimeMillis();
            synchronized (STATE) {
                // A phase recorded before begin() becomes the time origin, so its offset reads
                // +0ms rather than the full epoch time.
                if (t0 <= 0L) t0 = now;
                phase = name; phaseAt = now;
                // Past 40 entries the current phase still updates, so the last timeline line can
                // be older than the phase shown as "最后阶段".
                if (timeline.size() < 40) timeline.add("+" + (now - t0) + "ms  " + name);
            }
            DebugTrace.stage(name);
        } catch (Throwable ignored) { }
    }

    public static void contentView() {
        // The flag is set even when debug mode is off; only the phase record depends on it.
        contentViewDone = true; phase("setContentView 完成");
    }

    public static void tls(int sdkInt) {
        if (!DebugLog.enabled()) return;
        try {
            // Patched mode is chosen for SDK levels below 21: for example, 19 reports the
            // per-connection patch and 22 reports native TLS.
            sdk = sdkInt; tlsPatched = sdkInt < 21;
            DebugTrace.stage("TLS 策略", "mode", tlsPatched ? "4.4逐连接TLSv1.2补丁" : "5.0+系统原生TLS");
        } catch (Throwable ignored) { }
    }

    public static void source(String displayName) {
        if (!DebugLog.enabled()) return;
        sourceSel = (displayName == null) ? "" : displayName;
    }

    public static void permission(boolean granted) {
        if (!DebugLog.enabled()) return; permission = granted ? 1 : 0;
    }

    public static void launchFlow() { launchFlowDone = true; phase("启动链完成"); }

    /** 首帧上屏：仅首次且歌曲数大于 0 时计入，并固化正常结论。 */
    public static void firstFrame(int songs) {
        if (!DebugLog.enabled()) return;
        try {
            // A count of zero or less never counts as rendered, and only the first qualifying call
            // is recorded.
            if (songs <= 0 || firstFrame) return;
            firstFrame = true; firstFrameSongs = songs;
            firstFrameAt = System.currentTimeMillis();
            // If judge() already fixed a failure, for example with a frame arriving 9000 ms after
            // begin(), conclude() returns early and the failure verdict stands.
            phase("首帧渲染 · " + songs + " 首"); conclude(true);
        } catch (Throwable ignored) { }
    }

    public static void cachedShown(int songs) {
        if (!DebugLog.enabled()) return;
        cachedShown = true; phase("缓存占位 · " + songs + " 首");
    }

    public static void emptyResult() {
        if (!DebugLog.enabled()) return;
        emptyResult = true; phase("全部音源返回空结果");
    }

    public static void watchdog() {
        if (!DebugLog.enabled()) return;
        watchdog = true; phase("6 秒首屏兜底触发");
    }

    /** 网络异常：按异常类名与消息归类计数，并记录域名样本。 */
    public static void netFail(String host, String message, Throwable t) {
        if (!DebugLog.enabled()) return;
        try {
            // The message and the simple class name are combined, so the lowercase checks below
            // also match class-name tokens.
            String cls = (t == null) ? "" : t.getClass().getSimpleName();
            String msg = ((message == null) ? "" : message) + " " + cls;
            String low = msg.toLowerCase(Locale.US);
            synchronized (STATE) {
                nfTotal++;
                // The first matching branch wins: a message containing both "ssl" and "timed out"
                // counts only as SSL, and anything mentioning "http " after those checks counts as
                // HTTP.
                if (cls.contains("SSL") || cls.contains("Cert") || cls.contains("TLS")
                        || low.contains("handshake") || low.contains("ssl") || low.contains("certificate")) {
                    nfSsl++;
                } else if (cls.contains("Timeout") || low.contains("timeout") || low.contains("timed out")) {
                    nfTimeout++;
                } else if (cls.contains("UnknownHost") || low.contains("unknownhost") || low.contains("dns")) {
                    nfDns++;
                } else if (low.contains("http 4") || low.contains("http 5") || low.contains("http ")) {
                    nfHttp++;
                } else if (low.contains("connect") || low.contains("socket") || low.contains("eof")) {
                    nfConn++;
                } else {
                    nfOther++;
                }
                // A host is sampled only if it is non-empty, not already present, and the list
                // holds fewer than 12 entries.
                if (host != null && host.length() > 0 && nfHosts.size() < 12 && !nfHosts.contains(host)) {
                    nfHosts.add(host);
                }
            }
        } catch (Throwable ignored) { }
    }

    /** 错误标签汇总：长度达到 240 字符后不再追加。 */
    public static void error(String where, Throwable t) {
        if (!DebugLog.enabled()) return;
        try {
            String tag = (where == null) ? "?" : where;
            synchronized (STATE) {
                // The limit is checked before appending, so the final text can exceed 240
                // characters by one tag; for example, at 239 characters one more tag is still
                // added.
                if (errTags.length() < 240) {
                    if (errTags.length() > 0) errTags += ", ";
                    errTags += tag + ((t == null) ? "" : "(" + t.getClass().getSimpleName() + ")");
                }
            }
        } catch (Throwable ignored) { }
    }

    /** 未捕获异常：记录摘要（最长 300 字符）与所在线程。 */
    public static void crash(Thread t, Throwable e) {
        try {
            // These fields are written regardless of debug mode; phase() then records the crash
            // only when debug mode is on.
            crashed = true;
            String brief = (e == null) ? "" : (e.getClass().getName() + ": " + e.getMessage());
            // A null message appears as "null" through string concatenation; briefs longer than
            // 300 characters are cut to their first 300.
            crashBrief = (brief.length() > 300) ? brief.substring(0, 300) : brief;
            phase("未捕获异常 · " + (t == null ? "?" : t.getName()));
        } catch (Throwable ignored) { }
    }

    /** 主线程阻塞：计数，并保留最长一次的时长与堆栈。 */
    public static void anr(long stallMs, String mainStack) {
        if (!DebugLog.enabled()) return;
        try {
            synchronized (STATE) {
                anrCount++;
                // A stall wins only if strictly longer, so on a tie the earlier stack is kept; the
                // count grows either way.
                if (stallMs > anrMaxMs) { anrMaxMs = stallMs; anrStack = (mainStack == null) ? "" : mainStack; }
            }
        } catch (Throwable ignored) { }
    }

    /** 判定窗口到点：尚未固化时按是否已首帧固化结论。 */
    public static void judge() {
        if (!DebugLog.enabled()) return;
        try {
            if (concluded) return;
            // Because firstFrame() concludes on its own, reaching this point normally means no
            // frame arrived and the verdict is a failure.
            conclude(firstFrame);
        } catch (Throwable ignored) { }
    }

    private static void conclude(boolean ok) {
        synchronized (STATE) {
            // This check-and-set under the lock lets only the first of firstFrame() or judge()
            // build the report.
            if (concluded) return;
            concluded = true;
            renderOk = ok;
        }
        // The verdict is fixed, so the pending window check is no longer needed.
        try { Handler h = mainHandler(); if (h != null) h.removeCallbacks(JUDGE); } catch (Throwable ignored) { }
        String title = ok ? "页面正常渲染" : "页面未能正常渲染（需要归因）";
        // With begin at t=1000 and the first frame at t=3500, durMs is 2500; without a frame it is
        // the time elapsed so far, about 8000 on timeout.
        long durMs = firstFrameAt > 0L ? (firstFrameAt - t0) : (System.currentTimeMillis() - t0);
        String body = buildCauseChain(ok, durMs);
        // Written only after the body is fully built, so report() never shows a new title with the
        // old placeholder body.
        verdictTitle = title; verdictBody = body;
        try {
            DebugTrace.stage(ok ? "判定：正常渲染" : "判定：未能正常渲染", "durMs", String.valueOf(durMs));
            DebugLog.render(title + " · " + (ok ? "OK" : "FAIL"), body);
        } catch (Throwable ignored) { }
    }

    /** 结论 + 最可能原因链 + 完整证据链。 */
    private static String buildCauseChain(boolean ok, long durMs) {
        StringBuilder s = new StringBuilder();
        s.append("结论：").append(ok ? "正常渲染" : "无法确认页面正常渲染").append(" · 首帧耗时 ").append(durMs).append("ms\n");
        List<String> causes = new ArrayList<String>();
        // Success yields one cause; failure appends every matching signal in the fixed order
        // below, so the numbering follows that order rather than measured likelihood.
        if (ok) {
            causes.add("页面已渲染首批内容（" + firstFrameSongs + " 首），无致命阻塞证据。");
        } else {
            if (crashed) causes.add("【未捕获异常中断渲染】页面构建/取数过程中发生 CRASH：" + (crashBrief.length() > 0 ? crashBrief : "见 CRASH 日志") + "。");
            if (anrCount > 0) causes.add("【主线程被阻塞 / ANR】心跳停顿最长 " + anrMaxMs + "ms，共 " + anrCount + " 次；主线程无法绘制首帧，疑似锁等待或耗时任务占用主线程（build 177 同类）。");
            if (!contentViewDone) causes.add("【布局构建未完成】阶段仍停在「" + phase + "」，setContentView / applyLayout 未成功返回，可能被更早的初始化阻塞或抛异常。");
            // SDK 21 to 23 get the version-specific TLS text and other levels get the generic one;
            // the two never both appear.
            if (nfSsl > 0 && sdk >= 21 && sdk <= 23) causes.add("【疑似 5.x HTTPS/TLS 握手失败】SDK " + sdk + " 上出现 " + nfSsl + " 次 SSL/证书类网络异常；历史上 5.1 因全局 SSLSocketFactory 覆写导致内置音源全空、主页加载不出来（build 173 根因）。当前 TLS 策略=" + (tlsPatched ? "4.4 逐连接补丁" : "5.0+ 系统原生") + "。");
            else if (nfSsl > 0) causes.add("【HTTPS/TLS 握手失败】出现 " + nfSsl + " 次 SSL/证书类异常，内置音源 https 取数可能全部失败。");
            if (nfTotal > 0 && !firstFrame) causes.add("【音源取数失败 / 网络不可达】共 " + nfTotal + " 次网络异常（SSL " + nfSsl + " / 超时 " + nfTimeout + " / DNS " + nfDns + " / 连接 " + nfConn + " / HTTP " + nfHttp + " / 其它 " + nfOther + "），全部或多数音源未返回数据。");
            if (emptyResult) causes.add("【数据源返回空结果】onDone 时列表为空；若无致命网络异常，可能是接口变更 / 风控 / 解析过滤 / 当前选中源不可用。");
            if (watchdog && !firstFrame) causes.add("【首屏流式线程未回调】build 173 的 6 秒首屏兜底已触发（阶段「" + phase + "」），典型为低端机线程创建失败 / 流式等待线程被饿死。");
            if (cachedShown && !firstFrame) causes.add("【仅显示缓存占位】已呈现上次列表，但本次网络首帧未到达（慢源 / 取数未回）。");
            if (permission == 0) causes.add("【存储权限被拒】本地曲库 / 封面缓存 / 下载目录不可读，本地页可能为空。");
            if (!launchFlowDone) causes.add("【启动链未完成】协议 / 系统权限弹框可能仍未收起，取数被延后。");
            // This fallback keeps the numbered list from ever being empty on failure.
            if (causes.isEmpty()) causes.add("【未归类】判定窗口内未捕获到明确信号，请结合下方完整证据链与 trace.txt 排查。");
        }
        s.append("\n最可能原因（按置信度）：\n");
        for (int i = 0; i < causes.size(); i++) {
            s.append("  ").append(i + 1).append(". ").append(causes.get(i)).append('\n');
        }
        s.append('\n').append(evidenceChain());
        // Troubleshooting hints are added only to failure reports.
        if (!ok) s.append("\n建议排查方向：导出 zip 中 logs/ 看 CRASH/NET/RENDER/ANR 详情，trace.txt 看阶段耗时；优先核对上表第 1 条原因对应的证据。\n");
        return s.toString();
    }

    /** 完整证据链（全部采集项的快照）。 */
    private static String evidenceChain() {
        // Scalar fields are read without the lock, so values may come from slightly different
        // moments; the lists are read under STATE.
        StringBuilder sb = new StringBuilder();
        sb.append("---- 证据链 ----\n");
        sb.append("Android SDK：").append(sdk).append(" · TLS：").append(tlsPatched ? "4.4 逐连接 TLSv1.2 补丁" : "5.0+ 系统原生 TLS").append('\n');
        sb.append("选中源：").append(sourceSel.length() > 0 ? sourceSel : "（未记录）").append(" · 存储权限：").append(permission == 1 ? "已授予" : (permission == 0 ? "被拒" : "未知/未弹框")).append('\n');
        sb.append("最后阶段：").append(phase).append('\n');
        sb.append("渲染信号：setContentView=").append(contentViewDone).append(" · 首帧=").append(firstFrame).append("(").append(firstFrameSongs).append(" 首)")
                .append(" · 缓存占位=").append(cachedShown).append(" · 空结果=").append(emptyResult).append(" · 6秒兜底=").append(watchdog).append(" · 启动链完成=").append(launchFlowDone).append('\n');
        sb.append("网络异常：共 ").append(nfTotal).append(" · SSL ").append(nfSsl).append(" / 超时 ").append(nfTimeout).append(" / DNS ").append(nfDns).append(" / 连接 ").append(nfConn).append(" / HTTP ").append(nfHttp).append(" / 其它 ").append(nfOther).append('\n');
        // netFail adds hosts under STATE, so they are read under it too.
        synchronized (STATE) { sb.append("异常域名样本：").append(nfHosts.isEmpty() ? "无" : join(nfHosts)).append('\n'); }
        sb.append("崩溃：").append(crashed ? ("是 · " + crashBrief) : "否").append(" · ANR：").append(anrCount).append(" 次 / 最长 ").append(anrMaxMs).append("ms\n");
        if (errTags.length() > 0) sb.append("ERR 标签：").append(errTags).append('\n');
        sb.append("阶段时间线：\n");
        synchronized (STATE) {
            for (String line : timeline) sb.append("  ").append(line).append('\n');
        }
        // Non-empty only after anr() has recorded a stall longer than 0 ms.
        if (anrStack.length() > 0) {
            sb.append("主线程堆栈快照（最长一次 ANR）：\n").append(anrStack);
        }
        return sb.toString();
    }

    /**
     * Joins with ", "; callers hold STATE, which protects nfHosts while it is iterated.
     */
    private static String join(List<String> list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) b.append(", ");
            b.append(list.get(i));
        }
        return b.toString();
    }

    /**
     * Always returns text: a fixed header, then an early notice if debug mode is off, otherwise
     * the verdict title and body.
     */
    public static String report() {
        StringBuilder s = new StringBuilder();
        s.append("Muriel音乐 · 页面渲染健康报告（build 180）\n");
        s.append("------------------------------------------------------------\n");
        s.append("监控口径：进入软件后，onCreate 到「发现页列表首批内容上屏」的全链路；\n");
        s.append("判定窗口 ").append(JUDGE_DELAY_MS).append("ms，晚于 6 秒首屏兜底看门狗。\n\n");
        // 报告出口不抛异常。
        try {
            if (!DebugLog.enabled()) {
                s.append("（调试模式未开启，本次不采集）\n");
                return s.toString();
            }
            s.append("【").append(verdictTitle).append("】\n").append(verdictBody).append('\n');
            // Before a conclusion the body is still the placeholder, so a live evidence snapshot
            // is appended instead.
            if (!concluded) {
                s.append("\n（结论尚未固化，以下为当前实时证据链快照）\n\n").append(evidenceChain());
            }
        } catch (Throwable t) {
            s.append("（报告生成失败：").append(t.getClass().getSimpleName()).append("）\n");
        }
        return s.toString();
    }

    /** 一行摘要。 */
    public static String status() {
        // Shows "监控中" until concluded, and "全部源" when no source name has been recorded.
        try {
            return "渲染:" + (concluded ? (renderOk ? "正常" : "异常") : "监控中")
                    + " | 阶段:" + phase + " | 网络失败:" + nfTotal + "(SSL " + nfSsl + ") | ANR:" + anrCount
                    + " | 源:" + (sourceSel.length() > 0 ? sourceSel : "全部源");
        } catch (Throwable t) {
            return "渲染状态读取失败";
        }
    }

    /**
     * False until a verdict exists, so a pending session never reads as healthy.
     */
    public static boolean isRenderOk() { return concluded && renderOk; }

    /**
     * Returns "监控中" until conclude() sets the final title, and again after each begin().
     */
    public static String verdict() { return verdictTitle; }
}
