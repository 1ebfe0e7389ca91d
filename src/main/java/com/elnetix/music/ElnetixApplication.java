/*
 * Sets up process-wide debug logging and startup state before any component runs: the log hook is
 * installed in attachBaseContext and again in onCreate, and the remaining init steps then run once
 * in a fixed order.
 */
package com.elnetix.music;

import android.app.Application;
import android.content.Context;

/**
 * 应用进程级入口。
 *
 * 在任何 Activity / Service 创建前安装调试日志钩子，并完成启动期的初始化。
 */
public class ElnetixApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // 尽早安装日志钩子，覆盖 onCreate 之前的阶段
        try { DebugLog.install(base); } catch (Throwable ignored) { }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All steps share one try block, so a throw from any step skips every step after it while
        // the process keeps running.
        try {
            DebugLog.install(this);
            LyricMemory.init(this);
            // 上次会话崩溃时自动降级调试配置
            DebugConfig.autoDowngradeIfDue(DebugLog.hadCrashThisSession());
            DebugLog.purgeIfExpired();   // 清理过期日志
            DebugLog.sessionStart();
            DebugLog.event("启动", "进程启动 · app=" + this.getClass().getName());
            // This has its own try, so a watchdog failure does not stop strict mode from being
            // installed.
            try { AnrWatchdog.start(); } catch (Throwable ignored) { }
            Diag.installStrictMode();
        } catch (Throwable ignored) {
            // 启动期的初始化失败不影响进程继续运行
        }
    }
}
