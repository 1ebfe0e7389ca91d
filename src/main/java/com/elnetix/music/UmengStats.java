/*
 * Starts the Umeng analytics SDK once per process, using a non-empty AppKey. tryEnable checks the
 * key, sets sTried under the class lock and submits doInit to a single daemon worker thread. It
 * then starts a daemon watcher that waits up to INIT_TIMEOUT_MS and logs either the result or the
 * timeout, so the caller never blocks. doInit runs the SDK steps in order, each in its own try
 * block so that one failing step does not stop the rest. It publishes sEnabled and sAppKey through
 * volatile fields, which enabled() and appKey() read.
 */
package com.elnetix.music;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 统计管理器（友盟+）
 *
 * AppKey 为空时不启用；否则在后台线程初始化，并由守护线程等待结果，超时只记录日志。
 */
public final class UmengStats {

    /** 上报给友盟的渠道 */
    public static final String CHANNEL = "ElnetixMusic";

    // 等待初始化完成的最长时间
    private static final long INIT_TIMEOUT_MS = 8000;

    /** 初始化用的单线程池，不在主线程执行。 */
    private static volatile ExecutorService sInitPool;

    private UmengStats() {}

    private static synchronized ExecutorService initPool() {
        // The pool is recreated if an earlier one was shut down.
        if (sInitPool == null || sInitPool.isShutdown()) {
            sInitPool = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "mm-umeng-init");
                    // A daemon thread does not keep the process alive at exit.
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return sInitPool;
    }

    private static volatile boolean sEnabled;    // 初始化是否成功
    private static volatile String  sAppKey = ""; // 初始化时使用的 AppKey
    private static volatile boolean sTried;      // 是否已调度过初始化
    private static volatile boolean sSkipLogged; // 是否已记录过未启用日志

    public static boolean enabled() { return sEnabled; }
    public static String  appKey()  { return sAppKey; }

    /**
     * 使用给定 AppKey 启用统计，只会调度一次。
     * AppKey 为空时仅记录一次日志后返回。
     */
    public static void tryEnable(Context ctx, String appKey) {
        // Fast path without the lock; the flag is checked again inside the synchronized block.
        if (sTried) return;
        String key = appKey == null ? "" : appKey.trim();
        // An empty key does not set sTried, so a later call with a real key can still enable
        // statistics.
        if (key.length() == 0) {
            if (!sSkipLogged) {
                sSkipLogged = true;
                DebugLog.event("统计", "未启用：YMAppKey 缺失 / 为空 / 远程获取失败");
            }
            return;
        }
        synchronized (UmengStats.class) {
            if (sTried) return;
            // Set before scheduling, so a failure during scheduling does not lead to another
            // attempt.
            sTried = true;
            final Context app = ctx.getApplicationContext();
            DebugTrace.stage("统计", "调度", "后台初始化");
            try {
                // 在后台线程中初始化
                final Future<?> task = initPool().submit(new Runnable() {
                    @Override public void run() { doInit(app, key); }
                });
                // 守护线程等待初始化结果，超时则放弃等待
                Thread watch = new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            // A timeout only stops this wait; the task keeps running and may set
                            // sEnabled later.
                            task.get(INIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                            DebugTrace.stage("统计", "结果",
                                    sEnabled ? "已启用" : "未就绪");
                        } catch (TimeoutException te) {
                            DebugLog.event("统计",
                                    "初始化超时（>" + INIT_TIMEOUT_MS + "ms），放弃等待，不影响启动");
                            DebugTrace.stage("统计", "结果", "超时放弃");
                        } catch (Throwable e) {
                            DebugLog.error("统计·等待", e);
                        }
                    }
                }, "mm-umeng-watch");
                watch.setDaemon(true);
                watch.start();
            } catch (Throwable t) {
                DebugLog.error("统计·调度", t);
            }
        }
    }

    private static void doInit(Context ctx, String appKey) {
        DebugTrace.Span span = DebugTrace.span("统计·友盟初始化");
        try {
            // 关闭 SDK 日志
            try { UMConfigure.setLogEnabled(false); }
            catch (Throwable t) { DebugLog.error("统计·日志开关", t); }
            // 预初始化
            try { UMConfigure.preInit(ctx, appKey, CHANNEL); }
            catch (Throwable t) { DebugLog.error("统计·预初始化", t); }
            // 提交隐私授权结果
            try { UMConfigure.submitPolicyGrantResult(ctx, true); }
            catch (Throwable t) { DebugLog.error("统计·隐私授权", t); }
            // 正式初始化
            try {
                UMConfigure.init(ctx, appKey, CHANNEL,
                        UMConfigure.DEVICE_TYPE_PHONE, "");
                // Success is taken from the SDK's own status, not merely from init returning
                // without an exception.
                sEnabled = UMConfigure.getInitStatus();
            } catch (Throwable t) {
                DebugLog.error("统计·初始化", t);
            }
            // 初始化成功后开启页面自动采集
            if (sEnabled) {
                // Automatic page collection is turned on only after init reports success.
                try { MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO); }
                catch (Throwable t) { DebugLog.error("统计·页面采集", t); }
            }
            // The key is recorded even when init did not succeed.
            sAppKey = appKey;
            DebugLog.event("统计", sEnabled
                    ? "已启用 · 渠道 " + CHANNEL
                    : "初始化未完成，已跳过页面采集");
        } catch (Throwable t) {
            DebugLog.error("统计·兜底", t);
        } finally {
            // The span always ends and records the final enabled state, including after a failure.
            span.tag("enabled", String.valueOf(sEnabled)).end();
        }
    }

    public static String channel() { return CHANNEL; }
}
