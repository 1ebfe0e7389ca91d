/*
 * Maps quality choices between two vocabularies: four tiers that are stored as the user setting,
 * and eight concrete codes in KEYS ordered from lowest to highest. normalize collapses any input
 * to a tier, while normalizeAny keeps concrete codes as they are. resolve takes a saved tier or
 * code plus a source's comma-separated supported codes and picks one of those codes. get and set
 * read and write the tier in SharedPreferences, label and hint index the tier arrays, and mb
 * formats byte sizes.
 */
package com.elnetix.music;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 音质分级。内部保存低/标准/高品质/超品质，界面仍兼容旧具体码。 */
public final class Quality {
    /**
     * KEYS and LABELS are parallel, and KEYS order is the quality rank that actualIndex, resolve
     * and QualityOption.dedup compare.
     */
    public static final String[] KEYS    = {"128k","192k","320k","flac","flac24bit","hires","master","atmos"};
    public static final String[] LABELS  = {"标准 128k","较高 192k","高品质 320k","无损 FLAC","24bit 无损 FLAC","Hi-Res 高解析","母带 Master","全景声 Atmos"};
    /**
     * TIER_KEYS, TIER_LABELS, TIER_HINTS and TIER_WEIGHT are parallel four-entry arrays indexed by
     * tier.
     */
    public static final String[] TIER_KEYS = {"low","standard","high","super"};
    public static final String[] TIER_LABELS = {"普通音质","标准音质","高品音质","超品音质"};
    public static final String[] TIER_HINTS = {"省流量 · 匹配该源最低可用品质","均衡 · 匹配该源中低品质","清晰 · 匹配该源中高品质","最佳 · 匹配该源最高可用品质"};

    public static final String DEFAULT = "standard";
    private static final String PREF = "cfg";
    private static final String KEY  = "quality";
    /**
     * Each weight is how far along a source's sorted list that tier picks: with four codes,
     * round(.34*3)=1 and round(.67*3)=2, so the tiers take positions 0, 1, 2 and 3.
     */
    private static final float[] TIER_WEIGHT = {0f, .34f, .67f, 1f};

    private Quality() {}

    /**
     * Matching ignores case; concrete codes map by rank: 128k to low, 192k and 320k to standard,
     * flac and flac24bit to high, the rest to super, while null or unknown input gives standard.
     */
    public static String normalize(String q) {
        if (q == null) return DEFAULT;
        for (int i=0;i<TIER_KEYS.length;i++) if (TIER_KEYS[i].equalsIgnoreCase(q)) return TIER_KEYS[i];
        for (int i=0;i<KEYS.length;i++) if (KEYS[i].equalsIgnoreCase(q)) {
            if (i <= 0) return "low";
            if (i <= 2) return "standard";
            if (i <= 4) return "high";
            return "super";
        }
        return DEFAULT;
    }

    /** 分级码之外也接受具体音质码，原样返回。 */
    public static String normalizeAny(String q) {
        // Unknown non-null strings fall through to normalize, which returns standard for them.
        if (q == null) return DEFAULT;
        for (int i=0;i<TIER_KEYS.length;i++) if (TIER_KEYS[i].equalsIgnoreCase(q)) return TIER_KEYS[i];
        for (int i=0;i<KEYS.length;i++) if (KEYS[i].equalsIgnoreCase(q)) return KEYS[i];
        return normalize(q);
    }

    public static String get(Context c) {
        if (c == null) return DEFAULT;
        try {
            // Values are normalized on read, so a concrete code stored earlier comes back as its
            // tier, and any Throwable falls back to the default.
            SharedPreferences p = c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
            return normalize(p.getString(KEY, DEFAULT));
        } catch(Throwable t) { return DEFAULT; }
    }

    public static void set(Context c, String q) {
        if (c == null) return;
        try {
            // Because the value is normalized first, set(c, "flac") stores "high"; apply writes to
            // disk asynchronously.
            c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(KEY, normalize(q)).apply();
        } catch(Throwable ignored) {}
    }

