/*
 * Shows a folder browser dialog and reports the chosen folder's absolute path. show builds a
 * vertical layout with a path label, a row of quick-jump chips and a list. One current-folder
 * holder is shared by the chip listeners, the row listener and the confirm button. Every move goes
 * through fill, which rebuilds the parallel folder and label lists and refreshes the adapter that
 * reads the label list. The start folder comes from startDir, which falls back to storageRoot, and
 * confirming hands back whichever folder is current at that moment.
 */
package com.elnetix.music;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 手动选目录弹窗：你浏览存储 → 点进子目录 → 选定后回调绝对路径。
 * 顶部几个快捷目录胶囊：存储根 / 下载 / 音乐，给常用地点省点点击。
 */
public final class DirPickerDialog {

    /** 选定后回调；path 是绝对路径。 */
    public interface OnPick { void onPick(String path); }

    /**
     * Only static members are offered, so the class is never instantiated.
     */
    private DirPickerDialog() {}

    /** 弹窗：从 startPathOrNull 起步（为空/不是目录则起步到存储根）。 */
    public static void show(final Context ctx, final String startPathOrNull,
                            final OnPick cb) {
        // The one-element array lets the listeners below swap the shown directory. dirs and labels
        // are parallel lists: row i in labels is the File at dirs index i.
        final File[] current = new File[] { startDir(startPathOrNull) };
        final List<File> dirs = new ArrayList<File>();
        final List<String> labels = new ArrayList<String>();

        // 外层布局
        final LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(ctx, 14), dp(ctx, 4), dp(ctx, 14), 0);

