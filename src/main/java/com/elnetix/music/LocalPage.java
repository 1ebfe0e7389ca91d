/*
 * Builds the local-music page by merging download-list songs with scanned files into one list and
 * filtering it through category chips. load() increments gen, scans on a.worker and posts the
 * result to the main thread. There setSongs() derives storage-relative paths and download flags,
 * buildChips() hands them to LocalCats.build, and apply() shows the indices of the selected
 * category. Results that arrive while another page is showing are stored but not drawn; the next
 * show() draws them. Chip long-press renames a category in the local_cat_names preference, and the
 * settings dialog saves scan options and then calls rescan().
 */
package com.elnetix.music;

import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 本地页：下载目录 + 本地扫描合并成一张表，按「全部 / 下载 / 各文件夹」分类胶囊筛选。
 * 文件夹胶囊长按可改名（cfg local_cat_names）；末尾的「扫描设置」管目录、扩展名、排除词与最短时长。
 */
final class LocalPage {
    /**
     * Preference key for the encoded map from category key to custom label; names() reads it and
     * rename() writes it.
     */
    private static final String K_NAMES = "local_cat_names";

    private final MainActivity a;
    private final LinearLayout box;
    /**
     * Merged list from the last scan that finished; category indices from LocalCats are positions
     * in this list.
     */
    private List<Song> all = new ArrayList<Song>();
    /**
     * Parallel to all: each song's path with the external storage root prefix removed when
     * present, used as input to LocalCats.build.
     */
    private final List<String> rels = new ArrayList<String>();
    /**
     * Parallel to all: true for the leading entries that came from the download list.
     */
    private boolean[] dl = new boolean[0];
    private List<LocalCats.Cat> cats = new ArrayList<LocalCats.Cat>();
    /**
     * Key of the selected category; buildChips() resets it to LocalCats.ALL when a rebuild no
     * longer offers that key.
     */
    private String cur = LocalCats.ALL;
    /**
     * Scan generation: each load() increments it, and only the scan whose number still matches may
     * replace the list.
     */
    private int gen;

    LocalPage(MainActivity a) {
        this.a = a;
        box = a.findViewById(R.id.catBox);
    }

    /**
     * Draws the stored list at once, with the page action set to rescan, then starts a fresh scan
     * whose result replaces it.
     */
    void show() {
        a.adapter.setHideLocalSourceBadge(true);
        a.pageAction(R.string.page_rescan, new Runnable() { @Override public void run() { rescan(); } });
        buildChips();
        apply();
        load();
    }

    /** 下拉刷新 / 重新扫描。 */
    void rescan() { load(); }

    private void load() {
        // Captures this scan's number; a later load() makes g stale, and the posted callback then
        // drops these results.
        final int g = ++gen;
        a.tvStatus.setText("正在扫描本地音乐…");
        a.worker.execute(new Runnable() {
            @Override public void run() {
                final List<Song> songs = new ArrayList<Song>();
                int nDl = 0;
                try {
                    // 下载在前；扫描结果按路径去重
                    Set<String> paths = new HashSet<String>();
                    // Download-list songs go in first, so a file that the scan finds again keeps
                    // its download entry; paths.add returns false for a path already seen.
                    for (Song s : DownloadStore.list()) if (paths.add(s.localPath)) songs.add(s);
                    // Every entry before this count came from the download list; setSongs() turns
                    // the count into the dl flags.
                    nDl = songs.size();
                    // Scanned songs without a path, or with a path already listed, are skipped. If
                    // anything throws, the songs collected so far are still posted.
                    for (Song s : DownloadStore.scanAll(a)) if (s.localPath != null && paths.add(s.localPath)) songs.add(s);
                } catch (Throwable t) { DebugLog.error("本地扫描失败", t); }
                final int dlN = nDl;
                a.main.post(new Runnable() {
                    @Override public void run() {
                        // The refresh spinner stops for every scan, stale ones included; only the
                        // newest generation replaces the list.
                        a.refreshLayout.stopRefresh();
                        if (g != gen) return;
                        setSongs(songs, dlN);
                    }
                });
                // 没有时长的慢速读一次（结果进缓存，下次扫描可按最短时长过滤）
                final long[] d = new long[songs.size()];
                boolean any = false;
                // Probing runs on the worker after the list has been posted; d[i] stays 0 for
                // songs that already have a duration and for songs whose probe returns nothing.
                for (int i = 0; i < d.length; i++) {
                    Song s = songs.get(i);
                    if (s.durationMs <= 0) d[i] = DownloadStore.probeDuration(s.localPath, s.fileTime);
                    any |= d[i] > 0;
                }
                // Durations are written into the Song objects on the main thread, then the adapter
                // redraws; those same objects sit in all, so the list on screen shows them.
                if (any) a.main.post(new Runnable() {
                    @Override public void run() {
                        for (int i = 0; i < d.length; i++) if (d[i] > 0) songs.get(i).durationMs = d[i];
                        a.adapter.refresh();
                    }
                });
            }
        });
    }

