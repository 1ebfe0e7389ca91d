/*
 * Fetches search results, a playable link and lyrics from QQ's web endpoints, each through
 * HttpUtils.get with the same 12000 argument and a referer header, then parses the JSON with
 * org.json. search turns one page of hits into Song objects whose sid is the song mid, and url and
 * lyric take that mid as input. Search and lyric bodies pass through Json.stripJsonp before
 * parsing, but url's body does not. When expected JSON parts are missing, search returns an empty
 * list and url returns null.
 */
package com.elnetix.music;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * QQ音乐源：搜索、播放直链与歌词。
 */
final class QqSource {
    private QqSource() {}

    static final String REFERER_QQ = "https://y.qq.com/";

    /* 搜索(按关键词)。 */
    static List<Song> search(String key, int skip) throws Exception {
        // skip is an item offset turned into a 1-based page of 20: skip 0 or 19 gives page 1, 20
        // gives 2, 45 gives 3, so offsets round down to a page start.
        int page = skip / 20 + 1;
        String url = "http://c.y.qq.com/soso/fcgi-bin/client_search_cp?p=" + page
                + "&n=20&w=" + URLEncoder.encode(key, "UTF-8") + "&format=json";
        String body = Json.stripJsonp(HttpUtils.get(url, 12000, REFERER_QQ));
        List<Song> out = new ArrayList<>();
        JSONObject root;
        // An unparsable body gives an empty list instead of an exception, though failures inside
        // HttpUtils.get still propagate.
        try { root = new JSONObject(body); } catch (Exception e) { return out; }
        JSONObject data = root.optJSONObject("data");
        if (data == null) return out;
        JSONObject song = data.optJSONObject("song");
        if (song == null) return out;
        JSONArray list = song.optJSONArray("list");
        if (list == null) return out;
        for (int i = 0; i < list.length(); i++) {
            JSONObject it = list.optJSONObject(i);
            if (it == null) continue;
            // Entries without a mid are dropped because the mid is the only key url and lyric
            // accept.
            String mid = it.optString("songmid", "");
            if (mid.length() == 0) continue;
            Song s = new Song();
            s.sid = mid;
            s.source = "qq";
            s.title = Json.decodeHtml(it.optString("songname", "未知歌曲"));
            StringBuilder artists = new StringBuilder();
            JSONArray singers = it.optJSONArray("singer");
            if (singers != null) {
                for (int j = 0; j < singers.length(); j++) {
                    // Singer names are joined in order with " / ", so two singers become "A / B".
                    if (j > 0) artists.append(" / ");
                    artists.append(singers.optJSONObject(j).optString("name", ""));
                }
            }
            // The placeholder is used only when the joined text is empty, which also covers
            // singers whose names are all empty.
            s.artist = artists.length() == 0 ? "未知歌手" : Json.decodeHtml(artists.toString());
            s.album = Json.decodeHtml(it.optString("albumname", ""));
            String albumMid = it.optString("albummid", "");
            // A cover address is built only from a non-empty album mid; otherwise coverUrl keeps
            // whatever Song starts with.
            if (albumMid.length() > 0) {
                s.coverUrl = "http://y.gtimg.cn/music/photo_new/T002R300x300M000"
                        + albumMid + ".jpg";
            }
            // interval is read as seconds: 245 becomes 245000 ms, and a missing value gives 0.
            s.durationMs = it.optLong("interval", 0) * 1000;
            out.add(s);
        }
        return out;
    }

    /* 取播放直链(vkey.GetVkeyServer 请求)。 */
    static String url(String mid) throws Exception {
        // The request asks one vkey lookup under the key req_0, which the parsing below reads
        // back; the mid appears both in songmid and inside the requested filename.
        String data = "{\"req_0\":{\"module\":\"vkey.GetVkeyServer\",\"method\":\"CgiGetVkey\","
                + "\"param\":{\"guid\":\"10000\",\"songmid\":[\"" + mid
                + "\"],\"filename\":[\"C400" + mid + ".m4a\"],\"songtype\":[0],"
                + "\"uin\":\"0\",\"loginflag\":1,\"platform\":\"20\"}},"
                + "\"comm\":{\"uin\":0,\"format\":\"json\",\"ct\":24,\"cv\":0}}";
        // The whole JSON request is URL-encoded into the data query parameter of a GET.
        String url = "http://u.y.qq.com/cgi-bin/musicu.fcg?format=json&data="
                + URLEncoder.encode(data, "UTF-8");
        String body = HttpUtils.get(url, 12000, REFERER_QQ);
        // Unlike search, an unparsable body here throws instead of returning null.
        JSONObject root = new JSONObject(body);
        JSONObject req0 = root.optJSONObject("req_0");
        if (req0 == null) return null;
        JSONObject d = req0.optJSONObject("data");
        if (d == null) return null;
        JSONArray mi = d.optJSONArray("midurlinfo");
        String purl = "";
        if (mi != null && mi.length() > 0) {
            purl = mi.optJSONObject(0).optString("purl", "");
        }
        // An empty purl means no link came back, so a note is recorded through SourceApi.note
        // before returning null.
        if (purl.length() == 0) { SourceApi.note("QQ:需VIP/无版权"); return null; }
        if (purl.startsWith("http")) return purl;
        // A relative purl is prefixed with the first sip entry, or a fixed host when sip is
        // missing or empty, concatenated with no separator added.
        JSONArray sip = d.optJSONArray("sip");
        String base = (sip != null && sip.length() > 0) ? sip.optString(0, "") : "";
        if (base.length() == 0) base = "http://aqqmusic.tc.qq.com/";
        return base + purl;
    }

    /**
     * Returns the lyric field after Json.unescape; when the field is absent, an empty string is
     * what gets unescaped.
     */
    static String lyric(String mid) throws Exception {
        String url = "http://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?songmid="
                + URLEncoder.encode(mid, "UTF-8") + "&format=json&nobase64=1&g_tk=5381";
        String body = HttpUtils.get(url, 12000, "https://y.qq.com/portal/player.html");
        JSONObject lrc = new JSONObject(Json.stripJsonp(body));
        return Json.unescape(lrc.optString("lyric", ""));
    }
}
