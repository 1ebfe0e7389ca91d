package com.elnetix.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * 保存目录：
 *   首选 /storage/emulated/0/Download/ElnetixMusic，得不到写权限逐级兜底。
 *   另维护一份"已下载"文件索引，并提供按自选目录 / MediaStore 的本地扫描。
 */
public final class DownloadStore {

    public static final String DIR_NAME = "ElnetixMusic";
    /** 旧版本使用的下载目录名。 */
    private static final String LEGACY_DIR = "NiuNiuMusic";
    /** 首选下载目录的绝对路径。 */
    public static final String PREFERRED_PATH = "/storage/emulated/0/" + "Download/" + DIR_NAME;

    /** 写探针文件验证目录可写；目录不存在时先尝试创建。 */
    public static boolean canWrite(File d) {
        if (d == null) return false;
        try {
            if (!d.exists()) d.mkdirs();              // 只在缺失时创建
            if (!d.isDirectory()) return false;        // 不是目录则视为不可写
            File f = new File(d, ".elnetix_probe");
            FileOutputStream fs = null;
            try {
                fs = new FileOutputStream(f);
                fs.write(1);
                return true;
            } finally {
                if (fs != null) try { fs.close(); } catch (Throwable ignored) {}
                f.delete();
            }
        } catch (Throwable t) { return false; }
    }

    private static Context app;
    /** 缓存首次探测成功的下载目录路径。 */
    private static String dirPath;

    private DownloadStore() {}

    public static void init(Context c) { if (c != null) app = c.getApplicationContext(); }