    /**
     * normalize always yields a tier key, so label and hint always index within their arrays.
     */
    public static int indexOf(String k) { k=normalize(k); for(int i=0;i<TIER_KEYS.length;i++) if(TIER_KEYS[i].equals(k)) return i; return 1; }
    public static String label(String k) { return TIER_LABELS[indexOf(k)]; }
    public static String hint(String k) { return TIER_HINTS[indexOf(k)]; }
    public static int actualIndex(String k) { if (k==null) return -1; for(int i=0;i<KEYS.length;i++) if(KEYS[i].equalsIgnoreCase(k)) return i; return -1; }
    /**
     * Known codes get their label, an unknown code is shown as itself, and null gets a generic
     * placeholder.
     */
    public static String actualLabel(String k) { int i=actualIndex(k); return i>=0?LABELS[i]:(k==null?"音质":k); }

    /**
     * Known codes are reordered into KEYS rank without duplicates, then unknown non-empty codes
     * follow in input order: "flac, 128k,dolby,128k" gives [128k, flac, dolby].
     */
    private static List<String> sortedSupported(String list) {
        List<String> o = new ArrayList<String>();
        if (list == null || list.length()==0) return o;
        String[] s = list.split(",");
        for (int i=0;i<KEYS.length;i++) for(int j=0;j<s.length;j++) {
            String v = s[j].trim();
            if (KEYS[i].equalsIgnoreCase(v) && !o.contains(KEYS[i])) o.add(KEYS[i]);
        }
        for(int j=0;j<s.length;j++) { String v=s[j].trim(); if(v.length()>0 && actualIndex(v)<0 && !o.contains(v)) o.add(v); }
        return o;
    }

    public static String[] supported(String list) {
        List<String> o = sortedSupported(list);
        // A null or empty list means every code in KEYS is assumed, and a copy is returned so
        // callers cannot change KEYS.
        if (o.isEmpty()) return KEYS.clone();
        return o.toArray(new String[o.size()]);
    }

    /**
     * A tier picks by weight along the sorted list, while a concrete code picks the highest known
     * supported code not above it, falling back to the first entry: with "128k,320k,hires", "flac"
     * gives 320k and "standard" gives round(.34*2)=1, also 320k.
     */
    public static String resolve(String saved, String source) {
        String[] arr = supported(source);
        String s = normalizeAny(saved);
        int tier=-1; for(int i=0;i<TIER_KEYS.length;i++) if(TIER_KEYS[i].equals(s)) { tier=i; break; }
        if (tier>=0) {
            int idx = Math.round(TIER_WEIGHT[tier] * (arr.length-1));
            if(idx<0) idx=0;
            if(idx>=arr.length) idx=arr.length-1;
            return arr[idx];
        }
        int target=actualIndex(s);
        if(target<0) return arr[0];
        String best=arr[0]; int bestIdx=actualIndex(best);
        // Unknown codes have index -1 and are never chosen here; since known codes sort first,
        // arr[0] is unknown only when the list has none.
        for(String it:arr){ int i=actualIndex(it); if(i>=0 && i<=target && (bestIdx<0||i>bestIdx)){best=it;bestIdx=i;} }
        return best;
    }

    public static String clamp(String wanted, String source) { return resolve(wanted, source); }

    /**
     * Uses binary megabytes and fewer decimals as size grows: 5000000 bytes shows "4.77 MB", 10 to
     * 100 MB show one decimal and larger sizes none, while zero or negative sizes give the
     * unknown-size text.
     */
    public static String mb(long b) {
        if (b<=0) return "大小未知";
        double m=b/1048576.0;
        if(m>=100) return String.format(Locale.US,"%.0f MB",m);
        if(m>=10) return String.format(Locale.US,"%.1f MB",m);
        return String.format(Locale.US,"%.2f MB",m);
    }
}
