/*
 * Provides search, URL resolution and a loopback streaming proxy over four built-in sources and
 * "custom:" script sources. search fans out to searchOne on one thread per source and interleaves
 * the results. resolve tries a script, then the built-in API, then a script fallback, then a
 * search-and-rank match for songs that carry only a title and artist. Bilibili CDN URLs meant for
 * playback are registered in the static streams map and rewritten to the local server, which serve
 * answers by key. lastFail is one static string for all threads and holds whatever reason was
 * written last.
 */
package com.elnetix.music;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 音源门面：搜索、取链、换源排序、下载直链与本地代理流。
 * 内置源 netease/qq/kugou/bili，"custom:<url>" 走 ScriptSource。
 * 需带 Referer 的流（B站）经 127.0.0.1 代理：GET /s/<key> 按同一 Range 取上游，
 * 边转发边写入 BeatTrack.openSink，供节拍分析读同一份缓存。
 */
public final class SourceApi {
    private SourceApi() {}

    /** "all" 合并的内置源，按此顺序交错。 */
    static final String[] ALL = { "netease", "qq", "kugou", "bili" };

    // 最近一次取链失败原因；所有线程共用一份
    private static volatile String lastFail = "";

    /**
     * A null reason becomes "", so lastFail is never null and resolve can call lastFail.length()
     * without a check.
     */
    public static void note(String reason) { lastFail = reason == null ? "" : reason; }
    public static String lastFailReason() { return lastFail; }

    /**
     * The prefix "custom:" is 7 characters long, which is why searchOne strips it with
     * substring(7).
     */
    public static boolean isCustom(String source) { return source != null && source.startsWith("custom:"); }

    // ---------- 搜索 ----------

    /** 单个源搜第一页；失败抛出。 */
    public static List<Song> searchOne(String kw, String source) throws Exception {
        if ("netease".equals(source)) return NeteaseSource.search(kw, 0);
        if ("qq".equals(source)) return QqSource.search(kw, 0);
        if ("kugou".equals(source)) return KugouSource.search(kw, 0);
        if ("bili".equals(source)) return BiliSource.search(kw, 0);
        // The text after "custom:" is handed to ScriptSource as the identifier of the script to
        // search with.
        if (isCustom(source)) return ScriptSource.get().searchSongs(kw, 0, source.substring(7));
        throw new Exception("未知音源：" + source);
    }

    /** "all" 并行搜四个内置源，逐条交错合并并按 key 去重；全部失败才抛出。其它值同 searchOne。 */
    public static List<Song> search(String kw, String source) throws Exception {
        if (!"all".equals(source)) return searchOne(kw, source);
        // got is pre-filled with one null per source, so each thread can set() its own index. A
        // slot that is still null after the joins means that source failed or has not finished.
        final List<List<Song>> got = new ArrayList<>();
        // Each thread writes only its own index, so no two threads touch the same slot.
        final Exception[] err = new Exception[ALL.length];
        Thread[] ts = new Thread[ALL.length];
        for (int i = 0; i < ALL.length; i++) {
            got.add(null);
            final int idx = i;
            ts[i] = new Thread(new Runnable() { public void run() {
                try { List<Song> r = searchOne(kw, ALL[idx]); synchronized (got) { got.set(idx, r); } }
                catch (Exception e) { err[idx] = e; }
            } }, "search-" + ALL[i]);
            ts[i].start();
        }
        // The deadline is shared, so each join waits only for the time that remains and the total
        // wait is about 20 s, not 20 s per source. Math.max(1, …) is needed because join(0) would
        // wait forever.
        long deadline = System.currentTimeMillis() + 20000;
        for (Thread t : ts) t.join(Math.max(1, deadline - System.currentTimeMillis()));
        List<Song> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean any = false;
        // The lock matches the one the threads use for got.set, so a thread that finishes after
        // the deadline cannot change a slot in the middle of the merge; its result is simply left
        // out.
        synchronized (got) {
            for (List<Song> r : got) any |= r != null;
            // This is a round-robin merge by position k across the sources in ALL order. Example:
            // netease [A,B], qq [C], kugou null, bili [D,E,F] gives A,C,D,B,E,F. For duplicate
            // keys the first occurrence is kept.
            for (int k = 0; ; k++) {
                boolean more = false;
                for (List<Song> r : got) {
                    if (r == null || k >= r.size()) continue;
                    more = true;
                    Song s = r.get(k);
                    if (s != null && seen.add(s.key())) out.add(s);
                }
                if (!more) break;
            }
        }
        // An empty list still counts as success. Only when no source returned a list is the first
        // recorded error, in ALL order, rethrown. If no error was recorded either, every source is
        // still running past the deadline.
        if (!any) {
            for (Exception e : err) if (e != null) throw e;
            throw new Exception("搜索超时");
        }
        return out;
    }