    /**
     * 依次取第一个可写的目录并缓存：
     *  preferred  = /storage/emulated/0/Download/ElnetixMusic
     *  publicDownloads = Environment.getExternalStoragePublicDirectory(Downloads)/ElnetixMusic
     *  appPrivate = context.getExternalFilesDir(null)/Music
     *  internal   = context.getFilesDir()/Music
     * 都不可写时返回 preferred。synchronized 避免并发重复探测。
     */
    public static synchronized File dir() {
        if (dirPath != null) return new File(dirPath);
        // 1) 首选的公共 Download/ElnetixMusic
        File d = new File(PREFERRED_PATH);
        if (canWrite(d)) { dirPath = d.getAbsolutePath(); return d; }
        // 2) 系统公共下载目录
        try {
            d = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), DIR_NAME);
            if (canWrite(d)) { dirPath = d.getAbsolutePath(); return d; }
        } catch (Throwable ignored) {}
        // 3) app 私有外置 + 4) 内部存储兜底
        if (app != null) {
            try {
                File pri = app.getExternalFilesDir(null);
                if (pri != null) {
                    d = new File(pri, "Music");
                    if (canWrite(d)) { dirPath = d.getAbsolutePath(); return d; }
                }
            } catch (Throwable ignored) {}
            try {
                d = new File(app.getFilesDir(), "Music");
                if (canWrite(d)) { dirPath = d.getAbsolutePath(); return d; }
            } catch (Throwable ignored) {}
        }
        // 最终返回首选路径（不可写时 listFiles 只会返回空，不报错）
        return new File(PREFERRED_PATH);
    }

    /** 旧版本下载目录 */
    private static File legacyDir() {
        return new File(Environment.getExternalStorageDirectory(), LEGACY_DIR);
    }

    public static String dirPath() { return dir().getAbsolutePath(); }

    /**
     * 扫描时长下限（秒），取自 prefs["scan_min_sec"]，默认 30s——短于这个视为广告/彩蛋。
     */
    public static final int DEFAULT_MIN_SEC = 30;
    public static int minScanSec(Context c) {
        try { return c.getSharedPreferences("cfg", Context.MODE_PRIVATE).getInt("scan_min_sec", DEFAULT_MIN_SEC); }
        catch (Throwable t) { return DEFAULT_MIN_SEC; }
    }

    // ================= 用户自选扫描目录 / 扩展名 / 排除词 =================

    /** 默认扫描扩展名（用户未配置时使用）。 */
    public static final String[] DEFAULT_EXTS = {"mp3", "m4a", "flac", "aac", "wav", "ogg"};
    public static final String DEFAULT_EXT_TXT = "mp3, m4a, flac, aac, wav, ogg";
    /** 默认扫描深度上限（防御软链循环/深目录）。 */
    private static final int MAX_DEPTH = 12;
    /** 每次扫描的文件总数上限（防御过大目录导致 UI 卡死）。 */
    private static final int MAX_FILES = 30000;

    /** 收集目录下一层中扩展名匹配的文件（扩展名取自 prefs["scan_ext"]）。 */
    private static void collectFiles(File dir, java.util.List<File> out) {
        File[] c = dir.listFiles();
        if (c == null) return;
        String[] exts = exts(app);
        for (File f : c) if (f.isFile() && matchExt(f.getName(), exts)) out.add(f);
    }

    private static SharedPreferences cfg(Context c) {
        if (c == null) c = app;
        if (c == null) return null;
        try { return c.getSharedPreferences("cfg", Context.MODE_PRIVATE); } catch (Throwable t) { return null; }
    }

    /** 用户在"自定义扫描目录"里加的根目录列表（去重）。空表示用 MediaStore 兜底。 */
    public static java.util.List<String> scanDirs(Context c) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        SharedPreferences p = cfg(c); if (p == null) return out;
        String raw = "";
        try { raw = p.getString("scan_dirs", ""); } catch (Throwable t) { return out; }
        if (raw == null || raw.length() == 0) return out;
        for (String s : raw.split("\n")) {
            String t = s.trim();
            if (t.length() == 0) continue;
            boolean dup = false;
            for (String e : out) if (t.equals(e)) { dup = true; break; }
            if (!dup) out.add(t);
        }
        return out;
    }
    public static void setScanDirs(Context c, java.util.List<String> dirs) {
        StringBuilder sb = new StringBuilder();
        if (dirs != null) for (int i = 0; i < dirs.size(); i++) {
            String s = dirs.get(i); if (s == null || s.trim().length() == 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(s.trim());
        }
        SharedPreferences p = cfg(c); if (p == null) return;
        try { p.edit().putString("scan_dirs", sb.toString()).apply(); } catch (Throwable ignored) {}
    }

    /** 文件名/艺人/歌名 任一字段命中即跳过的"黑名单词"列表（原样返回用于回显）。 */
    public static String excludeRaw(Context c) {
        SharedPreferences p = cfg(c); if (p == null) return "";
        try { String v = p.getString("scan_exclude", ""); return v == null ? "" : v; } catch (Throwable t) { return ""; }
    }
    public static void setExcludeRaw(Context c, String s) { SharedPreferences p = cfg(c); if (p == null) return; try { p.edit().putString("scan_exclude", normWords(s)).apply(); } catch (Throwable ignored) {} }
    /** The saved phrases as normWords keeps them (a phrase with a space stays whole), lower-cased for matching. */
    public static String[] excludeWords(Context c) { String n = normWords(excludeRaw(c)).toLowerCase(Locale.US); return n.length() == 0 ? new String[0] : n.split(", "); }

    /**
     * 用户配置的扫描扩展名原文。为空时返回默认（DEFAULT_EXT_TXT 的内容）。
     */
    public static String extRaw(Context c) {
        SharedPreferences p = cfg(c);
        String v = null;
        if (p != null) try { v = p.getString("scan_ext", ""); } catch (Throwable t) {}
        if (v == null || v.trim().length() == 0) return DEFAULT_EXT_TXT;
        return v;
    }
    public static void setExtRaw(Context c, String s) {
        SharedPreferences p = cfg(c); if (p == null) return;
        String canonical = normExts(s);
        try { p.edit().putString("scan_ext", canonical.length() == 0 ? DEFAULT_EXT_TXT : canonical).apply(); } catch (Throwable ignored) {}
    }
    public static String[] exts(Context c) { String[] a = splitWords(extRaw(c)); return a.length == 0 ? DEFAULT_EXTS.clone() : a; }

    /** 'MP3，; flac' → 'mp3, flac'；小写、无点、只留字母数字、去重，逗号分隔以回显。 */
    public static String normExts(String s) {
        if (s == null) return "";
        String[] parts = s.split("[,，;；、\\s]+");
        StringBuilder sb = new StringBuilder(); java.util.List<String> seen = new java.util.ArrayList<>();
        for (String raw : parts) {
            String t = raw.trim().toLowerCase(Locale.US); while (t.startsWith(".")) t = t.substring(1);
            StringBuilder cleaned = new StringBuilder();
            for (int i = 0; i < t.length(); i++) { char ch = t.charAt(i); if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) cleaned.append(ch); }
            String v = cleaned.toString(); if (v.length() == 0) continue;
            boolean dup = false; for (String e : seen) if (v.equals(e)) { dup = true; break; } if (dup) continue;
            seen.add(v); if (sb.length() > 0) sb.append(", "); sb.append(v);
        }
        return sb.toString();
    }
    /** 关键词规范化：分隔符 [逗/分号/顿号/换行] → 逗；按小写去重，保留原大小写回显成 'A, B' */
    public static String normWords(String s) {
        if (s == null) return "";
        String[] parts = s.split("[,，;；、\\n\\r]+");
        StringBuilder sb = new StringBuilder(); java.util.List<String> seen = new java.util.ArrayList<>();
        for (String raw : parts) {
            String t = raw.trim(); if (t.length() == 0) continue;
            String low = t.toLowerCase(Locale.US); if (seen.contains(low)) continue; seen.add(low);
            if (sb.length() > 0) sb.append(", "); sb.append(t);
        }
        return sb.toString();
    }
    /** 拆分关键词 [,，;；、空白] → 全小写去重数组（匹配用） */
    private static String[] splitWords(String s) {
        if (s == null || s.trim().length() == 0) return new String[0];
        String[] parts = s.split("[,，;；、\\s]+");
        java.util.List<String> u = new java.util.ArrayList<>();
        for (String t : parts) { t = t.trim(); if (t.length() == 0) continue; String l = t.toLowerCase(Locale.US); if (!u.contains(l)) u.add(l); }
        return u.toArray(new String[0]);
    }
    /** 文件扩展名小写后是否在 exts 中。 */
    public static boolean matchExt(String name, String[] exts) {
        if (name == null || exts == null) return false;
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot >= name.length() - 1) return false;
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        for (String e : exts) if (ext.equals(e)) return true;
        return false;
    }
    /** 字段集（文件名/艺人/歌名）任一含 words 关键词即命中（大小写不敏感） */
    public static boolean hitWord(String a, String b, String c, String[] words) {
        if (words == null || words.length == 0) return false;
        String s = ((a == null ? "" : a) + "\u0001" + (b == null ? "" : b) + "\u0001" + (c == null ? "" : c)).toLowerCase(Locale.US);
        for (String w : words) if (w.length() > 0 && s.indexOf(w) >= 0) return true;
        return false;
    }

    /** 把 File 转成 Song 的小工具，含靠文件名（"歌手 - 歌名"）解析 artist/title。
     *  只读 per-song 持久缓存（key=path|mtime）回填 durationMs，不调 probeDuration。 */
    private static Song toSong(File f) {
        Song s = new Song();
        s.source = "local"; s.sid = f.getName(); s.localPath = f.getAbsolutePath();
        String base = f.getName().replaceAll("\\.[^.]+$", "");
        int sep = base.indexOf(" - ");
        if (sep > 0) { s.artist = base.substring(0, sep).trim(); s.title = base.substring(sep + 3).trim(); }
        else { s.title = base; s.artist = "本地音乐"; }
        s.fileTime = f.lastModified();
        s.durationMs = cachedDuration(s.localPath, s.fileTime);
        return s;
    }

    /**
     * 按用户在"自定义扫描目录"里加的根目录递归扫描（≤ MAX_DEPTH 层），
     *   扩展名匹配、未命中黑名单、缓存时长不短于下限的文件转为 Song。
     *   单个目录出错不影响别的目录；未配置任何目录时返回空 List。
     */
    public static java.util.List<Song> scanDirsTree(Context c) {
        java.util.ArrayList<Song> out = new java.util.ArrayList<>();
        String[] exts = exts(c);
        String[] excl = excludeWords(c);
        long minMs = minScanSec(c) * 1000L;
        java.util.List<String> roots = scanDirs(c);
        int[] budget = new int[] { MAX_FILES };
        for (int i = 0; i < roots.size(); i++) {
            try { File d = new File(roots.get(i)); if (d.isDirectory()) walk(d, 0, exts, excl, minMs, out, budget); } catch (Throwable ignored) {}
        }
        return out;
    }

    private static void walk(File d, int depth, String[] exts, String[] excl, long minMs, java.util.List<Song> out, int[] budget) {
        if (depth > MAX_DEPTH || budget[0] <= 0) return;
        File[] cs; try { cs = d.listFiles(); } catch (Throwable t) { return; }
        if (cs == null) return;
        for (int i = 0; i < cs.length; i++) {
            if (budget[0] <= 0) return;
            File f;
            try {
                f = cs[i];
                String nm = f.getName();
                if (nm.startsWith(".")) continue;   // 跳过隐藏目录与文件
                if (f.isDirectory()) {
                    if (depth == 0 && "Android".equalsIgnoreCase(nm)) continue; // 仅根层跳过 Android
                    walk(f, depth + 1, exts, excl, minMs, out, budget); continue;
                }
                if (!f.isFile()) continue;
                try {
                    if (!matchExt(nm, exts)) continue;
                } catch (Throwable ignored) { continue; }
                budget[0]--;
                String nameNoExt = nm.replaceAll("\\.[^.]+$", "");
                // 文件名命中黑名单关键词即整首跳过
                if (hitWord(nm, nameNoExt, "", excl)) continue;
                // 若该文件已测过时长且短于下限就跳过
                long mtime = f.lastModified();
                long cachedMs = cachedDuration(f.getAbsolutePath(), mtime);
                if (minMs > 0 && cachedMs > 0 && cachedMs < minMs) continue;
                Song s;
                try { s = toSong(f); } catch (Throwable t) { continue; }
                try { out.add(s); } catch (Throwable ignored) {}
            } catch (Throwable ignored) { /* 单条文件异常跳过 */ }
        }
    }

    /**
     * 已下载列表：下载目录 + 旧版目录 + dlindex 登记的路径，
     *   按绝对路径去重，按 lastModified 降序（最新在前）。
     *   dlindex 中已不存在的路径会顺手 unrecord。
     */
    public static java.util.List<Song> list() {
        java.util.ArrayList<Song> out = new java.util.ArrayList<>();
        java.util.List<File> raw = new java.util.ArrayList<>();

        // 1) 下载目录里的文件
        File d = dir();
        collectFiles(d, raw);

        // 2) legacy 目录（老版本曾把下载放那里）
        try {
            File old = legacyDir(); if (!old.getAbsolutePath().equals(d.getAbsolutePath())) collectFiles(old, raw);
        } catch (Throwable ignored) {}

        // 3) 校验 dlindex 里的路径
        java.util.List<String> indexed = recordedPaths();
        for (int i = 0; i < indexed.size(); i++) {
            File rf = new File(indexed.get(i));
            if (rf.isFile()) raw.add(rf); else unrecord(indexed.get(i)); // 已删除的路径顺手清
        }

        // 4) 同路径去重（按 getAbsolutePath 比较）
        java.util.List<File> uniq = new java.util.ArrayList<>();
        for (int i = 0; i < raw.size(); i++) {
            String ap = raw.get(i).getAbsolutePath();
            boolean dup = false;
            for (int j = 0; j < uniq.size(); j++) {
                if (ap.equals(uniq.get(j).getAbsolutePath())) { dup = true; break; }
            }
            if (!dup) uniq.add(raw.get(i));
        }

        // 5) 按 lastModified 降序
        Collections.sort(uniq, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
            }
        });
        for (int i = 0; i < uniq.size(); i++) out.add(toSong(uniq.get(i)));
        return out;
    }

    /** 已下载歌曲数量（出错时为 0）。 */
    public static int downloadedCount() {
        try { return list().size(); } catch (Throwable t) { return 0; }
    }

    // ================= "已下载"索引 =================
    // App 自己维护的一份文件路径清单（prefs "dlindex"），
    // list() 会懒清理已不存在的路径。

    private static SharedPreferences indexPrefs() {
        if (app == null) return null;
        return app.getSharedPreferences("dlindex", Context.MODE_PRIVATE);
    }

    private static java.util.List<String> recordedPaths() {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        SharedPreferences sp = indexPrefs(); if (sp == null) return out;
        String raw = sp.getString("paths", "");
        if (raw == null || raw.length() == 0) return out;
        for (String s : raw.split("\n")) { String t = s.trim(); if (t.length() > 0) out.add(t); }
        return out;
    }

    private static void writeRecorded(java.util.List<String> all) {
        SharedPreferences sp = indexPrefs(); if (sp == null) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < all.size(); i++) { if (i > 0) sb.append('\n'); sb.append(all.get(i)); }
        try { sp.edit().putString("paths", sb.toString()).apply(); } catch (Throwable ignored) {}
    }

    /** 登记下载文件路径（已登记则忽略）。 */
    public static synchronized void record(String absPath) {
        if (absPath == null || absPath.length() == 0) return;
        java.util.List<String> all = recordedPaths();
        for (int i = 0; i < all.size(); i++) if (absPath.equals(all.get(i))) return; // 已记过
        all.add(absPath); writeRecorded(all);
    }

    /** 移除该路径的索引登记。 */
    public static synchronized void unrecord(String absPath) {
        if (absPath == null) return;
        java.util.List<String> all = recordedPaths();
        boolean removed = false;
        for (int i = all.size() - 1; i >= 0; i--) if (absPath.equals(all.get(i))) { all.remove(i); removed = true; }
        if (removed) writeRecorded(all);
    }

    // ================= 本地音频时长缓存 =================
    // MediaMetadataRetriever 读本地文件时长较慢，
    // 这里用 per-song 持久缓存：key = path + '|' + lastModified(ms)，value = durationMs。
    // 文件没变只查 SP，probe 成功后把结果 put 进 SP。

    private static SharedPreferences durPrefs() {
        if (app == null) return null;
        return app.getSharedPreferences("durcache", Context.MODE_PRIVATE);
    }
    private static String durKey(String path, long mtime) { return path + "|" + mtime; }

    /** 纯读缓存（不调 MediaMetadataRetriever）。未命中返回 0。 */
    public static long cachedDuration(String absPath, long mtime) {
        if (absPath == null) return 0;
        SharedPreferences sp = durPrefs(); if (sp == null) return 0;
        try { return sp.getLong(durKey(absPath, mtime), 0); } catch (Throwable t) { return 0; }
    }

    /** 慢路径：真正去读文件元数据，结果 > 0 时写入 SP。 */
    public static long probeDuration(String absPath, long mtime) {
        if (absPath == null) return 0;
        long dur = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(absPath);
            String s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (s != null) dur = Long.parseLong(s.trim());
        } catch (Throwable ignored) {
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
        }
        if (dur > 0) {
            SharedPreferences sp = durPrefs();
            if (sp != null) try { sp.edit().putLong(durKey(absPath, mtime), dur).apply(); } catch (Throwable ignored) {}
        }
        return dur;
    }

    /** 把文件名里的非法字符 \ / : * ? " < > | 替换成 _，并去掉首尾空白。 */
    public static String safeName(String s) {
        return s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * 本地扫描：用户配好扫描目录 → 递归扫目录；否则回落 MediaStore。
     * 与 list() 职责不同：list 是我们自己下的，这个是设备上已有的音乐。
     */
    public static java.util.List<Song> scanAll(Context c) {
        java.util.List<String> userDirs = scanDirs(c);
        if (!userDirs.isEmpty()) {
            // scanDirsTree 已含排除词 + 扩展名 + 时长过滤
            return scanDirsTree(c);
        }
        return scanMediaStore(c);
    }

    private static java.util.List<Song> scanMediaStore(Context c) {
        java.util.List<Song> out = new java.util.ArrayList<>();
        long minMs = minScanSec(c) * 1000L;  // 同样配置：广告/彩蛋过滤
        String[] exts = exts(c); String[] excl = excludeWords(c);
        // list() 已列出的路径不再重复收录
        java.util.HashSet<String> selfPaths = new java.util.HashSet<>();
        try {
            for (Song s : list()) {
                if (s != null && s.localPath != null && s.localPath.length() > 0) selfPaths.add(s.localPath);
            }
        } catch (Throwable ignored) {}
        // query 可能抛异常，失败时只走下面的目录兜底
        Cursor cur = null;
        // Every path the index listed, kept or filtered out, so the fallback walk never re-adds one.
        java.util.HashSet<String> listed = new java.util.HashSet<>();
        try {
            cur = c.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_MODIFIED},
                    MediaStore.Audio.Media.IS_MUSIC + "!=0", null,
                    MediaStore.Audio.Media.TITLE + " ASC");
        } catch (Throwable t) { cur = null; }
        try {
            if (cur == null) return scanDownloadFallback(exts, excl, minMs, selfPaths, null);
            int iId = cur.getColumnIndex(MediaStore.Audio.Media._ID);
            int iTi = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int iAr = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int iDu = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int iDa = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
            int iMo = cur.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
            while (cur.moveToNext()) {
                String pth = iDa >= 0 ? cur.getString(iDa) : null;
                if (pth == null || pth.length() == 0) continue;
                listed.add(pth);
                if (selfPaths.contains(pth)) continue; // 自己下的，list() 会显示
                // 时长短于下限则跳过；时长未知(0)时不过滤
                long du = iDu >= 0 ? cur.getLong(iDu) : 0;
                if (minMs > 0 && du > 0 && du < minMs) continue;
                // 扩展名白名单：按用户选的扩展过滤
                if (!matchExt(pth, exts)) continue;
                // 关键词黑名单：文件名/歌名/艺人任一命中即整首跳过
                String fn = new File(pth).getName();
                String ti = iTi >= 0 && cur.getString(iTi) != null ? cur.getString(iTi) : fn;
                String ar = iAr >= 0 && cur.getString(iAr) != null ? cur.getString(iAr) : "本地音乐";
                if (hitWord(fn, ti, ar, excl)) continue;
                Song s = new Song();
                s.source = "local";
                // sid 用 MediaStore row id（无该列时用路径 hashCode）
                long mid = iId >= 0 ? cur.getLong(iId) : pth.hashCode();
                s.sid = "med:" + mid; s.localPath = pth;
                s.title = ti; s.artist = ar; s.durationMs = du;
                s.fileTime = iMo >= 0 ? cur.getLong(iMo) * 1000L : 0L;
                out.add(s);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cur != null) try { cur.close(); } catch (Throwable ignored) {}
        }
        // 兜底：补扫下载目录，收录 MediaStore 未列出的文件
        out.addAll(scanDownloadFallback(exts, excl, minMs, selfPaths, listed));
        return out;
    }

    /** 手动递归扫下载目录 / 首选路径 / 旧版目录，给 MediaStore 漏掉的文件兜底。 */
    private static java.util.List<Song> scanDownloadFallback(String[] exts, String[] excl,
            long minMs, java.util.HashSet<String> selfPaths, java.util.HashSet<String> seenPaths) {
        java.util.List<Song> out = new java.util.ArrayList<>();
        // 与 walk 共用文件数上限，避免大目录遍历过久
        final int[] budget = new int[] { MAX_FILES };
        java.util.List<Song> walked = new java.util.ArrayList<>();
        // 合并三处：App 下载目录 / 首选硬路径 / 旧版目录
        java.util.List<File> roots = new java.util.ArrayList<>(3);
        try { roots.add(dir()); } catch (Throwable ignored) {}
        roots.add(new File(PREFERRED_PATH));
        try { roots.add(legacyDir()); } catch (Throwable ignored) {}
        java.util.Set<String> rootSeen = new java.util.HashSet<>();
        for (File d : roots) {
            if (d == null || !d.isDirectory() || !rootSeen.add(d.getAbsolutePath())) continue;
            walk(d, 0, exts, excl, minMs, walked, budget);
        }
        java.util.HashSet<String> noAdd = new java.util.HashSet<>();
        if (selfPaths != null) noAdd.addAll(selfPaths);
        if (seenPaths != null) noAdd.addAll(seenPaths);
        for (Song s : walked) {
            if (s.localPath != null && noAdd.add(s.localPath)) out.add(s);
        }
        return out;
    }

}
