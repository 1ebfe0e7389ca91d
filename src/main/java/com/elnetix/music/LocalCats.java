package com.elnetix.music;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 由本地歌单里每首歌的「资源相对路径」自动派生分类（父文件夹），无需自己维护分类：
 *  - "全部"：所有
 *  - "下载"：标记为下载的歌
 *  - 各文件夹：按相对路径所在父目录分组（根目录散歌归 "(根目录)"）
 * 纯函数，无 Activity / View 依赖，方便单测。
 */
public final class LocalCats {
    private LocalCats() {}
    public static final String ALL = "\u0000all";
    public static final String DOWNLOAD = "\u0000download";
    /** 根目录散歌的分类标签 */
    public static final String ROOT_FOLDER = "(\u6839\u76ee\u5f55)";

    /** 一个分类：key=唯一键，label=显示名， indices=该分类包含的歌在原 Song 列表里的下标（保序）。 */
    public static final class Cat {
        public final String key;
        public final String label;
        public final boolean renameable;
        public final List<Integer> indices = new ArrayList<Integer>();
        Cat(String key, String label, boolean renameable) {
            this.key = key;
            this.label = label;
            this.renameable = renameable;
        }
    }

    /** 取 relPath 的父目录名作为文件夹分类；无父目录 ⇒ ROOT_FOLDER。 */
    public static String folderOf(String relPath) {
        if (relPath == null) return ROOT_FOLDER;
        String p = relPath;
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        int slash = p.lastIndexOf('/');
        if (slash < 0) return ROOT_FOLDER;
        String dir = p.substring(0, slash);
        int inner = dir.lastIndexOf('/');
        if (inner >= 0) dir = dir.substring(inner + 1);
        return dir.length() == 0 ? ROOT_FOLDER : dir;
    }

    /** 分类的显示名：特殊 key ⇒ 全部/下载；其余 ⇒ rename（若有重命名） 否则 key（文件夹名）。 */
    public static String labelOf(String key, Map<String, String> rename) {
        if (ALL.equals(key)) return "\u5168\u90e8";
        if (DOWNLOAD.equals(key)) return "\u4e0b\u8f7d";
        if (rename != null) {
            String r = rename.get(key);
            if (r != null && r.length() > 0) return r;
        }
        return key;
    }

    /**
     * @param rels resRel 列表，与 downloaded 按下标对齐；downloaded 可为 null（⇒ 没有歌归入"下载"）。
     * @param rename key→显示名（覆盖文件夹名）；可为 null。
     * @return 顺序 = 全部 → 下载 → 各文件夹（按显示名排序）。
     */
    public static List<Cat> build(List<String> rels, boolean[] downloaded, Map<String, String> rename) {
        List<Cat> cats = new ArrayList<Cat>();
        int n = rels == null ? 0 : rels.size();
        Cat all = new Cat(ALL, "\u5168\u90e8", false);
        Cat dl = new Cat(DOWNLOAD, "\u4e0b\u8f7d", false);
        for (int i = 0; i < n; i++) all.indices.add(i);
        LinkedHashMap<String, Cat> folders = new LinkedHashMap<String, Cat>();
        for (int i = 0; i < n; i++) {
            boolean isDl = downloaded != null && i < downloaded.length && downloaded[i];
            if (isDl) { dl.indices.add(i); continue; }                                      // 下载
            String key = folderOf(rels.get(i));
            Cat c = folders.get(key);
            if (c == null) { c = new Cat(key, labelOf(key, rename), true); folders.put(key, c); }
            c.indices.add(i);
        }
        cats.add(all); cats.add(dl);
        // 文件夹分类按显示名排序
        List<Cat> flist = new ArrayList<Cat>(folders.values());
        Collections.sort(flist, new Comparator<Cat>() {
            @Override public int compare(Cat a, Cat b) {
                return a.label.compareTo(b.label);
            }
        });
        cats.addAll(flist);
        return cats;
    }

    /** 取分类包含的歌在 Song 列表里的下标（防未知 key ⇒ 全部）。 */
    public static List<Integer> indicesFor(List<Cat> cats, String key) {
        if (cats == null || cats.isEmpty()) return new ArrayList<Integer>();
        if (key == null) key = ALL;
        for (int i = 0; i < cats.size(); i++) if (cats.get(i).key.equals(key)) return new ArrayList<Integer>(cats.get(i).indices);
        return new ArrayList<Integer>(cats.get(0).indices);     // 未知 key ⇒ 首个分类
    }

    public static boolean renameable(String key) {
        return key != null && !ALL.equals(key) && !DOWNLOAD.equals(key);
    }

    /** Map key→显示名 序列化（key\tname 行）。 */
    public static String encode(Map<String, String> m) {
        if (m == null || m.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (k == null || k.length() == 0 || v == null || v.length() == 0) continue;
            // key/value 不能含 \t \n
            k = k.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
            v = v.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
            if (sb.length() > 0) sb.append('\n');
            sb.append(k).append('\t').append(v);
        }
        return sb.toString();
    }

    public static Map<String, String> decode(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.length() == 0) return m;
        for (String line : s.split("\n")) {
            int t = line.indexOf('\t');
            if (t <= 0) continue;
            String k = line.substring(0, t).trim(), v = line.substring(t + 1).trim();
            if (k.length() > 0 && v.length() > 0) m.put(k, v);
        }
        return m;
    }
}
