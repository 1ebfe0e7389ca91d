/*
 * Turns a song's source, platform field, script URL and script names into the short tag text shown
 * in song rows. label is the entry point. A builtin source with no script URL gets its brand name.
 * Other custom songs get PREFIX plus a name found by trying platformOf, sourceHintOf, platformOf
 * on the file name and shortName in turn. The helpers return an empty string rather than null when
 * nothing matches, and label treats that as the signal to try the next step.
 */
package com.elnetix.music;

import java.util.Locale;

/**
 * 音源标签映射：根据 Song 的 source / mfPlatform / customUrl 生成 UI 上显示的标签，
 * 自定义音源统一以"拓•"为前缀。
 */
public final class SourceTag {
    public static final String PREFIX = "拓•";

    private SourceTag() {}

    /** 内置源 key → 品牌名（精确比对）；空串表示不是内置源 */
    public static String builtin(String source) {
        if ("netease".equals(source)) return "网易";
        if ("qq".equals(source)) return "QQ";
        if ("kugou".equals(source)) return "酷狗";
        if ("bili".equals(source)) return "B站";
        if ("local".equals(source)) return "本地";
        if ("demo".equals(source)) return "演示";
        return "";
    }

    /** 平台标识 → 标签后缀；识别常见平台名与缩写（如 tx/wy/kg/kw/mg）。 */
    public static String platformOf(String plugin) {
        if (plugin == null) return "";
        // Lowercasing with Locale.US keeps the matches the same whatever the device locale is.
        String p = plugin.toLowerCase(Locale.US).trim();
        if (p.length() == 0) return "";
        // Checks run in order and the first match wins, so "qq-bili" yields "B站" before the qq
        // test is reached. Short codes such as "kg", "kw", "mg" and "tx" match only as the whole
        // string, while longer names match anywhere.
        if (p.contains("bilibili") || p.contains("bili") || p.contains("b23")) return "B站";
        if (p.contains("lx-music") || p.contains("lx/latest") || p.contains("落雪")
                || p.contains("独家音源") || p.equals("lx") || p.contains("lxmusic")) return "落雪";
        if (p.contains("qishui") || p.contains("douyin") || p.contains("汽水") || p.contains("抖音")) return "汽水";
        if (p.contains("netease") || p.contains("cloudmusic") || p.contains("网易") || p.contains("ncm")
                || p.equals("wy") || p.equals("163") || p.equals("cloud") || p.contains("163music")) return "网易";
        if (p.contains("kugou") || p.contains("酷狗") || p.equals("kg")) return "酷狗";
        if (p.contains("kuwo") || p.contains("酷我") || p.equals("kw")) return "酷我";
        if (p.contains("migu") || p.contains("咪咕") || p.equals("mg")) return "咪咕";
        if (p.contains("qq") || p.contains("tencent") || p.contains("腾讯") || p.equals("tx"))
            return "QQ";
        if (p.contains("joox")) return "JOOX";
        if (p.contains("spotify")) return "Spotify";
        if (p.contains("youtube")) return "YouTube";
        if (p.contains("apple") || p.contains("applemusic")) return "Apple";
        if (p.contains("deezer")) return "Deezer";
        if (p.contains("soundcloud")) return "SoundCloud";
        return "";
    }

    /** 从 URL 或本地路径里取文件名（去掉查询串和锚点）。 */
    public static String fileNameOf(String url) {
        if (url == null) return "";
        String s = url.trim();
        int q = s.indexOf('?');
        // Because the test is q > 0, a string that starts with '?' is left as is. Example:
        // "a/b/wy.js?v=2#top" becomes "wy.js".
        if (q > 0) s = s.substring(0, q);
        int h = s.indexOf('#');
        if (h > 0) s = s.substring(0, h);
        int i = s.lastIndexOf('/');
        // With no slash, the whole remaining string is kept as the name.
        if (i >= 0) s = s.substring(i + 1);
        return s;
    }

    /** 自定义源名兜底：去掉常见词、扩展名和括号，最多取前 4 个字。 */
    private static String shortName(String name) {
        if (name == null) return "";
        // Example: "ABCDEF插件.js" loses its suffix word and extension to become "ABCDEF", and is
        // then cut to "ABCD" below.
        String n = name.trim()
                .replace("MusicFree", "").replace("musicfree", "")
                .replace("音乐源", "").replace("音源", "")
                .replace("插件", "").replace(".js", "").replace(".json", "")
                .replace("(", "").replace(")", "").trim();
        // The length check keeps a name that is exactly the two-character word, so it is not
        // emptied.
        if (n.endsWith("音乐") && n.length() > 2) n = n.substring(0, n.length() - 2).trim();
        if (n.length() > 4) n = n.substring(0, 4);
        return n;
    }

    /** source 里含洛雪音源特征时返回“落雪”，否则返回空串。 */
    public static String sourceHintOf(String source) {
        if (source == null) return "";
        String s = source.toLowerCase(Locale.US).trim();
        if (s.length() == 0) return "";
        if (s.contains("lx-music") || s.contains("lx/latest") || s.contains("lxmusic")
                || s.contains("落雪") || s.contains("独家音源")) return "落雪";
        return "";
    }

    public static String label(String source, String mfPlatform, String customUrl, String scriptName) {
        // Passes an empty display name, so the result comes only from the inference chain.
        return label(source, mfPlatform, customUrl, scriptName, "");
    }

    public static String label(String source, String mfPlatform,
                               String customUrl, String scriptName, String displayName) {
        boolean hasUrl = customUrl != null && customUrl.length() > 0;
        String b = builtin(source);
        // 内置源且没有自定义脚本 url 时直接显示品牌名
        if (b.length() > 0 && !hasUrl) return b;
        // A source containing "://" counts as custom even without a customUrl.
        boolean custom = hasUrl || (source != null && (source.startsWith("custom:") || source.contains("://")));
        if (!custom) return "";

        // 显示名非空且不是默认名“音源”时直接用它
        String displayCustom = displayName == null ? "" : displayName.trim();
        // The default name "音源" counts as unset, so the inference below can find something more
        // specific.
        if (displayCustom.length() > 0 && !"音源".equals(displayCustom)) return PREFIX + displayCustom;

        // 依次按平台字段、url 特征、文件名、脚本名推断，都不行则显示“自定义”
        String key = hasUrl ? customUrl : source;
        // Example: source "qq", customUrl "x/lx-music.js" and no platform. The URL blocks the
        // builtin shortcut, then sourceHintOf on the URL gives "拓•落雪".
        String tag = platformOf(mfPlatform);
        if (tag.length() == 0) tag = sourceHintOf(key);
        if (tag.length() == 0) tag = platformOf(fileNameOf(key));
        if (tag.length() == 0) tag = platformOf(scriptName);
        if (tag.length() == 0) tag = shortName(scriptName);
        if (tag.length() == 0) tag = "自定义";
        return PREFIX + tag;
    }
}
