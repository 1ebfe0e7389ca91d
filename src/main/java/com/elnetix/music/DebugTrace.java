/*
 * Keeps a bounded, time-ordered list of timing lines in memory, with every access to the ring made
 * under LOCK. stage formats a line with a running sequence number and milliseconds since a session
 * origin, dropping the oldest line at CAP. A Span records its start time and tags, and end turns
 * them into one stage line carrying the duration. reset clears the ring and restarts numbering and
 * the origin. Writes, lastLine and dump check DebugLog.enabled; size does not.
 */
package com.elnetix.music;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * 计时追踪器。
 *
 * 记录阶段点（{@link #stage}）和区间耗时（{@link #span}），按时间顺序放进一个
 * 最多 {@link #CAP} 条的循环缓冲，可用 {@link #dump()} 平铺成文本。
 *
 * 调试开关关闭时不采集（{@link DebugLog#enabled()} 门控）。
 * 线程安全：ring 的所有读写都在 synchronized 内。
 */
public final class DebugTrace {

    /** 最多保留的阶段点条数。 */
    public static final int CAP = 200;

    private static final ArrayDeque<String> RING = new ArrayDeque<>();
    private static final Object LOCK = new Object();
    private static volatile long seq = 0L;
    /**
     * 0 means no origin yet; the first stage after startup sets it.
     */
    private static volatile long originMs = 0L;
    /**
     * Shared do-nothing span, returned so callers can call tag and end without null checks.
     */
    private static final Span NOOP = new Span(null, 0L, true);

    private DebugTrace() {}

    /** 会话重置：清空 ring，seq 归零，原点定在此刻。 */
    public static void reset() {
        // Skipped while disabled, so earlier lines stay until a reset runs with debugging on.
        if (!DebugLog.enabled()) return;
        try {
            synchronized (LOCK) {
                RING.clear();
                seq = 0L;
                originMs = System.currentTimeMillis();
            }
        } catch (Throwable ignored) {}
    }

    /** 无附加数据的阶段点。 */
    public static void stage(String name) { stage(name, null, null); }

    /** 打一个阶段点。key 非空时缀成 "key=data"（data 为 null 记为空串）。 */
    public static void stage(String name, String key, String data) {
        if (!DebugLog.enabled()) return;
        try {
            long now = System.currentTimeMillis();
            synchronized (LOCK) {
                // The first stage with no origin gets offset 0.
                if (originMs <= 0L) originMs = now;
                long off = now - originMs;
                seq++;
                StringBuilder sb = new StringBuilder();
                // For example, the third stage 150 ms after the origin reads "#3  +150ms  load".
                sb.append('#').append(seq).append("  +").append(off).append("ms  ").append(name);
                if (key != null && key.length() > 0) {
                    sb.append("  ").append(key).append('=').append(data == null ? "" : data);
                }
                String line = sb.toString();
                // At 200 lines the next stage evicts the oldest, so #1 leaves when #201 arrives.
                if (RING.size() >= CAP) RING.removeFirst();
                RING.addLast(line);
            }
        } catch (Throwable ignored) {}
    }

    /** 开区间段；用法：Span s = DebugTrace.span("x"); try { ... } finally { s.end(); }。 */
    public static Span span(String name) {
        if (!DebugLog.enabled()) return NOOP;
        // Only the start time is taken here; nothing enters the ring until end.
        try { return new Span(name, System.currentTimeMillis(), false); }
        catch (Throwable t) { return NOOP; }
    }

    /** 最近一条；调试关闭或没有记录时返回 "—"。 */
    public static String lastLine() {
        if (!DebugLog.enabled()) return "—";
        try {
            synchronized (LOCK) { return RING.isEmpty() ? "—" : RING.getLast(); }
        } catch (Throwable t) { return "—"; }
    }

    /** 当前缓冲条数。 */
    public static int size() {
        // Not gated by the switch, so it can report lines collected while debugging was on.
        try { synchronized (LOCK) { return RING.size(); } } catch (Throwable t) { return 0; }
    }

    /**
     * 把整个循环缓冲平铺成一段文本（带说明头）。
     * 调试关闭时只附一条 "（调试模式未开启）"。
     */
    public static String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("Muriel音乐 · 链路计时轨迹（build 180）\n");
        sb.append("说明：+Nms 为相对本次页面会话起点的耗时；最多保留最近 ").append(CAP).append(" 条。\n");
        sb.append("调试开关关闭时不采集，本文件可能为空。\n\n");
        try {
            if (!DebugLog.enabled()) { sb.append("（调试模式未开启）\n"); return sb.toString(); }
            synchronized (LOCK) {
                if (RING.isEmpty()) { sb.append("（本次会话没有采集到阶段点）\n"); }
                else for (String l : RING) sb.append(l).append('\n');
            }
        } catch (Throwable t) { sb.append("（轨迹读取失败：").append(t.getClass().getSimpleName()).append("）\n"); }
        return sb.toString();
    }

    /** 区间：end 时落一个带耗时的阶段点。 */
    public static final class Span {
        private final String name;
        private final long startMs;
        private final boolean noop;
        private final StringBuilder tags = new StringBuilder();

        Span(String name, long startMs, boolean noop) {
            this.name = name; this.startMs = startMs; this.noop = noop;
        }

        /** 缀一段上下文 tag（k=v），end 时一并写入。 */
        public Span tag(String k, String v) {
            if (noop) return this;
            // Tags are space-separated: tag("a","1").tag("b","2") gives "a=1 b=2".
            try { if (tags.length() > 0) tags.append(' '); tags.append(k).append('=').append(v); }
            catch (Throwable ignored) {}
            return this;
        }

        public void end() {
            if (noop) return;
            try {
                long dur = System.currentTimeMillis() - startMs;
                String t = tags.toString();
                // For example, "load" after 42 ms with tags "a=1" writes "load · 42ms  tags=a=1";
                // with no tags it still appends "tags=". Each call to end writes a line, and stage
                // checks the switch again.
                stage(String.format(Locale.US, "%s · %dms", name, dur), "tags", t);
            } catch (Throwable ignored) {}
        }
    }
}
