/*
 * Holds one playlist subscription and keeps the whole list in a static in-memory cache, mirrored
 * as a JSON array under the "subscriptions" key of the "cfg" SharedPreferences. all() loads the
 * cache the first time it is needed. add, remove and updateMeta each call all() first, change the
 * cache, then call save() to write the whole array back. toJson and fromJson define the stored
 * record format for both directions. Every static method synchronizes on the class, but all()
 * hands out the live cached list itself.
 */
package com.elnetix.music;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌单订阅 Subscription
 *
 * 数据存储在 SharedPreferences，JSON 数组格式
 */
public class Subscription {
    /**
     * The id is what remove and updateMeta match on: load drops entries whose id is empty, and add
     * generates one when it is missing.
     */
    public String id = "";              // sub_时间戳_随机数
    public String platform = "custom";  // netease/qq/kugou/kuwo/qishui/custom
    public String title = "";           // 歌单名称
    public String input = "";           // 原始输入（URL/分享码）
    public String coverUrl = "";        // 歌单封面
    public int    songCount = 0;        // 歌曲数量

    private static final String KEY = "subscriptions";

    public Subscription() {}

    // 支持的平台
    public static final String P_NETEASE = "netease";
    public static final String P_QQ     = "qq";
    public static final String P_KUGOU  = "kugou";
    public static final String P_KUWO   = "kuwo";
    public static final String P_QISHUI = "qishui";  // 汽水音乐
    public static final String P_CUSTOM = "custom";

    /**
     * Parallel to PLATFORM_KEYS, so index i of one array matches index i of the other; both must
     * keep the same length and order.
     */
    public static final String[] PLATFORM_NAMES = { "网易云音乐", "QQ音乐", "酷狗音乐", "酷我音乐", "汽水音乐", "自定义歌单" };
    public static final String[] PLATFORM_KEYS  = { P_NETEASE, P_QQ, P_KUGOU, P_KUWO, P_QISHUI, P_CUSTOM };

    /**
     * Linear lookup: "qq" matches index 1 and returns the QQ label. Unknown keys, including null
     * (equals(null) is false), fall back to the custom label.
     */
    public static String platformName(String key) {
        for (int i = 0; i < PLATFORM_KEYS.length; i++) {
            if (PLATFORM_KEYS[i].equals(key)) return PLATFORM_NAMES[i];
        }
        return "自定义歌单";
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("platform", platform);
            o.put("title", title);
            o.put("input", input);
            o.put("coverUrl", coverUrl);
            o.put("songCount", songCount);
        } catch (Throwable ignored) {}
        return o;
    }

    /**
     * Missing keys take defaults: platform becomes custom, songCount becomes 0, and the other
     * fields become empty strings. A null object gives null.
     */
    public static Subscription fromJson(JSONObject o) {
        if (o == null) return null;
        Subscription s = new Subscription();
        s.id = o.optString("id", "");
        s.platform = o.optString("platform", P_CUSTOM);
        s.title = o.optString("title", "");
        s.input = o.optString("input", "");
        s.coverUrl = o.optString("coverUrl", "");
        s.songCount = o.optInt("songCount", 0);
        return s;
    }

    // ========== CRUD ==========

    private static List<Subscription> cache = null;

    public static synchronized List<Subscription> all(Context ctx) {
        // cache is null only before the first load, because load assigns a list even when parsing
        // fails.
        if (cache == null) load(ctx);
        return cache;
    }

    public static synchronized void load(Context ctx) {
        List<Subscription> list = new ArrayList<>();
        try {
            Context appCtx = ctx.getApplicationContext();
            SharedPreferences sp = appCtx.getSharedPreferences("cfg", Context.MODE_PRIVATE);
            // An empty default means nothing has been stored yet, so parsing is skipped.
            String raw = sp.getString(KEY, "");
            if (raw.length() > 0) {
                JSONArray ar = new JSONArray(raw);
                for (int i = 0; i < ar.length(); i++) {
                    // optJSONObject yields null for elements that are not objects, and fromJson
                    // passes that through, so the check below skips them together with entries
                    // that have no id.
                    Subscription s = fromJson(ar.optJSONObject(i));
                    if (s != null && s.id.length() > 0) list.add(s);
                }
            }
        } catch (Throwable ignored) {}
        // On a parse error the cache keeps the entries collected before the error, or stays empty.
        cache = list;
    }

    public static synchronized void save(Context ctx) {
        // With nothing loaded there is nothing to write, so stored data is not replaced by an
        // empty array.
        if (cache == null) return;
        JSONArray ar = new JSONArray();
        for (int i = 0; i < cache.size(); i++) ar.put(cache.get(i).toJson());
        try {
            SharedPreferences.Editor ed = ctx.getApplicationContext()
                    .getSharedPreferences("cfg", Context.MODE_PRIVATE).edit();
            ed.putString(KEY, ar.toString());
            // apply() commits to memory at once and writes to disk in the background.
            ed.apply();
        } catch (Throwable ignored) {}
    }

    public static synchronized void add(Context ctx, Subscription s) {
        all(ctx);
        if (s.id == null || s.id.length() == 0) {
            // Generated ids look like sub_<current millis>_<0..9999>. The random suffix makes two
            // ids created in the same millisecond less likely to match.
            s.id = "sub_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 10000);
        }
        // 去重（同 input 则替换原有条目）
        for (int i = 0; i < cache.size(); i++) {
            // An entry with the same input is replaced in place, keeping its list position but
            // taking the new object and its id.
            if (cache.get(i).input.equals(s.input)) {
                cache.set(i, s);
                save(ctx);
                return;
            }
        }
        cache.add(s);
        save(ctx);
    }

    public static synchronized void remove(Context ctx, String id) {
        all(ctx);
        // Walks backwards so that removing an element does not shift entries that are still to be
        // checked; every entry with a matching id is removed.
        for (int i = cache.size() - 1; i >= 0; i--) {
            if (cache.get(i).id.equals(id)) cache.remove(i);
        }
        save(ctx);
    }

    public static synchronized void updateMeta(Context ctx, String id, String title, String coverUrl, int songCount) {
        all(ctx);
        for (int i = 0; i < cache.size(); i++) {
            Subscription s = cache.get(i);
            if (s.id.equals(id)) {
                // A null or empty title or cover and a non-positive count keep the old values, so
                // partial metadata never erases stored data. When the id is unknown, nothing is
                // saved.
                if (title != null && title.length() > 0) s.title = title;
                if (coverUrl != null && coverUrl.length() > 0) s.coverUrl = coverUrl;
                if (songCount > 0) s.songCount = songCount;
                save(ctx);
                return;
            }
        }
    }
}