    // ---------- 换源排序 ----------

    /**
     * 按与 target 的相似度排序（标题相同 > 标题互含（如带 Live/伴奏 的版本），歌手相符加分），同分保持原顺序；
     * 去掉 sid 为 excludeSid 的项，max > 0 时截取前 max 条。
     * mode 1：只留标题相符的（同名不同歌不混进来）；其它值保留全部。
     */
    public static List<Song> rankMatches(Song target, List<Song> list, int max, String excludeSid, int mode) {
        final List<Song> out = new ArrayList<>();
        if (list == null) return out;
        // The map is keyed by instance identity, so two Song objects that are equal() still keep
        // their own scores.
        final Map<Song, Integer> score = new java.util.IdentityHashMap<>();
        String tt = plain(target == null ? "" : target.title);
        for (Song s : list) {
            if (s == null || (excludeSid != null && excludeSid.equals(s.sid))) continue;
            String st = plain(s.title);
            // The title scores 4 for an exact match after plain(), 2 if one title contains the
            // other, and 0 otherwise or if either is empty. Example: target "Yesterday" by "The
            // Beatles" and candidate "Yesterday (Live)" by the same band gives 2 + 2 = 4. The same
            // title by another artist also gives 4.
            int sc = tt.length() == 0 || st.length() == 0 ? 0
                    : tt.equals(st) ? 4 : (tt.contains(st) || st.contains(tt)) ? 2 : 0;
            // The mode-1 filter runs before the artist bonus, so a matching artist alone cannot
            // admit a song whose title differs.
            if (mode == 1 && sc == 0) continue;
            if (target != null && artistMatch(target.artist, s.artist)) sc += 2;
            score.put(s, sc);
            out.add(s);
        }
        // Collections.sort is stable, which keeps the input order on equal scores. Scores stay
        // between 0 and 6, so subtraction cannot overflow.
        Collections.sort(out, new Comparator<Song>() {
            public int compare(Song a, Song b) { return score.get(b) - score.get(a); }
        });
        // The subList is copied so the caller gets its own list rather than a view backed by out.
        return max > 0 && out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    // 只留小写字母数字（括号里的 Live/伴奏 等保留，使原版排在前面）
    private static String plain(String s) {
        // Character.isLetterOrDigit also accepts CJK characters, so Chinese titles survive.
        // Example: "Hello, World (Live)" becomes "helloworldlive".
        if (s == null) return "";
        String t = s.toLowerCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) if (Character.isLetterOrDigit(t.charAt(i))) sb.append(t.charAt(i));
        return sb.toString();
    }

    // 任一歌手名（按 / 、 , & 分开）出现在对方歌手里即算相符
    private static boolean artistMatch(String a, String b) {
        // Artist b is compared as one whole string, while a is split into parts. Example: a "A/B"
        // and b "B & C" give the parts "a" and "b" against "bc", which contains "b", so the result
        // is true.
        String pb = plain(b);
        if (pb.length() == 0) return false;
        for (String part : (a == null ? "" : a).split("[/、,，&]")) {
            String p = plain(part);
            if (p.length() > 0 && (pb.contains(p) || p.contains(pb))) return true;
        }
        return false;
    }

