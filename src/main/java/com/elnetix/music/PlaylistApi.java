/*
 * Turns a subscription's input (a playlist link, a bare numeric id, a collection_ token, or pasted
 * lines of song text) into a Result with title, cover, songs, a reported total and a user-facing
 * note. detect guesses a platform key, extractId pulls an id for that key, and fetch sends it to
 * one per-platform fetcher that fills the shared Result in place. Any throwable from a fetcher is
 * caught in fetch and turned into a note. When no songs arrive, fetch falls back to parseText over
 * the raw input, then dedup removes repeats and the count from before dedup is compared with the
 * total to set truncated.
 */
package com.elnetix.music;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 歌单解析：按平台抠出 id，调对应接口拿歌曲；拿不到歌曲时退回按文本解析。 */
public final class PlaylistApi {

    /**
     * Mutable holder passed into the fetchers and filled step by step. note stays null until a
     * step sets a message, and fetch checks for null before writing so an earlier note is never
     * replaced. total is the platform's reported song count, 0 when unknown.
     */
    public static final class Result {
        public String title = "";
        public String coverUrl = "";
        public final List<Song> songs = new ArrayList<Song>();
        public String note = null;
        public int total = 0;
        /**
         * Set only by fetch, when total is positive and fewer songs were received than total, e.g.
         * 500 received of 800.
         */
        public boolean truncated = false;
    }

    /**
     * Salt placed both before and after the sorted key=value string in kugouH5Sign before hashing.
     */
    private static final String KG_H5_SALT = "KUGOU_H5_SALT_PLACEHOLDER";
    /**
     * Generated once when the class loads and sent as the mid parameter on every concept-playlist
     * page, so all requests in a run carry the same value.
     */
    private static final String KG_MID = makeMid();

    /**
     * Math.random() * 16 lies in [0, 16), so the cast index is always 0 to 15 and stays inside the
     * 16-character hex alphabet.
     */
    private static String makeMid() {
        StringBuilder builder = new StringBuilder(32);
        for (int index = 0; index < 32; index++) {
            builder.append("0123456789abcdef".charAt((int) (Math.random() * 16)));
        }
        return builder.toString();
    }

    /** 参数按键名排序后拼成 key=value，首尾加盐再取 MD5。 */
    private static String kugouH5Sign(HashMap<String, String> params) {
        // Sorting makes the signed string independent of HashMap iteration order; fetchConcept
        // builds the query string in the same sorted order.
        ArrayList<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder(KG_H5_SALT);
        for (int index = 0; index < keys.size(); index++) {
            // Pairs are joined with no separator and raw, unencoded values, e.g. {b=2, a=1}
            // becomes salt + "a=1b=2" + salt.
            builder.append(keys.get(index)).append('=').append(params.get(keys.get(index)));
        }
        builder.append(KG_H5_SALT);
        return HttpUtils.hexMd5(builder.toString());
    }

