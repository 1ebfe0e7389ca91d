package com.elnetix.music;

import android.content.Context;

/**
 * 旧崩溃记录入口的兼容壳，全部委托给 {@link DebugLog}。
 *
 * <p>新代码请直接使用 {@link DebugLog}。
 */
@Deprecated
public final class CrashLog {

    private CrashLog() {
    }

    /** 委托给 {@link DebugLog#install}。 */
    public static void install(Context ctx) {
        DebugLog.install(ctx);
    }

    /** 记录异常，委托给 {@link DebugLog#error}。 */
    public static void record(Context ctx, String tag, Throwable t) {
        // Every entry calls install with the given context before delegating, so callers need no
        // separate install call.
        DebugLog.install(ctx);
        DebugLog.error(tag, t);
    }

    /** 读取上次崩溃日志，委托给 {@link DebugLog#lastCrash}。 */
    public static String read(Context ctx) {
        DebugLog.install(ctx);
        return DebugLog.lastCrash();
    }

    /** 清除崩溃记录，委托给 {@link DebugLog#clearLastCrash}。 */
    public static void clear(Context ctx) {
        DebugLog.install(ctx);
        DebugLog.clearLastCrash();
    }
}
