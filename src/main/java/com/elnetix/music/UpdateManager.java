/*
 * Shows at most one update dialog, and only when the remote build number is higher than the
 * installed one. The dialog's positive button then drives a download and an install. show builds
 * the themed layout, including release notes parsed by buildNotesFromConfig. It wires the button
 * to a small state machine held in one-element arrays, which the click handler, the dismiss
 * listener, the worker thread and the UI callbacks all share. startDownload runs on its own
 * thread, gets its connection from open, and reports back only through publish, onDone and onFail,
 * which reach the UI thread via ui. The static sDialog both backs isShowing and stops a second
 * dialog from opening.
 */
package com.elnetix.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APK 升级：弹窗 → 后台下载 → 通过 ApkProvider 触发系统安装。
 *
 * <p><b>下载</b><br>
 * 下载写入 <code>.part</code>，完整写完后才重命名为正式 APK。任何失败或用户取消都会删除
 * 临时文件。重定向手动跟随，最多 6 次。
 *
 * <p><b>强制更新</b> 弹窗不可取消；按返回键会调用 Agreement.quit() 退出。
 */
public final class UpdateManager {

    private UpdateManager() {}

    private static final String APK_NAME = "mm-update.apk";

    /**
     * The dialog currently on screen. show sets it; the dismiss listener clears it, but only while
     * it still refers to that same dialog.
     */
    private static AlertDialog sDialog;