    /** 从输入里嗅探平台。 */
    public static String detect(String input) {
        // Null, blank and multi-line input all map to "custom", which has no fetcher, so fetch
        // goes straight to text parsing.
        if (input == null) {
            return "custom";
        }
        String text = input.trim();
        if (text.length() == 0) {
            return "custom";
        }
        // 多行/带换行通常就是歌名列表，按纯文本处理，别当 URL 去匹配平台
        if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
            return "custom";
        }
        // Checks run in a fixed order and the first hit wins, so an input containing both
        // "163.com" and "kugou" is classed as netease.
        String lower = text.toLowerCase(Locale.US);
        if (lower.contains("163.com") || lower.contains("126.net")) {
            return "netease";
        }
        if (lower.contains("qq.com") || lower.contains("qzone")) {
            return "qq";
        }
        // A bare collection_ token with no domain is still a kugou concept-collection id.
        if (lower.startsWith("collection_")) {
            return "kugou";
        }
        if (lower.contains("kugou")) {
            return "kugou";
        }
        if (lower.contains("kuwo")) {
            return "kuwo";
        }
        if (lower.contains("qishui")) {
            return "qishui";
        }
        // Only a trimmed input of 4 to 15 digits and nothing else counts as a netease id; shorter
        // or longer numbers stay custom.
        if (text.matches("\\d{4,15}")) {
            return "netease";
        }
        return "custom";
    }

    /** 从 URL / 纯数字里抠出歌单 id。 */
    public static String extractId(String input, String platform) {
        if (input == null) {
            return "";
        }
        String text = input.trim();
        // A bare number is returned as is for any platform key, so a plain id works with every
        // fetcher.
        if (text.matches("\\d{4,15}")) {
            return text;
        }
        // Keeps everything before the first '&', e.g. "collection_ab&x=1" gives "collection_ab".
        if (text.startsWith("collection_")) {
            int amp = text.indexOf('&');
            return amp >= 0 ? text.substring(0, amp).trim() : text;
        }
        // Markers are tried in array order; a marker that is found but not followed by digits or a
        // collection_ token falls through to the next one.
        String[] markers;
        if ("netease".equals(platform)) {
            markers = new String[] { "id=", "/playlist/", "playlist?id=", "/toplist?id=" };
        } else if ("qq".equals(platform)) {
            markers = new String[] { "disstid=", "/playlist/", "dissid=", "/taoge/" };
        } else if ("kugou".equals(platform)) {
            markers = new String[] { "global_specialid=", "specialid=", "/special/single/", "id=", "/plist/" };
        } else if ("kuwo".equals(platform)) {
            markers = new String[] { "pid=", "/playlist_detail/", "/playlist-detail/", "/playlist/" };
        } else {
            markers = new String[] { "id=", "/playlist/", "/mix/" };
        }
        for (int index = 0; index < markers.length; index++) {
            // indexOf finds only the first occurrence of each marker, so a later repeat of the
            // same marker in the URL is never looked at.
            int at = text.indexOf(markers[index]);
            if (at >= 0) {
                String rest = text.substring(at + markers[index].length());
                if (rest.startsWith("collection_")) {
                    int end = rest.indexOf('&');
                    return end < 0 ? rest.trim() : rest.substring(0, end).trim();
                }
                // Needs at least 3 leading digits, looser than the 4-digit bare-number rule; e.g.
                // "music.163.com/playlist?id=123456&x=1" matches "id=" first and yields "123456".
                Matcher matcher = Pattern.compile("^(\\d{3,15})").matcher(rest);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        }
        // Empty string means no id; every fetcher returns at once on it and fetch then tries the
        // text fallback.
        return "";
    }

    /** 拉取歌单。 */
    public static Result fetch(Subscription subscription) {
        Result result = new Result();
        // Starts from the stored title and cover so they survive when the platform returns none.
        result.title = subscription.title;
        result.coverUrl = subscription.coverUrl;
        String platform = subscription.platform;
        String id = extractId(subscription.input, platform);

        if ("netease".equals(platform) || "qq".equals(platform)
                || "kugou".equals(platform) || "kuwo".equals(platform)) {
            // Network and JSON errors from any fetcher land in the catch; songs added before the
            // failure, e.g. earlier pages, stay in the result and the text fallback is then
            // skipped.
            try {
                if ("netease".equals(platform)) {
                    fetchNetease(id, result);
                } else if ("qq".equals(platform)) {
                    fetchQq(id, result);
                } else if ("kuwo".equals(platform)) {
                    fetchKuwo(id, result);
                } else {
                    // A kugou link with no visible id is followed through its redirect first; the
                    // resolved id then picks the concept endpoint for collection_ ids or the
                    // specialid endpoint otherwise.
                    String kugouId = resolveKugouId(subscription.input, id, platform);
                    if (kugouId.startsWith("collection_")) {
                        fetchKugouConcept(kugouId, result);
                    } else {
                        fetchKugou(kugouId, result);
                    }
                }
            } catch (Throwable throwable) {
                result.note = "在线读取失败，已尝试按文本解析";
            }
        } else if ("qishui".equals(platform)) {
            // This platform only gets an explanatory note; parseText below still runs on its
            // input.
            result.note = Subscription.platformName(platform) + " 未开放公开歌单接口，请把分享的歌曲文本粘贴进来";
        }

        // Runs for every platform, including after a failure; lines containing "://" are skipped,
        // so a lone link gives no songs here.
        if (result.songs.isEmpty()) {
            parseText(subscription.input, result);
        }
        // Counted before dedup so truncated reflects what the platform delivered, not how many
        // songs survived dedup.
        int fetched = result.songs.size();
        dedup(result);
        if (result.songs.isEmpty() && result.note == null) {
            result.note = "未能读取歌单内容，请检查链接，或改用「歌名 - 歌手」文本（每行一首）";
        }
        // Example: total 1000, fetched 500, 2 removed by dedup, so truncated is set and the note
        // shows 498 / 1000; a note set earlier is kept, but truncated is still set.
        if (result.total > 0 && fetched < result.total) {
            result.truncated = true;
            if (result.note == null) {
                result.note = "已载入 " + result.songs.size() + " / " + result.total
                        + " 首，接口只返回了部分内容";
            }
        }
        return result;
    }

    /**
     * Returns the given id when one was found or the input does not mention kugou; otherwise it
     * follows the input's redirect with a 10-second timeout and re-runs extractId on the target,
     * returning "" if that finds nothing. Errors from redirectTo propagate to fetch's catch.
     */
    private static String resolveKugouId(String input, String id, String platform) throws Exception {
        if (id.startsWith("collection_") || id.length() > 0) {
            return id;
        }
        if (input == null || !input.toLowerCase(Locale.US).contains("kugou")) {
            return id;
        }
        String redirected = HttpUtils.redirectTo(input, 10000, null);
        if (redirected == null || redirected.length() <= 0) {
            return id;
        }
        return extractId(redirected, platform);
    }

    /** 按来源+id 去重；没有 id 时按来源+歌名+歌手。 */
    private static void dedup(Result result) {
        // Fewer than two songs cannot hold a duplicate.
        if (result.songs.size() < 2) {
            return;
        }
        HashSet<String> seen = new HashSet<String>();
        Iterator<Song> iterator = result.songs.iterator();
        while (iterator.hasNext()) {
            Song song = iterator.next();
            // A non-empty sid gives an exact key; without one, title and artist are trimmed and
            // lowercased. The first song with a key is kept and later ones are removed in place,
            // so order is kept, and the same song from two sources is kept twice.
            String key = song.sid != null && song.sid.length() > 0
                    ? song.source + "|" + song.sid
                    : song.source + "|" + norm(song.title) + "|" + norm(song.artist);
            if (!seen.add(key)) {
                iterator.remove();
            }
        }
    }

    /**
     * Null counts as empty, so a song missing title or artist still gets a stable key.
     */
    private static String norm(String value) {
        String text = value == null ? "" : value;
        return text.trim().toLowerCase(Locale.US);
    }

    // ---------------- 网易云 ----------------
    private static void fetchNetease(String id, Result result) throws Exception {
        // Fetches playlist detail once, then fills in missing songs with up to three song/detail
        // calls.
        if (id.length() == 0) {
            return;
        }
        String json = HttpUtils.get("https://music.163.com/api/v6/playlist/detail?id="
                + HttpUtils.encode(id) + "&n=500", 15000, "https://music.163.com/");
        // A response without a playlist object leaves songs empty, so fetch falls back to text.
        JSONObject playlist = new JSONObject(json).optJSONObject("playlist");
        if (playlist == null) {
            return;
        }
        String name = playlist.optString("name", "");
        if (name.length() > 0) {
            result.title = name;
        }
        String cover = playlist.optString("coverImgUrl", "");
        if (cover.length() > 0) {
            result.coverUrl = cover;
        }
        int realTotal = playlist.optInt("trackCount", 0);
        if (realTotal > 0) {
            result.total = realTotal;
        }
        // tracks 里已有的详情先收下，trackIds 里缺的再用 song/detail 补齐
        LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<String, JSONObject>();
        JSONArray tracks = playlist.optJSONArray("tracks");
        if (tracks != null) {
            for (int index = 0; index < tracks.length(); index++) {
                JSONObject item = tracks.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                String sid = item.optString("id", "");
                // Missing or "0" ids are skipped so they cannot become map keys.
                if (sid.length() > 0 && !"0".equals(sid)) {
                    byId.put(sid, item);
                }
            }
        }
        // Output order follows trackIds; byId only supplies the detail records.
        ArrayList<String> wantedIds = new ArrayList<String>();
        JSONArray trackIds = playlist.optJSONArray("trackIds");
        if (trackIds != null) {
            for (int index = 0; index < trackIds.length(); index++) {
                JSONObject item = trackIds.optJSONObject(index);
                String sid = item == null ? "" : item.optString("id", "");
                if (sid.length() == 0 || "0".equals(sid)) {
                    continue;
                }
                wantedIds.add(sid);
            }
        }
        if (wantedIds.isEmpty()) {
            // Without trackIds, the ids of the embedded tracks become the wanted list.
            wantedIds.addAll(byId.keySet());
        }
        if (!wantedIds.isEmpty()) {
            // carrier is a JSON array of {"id": n} objects for the POST body c=; numericIds is a
            // plain array for the GET fallback.
            JSONArray carrier = new JSONArray();
            JSONArray numericIds = new JSONArray();
            for (int index = 0; index < wantedIds.size(); index++) {
                String sid = wantedIds.get(index);
                JSONObject item = new JSONObject();
                try {
                    // Numeric ids go out as JSON numbers; an id that does not parse as a long is
                    // sent as a string.
                    long numeric = Long.parseLong(sid);
                    item.put("id", numeric);
                    numericIds.put(numeric);
                } catch (Throwable ignored) {
                    item.put("id", sid);
                    numericIds.put(sid);
                }
                carrier.put(item);
            }
            String body = "c=" + HttpUtils.encode(carrier.toString());
            // Up to two POST attempts, stopping early once byId has at least as many entries as
            // wanted ids; each failure is swallowed so the next attempt or the GET can still run.
            for (int attempt = 0; attempt < 2 && byId.size() < wantedIds.size(); attempt++) {
                try {
                    String detail = HttpUtils.post("https://music.163.com/api/v3/song/detail",
                            body, 15000, "https://music.163.com/");
                    JSONArray details = new JSONObject(detail).optJSONArray("songs");
                    mergeNeteaseSongs(details, byId);
                } catch (Throwable ignored) {
                }
            }
            // The GET endpoint is tried once, only when the map is still short after the POST
            // attempts.
            if (byId.size() < wantedIds.size()) {
                try {
                    String backup = HttpUtils.get("https://music.163.com/api/song/detail?ids="
                                    + HttpUtils.encode(numericIds.toString()),
                            15000, "https://music.163.com/");
                    mergeNeteaseSongs(new JSONObject(backup).optJSONArray("songs"), byId);
                } catch (Throwable ignored) {
                }
            }
        }
        // Wanted ids that never got a detail record are left out.
        for (int index = 0; index < wantedIds.size(); index++) {
            JSONObject item = byId.get(wantedIds.get(index));
            if (item != null) {
                result.songs.add(neteaseSong(item));
            }
        }
        // Last resort when nothing matched: map the embedded tracks directly, without the id
        // filter.
        if (result.songs.isEmpty() && tracks != null) {
            for (int index = 0; index < tracks.length(); index++) {
                JSONObject item = tracks.optJSONObject(index);
                if (item != null) {
                    result.songs.add(neteaseSong(item));
                }
            }
        }
    }

    /**
     * Later arrays overwrite earlier entries with the same id, so a song/detail record replaces
     * the tracks entry; a null array does nothing.
     */
    private static void mergeNeteaseSongs(JSONArray songs, Map<String, JSONObject> byId) {
        if (songs == null) {
            return;
        }
        for (int index = 0; index < songs.length(); index++) {
            JSONObject item = songs.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String sid = item.optString("id", "");
            if (sid.length() > 0 && !"0".equals(sid)) {
                byId.put(sid, item);
            }
        }
    }

    /**
     * Reads ar, al and dt first and falls back to artists, album and duration, so records of
     * either shape map to the same fields.
     */
    private static Song neteaseSong(JSONObject item) {
        Song song = new Song();
        song.sid = item.optString("id", "");
        song.source = "netease";
        song.title = item.optString("name", "未知歌曲");
        JSONArray artists = item.optJSONArray("ar");
        if (artists == null) {
            artists = item.optJSONArray("artists");
        }
        song.artist = joinArtists(artists);
        JSONObject album = item.optJSONObject("al");
        if (album == null) {
            album = item.optJSONObject("album");
        }
        if (album != null) {
            song.album = album.optString("name", "");
            song.coverUrl = album.optString("picUrl", "");
        }
        long duration = item.optLong("dt", 0L);
        if (duration <= 0L) {
            duration = item.optLong("duration", 0L);
        }
        song.durationMs = duration;
        return song;
    }

    // ---------------- 酷我 ----------------
    private static void fetchKuwo(String id, Result result) throws Exception {
        // Pages use pn starting at 0 with 100 rows each, for at most 20 pages, or 2000 songs.
        if (id.length() == 0) {
            return;
        }
        int total = 0;
        for (int page = 0; page < 20; page++) {
            String json = HttpUtils.get("https://nplserver.kuwo.cn/pl.svc?op=getlistinfo&pid="
                            + HttpUtils.encode(id) + "&pn=" + page
                            + "&rn=100&encode=utf8&keyset=pl2012&identity=kuwo&pcmp4=1&vipver=MUSIC_9.1.1.2_BCS2&newver=1",
                    15000, "https://www.kuwo.cn/");
            JSONObject doc = new JSONObject(json);
            // Title, cover and total are read from the first page only.
            if (page == 0) {
                String name = doc.optString("title", "");
                if (name.length() > 0) {
                    result.title = name;
                }
                String cover = doc.optString("pic", "");
                if (cover.length() > 0) {
                    result.coverUrl = cover;
                }
                total = doc.optInt("total", 0);
                if (total > 0) {
                    result.total = total;
                }
            }
            JSONArray list = doc.optJSONArray("musiclist");
            if (list == null || list.length() == 0) {
                break;
            }
            for (int index = 0; index < list.length(); index++) {
                JSONObject item = list.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                String title = item.optString("name", "");
                // Lowercase and uppercase field names are both tried for title, artist and id.
                if (title.length() == 0) {
                    title = item.optString("SONGNAME", "");
                }
                if (title.length() == 0) {
                    continue;
                }
                String artist = item.optString("artist", "");
                if (artist.length() == 0) {
                    artist = item.optString("ARTIST", "");
                }
                String rid = item.optString("id", "");
                if (rid.length() == 0) {
                    rid = item.optString("MUSICRID", "");
                }
                Song song = new Song();
                // Stored under source "sub" with a display label; without an id, sid falls back to
                // "title|artist" so dedup still has an exact key.
                song.source = "sub";
                song.sourceLabel = "酷我";
                song.sid = rid.length() > 0 ? rid : title + "|" + artist;
                song.title = title;
                song.artist = artist;
                song.album = item.optString("album", "");
                // duration is multiplied by 1000 to get milliseconds.
                song.durationMs = item.optLong("duration", 0L) * 1000L;
                String cover = item.optString("albumpic", "");
                if (cover.length() == 0) {
                    cover = item.optString("musicPic", "");
                }
                song.coverUrl = cover;
                result.songs.add(song);
            }
            // A page with fewer than 100 rows is taken as the last one.
            if (list.length() < 100) {
                break;
            }
            if (total > 0 && result.songs.size() >= total) {
                break;
            }
        }
    }

    // ---------------- QQ ----------------
    private static void fetchQq(String id, Result result) throws Exception {
        // One request returns the whole list; the response is JSONP, so stripJsonp removes the
        // callback wrapper before parsing.
        if (id.length() == 0) {
            return;
        }
        String json = HttpUtils.get("https://c.y.qq.com/qzone/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg?type=1"
                + "&json=1&utf8=1&onlysong=0&disstid=" + id + "&format=jsonp&g_tk=5381"
                + "&jsonpCallback=callback&loginUin=0&hostUin=0", 15000, "https://y.qq.com/");
        JSONObject doc = new JSONObject(stripJsonp(json));
        JSONArray cds = doc.optJSONArray("cdlist");
        if (cds == null || cds.length() == 0) {
            return;
        }
        // Only the first entry of cdlist is used.
        JSONObject cd = cds.optJSONObject(0);
        if (cd == null) {
            return;
        }
        String name = cd.optString("dissname", "");
        if (name.length() > 0) {
            result.title = name;
        }
        String cover = cd.optString("logo", "");
        if (cover.length() > 0) {
            result.coverUrl = cover;
        }
        // Set unconditionally, so a missing count resets total to 0 and disables the truncation
        // check.
        result.total = cd.optInt("total_song_num", 0);
        JSONArray list = cd.optJSONArray("songlist");
        if (list == null) {
            return;
        }
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item == null) {
                continue;
            }
            // Entries without songmid are dropped because it is the song's sid.
            String sid = item.optString("songmid", "");
            if (sid.length() == 0) {
                continue;
            }
            Song song = new Song();
            song.sid = sid;
            song.source = "qq";
            song.title = item.optString("songname", "未知歌曲");
            song.artist = joinArtists(item.optJSONArray("singer"));
            song.album = item.optString("albumname", "");
            song.durationMs = item.optLong("interval", 0L) * 1000L;
            String albumMid = item.optString("albummid", "");
            if (albumMid.length() > 0) {
                // The cover URL is built from the album mid when one is present.
                song.coverUrl = "https://y.qq.com/music/photo_new/T002R300x300M000"
                        + albumMid + ".jpg";
            }
            result.songs.add(song);
        }
    }

    // ---------------- 酷狗 ----------------
    private static void fetchKugou(String id, Result result) throws Exception {
        // Pages start at 1, 100 songs each, for at most 30 pages, or 3000 songs.
        if (id.length() == 0) {
            return;
        }
        for (int page = 1; page <= 30; page++) {
            String json = HttpUtils.get("http://mobilecdn.kugou.com/api/v3/special/song?specialid="
                            + id + "&page=" + page + "&pagesize=100&version=9108&plat=0",
                    15000);
            JSONObject root = new JSONObject(json).optJSONObject("data");
            if (root == null) {
                break;
            }
            if (page == 1) {
                // total comes from the first page's data.total.
                result.total = root.optInt("total", 0);
            }
            JSONArray info = root.optJSONArray("info");
            if (info == null || info.length() == 0) {
                break;
            }
            addKugouInfo(info, result, false);
            if (info.length() < 100) {
                break;
            }
            if (result.total > 0 && result.songs.size() >= result.total) {
                break;
            }
        }
    }

    private static void fetchKugouConcept(String collectionId, Result result) throws Exception {
        // Same paging as fetchKugou, but each page request is signed and the total comes from
        // data.count.
        if (collectionId.length() == 0) {
            return;
        }
        for (int page = 1; page <= 30; page++) {
            // clienttime and uuid share one millisecond timestamp per page.
            long now = System.currentTimeMillis();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("srcappid", "YOUR_SRCAPPID");
            params.put("clientver", "20000");
            params.put("clienttime", String.valueOf(now));
            params.put("mid", KG_MID);
            params.put("uuid", String.valueOf(now));
            params.put("dfid", "-");
            params.put("appid", "YOUR_APPID");
            params.put("uid", "0");
            params.put("token", "");
            params.put("type", "0");
            params.put("module", "playlist");
            params.put("page", String.valueOf(page));
            params.put("pagesize", "100");
            params.put("global_collection_id", collectionId);
            // The signature covers the raw values; the URL then repeats the same sorted keys with
            // encoded values and appends signature last, outside the signed set.
            String signature = kugouH5Sign(params);

            StringBuilder url = new StringBuilder();
            url.append("https://pubsongscdn.kugou.com/v2/get_other_list_file?");
            ArrayList<String> names = new ArrayList<String>(params.keySet());
            Collections.sort(names);
            for (int index = 0; index < names.size(); index++) {
                if (index > 0) {
                    url.append('&');
                }
                url.append(names.get(index)).append('=')
                        .append(HttpUtils.encode(params.get(names.get(index))));
            }
            url.append("&signature=").append(signature);

            String json = HttpUtils.get(url.toString(), 15000);
            JSONObject root = new JSONObject(json).optJSONObject("data");
            if (root == null) {
                break;
            }
            if (page == 1) {
                result.total = root.optInt("count", 0);
            }
            JSONArray info = root.optJSONArray("info");
            if (info == null || info.length() == 0) {
                break;
            }
            addKugouInfo(info, result, true);
            if (info.length() < 100) {
                break;
            }
            if (result.total > 0 && result.songs.size() >= result.total) {
                break;
            }
        }
        // Without a stored cover, the first song's cover stands in for the playlist cover.
        if ((result.coverUrl == null || result.coverUrl.length() == 0) && !result.songs.isEmpty()) {
            result.coverUrl = result.songs.get(0).coverUrl;
        }
    }

    /**
     * concept selects the field name ("name" vs "filename") and the duration unit; entries without
     * a name or hash are skipped, and the hash becomes the sid.
     */
    private static void addKugouInfo(JSONArray info, Result result, boolean concept) {
        for (int index = 0; index < info.length(); index++) {
            JSONObject item = info.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String name = item.optString(concept ? "name" : "filename", "");
            if (name.length() == 0) {
                continue;
            }
            String hash = item.optString("hash", "");
            if (hash.length() == 0) {
                continue;
            }
            String artist = "";
            String title = name;
            // Splits at the first " - ", e.g. "A - B - C" gives artist "A" and title "B - C"; no
            // separator, or one at position 0, keeps the whole name as title.
            int split = name.indexOf(" - ");
            if (split > 0) {
                artist = name.substring(0, split).trim();
                title = name.substring(split + 3).trim();
            }
            if (title.length() == 0) {
                continue;
            }
            Song song = new Song();
            song.sid = hash;
            song.source = "kugou";
            song.title = title;
            song.artist = artist;
            // Concept entries give timelen already in milliseconds; the special endpoint gives
            // duration in seconds, hence × 1000.
            song.durationMs = concept ? item.optLong("timelen", 0L) : item.optLong("duration", 0L) * 1000L;
            if (concept) {
                String cover = item.optString("cover", "");
                if (cover.length() > 0) {
                    // The {size} placeholder in the cover template is filled with 480.
                    song.coverUrl = cover.replace("{size}", "480");
                }
            }
            result.songs.add(song);
        }
    }

    // ---------------- 文本 ----------------
    private static void parseText(String input, Result result) {
        if (input == null) {
            return;
        }
        // Splitting on runs of CR/LF drops blank lines between entries.
        String[] lines = input.split("[\\r\\n]+");
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index].trim();
            if (line.length() < 2) {
                continue;
            }
            // Any line containing "://" is treated as a link and skipped.
            if (line.startsWith("http://") || line.startsWith("https://") || line.indexOf("://") >= 0) {
                continue;
            }
            // Removes a leading list number of 1 to 3 digits followed by '.', '、' or ')', e.g.
            // "12. A - B" becomes "A - B".
            line = line.replaceFirst("^\\d{1,3}[\\.、\\)]\\s*", "").trim();
            if (line.length() < 2) {
                continue;
            }
            String artist = "";
            String title = line;
            // 《》 brackets are removed only when both are present and something is between them.
            if (title.startsWith("《") && title.endsWith("》") && title.length() > 2) {
                title = title.substring(1, title.length() - 1);
            }
            // Separators are tried in order: " - " (3 chars), fullwidth '－' (1), then " – " (3);
            // length must match the separator found so the title starts right after it.
            int split = title.indexOf(" - ");
            int length = 3;
            if (split < 0) {
                split = title.indexOf('－');
                length = 1;
            }
            if (split < 0) {
                split = title.indexOf(" – ");
                length = 3;
            }
            // split > 0 is required, so a line starting with a separator keeps the whole line as
            // title.
            if (split > 0) {
                artist = title.substring(0, split).trim();
                title = title.substring(split + length).trim();
            }
            if (title.length() == 0) {
                continue;
            }
            Song song = new Song();
            song.source = "sub";
            song.plainTextPlaylist = true;
            // sid is "title|artist" without normalising, so dedup drops only lines that match
            // exactly after parsing.
            song.sid = title + "|" + artist;
            song.title = title;
            song.artist = artist;
            result.songs.add(song);
        }
    }

    /**
     * Names are joined with " / ", skipping entries that are not objects; an empty or missing
     * array, or no usable entries, gives the unknown-artist placeholder.
     */
    private static String joinArtists(JSONArray artists) {
        if (artists == null || artists.length() == 0) {
            return "未知歌手";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < artists.length(); index++) {
            JSONObject item = artists.optJSONObject(index);
            if (item == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            builder.append(item.optString("name", ""));
        }
        return builder.length() == 0 ? "未知歌手" : builder.toString();
    }

    /**
     * Takes the text between the first '(' and the last ')', e.g. "callback({...})" gives "{...}";
     * '(' at index 0 or no wrapper leaves the trimmed text unchanged.
     */
    private static String stripJsonp(String text) {
        if (text == null) {
            return "";
        }
        String value = text.trim();
        int left = value.indexOf('(');
        int right = value.lastIndexOf(')');
        if (left > 0 && right > left) {
            value = value.substring(left + 1, right).trim();
        }
        return value;
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private PlaylistApi() {
    }
}
