/*
 * Stores, for each local audio track, the lyric Song the user picked by hand, as that Song's JSON
 * in the "cfg" preferences under a prefixed key. init must run first: until then app is null, so
 * get returns null and put and remove do nothing. get parses the stored JSON and rejects entries
 * lacking a source or sid, and has relies on that check.
 */
package com.elnetix.music;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * 歌词「手动选定」的全局记忆。
 *
 * <p>存 {@code lrc_pick_<key>} → Song.toJson 字符串（自包含，读回即可直接用）。</p>
 */
public final class LyricMemory {
    private LyricMemory() {}

    private static final String PREFIX = "lrc_pick_";
    private static final String PREF = "cfg";
    /**
     * Holds the application context, not an Activity, so a static field can keep it without
     * pinning a screen.
     */
    private static Context app;

    /**
     * The first non-null context wins; later calls are ignored.
     */
    public static void init(Context c) { if (app == null && c != null) app = c.getApplicationContext(); }

    private static SharedPreferences sp() { return app == null ? null : app.getSharedPreferences(PREF, Context.MODE_PRIVATE); }

    /** 取该本地歌记忆的歌词 Song；不存在 / 损坏 ⇒ null。 */
    public static Song get(String audioKey) {
        if (audioKey == null || audioKey.length() == 0) return null;
        SharedPreferences p = sp();
        if (p == null) return null;
        String raw = p.getString(PREFIX + audioKey, null);
        if (raw == null || raw.length() == 0) return null;
        try {
            Song s = Song.fromJson(new JSONObject(raw));
            // A stored Song with an empty source or sid counts as absent, so has also returns
            // false for it.
            return (s != null && s.source != null && s.source.length() != 0 && s.sid != null && s.sid.length() != 0) ? s : null;
        } catch (Throwable ignored) { return null; }
    }

    /** 记下/覆盖该本地歌的歌词 Song。 */
    public static void put(String audioKey, Song lyricSong) {
        if (audioKey == null || audioKey.length() == 0 || lyricSong == null) return;
        SharedPreferences p = sp();
        if (p == null) return;
        // apply() writes asynchronously, and any exception from serialising or editing is
        // swallowed.
        try { p.edit().putString(PREFIX + audioKey, lyricSong.toJson().toString()).apply(); } catch (Throwable ignored) {}
    }

    /** 清除该本地歌的歌词手动选定。 */
    public static void remove(String audioKey) {
        if (audioKey == null || audioKey.length() == 0) return;
        SharedPreferences p = sp();
        if (p == null) return;
        try { p.edit().remove(PREFIX + audioKey).apply(); } catch (Throwable ignored) {}
    }

    /**
     * Parses the stored JSON on every call.
     */
    public static boolean has(String audioKey) { return get(audioKey) != null; }
}
