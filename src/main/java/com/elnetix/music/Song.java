/*
 * Mutable track record holding identity, display metadata, local and custom sources, quality and
 * size data, and download status. copy duplicates all twenty fields. toJson and fromJson
 * round-trip only a subset, so streamUrl, fileTime, urlMap, sourceLabel, plainTextPlaylist and the
 * three download fields fall back to their defaults after saving and loading.
 */
package com.elnetix.music;

import org.json.JSONObject;

public class Song {
    /**
     * Most strings start empty rather than null; streamUrl and localPath start null.
     */
    public String sid = "";
    public String source = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String coverUrl = "";
    public String streamUrl;
    public long durationMs;

    public String localPath;
    public long fileTime;

    public String customUrl = "";
    public boolean plainTextPlaylist = false;

    public String mfPlatform = "";
    public String qualities  = "";
    public String sizeMap    = "";
    public String urlMap   = "";
    public String sourceLabel = "";
    /**
     * Holds one of the DL_ constants declared below.
     */
    public int    downloadState = DL_NONE;
    public int    downloadProgress = 0;
    public int    downloadSpeed = 0;
    /**
     * Copies field by field; String fields are immutable, so the copy can be changed without
     * affecting the original.
     */
    public Song copy() {
        Song s = new Song();
        s.sid = sid; s.source = source; s.title = title;
        s.artist = artist; s.album = album;
        s.coverUrl = coverUrl; s.streamUrl = streamUrl;
        s.durationMs = durationMs; s.localPath = localPath;
        s.fileTime = fileTime;
        s.customUrl   = customUrl;
        s.mfPlatform  = mfPlatform;
        s.qualities   = qualities;
        s.sizeMap     = sizeMap;
        s.urlMap                  = this.urlMap;
        s.sourceLabel                  = this.sourceLabel;
        s.plainTextPlaylist            = this.plainTextPlaylist;
        s.downloadState                = this.downloadState;
        s.downloadProgress             = this.downloadProgress;
        s.downloadSpeed                = this.downloadSpeed;
        return s;
    }

    public static final int DL_NONE = 0;
    public static final int DL_RUNNING = 1;
    public static final int DL_DONE = 2;
    public static final int DL_FAIL = 3;

    /**
     * The key is source, a colon and sid, so source "a" with sid "42" gives "a:42", and two songs
     * share a key only when both parts match.
     */
    public String key() { return source + ":" + sid; }

    /**
     * Null and empty are both treated as absent.
     */
    public boolean isLocal() { return localPath != null && localPath.length() > 0; }
    public boolean isCustom() { return customUrl != null && customUrl.length() > 0; }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // Any exception thrown while putting is swallowed, so a partly filled object can be
        // returned.
        try {
            o.put("sid", sid); o.put("source", source);
            o.put("title", title); o.put("artist", artist); o.put("album", album);
            o.put("coverUrl", coverUrl); o.put("durationMs", durationMs);
            // localPath is written whenever it is non-null, even when empty; fromJson turns an
            // empty value back into null.
            if (localPath != null) o.put("localPath", localPath);
            if (customUrl != null && customUrl.length() > 0) o.put("customUrl", customUrl);
            if (mfPlatform != null && mfPlatform.length() > 0) o.put("mfPlatform", mfPlatform);
            if (qualities  != null && qualities.length()  > 0) o.put("qualities",  qualities);
            if (sizeMap    != null && sizeMap.length()    > 0) o.put("sizeMap",    sizeMap);
        } catch (Exception ignored) {}
        return o;
    }

    public static Song fromJson(JSONObject o) {
        // A null object gives null rather than an empty Song.
        if (o == null) return null;
        Song s = new Song();
        s.sid = o.optString("sid", "");
        s.source = o.optString("source", "");
        s.title = o.optString("title", "");
        s.artist = o.optString("artist", "");
        s.album = o.optString("album", "");
        s.coverUrl = o.optString("coverUrl", "");
        s.durationMs = o.optLong("durationMs", 0);
        String lp = o.optString("localPath", "");
        // Missing or empty localPath becomes null, so isLocal stays false after loading.
        s.localPath = lp.length() == 0 ? null : lp;
        s.customUrl = o.optString("customUrl", "");
        s.mfPlatform = o.optString("mfPlatform", "");
        s.qualities  = o.optString("qualities",  "");
        s.sizeMap    = o.optString("sizeMap",    "");
        return s;
    }
}
