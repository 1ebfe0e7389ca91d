/*
 * Searches NetEase Cloud Music and resolves play addresses for song ids, without logging in and
 * with a fixed cookie. search tries several endpoints in order, stops at the first response whose
 * code is 200, and maps its result.songs into Song objects. url follows the outer-link redirect
 * and returns the final address, or null when it points at a 404 page.
 */
package com.elnetix.music;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网易云搜索与播放地址解析。不登录，带 os=pc cookie；遭风控（-460/-462）时抛错。
 */
final class NeteaseSource {
    private NeteaseSource() {}

    private static final String COOKIE = "os=pc; appver=8.9.70;";
    static final String REFERER_NETEASE = "http://music.163.com/";

    static List<Song> search(String keyword, int offset) throws Exception {
        // The keyword is encoded once and reused by every endpoint; each endpoint asks for 20
        // results starting at offset.
        String q = HttpUtils.encode(keyword);
        // 多套端点依次尝试，拿到 code == 200 的结果即停
        String[] eps = new String[] {
                "https://music.163.com/api/search/get/web?csrf_token=&hlpretag=&hlposttag=&s=" + q + "&type=1&offset=" + offset + "&total=true&limit=20",
                "http://music.163.com/api/search/get/web?csrf_token=&hlpretag=&hlposttag=&s=" + q + "&type=1&offset=" + offset + "&total=true&limit=20",
                "https://music.163.com/api/search/get?s=" + q + "&type=1&offset=" + offset + "&limit=20",
                "https://music.163.com/api/cloudsearch/pc?s=" + q + "&type=1&offset=" + offset + "&limit=20"
        };
        String rj = null;
        int lastCode = 0;
        for (int i = 0; i < eps.length && rj == null; i++) {
            try {
                // The Referer uses the same scheme as the endpoint being called.
                String referer = eps[i].startsWith("https") ? "https://music.163.com/" : "http://music.163.com/";
                String r = HttpUtils.get(eps[i], 12000, referer, COOKIE);
                if (r == null || r.length() == 0) continue;
                JSONObject ro = new JSONObject(r);
                // A body with no code field counts as 200 and is accepted.
                int code = ro.optInt("code", 200);
                if (code == 200) rj = r;
                else if (code == -462 || code == -460) lastCode = code;
            } catch (Exception ignored) {}
        }
        if (rj == null) {
            // 所有端点都失败：遇到过风控码则抛错，否则返回空结果
            if (lastCode != 0) throw new Exception("网易云风控(" + lastCode + ")");
            return new ArrayList<Song>();
        }
        List<Song> out = new ArrayList<Song>();
        // The loop has already stopped, so a code-200 body without result or songs yields an empty
        // list; the other endpoints are not tried.
        JSONObject sj = new JSONObject(rj).optJSONObject("result");
        if (sj == null) return out;
        JSONArray songs = sj.optJSONArray("songs");
        if (songs == null) return out;
        for (int i = 0; i < songs.length(); i++) {
            JSONObject o = songs.getJSONObject(i);
            Song s = new Song();
            s.sid = o.optString("id", "");
            s.source = "netease";
            s.title = o.optString("name", "未知歌曲");
            StringBuilder ar = new StringBuilder();
            JSONArray arp = o.optJSONArray("artists");
            // Either field naming is read (artists/album/duration or ar/al/dt), so a response from
            // any endpoint maps the same way.
            if (arp == null) arp = o.optJSONArray("ar");
            if (arp != null) {
                for (int j = 0; j < arp.length(); j++) {
                    if (j > 0) ar.append(" / ");
                    ar.append(arp.getJSONObject(j).optString("name", ""));
                }
            }
            s.artist = ar.length() == 0 ? "未知歌手" : ar.toString();
            JSONObject al = o.optJSONObject("album");
            if (al == null) al = o.optJSONObject("al");
            if (al != null) {
                s.album = al.optString("name", "");
                s.coverUrl = al.optString("picUrl", "");
            }
            // Uses duration, then dt, then 0.
            s.durationMs = o.optLong("duration", o.optLong("dt", 0));
            // Songs without an id are dropped, because they could not be resolved to a play
            // address later.
            if (s.sid.length() > 0) out.add(s);
        }
        return out;
    }

    /**
     * 解析网易云外链的重定向地址；跳到 /404 路径时视为不可播放，返回 null。
     */
    static String url(String id) throws Exception {
        // The id is URL-encoded before ".mp3" is appended, so that suffix is never encoded.
        String u = HttpUtils.redirectTo(
                "http://music.163.com/song/media/outer/url?id="
                        + URLEncoder.encode(id, "UTF-8") + ".mp3",
                12000, REFERER_NETEASE);
        if (u == null) return null;
        // A "/404" anywhere in the final address counts as unplayable.
        if (u.indexOf("/404") >= 0) return null;
        return u;
    }
}