        // 当前路径条
        final TextView pathTv = new TextView(ctx);
        pathTv.setTextSize(11f);
        pathTv.setTextColor(0xFF8A8A8A);
        pathTv.setSingleLine(true);
        // Middle ellipsis keeps both the start of a long path and the current folder's name
        // visible.
        pathTv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        col.addView(pathTv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 快捷目录条（存储根 / 下载 / 音乐）
        final LinearLayout quick = new LinearLayout(ctx);
        quick.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        qlp.topMargin = dp(ctx, 6);
        col.addView(quick, qlp);

        // listView
        final ListView list = new ListView(ctx);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 300));
        ll.topMargin = dp(ctx, 4);
        col.addView(list, ll);

        // The adapter is built on the labels list itself, so fill can change that list in place
        // and only needs notifyDataSetChanged to redraw the rows.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                ctx, android.R.layout.simple_list_item_1, labels);
        list.setAdapter(adapter);

        // ---- 填快捷目录 ----
        final File root = storageRoot();
        final String[] qNames = new String[] { "存储根", "下载", "音乐" };
        // Download and Music are only resolved under the root and may not exist; the chip handler
        // ignores taps on a missing folder.
        final File[] qDirs = new File[] {
            root,
            new File(root, "Download"),
            new File(root, "Music")
        };
        final SkinManager sm = SkinManager.get();
        final Skin skin = sm == null ? null : sm.skin();
        // Without a SkinManager or a skin, the chips use a fixed default accent colour.
        final int accent = skin == null ? 0xFF6A8FFF
                                        : skin.accent;
        for (int i = 0; i < qNames.length; i++) {
            final TextView q = new TextView(ctx);
            q.setText(qNames[i]);
            q.setTextSize(11f);
            q.setTextColor(accent);
            q.setGravity(Gravity.CENTER);
            q.setPadding(dp(ctx, 10), dp(ctx, 5), dp(ctx, 10), dp(ctx, 5));
            // The tinted pill background is drawn only when a SkinManager exists; otherwise the
            // chip is plain coloured text.
            if (sm != null) {
                sm.bg(q, sm.fieldBox(SkinManager.alpha(accent, 0.14f), 1,
                        SkinManager.alpha(accent, 0.3f)));
            }
            LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            qp.rightMargin = dp(ctx, 6);
            quick.addView(q, qp);
            // Copied into a final local per iteration so each chip's listener keeps its own
            // folder.
            final File target = qDirs[i];
            q.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // If the folder is missing, current stays unchanged and nothing is redrawn.
                    if (target != null && target.isDirectory()) {
                        current[0] = target;
                        fill(ctx, current[0], dirs, labels, adapter,
                             pathTv, root);
                    }
                }
            });
        }

        // 初次填充
        fill(ctx, current[0], dirs, labels, adapter, pathTv, root);

        // 点条目：进子目录；点「返回上级」回到父目录
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Guards against a position outside the folder list, which fill keeps the same
                // length as the labels.
                if (pos < 0 || pos >= dirs.size()) return;
                File target = dirs.get(pos);
                if (target == null) return;          // 空目录占位
                current[0] = target;
                fill(ctx, current[0], dirs, labels, adapter, pathTv, root);
                // Scrolls back to the top because the list now shows a different folder's
                // contents.
                list.setSelection(0);
            }
        });

        // 弹窗主体
        SkinDialog.builder(ctx)
                .setTitle("选择扫描目录")
                .setView(col)
                .setNegativeButton("取消", null)
                .setPositiveButton("选这个目录", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Reports current[0] as it is when the button is pressed, so confirming
                        // without navigating returns the start folder; with a null callback the
                        // dialog simply closes.
                        if (cb != null) cb.onPick(current[0].getAbsolutePath());
                    }
                })
                .show();
    }

    // ---- 内部 ----

    private static void fill(Context ctx, File d, List<File> dirs,
                             List<String> labels, ArrayAdapter<String> adapter,
                             TextView pathTv, File root) {
        // Both lists are cleared together so their indexes stay aligned. Rows are then the parent
        // row if any, then visible subfolders, or else a single null placeholder.
        dirs.clear();
        labels.clear();
        try { pathTv.setText(d.getAbsolutePath()); } catch (Throwable ignored) {}
        // 加一条「返回上级」（除非已经到根）
        File parent = d.getParentFile();
        // At the filesystem root getParentFile returns null, so no parent row is added there.
        if (parent != null && parent.isDirectory()) {
            dirs.add(parent);
            labels.add("..  返回上级");
        }
        // 列出文件夹
        List<File> subs = new ArrayList<File>();
        try {
            // listFiles returns null for an unreadable folder; the list then keeps only the parent
            // row.
            File[] arr = d.listFiles();
            if (arr != null) {
                for (int i = 0; i < arr.length; i++) {
                    File f = arr[i];
                    if (f == null) continue;
                    String n = f.getName();
                    // Names starting with a dot are skipped, so hidden folders never appear.
                    if (n.startsWith(".")) continue;
                    if (f.isDirectory()) subs.add(f);
                }
            }
        } catch (Throwable ignored) {}
        // Sorting ignores case, so "alpha", "Beta" and "camera" come out in that order rather than
        // with "Beta" first.
        Collections.sort(subs, new Comparator<File>() {
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (int i = 0; i < subs.size(); i++) {
            dirs.add(subs.get(i));
            labels.add(subs.get(i).getName() + "/");
        }
        // The placeholder appears only when there is neither a parent row nor a subfolder; its
        // null entry is ignored by the row click handler.
        if (dirs.isEmpty()) {
            // 没有子目录时放一条占位提示
            dirs.add(null);
            labels.add("（这里没有子目录）");
        }
        try { adapter.notifyDataSetChanged(); } catch (Throwable ignored) {}
    }

    /**
     * A null path, an empty path, a path that is not a directory, or an exception all lead to the
     * storage root.
     */
    private static File startDir(String startPath) {
        try {
            if (startPath != null && startPath.length() > 0) {
                File f = new File(startPath);
                if (f.isDirectory()) return f;
            }
        } catch (Throwable ignored) {}
        return storageRoot();
    }

    /**
     * Falls back to the fixed path when the platform returns null, returns a non-directory, or
     * throws.
     */
    private static File storageRoot() {
        try {
            File r = Environment.getExternalStorageDirectory();
            if (r != null && r.isDirectory()) return r;
        } catch (Throwable ignored) {}
        return new File("/storage/emulated/0");
    }

    /**
     * Rounds dp times density, e.g. 14 at density 2.75 gives 38.5, which rounds to 39. If the
     * resources cannot be read, it returns v doubled.
     */
    private static int dp(Context ctx, int v) {
        try {
            return Math.round(v * ctx.getResources()
                    .getDisplayMetrics().density);
        } catch (Throwable t) {
            return v * 2;
        }
    }
}
