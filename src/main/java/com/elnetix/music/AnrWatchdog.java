/*
 * Detects main-thread stalls by comparing a self-reposting main-thread heartbeat against a daemon
 * thread's periodic check. start() sets the shared volatile state under a lock, then launches both
 * loops: the heartbeat writes lastBeat every BEAT_MS, and the watcher reads it every BEAT_MS and
 * reports once it is STALL_MS or more old. Reports go to RenderHealth and DebugLog with a trimmed
 * main-thread stack, spaced by REPORT_COOLDOWN_MS, and hitCount counts them.
 */
package com.elnetix.music;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * ANR 看门狗。利用一个由主线程执行的轻量心跳 {@link Runnable}：
 * 后台线程每隔 {@link #BEAT_MS} 毫秒检查心跳的「最近一次执行时间」，
 * 若超过 {@link #STALL_MS} 未更新，就判定主线程被阻塞，
 * 把主线程当前调用栈交给 {@link com.elnetix.music.RenderHealth#anr} 并打一条 DebugLog。
 * <p>
 * 仅在 DebugLog 开启时启动。
 */
public final class AnrWatchdog {

    // 心跳间隔 + 判定阈值：后台线程每 BEAT_MS 探测一次，超过 STALL_MS 未刷新则判定卡住
    private static final long STALL_MS = 5_000L;
    /**
     * A stall starting just after a beat is noticed between about 5 and 7.5 seconds after that
     * beat.
     */
    private static final long BEAT_MS  = 2_500L;
    // 重复上报冷却：同一段持续卡顿只报一次，避免 DebugLog 被 N 条重复条目淹没
    private static final long REPORT_COOLDOWN_MS = 10_000L;

    private static final Object LOCK = new Object();
    /**
     * Volatile because the main thread and the watcher thread read and write these without
     * locking.
     */
    private static volatile long lastBeat;
    private static volatile long lastReport;
    private static volatile boolean started;
    private static volatile int hitCount;

    private AnrWatchdog() {}

    /** 幂等启动；仅在 DebugLog 开启且尚未启动时生效。 */
    public static void start() {
        // Unlocked fast path; repeated under LOCK so concurrent callers start only one watchdog.
        if (started || !DebugLog.enabled()) return;
        synchronized (LOCK) {
            if (started || !DebugLog.enabled()) return;
            started = true;
            lastBeat = System.currentTimeMillis();
            // A zero lastReport lets the first stall report immediately.
            lastReport = 0L;
        }
        try {
            final Handler main = new Handler(Looper.getMainLooper());
            // 主线程「心跳」任务。注意它本身会被 Handler 派发到主线程上执行，
            // 所以只要主线程不卡，beat 就一直在更新；卡住则不更新。
            final Runnable beat = new Runnable() {
                @Override public void run() {
                    lastBeat = System.currentTimeMillis();
                    // Reposting from inside run keeps one beat queued; a blocked main thread stops
                    // both the update and the repost.
                    try { main.postDelayed(this, BEAT_MS); } catch (Throwable ignored) {}
                }
            };
            main.post(beat);
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        while (true) {
                            Thread.sleep(BEAT_MS);
                            try {
                                // While logging is off the loop keeps sleeping and reports
                                // nothing; it never exits.
                                if (!DebugLog.enabled()) continue;     // 关闭时静默挂起，不报警
                                long elapsed = System.currentTimeMillis() - lastBeat;
                                long now = System.currentTimeMillis();
                                // e.g. a 20-second stall reports at about 5 s and again at about
                                // 15 s, since each report waits 10 s after the previous one.
                                if (elapsed >= STALL_MS && now - lastReport >= REPORT_COOLDOWN_MS) {
                                    lastReport = now;
                                    hitCount++;
                                    String stack = mainThreadStack();
                                    RenderHealth.anr(elapsed, stack);
                                    DebugLog.render("ANR · 主线程停顿 " + elapsed + "ms（第 " + hitCount + " 次）",
                                            "主线程心跳超过 " + STALL_MS + "ms 未更新，疑似主线程被耗时任务 / 锁等待阻塞。\n"
                                            + "这不崩溃、不报网络错，但会让页面无法渲染、点击无响应。\n\n"
                                            + stack);
                                }
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
            }, "mm-anr-watchdog");
            // Daemon, so the watcher does not keep the process alive.
            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            // Clearing the flag lets a later start() retry.
            started = false;     // 启动失败放回 flag，下次再试
        }
    }

    /** 拿主线程当前调用栈（前 40 行），便于定位是谁卡住。 */
    private static String mainThreadStack() {
        try {
            // Read from another thread, so the frames are a snapshot at the moment of the call.
            StackTraceElement[] frames = Looper.getMainLooper().getThread().getStackTrace();
            StringBuilder sb = new StringBuilder("主线程堆栈快照：\n");
            int n = Math.min(frames.length, 40);
            for (int i = 0; i < n; i++) {
                sb.append("  at ").append(frames[i].toString()).append('\n');
            }
            // e.g. 55 frames prints 40 and notes 15 omitted.
            if (frames.length > n) sb.append("  …（其余 ").append(frames.length - n).append(" 帧已省略）\n");
            return sb.toString();
        } catch (Throwable t) {
            return "主线程堆栈快照不可用：" + t.getClass().getSimpleName() + "\n";
        }
    }

    /** 查询累计 ANR 次数（供 UI 展示）。 */
    public static int hitCount() { return hitCount; }

    /**
     * 把毫秒值格式化为展示字符串。
     */
    static String describe(long ms) {
        // e.g. 5230 gives "5230ms"; Locale.US keeps ASCII digits.
        return String.format(Locale.US, "%dms", ms);
    }

    /**
     * 给定当前时间和最近一次心跳时间，判断是否已达到 {@link #STALL_MS} 阈值。
     */
    static boolean stalled(long now, long lastBeatMs) {
        // e.g. now 12000 and last beat 7000 differ by exactly 5000, which counts as stalled.
        return (now - lastBeatMs) >= STALL_MS;
    }
}
