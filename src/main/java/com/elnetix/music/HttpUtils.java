/*
 * Blocking HTTP helpers that return a response body as UTF-8 text, as raw bytes, or as a redirect
 * target. Every GET goes through open, which sets timeouts, a browser-style User-Agent, Accept
 * headers and an optional Referer and Cookie; post builds its connection the same way inline.
 * Bodies pass through unzip, and text bodies also pass through stripBom. Failures are logged
 * through DebugLog.net and rethrown, and every connection is disconnected in a finally block. The
 * class holds no mutable state.
 */
package com.elnetix.music;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public final class HttpUtils {
    /**
     * Sent as the User-Agent header on every request, by both open and post.
     */
    public static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    private HttpUtils() {
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the UTF-8 bytes. Null input or any digest
     * failure yields "" instead of throwing.
     */
    public static String hexMd5(String input) {
        if (input == null) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (int i = 0; i < digest.length; i++) {
                int v = digest[i] & 0xff;
                // toHexString drops leading zeros, so padding keeps every byte at two characters;
                // for example 0x0a becomes "0a" rather than "a".
                if (v < 16) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String get(String url, int timeoutMs) throws Exception {
        return get(url, timeoutMs, null, null);
    }

    public static String get(String url, int timeoutMs, String referer) throws Exception {
        return get(url, timeoutMs, referer, null);
    }

    /**
     * Follows redirects. Status 200..399 reads the normal stream, and any other status reads the
     * error stream, so an error page body is returned as text rather than thrown. Only connection
     * or read failures throw.
     */
    public static String get(String url, int timeoutMs, String referer, String cookie) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = open(url, timeoutMs, true, referer, cookie);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 400) DebugLog.net(url, "HTTP " + code, null);
            InputStream raw = (code >= 200 && code < 400)
                    ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream can return null when the server sent no body, so that case yields an
            // empty string.
            if (raw == null) return "";
            InputStream in = unzip(conn, raw);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators; each line gets its '\n' back, so a `//` comment
            // in config.js ends at its line.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
            return stripBom(sb.toString());
        } catch (Exception e) {
            DebugLog.net(url, "请求失败", e);
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Percent-encodes as UTF-8 and replaces URLEncoder's form-style "+" for spaces with "%20", so
     * "a b" becomes "a%20b". Null gives "", and an encoding failure returns the input unchanged.
     */
    public static String encode(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Sends body as a form-encoded POST and reads the reply like get: error stream on other
     * statuses, BOM stripped, but lines joined without newlines. A null body sends zero bytes.
     */
    public static String post(String url, String body, int timeoutMs, String referer) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            Tls.enable(conn);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("POST");
            conn.setInstanceFollowRedirects(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", UA);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (referer != null) conn.setRequestProperty("Referer", referer);
            byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
            // Content-Length comes from the UTF-8 byte count, not the character count, and the
            // body is streamed without buffering; writing any other number of bytes than b.length
            // would fail.
            conn.setFixedLengthStreamingMode(b.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(b);
            } finally {
                // Closing the stream completes the request body before getResponseCode reads the
                // reply.
                os.close();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 400) DebugLog.net(url, "HTTP " + code, null);
            InputStream raw = (code >= 200 && code < 400)
                    ? conn.getInputStream() : conn.getErrorStream();
            if (raw == null) return "";
            InputStream in = unzip(conn, raw);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return stripBom(sb.toString());
        } catch (Exception e) {
            DebugLog.net(url, "POST 请求失败", e);
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Wraps the stream in a decompressor when Content-Encoding contains gzip or deflate, matched
     * case-insensitively as a substring; otherwise the stream is returned unchanged.
     * GZIPInputStream reads its header in the constructor, and if that throws, the raw stream is
     * returned instead.
     */
    private static InputStream unzip(HttpURLConnection conn, InputStream in) {
        String enc = conn.getContentEncoding();
        if (enc == null || enc.length() == 0) return in;
        enc = enc.toLowerCase();
        try {
            if (enc.indexOf("gzip") >= 0) return new GZIPInputStream(in);
            if (enc.indexOf("deflate") >= 0) return new InflaterInputStream(in);
        } catch (Exception ignored) {
        }
        return in;
    }

    /**
     * Resolves one redirect hop without following it. A 3xx returns the Location header, which may
     * be null or relative; 200 returns the original url; any other status is logged and returns
     * null.
     */
    public static String redirectTo(String url, int timeoutMs, String referer) throws Exception {
        HttpURLConnection conn = null;
        try {
            // Passing false for followRedirect is what lets a 3xx status reach getResponseCode
            // here.
            conn = open(url, timeoutMs, false, referer, null);
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                return conn.getHeaderField("Location");
            }
            if (code == 200) return url;
            DebugLog.net(url, "跳转请求 HTTP " + code, null);
            return null;
        } catch (Exception e) {
            DebugLog.net(url, "跳转请求失败", e);
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the whole body into memory through an 8 KB buffer. Unlike get, it always reads
     * getInputStream, so for an error status that call throws, and the exception is logged and
     * rethrown.
     */
    public static byte[] getBytes(String url, int timeoutMs) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = open(url, timeoutMs, true, null, null);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 400) DebugLog.net(url, "HTTP " + code, null);
            InputStream in = unzip(conn, conn.getInputStream());
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bout.write(buf, 0, n);
            in.close();
            return bout.toByteArray();
        } catch (Exception e) {
            DebugLog.net(url, "下载失败", e);
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Removes a leading U+FEFF byte order mark, which InputStreamReader keeps as a character when
     * decoding UTF-8. Null and "" pass through unchanged.
     */
    static String stripBom(String s) {
        if (s != null && s.length() != 0 && s.charAt(0) == 0xFEFF) {
            return s.substring(1);
        }
        return s;
    }

    /**
     * Builds an unconnected GET; the request is sent only when the caller calls getResponseCode.
     */
    private static HttpURLConnection open(String url, int timeoutMs, boolean followRedirect,
                                          String referer, String cookie) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        Tls.enable(conn);
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(followRedirect);
        conn.setRequestProperty("User-Agent", UA);
        conn.setRequestProperty("Accept", "*/*");
        // Asks for uncompressed bodies, while unzip still handles servers that compress anyway.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
        if (referer != null) conn.setRequestProperty("Referer", referer);
        if (cookie != null && cookie.length() > 0) conn.setRequestProperty("Cookie", cookie);
        return conn;
    }
}
