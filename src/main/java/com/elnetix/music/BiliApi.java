/*
 * Searches a video site's API for videos and resolves a video id to a direct audio-stream URL,
 * turning search rows into Song objects. Every request carries a Referer and a buvid3 cookie,
 * whose value is fetched from the fingerprint endpoint and kept in a static field until it is
 * non-empty. search maps each row through cleanTitle, normalizePic and parseDuration; audioUrl
 * first resolves the cid from the view endpoint and then picks the lowest-bandwidth DASH audio
 * track from the playurl response. JSON that cannot be parsed yields an empty list or null, while
 * exceptions from HttpUtils.get propagate to the caller.
 */
package com.elnetix.music;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BiliApi {
    public static final String REFERER = "https://www.bilibili.com/";
    private static String buvid = "";
    private static final String SPI = "https://api.bilibili.com/x/frontend/finger/spi";

    private BiliApi() {}

    /**
     * While buvid is empty each call retries the fetch; after a failure the cookie is just
     * "buvid3=" with no value.
     */
    private static String cookie() {
        if (buvid.length() == 0) {
            try {
                String raw = HttpUtils.get(SPI, 8000, REFERER);
                JSONObject data = new JSONObject(Json.stripJsonp(raw))
                        .optJSONObject("data");
                if (data != null) buvid = data.optString("b_3", "");
            } catch (Exception e) {
                buvid = "";
            }
        }
        return "buvid3=" + buvid;
    }

    public static String cleanTitle(String raw) {
        if (raw == null) return "";
        // HTML tags become spaces before entities are decoded, so the surrounding words stay
        // apart.
        String text = Json.decodeHtml(raw.replaceAll("<[^>]+>", " "));
        // Drops any bracketed segment in square, lenticular or round brackets, e.g. "【MV】Song
        // (Live)" becomes "Song" after whitespace collapsing.
        text = text.replaceAll("[【\\[（(][^】\\]）)]*[】\\]）)]", " ");
        // Removes quality and edition tokens case-insensitively wherever they appear, including
        // inside longer words.
        text = text.replaceAll(
                "(?i)(4K|8K|1080P|720P|2160P|高清|超清|修复版|完整版|无损|官方|"
                        + "首发|MV|HD|HQ|HiRes|动态歌词|歌词版|纯享|加长版|合集)",
                " ");
        text = text.replaceAll("\\s+", " ").trim();
        // Titles are capped at 60 characters and re-trimmed in case the cut lands after a space.
        if (text.length() > 60) return text.substring(0, 60).trim();
        return text;
    }

    public static List<Song> search(String keyword) throws Exception {
        return search(keyword, 0);
    }

    public static List<Song> search(String keyword, int offset)
            throws Exception {
        // Pages hold 20 rows, so offset 0–19 asks for page 1 and offset 40 asks for page 3.
        String body = Json.stripJsonp(HttpUtils.get(
                "https://api.bilibili.com/x/web-interface/search/type?search_type=video&keyword="
                        + URLEncoder.encode(keyword, "UTF-8")
                        + "&page=" + (offset / 20 + 1),
                12000, REFERER, cookie()));
        List<Song> result = new ArrayList<Song>();
        JSONObject root;
        try {
            root = new JSONObject(body);
        } catch (Exception e) {
            return result;
        }
        // Any non-zero API code, or a missing code, yields an empty list rather than an exception.
        if (root.optInt("code", -1) != 0) return result;
        JSONObject data = root.optJSONObject("data");
        if (data == null) return result;
        JSONArray rows = data.optJSONArray("result");
        if (rows == null) return result;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i);
            if (item == null) continue;
            String bvid = item.optString("bvid", "");
            // Rows without a bvid, or whose cleaned title is empty, are skipped so every Song has
            // an id and a title.
            if (bvid.length() == 0) continue;
            Song song = new Song();
            song.sid = bvid;
            song.source = "bili";
            song.title = cleanTitle(item.optString("title", ""));
            if (song.title.length() == 0) continue;
            song.artist = Json.decodeHtml(item.optString("author", ""));
            // A fixed placeholder artist is used when the author field is empty.
            if (song.artist.length() == 0) song.artist = "B站";
            song.coverUrl = normalizePic(item.optString("pic", ""));
            song.durationMs = parseDuration(item.optString("duration", ""));
            result.add(song);
        }
        return result;
    }

    /**
     * 先取视频 cid，再从 pc 端 dash.audio 里挑码率最低的音轨（带宽大于 0 的优先）。
     */
    public static String audioUrl(String bvid) throws Exception {
        long cid = 0;
        String view = HttpUtils.get(
                "https://api.bilibili.com/x/web-interface/view?bvid="
                        + URLEncoder.encode(bvid, "UTF-8"),
                12000, REFERER, cookie());
        try {
            JSONObject vdata = new JSONObject(Json.stripJsonp(view))
                    .optJSONObject("data");
            if (vdata != null) cid = vdata.optLong("cid", 0);
        } catch (Exception ignored) {
        }
        // Without a positive cid the playurl request cannot be built, so null is returned.
        if (cid <= 0) return null;
        String body = HttpUtils.get(
                "https://api.bilibili.com/x/player/playurl?bvid="
                        + URLEncoder.encode(bvid, "UTF-8")
                        + "&cid=" + cid + "&fnval=16&fnver=0&fourk=1&platform=pc",
                12000, REFERER, cookie());
        JSONObject root;
        try {
            root = new JSONObject(Json.stripJsonp(body));
        } catch (Exception e) {
            return null;
        }
        JSONObject data = root.optJSONObject("data");
        if (data == null) return null;
        JSONObject dash = data.optJSONObject("dash");
        if (dash == null) return null;
        JSONArray audios = dash.optJSONArray("audio");
        if (audios == null || audios.length() == 0) return null;
        // The first track with a URL is kept as a fallback; any later track with positive
        // bandwidth below bestRate replaces it. Bandwidths [0, 132000, 67000] end with the 67000
        // track, and all-zero bandwidths keep the first one.
        JSONObject best = null;
        long bestRate = Long.MAX_VALUE;
        for (int i = 0; i < audios.length(); i++) {
            JSONObject a = audios.optJSONObject(i);
            if (a == null) continue;
            long rate = a.optLong("bandwidth", 0);
            String u = a.optString("baseUrl", "");
            if (u.length() == 0) continue;
            if (best == null || (rate > 0 && rate < bestRate)) {
                // 无带宽信息的音轨只作占位，不参与码率比较
                if (rate > 0) bestRate = rate;
                best = a;
            }
        }
        if (best == null) return null;
        String u = best.optString("baseUrl", "");
        return u.length() == 0 ? null : u;
    }

    private static String normalizePic(String raw) {
        if (raw == null) return "";
        // Protocol-relative URLs get an http: prefix, full http(s) URLs pass through
        // SourceApi.playable, and anything else becomes empty.
        if (raw.startsWith("//")) return "http:" + raw;
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            return SourceApi.playable(raw);
        }
        return "";
    }

    /**
     * Accepts "m:ss", "h:mm:ss" or plain seconds: "3:25" gives 205000 ms, "1:02:03" gives 3723000
     * ms, and empty or malformed input gives 0.
     */
    private static long parseDuration(String raw) {
        if (raw == null) return 0;
        String value = raw.trim();
        try {
            String[] parts = value.split(":");
            long seconds = 0;
            if (parts.length == 2) {
                seconds = Long.parseLong(parts[0]) * 60
                        + Long.parseLong(parts[1]);
            } else if (parts.length == 3) {
                seconds = Long.parseLong(parts[0]) * 3600
                        + Long.parseLong(parts[1]) * 60
                        + Long.parseLong(parts[2]);
            } else {
                seconds = Long.parseLong(value);
            }
            return seconds * 1000;
        } catch (Exception e) {
            return 0;
        }
    }
}
