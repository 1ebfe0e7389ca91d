/*
 * Stores the debug master switch, level, enable and disable times, last crash time and crash
 * streak in one private SharedPreferences file, and derives from them how long debug records are
 * kept and when debugging switches itself off after 24 hours. Every accessor goes through sp(),
 * which yields null until init has stored a Context, so before init reads return defaults (switch
 * off, times 0) and writes are dropped. onEnabled and onDisabled only stamp the timing keys, and
 * retained, retainLeftMs and purgeDue measure time since the off stamp against effectiveRetainMs.
 * tick throttles autoDowngradeIfDue, and the overlay flag lives only in memory.
 */
package com.elnetix.music;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 一体化调试开关。
 *
 * 本类是调试层的状态源（SharedPreferences "cfg"），保存总开关、调试级别、
 * 开启/关闭时刻、崩溃时刻与连续崩溃计数，并据此计算调试记录的保留期与 24 小时自动降级。
 */
public final class DebugConfig {

    private DebugConfig() {}

    private static final String PREF       = "cfg";
    private static final String KEY_DEBUG  = "debug";      // 总开关
    private static final String KEY_LEVEL  = "debug_level";// LEVEL_*
    private static final String KEY_SINCE  = "debug_since";// 本次开启时刻（毫秒，24h 自降计时起点）
    private static final String KEY_OFF_AT = "debug_off_at";// 关闭/自降时刻（=记录保留期起点）
    private static final String KEY_CRASH_AT = "debug_crash_at";    // 上次捕获到崩溃/ANR 的时刻（延长保留期起点）
    private static final String KEY_CRASH_STREAK = "debug_crash_streak"; // 连续崩溃/ANR 计数（≥MINIMAL_MODE_STREAK 进入最小模式）

    /** 连续崩溃/ANR 达到此次数即进入最小化调试模式。 */
    public static final int MINIMAL_MODE_STREAK = 3;

    /** 保留兜底（无崩溃/正常停用后）：3 天。 */
    public static final long RETAIN_MS = 3L * 24 * 3600000L;

    /** 最近崩溃/ANR 后的延长保留：7 天。 */
    public static final long CRASH_RETAIN_MS = 7L * 24 * 3600000L;

    // 调试级别
    public static final int LEVEL_OFF      = 0;
    public static final int LEVEL_STANDARD = 1;
    public static final int LEVEL_VERBOSE  = 2;

    /**
     * 自动降级阈值：24 小时。
     * 自动降级只关闭总开关，不删除已经采集到的调试资料。
     */
    public static final long AUTO_DOWNGRADE_MS = 24L * 3600000L;

    // tick 节流：自降检查不必每次都碰 IO。
    private static final long TICK_MS = 5L * 60 * 1000;
    /**
     * Starts at 0, so the first tick in each process always runs the check, and the throttle
     * restarts whenever the process does.
     */
    private static volatile long lastTick = 0L;
    /**
     * Never persisted: every new process starts with the overlay off, and overlayOn also requires
     * the master switch.
     */
    private static volatile boolean overlay = false;

    // ── Context（懒取，避免依赖启动顺序）──
    private static volatile Context app;

    /** 记录 Application Context（取不到时退回传入的 Context）。 */
    public static void init(Context ctx) {
        // Only the first non-null Context is kept; later calls are ignored, so init may be called
        // from several entry points.
        if (app == null && ctx != null) {
            try { Context a = ctx.getApplicationContext(); app = a != null ? a : ctx; }
            catch (Throwable ignore) { app = ctx; }
        }
    }