    // ---------- 取链 ----------

    /** 播放用地址；B站流换成本地代理地址。失败返回 null，原因见 lastFailReason()。不缓存，Fresh 与之同为现取。 */
    public static String resolveSong(Song s) { return resolve(s, null, true); }
    /**
     * This overload behaves the same as resolveSong; both resolve from scratch with the default
     * quality.
     */
    public static String resolveSongFresh(Song s) { return resolve(s, null, true); }
    public static String resolveSongFresh(Song s, String quality) { return resolve(s, quality, true); }
    /** 下载用上游直链（不给代理地址）。 */
    public static String resolveForDownload(Song s) { return resolve(s, null, false); }

    private static String resolve(Song s, String quality, boolean forPlay) {
        if (s == null) return null;
        note("");
        // built-in means the source is one of ALL. Script songs ("custom:…") and songs from
        // playlist text are not built-in.
        boolean builtin = java.util.Arrays.asList(ALL).contains(s.source);
        String u = null;
        // 自定义歌曲（或绑定了脚本的内置歌曲）先走脚本；内置源失败再让脚本兜底
        if (!builtin || s.isCustom()) u = script(s, quality);
        if (empty(u) && builtin) u = builtinUrl(s, forPlay);
        // The script fallback for a built-in song runs only when ScriptSource reports an enabled,
        // loaded script.
        if (empty(u) && builtin && !s.isCustom() && ScriptSource.get().hasEnabledLoaded()) u = script(s, quality);
        // Only songs that are neither built-in nor custom reach title/artist matching;
        // custom-source songs never do.
        if (empty(u) && !builtin && !isCustom(s.source)) u = matched(s, forPlay);
        if (empty(u)) {
            if (lastFail.length() == 0) note((builtin ? SourceTag.builtin(s.source) : "音源脚本") + ":未取到播放地址");
            return null;
        }
        // playable leaves loopback URLs alone, so a Bilibili URL that builtinUrl already proxied
        // is not wrapped twice.
        return forPlay ? playable(u) : u;   // 脚本给出的 B站流同样走代理
    }

