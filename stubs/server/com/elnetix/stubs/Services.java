/*
 * Stand-in endpoints of the stub server: the answers of music.163.com, c.y.qq.com / u.y.qq.com,
 * mobilecdn / pubsongscdn / krcs / lyrics .kugou.com, api.kfjie.me, api.bilibili.com,
 * nplserver.kuwo.cn, remote-config.example, aip.baidubce.com / vop.baidu.com and scripts.example,
 * each in the shape the app's callers parse, computed from stubs/catalog.json; plus the stream
 * (generated WAV tone, Range-aware) and cover (generated PNG) URLs those answers name.
 */
package com.elnetix.stubs;

import static com.elnetix.stubs.Catalog.obj;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.elnetix.stubs.Catalog.Playlist;
import com.elnetix.stubs.Catalog.Song;
import com.elnetix.stubs.StubServer.Req;
import com.elnetix.stubs.StubServer.Resp;

/**
 * Routes each request by host and then path to a canned JSON, JSONP, text, redirect or media
 * answer. The answers are built from the shared StubServer.catalog rather than from each service's
 * real data, so only songs and playlists in that catalog are found. When no route matches, a path
 * ending in an audio extension gets a generated six-second WAV sine tone instead of the real
 * recording. A path ending in an image extension gets a generated gradient PNG instead of the real
 * cover, and any other path gets a placeholder front page or a 404. Unlike the real Bilibili CDN,
 * which is not imitated in this respect, the bilivideo.com stream hosts here refuse requests only
 * when the referer lacks "bilibili.com" and otherwise serve the same generated tone.
 */
final class Services {
    private Services() {}

    static final String CONFIG_URL_PATH = "/app/book/config.js";