    /**
     * Returns null before init or when the lookup throws; every caller treats null as "use the
     * default" instead of failing.
     */
    private static SharedPreferences sp() {
        Context c = app;
        if (c == null) return null;
        try { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
        catch (Throwable t) { return null; }
    }

    // ── 总开关 ──────────────────────────────────────────────────────────────

    /** 调试总开关，默认开启。 */
    public static boolean enabled() {
        SharedPreferences p = sp();
        if (p == null) return false;
        // With no stored key the switch reads as on, so a fresh install starts with debugging
        // enabled once init has run.
        try { return p.getBoolean(KEY_DEBUG, true); }
        catch (Throwable t) { return false; }
    }

    /** 调试级别（0=关 1=标准 2=详细）。总开关关闭时一律返回 {@link #LEVEL_OFF}；非法值按标准处理。 */
    public static int level() {
        // Only 2 passes through; a stored 0, 5 or any other value reads as standard while the
        // switch is on.
        if (!enabled()) return LEVEL_OFF;
        SharedPreferences p = sp();
        if (p == null) return LEVEL_STANDARD;
        try {
            int l = p.getInt(KEY_LEVEL, LEVEL_STANDARD);
            return l == LEVEL_VERBOSE ? LEVEL_VERBOSE : LEVEL_STANDARD;
        } catch (Throwable t) { return LEVEL_STANDARD; }
    }

    /** 是否详细模式（VERBOSE）：开着且选了详细。 */
    public static boolean verbose() { return level() == LEVEL_VERBOSE; }

    public static void setLevel(int level) {
        SharedPreferences p = sp();
        if (p == null) return;
        // The stored level is clamped to 1 or 2, so LEVEL_OFF can never be stored; turning
        // debugging off goes through the master switch.
        try { p.edit().putInt(KEY_LEVEL, level == LEVEL_VERBOSE ? LEVEL_VERBOSE : LEVEL_STANDARD).apply(); }
        catch (Throwable ignored) {}
    }

    // ── 开关切换（保留期起点 + 自降计时起点）──────────────────────────────────
    public static void onEnabled() {
        SharedPreferences p = sp();
        if (p == null) return;
        try {
            // Restarts the 24-hour clock and drops the off stamp in one edit, so retained and
            // purgeDue go false at once. The switch itself is not written here.
            p.edit().putLong(KEY_SINCE, System.currentTimeMillis()).remove(KEY_OFF_AT).apply();
        } catch (Throwable ignored) {}
    }

    public static void onDisabled() {
        SharedPreferences p = sp();
        if (p == null) return;
        // Starts the retention window; like onEnabled, this does not write the switch.
        try { p.edit().putLong(KEY_OFF_AT, System.currentTimeMillis()).apply(); }
        catch (Throwable ignored) {}
    }

    /** 本次开启时刻（毫秒，0=未记录）。 */
    public static long since() {
        SharedPreferences p = sp();
        if (p == null) return 0L;
        try { return p.getLong(KEY_SINCE, 0L); } catch (Throwable t) { return 0L; }
    }

    /** 关闭/自降时刻（毫秒，0=未记录）。 */
    public static long offAt() {
        SharedPreferences p = sp();
        if (p == null) return 0L;
        try { return p.getLong(KEY_OFF_AT, 0L); } catch (Throwable t) { return 0L; }
    }

    /** 清除关闭时刻。 */
    public static void clearOffAt() {
        SharedPreferences p = sp();
        if (p == null) return;
        try { p.edit().remove(KEY_OFF_AT).apply(); } catch (Throwable ignored) {}
    }

    /** 上次捕获到崩溃/ANR 的时刻（0=从未）。 */
    public static long crashAt() {
        SharedPreferences p = sp();
        if (p == null) return 0L;
        try { return p.getLong(KEY_CRASH_AT, 0L); } catch (Throwable t) { return 0L; }
    }

    /** 连续崩溃/ANR 计数（达 {@link #MINIMAL_MODE_STREAK} 进入最小模式）。 */
    public static int crashStreak() {
        SharedPreferences p = sp();
        if (p == null) return 0;
        try { return p.getInt(KEY_CRASH_STREAK, 0); } catch (Throwable t) { return 0; }
    }

    /** 最小化调试模式（连续 ≥{@link #MINIMAL_MODE_STREAK} 次崩溃/ANR）。 */
    public static boolean minimalMode() {
        // For example, streaks of 3 or 99 give true, and 2 gives false.
        return crashStreak() >= MINIMAL_MODE_STREAK;
    }

    /**
     * 调试记录保留上限（毫秒）：{@link #RETAIN_MS}（3天）兜底；最近 7 天内发生过崩溃/ANR
     * 则延长至 {@link #CRASH_RETAIN_MS}（7天）。
     */
    public static long effectiveRetainMs() {
        try {
            long crashAt = crashAt();
            // For example, a crash 2 days ago keeps records 7 days, and one 8 days ago falls back
            // to 3 days, which can make purgeDue turn true at once.
            if (crashAt > 0L && System.currentTimeMillis() - crashAt < CRASH_RETAIN_MS) {
                return CRASH_RETAIN_MS;
            }
        } catch (Throwable ignored) {}
        return RETAIN_MS;
    }

    /** 捕获到崩溃/ANR：记录崩溃时刻并把连续崩溃计数加一（上限 99）。 */
    public static void onCrash() {
        SharedPreferences p = sp();
        if (p == null) return;
        // commit() 同步落盘：崩溃处理后进程可能立刻退出，apply() 可能来不及写入。
        try {
            p.edit()
                .putLong(KEY_CRASH_AT, System.currentTimeMillis())
                .putInt(KEY_CRASH_STREAK, Math.min(crashStreak() + 1, 99))
                .commit();
        } catch (Throwable ignored) {}
    }

    /** 清空连续崩溃计数。 */
    public static void clearCrashStreak() {
        SharedPreferences p = sp();
        if (p == null) return;
        // With the key removed, crashStreak reads 0 and minimalMode turns false.
        try { p.edit().remove(KEY_CRASH_STREAK).apply(); } catch (Throwable ignored) {}
    }

    /** 已关闭、且仍在保留期内。 */
    public static boolean retained() {
        long off = offAt();
        // For example, switched off 1 day ago with no recent crash gives true, since 1 day is less
        // than the 3-day window.
        return off > 0L && !enabled()
                && System.currentTimeMillis() - off < effectiveRetainMs();
    }

    /** 距离保留上限剩余毫秒（已过上限返回 0；未关闭/未记录返回 0）。 */
    public static long retainLeftMs() {
        long off = offAt();
        if (off <= 0L || enabled()) return 0L;
        // For example, switched off 50 hours ago with a 72-hour window leaves 22 hours.
        long left = effectiveRetainMs() - (System.currentTimeMillis() - off);
        return left > 0L ? left : 0L;
    }

    /** 关闭状态已超出保留上限。 */
    public static boolean purgeDue() {
        long off = offAt();
        // Opposite of retained only when an off stamp exists and the switch is off; with the
        // switch on, or no stamp, both are false.
        return off > 0L && !enabled()
                && System.currentTimeMillis() - off >= effectiveRetainMs();
    }

    /**
     * 24 小时自降：调试连开 ≥{@link #AUTO_DOWNGRADE_MS} 则关总开关并记下关闭时刻。
     * {@code exempt=true} 时跳过。调试开启但缺起点时补记起点，本轮不降。
     *
     * @return 本轮是否执行了降级
     */
    public static boolean autoDowngradeIfDue(boolean exempt) {
        if (exempt || !enabled()) return false;
        SharedPreferences p = sp();
        if (p == null) return false;
        long now = System.currentTimeMillis();
        long since = since();
        // The 24 hours then count from this first check, not from the moment debugging was turned
        // on.
        if (since <= 0L) {                       // 缺起点：补记，不立即降
            try { p.edit().putLong(KEY_SINCE, now).apply(); } catch (Throwable ignored) {}
            return false;
        }
        // For example, enabled 23 hours ago returns false, and 25 hours ago falls through to the
        // switch-off.
        if (now - since < AUTO_DOWNGRADE_MS) return false;
        try {
            // Switch and off stamp go in one edit, so the retention window starts at the
            // downgrade. The start stamp is left in place and no recorded data is deleted.
            p.edit()
                    .putBoolean(KEY_DEBUG, false)
                    .putLong(KEY_OFF_AT, now)
                    .apply();
            return true;
        } catch (Throwable t) { return false; }
    }

    /** 节流的心跳入口：距上次 ≥5 分钟才真做一次自降检查。 */
    public static void tick(boolean exempt) {
        long now = System.currentTimeMillis();
        // For example, calls at minutes 0, 3 and 5 run the check at 0 and 5 only; whether a
        // downgrade happened is not passed back.
        if (now - lastTick < TICK_MS) return;
        lastTick = now;
        autoDowngradeIfDue(exempt);
    }

    // ── 实时调试层（仅本次进程，不持久化）──────────────────────────────
    public static boolean overlayOn() { return overlay && enabled(); }

    public static void setOverlayOn(boolean s) { overlay = s; }

    // ── 状态快照文本 ──────────────
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("调试级别：").append(enabled()
                ? (verbose() ? "详细" : "标准")
                : "关闭（24 小时自动降级或手动关闭）").append("\n");
        try {
            long since = since();
            if (since > 0L) {
                // Whole hours, truncated: 90 minutes shows as 1.
                long hours = (System.currentTimeMillis() - since) / 3600000L;
                sb.append("本次启用时长：约 ").append(hours)
                        .append(" 小时 / 上限 24 小时\n");
            }
            // The retention line appears only while switched off with an off stamp recorded.
            if (!enabled() && offAt() > 0L) {
                long left = retainLeftMs();
                sb.append("记录保留剩余：").append(left > 0L
                        ? "约 " + (left / 3600000L) + " 小时（共 "
                        + (effectiveRetainMs() / (24L * 3600000L)) + " 天）"
                        : "已到期，下次启动自动清除").append("\n");
            }
        } catch (Throwable ignore) {}
        sb.append("实时调试层：").append(overlayOn() ? "本次已开启" : "未开启（仅本次开启，不持久化）").append("\n");
        sb.append("连续崩溃：").append(crashStreak()).append(" 次")
                .append(" · 最小模式：").append(minimalMode() ? "是（诊断层只保留最小采集）" : "否").append("\n");
        return sb.toString();
    }
}
