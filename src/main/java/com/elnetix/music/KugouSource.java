/*
 * Searches a song catalogue over HTTP and resolves a playable stream URL for a track hash through
 * a second JSON service. search converts an item offset into a 20-per-page page number and parses
 * the rows under data.info into Song objects keyed by hash. url sends that hash to the resolver
 * and returns the first item's stream URL. Both parsers tolerate bad input: malformed bodies yield
 * empty lists or null, blank names get placeholder text, and a missing id falls back to a
 * "title|artist" sid.
 */
package com.elnetix.music;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class KugouSource {
    static final String REFERER_KUGOU = "http://www.kugou.com/";
    private static final String REFERER_KFJIE = "https://api.kfjie.me/";
    private static final String SERVER = "kugou";
    private static final String KFJIE = "https://api.kfjie.me/music";

    private KugouSource() {}

    static List<Song> search(String keyword, int offset) throws Exception {
        // Offsets 0–19 map to page 1, 20 to page 2 and 45 to page 3, so an offset inside a page
        // restarts at that page's first item.
        int page = offset / 20 + 1;
        String url = "http://mobilecdn.kugou.com/api/v3/search/song?format=json&keyword="
                + HttpUtils.encode(keyword) + "&page=" + page + "&pagesize=20&showtype=1";
        String body = HttpUtils.get(url, 12000, REFERER_KUGOU);
        return parseOfficial(body);
    }

    private static List<Song> parseOfficial(String body) {
        List<Song> out = new ArrayList<Song>();
        if (body == null || body.length() == 0) return out;
        try {
            JSONObject root = new JSONObject(body);
            JSONObject data = root.optJSONObject("data");
            if (data == null) return out;
            JSONArray info = data.optJSONArray("info");
            if (info == null) return out;
            for (int i = 0; i < info.length(); i++) {
                JSONObject row = info.optJSONObject(i);
                if (row == null) continue;
                String hash = row.optString("hash", "");
                String title = row.optString("songname", "");
                // When songname is empty, the row's filename serves as the title.
                if (title.length() == 0) title = row.optString("filename", "");
                String artist = row.optString("singername", "");
                Song s = new Song();
                s.source = SERVER;
                s.title = Json.decodeHtml(title.length() != 0 ? title : "未知歌曲");
                s.artist = Json.decodeHtml(artist.length() != 0 ? artist : "未知歌手");
                // Without a hash, the sid is built from the decoded title and artist, so two such
                // rows with equal names share a sid.
                s.sid = hash.length() > 0 ? hash : s.title + "|" + s.artist;
                // 酷狗 search 自带 duration（秒）⇒ 直接进 durationMs。
                long durSec = row.optLong("duration", 0);
                if (durSec > 0) s.durationMs = durSec * 1000L;
                String album = row.optString("album_name", "");
                if (album.length() > 0) s.album = Json.decodeHtml(album);
                out.add(s);
            }
        } catch (Exception ignored) {}
        return out;
    }

    static String url(String hash) throws Exception {
        String body = HttpUtils.get(KFJIE + "?server=" + SERVER + "&type=song&id="
                + HttpUtils.encode(hash), 15000, REFERER_KFJIE);
        List<Song> arr = parseItems(body);
        // Only the first item is used. If it is missing or has an empty url, the result is null.
        if (arr.isEmpty()) return null;
        String u = arr.get(0).streamUrl;
        return u == null || u.length() == 0 ? null : u;
    }

    private static List<Song> parseItems(String body) {
        List<Song> out = new ArrayList<Song>();
        if (body == null || body.length() == 0) return out;
        JSONArray arr;
        try {
            arr = new JSONArray(body);
        } catch (Exception ignored) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            String title = it.optString("title", "");
            if (title.length() == 0) title = it.optString("name", "");
            String artist = it.optString("author", "");
            if (artist.length() == 0) artist = it.optString("artist", "");
            String url = it.optString("url", "");
            Song s = new Song();
            s.source = SERVER;
            s.title = Json.decodeHtml(title.length() != 0 ? title : "未知歌曲");
            s.artist = Json.decodeHtml(artist.length() != 0 ? artist : "未知歌手");
            s.streamUrl = url.length() == 0 ? null : url;
            // The sid comes from the stream URL's id parameter; an empty result falls back to
            // title|artist below.
            s.sid = sidFromUrl(url);
            if (s.sid.length() == 0) s.sid = s.title + "|" + s.artist;
            out.add(s);
        }
        return out;
    }

    private static String sidFromUrl(String url) {
        if (url == null) return "";
        int p = url.indexOf("id=");
        if (p < 0) return "";
        int start = p + 3;
        // end is either -1 or at least 3 here. With no '&', the value runs to the end of the URL,
        // so "x?id=a%20b&t=1" yields "a%20b", decoded to "a b".
        int end = url.indexOf('&', start);
        String sid = end > 0 ? url.substring(start, end) : url.substring(start);
        // A malformed percent escape makes decoding fail, and the raw text is returned instead.
        try { return URLDecoder.decode(sid, "UTF-8"); } catch (Exception ignored) { return sid; }
    }
}