    static Resp handle(Req r) throws Exception {
        Catalog c = StubServer.catalog;
        String h = r.host, p = r.path;
        if (h.equals("music.163.com")) {
            if (p.startsWith("/api/search/get") || p.startsWith("/api/cloudsearch/")) return neteaseSearch(c, r);
            if (p.equals("/song/media/outer/url")) {
                Song s = c.song("netease", r.param("id").replaceFirst("\\.mp3$", ""));
                return redirect(s == null ? "http://music.163.com/404" : "http://m701.music.126.net/stub/" + s.id + ".mp3");
            }
            if (p.equals("/api/song/lyric")) {
                Song s = c.song("netease", r.param("id"));
                if (s == null) return json(obj("code", 404, "msg", "歌曲不存在"));
                return json(obj("sgc", false, "lrc", obj("version", 1, "lyric", s.lrc),
                        "tlyric", obj("version", 0, "lyric", ""), "code", 200));
            }
            if (p.equals("/api/v6/playlist/detail")) return neteasePlaylist(c, r.param("id"));
            if (p.equals("/api/v3/song/detail") || p.equals("/api/song/detail")) {
                boolean v3 = p.startsWith("/api/v3");
                String ids = v3 ? StubServer.decode(r.bodyText().replaceFirst("^c=", "")) : r.param("ids");
                List<Object> out = new ArrayList<>();
                Matcher m = Pattern.compile("\\d+").matcher(ids);
                while (m.find()) {
                    Song s = c.song("netease", m.group());
                    if (s != null) out.add(neteaseSong(s, v3));
                }
                return json(obj("songs", out, "privileges", new ArrayList<>(), "code", 200));
            }
        } else if (h.equals("c.y.qq.com")) {
            if (p.equals("/soso/fcgi-bin/client_search_cp")) {
                int page = Math.max(1, intOf(r.param("p"), 1)), n = intOf(r.param("n"), 20);
                List<Song> all = c.search("qq", r.param("w"));
                List<Object> list = new ArrayList<>();
                for (Song s : Catalog.page(all, (page - 1) * n, n)) list.add(qqSong(s));
                return json(obj("code", 0, "data", obj("keyword", r.param("w"), "song", obj("curnum", list.size(),
                        "curpage", page, "list", list, "totalnum", all.size())), "message", "", "subcode", 0));
            }
            if (p.equals("/lyric/fcgi-bin/fcg_query_lyric_new.fcg")) {
                Song s = c.song("qq", r.param("songmid"));
                if (s == null) return json(obj("retcode", -1901, "code", -1901, "subcode", -1901));
                // nobase64=1: the text comes entity-escaped (&#58; &#10; ...), as the real service sends it
                String lrc = "1".equals(r.param("nobase64")) ? entities(s.lrc)
                        : Base64.getEncoder().encodeToString(s.lrc.getBytes(StandardCharsets.UTF_8));
                return json(obj("retcode", 0, "code", 0, "subcode", 0, "lyric", lrc, "trans", ""));
            }
            if (p.equals("/qzone/fcg-bin/fcg_ucc_getcdinfo_byids_cp.fcg")) {
                Playlist pl = c.playlist("qq", r.param("disstid"));
                Object doc;
                if (pl == null) {
                    doc = obj("code", -1, "subcode", -1, "msg", "歌单不存在", "cdlist", new ArrayList<>());
                } else {
                    List<Object> list = new ArrayList<>();
                    for (Song s : pl.songs) list.add(qqSong(s));
                    doc = obj("code", 0, "subcode", 0, "cdlist", Arrays.asList(obj("disstid", pl.id, "dissname", pl.title,
                            "logo", "http://y.gtimg.cn/music/photo_new/stub/pl" + pl.id + ".jpg",
                            "total_song_num", list.size(), "songnum", list.size(), "songlist", list)));
                }
                String cb = r.param("jsonpCallback");
                return Resp.text(200, "application/javascript", (cb.isEmpty() ? "callback" : cb) + "(" + Catalog.json(doc) + ")");
            }
        } else if (h.equals("u.y.qq.com") && p.equals("/cgi-bin/musicu.fcg")) {
            Matcher m = Pattern.compile("\"songmid\"\\s*:\\s*\\[\\s*\"([^\"]*)\"").matcher(r.param("data"));
            String mid = m.find() ? m.group(1) : "";
            Song s = c.song("qq", mid);
            Object info = obj("songmid", mid, "filename", "C400" + mid + ".m4a",
                    "purl", s == null ? "" : "C400" + s.id + ".m4a?guid=10000&vkey=STUBVKEY&uin=0&fromtag=66",
                    "result", s == null ? 104003 : 0);
            return json(obj("code", 0, "req_0", obj("code", 0, "data", obj("retcode", 0,
                    "sip", Arrays.asList("http://ws.stream.qqmusic.qq.com/"), "midurlinfo", Arrays.asList(info)))));
        } else if (h.equals("mobilecdn.kugou.com")) {
            if (p.equals("/api/v3/search/song")) {
                int page = Math.max(1, intOf(r.param("page"), 1)), n = intOf(r.param("pagesize"), 20);
                List<Song> all = c.search("kugou", r.param("keyword"));
                List<Object> info = new ArrayList<>();
                for (Song s : Catalog.page(all, (page - 1) * n, n)) {
                    info.add(obj("hash", s.id, "songname", s.title, "singername", s.artist,
                            "filename", s.artist + " - " + s.title, "duration", s.sec, "album_name", s.album));
                }
                return json(obj("status", 1, "error", "", "errcode", 0, "data", obj("total", all.size(), "info", info)));
            }
            if (p.equals("/api/v3/special/song")) {
                Playlist pl = c.playlist("kugou", r.param("specialid"));
                if (pl == null) return json(obj("status", 0, "error", "歌单不存在", "errcode", 20010, "data", obj("total", 0, "info", new ArrayList<>())));
                List<Object> info = new ArrayList<>();
                for (Song s : Catalog.page(pl.songs, (intOf(r.param("page"), 1) - 1) * 100, 100)) {
                    info.add(obj("hash", s.id, "filename", s.artist + " - " + s.title, "duration", s.sec));
                }
                return json(obj("status", 1, "errcode", 0, "data", obj("total", pl.songs.size(), "info", info)));
            }
        } else if (h.equals("pubsongscdn.kugou.com") && p.equals("/v2/get_other_list_file")) {
            Playlist pl = c.playlist("kugou", r.param("global_collection_id"));
            if (pl == null) return json(obj("status", 0, "error_code", 20010, "data", obj("count", 0, "info", new ArrayList<>())));
            List<Object> info = new ArrayList<>();
            for (Song s : Catalog.page(pl.songs, (intOf(r.param("page"), 1) - 1) * 100, 100)) {
                info.add(obj("hash", s.id, "name", s.artist + " - " + s.title, "timelen", s.sec * 1000L,
                        "cover", "http://imge.kugou.com/stdmusic/{size}/stub/" + s.id + ".jpg"));
            }
            return json(obj("status", 1, "error_code", 0, "data", obj("count", pl.songs.size(), "info", info)));
        } else if (h.equals("api.kfjie.me") && p.equals("/music")) {
            // Meting-style url service: type=song lists the song, type=url/pic/lrc serve it
            Song s = c.song("kugou", r.param("id"));
            String type = r.param("type"), base = "https://api.kfjie.me/music?server=kugou&type=";
            if (type.equals("song")) {
                if (s == null) return json(new ArrayList<>());
                return json(Arrays.asList(obj("title", s.title, "author", s.artist, "url", base + "url&id=" + s.id,
                        "pic", base + "pic&id=" + s.id, "lrc", base + "lrc&id=" + s.id)));
            }
            if (s == null) return Resp.text(404, "text/plain", "not found");
            if (type.equals("url")) return audio(r, s.id);
            if (type.equals("pic")) return new Resp(200, "image/png", png(s.id));
            if (type.equals("lrc")) return Resp.text(200, "text/plain", s.lrc);
        } else if (h.equals("krcs.kugou.com") && p.equals("/search")) {
            Song s = c.song("kugou", r.param("hash"));
            List<Object> cands = new ArrayList<>();
            if (s != null) cands.add(obj("id", kugouLyricId(s), "accesskey", s.id, "song", s.title,
                    "singer", s.artist, "duration", s.sec * 1000L));
            return json(obj("status", 200, "info", "OK", "errcode", 200, "errmsg", "OK", "keyword", r.param("keyword"),
                    "proposal", s == null ? "" : kugouLyricId(s), "candidates", cands));
        } else if (h.equals("lyrics.kugou.com") && p.equals("/download")) {
            Song s = c.song("kugou", r.param("accesskey"));
            if (s == null || !kugouLyricId(s).equals(r.param("id"))) return json(obj("status", 404, "info", "no lyric", "content", ""));
            return json(obj("status", 200, "info", "OK", "charset", "utf8", "fmt", "lrc",
                    "content", Base64.getEncoder().encodeToString(s.lrc.getBytes(StandardCharsets.UTF_8))));
        } else if (h.equals("api.bilibili.com")) {
            if (p.equals("/x/frontend/finger/spi")) {
                return json(obj("code", 0, "data", obj("b_3", "5TUB0000-0000-4000-8000-000000000001infoc", "b_4", "stub"), "message", "ok"));
            }
            if (p.equals("/x/web-interface/search/type")) {
                int page = Math.max(1, intOf(r.param("page"), 1));
                List<Song> all = c.search("bili", r.param("keyword"));
                List<Object> rows = new ArrayList<>();
                for (Song s : Catalog.page(all, (page - 1) * 20, 20)) {
                    rows.add(obj("type", "video", "bvid", s.id, "title", s.title, "author", s.artist,
                            "pic", "//i0.hdslb.com/bfs/archive/stub/" + s.id + ".jpg",
                            "duration", (s.sec / 60) + ":" + String.format("%02d", s.sec % 60)));
                }
                return json(obj("code", 0, "message", "0", "ttl", 1, "data", obj("page", page, "pagesize", 20,
                        "numResults", all.size(), "numPages", (all.size() + 19) / 20, "result", rows)));
            }
            Song s = c.song("bili", r.param("bvid"));
            if (p.equals("/x/web-interface/view")) {
                if (s == null) return json(obj("code", -404, "message", "啥都木有", "ttl", 1));
                return json(obj("code", 0, "message", "0", "ttl", 1, "data", obj("bvid", s.id, "cid", s.cid,
                        "title", s.title, "duration", s.sec, "owner", obj("name", s.artist),
                        "pic", "http://i0.hdslb.com/bfs/archive/stub/" + s.id + ".jpg")));
            }
            if (p.equals("/x/player/playurl")) {
                if (s == null || !String.valueOf(s.cid).equals(r.param("cid"))) return json(obj("code", -404, "message", "啥都木有", "ttl", 1));
                String u = "https://upos-sz-mirrorcos.bilivideo.com/upgcxcode/stub/" + s.id + "-1-";
                return json(obj("code", 0, "message", "0", "ttl", 1, "data", obj("dash", obj("duration", s.sec, "audio", Arrays.asList(
                        obj("id", 30280, "baseUrl", u + "30280.m4s?e=stub", "bandwidth", 132000, "mimeType", "audio/mp4"),
                        obj("id", 30216, "baseUrl", u + "30216.m4s?e=stub", "bandwidth", 67000, "mimeType", "audio/mp4"))))));
            }
        } else if (h.equals("nplserver.kuwo.cn") && p.equals("/pl.svc")) {
            Playlist pl = c.playlist("kuwo", r.param("pid"));
            if (pl == null) return json(obj("result", "error", "msg", "歌单不存在"));
            int pn = intOf(r.param("pn"), 0), rn = intOf(r.param("rn"), 100);
            List<Object> list = new ArrayList<>();
            for (Song s : Catalog.page(pl.songs, pn * rn, rn)) {
                list.add(obj("id", String.valueOf(Math.abs((s.platform + s.id).hashCode()) % 90000000 + 10000000),
                        "name", s.title, "artist", s.artist, "album", s.album, "duration", s.sec,
                        "albumpic", "https://img1.kuwo.cn/star/albumcover/300/stub/" + s.id + ".jpg"));
            }
            return json(obj("result", "ok", "id", pl.id, "title", pl.title, "pic",
                    "https://img1.kuwo.cn/star/userpl2015/stub/" + pl.id + ".jpg", "total", pl.songs.size(),
                    "pn", pn, "rn", rn, "musiclist", list));
        } else if (h.equals("remote-config.example")) {
            if (p.equals(CONFIG_URL_PATH)) return Resp.text(200, "application/javascript", configJs());
            if (p.endsWith(".apk")) return new Resp(200, "application/vnd.android.package-archive", apk());
            if (p.equals("/app/book/about.html")) {
                return Resp.text(200, "text/html", "<!doctype html><meta charset=utf-8><title>关于</title><p>stub about page</p>");
            }
        } else if (h.equals("aip.baidubce.com") && p.equals("/oauth/2.0/token")) {
            // The only check is that client_id and client_secret are non-empty, so any such pair
            // gets a token derived from the client_id hash, unlike the real Baidu OAuth endpoint,
            // which validates the credentials.
            if (r.param("client_id").isEmpty() || r.param("client_secret").isEmpty()) {
                return Resp.text(401, "application/json", Catalog.json(obj("error", "invalid_client", "error_description", "unknown client id")));
            }
            return json(obj("access_token", "24.stub" + Integer.toHexString(r.param("client_id").hashCode()) + ".2592000.stub",
                    "expires_in", 2592000, "scope", "audio_voice_assistant_get"));
        } else if (h.equals("vop.baidu.com") && p.equals("/server_api")) {
            return baiduAsr(r);
        } else if (h.equals("scripts.example")) {
            if (p.equals("/musicfree/demo.js")) {
                File f = new File(StubServer.root(), "stubs/scripts/demo.js");
                return new Resp(200, "application/javascript; charset=utf-8", Files.readAllBytes(f.toPath()));
            }
            if (p.equals("/musicfree/sub.json")) {
                return json(obj("desc", "stub MusicFree subscription (stubs/server)", "plugins", Arrays.asList(
                        obj("name", "演示源", "url", "https://scripts.example/musicfree/demo.js", "version", "1.0.0"))));
            }
        }
        // stream and cover hosts named by the answers above, and the sites' front pages
        String lp = p.toLowerCase(Locale.ROOT);
        if (lp.matches(".*\\.(mp3|m4a|m4s|flac|wav|aac)")) {
            if (h.endsWith("bilivideo.com") && !String.valueOf(r.header("referer")).contains("bilibili.com")) {
                return Resp.text(403, "text/plain", "403 Forbidden (no bilibili referer)");
            }
            return audio(r, p);
        }
        if (lp.matches(".*\\.(jpg|jpeg|png|webp)")) return new Resp(200, "image/png", png(h + p));
        if (p.equals("/")) return Resp.text(200, "text/html", "<!doctype html><title>" + h + "</title>stub");
        return Resp.text(404, "text/html", "<!doctype html><title>404</title>not found: " + h + p);
    }

