/*
 * Shows the current song's lyrics inline and in a full-screen overlay, where inline means a
 * three-line view in portrait and a scrollable column in landscape. onSongChanged() starts a
 * numbered load on a.worker that tries a remembered version, then a local .lrc file, then an
 * online fetch; post() drops results once seq has moved on. tick(), called from the activity's
 * progress loop, turns the position minus the per-song offset into a line index, then highlights
 * and scrolls both columns. Offsets are kept in preferences per song key, and the Picker dialog
 * searches versions across sources and saves a choice to LyricMemory.
 */
package com.elnetix.music;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 歌词：内嵌三行 / 全屏歌词层、按进度高亮当前行、每首歌的偏移（cfg lrc_off_&lt;key&gt;，毫秒）与版本选择。
 * 歌词在界面这边自己加载（记住的版本 → 本地 .lrc → Lyrics.fetchResult）；服务那份只给锁屏与挂件。
 */
final class LyricPanel {
    /**
     * Amount in milliseconds that each press of minus or plus changes the stored offset by.
     */
    private static final int STEP_MS = 500;

    private final MainActivity a;
    private final View overlay;
    private final ThreeLineLyricView three;
    private final ScrollView sv, svIn;
    private final LinearLayout ll, llIn;
    private final TextView tvTitle, tvSource, tvOffset;
    private Song cur;                      // 当前歌
    /**
     * Used by the picker to mark which version is on screen.
     */
    private Song from;                     // 显示中的歌词来自哪个版本（本地 .lrc 为 null）
    private List<Lyrics.Line> lines;
    /**
     * active is the highlighted line index. tick() only yields -1 or more, so setting it to -2
     * forces the next tick to redo highlighting and scrolling. lastPos is the last position given
     * to tick(), replayed whenever the content or the offset changes.
     */
    private int active = -2, lastPos;
    /**
     * Only results carrying the current value are applied.
     */
    private int seq;                       // 加载序号：切歌后旧结果作废

    LyricPanel(MainActivity a) {
        this.a = a;
        overlay = a.findViewById(R.id.lyricOverlay);
        three = a.findViewById(R.id.threeLineLyric);
        svIn = a.findViewById(R.id.svLyricInline);
        llIn = a.findViewById(R.id.llLyricInline);
        sv = a.findViewById(R.id.svLyric);
        ll = a.findViewById(R.id.llLyric);
        tvTitle = a.findViewById(R.id.tvLyricTitle);
        tvSource = a.findViewById(R.id.tvLyricSource);
        tvOffset = a.findViewById(R.id.tvLyricOffset);
        // 横屏面板更高：内嵌区用可滚动的整段歌词，竖屏用三行视图
        three.setVisibility(a.land ? View.GONE : View.VISIBLE);
        svIn.setVisibility(a.land ? View.VISIBLE : View.GONE);
        Skin s = a.skin;
        a.sm.bg(overlay, a.sm.linear(s.bgTop, s.bgBottom, 0, 0, 0));
        tvTitle.setTextColor(s.textPri);
        tvSource.setTextColor(s.textSec);
        tvOffset.setTextColor(s.textSec);
        a.btnLyric.setOnClickListener(new View.OnClickListener() {
            // A single button opens and closes the overlay, depending on its current visibility.
            @Override public void onClick(View v) { if (overlay.getVisibility() == View.VISIBLE) close(); else open(); }
        });
        click(R.id.tvLyricClose, new Runnable() { @Override public void run() { close(); } });
        click(R.id.btnLyricMinus, new Runnable() { @Override public void run() { shift(-STEP_MS); } });
        click(R.id.btnLyricPlus, new Runnable() { @Override public void run() { shift(STEP_MS); } });
        // Reset passes 0, which shift() treats as clearing the offset rather than adding to it.
        click(R.id.btnLyricReset, new Runnable() { @Override public void run() { shift(0); } });
        click(R.id.btnLyricSwitch, new Runnable() { @Override public void run() { pick(); } });
        // Starts in the no-song state until the activity reports a song through refreshPlayer().
        onSongChanged(null);
    }

