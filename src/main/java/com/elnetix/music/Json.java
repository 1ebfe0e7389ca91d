package com.elnetix.music;

/**
 * 接口回包的小工具：去 JSONP 外壳、还原 HTML 实体。
 */
public final class Json {
    private Json() {}

    /**
     * 去掉 JSONP 外壳：{@code cb({..});} → {@code {..}}。null 得 ""。
     * Unwraps only when a callback name (letters, digits, '_', '$', '.') precedes '(' and a ')'
     * follows it; plain JSON, even with '(' inside its strings, is returned trimmed and unchanged.
     */
    public static String stripJsonp(String text) {
        if (text == null) return "";
        String value = text.trim();
        int left = value.indexOf('(');
        int right = value.lastIndexOf(')');
        if (left <= 0 || right <= left) return value;
        for (int i = 0; i < left; i++) {
            char c = value.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '.') return value;
        }
        return value.substring(left + 1, right).trim();
    }

    // HTML 实体还原：&amp; &lt; &gt; &quot; &apos; &nbsp;（→ 空格）、&#NNN; 与 &#xHH;。
    // One pass, so "&amp;lt;" gives "&lt;". Unknown or broken entities stay as they are. null 得 ""。
    public static String decodeHtml(String s) {
        if (s == null) return "";
        if (s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i + 1) : -1;
            // Entities are short; a far ';' belongs to something else.
            if (semi < 0 || semi - i > 10) { sb.append(c); continue; }
            String name = s.substring(i + 1, semi);
            String rep = null;
            if (name.startsWith("#")) {
                try {
                    int cp = name.startsWith("#x") || name.startsWith("#X")
                            ? Integer.parseInt(name.substring(2), 16)
                            : Integer.parseInt(name.substring(1));
                    if (Character.isValidCodePoint(cp)) rep = new String(Character.toChars(cp));
                } catch (NumberFormatException ignored) {}
            } else if ("amp".equals(name)) rep = "&";
            else if ("lt".equals(name)) rep = "<";
            else if ("gt".equals(name)) rep = ">";
            else if ("quot".equals(name)) rep = "\"";
            else if ("apos".equals(name)) rep = "'";
            else if ("nbsp".equals(name)) rep = " ";
            if (rep == null) { sb.append(c); continue; }
            sb.append(rep);
            i = semi;
        }
        return sb.toString();
    }

    // QQ 歌词（nobase64=1）正文是实体转义的：换行为 &#10;，冒号、括号等为 &#58; &#40; 之类，
    // 还原成普通 LRC 文本。
    public static String unescape(String s) {
        return decodeHtml(s);
    }
}
