/*
 * Keeps favorites, history, the last song and position, and the playback session in the "store"
 * SharedPreferences. init loads favorites and history into in-memory lists once per application
 * context. Each change edits the list and then rewrites the whole JSON array through writeList
 * with apply(). The last song and the session are not cached: they are read from preferences on
 * every call. All public methods synchronize on the class, so the lists and the app reference are
 * changed under one lock.
 */
package com.elnetix.music;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏、播放历史、上次歌曲与播放会话的持久化（SharedPreferences "store"，歌曲经 Song.toJson 存成 JSON 数组）。
 *
 * <p>歌曲以 {@link Song#key()} 判同。init 之前所有读取返回空 / false / null，写入什么也不做。</p>
 */
public final class Store {
    private Store() {}

    private static final String SP = "store";
    private static final String K_FAV = "fav";
    private static final String K_HIST = "hist";
    private static final String K_LAST = "last";
    private static final String K_LAST_POS = "last_pos";
    private static final String K_SESSION = "session";
    /**
     * addHistory trims the oldest entries so that at most 200 songs are stored.
     */
    private static final int HIST_MAX = 200;

    /**
     * Also serves as the "initialized" flag that every favorite and history write checks.
     */
    private static Context app;
    // 内存副本，均为最新在前；存的是 toJson/fromJson 往返后的样子，与落盘一致。
    private static final List<Song> favs = new ArrayList<>();
    private static final List<Song> hist = new ArrayList<>();

    /** 播放会话：列表、当前下标、进度、播放模式、是否电台模式。 */
    public static final class Session {
        public final List<Song> songs = new ArrayList<>();
        public int index;
        public int posMs;
        public int mode;
        public boolean station;
    }

    /**
     * Loads once per application context; further calls with the same application do nothing.
     */
    public static synchronized void init(Context c) {
        // A null context is ignored. If getApplicationContext() returns null, the given context is
        // used instead.
        if (c == null) return;
        Context a = c.getApplicationContext();
        if (a == null) a = c;
        // A call with a different context reloads both lists from disk and replaces the in-memory
        // copies.
        if (a == app) return;
        app = a;
        favs.clear(); favs.addAll(readList(K_FAV));
        hist.clear(); hist.addAll(readList(K_HIST));
    }

    private static SharedPreferences sp() {
        return app == null ? null : app.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    // ===== 收藏 =====

    /** 切换收藏，返回切换后的状态（true = 已收藏）。init 前或 null 歌曲返回 false。 */
    public static synchronized boolean toggleFavorite(Song s) {
        if (app == null || s == null) return false;
        // Songs are matched by key, so a different Song instance of the same track still toggles
        // it off.
        int i = indexOf(favs, s);
        boolean now;
        if (i >= 0) { favs.remove(i); now = false; }
        else { favs.add(0, normalized(s)); now = true; }
        writeList(K_FAV, favs);
        return now;
    }

    public static synchronized boolean isFavorite(Song s) {
        // No init check is needed: before init favs is empty, so the answer is false.
        return s != null && indexOf(favs, s) >= 0;
    }

    /** 收藏列表，最新收藏在前（副本）。 */
    public static synchronized List<Song> favorites() {
        return copyOf(favs);
    }

    public static synchronized void removeFavorite(Song s) { remove(favs, K_FAV, s); }

    // ===== 历史 =====

    /** 记一次播放：同一首歌移到最前，不重复；最多保留 HIST_MAX 首。 */
    public static synchronized void addHistory(Song s) {
        if (app == null || s == null) return;
        int i = indexOf(hist, s);
        // Moves the song to the front. Example: [A,B,C] plus B gives [B,A,C]. The trim then drops
        // entries from the end.
        if (i >= 0) hist.remove(i);
        hist.add(0, normalized(s));
        while (hist.size() > HIST_MAX) hist.remove(hist.size() - 1);
        writeList(K_HIST, hist);
    }

    /** 播放历史，最近播放在前（副本）。 */
    public static synchronized List<Song> history() {
        return copyOf(hist);
    }

    public static synchronized void removeHistory(Song s) { remove(hist, K_HIST, s); }

    /**
     * Not synchronized itself; both callers are synchronized. Only the first entry with a matching
     * key is removed.
     */
    private static void remove(List<Song> list, String key, Song s) {
        if (app == null || s == null) return;
        int i = indexOf(list, s);
        if (i < 0) return;
        list.remove(i);
        writeList(key, list);
    }

    public static synchronized void clearHistory() {
        if (app == null) return;
        hist.clear();
        writeList(K_HIST, hist);
    }

    // ===== 上次歌曲 / 会话 =====

    public static synchronized void saveLast(Song s, int posMs) {
        SharedPreferences p = sp();
        if (p == null || s == null) return;
        // Any exception from toJson or from the editor is swallowed, so nothing is saved in that
        // case.
        try { p.edit().putString(K_LAST, s.toJson().toString()).putInt(K_LAST_POS, posMs).apply(); }
        catch (Throwable ignored) {}
    }

    /** 上次播放的歌；没有或损坏时 null。 */
    public static synchronized Song lastSong() {
        SharedPreferences p = sp();
        if (p == null) return null;
        String raw = p.getString(K_LAST, null);
        if (raw == null || raw.length() == 0) return null;
        try { return Song.fromJson(new JSONObject(raw)); } catch (Throwable ignored) { return null; }
    }

    public static synchronized int lastPos() {
        SharedPreferences p = sp();
        // Gives 0 when nothing was saved or before init; it is stored apart from the song, so it
        // can outlive a corrupt K_LAST.
        return p == null ? 0 : p.getInt(K_LAST_POS, 0);
    }

    /**
     * playing and qkind are stored with the session for the record; restores always start paused
     * and read the quality from cfg, so session() does not hand them back.
     */
    public static synchronized void saveSession(List<Song> songs, int index, int posMs, int mode,
                                                boolean playing, boolean station, int qkind) {
        SharedPreferences p = sp();
        // Null entries in songs are skipped by toArray, so the indexes saved may not line up with
        // the caller's list.
        if (p == null || songs == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("songs", toArray(songs));
            o.put("index", index); o.put("posMs", posMs); o.put("mode", mode);
            o.put("playing", playing); o.put("station", station); o.put("qkind", qkind);
            p.edit().putString(K_SESSION, o.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /** 上次会话；从未保存、损坏或 init 前为 null。songs 不为 null（可能为空）。 */
    public static synchronized Session session() {
        SharedPreferences p = sp();
        if (p == null) return null;
        String raw = p.getString(K_SESSION, null);
        if (raw == null || raw.length() == 0) return null;
        try {
            JSONObject o = new JSONObject(raw);
            Session ss = new Session();
            ss.songs.addAll(fromArray(o.optJSONArray("songs")));
            // index is not checked against songs.size(), so callers must keep it in range
            // themselves.
            ss.index = o.optInt("index", 0);
            ss.posMs = o.optInt("posMs", 0);
            ss.mode = o.optInt("mode", 0);
            ss.station = o.optBoolean("station", false);
            return ss;
        } catch (Throwable ignored) { return null; }
    }

    // ===== 内部 =====

    private static int indexOf(List<Song> list, Song s) {
        // s must be non-null; every caller checks this first.
        String k = s.key();
        for (int i = 0; i < list.size(); i++) if (k.equals(list.get(i).key())) return i;
        return -1;
    }

    private static Song normalized(Song s) {
        // The JSON round trip makes the in-memory entry match what a reload from disk would
        // produce. copy() is used when fromJson returns null.
        Song n = Song.fromJson(s.toJson());
        return n != null ? n : s.copy();
    }

    private static List<Song> copyOf(List<Song> list) {
        List<Song> out = new ArrayList<>(list.size());
        for (Song s : list) out.add(s.copy());
        return out;
    }

    private static JSONArray toArray(List<Song> list) {
        JSONArray a = new JSONArray();
        // A snapshot guards against the caller's list changing while it is written.
        for (Song s : new ArrayList<>(list)) if (s != null) a.put(s.toJson());
        return a;
    }

    private static List<Song> fromArray(JSONArray a) {
        List<Song> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            // Entries for which fromJson returns null are left out instead of failing the whole
            // list.
            Song s = Song.fromJson(a.optJSONObject(i));
            if (s != null) out.add(s);
        }
        return out;
    }

    private static List<Song> readList(String key) {
        SharedPreferences p = sp();
        String raw = p == null ? null : p.getString(key, null);
        if (raw == null || raw.length() == 0) return new ArrayList<>();
        // Corrupt JSON yields an empty list, so init starts that list from scratch.
        try { return fromArray(new JSONArray(raw)); } catch (Throwable ignored) { return new ArrayList<>(); }
    }

    private static void writeList(String key, List<Song> list) {
        SharedPreferences p = sp();
        if (p == null) return;
        // The whole list is serialized on every change, and apply() writes it in the background.
        try { p.edit().putString(key, toArray(list).toString()).apply(); } catch (Throwable ignored) {}
    }
}
