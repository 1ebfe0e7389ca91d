/*
 * Collects songs for a rotating set of fixed keywords using a named source line, "all" by default.
 * fetch shuffles a copy of the keywords and runs SourceApi.search on up to three of them. It drops
 * case-insensitive title|artist duplicates and stops once need songs are collected. activeSource
 * is a volatile shared setting, and nextKeyword cycles a synchronized counter.
 */
package com.elnetix.music;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * 抖音热歌：抖音风关键词 + 当前启用线路（默认 "all"）搜索聚合。
 * 调用方自己丢后台线程。
 */
public final class DouyinHot {

    private DouyinHot() {}

    // 抖音风格关键词
    private static final String[] KEYWORDS = new String[] {
        "抖音热歌", "抖音神曲", "抖音 BGM", "抖音最火歌曲", "抖音热歌榜",
        "热门短视频歌曲", "抖音 DJ", "抖音翻唱", "抖音治愈系", "抖音车载"
    };

    // 当前启用线路；为空时用 "all"
    private static volatile String activeSource = "all";

    public static void setActiveSource(String key) {
        // A null or empty key resets the source to "all".
        activeSource = (key == null || key.length() == 0) ? "all" : key;
    }

    public static String getActiveSource() { return activeSource; }

    /** 随机抽取一个关键词 */
    public static String randomKeyword() {
        Random r = new Random();
        return KEYWORDS[r.nextInt(KEYWORDS.length)];
    }

    // 顺序轮询的独立索引
    private static int kwIdx = 0;
    /** 按顺序拿下一个关键词；首次为 KEYWORDS[0]，之后递增。 */
    public static synchronized String nextKeyword() {
        // The index wraps with modulo, so the eleventh call returns KEYWORDS[0] again.
        String k = KEYWORDS[kwIdx % KEYWORDS.length];
        kwIdx++;
        return k;
    }

    /**
     * 取一批抖音热歌 Song（按 title|artist 去重），用当前启用线路。
     */
    public static List<Song> fetch(int need) {
        return fetch(need, activeSource);
    }

    /** 从指定线路取：最多试 3 个随机关键词，凑满 need 即停 */
    public static List<Song> fetch(int need, String source) {
        List<Song> out = new ArrayList<Song>();
        Set<String> seen = new HashSet<String>();
        // 打乱关键词顺序
        String[] shuffled = new String[KEYWORDS.length];
        System.arraycopy(KEYWORDS, 0, shuffled, 0, KEYWORDS.length);
        // The list from Arrays.asList writes through to shuffled, so this shuffles the copy and
        // leaves KEYWORDS untouched.
        Collections.shuffle(Arrays.asList(shuffled));

        if (source == null || source.length() == 0) source = "all";
        int tries = 0;
        // tries counts failed searches too, so there are at most three search calls; a need of
        // zero or less makes none and returns an empty list.
        for (int k = 0; k < shuffled.length && tries < 3 && out.size() < need; k++) {
            tries++;
            try {
                List<Song> r = SourceApi.search(shuffled[k], source);
                for (int i = 0; i < r.size() && out.size() < need; i++) {
                    Song s = r.get(i);
                    String key = (s.title + "|" + s.artist).toLowerCase(Locale.US);
                    if (seen.add(key)) out.add(s);
                }
            } catch (Exception ignored) {}
        }
        // The final shuffle mixes results from different keywords.
        Collections.shuffle(out);
        return out;
    }
}
