/*
 * Robolectric tests of the home page: searching with the source tabs, the empty keyword, a failing
 * source, the hot-word chips, the for-you batch, the hot station and playlist subscriptions.
 * Before each test the stub server is started and MainActivity is launched with the agreement
 * already accepted, and after each test AppTestSupport.end tears down the screen and service and
 * waits until background work has stopped. The tests click views or dispatch touch events, then
 * poll with AppTestSupport.waitFor until the status text, the shown list or the bound player
 * service reaches the expected state.
 */
package com.elnetix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Search, hot words, the for-you batch, the hot station and playlist subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Set fresh in setUp for each test and read by every helper and assertion.
     */
    MainActivity a;

    @After public void end() { AppTestSupport.end(); }

    @Before public void setUp() {
        AppTestSupport.startStubs();
        a = AppTestSupport.launch();
    }

    private void searchFor(String kw) {
        a.etKeyword.setText(kw);
        a.findViewById(R.id.btnSearch).performClick();
        // Returns on whichever of the three outcome prefixes appears first, or after 20 s; the
        // result is not checked here, so callers assert on the status and list themselves.
        AppTestSupport.waitFor(() -> a.tvStatus.getText().toString().startsWith("找到")
                || a.tvStatus.getText().toString().startsWith("没有") || a.tvStatus.getText().toString().startsWith("搜索失败"), 20000);
    }

    /** A finger pulling the list down past the threshold and letting go. */
    static void pull(android.view.View v) {
        // The finger stays at x 50 and moves from y 10 to 900 to 1400, with the events 50 ms apart
        // and the second move repeating the last position before the release.
        int[] ys = { 10, 900, 1400, 1400 };
        int[] acts = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < ys.length; i++) v.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, acts[i], 50, ys[i], 0));
    }

    /**
     * Lists are compared by Song.key rather than by element equality.
     */
    private static List<String> keys(List<Song> l) {
        List<String> out = new ArrayList<String>();
        for (Song s : l) out.add(s.key());
        return out;
    }

    @Test public void searchOnEachTabFindsThatSourcesSongs() {
        // tabs and src are paired by index: each tab should give results only from the source at
        // the same position.
        int[] tabs = { R.id.tvSrcNetease, R.id.tvSrcQq, R.id.tvSrcKugou, R.id.tvSrcBili };
        String[] src = { "netease", "qq", "kugou", "bili" };
        for (int i = 0; i < tabs.length; i++) {
            a.findViewById(tabs[i]).performClick();
            searchFor("夏日汽水 橘子乐队");
            // The qq tab is expected to find nothing for this query, so only the emptiness of the
            // list is checked there.
            if (src[i].equals("qq")) { assertTrue(a.shown.isEmpty()); continue; }  // the qq catalogue has no such song
            assertEquals(1, a.shown.size());
            assertEquals(src[i], a.shown.get(0).source);
            assertEquals("找到 1 首", a.tvStatus.getText().toString());
        }
        a.findViewById(R.id.tvSrcAll).performClick();
        searchFor("晚风信笺");
        // The all-sources tab combines results, so one song from each of the four sources is
        // expected.
        assertEquals(4, a.shown.size());
        // pulling the list repeats the search
        a.tvStatus.setText("");
        pull(a.refreshLayout);
        assertTrue(AppTestSupport.waitFor(() -> "找到 4 首".equals(a.tvStatus.getText().toString()), 20000));
        // Clearing empties the keyword and brings back the for-you batch as the shown list.
        a.findViewById(R.id.btnClear).performClick();
        assertEquals("", a.etKeyword.getText().toString());
        assertEquals(keys(a.homeBatch), keys(a.shown));
    }

    @Test public void emptyKeywordIsRefusedAndUnknownWordFindsNothing() {
        // Whitespace only counts as empty: a hint toast is shown and no search is recorded, so
        // lastKeyword stays null.
        a.etKeyword.setText("   ");
        a.findViewById(R.id.btnSearch).performClick();
        assertEquals(a.getString(R.string.hint_search), ShadowToast.getTextOfLatestToast());
        assertEquals(null, a.lastKeyword);
        searchFor("完全不存在的词");
        assertTrue(a.shown.isEmpty());
        assertTrue(a.tvStatus.getText().toString().startsWith("没有找到"));
    }

    @Test public void aFailingSourceSaysSo() {
        String port = System.getProperty("https.proxyPort");
        // The proxy ports set by startStubs are replaced with 9 during this search, and the
        // finally block restores them so later tests reach the stubs again.
        System.setProperty("https.proxyPort", "9");
        System.setProperty("http.proxyPort", "9");
        try {
            a.findViewById(R.id.tvSrcBili).performClick();
            searchFor("夏日汽水");
        } finally {
            System.setProperty("https.proxyPort", port);
            System.setProperty("http.proxyPort", port);
        }
        assertTrue(a.tvStatus.getText().toString(), a.tvStatus.getText().toString().startsWith("搜索失败"));
        assertTrue(a.shown.isEmpty());
    }

    @Test public void hotWordChipSearchesThatWord() {
        ViewGroup hot = a.findViewById(R.id.llHot);
        TextView chip = null;
        for (int i = 0; i < hot.getChildCount(); i++)
            if ("钢琴曲".equals(((TextView) hot.getChildAt(i)).getText().toString())) chip = (TextView) hot.getChildAt(i);
        chip.performClick();
        AppTestSupport.waitFor(() -> a.tvStatus.getText().toString().startsWith("找到"), 20000);
        assertEquals("钢琴曲", a.etKeyword.getText().toString());
        assertFalse(a.shown.isEmpty());
    }

    @Test public void batchReloadsAndTheDailyCardPlaysIt() {
        assertTrue(AppTestSupport.waitFor(() -> !a.homeBatch.isEmpty(), 20000));
        List<Song> first = a.homeBatch;
        a.findViewById(R.id.tvHomeMore).performClick();
        // Compares by reference, so the wait ends when the reload has put a new list object into
        // homeBatch.
        AppTestSupport.waitFor(() -> a.homeBatch != first, 20000);
        assertFalse(a.homeBatch.isEmpty());
        a.findViewById(R.id.dailyPlay).performClick();
        AppTestSupport.waitFor(() -> a.svc.isPlaying(), 20000);
        // The daily card starts with the first song of the batch and uses ordinary list playback,
        // not station mode.
        assertEquals(a.homeBatch.get(0).key(), a.svc.getCurrent().key());
        assertFalse(a.svc.isStationMode());
    }

    @Test public void hotStationStartsStationMode() {
        a.findViewById(R.id.dyPlay).performClick();
        assertTrue(AppTestSupport.waitFor(() -> a.svc.isPlaying(), 20000));
        assertTrue(a.svc.isStationMode());
        assertFalse(a.svc.getPlaylist().isEmpty());
    }

    private void addSubscription(String input) {
        ViewGroup box = a.findViewById(R.id.subBox);
        // The last child of subBox is the add card that opens the input dialog; subscription cards
        // come before it.
        box.getChildAt(box.getChildCount() - 1).performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) AppTestSupport.find(dlg.getWindow().getDecorView(), EditText.class)).setText(input);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test public void playlistLinkAndPastedTextBecomeCardsThatPlay() {
        addSubscription("https://music.163.com/playlist?id=7788990011");
        ViewGroup box = a.findViewById(R.id.subBox);
        assertTrue(AppTestSupport.waitFor(() -> box.getChildCount() == 2
                && "晚安电台·温柔时刻".equals(((TextView) box.getChildAt(0).findViewById(R.id.subTitle)).getText().toString()), 20000));
        assertEquals("3 首", ((TextView) box.getChildAt(0).findViewById(R.id.subCount)).getText().toString());
        box.getChildAt(0).performClick();
        assertTrue(AppTestSupport.waitFor(() -> a.svc.isPlaying(), 20000));
        assertEquals("netease:2100000001", a.svc.getCurrent().key());

        // Each pasted line is read as an artist, a dash and a title, so these two lines give a
        // card with two songs.
        addSubscription("木子 - 山海之间\n老周 - 旧书店");
        assertTrue(AppTestSupport.waitFor(() -> box.getChildCount() == 3
                && "2 首".equals(((TextView) box.getChildAt(1).findViewById(R.id.subCount)).getText().toString()), 20000));
        box.getChildAt(1).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "山海之间".equals(a.svc.getCurrent().title) && a.svc.isPlaying(), 20000));
        assertEquals(2, Subscription.all(a).size());
    }

    @Test public void unreadablePlaylistShowsItsNote() {
        addSubscription("https://music.163.com/playlist?id=1234567");
        // The unreadable link produces a status note that is also shown as a toast, and its card
        // is still added to the box.
        assertTrue(AppTestSupport.waitFor(() -> a.tvStatus.getText().toString().startsWith("未能读取"), 20000));
        assertEquals(a.tvStatus.getText().toString(), ShadowToast.getTextOfLatestToast());
        ViewGroup box = a.findViewById(R.id.subBox);
        // A long press on the card opens a confirmation dialog; confirming removes the
        // subscription from storage and its card, leaving only the add card.
        assertTrue(box.getChildAt(0).performLongClick());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(Subscription.all(a).isEmpty());
        assertEquals(1, box.getChildCount());
    }
}
