/*
 * Finds LRC lyrics for a Song and turns them into time-sorted lines. fetchResult tries three
 * routes in turn: the song's own source and id, then other hits from the same source ordered by
 * closeness in duration, then hits from the other lyric sources that pass strictSame and
 * durationOk. Each route fetches text through rawBySource, which hands off to a per-source fetcher
 * that talks to the platform over HTTP. parseLrc converts raw text into Line entries, and the
 * local-file helpers store and reload that text beside an audio file. searchVersions and
 * versionCandidates run one search thread per source and collect the hits in the order the sources
 * were given.
 */
package com.elnetix.music;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Lyrics {
    private Lyrics() {}

    /**
     * One timed lyric line. timeMs is the start time in milliseconds after any offset tag is
     * applied, and it is never negative when built by parseLrc. text is the lyric with its time
     * tags removed.
     */
    public static class Line {
        public int timeMs;
        public String text;
        public Line(int t, String s) { timeMs = t; text = s; }
    }

    /**
     * Returns null both when no source yields text and when the text holds no timed line, so
     * callers never get an empty list from here.
     */
    public static List<Line> fetch(Song s) {
        String raw = fetchRaw(s);
        if (raw == null) return null;
        List<Line> parsed = parseLrc(raw);
        return parsed.isEmpty() ? null : parsed;
    }

    /**
     * Passing 0 as the expected duration makes fetchResult fall back to the song's own durationMs
     * for the duration checks.
     */
    public static String fetchRaw(Song s) {
        return fetchResult(s, 0).raw;
    }

    /**
     * Outcome of fetchResult. raw stays null when every route fails; label, durationMs and from
     * then keep their defaults and trusted stays false. Every route that returns text sets trusted
     * to true. durationMs is the length of the song the lyrics came from, which can differ from
     * the requested song on the later routes. nolyric is true only when the first route saw an
     * explicit empty answer and no later route found text.
     */
    public static class Result {
        public String raw = null;
        public String label = null;
        public boolean trusted = false;
        public long durationMs = 0;
        public Song from = null;
        public boolean nolyric = false;
    }

    /**
     * Routes are tried in order and the first non-empty text wins. Exceptions in any route are
     * swallowed, so a failing source only moves the search on. An expectDurationMs above 0
     * overrides the song's own length for ordering and filtering.
     */
    public static Result fetchResult(Song s, long expectDurationMs) {
        Result r = new Result();
        if (s == null) return r;
        // One-element array used as an out-parameter. Only the netease fetcher writes it, and only
        // when it parsed a reply with no usable lyric field.
        boolean[] nolyric = new boolean[1];
        try {
            String raw = rawBySource(s.source, s.sid, nolyric);
            if (raw != null && raw.length() > 0) {
                r.raw = raw;
                r.label = sourceLabel(s.source);
                r.trusted = true;
                r.durationMs = s.durationMs;
                r.from = s;
                return r;
            }
        } catch (Exception ignored) {}
        // Recorded before the fallback routes. Each successful later route clears it again, so it
        // survives only when nothing else was found.
        r.nolyric = nolyric[0];
        long expect = expectDurationMs > 0 ? expectDurationMs : s.durationMs;
        // The same-source retry runs only for songs from a lyric source that have a title; other
        // songs go straight to the cross-source search.
        if (isLyricSource(s.source) && s.title != null && s.title.length() > 0) {
            try {
                List<Song> same = SourceApi.searchOne(s.title + " " + s.artist, s.source);
                // The song's own sid is passed into rankMatches here, whereas candidates passes
                // null in that position.
                same = SourceApi.rankMatches(s, same, 6, s.sid, 1);
                same = orderByClosest(same, expect);
                // Only the three hits closest in duration are fetched at most, which caps the
                // network calls of this route at three.
                int tries = Math.min(3, same.size());
                for (int i = 0; i < tries; i++) {
                    Song c = same.get(i);
                    String raw = rawBySource(c.source, c.sid);
                    if (raw != null && raw.length() > 0) {
                        r.raw = raw;
                        r.label = sourceLabel(c.source) + " · 同源";
                        r.trusted = true;
                        r.durationMs = c.durationMs;
                        r.from = c;
                        r.nolyric = false;
                        return r;
                    }
                }
            } catch (Exception ignored) {}
        }
        // Cross-source hits are not reordered by duration. Each one must pass strictSame and
        // durationOk before its lyrics are fetched, and they are tried in the order candidates
        // returns them.
        List<Song> cands = candidates(s);
        for (int i = 0; i < cands.size(); i++) {
            Song c = cands.get(i);
            if (!strictSame(s, c)) continue;
            if (!durationOk(expect, c.durationMs)) continue;
            try {
                String raw = rawBySource(c.source, c.sid);
                if (raw != null && raw.length() > 0) {
                    r.raw = raw;
                    r.label = sourceLabel(c.source) + " · 跨源";
                    r.trusted = true;
                    r.durationMs = c.durationMs;
                    r.from = c;
                    r.nolyric = false;
                    return r;
                }
            } catch (Exception ignored) {}
        }
        return r;
    }

    /**
     * Entries with no known duration only fill the slot while nothing has been chosen yet. Any
     * later entry with a duration replaces them, because bestDiff is still Long.MAX_VALUE.
     * Example: expected 200000 with durations 0, 195000, 203000 picks the first, then the second
     * (diff 5000), then the third (diff 3000). When the expectation is 0 or less, the first
     * element is returned as is.
     */
    public static Song pickClosest(List<Song> cands, long expectDurationMs) {
        if (cands == null || cands.isEmpty()) return null;
        if (expectDurationMs <= 0) return cands.get(0);
        Song best = null;
        long bestDiff = Long.MAX_VALUE;
        for (int i = 0; i < cands.size(); i++) {
            Song c = cands.get(i);
            if (c == null || c.durationMs <= 0) {
                if (best == null) best = c;
                continue;
            }
            long d = Math.abs(c.durationMs - expectDurationMs);
            if (d < bestDiff) { bestDiff = d; best = c; }
        }
        return best;
    }

    /**
     * Returns a new list without nulls, sorted by absolute duration gap. Songs with no duration,
     * or every song when expectDurationMs is 0 or less, get the maximum gap and sort last.
     * Collections.sort is stable, so equal gaps keep the input order from rankMatches.
     */
    public static List<Song> orderByClosest(List<Song> src, final long expectDurationMs) {
        List<Song> out = new ArrayList<Song>();
        if (src == null) return out;
        for (int i = 0; i < src.size(); i++) if (src.get(i) != null) out.add(src.get(i));
        Collections.sort(out, new Comparator<Song>() {
            public int compare(Song a, Song b) {
                long da = gapOf(a, expectDurationMs);
                long db = gapOf(b, expectDurationMs);
                if (da == db) return 0;
                return da < db ? -1 : 1;
            }
            private long gapOf(Song s, long expect) {
                if (s == null || s.durationMs <= 0 || expect <= 0) return Long.MAX_VALUE;
                return Math.abs(s.durationMs - expect);
            }
        });
        return out;
    }

    /**
     * Searches each lyric source other than the song's own by title plus artist and appends the
     * ranked hits, source by source in LYRIC_SOURCES order. A source that throws contributes
     * nothing, and a missing title gives an empty list.
     */
    public static List<Song> candidates(Song s) {
        List<Song> out = new ArrayList<Song>();
        if (s == null || s.title == null || s.title.length() == 0) return out;
        for (int i = 0; i < LYRIC_SOURCES.length; i++) {
            if (LYRIC_SOURCES[i].equals(s.source)) continue;
            try {
                List<Song> r = SourceApi.searchOne(s.title + " " + s.artist, LYRIC_SOURCES[i]);
                r = SourceApi.rankMatches(s, r, 6, null, 1);
                out.addAll(r);
            } catch (Exception ignored) {}
        }
        return out;
    }

    // ===== Source resolution helpers =====
    public static final String[] LYRIC_SOURCES = { "netease", "qq", "kugou" };

    /**
     * Exact, case-sensitive match against LYRIC_SOURCES; null is never a lyric source.
     */
    public static boolean isLyricSource(String source) {
        if (source == null) return false;
        for (int i = 0; i < LYRIC_SOURCES.length; i++) {
            if (LYRIC_SOURCES[i].equals(source)) return true;
        }
        return false;
    }

    /**
     * Puts the given source first when it is a lyric source, then the rest in LYRIC_SOURCES order.
     * For example, "qq" gives qq, netease, kugou, while "bili" or null gives netease, qq, kugou.
     */
    public static String[] preferredLyricSources(String source) {
        String[] out = new String[LYRIC_SOURCES.length];
        int n = 0;
        if (isLyricSource(source)) out[n++] = source;
        for (int i = 0; i < LYRIC_SOURCES.length; i++) {
            if (!LYRIC_SOURCES[i].equals(source) && n < out.length) out[n++] = LYRIC_SOURCES[i];
        }
        while (n < out.length) out[n++] = LYRIC_SOURCES[0];
        return out;
    }

    /**
     * Returns an opaque ARGB colour per source key, with one shared colour for any other key,
     * including null.
     */
    public static int lyricSourceTint(String source) {
        if ("netease".equals(source)) return 0xFFFF6B6B;
        if ("qq".equals(source))      return 0xFF31C27C;
        if ("kugou".equals(source))   return 0xFF2CA2F0;
        if ("bili".equals(source))    return 0xFFFB7299;
        return 0xFFF0B429;
    }

    /**
     * Stable two-pass partition: songs that strictSame matches against target come first and the
     * rest follow, each group keeping its input order. Nulls are dropped, and a null target just
     * copies the list.
     */
    public static List<Song> softRankStable(List<Song> src, Song target) {
        List<Song> out = new ArrayList<Song>();
        if (src == null) return out;
        if (target != null) {
            for (int i = 0; i < src.size(); i++)
                if (src.get(i) != null && strictSame(target, src.get(i))) out.add(src.get(i));
            for (int i = 0; i < src.size(); i++)
                if (src.get(i) != null && !strictSame(target, src.get(i))) out.add(src.get(i));
        } else {
            for (int i = 0; i < src.size(); i++) if (src.get(i) != null) out.add(src.get(i));
        }
        return out;
    }

    /**
     * Concatenates the groups in list order without removing duplicates, so earlier groups rank
     * higher. Null groups are skipped.
     */
    public static List<Song> mergeByPriority(List<List<Song>> groups) {
        List<Song> out = new ArrayList<Song>();
        if (groups == null) return out;
        for (int i = 0; i < groups.size(); i++) {
            List<Song> g = groups.get(i);
            if (g != null) out.addAll(g);
        }
        return out;
    }

    // ===== Multi-source version candidate search (callback-per-platform) =====
    public interface VersionSink {
        /**
         * Called once per source index from that source's worker thread, not from the caller's
         * thread. On failure the list is empty.
         */
        void onPlatform(int index, String source, List<Song> songs);
    }

    /**
     * When the sink implements this interface, searchVersions calls only onPlatformResult and
     * never onPlatform. error is null on success.
     */
    public interface VersionSink2 extends VersionSink {
        void onPlatformResult(int index, String source, List<Song> songs, String error);
    }

    /**
     * Starts one thread per entry of sources and blocks the caller until all have reported or 15
     * seconds pass. Nothing starts for a blank keyword, null sources or a null sink. Results are
     * capped at perSource per source, or at 8 when perSource is 0 or less, after softRankStable
     * moves strict matches to the front.
     */
    public static void searchVersions(final String kw, final String[] sources,
                                      final Song target, final int perSource,
                                      final VersionSink sink) {
        if (kw == null || kw.trim().length() == 0) return;
        if (sources == null || sink == null) return;
        final String query = kw.trim();
        final int cap = perSource > 0 ? perSource : 8;
        final CountDownLatch latch = new CountDownLatch(sources.length);
        for (int i = 0; i < sources.length; i++) {
            final int idx = i;
            final String src = sources[i];
            new Thread(new Runnable() {
                public void run() {
                    List<Song> got = new ArrayList<Song>();
                    String errMsg = null;
                    try {
                        // A null entry in sources still reports an empty list with no error, so
                        // every index gets exactly one callback.
                        if (src != null) {
                            List<Song> raw = SourceApi.searchOne(query, src);
                            raw = softRankStable(raw, target);
                            int take = Math.min(cap, raw.size());
                            for (int k = 0; k < take; k++) got.add(raw.get(k));
                        }
                    } catch (Exception ex) {
                        errMsg = ex.getMessage();
                        // An exception without a message still produces non-null error text, so a
                        // VersionSink2 can tell a failure from an empty result.
                        if (errMsg == null || errMsg.length() == 0) errMsg = "请求失败";
                    }
                    try {
                        if (sink instanceof VersionSink2) {
                            ((VersionSink2) sink).onPlatformResult(idx, src, got, errMsg);
                        } else {
                            sink.onPlatform(idx, src, got);
                        }
                    } finally {
                        // Counting down in finally keeps the wait from running the full 15 seconds
                        // when the sink throws.
                        latch.countDown();
                    }
                }
            }, "lyric-src-" + src).start();
        }
        try {
            // The timeout result is ignored. Threads still running after it may call the sink
            // after this method has returned.
            latch.await(15L, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}
    }

    /**
     * Synchronous wrapper with one bucket per source index, so results land in the order of
     * sources rather than in finishing order. A source that has not reported within the wait
     * leaves its bucket empty.
     */
    public static List<Song> versionCandidates(String kw, String[] sources,
                                               final Song target, int perSource) {
        final List<List<Song>> buckets = new ArrayList<List<Song>>();
        if (sources != null)
            for (int i = 0; i < sources.length; i++) buckets.add(new ArrayList<Song>());
        searchVersions(kw, sources, target, perSource, new VersionSink() {
            public void onPlatform(int index, String source, List<Song> songs) {
                if (index < 0 || index >= buckets.size() || songs == null) return;
                buckets.set(index, songs);
            }
        });
        return mergeByPriority(buckets);
    }

    public static String rawBySource(String source, String sid) throws Exception {
        return rawBySource(source, sid, null);
    }

    // 带 noLyric out-param，给上层传递"网易云明确无歌词"信号
    public static String rawBySource(String source, String sid, boolean[] noLyric) throws Exception {
        // Only the netease fetcher receives the noLyric flag. Unknown sources return null without
        // any request.
        if ("netease".equals(source)) return neteaseRaw(sid, noLyric);
        if ("qq".equals(source)) return qqRaw(sid);
        if ("kugou".equals(source)) return kugouRaw(sid);
        return null;
    }

    /**
     * Display label per source key; any other key, including null, gets the local label.
     */
    public static String sourceLabel(String source) {
        if ("netease".equals(source)) return "网易云";
        if ("qq".equals(source)) return "QQ音乐";
        if ("kugou".equals(source)) return "酷狗";
        if ("bili".equals(source)) return "B站";
        return "本地";
    }

    /**
     * Both titles must match after plainTitle cleaning, carry the same set of version words, and
     * have compatible artists. The check is not symmetric, because artistCompatible looks for the
     * first song's artist in the second song.
     */
    public static boolean strictSame(Song a, Song b) {
        if (a == null || b == null) return false;
        if (!titleCompatible(a.title, b.title)) return false;
        if (!versionCompatible(a.title, b.title)) return false;
        return artistCompatible(a, b);
    }

    public static boolean durationOk(long expectedMs, long actualMs) {
        if (expectedMs <= 0 || actualMs <= 0) return true;
        // Example: expected 200000 and actual 208000 gives diff 8000, and 800000 <= 1000000
        // passes. Expected 100000 with diff 6000 passes the 8-second limit but fails the
        // percentage, since 600000 > 500000. An unknown length on either side always passes.
        long diff = Math.abs(expectedMs - actualMs);
        // 允许最多 8 秒且不超过 5% 的时长差
        return diff <= 8000L
                && diff * 100L <= expectedMs * 5L;
    }

    /**
     * Equal cleaned titles match. Otherwise the shorter title must appear inside the longer one
     * and be at most 8 characters shorter. An empty cleaned title never matches, so a title made
     * only of brackets or noise words fails.
     */
    private static boolean titleCompatible(String a, String b) {
        String na = plainTitle(a);
        String nb = plainTitle(b);
        if (na.length() == 0 || nb.length() == 0) return false;
        if (na.equals(nb)) return true;
        String shortT = na.length() <= nb.length() ? na : nb;
        String longT = shortT.equals(na) ? nb : na;
        return longT.contains(shortT) && longT.length() - shortT.length() <= 8;
    }

    /**
     * Compares the raw titles with brackets included. So "Song (Live)", with tag "live|", and
     * "Song", with the empty tag, are rejected even though plainTitle makes them equal.
     */
    private static boolean versionCompatible(String a, String b) {
        return versionTag(a).equals(versionTag(b));
    }

    /**
     * Matched as substrings of the lowercased title. This array's order fixes the order inside the
     * tag string, so equal word sets always give equal tags.
     */
    private static final String[] VERSION_WORDS = { "live", "现场", "remix", "翻唱", "cover",
            "伴奏", "instrumental", "纯音乐", "dj", "demo", "acoustic", "不插电",
            "钢琴版", "吉他版", "串烧" };

    private static String versionTag(String title) {
        String n = title == null ? "" : title.toLowerCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < VERSION_WORDS.length; i++) {
            if (n.contains(VERSION_WORDS[i])) sb.append(VERSION_WORDS[i]).append('|');
        }
        return sb.toString();
    }

    private static boolean artistCompatible(Song a, Song b) {
        String aa = norm(a.artist);
        String ba = norm(b.artist);
        // An unknown artist on the first song accepts anything, but an unknown artist on the
        // second song rejects it.
        if (aa.length() == 0) return true;
        if (ba.length() == 0) return false;
        if (ba.contains(aa) || aa.contains(ba)) return true;
        // Last chance: the first song's artist appears in the second song's cleaned title, as when
        // the artist is written into the title itself.
        return plainTitle(b.title).contains(aa);
    }

    /**
     * Lowercases, drops everything inside ASCII or full-width round and square brackets (nesting
     * is counted, stray closers are ignored), replaces noise words with spaces, then keeps only
     * letters and digits. The replacements are plain substring matches, so they also hit inside
     * longer words. Example: "Song (Live Version) feat. X" becomes "song  feat. x", then "song   .
     * x", then "songx".
     */
    private static String plainTitle(String s) {
        if (s == null) return "";
        String t = s.toLowerCase();
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '(' || c == '[' || c == '（' || c == '【') {
                depth++;
                continue;
            }
            if (c == ')' || c == ']' || c == '）' || c == '】') {
                if (depth > 0) depth--;
                continue;
            }
            if (depth == 0) sb.append(c);
        }
        String out = sb.toString();
        String[] noise = { "feat", "ft", "live", "remix", "cover", "instrumental",
                "伴奏", "翻唱", "完整版", "高音质", "无损", "官方", "现场", "纯音乐",
                "钢琴", "dj", "mv", "版" };
        for (int i = 0; i < noise.length; i++) out = out.replace(noise[i], " ");
        return norm(out);
    }

    /**
     * Keeps letters and digits only, lowercased, so spaces, punctuation and symbols never affect
     * comparisons.
     */
    private static String norm(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    private static String qqRaw(String sid) throws Exception {
        String lrc = SourceApi.qqLyric(sid);
        if (lrc == null || lrc.length() == 0) return null;
        return lrc;
    }

    // 多地址兜底：依次尝试，首个含 JSON 的回包即用
    private static final String NETEASE_COOKIE = "os=pc; appver=8.9.70;";

    /**
     * Tries the URLs in order and keeps the first reply containing '{'; a network error just moves
     * on to the next one. noLyric is set only when a reply parsed as JSON but held no usable
     * field. An unreachable or unparseable reply gives null without setting the flag.
     */
    private static String neteaseRaw(String sid, boolean[] noLyric) throws Exception {
        if (sid == null || sid.length() == 0) return null;
        String enc = HttpUtils.encode(sid);
        String[] mirrors = new String[] {
            "https://music.163.com/api/song/lyric?os=pc&id=" + enc + "&lv=-1&kv=-1&tv=-1",
            "http://music.163.com/api/song/lyric?id=" + enc + "&lv=1&kv=1&tv=-1",
            "https://music.163.com/api/song/lyric?id=" + enc + "&lv=-1&kv=-1&tv=-1"
        };
        String body = null;
        for (int i = 0; i < mirrors.length && body == null; i++) {
            try {
                String b = HttpUtils.get(mirrors[i], 12000, "https://music.163.com/", NETEASE_COOKIE);
                if (b != null && b.indexOf('{') >= 0) body = b;
            } catch (Exception ignored) {}
        }
        if (body == null) return null;
        JSONObject o;
        try {
            o = new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
        String chosen = pickUsableLyric(o);
        if (chosen == null) {
            if (noLyric != null) noLyric[0] = true;
            return null;
        }
        return chosen;
    }

    // 只认定"真正可用"的歌词：空字段或只含占位内容的字段都跳过，全部不可用时按"无歌词"处理。
    private static String pickUsableLyric(JSONObject o) {
        // 普通歌词优先，其次翻译歌词，最后卡拉 OK 逐字歌词兜底
        String[] keys = { "lrc", "tlyric", "klyric" };
        // A field that is empty or holds only placeholder text is skipped rather than ending the
        // search.
        for (int i = 0; i < keys.length; i++) {
            String raw = lyricField(o, keys[i]);
            if (raw.length() <= 0) continue;
            if (isPlaceholderLyric(raw)) continue;
            return raw;
        }
        return null;
    }

    /**
     * Treats null, tag-only text, and short text containing a no-lyric phrase as a placeholder.
     * Example: "[00:00.00]纯音乐 请欣赏" loses its time tag and whitespace, leaving 6 characters that
     * contain a listed phrase, so it counts as a placeholder.
     */
    public static boolean isPlaceholderLyric(String raw) {
        if (raw == null) return true;
        String stripped = TIME_TAG.matcher(raw).replaceAll(" ");
        // 剥掉其余方括号标签（如 [ti:..]、[ar:..]）
        stripped = stripped.replaceAll("\\[[^\\]]{0,40}\\]", " ");
        // Removes ordinary whitespace plus ideographic spaces and byte-order marks, so the length
        // test counts visible characters only.
        stripped = stripped.replaceAll("[\\s\\u3000\\uFEFF]", "");
        if (stripped.length() == 0) return true;
        // 剩下的文本较长时视为真实歌词，较短时再检查占位用语
        if (stripped.length() > 30) return false;
        String t = stripped.toLowerCase();
        // Whitespace is gone by now, so "no lyric" is looked for as "nolyric".
        String[] bad = new String[] {
            "暂无歌词", "无歌词", "没有填词", "纯音乐", "请您欣赏",
            "此歌曲没有", "instrumental", "nolyric"
        };
        for (int i = 0; i < bad.length; i++) if (t.contains(bad[i])) return true;
        return false;
    }

    /**
     * Returns the trimmed, BOM-stripped lyric string of the object under key, or an empty string
     * when that object is missing.
     */
    private static String lyricField(JSONObject o, String key) {
        JSONObject f = o.optJSONObject(key);
        if (f == null) return "";
        String v = f.optString("lyric", "");
        if (v == null) return "";
        return HttpUtils.stripBom(v).trim();
    }

    /**
     * Makes two requests: a search keyed by sid as a hash, whose first candidate supplies id and
     * accesskey, then a download whose content field is Base64 LRC text decoded as UTF-8. A
     * missing field, bad JSON or bad Base64 gives null rather than an exception.
     */
    private static String kugouRaw(String sid) throws Exception {
        if (sid == null || sid.length() == 0) return null;
        String searchUrl = "http://krcs.kugou.com/search?ver=1&man=yes&client=mobi&keyword=&duration=&hash=" +
                URLEncoder.encode(sid, "UTF-8");
        JSONObject so;
        try {
            so = new JSONObject(HttpUtils.get(searchUrl, 12000));
        } catch (Exception e) {
            return null;
        }
        JSONArray hits = so.optJSONArray("candidates");
        if (hits == null || hits.length() == 0) return null;
        JSONObject first = hits.optJSONObject(0);
        if (first == null) return null;
        String id = first.optString("id", "");
        String ak = first.optString("accesskey", "");
        if (id.length() == 0 || ak.length() == 0) return null;
        String dlUrl = "http://lyrics.kugou.com/download?ver=1&client=pc&id=" +
                URLEncoder.encode(id, "UTF-8") + "&accesskey=" + URLEncoder.encode(ak, "UTF-8") +
                "&fmt=lrc&charset=utf8";
        JSONObject dl;
        try {
            dl = new JSONObject(HttpUtils.get(dlUrl, 12000));
        } catch (Exception e) {
            return null;
        }
        String content = dl.optString("content", "");
        if (content.length() == 0) return null;
        byte[] bytes;
        try {
            bytes = Base64.decode(content, Base64.DEFAULT);
        } catch (Throwable e) {
            return null;
        }
        String text = new String(bytes, "UTF-8");
        text = HttpUtils.stripBom(text).trim();
        return text.length() == 0 ? null : text;
    }

    /**
     * Swaps the extension for .lrc, and a dot counts only when it comes after the last slash or
     * backslash. Example: "/music/song.mp3" gives "/music/song.lrc", and "/music/a.b/song" gives
     * "/music/a.b/song.lrc".
     */
    public static File localLrcFile(String localPath) {
        if (localPath == null || localPath.length() == 0) return null;
        int slash = Math.max(localPath.lastIndexOf('/'), localPath.lastIndexOf('\\'));
        int dot = localPath.lastIndexOf('.');
        String base = dot > slash ? localPath.substring(0, dot) : localPath;
        return new File(base + ".lrc");
    }

    /**
     * Writes to a .part file beside the target, deletes any old .lrc, then renames the new file
     * into place. Returns false for empty text, a null path, or any failure.
     */
    public static boolean writeLocalLrc(String localPath, String raw) {
        if (raw == null || raw.length() == 0) return false;
        File dst = localLrcFile(localPath);
        if (dst == null) return false;
        File tmp = new File(dst.getAbsolutePath() + ".part");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            fos.write(raw.getBytes("UTF-8"));
            fos.flush();
            fos.close();
            fos = null;
            // renameTo may not replace an existing file, so the old file is removed first; if it
            // cannot be removed, the method gives up.
            if (dst.exists() && !dst.delete()) return false;
            boolean ok = tmp.renameTo(dst);
            if (!dst.exists()) tmp.delete();
            return ok;
        } catch (Throwable ignored) {
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
            // The .part file is removed whenever the target does not exist afterwards, so failed
            // attempts leave no leftovers.
            if (!dst.exists()) tmp.delete();
        }
        return false;
    }

    /**
     * Decodes as UTF-8 and falls back to GBK when the text contains replacement characters or
     * yields no timed line. The GBK result is used only if it parses to something. Returns null
     * instead of an empty list.
     */
    public static List<Line> readLocalLrc(String localPath) {
        File f = localLrcFile(localPath);
        if (f == null || !f.isFile()) return null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            long total = 0;
            int n;
            // 最多读取 512 KB
            while ((n = fis.read(buf)) > 0) {
                total += n;
                // The chunk that crosses the limit is not written, so the kept bytes never exceed
                // 524288.
                if (total > 524288L) break;
                bos.write(buf, 0, n);
            }
            byte[] bytes = bos.toByteArray();
            String text = new String(bytes, "UTF-8");
            List<Line> parsed = parseLrc(text);
            if (text.indexOf('\uFFFD') >= 0 || parsed.isEmpty()) {
                try {
                    List<Line> gbk = parseLrc(new String(bytes, "GBK"));
                    if (!gbk.isEmpty()) parsed = gbk;
                } catch (Throwable ignored) {}
            }
            return parsed.isEmpty() ? null : parsed;
        } catch (Throwable e) {
            return null;
        } finally {
            if (fis != null) try { fis.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Minutes take one to three digits and seconds one or two; the optional fraction follows a dot
     * or a colon.
     */
    private static final Pattern TIME_TAG =
        Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    /**
     * Signed millisecond value; parseLrc uses only the first occurrence in the text.
     */
    private static final Pattern OFFSET_TAG =
        Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);
    /**
     * Credit and platform-promotion phrases. parseLrc drops a matching line only when it starts
     * within the first 5 seconds.
     */
    private static final Pattern META_LINE =
        Pattern.compile(
            "(作词|作曲|编曲|演唱|制作人|混音|母带|监制|歌词[:：]|词[:：]|曲[:：]"
          + "|听歌就在|星曜计划|酷狗音乐|QQ音乐|网易云音乐|酷我音乐|百度音乐"
          + "|lyrics?\\s*by|composed?\\s*by|arranged?\\s*by|written\\s*by)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Splits on LF or CRLF, reads every time tag in a line and keeps only the text after the last
     * tag, so text before or between tags is lost. Lines with no tag or empty text are skipped.
     * The result is sorted by time, and entries that share a time are reduced to the first.
     */
    public static List<Line> parseLrc(String text) {
        List<Line> out = new ArrayList<Line>();
        if (text == null) return out;
        int offsetMs = 0;
        Matcher om = OFFSET_TAG.matcher(text);
        if (om.find()) {
            try { offsetMs = Integer.parseInt(om.group(1)); } catch (Exception ignored) {}
            // Offsets beyond one minute in either direction are ignored rather than applied.
            if (offsetMs < -60000 || offsetMs > 60000) offsetMs = 0;
        }
        String[] lines = text.split("\\r?\\n");
        for (int k = 0; k < lines.length; k++) {
            String ln = lines[k];
            if (ln == null) continue;
            Matcher m = TIME_TAG.matcher(ln);
            List<Integer> times = new ArrayList<Integer>();
            int last = 0;
            while (m.find()) {
                // Example: "[01:02.5]" gives 62 seconds, then 62000 + 500 = 62500 ms.
                int t = parseInt(m.group(1)) * 60 + parseInt(m.group(2));
                t = t * 1000 + parseFrac(m.group(3));
                times.add(t);
                last = m.end();
            }
            if (times.isEmpty()) continue;
            String s = ln.substring(last).trim();
            if (s.length() == 0) continue;
            // 开头 5 秒内的制作信息行不当作歌词
            if (times.get(0) < 5000 && META_LINE.matcher(s).find()) continue;
            // Each time tag on a line yields its own Line with the same text, so
            // "[00:10][01:20]chorus" becomes two entries. The offset tag value is subtracted from
            // every stamp (a positive offset shows lines earlier) and negative results are clamped to 0.
            for (int j = 0; j < times.size(); j++) {
                int shifted = times.get(j) - offsetMs;
                if (shifted < 0) shifted = 0;
                out.add(new Line(shifted, s));
            }
        }
        // The subtraction cannot overflow, since stamps are non-negative and at most 999 minutes.
        // Collections.sort is stable, so lines with equal times keep file order and the dedup pass
        // keeps the earliest written.
        Collections.sort(out, new Comparator<Line>() {
            public int compare(Line a, Line b) { return a.timeMs - b.timeMs; }
        });
        List<Line> dedup = new ArrayList<Line>();
        int prevTime = -1;
        for (int i = 0; i < out.size(); i++) {
            Line l = out.get(i);
            if (l.timeMs == prevTime) continue;
            dedup.add(l);
            prevTime = l.timeMs;
        }
        return dedup;
    }

    /**
     * Yields 0 instead of throwing on null or non-numeric input.
     */
    private static int parseInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    /**
     * Scales the fraction by its digit count: "5" is 500 ms, "05" is 50 ms and "005" is 5 ms. A
     * missing fraction is 0.
     */
    private static int parseFrac(String s) {
        if (s == null || s.length() == 0) return 0;
        int v = parseInt(s);
        if (s.length() == 1) return v * 100;
        if (s.length() == 2) return v * 10;
        return v;
    }
}
