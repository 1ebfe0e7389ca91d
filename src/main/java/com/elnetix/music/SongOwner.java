/*
 * Checks song lists against the set of active custom script URLs. sanitize builds a new list: it
 * drops songs whose custom: source names an inactive script and clears script-derived fields on
 * the rest. bind stamps one script URL onto songs in place.
 */
package com.elnetix.music;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** 歌曲归属校验：过滤或清理归属于已停用自定义歌源的歌曲。 */
public final class SongOwner {
    private SongOwner() {}

    /** 返回副本列表：source 为 custom: 且脚本不在 activeScripts 中的歌曲丢弃；customUrl 不在其中的清空自定义相关字段。 */
    public static List<Song> sanitize(List<Song> songs, Set<String> activeScripts) {
        List<Song> out = new ArrayList<>();
        if (songs == null) return out;
        for (int i = 0; i < songs.size(); i++) {
            Song s = songs.get(i);
            if (s == null) continue;
            if (s.source != null && s.source.startsWith("custom:")) {
                // Skips the 7-character "custom:" prefix, so "custom:abc" is looked up as "abc".
                String url = s.source.substring(7);
                // A null set counts as no active scripts, so every custom: song is dropped.
                if (activeScripts == null || !activeScripts.contains(url)) continue;
            }
            // Fields are cleared on the result of copy(), not on the song held in the caller's
            // list.
            Song c = s.copy();
            if (c.customUrl != null && c.customUrl.length() > 0
                    && (activeScripts == null || !activeScripts.contains(c.customUrl))) {
                c.customUrl = "";
                c.mfPlatform = "";
                c.qualities = "";
                c.sizeMap = "";
                c.urlMap = "";
            }
            out.add(c);
        }
        return out;
    }

    /** 把非 custom: 来源的歌曲绑定到指定脚本 url */
    public static void bind(List<Song> songs, String url) {
        if (songs == null || url == null || url.length() == 0) return;
        for (int i = 0; i < songs.size(); i++) {
            Song s = songs.get(i);
            // Songs with a custom: source already name their script in source and are left
            // unchanged.
            if (s == null || (s.source != null && s.source.startsWith("custom:"))) continue;
            s.customUrl = url;
        }
    }
}
