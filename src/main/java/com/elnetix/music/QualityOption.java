/*
 * Holds one playable choice: a quality code, its URL and a size in bytes, with label and approx
 * left mutable for callers to fill. estimate derives a byte size from a nominal bitrate and
 * duration, and line renders the display name and size, prefixing the size when approx is set.
 * dedup sorts options by Quality's code rank and drops ones whose URL or size matches an option
 * already kept.
 */
package com.elnetix.music;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** 音质选项：音质码、播放 URL 与（估算）大小。 */
public final class QualityOption {
    public final String q;
    public final String url;
    public String label;
    public long sizeBytes;
    public boolean approx;

    public QualityOption(String q, String url, long sizeBytes) {
        this.q = q; this.url = url; this.sizeBytes = sizeBytes;
    }

    public String line() {
        // A non-empty label wins; otherwise Quality.actualLabel supplies the name, which is the
        // raw code for unknown codes.
        String name = label == null || label.length()==0 ? Quality.actualLabel(q) : label;
        String size = sizeBytes > 0 ? Quality.mb(sizeBytes) : "大小未知";
        // The approximate prefix appears only when approx is set and a size is known.
        return name + "  ·  " + (approx && sizeBytes>0 ? "约 " + size : size);
    }

    /** duration 不大于 0 时按 3 分 30 秒估算。 */
    public static long estimate(String q, long durationMs) {
        if (durationMs<=0) durationMs=210_000;
        // Exact codes are checked first, then substrings, so the order decides ties: "atmos96"
        // gets 768, not 96, and anything unmatched gets 320.
        String key = q==null?"":q.toLowerCase(Locale.US).trim();
        double kbps;
        if (key.equals("128k")) kbps=128;
        else if (key.equals("192k")) kbps=192;
        else if (key.equals("320k")) kbps=320;
        else if (key.equals("flac")) kbps=900;
        else if (key.equals("flac24bit")) kbps=1600;
        else if (key.equals("hires")) kbps=2300;
        else if (key.equals("master")) kbps=3200;
        else if (key.contains("atmos") || key.contains("dolby")) kbps=768;
        else if (key.contains("96")) kbps=96;
        else if (key.contains("64")) kbps=64;
        else kbps=320;
        // Bytes are kbps*1000/8 times seconds: 320k over the default 210 s gives 40000*210 =
        // 8400000 bytes.
        return Math.round(kbps * 1000d / 8d * (durationMs/1000d));
    }

    /**
     * 按音质从低到高排序后去重：URL 相同或大小几乎一致的选项只保留先出现的一个。
     */
    public static List<QualityOption> dedup(List<QualityOption> src) {
        List<QualityOption> out = new ArrayList<QualityOption>();
        if (src == null || src.isEmpty()) return out;
        List<QualityOption> ordered = new ArrayList<QualityOption>(src);
        // Unknown codes rank as 99 and sort after all known ones, and since Collections.sort is
        // stable, equal ranks keep their input order.
        Collections.sort(ordered, new Comparator<QualityOption>() { @Override public int compare(QualityOption a, QualityOption b) {
            int ia=Quality.actualIndex(a.q), ib=Quality.actualIndex(b.q); return (ia<0?99:ia)-(ib<0?99:ib);
        }});
        for (QualityOption o : ordered) {
            boolean same=false;
            // Each option is checked only against those already kept, so the lower-ranked one
            // survives a match; for two files near 10 MB the allowed gap is 10485760/50 = 209715
            // bytes.
            for (QualityOption k : out) {
                String au=o.url==null?"":o.url, bu=k.url==null?"":k.url;
                // Null or empty URLs never count as equal, so such options can only be merged by
                // size.
                if (au.length()>0 && au.equals(bu)) { same=true; break; }
                // 大小相差不超过 128KB 或较小者的 2% 也视为重复。
                if (o.sizeBytes>0 && k.sizeBytes>0 && Math.abs(o.sizeBytes-k.sizeBytes) <= Math.max(128*1024, Math.min(o.sizeBytes,k.sizeBytes)/50)) { same=true; break; }
            }
            if (!same) out.add(o);
        }
        return out;
    }
}