    private static String builtinUrl(Song s, boolean forPlay) {
        try {
            if ("netease".equals(s.source)) return NeteaseSource.url(s.sid);
            if ("qq".equals(s.source)) return QqSource.url(s.sid);
            if ("kugou".equals(s.source)) return KugouSource.url(s.sid);
            if ("bili".equals(s.source)) {
                String u = BiliSource.url(s.sid);
                // Only Bilibili needs the proxy for playback. Download requests get the upstream
                // URL and supply their own Referer.
                return forPlay && !empty(u) ? proxy(u, BiliSource.REFERER) : u;
            }
        } catch (Exception e) {
            // The exception message is recorded as the failure reason; the class's simple name is
            // used when there is no message.
            note(SourceTag.builtin(s.source) + ":" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
        return null;
    }

    /** 歌单文本、酷我等只有歌名歌手的歌：在内置源里找同名同歌手的一首取链。 */
    private static String matched(Song s, boolean forPlay) {
        try {
            // The search uses "title artist" across all sources with mode 1, so only title matches
            // are kept. The top 3 are tried in rank order, and a search that fails entirely is
            // caught below.
            for (Song m : rankMatches(s, search(s.title + " " + s.artist, "all"), 3, null, 1)) {
                String u = builtinUrl(m, forPlay);
                if (!empty(u)) return u;
            }
        } catch (Exception e) {
            note("匹配:" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
        return null;
    }

    private static String script(Song s, String quality) {
        // The budget of 15000 is opened before the script call and closed in finally, so it ends
        // even when resolveUrl throws. Any Throwable is turned into null so resolve moves on to
        // its next step.
        ScriptSource.beginResolveBudget(15000);
        try {
            return ScriptSource.get().resolveUrl(s, quality);
        } catch (Throwable t) {
            return null;
        } finally {
            ScriptSource.endResolveBudget();
        }
    }

    private static boolean empty(String s) { return s == null || s.length() == 0; }

    public static String qqLyric(String sid) throws Exception { return QqSource.lyric(sid); }

    // ---------- Referer 与代理 ----------

    /** 按来源（其次按地址的域名）给 Referer；都不认识时用地址自己的 scheme://host/。 */
    public static String refererFor(String url, String source) {
        String h = host(url);
        if ("bili".equals(source) || h.contains("bilivideo") || h.contains("bilibili") || h.contains("hdslb") || h.contains("akamaized")) return BiliSource.REFERER;
        if ("netease".equals(source) || h.contains("126.net") || h.contains("163.com")) return NeteaseSource.REFERER_NETEASE;
        if ("qq".equals(source) || h.contains("qq.com")) return QqSource.REFERER_QQ;
        if ("kugou".equals(source) || h.contains("kugou")) return KugouSource.REFERER_KUGOU;
        int p = url == null ? -1 : url.indexOf("://");
        return p < 0 ? "" : url.substring(0, p + 3) + h + "/";
    }

    private static String host(String url) {
        // Returns "" for a null or unparsable URL, so callers can run contains() on the result
        // without a null check.
        try { String h = new URL(url).getHost(); return h == null ? "" : h.toLowerCase(); } catch (Exception e) { return ""; }
    }

    /** 需 Referer 才能取的流（B站 CDN）换成本地代理地址；其它地址（封面等）原样返回。 */
    public static String playable(String url) {
        String h = host(url);
        // This host check is narrower than the one in refererFor: only bilivideo and akamaized
        // hosts are proxied.
        if (h.contains("bilivideo") || h.contains("akamaized")) return proxy(url, BiliSource.REFERER);
        return url;
    }

    /** 本地代理地址换回上游直链（下载器自带 Range 与 Referer）；不认识的代理地址给 null。 */
    public static String downloadable(String url) {
        // Non-loopback URLs, and null, come back unchanged. A loopback URL whose key is not in
        // streams gives null.
        if (url == null || !url.startsWith("http://127.0.0.1:")) return url;
        int k = url.indexOf("/s/");
        String[] up = k < 0 ? null : streams.get(keyOf(url.substring(k + 3)));
        return up == null ? null : up[0];
    }

    /**
     * The key is the first 20 hex characters of the upstream URL's MD5. The same URL always maps
     * to the same key, and registering it again overwrites the stored Referer.
     */
    private static final Map<String, String[]> streams = new ConcurrentHashMap<>();   // key → {上游地址, Referer}
    private static volatile int port;

    private static String keyOf(String path) {
        // Drops the query string, so "abc?x=1" becomes "abc"; this lets proxy URLs with appended
        // parameters still find their entry.
        int q = path.indexOf('?');
        return q >= 0 ? path.substring(0, q) : path;
    }

    private static String proxy(String url, String referer) {
        // A URL that already points at the loopback proxy is returned as is instead of being
        // registered again.
        if (url.startsWith("http://127.0.0.1:")) return url;
        int p = ensureServer();
        // If the server could not start, the port stays 0 and the original upstream URL is
        // returned.
        if (p <= 0) return url;
        String key = HttpUtils.hexMd5(url).substring(0, 20);
        streams.put(key, new String[] { url, referer });
        return "http://127.0.0.1:" + p + "/s/" + key;
    }

    private static synchronized int ensureServer() {
        if (port > 0) return port;
        try {
            final ServerSocket ss = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(new Runnable() { public void run() {
                while (true) {
                    try {
                        final Socket c = ss.accept();
                        Thread w = new Thread(new Runnable() { public void run() { serve(c); } }, "stream-proxy-conn");
                        w.setDaemon(true);
                        w.start();
                    } catch (Exception e) { return; }
                }
            } }, "stream-proxy");
            t.setDaemon(true);
            t.start();
            port = ss.getLocalPort();
        } catch (Exception e) {
            DebugLog.net("127.0.0.1", "本地代理启动失败", e);
        }
        return port;
    }

    // 一次连接只答一个 GET /s/<key>：同 Range 取上游，原样转发，同时写入 BeatTrack 流缓存
    private static void serve(Socket c) {
        HttpURLConnection conn = null;
        BeatTrack.Sink sink = null;
        try {
            c.setSoTimeout(30000);
            InputStream cin = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String first = readLine(cin), range = null, line;
            // Headers are read up to the blank line that ends them; only Range is kept, and its
            // name is matched without regard to case.
            while ((line = readLine(cin)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) range = line.substring(colon + 1).trim();
            }
            String[] parts = first == null ? new String[0] : first.split(" ");
            // parts[1] is the request path. Anything that is not "/s/<key>" gives "", which is not
            // a key in streams and leads to a 404.
            String key = parts.length > 1 && parts[1].startsWith("/s/") ? keyOf(parts[1].substring(3)) : "";
            String[] up = streams.get(key);
            if (up == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                return;
            }
            conn = (HttpURLConnection) new URL(up[0]).openConnection();
            Tls.enable(conn);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", HttpUtils.UA);
            conn.setRequestProperty("Accept", "*/*");
            // Asking for identity encoding keeps the forwarded bytes, Content-Length and byte
            // ranges in line with the raw file.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Referer", up[1]);
            if (range != null) conn.setRequestProperty("Range", range);
            int code = conn.getResponseCode();
            // The upstream status code is passed through. Example: an upstream 416 becomes
            // "HTTP/1.1 416 Error", with Content-Length 0 and no body.
            StringBuilder h = new StringBuilder("HTTP/1.1 ").append(code).append(code == 206 ? " Partial Content" : code < 400 ? " OK" : " Error").append("\r\n");
            String type = conn.getContentType();
            // When upstream sends no Content-Type, audio/mp4 is used.
            h.append("Content-Type: ").append(type == null ? "audio/mp4" : type).append("\r\n");
            String len = code < 400 ? conn.getHeaderField("Content-Length") : "0";
            if (len != null) h.append("Content-Length: ").append(len).append("\r\n");
            String cr = conn.getHeaderField("Content-Range");
            if (cr != null) h.append("Content-Range: ").append(cr).append("\r\n");
            h.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
            out.write(h.toString().getBytes("UTF-8"));
            if (code >= 400) return;
            // 上游没按 Range 回 206 时给的是整首，缓存也从头写
            sink = BeatTrack.openSink(key, code == 206 ? range : null);
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[16384];
            int n;
            // Copies until read returns -1 or 0.
            while ((n = in.read(buf)) > 0) {
                if (sink != null) sink.write(buf, 0, n);   // 先落缓存：客户端读完时文件已齐
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (Exception e) {
            // 播放器中途断开（seek）属正常，不记
        } finally {
            // Each connection handles one request ("Connection: close"), so the cache sink, the
            // upstream connection and the socket are all released here, whether the copy finished
            // or failed.
            if (sink != null) sink.close();
            if (conn != null) conn.disconnect();
            try { c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Reads one byte at a time up to LF and drops CR. Each byte becomes one char, which is enough
     * for ASCII headers. Example: "GET /s/abc HTTP/1.1\r\n" gives "GET /s/abc HTTP/1.1". null is
     * returned only at end of stream with nothing read.
     */
    private static String readLine(InputStream in) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') if (b != '\r') sb.append((char) b);
        return b < 0 && sb.length() == 0 ? null : sb.toString();
    }
}