    /**
     * Example: with root /storage/emulated/0/ and path /storage/emulated/0/Music/a.mp3, rels gets
     * Music/a.mp3, while a path outside the root is kept whole. With nDl 2, entries 0 and 1 are
     * flagged as downloads.
     */
    private void setSongs(List<Song> songs, int nDl) {
        all = songs;
        rels.clear();
        dl = new boolean[songs.size()];
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        for (int i = 0; i < songs.size(); i++) {
            String p = songs.get(i).localPath;
            rels.add(p.startsWith(root) ? p.substring(root.length()) : p);
            dl[i] = i < nDl;
        }
        // The data is kept even when another page is showing; chips, list and status are updated
        // only on the local page.
        if (a.page != MainActivity.PAGE_LOCAL) return;
        buildChips();
        apply();
        a.tvStatus.setText("本地 " + all.size() + " 首");
    }

    /**
     * Decoded from preferences on every call, so rename() edits a new map and saves it back.
     */
    private Map<String, String> names() { return LocalCats.decode(a.cfg.getString(K_NAMES, "")); }

    /**
     * Each category chip carries its key as tag; apply() uses the tag to tell category chips from
     * the trailing settings chip, which has none.
     */
    private void buildChips() {
        cats = LocalCats.build(rels, dl, names());
        boolean found = false;
        for (LocalCats.Cat c : cats) found |= c.key.equals(cur);
        // Falls back to the all category when the selected key disappeared, for example after the
        // folder's last song was removed.
        if (!found) cur = LocalCats.ALL;
        box.removeAllViews();
        for (final LocalCats.Cat c : cats) {
            // The chip label ends with the number of songs in that category.
            TextView t = a.chip(c.label + " " + c.indices.size());
            t.setTag(c.key);
            t.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { cur = c.key; apply(); }
            });
            if (c.renameable) t.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) { rename(c); return true; }
            });
            box.addView(t);
        }
        TextView set = a.chip("扫描设置");
        set.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { settings(); }
        });
        box.addView(set);
    }

    /** 按选中的分类填列表并重画胶囊。 */
    private void apply() {
        List<Song> out = new ArrayList<Song>();
        // Maps the selected category's indices back into all; setList() copies the result into the
        // activity's shown list.
        for (int i : LocalCats.indicesFor(cats, cur)) out.add(all.get(i));
        a.setList(out);
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            // Skips the settings chip, which has no String tag.
            if (!(v.getTag() instanceof String)) continue;
            boolean on = cur.equals(v.getTag());
            a.sm.bg(v, on ? a.sm.seg(true) : a.sm.chip());
            ((TextView) v).setTextColor(on ? a.skin.onAccent : a.skin.textPri);
        }
    }

    private void rename(final LocalCats.Cat c) {
        final EditText et = new EditText(a);
        et.setSingleLine(true);
        et.setText(c.label);
        SkinDialog.builder(a).setTitle("重命名分类（" + c.key + "）").setView(et)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", (d, w) -> {
                Map<String, String> m = names();
                String n = et.getText().toString().trim();
                // An empty name, or one equal to the key, removes the custom entry instead of
                // storing it.
                if (n.length() == 0 || n.equals(c.key)) m.remove(c.key); else m.put(c.key, n);
                a.cfg.edit().putString(K_NAMES, LocalCats.encode(m)).apply();
                // Rebuilds so the chip shows the new label, then reapplies the highlight to the
                // fresh chips.
                buildChips();
                apply();
            }).show();
    }

    /** 扫描设置：目录（DirPickerDialog）、扩展名、排除词、最短时长（秒）。 */
    private void settings() {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = a.sm.dp(16);
        col.setPadding(pad, a.sm.dp(8), pad, 0);
        final TextView dirs = new TextView(a);
        col.addView(dirs);
        showDirs(dirs);
        LinearLayout row = new LinearLayout(a);
        row.setPadding(0, a.sm.dp(6), 0, a.sm.dp(6));
        TextView add = a.chip("添加目录"), clear = a.chip("清空目录");
        add.setOnClickListener(v -> {
            List<String> old = DownloadStore.scanDirs(a);
            // The picker starts from the last configured directory, or from null when none is set.
            DirPickerDialog.show(a, old.isEmpty() ? null : old.get(old.size() - 1), path -> {
                // Reads the list again inside the callback, so the new path is appended to the
                // list as it is stored now.
                List<String> ds = DownloadStore.scanDirs(a);
                ds.add(path);
                DownloadStore.setScanDirs(a, ds);
                showDirs(dirs);
            });
        });
        // Clearing saves an empty list and refreshes the directory text at once.
        clear.setOnClickListener(v -> { DownloadStore.setScanDirs(a, new ArrayList<String>()); showDirs(dirs); });
        row.addView(add);
        row.addView(clear);
        col.addView(row);
        final EditText ext = field(col, "扩展名", DownloadStore.extRaw(a));
        final EditText excl = field(col, "排除词（文件名含这些词就跳过）", DownloadStore.excludeRaw(a));
        final EditText min = field(col, "最短时长（秒）", String.valueOf(DownloadStore.minScanSec(a)));
        min.setInputType(InputType.TYPE_CLASS_NUMBER);
        SkinDialog.builder(a).setTitle("扫描设置").setView(col)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存并扫描", (d, w) -> {
                DownloadStore.setExtRaw(a, ext.getText().toString());
                DownloadStore.setExcludeRaw(a, excl.getText().toString());
                int sec = DownloadStore.DEFAULT_MIN_SEC;
                // Non-numeric input keeps DEFAULT_MIN_SEC, and negative input is clamped, so -5
                // saves 0.
                try { sec = Math.max(0, Integer.parseInt(min.getText().toString().trim())); } catch (NumberFormatException ignored) {}
                a.cfg.edit().putInt("scan_min_sec", sec).apply();
                // Rescans so the saved settings take effect straight away.
                rescan();
            }).show();
    }

    private void showDirs(TextView t) {
        List<String> ds = DownloadStore.scanDirs(a);
        StringBuilder sb = new StringBuilder("扫描目录：");
        if (ds.isEmpty()) sb.append("未设置（扫描系统媒体库与下载目录）");
        for (String d : ds) sb.append('\n').append(d);
        t.setText(sb);
        t.setTextColor(a.skin.textPri);
    }

    /**
     * Adds a label and a single-line edit box to col and returns the box, so the save handler can
     * read it.
     */
    private EditText field(LinearLayout col, String label, String value) {
        TextView l = new TextView(a);
        l.setText(label);
        l.setTextColor(a.skin.textSec);
        col.addView(l);
        EditText e = new EditText(a);
        e.setSingleLine(true);
        e.setText(value);
        col.addView(e);
        return e;
    }
}