    // ---------- shapes ----------

    private static Resp json(Object o) { return Resp.text(200, "application/json", Catalog.json(o)); }

    private static Resp redirect(String to) {
        Resp p = new Resp(302, null, new byte[0]);
        p.headers.put("Location", to);
        return p;
    }

    private static int intOf(String s, int d) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return d; }
    }

    private static List<Object> artists(Song s) {
        List<Object> out = new ArrayList<>();
        for (String a : s.artist.split(" / ")) out.add(obj("id", 0, "name", a));
        return out;
    }

    private static Object idOf(String id) { return id.matches("\\d{1,18}") ? (Object) Long.valueOf(id) : id; }

    /** search/get and song/detail use artists/album/duration; cloudsearch and v3 use ar/al/dt. */
    private static Map<String, Object> neteaseSong(Song s, boolean v3) {
        Map<String, Object> al = obj("id", 0, "name", s.album, "picUrl", "http://p1.music.126.net/stub/" + s.id + ".jpg");
        return v3 ? obj("id", idOf(s.id), "name", s.title, "ar", artists(s), "al", al, "dt", s.sec * 1000L)
                : obj("id", idOf(s.id), "name", s.title, "artists", artists(s), "album", al, "duration", s.sec * 1000L);
    }

    private static Resp neteaseSearch(Catalog c, Req r) {
        int off = intOf(r.param("offset"), 0), lim = intOf(r.param("limit"), 20);
        List<Song> all = c.search("netease", r.param("s"));
        boolean v3 = r.path.startsWith("/api/cloudsearch/");
        List<Object> songs = new ArrayList<>();
        for (Song s : Catalog.page(all, off, lim)) songs.add(neteaseSong(s, v3));
        Map<String, Object> result = obj("songCount", all.size());
        if (!songs.isEmpty()) result.put("songs", songs);
        return json(obj("result", result, "code", 200));
    }

    /** Like the real one: only the first track inline, all ids in trackIds (the rest via song/detail). */
    private static Resp neteasePlaylist(Catalog c, String id) {
        Playlist pl = c.playlist("netease", id);
        if (pl == null) return json(obj("code", 404, "message", "该歌单已被删除"));
        List<Object> tracks = new ArrayList<>(), ids = new ArrayList<>();
        for (Song s : pl.songs) {
            if (tracks.isEmpty()) tracks.add(neteaseSong(s, true));
            ids.add(obj("id", idOf(s.id), "v", 1));
        }
        return json(obj("code", 200, "playlist", obj("id", idOf(pl.id), "name", pl.title,
                "coverImgUrl", "http://p1.music.126.net/stub/pl" + pl.id + ".jpg", "trackCount", pl.songs.size(),
                "tracks", tracks, "trackIds", ids)));
    }

    private static Map<String, Object> qqSong(Song s) {
        return obj("songid", Math.abs(s.id.hashCode()), "songmid", s.id, "songname", s.title,
                "singer", artists(s), "albumname", s.album, "albummid", s.albummid, "interval", s.sec);
    }

    private static String kugouLyricId(Song s) { return String.valueOf(Math.abs(s.id.hashCode()) % 90000000 + 10000000); }

    /** QQ's nobase64 lyric: every ASCII character other than a letter or digit as &#NN;. */
    private static String entities(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch < 128 && !Character.isLetterOrDigit(ch)) sb.append("&#").append((int) ch).append(';');
            else sb.append(ch);
        }
        return sb.toString();
    }

    /** config.js naming the build after the one in src/main/AndroidManifest.xml (-Dstub.config.build overrides). */
    static String configJs() throws Exception {
        int build = 0;
        String name = "1.0.0";
        File mf = new File(StubServer.root(), "src/main/AndroidManifest.xml");
        if (mf.isFile()) {
            String x = new String(Files.readAllBytes(mf.toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("versionCode\\s*=\\s*\"(\\d+)\"").matcher(x);
            if (m.find()) build = Integer.parseInt(m.group(1));
            m = Pattern.compile("versionName\\s*=\\s*\"([^\"]+)\"").matcher(x);
            if (m.find()) name = m.group(1);
        }
        build = Integer.getInteger("stub.config.build", build + 1);
        Matcher last = Pattern.compile("(\\d+)\\D*$").matcher(name);
        name = last.find() ? name.substring(0, last.start()) + (Integer.parseInt(last.group(1)) + 1) : name + ".1";
        String version = System.getProperty("stub.config.version", name);
        return "/* 远程配置（stub server 的替身：stubs/server/com/elnetix/stubs/Services.java）*/\n"
                + "const config = {\n"
                + "  \"version\": \"" + version + "\",\n"
                + "  \"build\": " + build + ",\n"
                + "  \"notes\": \"1. 新版本演示说明\\n2. 修复若干问题\",\n"
                + "  // 升级包直链\n"
                + "  \"apkUrl\": \"https://remote-config.example/app/book/elnetix-" + version + ".apk\",\n"
                + "  \"force\": false,\n"
                + "  \"showCheckUpdate\": true,\n"
                + "  \"YMAppKey\": \"stub-ym-appkey\",\n"
                + "  \"links\": [\n"
                + "    {\"name\": \"使用说明\", \"url\": \"https://remote-config.example/app/book/about.html\", \"show\": true, \"open\": \"inner\"}\n"
                + "  ]\n"
                + "};\n";
    }

    /** A small zip standing in for the update APK. */
    private static byte[] apk() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("stub.txt"));
            z.write("stand-in update package served by the stub server\n".getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return b.toByteArray();
    }

    /** Baidu short speech: the set phrase for audio with sound, err 3301 for silence. */
    private static Resp baiduAsr(Req r) {
        Object o;
        try { o = Catalog.parse(r.bodyText()); } catch (Exception e) { o = null; }
        Map<?, ?> m = o instanceof Map ? (Map<?, ?>) o : null;
        if (m == null || m.get("token") == null || String.valueOf(m.get("token")).isEmpty()) {
            return json(obj("err_no", 3302, "err_msg", "authentication failed.", "sn", "stub"));
        }
        byte[] pcm;
        try { pcm = Base64.getDecoder().decode(String.valueOf(m.get("speech"))); } catch (Exception e) { pcm = new byte[0]; }
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        // Any audio whose loudest 16-bit sample reaches 500 is answered with the same fixed
        // StubServer.asrPhrase whatever was said, unlike real Baidu speech recognition, which
        // transcribes the audio; only silence or near-silence gets err 3301.
        if (peak < 500) return json(obj("err_no", 3301, "err_msg", "speech quality error.", "sn", "stub"));
        return json(obj("corpus_no", "0", "err_msg", "success.", "err_no", 0, "result", Arrays.asList(StubServer.asrPhrase), "sn", "stub"));
    }

    // ---------- media ----------

    /** 6 s, 22.05 kHz mono 16-bit WAV sine tone (pitch from the key), served with Range support. */
    static Resp audio(Req r, String key) {
        int rate = 22050, n = rate * 6;
        double f = 220 + 55 * Math.abs(key.hashCode() % 8);
        byte[] w = new byte[44 + n * 2];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(w).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * f * i / rate)));
        Resp p = new Resp(200, "audio/wav", w);
        p.headers.put("Accept-Ranges", "bytes");
        String range = r.header("range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split(",")[0].split("-", 2);
            long len = w.length, a, z;
            if (ab[0].trim().isEmpty()) { a = Math.max(0, len - Long.parseLong(ab[1].trim())); z = len - 1; }
            else { a = Long.parseLong(ab[0].trim()); z = ab[1].trim().isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(ab[1].trim())); }
            if (a >= len || a > z) {
                p = new Resp(416, null, new byte[0]);
                p.headers.put("Content-Range", "bytes */" + len);
                return p;
            }
            p.code = 206;
            p.body = Arrays.copyOfRange(w, (int) a, (int) z + 1);
            p.headers.put("Content-Range", "bytes " + a + "-" + z + "/" + len);
        }
        return p;
    }

    /** 96×96 PNG, a two-colour gradient picked from the seed. */
    static byte[] png(String seed) {
        int s = seed.hashCode(), wd = 96;
        int r0 = 60 + (s & 0x7f), g0 = 60 + ((s >> 8) & 0x7f), b0 = 60 + ((s >> 16) & 0x7f);
        byte[] raw = new byte[wd * (1 + wd * 3)];
        for (int y = 0, i = 0; y < wd; y++) {
            raw[i++] = 0;
            for (int x = 0; x < wd; x++) {
                raw[i++] = (byte) (r0 + x); raw[i++] = (byte) (g0 + y); raw[i++] = (byte) (b0 + (x + y) / 2);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = Arrays.copyOf(buf, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(wd).putInt(wd).put(new byte[] { 8, 2, 0, 0, 0 }).array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