    public static boolean isShowing() {
        AlertDialog dlg = sDialog;
        return dlg != null && dlg.isShowing();
    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup throws. With 0, any positive
     * remote build counts as newer.
     */
    private static int localBuild(Activity act) {
        try {
            PackageManager pm = act.getPackageManager();
            PackageInfo info = pm.getPackageInfo(act.getPackageName(), 0);
            return info.versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Returns the installed versionName, or null on any failure. show turns null or empty into an
     * empty label.
     */
    private static String localVersionName(Activity act) {
        try {
            PackageManager pm = act.getPackageManager();
            PackageInfo info = pm.getPackageInfo(act.getPackageName(), 0);
            return info.versionName;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Used when the remote notes are null or blank: one plain 13sp text block, with no tag
     * parsing.
     */
    private static View buildNoteFallback(Activity act, Skin s, String text, int dp) {
        TextView tv = new TextView(act);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setTextColor(s.textSec);
        tv.setLineSpacing(3 * dp, 1f);
        return tv;
    }

    /**
     * Maps the three known tags to a light or dark accent. 0 is the "no tag" result, and it cannot
     * clash with these colours because each has a full alpha byte.
     */
    private static int noteTagColor(String tag, boolean dark) {
        if ("新增".equals(tag)) return dark ? 0xFF6FB4FF : 0xFF1E6FD9;
        if ("优化".equals(tag)) return dark ? 0xFF5FD89A : 0xFF12864F;
        if ("修复".equals(tag)) return dark ? 0xFFFF8A80 : 0xFFD93B2B;
        return 0;
    }

    /**
     * The radius and stroke are in dp units and are multiplied by the rounded dp. A non-zero
     * stroke is at least 1 px.
     */
    private static GradientDrawable noteRound(int color, float radius, int strokeDp,
                                              int strokeColor, int dp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(radius * dp);
        if (strokeDp > 0) d.setStroke(Math.max(1, strokeDp * dp), strokeColor);
        return d;
    }

    /**
     * Parses one note per line. A line that starts with "[tag]" and has a known tag becomes a
     * coloured pill plus text. For example, "[新增] 歌词同步" gives the pill 新增 and the text 歌词同步. Blank
     * lines are skipped. A thin accent rule always sits above the first row.
     */
    private static View buildNotesFromConfig(Activity act, Skin s, String notes,
                                             String versionName, int dp) {
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp, dp, dp, dp);

        View line = new View(act);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp);
        lp.topMargin = 6 * dp;
        lp.bottomMargin = 4 * dp;
        line.setLayoutParams(lp);
        line.setBackgroundColor(SkinManager.alpha(s.accent, s.dark ? 0.34f : 0.28f));
        col.addView(line);

        int count = 0;
        String[] rows = notes.split("\\n");
        for (String raw : rows) {
            String body = raw.trim();
            if (body.length() == 0) continue;
            String tag = "";
            if (body.startsWith("[")) {
                int end = body.indexOf(']');
                // end > 1 needs at least one character between the brackets, so "[]x" keeps an
                // empty tag and the whole line is shown.
                if (end > 1) {
                    tag = body.substring(1, end).trim();
                    body = body.substring(end + 1).trim();
                }
            }
            int tc = noteTagColor(tag, s.dark);
            // 未知标签：整行原样显示
            if (tc == 0) {
                body = raw.trim();
                tag = "";
            }
            // A line holding only a known tag, such as "[修复]", leaves an empty body and is dropped
            // without a pill.
            if (body.length() == 0) continue;

            // The post-increment puts a divider before every shown row except the first, so
            // skipped lines never produce dividers.
            if (count++ > 0) {
                View d = new View(act);
                LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                dividerLp.topMargin = dividerLp.bottomMargin = 7 * dp;
                d.setLayoutParams(dividerLp);
                d.setBackgroundColor(SkinManager.alpha(s.textTer, s.dark ? 0.14f : 0.12f));
                col.addView(d);
            }

            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            if (tc != 0) {
                TextView pill = new TextView(act);
                pill.setText(tag);
                pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                pill.setTypeface(Typeface.DEFAULT_BOLD);
                pill.setTextColor(tc);
                pill.setBackgroundDrawable(noteRound(SkinManager.alpha(tc,
                        s.dark ? 0.20f : 0.12f), s.radiusChip, 1,
                        SkinManager.alpha(tc, 0.40f), dp));
                pill.setPadding(7 * dp, 2 * dp, 7 * dp, 2 * dp);
                LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                pp.topMargin = 2 * dp;
                row.addView(pill, pp);
            }
            TextView tv = new TextView(act);
            tv.setText(body);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tv.setTextColor(s.textSec);
            tv.setLineSpacing(2 * dp, 1f);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (tc != 0) tp.leftMargin = 8 * dp;
            row.addView(tv, tp);

            col.addView(row);
        }
        return col;
    }

    public static void show(final MainActivity act, final RemoteConfig.Data d) {
        // A stale reference to a dialog that is no longer showing is dropped, so a new dialog can
        // open. A dialog still on screen makes the call return.
        if (sDialog != null && !sDialog.isShowing()) sDialog = null;
        if (sDialog != null) return;
        if (act == null || d == null || act.isFinishing()) return;
        // Nothing is shown unless the remote build is strictly greater than the local one, and its
        // APK URL passes RemoteConfig.safeUrl.
        if (d.build <= localBuild(act)) return;
        if (!RemoteConfig.safeUrl(d.apkUrl)) return;

        final SkinManager mgr = SkinManager.get();
        final Skin s = mgr != null ? mgr.skin() : Skins.byId("aurora");
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        final float density = dm.density;
        // Rounded pixels per dp, used as an integer multiplier for padding and margins. For
        // example, density 2.75 gives 3. Corner radii use the raw density instead.
        final int dp = (int) (density + 0.5f);
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, 0, 0, 4 * dp);

        final int cornerPx = (int) (s.radiusCard * density);

        GradientDrawable headBg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{s.accent, s.accentAlt});
        // Only the top-left and top-right corners are rounded, so the gradient header joins the
        // body below it without a curve.
        headBg.setCornerRadii(new float[]{cornerPx, cornerPx, cornerPx, cornerPx, 0, 0, 0, 0});
        LinearLayout head = new LinearLayout(act);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setBackgroundDrawable(headBg);
        head.setPadding(20 * dp, 16 * dp, 20 * dp, 15 * dp);
        body.addView(head, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(act);
        title.setText(d.force ? "发现新版本 · 强制更新" : "发现新版本");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(s.onAccent);
        head.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout ver = new LinearLayout(act);
        ver.setOrientation(LinearLayout.HORIZONTAL);
        ver.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams verLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        verLp.topMargin = 8 * dp;
        head.addView(ver, verLp);

        String cur = localVersionName(act);
        if (cur == null || cur.length() == 0) cur = "";
        else cur = "v" + cur;

        TextView vOld = new TextView(act);
        vOld.setText("当前 " + cur);
        vOld.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        vOld.setTextColor(SkinManager.alpha(s.onAccent, 0.86f));
        ver.addView(vOld, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView vArrow = new TextView(act);
        vArrow.setText("→");
        vArrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        vArrow.setTextColor(SkinManager.alpha(s.onAccent, 0.72f));
        LinearLayout.LayoutParams arLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        arLp.leftMargin = arLp.rightMargin = 9 * dp;
        ver.addView(vArrow, arLp);

        TextView vNew = new TextView(act);
        vNew.setText("v" + d.version);
        vNew.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        vNew.setTypeface(null, Typeface.BOLD);
        vNew.setTextColor(s.onAccent);
        GradientDrawable chip = new GradientDrawable();
        chip.setShape(GradientDrawable.RECTANGLE);
        chip.setCornerRadius(999f);
        chip.setColor(SkinManager.alpha(0xFFFFFFFF, 0.22f));
        vNew.setBackgroundDrawable(chip);
        vNew.setPadding(11 * dp, 3 * dp, 11 * dp, 3 * dp);
        ver.addView(vNew, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        if (d.force) {
            TextView force = new TextView(act);
            force.setText("强制更新 · 需升级后才能继续使用");
            force.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            force.setTypeface(null, Typeface.BOLD);
            force.setTextColor(s.accent);
            force.setPadding(20 * dp, 8 * dp, 20 * dp, 10 * dp);
            body.addView(force, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        String noteSrc = (d.notes == null || d.notes.trim().length() == 0)
                ? "修复若干问题，优化体验。" : d.notes;
        // The blank test matches the one for noteSrc. Blank or null notes get the fallback text in
        // a single view, while anything else goes through the tag parser.
        View noteBody = (d.notes == null || d.notes.trim().length() == 0)
                ? buildNoteFallback(act, s, noteSrc, dp)
                : buildNotesFromConfig(act, s, noteSrc, d.version, dp);
        ScrollView sc = new ScrollView(act);
        sc.setVerticalScrollBarEnabled(false);
        sc.addView(noteBody, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 170 * dp);
        scLp.leftMargin = scLp.rightMargin = 20 * dp;
        scLp.topMargin = 12 * dp;
        body.addView(sc, scLp);

        final TextView percent = new TextView(act);
        percent.setText("0%");
        percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        percent.setTextColor(s.textTer);
        // The percent text and the progress bar stay hidden until startDownload shows them.
        percent.setVisibility(View.GONE);
        LinearLayout.LayoutParams pctLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pctLp.leftMargin = pctLp.rightMargin = 20 * dp;
        body.addView(percent, pctLp);

        final ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        bar.setPadding(0, 3 * dp, 0, 2 * dp);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        barLp.leftMargin = barLp.rightMargin = 20 * dp;
        body.addView(bar, barLp);

        // The positive button gets a null listener here, and a custom OnClickListener is set on
        // the Button later. Replacing the button's own listener keeps the dialog open after a tap,
        // so progress can show inside it.
        AlertDialog.Builder b = SkinDialog.builder(act).setView(body).setPositiveButton("升级", null);
        if (!d.force) b.setNegativeButton("取消", null);
        final AlertDialog dlg = b.show();
        sDialog = dlg;
        // A forced update cannot be cancelled. The key listener below turns Back into an app exit,
        // and returning true consumes the key.
        dlg.setCancelable(!d.force);
        dlg.setCanceledOnTouchOutside(false);
        if (d.force) {
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Agreement.quit(act);
                        return true;
                    }
                    return false;
                }
            });
        }

        final Button ok = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        // Shared state: 0 means idle or ready to retry, 1 means downloading, and 2 means the APK
        // is ready. cancelled tells the worker to stop. dismissed marks a finished download, so a
        // later dismissal is not counted as a cancel. installed holds the final file.
        final int[] state = new int[]{0};
        final boolean[] cancelled = new boolean[]{false};
        final boolean[] dismissed = new boolean[]{false};
        final File[] installed = new File[]{null};

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // This compares by identity, so a dismissal of this dialog cannot clear a newer
                // dialog that has already replaced it.
                if (sDialog == dlg) sDialog = null;
                // Dismissing before the download has finished sets cancelled. The worker then
                // deletes the partial file at its next check, and onFail shows nothing.
                if (!dismissed[0]) cancelled[0] = true;
            }
        });

