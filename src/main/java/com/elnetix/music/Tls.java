/*
 * On devices below API 21, replaces an HTTPS connection's socket factory with one from a lazily
 * created, shared TLSv1.2 SSLContext. Other connections are left alone; the call only matters
 * before the connection opens.
 */
package com.elnetix.music;

import android.os.Build;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * 在 API 21 以下的系统上为 HTTPS 连接使用 TLSv1.2 的 SSLContext。
 */
public final class Tls {
    private static SSLContext ctx;
    private Tls() {}
    private static synchronized SSLContext context() throws Exception {
        if (ctx == null) {
            ctx = SSLContext.getInstance("TLSv1.2");
            // Null arguments select the default key managers, trust managers and random source.
            ctx.init(null, null, null);
        }
        return ctx;
    }
    /** 非 HTTPS 连接或 API 21 及以上时不做处理。 */
    public static void enable(HttpURLConnection conn) {
        if (!(conn instanceof HttpsURLConnection)) return;
        if (Build.VERSION.SDK_INT >= 21) return;
        // On failure the exception is swallowed and the connection keeps its default factory.
        try { ((HttpsURLConnection) conn).setSSLSocketFactory(context().getSocketFactory()); } catch (Throwable ignored) {}
    }
}
