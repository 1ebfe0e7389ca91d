/*
 * Robolectric tests of the lyric panel and its overlay. Each test starts the stubs, launches
 * MainActivity and forgets any remembered lyric choice for KEY, then plays a song and checks the
 * lines, the accent-coloured current line, the offset buttons and the version picker. Time moves
 * forward through at, which seeks the player and runs the main looper so progress updates apply.
 * The offset is read back from cfg under lrc_off_ plus KEY, and the remembered pick from
 * LyricMemory under KEY.
 */
package com.elnetix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Lyric views, offset, version picker, with the stand-in services. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    /**
     * The source and id of the song playFirst starts, joined by a colon. The same string keys
     * LyricMemory and the stored offset.
     */
    static final String KEY = "netease:2100000001";
    MainActivity a;

    @After public void end() { AppTestSupport.end(); }

    @Before
    public void setUp() {
        AppTestSupport.startStubs();
        a = AppTestSupport.launch();
        // Clears the remembered pick so one test's choice cannot change the source another test
        // sees.
        LyricMemory.remove(KEY);
    }

    static Song song(String sid, String title, String artist, int sec) {
        Song s = new Song();
        // Seconds become milliseconds in a long: 214 gives 214000 ms, which the picker shows as
        // 03:34.
        s.source = "netease"; s.sid = sid; s.title = title; s.artist = artist; s.durationMs = sec * 1000L;
        return s;
    }

    /** Plays 晚风信笺 (netease) and waits for its five LRC lines. */
    void playFirst() {
        // Two songs let next and prev leave the first song and come back to it, and index 0 starts
        // 晚风信笺.
        a.playList(Arrays.asList(song("2100000001", "晚风信笺", "林间鹿", 214), song("2100000002", "星河渡口", "阿澈", 198)), 0);
        // The first song's lyric has five lines once loaded.
        assertTrue("lyric loaded", AppTestSupport.waitFor(() -> lines().getChildCount() == 5, 15000));
    }

    LinearLayout lines() { return a.findViewById(R.id.llLyric); }

    String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Lets the progress loop run once at the given position (ms). */
    void at(int posMs) {
        // Seeks first, then advances the main looper by 500 ms so queued progress updates run
        // against the new position.
        a.svc.seekTo(posMs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The overlay line drawn in the accent colour. */
    String current() {
        for (int i = 0; i < lines().getChildCount(); i++) {
            TextView t = (TextView) lines().getChildAt(i);
            // Returns the first line whose colour equals the skin's accent, or null when no line
            // is highlighted.
            if (t.getCurrentTextColor() == a.skin.accent) return t.getText().toString();
        }
        return null;
    }

    static TextView find(View v, String text) {
        // Matches by substring because picker rows join the platform, duration and tags in one
        // text.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    AlertDialog openPicker() {
        a.findViewById(R.id.btnLyricSwitch).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        // Waits until the loading text is gone and both platform entries have appeared.
        assertTrue("platforms answered", AppTestSupport.waitFor(() -> find(root, a.getString(R.string.lyric_pick_loading)) == null
                && find(root, "QQ音乐") != null && find(root, "酷狗") != null, 20000));
        return d;
    }

    @Test
    public void lyricShowsAndFollowsPlayback() {
        // Before anything plays, the title shows the need-a-song text.
        assertEquals(a.getString(R.string.lyric_need_song), text(R.id.tvLyricTitle));
        playFirst();
        assertEquals("晚风把信纸吹到窗边", ((TextView) lines().getChildAt(1)).getText().toString());
        // The source line starts with the found text followed by the platform name.
        assertTrue(text(R.id.tvLyricSource), text(R.id.tvLyricSource).startsWith(a.getString(R.string.lyric_found) + " · 网易云"));
        a.findViewById(R.id.btnLyric).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lyricOverlay).getVisibility());
        assertEquals(a.getString(R.string.btn_lyric_hide), text(R.id.btnLyric));
        // Different lines are current at 19 s and at 26 s, so the highlight follows the position.
        at(19000);
        assertEquals("我写下没说出口的那一句", current());
        at(26000);
        assertEquals("街灯一盏一盏亮起来", current());
        a.findViewById(R.id.tvLyricClose).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.lyricOverlay).getVisibility());
    }

    @Test
    public void noLyricSaysWhyAndOffersTheSearch() {
        Song s = song("BV1Gs4y1E7Qa", "晚风信笺 钢琴弹唱", "鹿鸣音乐社", 216);
        s.source = "bili";   // not a lyric platform, and no other platform's version passes the strict match
        a.playList(Arrays.asList(s), 0);
        String why = a.getString(R.string.lyric_strict_none);
        // The shown reason is the strict-match text, while the lines area holds the no-lyric text
        // and a tappable search entry.
        assertTrue(AppTestSupport.waitFor(() -> why.equals(text(R.id.tvLyricSource)), 15000));
        assertEquals(a.getString(R.string.lyric_none), ((TextView) lines().getChildAt(0)).getText().toString());
        // Tapping the search entry opens the version picker, recognised by its title.
        find(lines(), a.getString(R.string.lyric_tap_search)).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(find(d.getWindow().getDecorView(), a.getString(R.string.lyric_pick_title)));
    }

    @Test
    public void offsetStepsResetAndShiftTheLine() {
        playFirst();
        at(20000);
        assertEquals("我写下没说出口的那一句", current());
        // Each plus step is 500 ms: five steps store 2500 and show 2.5 s late.
        for (int i = 0; i < 5; i++) a.findViewById(R.id.btnLyricPlus).performClick();
        assertEquals(2500, a.cfg.getInt("lrc_off_" + KEY, 0));
        assertEquals(a.getString(R.string.lyric_offset_late, "2.5"), text(R.id.tvLyricOffset));
        // Shifting the lyric 2.5 s later moves the highlight back to an earlier line without any
        // seek.
        assertEquals("lyric 2.5 s later", "晚风把信纸吹到窗边", current());
        a.findViewById(R.id.btnLyricReset).performClick();
        // The default of -1 proves that reset stored 0 rather than removing the key.
        assertEquals(0, a.cfg.getInt("lrc_off_" + KEY, -1));
        assertEquals(a.getString(R.string.lyric_offset_zero), text(R.id.tvLyricOffset));
        // The highlight updates at once, with no seek.
        assertEquals("我写下没说出口的那一句", current());
        a.findViewById(R.id.btnLyricMinus).performClick();
        // One minus step from zero stores -500, shown as 0.5 s early.
        assertEquals(-500, a.cfg.getInt("lrc_off_" + KEY, 0));
        assertEquals(a.getString(R.string.lyric_offset_early, "0.5"), text(R.id.tvLyricOffset));
    }

    @Test
    public void pickerPickIsKeptAndWinsNextTime() {
        playFirst();
        AlertDialog d = openPicker();
        View root = d.getWindow().getDecorView();
        // The in-use row joins platform, duration 03:34 (214 s), the priority tag and the current
        // tag.
        assertNotNull("in-use version marked", find(root, "网易云 · 03:34 · " + a.getString(R.string.lyric_pick_priority)
                + " · " + a.getString(R.string.lyric_pick_current)));
        // Tapping another platform's row applies it, closes the dialog and remembers it under KEY.
        find(root, "QQ音乐").performClick();
        assertTrue(AppTestSupport.waitFor(() -> !d.isShowing(), 10000));
        assertEquals(a.getString(R.string.lyric_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("qq", LyricMemory.get(KEY).source);
        String manual = a.getString(R.string.lyric_from_manual) + " · QQ音乐";
        assertEquals(manual, text(R.id.tvLyricSource));

        // another song, then back: the remembered pick is the one shown
        a.svc.next();
        // The second song has four lines. Waiting on both its title and the count confirms it has
        // fully loaded before going back.
        assertTrue(AppTestSupport.waitFor(() -> text(R.id.tvLyricTitle).startsWith("星河渡口") && lines().getChildCount() == 4, 15000));
        a.svc.prev();
        String mem = a.getString(R.string.lyric_from_memory) + " · QQ音乐";
        // Back on the first song, the remembered pick is loaded and labelled as coming from
        // memory.
        assertTrue(AppTestSupport.waitFor(() -> mem.equals(text(R.id.tvLyricSource)), 15000));

        // forgetting the pick goes back to the song's own lyric
        AlertDialog d2 = openPicker();
        // The remembered version is now marked current and carries no priority tag.
        assertNotNull(find(d2.getWindow().getDecorView(), "QQ音乐 · 03:34 · " + a.getString(R.string.lyric_pick_current)));
        // The neutral button forgets the remembered pick.
        d2.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        assertEquals(a.getString(R.string.lyric_memory_cleared), ShadowToast.getTextOfLatestToast());
        // The song's own lyric loads again and is labelled found.
        assertTrue(AppTestSupport.waitFor(() -> text(R.id.tvLyricSource).startsWith(a.getString(R.string.lyric_found)), 15000));
        assertNull(LyricMemory.get(KEY));
    }

    @Test
    public void pickerRefusesAnEmptyKeyword() {
        playFirst();
        AlertDialog d = openPicker();
        View root = d.getWindow().getDecorView();
        ((EditText) AppTestSupport.find(root, EditText.class)).setText("  ");
        ((Button) find(root, a.getString(R.string.lyric_pick_search))).performClick();
        // A whitespace-only keyword is refused with a toast, and the earlier results stay in the
        // list.
        AppTestSupport.idle();
        assertEquals(a.getString(R.string.lyric_pick_empty_kw), ShadowToast.getTextOfLatestToast());
        assertNotNull("list kept", find(root, "酷狗"));
    }
}
