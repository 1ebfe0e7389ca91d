package com.elnetix.music;

import java.util.List;

// 共用歌词选定判定（纯函数）：判定两首歌词 Song 是否是同一首。
public final class LyricPick {
    private LyricPick() {}

    /** 同源 + (双方有 sid ⇒ sid 相等 | 否则 标题+歌手+时长 相等) ⇒ 同一首。 */
    public static boolean same(Song a, Song b) {
        if (a == null || b == null) return false;
        // Null sid and source count as empty, so two songs with null sources count as the same
        // source.
        String sa = a.sid == null ? "" : a.sid, sb = b.sid == null ? "" : b.sid;
        String ra = a.source == null ? "" : a.source, rb = b.source == null ? "" : b.source;
        // When both sids are present, title, artist and duration are ignored.
        if (sa.length() > 0 && sb.length() > 0) return ra.equals(rb) && sa.equals(sb);   // 双方有 id ⇒ 精确到同一源同一首
        // 一方缺 id ⇒ 退标题+歌手+时长
        return ra.equals(rb) && eq(a.title, b.title) && eq(a.artist, b.artist) && a.durationMs == b.durationMs;
    }

    /** selLyric 在列表里的下标；无 ⇒ -1。 */
    public static int indexOf(List<Song> rs, Song selLyric) {
        if (rs == null || selLyric == null) return -1;
        // The first matching index is returned.
        for (int i = 0; i < rs.size(); i++) if (same(rs.get(i), selLyric)) return i;
        return -1;
    }

    private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }
}