    private void click(int id, final Runnable r) {
        a.findViewById(id).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { r.run(); } });
    }

    private void open() {
        overlay.setVisibility(View.VISIBLE);
        a.btnLyric.setText(R.string.btn_lyric_hide);
        // Resets active so tick() re-highlights and re-scrolls to the current line in the
        // now-visible overlay.
        active = -2;
        tick(lastPos);
    }

    void close() {
        overlay.setVisibility(View.GONE);
        a.btnLyric.setText(R.string.btn_lyric);
    }

    // ===== 加载 =====
    void onSongChanged(final Song song) {
        cur = song;
        // A new load number; pending posts from any earlier load now fail the my == seq check.
        final int my = ++seq;
        // Clears the previous lines first, so tick() does nothing until new lyrics arrive.
        show(null, null, null);
        showOffset();
        if (song == null) {
            tvTitle.setText(R.string.lyric_need_song);
            tvSource.setText("");
            body(a.getString(R.string.lyric_need_song), false);
            return;
        }
        tvTitle.setText(song.artist == null || song.artist.length() == 0 ? song.title : song.title + " - " + song.artist);
        tvSource.setText(R.string.lyric_loading);
        body(a.getString(R.string.lyric_loading), false);
        // Uses the player's duration when it is above 0, otherwise the song's stored durationMs;
        // the value is only passed to the online fetch.
        final long dur = a.svc != null && a.svc.getDuration() > 0 ? a.svc.getDuration() : song.durationMs;
        a.worker.execute(new Runnable() {
            @Override public void run() {
                // Sources are tried in order: the remembered version for this song key, a local
                // .lrc for local files, then the online fetch. The first one that parses to at
                // least one line wins.
                Song mem = LyricMemory.get(song.key());
                List<Lyrics.Line> got = null; Song src = null; String label = null;
                if (mem != null) {
                    // A remembered version that fails to load or parse falls through to the next
                    // sources; src stays null for a local .lrc.
                    got = parse(raw(mem));
                    if (got != null) { src = mem; label = a.getString(R.string.lyric_from_memory) + " · " + Lyrics.sourceLabel(mem.source); }
                }
                if (got == null && song.isLocal()) {
                    got = Lyrics.readLocalLrc(song.localPath);
                    if (got != null) label = a.getString(R.string.lyric_from_local);
                }
                boolean nolyric = false;
                if (got == null) {
                    // Status update before the slow online step, also guarded by my.
                    post(my, new Runnable() { @Override public void run() { tvSource.setText(R.string.lyric_searching); } });
                    Lyrics.Result r = Lyrics.fetchResult(song, dur);
                    got = parse(r.raw);
                    nolyric = r.nolyric;
                    if (got != null) { src = r.from; label = a.getString(R.string.lyric_found) + " · " + r.label; }
                }
                final List<Lyrics.Line> fl = got; final Song fs = src; final String fLabel = label;
                // Message when nothing is found: nolyric from the fetch takes priority; otherwise
                // the text depends on whether the song's own source is a lyric source.
                final int why = nolyric ? R.string.lyric_none_music
                        : Lyrics.isLyricSource(song.source) ? R.string.lyric_not_found : R.string.lyric_strict_none;
                post(my, new Runnable() {
                    @Override public void run() {
                        // Both outcomes are dropped if another song has started loading since.
                        if (fl != null) show(fl, fs, fLabel);
                        else { tvSource.setText(why); body(a.getString(R.string.lyric_none), true); }
                    }
                });
            }
        });
    }

    private static String raw(Song v) {
        // Any exception from the fetch becomes null, which parse() treats as no lyrics.
        try { return Lyrics.rawBySource(v.source, v.sid); } catch (Exception e) { return null; }
    }

    private static List<Lyrics.Line> parse(String raw) {
        // Null input and an empty parse both become null, so callers test a single value.
        List<Lyrics.Line> l = raw == null ? null : Lyrics.parseLrc(raw);
        return l == null || l.isEmpty() ? null : l;
    }

    /** 只在仍是同一次加载时投递到主线程。 */
    private void post(final int my, final Runnable r) {
        // The seq check runs on the main thread, where seq is also incremented, so a result is
        // dropped once a newer load has started.
        a.main.post(new Runnable() { @Override public void run() { if (my == seq) r.run(); } });
    }

    private void show(List<Lyrics.Line> l, Song src, String label) {
        // Called with nulls to clear. With lyrics, it adds one row per line to both columns and
        // replays lastPos so the right line lights up at once.
        lines = l;
        from = src;
        active = -2;
        ll.removeAllViews();
        llIn.removeAllViews();
        three.setData(l, -1);
        if (l == null) return;
        tvSource.setText(label);
        for (Lyrics.Line ln : l) {
            ll.addView(row(ln.text));
            llIn.addView(row(ln.text));
        }
        tick(lastPos);
    }

    /** 无歌词时的提示行；canSearch 时多一行「点此搜索歌词」打开版本选择。 */
    private void body(String msg, boolean canSearch) {
        // Replaces both columns with a message row. The search row is created once per column,
        // because a view can have only one parent.
        ll.removeAllViews();
        llIn.removeAllViews();
        ll.addView(row(msg));
        llIn.addView(row(msg));
        if (!canSearch) return;
        for (LinearLayout box : new LinearLayout[] { ll, llIn }) {
            TextView t = row(a.getString(R.string.lyric_tap_search));
            t.setTextColor(a.skin.accent);
            t.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pick(); } });
            box.addView(t);
        }
    }

    private TextView row(String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(a.skin.textSec);
        // Size and vertical padding come from dimension resources; mark() later switches the size
        // between lyric_size and lyric_size_on.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getResources().getDimension(R.dimen.lyric_size));
        int pv = a.getResources().getDimensionPixelSize(R.dimen.lyric_pad_v);
        t.setPadding(a.sm.dp(16), pv, a.sm.dp(16), pv);
        return t;
    }

    // ===== 跟随进度 =====
    void tick(int posMs) {
        // Stored before the null check, so show() and open() can replay the latest position even
        // if no lyrics were loaded when it arrived.
        lastPos = posMs;
        if (lines == null || cur == null) return;
        // 与 PlayerService 同一口径：正偏移 = 歌词延后
        int p = posMs - offset(), idx = -1;
        // Finds the last line whose time is at or before p, stopping at the first later line.
        // Example: offset 500 ms and position 10 000 give p 9 500, and with lines at 0, 8 000 and
        // 12 000 idx is 1. Before the first line idx stays -1, so nothing is highlighted.
        for (int i = 0; i < lines.size(); i++) { if (p >= lines.get(i).timeMs) idx = i; else break; }
        // The three-line view is updated on every tick; the two columns only when the index
        // changes.
        three.setData(lines, idx);
        if (idx == active) return;
        active = idx;
        mark(ll, sv, idx);
        mark(llIn, svIn, idx);
    }

    private void mark(LinearLayout box, ScrollView scroll, int idx) {
        // Every row is restyled on each change, so the previous highlight is cleared without
        // tracking it.
        float on = a.getResources().getDimension(R.dimen.lyric_size_on), off = a.getResources().getDimension(R.dimen.lyric_size);
        for (int i = 0; i < box.getChildCount(); i++) {
            TextView t = (TextView) box.getChildAt(i);
            t.setTextColor(i == idx ? a.skin.accent : a.skin.textSec);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, i == idx ? on : off);
        }
        // With idx -1, or an index beyond the row count, nothing is scrolled.
        if (idx < 0 || idx >= box.getChildCount()) return;
        View t = box.getChildAt(idx);
        // Centres the active row: row top plus half its height, minus half the viewport, clamped
        // at 0. Example: top 900, height 60 and viewport 600 give 900 + 30 − 300 = 630.
        scroll.smoothScrollTo(0, Math.max(0, t.getTop() + t.getHeight() / 2 - scroll.getHeight() / 2));
    }

    // ===== 偏移 =====
    private int offset() { return cur == null ? 0 : a.cfg.getInt("lrc_off_" + cur.key(), 0); }

    /** delta 为 0 时归零。 */
    private void shift(int delta) {
        if (cur == null) { a.toast(a.getString(R.string.lyric_need_song)); return; }
        // A delta of 0 stores 0; otherwise it adds to the stored value, so three presses of plus
        // from 0 give 1 500 ms.
        a.cfg.edit().putInt("lrc_off_" + cur.key(), delta == 0 ? 0 : offset() + delta).apply();
        showOffset();
        // Forces a redraw at the last position with the new offset.
        active = -2;
        tick(lastPos);
    }

    private void showOffset() {
        int off = offset();
        // Magnitude in seconds with one decimal, for example -1 500 gives 1.5; the sign chooses
        // the late or the early string.
        String sec = String.format(Locale.US, "%.1f", Math.abs(off) / 1000f);
        if (off == 0) tvOffset.setText(R.string.lyric_offset_zero);
        else tvOffset.setText(a.getString(off > 0 ? R.string.lyric_offset_late : R.string.lyric_offset_early, sec));
    }

    // ===== 版本选择 =====
    private void pick() {
        // Without a current song the picker does not open.
        if (cur == null) { a.toast(a.getString(R.string.lyric_need_song)); return; }
        new Picker(cur).open();
    }

    /**
     * One version-search dialog for a fixed song. got and errs hold one slot per source, in the
     * order of sources.
     */
    private final class Picker {
        final Song song;
        final String[] sources;
        final List<List<Song>> got = new ArrayList<List<Song>>();
        final String[] errs;
        /**
         * gen numbers searches so that callbacks from an older search are ignored; pending counts
         * the sources that have not answered yet.
         */
        int gen, pending;
        AlertDialog dlg;
        EditText et;
        TextView status;
        LinearLayout list;

        Picker(Song song) {
            this.song = song;
            // The first entry of sources is treated as the priority source when rows are labelled.
            sources = Lyrics.preferredLyricSources(song.source);
            errs = new String[sources.length];
        }

        void open() {
            int pad = a.sm.dp(16);
            LinearLayout body = new LinearLayout(a);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(pad, a.sm.dp(8), pad, 0);
            LinearLayout bar = new LinearLayout(a);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            et = new EditText(a);
            et.setSingleLine(true);
            et.setHint(R.string.lyric_pick_hint);
            // The prefilled keyword is the title, followed by the artist when there is one.
            et.setText(song.title + (song.artist == null || song.artist.length() == 0 ? "" : " " + song.artist));
            bar.addView(et, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button go = new Button(a);
            go.setText(R.string.lyric_pick_search);
            go.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { search(et.getText().toString()); } });
            bar.addView(go);
            body.addView(bar);
            status = new TextView(a);
            status.setTextColor(a.skin.textSec);
            status.setPadding(0, a.sm.dp(6), 0, a.sm.dp(6));
            body.addView(status);
            ScrollView sc = new ScrollView(a);
            list = new LinearLayout(a);
            list.setOrientation(LinearLayout.VERTICAL);
            sc.addView(list);
            body.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.sm.dp(300)));
            dlg = SkinDialog.builder(a).setTitle(R.string.lyric_pick_title).setView(body)
                    .setNeutralButton(R.string.lyric_clear_memory, (d, w) -> {
                        LyricMemory.remove(song.key());
                        a.toast(a.getString(R.string.lyric_memory_cleared));
                        if (song == cur) onSongChanged(song);
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
            // Searches at once with the prefilled keyword.
            search(et.getText().toString());
        }

        /** 各平台一有结果就补进列表；空关键词不搜。 */
        void search(String raw) {
            final String kw = raw == null ? "" : raw.trim();
            // A blank keyword only shows a toast; the previous results stay.
            if (kw.length() == 0) { a.toast(a.getString(R.string.lyric_pick_empty_kw)); return; }
            final int my = ++gen;
            got.clear();
            // Creates one empty slot per source before any callback, so got.set(i, ...) always has
            // an index to replace.
            for (int i = 0; i < sources.length; i++) { got.add(new ArrayList<Song>()); errs[i] = null; }
            pending = sources.length;
            render();
            a.worker.execute(new Runnable() {
                @Override public void run() {
                    Lyrics.searchVersions(kw, sources, song, 6, new Lyrics.VersionSink2() {
                        @Override public void onPlatform(int i, String src, List<Song> songs) { onPlatformResult(i, src, songs, null); }
                        // Each per-source answer is applied on the main thread, where got, errs
                        // and pending are changed.
                        @Override public void onPlatformResult(final int i, String src, final List<Song> songs, final String err) {
                            a.main.post(new Runnable() {
                                @Override public void run() {
                                    // Answers from a search that has since been replaced are
                                    // dropped, so they do not count against the new pending.
                                    if (my != gen) return;
                                    got.set(i, songs);
                                    errs[i] = err;
                                    pending--;
                                    render();
                                }
                            });
                        }
                    });
                }
            });
        }

        /**
         * Rebuilds the whole list after every answer. Merged results that pass Lyrics.strictSame
         * and Lyrics.durationOk against this song go to the primary group, and the rest go to
         * backup. The status line then shows per-source errors, followed by a loading note while
         * any source is pending, or a none note when nothing came back.
         */
        void render() {
            list.removeAllViews();
            List<Song> all = Lyrics.mergeByPriority(got);
            List<Song> primary = new ArrayList<Song>(), backup = new ArrayList<Song>();
            long expect = song.durationMs;
            for (Song c : all) {
                if (Lyrics.strictSame(song, c) && Lyrics.durationOk(expect, c.durationMs)) primary.add(c); else backup.add(c);
            }
            group(R.string.lyric_pick_group_primary, primary);
            group(R.string.lyric_pick_group_backup, backup);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sources.length; i++) if (errs[i] != null)
                sb.append(a.getString(R.string.lyric_pick_failed, Lyrics.sourceLabel(sources[i]), errs[i])).append('\n');
            if (pending > 0) sb.append(a.getString(R.string.lyric_pick_loading));
            else if (all.isEmpty()) sb.append(a.getString(R.string.lyric_pick_none));
            status.setText(sb.toString().trim());
        }

        private void group(int title, List<Song> songs) {
            if (songs.isEmpty()) return;
            TextView h = new TextView(a);
            h.setText(title);
            h.setTextColor(a.skin.textTer);
            h.setPadding(0, a.sm.dp(8), 0, a.sm.dp(4));
            list.addView(h);
            // Position of the version on screen (from) in this group; a row is marked only when
            // this dialog's song is still the current one.
            int curIdx = LyricPick.indexOf(songs, from);
            for (int i = 0; i < songs.size(); i++) {
                final Song c = songs.get(i);
                StringBuilder t = new StringBuilder(a.getString(R.string.lyric_pick_version, c.title, c.artist));
                t.append("\n").append(Lyrics.sourceLabel(c.source)).append(" · ").append(MainActivity.fmt(c.durationMs));
                // The priority tag is added when the version comes from the first preferred source
                // and the song's own source is a lyric source.
                if (sources[0].equals(c.source) && Lyrics.isLyricSource(song.source)) t.append(" · ").append(a.getString(R.string.lyric_pick_priority));
                if (i == curIdx && song == cur) t.append(" · ").append(a.getString(R.string.lyric_pick_current));
                TextView r = new TextView(a);
                r.setText(t);
                r.setTextColor(i == curIdx && song == cur ? a.skin.accent : a.skin.textPri);
                r.setPadding(0, a.sm.dp(8), 0, a.sm.dp(8));
                r.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { choose(c); } });
                list.addView(r);
            }
        }

        /** 选中：拉这一版歌词，记进 LyricMemory 并显示。 */
        void choose(final Song c) {
            status.setText(R.string.lyric_loading);
            // Takes the current load number without incrementing it, so a song change during the
            // fetch stops these lyrics from being shown for the wrong song.
            final int my = seq;
            a.worker.execute(new Runnable() {
                @Override public void run() {
                    final List<Lyrics.Line> l = parse(raw(c));
                    // Saved only when the version parses to at least one line.
                    if (l != null) LyricMemory.put(song.key(), c);
                    a.main.post(new Runnable() {
                        @Override public void run() {
                            // On failure the dialog stays open so another version can be chosen.
                            if (l == null) { status.setText(R.string.lyric_not_found); return; }
                            a.toast(a.getString(R.string.lyric_saved));
                            dlg.dismiss();
                            // The choice is saved and the dialog closes either way; the panel
                            // updates only if no newer load has started and the song is still
                            // current.
                            if (my == seq && song == cur) show(l, c, a.getString(R.string.lyric_from_manual) + " · " + Lyrics.sourceLabel(c.source));
                        }
                    });
                }
            });
        }
    }
}
