/*
 * Downloads a remote plugin subscription over HTTP and turns its JSON into Item entries, and
 * builds a subtitle for the UI from the result. fetch calls get for the response body, then passes
 * it to parse. parse reads the "plugins" array, or the "data" array if that is missing, and
 * accepts either object entries or bare URL strings. The class holds no state, and failures come
 * back as null or an empty string instead of exceptions.
 */
package com.elnetix.music;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MusicFree 的「订阅源」(Sub)：远程拉取一份插件订阅清单，解析出其中的多个插件。
 *
 * 解析协议:
 *   · 订阅 JSON 形态:{ "plugins":[ {...}, {...} ] }（或 "data" 数组）。
 *   · 每个插件的来源字段按 {url,srcUrl} ⊕ name/platform ⊕ version 兼容多种字段名。
 *
 * 所有方法吞异常，失败时返回 null 或空串。
 */
public final class MusicFreeSub {

    /** 一个插件条目：声明名（供显示）、来源 url、可选版本。 */
    public static final class Item {
        public String name = "";
        public String url  = "";
        public String version = "";
        public Item(String n, String u, String v) { name = n; url = u; version = v; }
    }

    private MusicFreeSub() { }

    /** 判断某个地址是否像订阅形态（.json / /sub/ / main.json）。 */
    public static boolean looksLikeSub(String url) {
        if (url == null) return false;
        // Lower-casing and trimming lets addresses such as "X.JSON " match as well.
        String u = url.toLowerCase(Locale.US).trim();
        return u.contains(".json") || u.contains("/sub/") || u.contains("main.json");
    }

    /** 拉订阅 → 解析 → 返回 Item 列表；任一步失败返回 null。 */
    public static List<Item> fetch(String subUrl) {
        if (subUrl == null || subUrl.trim().length() == 0) return null;
        String text = get(subUrl.trim());
        if (text == null || text.length() == 0) return null;
        return parse(text);
    }

    /** 解析订阅文本为 Item 列表；无约定形态则返回 null。 */
    public static List<Item> parse(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.length() == 0) return null;
        // Only a top-level JSON object is accepted; a top-level array or any other text returns
        // null, even when it is valid JSON.
        if (s.charAt(0) == '{') {
            try {
                JSONObject root = new JSONObject(s);
                JSONArray plugins = root.optJSONArray("plugins");
                if (plugins == null) plugins = root.optJSONArray("data"); // 兼容 data 字段
                if (plugins == null) return null;
                List<Item> out = new ArrayList<Item>();
                for (int i = 0; i < plugins.length(); i++) {
                    Object po = plugins.opt(i);
                    if (po instanceof JSONObject) {
                        JSONObject p = (JSONObject) po;
                        String u = p.optString("url", "");
                        if (u.length() == 0) u = p.optString("srcUrl", "");
                        // Entries with neither url nor srcUrl are skipped, so the output can be
                        // shorter than the array. Fallback names still use the array position, so
                        // the third element becomes "插件 3" even if the first one was skipped.
                        if (u.length() == 0) continue;
                        String name = p.optString("name", "");
                        if (name.length() == 0) name = p.optString("platform", "插件 " + (i + 1));
                        String version = p.optString("version", "");
                        out.add(new Item(name, u, version));
                    } else if (po instanceof String) {
                        // 数组里直接放 url 字符串
                        String u = (String) po;
                        // Bare strings are kept only if they start with "http", which also matches
                        // "https"; the version stays empty.
                        if (u.startsWith("http")) out.add(new Item("插件 " + (i + 1), u, ""));
                    }
                }
                // An array with no usable entries returns an empty list, not null, so callers must
                // treat "no plugins" and "parse failed" differently.
                return out;
            } catch (Throwable ignore) { return null; }
        }
        return null;
    }

    /** 合成 UI 副标题：订阅名 · 插件个数 → 如 "全能插件 · 共 6 个插件"。 */
    public static String describe(List<Item> items, String subName) {
        // A null list gives an empty string, but an empty list still gives "共 0 个插件".
        if (items == null) return "";
        StringBuilder sb = new StringBuilder();
        if (subName != null && subName.length() > 0) {
            sb.append(subName).append(" · ");
        }
        sb.append("共 ").append(items.size()).append(" 个插件");
        return sb.toString();
    }

    /** 从订阅 JSON 里取 desc 说明字段；没有或解析失败返回空串。 */
    public static String descOf(String subJson) {
        // Null input or text that is not a JSON object throws inside the constructor and becomes
        // "".
        try { return new JSONObject(subJson).optString("desc", ""); }
        catch (Throwable t) { return ""; }
    }

    /**
     * Returns the body decoded as UTF-8 only for HTTP 200. Any other status, including a redirect
     * the connection does not follow, returns null.
     */
    public static String get(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                  + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            c.setRequestProperty("Accept", "application/json, */*");
            // The read timeout applies to each read, so a slow but steady download is not limited
            // to 20 s in total.
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(true);
            // This call comes before getResponseCode, which is what actually connects, so whatever
            // it configures applies to this request.
            Tls.enable(c);
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            // Runs on every exit path, including the non-200 early return.
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) { }
        }
    }
}
