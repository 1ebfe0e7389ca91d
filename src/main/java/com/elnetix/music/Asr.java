/*
 * Sends recorded PCM audio to an online short-speech recognition service and returns the
 * recognized text on the main thread. recognize reads the key and secret from the "cfg"
 * preferences, then on a new thread gets an access token through getToken, posts a JSON body
 * carrying the Base64 audio, and pulls result[0] out with a minimal string scanner. The token and
 * its fetch time live in static fields shared by all calls, so one token is reused until it is 20
 * days old. Both HTTP helpers read the error stream on failing status codes so the server's error
 * text can still be parsed.
 */
package com.elnetix.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在线语音识别（百度 短语音）。使用用户填写的 API Key + Secret Key 获取 token，
 * token 缓存复用。
 */
final class Asr {

    private Asr() {}

    /**
     * Receives the outcome of recognize: a missing key or secret calls onError at once on the
     * caller's thread, otherwise exactly one method runs later on the main thread.
     */
    interface Cb {
        void onResult(String text);
        void onError(String err);
    }

    /**
     * Bound to the main looper so callbacks leave the worker thread before touching the caller.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int DEV_PID = 1537;
    private static final String CUID = "niuniu-music";

    /**
     * Cached access token, null until the first successful getToken; tokenAt holds its fetch time
     * in epoch milliseconds.
     */
    private static String token;
    private static long tokenAt;

    static boolean configured(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        return VoiceStatus.configured(p.getString("baidu_key", ""), p.getString("baidu_secret", ""));
    }

    /**
     * pcm must be raw mono samples at the given rate, since the body fixes channel to 1 and sends
     * pcm.length as len; values are trimmed, so whitespace-only settings count as missing.
     */
    static void recognize(final Context ctx, final byte[] pcm, final int rate, final Cb cb) {
        SharedPreferences p = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE);
        final String key = p.getString("baidu_key", "").trim();
        final String secret = p.getString("baidu_secret", "").trim();
        if (key.length() == 0 || secret.length() == 0) {
            cb.onError("还没填语音识别的 Key（设置 → 在线语音识别）");
            return;
        }
        // Token fetch and upload do network I/O, which Android forbids on the main thread, so both
        // run on a fresh thread.
        new Thread(new Runnable() { public void run() {
            String res = null, err = null;
            try {
                String tk = getToken(key, secret);
                // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string; for
                // example 32000 bytes of audio give len 32000 and a 42668-character speech value.
                String body = "{\"format\":\"pcm\",\"rate\":" + rate + ",\"channel\":1,"
                        + "\"cuid\":\"" + CUID + "\",\"token\":\"" + tk + "\","
                        + "\"dev_pid\":" + DEV_PID + ",\"len\":" + pcm.length + ","
                        + "\"speech\":\"" + Base64.encodeToString(pcm,
                        Base64.NO_WRAP) + "\"}";
                String resp = post("https://vop.baidu.com/server_api", "application/json; charset=utf-8",
                        body.getBytes("UTF-8"));
                res = parseResult(resp);
                // An empty result is treated as a failure, and the server's err_msg, when present,
                // is appended to the message.
                if (res == null || res.length() == 0) {
                    // 把服务端返回的报错信息带出来
                    String em = field(resp, "err_msg");
                    err = "没听清/识别失败" + (em == null ? "" : "：" + em);
                }
            } catch (Throwable t) { err = "识别出错：" + t.getMessage(); }
            final String fres = res, ferr = err;
            MAIN.post(new Runnable() { public void run() {
                // When there is neither a result nor an error text, a generic retry prompt is
                // sent.
                if (fres != null && fres.length() > 0) cb.onResult(fres);
                else cb.onError(ferr == null ? "没听清，请再说一次" : ferr);
            }});
        }}).start();
    }

    private static String getToken(String key, String secret) throws Exception {
        long now = System.currentTimeMillis();
        // 1000*60*60*24*20 is 1,728,000,000 ms, so a cached token is returned until 20 days after
        // it was fetched.
        if (token != null && now - tokenAt < 1000L * 60 * 60 * 24 * 20) return token; // 20天内复用
        String url = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials"
                + "&client_id=" + key + "&client_secret=" + secret;
        String js = get(url);
        String tk = field(js, "access_token");
        // On a missing token the message prefers error_description, then error, then a generic
        // hint, and the exception reaches recognize's catch.
        if (tk == null || tk.length() == 0) {
            String e = field(js, "error_description");
            if (e == null) e = field(js, "error");
            throw new Exception(e == null ? "获取 token 失败（检查 Key/Secret）" : e);
        }
        // The cache is written only after a non-empty token was parsed, so a failed fetch leaves
        // the previous token in place.
        token = tk; tokenAt = now;
        return token;
    }

    // ---------- HTTP 小工具 ----------
    private static String get(String u) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(12000); c.setReadTimeout(15000);
            c.setRequestMethod("GET");
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            int code = c.getResponseCode();
            // Status 200–399 reads the normal stream; other codes use getErrorStream, because
            // getInputStream would throw and lose the error body.
            return readAll(code >= 200 && code < 400 ? c.getInputStream() : c.getErrorStream());
        } finally { if (c != null) c.disconnect(); }
    }

    private static String post(String u, String ct, byte[] body) throws Exception {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(12000); c.setReadTimeout(20000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", ct);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            // Fixed-length mode sends a Content-Length and streams the body without buffering
            // another copy.
            c.setFixedLengthStreamingMode(body.length);
            OutputStream os = c.getOutputStream();
            os.write(body); os.flush(); os.close();
            int code = c.getResponseCode();
            return readAll(code >= 200 && code < 400 ? c.getInputStream() : c.getErrorStream());
        } finally { if (c != null) c.disconnect(); }
    }

    private static String readAll(InputStream is) throws Exception {
        // getErrorStream can return null when there is no body, which is mapped to an empty
        // string.
        if (is == null) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder(); String l;
        while ((l = r.readLine()) != null) sb.append(l);
        r.close();
        return sb.toString();
    }

    /** {"err_no":0,"result":["你好。"], ...} 取 result[0] */
    private static String parseResult(String json) {
        if (json == null) return null;
        int i = json.indexOf("\"result\"");
        if (i < 0) return null;
        // Takes the first quoted string after the first '[' that follows "result"; for
        // {"result":["你好。"]} it returns 你好。 after trimming.
        int lb = json.indexOf('[', i), q1 = json.indexOf('"', lb);
        if (lb < 0 || q1 < 0) return null;
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        return json.substring(q1 + 1, q2).trim();
    }

    /** 极简取字段：找 "key": "value" */
    private static String field(String json, String key) {
        if (json == null) return null;
        String k = "\"" + key + "\"";
        int i = json.indexOf(k);
        if (i < 0) return null;
        int colon = json.indexOf(':', i + k.length());
        if (colon < 0) return null;
        // Returns the text between the next two quotes after the colon, so only string values come
        // back as-is.
        int q1 = json.indexOf('"', colon);
        if (q1 < 0) return null;
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        return json.substring(q1 + 1, q2);
    }
}