        // Without the button there is nothing to wire. The dialog stays up but offers no download.
        if (ok == null) return;
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a download are ignored. After a download, a tap opens the installer
                // again instead of downloading a second time.
                if (state[0] == 1) return;
                if (state[0] == 2) {
                    install(act, installed[0]);
                    return;
                }
                state[0] = 1;
                startDownload(act, d, ok, bar, percent, state, cancelled, dismissed, installed);
            }
        });
    }

    /**
     * Switches the dialog into progress mode on the calling UI thread, then streams the APK on a
     * worker thread.
     */
    private static void startDownload(final MainActivity act, final RemoteConfig.Data d,
                                      final Button ok, final ProgressBar bar, final TextView percent,
                                      final int[] state, final boolean[] cancelled,
                                      final boolean[] dismissed, final File[] installed) {
        ok.setEnabled(false);
        ok.setText("下载中…");
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        percent.setVisibility(View.VISIBLE);
        percent.setText("0%");

        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = ApkProvider.dir(act);
                final File tmp = new File(dir, APK_NAME + ".part");
                final File out = new File(dir, APK_NAME);
                HttpURLConnection c = null;
                OutputStream os = null;
                try {
                    // Leftovers from an earlier run are removed first, so a stale APK can never be
                    // renamed over or installed.
                    if (out.exists()) out.delete();
                    if (tmp.exists()) tmp.delete();
                    c = open(d.apkUrl);
                    // getContentLength returns -1 when the server sends no length. The loop below
                    // then shows only the size.
                    long total = c.getContentLength();

                    InputStream in = c.getInputStream();
                    os = new FileOutputStream(tmp);
                    byte[] buf = new byte[8192];
                    long done = 0L;
                    int n;
                    int last = -1;
                    while ((n = in.read(buf)) > 0) {
                        // The cancel flag is checked once per 8 KB chunk, so a dismissal stops the
                        // download within one read.
                        if (cancelled[0]) {
                            cleanup(tmp, os);
                            return;
                        }
                        os.write(buf, 0, n);
                        done += n;
                        // With no known total the step is each further 256 KB (negative), so the size text still moves.
                        int pct = total > 0 ? (int) (100L * done / total) : -1 - (int) (done >> 18);
                        if (pct != last) {
                            last = pct;
                            // The percent is capped at 99 so that 100 appears only once onDone
                            // runs. The unknown-length codes are negative and show as 0. For
                            // example, 5,242,880 of 10,485,760 bytes gives 50.
                            publish(act, bar, percent, pct < 0 ? 0 : Math.min(99, pct), human(done, total));
                        }
                    }
                    // The stream is closed and nulled before the rename. A later failure then
                    // makes cleanup delete the file without closing the stream a second time.
                    os.flush();
                    os.close();
                    os = null;
                    // A cancel during the last read ends the loop normally, so it is checked once
                    // more before the file is promoted.
                    if (cancelled[0]) {
                        tmp.delete();
                        return;
                    }
                    // The final name exists only after a complete write and a successful rename. A
                    // rename failure goes down the same failure path as a network error.
                    if (!tmp.renameTo(out)) throw new IOException("rename failed");
                    installed[0] = out;
                    onDone(act, ok, bar, percent, state, dismissed, out);
                } catch (Throwable t) {
                    cleanup(tmp, os);
                    onFail(act, ok, percent, state, cancelled);
                } finally {
                    if (c != null) {
                        try {
                            c.disconnect();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }, "mm-apk-download").start();
    }

    /**
     * Follows redirects by hand so that each new location can be checked with
     * RemoteConfig.safeUrl. A relative Location is resolved against the current URL. Up to six
     * requests are made, and a redirect on the sixth ends in "too many redirects".
     */
    private static HttpURLConnection open(String start) throws Exception {
        URL u = new URL(start);
        for (int i = 0; i < 6; i++) {
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(READ_TIMEOUT);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", HttpUtils.UA);
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307
                    || code == 308) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null || loc.length() == 0) throw new IOException("redirect without location");
                u = new URL(u, loc);
                if (!RemoteConfig.safeUrl(u.toString())) throw new IOException("redirect rejected");
                continue;
            }
            // Any other status below 200, or from 400 up, fails. The connection returned is
            // already connected.
            if (code < 200 || code >= 400) throw new IOException("HTTP " + code);
            return c;
        }
        throw new IOException("too many redirects");
    }

    /**
     * Timeouts in milliseconds: 10 s to connect and 15 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    /**
     * Closes the stream if it is open and deletes the partial file, ignoring any error. The cancel
     * path and the failure path both use it.
     */
    private static void cleanup(File tmp, OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (Throwable ignored) {
            }
        }
        try {
            if (tmp != null && tmp.exists()) tmp.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Divides by 1,048,576 for one-decimal megabytes. For example, 3,145,728 of 10,485,760 bytes
     * gives "3.0 MB / 10.0 MB". With an unknown total, only the done part is shown.
     */
    private static String human(long done, long total) {
        String doneText = String.format("%.1f MB", done / 1048576f);
        if (total > 0) return doneText + " / " + String.format("%.1f MB", total / 1048576f);
        return doneText;
    }

    /**
     * Posts to the UI thread, giving text like "42%  ·  4.2 MB / 10.0 MB". The worker calls it
     * only when the computed percent changes.
     */
    private static void publish(final Activity act, final ProgressBar bar,
                                final TextView percent, final int p, final String text) {
        ui(act, new Runnable() {
            @Override
            public void run() {
                bar.setProgress(p);
                percent.setText(p + "%  ·  " + text);
            }
        });
    }

    private static void onDone(final Activity act, final Button ok, final ProgressBar bar,
                               final TextView percent, final int[] state, final boolean[] dismissed,
                               final File out) {
        ui(act, new Runnable() {
            @Override
            public void run() {
                // dismissed is set before anything else, so closing the dialog after a finished
                // download does not flip cancelled.
                dismissed[0] = true;
                state[0] = 2;
                bar.setProgress(100);
                percent.setText("100%  ·  下载完成");
                ok.setText("立即安装");
                ok.setEnabled(true);
                // The installer is launched at once. The button, now in state 2, can launch it
                // again if the user backs out of the installer.
                install(act, out);
            }
        });
    }

    private static void onFail(final Activity act, final Button ok, final TextView percent,
                               final int[] state, final boolean[] cancelled) {
        if (cancelled[0]) return;
        ui(act, new Runnable() {
            @Override
            public void run() {
                // Back to state 0, so the next tap starts a fresh download through the same click
                // handler.
                state[0] = 0;
                percent.setText("下载失败，请检查网络后重试");
                ok.setText("重新下载");
                ok.setEnabled(true);
            }
        });
    }

    /**
     * Offers the APK through ApkProvider's content URI under the /apk/ path, using the file name,
     * and grants read permission to the installer. Errors are swallowed, and the button stays
     * available for another try.
     */
    private static void install(Activity act, File apk) {
        if (act == null || apk == null || !apk.isFile()) return;
        try {
            Uri uri = Uri.parse("content://" + ApkProvider.AUTHORITY + "/apk/" + apk.getName());
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(it);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing once the activity is finishing. If runOnUiThread throws, the runnable is posted
     * to the main looper instead.
     */
    private static void ui(Activity act, Runnable r) {
        if (act == null || act.isFinishing()) return;
        try {
            act.runOnUiThread(r);
        } catch (Throwable t) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
