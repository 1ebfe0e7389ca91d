/*
 * Drives MainActivity under Robolectric against the stub servers that AppTestSupport starts. Each
 * test searches a source tab, taps a result, and checks the player panel, mini bar, notification,
 * Store lists and spectrum views. setUp starts the stubs before launching the activity, and end
 * tears everything down after each test. The shared path is play followed by awaitPlaying: search,
 * wait for the result status, tap the first data row, then poll until the badge and title name
 * that song. The last two tests open the loopback proxy URL that SourceApi hands out and check its
 * HTTP answers byte by byte.
 */
package com.elnetix.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** Play, controls, favourites, history, spectrum and disc; and the loopback stream proxy. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * A fresh activity for each test; the helpers read its package-visible views and fields
     * directly.
     */
    MainActivity a;

    @After public void end() { AppTestSupport.end(); }

    @Before public void setUp() {
        // The stubs start before the launch, so the activity's first requests already have
        // something to answer them.
        AppTestSupport.startStubs();
        a = AppTestSupport.launch();
    }

    static String text(TextView t) { return t.getText().toString(); }

    /**
     * Clicks, then idles the main looper, so work posted by the listener has run before the next
     * assertion.
     */
    private void click(int id) { a.findViewById(id).performClick(); AppTestSupport.idle(); }

    /** Searches on a source tab and taps the first row. */
    private Song play(int tab, String kw) {
        click(tab);
        a.etKeyword.setText(kw);
        click(R.id.btnSearch);
        // Search runs asynchronously; the status line starting with the found prefix is the sign
        // that shown holds results, and 20 s bounds a slow stub.
        assertTrue(AppTestSupport.waitFor(() -> text(a.tvStatus).startsWith("找到"), 20000));
        // The first result is read before the tap, so the test knows which title to wait for.
        Song s = a.shown.get(0);
        // ListView counts header views in item positions, so getHeaderViewsCount() is the position
        // of the first data row.
        a.lvSongs.performItemClick(null, a.lvSongs.getHeaderViewsCount(), 0);
        awaitPlaying(s.title);
        return s;
    }

    private void awaitPlaying(String title) {
        // Both the badge and the title must match, because the badge alone could still be left
        // over from a previous song; on failure the message shows what is actually on screen.
        assertTrue(text(a.tvBadge) + " " + text(a.tvTitle),
                AppTestSupport.waitFor(() -> text(a.tvBadge).equals("播放中") && text(a.tvTitle).equals(title), 15000));
    }

    /**
     * Song keys in list order, so whole lists can be compared with assertArrayEquals.
     */
    private String[] keys(java.util.List<Song> l) {
        String[] k = new String[l.size()];
        for (int i = 0; i < k.length; i++) k[i] = l.get(i).key();
        return k;
    }

    private static byte[] read(HttpURLConnection c) throws Exception {
        // Reads the entire response body and closes the stream.
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }

    @Test public void aTappedSongPlaysAndThePanelAndMiniBarFollow() {
        Song s = play(R.id.tvSrcNetease, "晚风信笺");
        assertEquals("林间鹿", text(a.tvArtist));
        assertEquals("晚风信笺", text(a.miniTitle));
        assertEquals("林间鹿", text(a.miniArtist));
        // The stub song lasts 180 s, shown as 03:00. Zero-padded mm:ss sorts correctly as strings,
        // so compareTo against 00:01 works. A nonzero seek bar and a mini bar fill with width show
        // that progress updates are running.
        assertTrue(AppTestSupport.waitFor(() -> text(a.tvTotal).equals("03:00") && text(a.tvCur).compareTo("00:01") >= 0
                && a.seekBar.getProgress() > 0 && a.miniFill.getLayoutParams().width > 0, 5000));
        // the cover comes through ImageLoader onto the disc and the mini bar
        assertTrue(AppTestSupport.waitFor(() -> ReflectionHelpers.getField(a.ivCover, "cover") != null
                && a.miniCover.getDrawable() instanceof BitmapDrawable, 5000));
        // Playing puts the song at the front of Store's history.
        assertEquals(s.key(), Store.history().get(0).key());
    }

    @Test public void controlsActAndShow() {
        play(R.id.tvSrcNetease, "轻音乐");   // 星河渡口, 雨后晴空
        click(R.id.miniBar);
        assertEquals(View.VISIBLE, a.playerSheet.getVisibility());
        // From playing, btnPlay pauses; the panel badge, the service and the mini bar icon all
        // switch.
        click(R.id.btnPlay);
        assertEquals("已暂停", text(a.tvBadge));
        assertFalse(a.svc.isPlaying());
        assertEquals(R.drawable.ic_play_accent, shadowOf(a.miniPlay.getDrawable()).getCreatedFromResId());
        // The mini bar's button resumes playback, and the panel button shows the pause icon, so
        // the two controls stay in step.
        click(R.id.miniPlay);
        assertEquals("播放中", text(a.tvBadge));
        assertEquals(R.drawable.ic_pause, shadowOf(a.btnPlay.getDrawable()).getCreatedFromResId());
        click(R.id.btnNext);
        awaitPlaying("雨后晴空");
        click(R.id.btnPrev);
        awaitPlaying("星河渡口");
        click(R.id.miniNext);
        awaitPlaying("雨后晴空");
        // a finger on the middle of the bar seeks to half the song
        int x = a.seekBar.getWidth() / 2;
        // A zero width would mean the bar was never laid out, and the touch below would land
        // nowhere.
        assertTrue(x > 0);
        long t = SystemClock.uptimeMillis();
        a.seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        a.seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        // The condition never holds, so this only lets 600 ms pass for the seek to settle.
        AppTestSupport.waitFor(() -> false, 600);
        // Half of 180 s is 90 s, shown as 01:30.
        assertEquals("01:30", text(a.tvCur));
        // past 3 s, previous restarts the song
        click(R.id.btnPrev);
        // The title is unchanged: at 90 s, previous seeks to the start instead of going back to
        // the other song.
        assertEquals("雨后晴空", text(a.tvTitle));
        assertTrue(a.svc.getPosition() < 3000);
        click(R.id.sheetClose);
        assertEquals(View.GONE, a.playerSheet.getVisibility());
    }

    @Test public void modeCyclesOrderSingleRandomAndIsKept() {
        // Labels expected after each press, starting from order mode: single, random, then back to
        // order.
        int[] want = { R.string.mode_single, R.string.mode_random, R.string.mode_order };
        for (int i = 0; i < 3; i++) {
            click(R.id.btnMode);
            assertEquals(a.getString(want[i]), text(a.btnMode));
            // The mode number follows the press count modulo 3 (1, 2, 0), so order is 0, single is
            // 1 and random is 2; the same number is saved under play_mode.
            assertEquals((i + 1) % 3, a.svc.getMode());
            assertEquals((i + 1) % 3, a.cfg.getInt("play_mode", -1));
        }
    }

    @Test public void favouriteButtonNotificationHeartAndFavPageAgree() throws Exception {
        Song s = play(R.id.tvSrcNetease, "晚风信笺");
        click(R.id.btnFav);
        assertEquals(a.getString(R.string.btn_faved), text(a.btnFav));
        assertEquals(R.drawable.notify_dark_heart_filled, heart());
        click(R.id.navFav);
        assertArrayEquals(new String[] { s.key() }, keys(a.shown));
        // the notification's heart takes it back, and the button follows
        Notification n = shadowOf(AppTestSupport.service).getLastForegroundNotification();
        // actions[0] is the notification's heart; sending its PendingIntent reaches the service
        // without going through the activity's button.
        n.actions[0].actionIntent.send();
        AppTestSupport.idle();
        assertEquals(a.getString(R.string.btn_fav), text(a.btnFav));
        assertEquals(R.drawable.notify_dark_heart, heart());
        click(R.id.navFav);
        assertEquals(0, a.shown.size());
        assertEquals(View.VISIBLE, a.tvEmpty.getVisibility());
    }

    /**
     * Inflates the notification's big RemoteViews into a throwaway parent and returns the resource
     * id the heart ImageView was set from.
     */
    private int heart() {
        Notification n = shadowOf(AppTestSupport.service).getLastForegroundNotification();
        View card = n.bigContentView.apply(a, new FrameLayout(a));
        return shadowOf(((ImageView) card.findViewById(R.id.nFav)).getDrawable()).getCreatedFromResId();
    }

    @Test public void favouriteToggleIsKeptAcrossStoreReload() {
        Song s = new Song();
        s.source = "qq"; s.sid = "003Vn8sE1tXcPq"; s.title = "星河渡口";
        // toggleFavorite returns the new state: true when it adds the song, false when it removes
        // it.
        assertTrue(Store.toggleFavorite(s));
        reloadStore();
        assertTrue(Store.isFavorite(s));
        assertEquals("星河渡口", Store.favorites().get(0).title);
        assertFalse(Store.toggleFavorite(s));
        reloadStore();
        assertFalse(Store.isFavorite(s));
    }

    /** Store.init with another application context reads the saved lists again. */
    private void reloadStore() {
        // getApplicationContext returns the wrapper itself, so Store.init receives a context
        // different from the one it was first given.
        Store.init(new ContextWrapper(a.getApplicationContext()) {
            @Override public Context getApplicationContext() { return this; }
        });
    }

    @Test public void historyPageListsNewestFirstWithoutRepeatsAndClears() {
        Song first = play(R.id.tvSrcNetease, "轻音乐");
        // The second row of the same search, which btnNext plays next in order mode.
        Song second = a.shown.get(1);
        click(R.id.btnNext);
        awaitPlaying(second.title);
        click(R.id.navHist);
        // Newest first.
        assertArrayEquals(new String[] { second.key(), first.key() }, keys(a.shown));
        click(R.id.btnPrev);   // the first again, while the page is shown
        awaitPlaying(first.title);
        // Replaying the first song moves it to the front rather than adding a second entry, and
        // the page refreshes while it is shown.
        assertArrayEquals(new String[] { first.key(), second.key() }, keys(a.shown));
        assertEquals("2 首", text(a.pageCount));
        // page_clear asks first; cancel keeps, OK empties
        a.pageAction.performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels, leaving the list untouched.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertEquals(2, a.shown.size());
        a.pageAction.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(0, a.shown.size());
        // OK empties Store's history, not only the page.
        assertEquals(0, Store.history().size());
        assertEquals(a.getString(R.string.no_song), text(a.tvEmpty));
    }

    @Test public void spectrumAndDiscFollowPlayStateOnThePlaybackClock() {
        Song s = play(R.id.tvSrcNetease, "晚风信笺");
        // Lets 1.2 s of playback pass, so the spectrum position is past 500 ms.
        AppTestSupport.waitFor(() -> false, 1200);
        for (SpectrumView v : Arrays.asList(a.spectrumView, a.spectrumLeft, a.spectrumRight))
            assertTrue(ReflectionHelpers.<Boolean>getField(v, "wantRunning"));
        // The side spectra draw vertically and the main one horizontally.
        assertTrue(a.spectrumLeft.isVertical() && a.spectrumRight.isVertical() && !a.spectrumView.isVertical());
        assertEquals(Boolean.TRUE, ReflectionHelpers.getField(a.ivCover, "playOverride"));
        assertTrue(SpectrumData.isPlaying());
        // SpectrumData identifies the track by the hash code of its key.
        assertEquals(s.key().hashCode(), (int) ReflectionHelpers.<Integer>getStaticField(SpectrumData.class, "trackKey"));
        int pos = ReflectionHelpers.getStaticField(SpectrumData.class, "positionMs");
        // The spectrum clock must be within 600 ms of the player's position, allowing for the gap
        // between updates.
        assertTrue(pos + " vs " + a.svc.getPosition(), pos > 500 && Math.abs(a.svc.getPosition() - pos) <= 600);
        // told to run while hidden, then shown: the bars move again
        click(R.id.miniBar);
        a.spectrumView.setVisibility(View.GONE);
        a.spectrumView.setRunning(true);
        a.spectrumView.setVisibility(View.VISIBLE);
        // Snapshot of the bar heights; a change 300 ms later shows the animation restarted once
        // the view became visible.
        float[] bars = ReflectionHelpers.<float[]>getField(a.spectrumView, "cur").clone();
        AppTestSupport.waitFor(() -> false, 300);
        assertFalse(Arrays.equals(bars, ReflectionHelpers.getField(a.spectrumView, "cur")));
        // On pause, all three spectra stop wanting to run, the disc override turns false, and
        // SpectrumData holds the player's exact position.
        click(R.id.btnPlay);
        AppTestSupport.waitFor(() -> false, 600);
        for (SpectrumView v : Arrays.asList(a.spectrumView, a.spectrumLeft, a.spectrumRight))
            assertFalse(ReflectionHelpers.<Boolean>getField(v, "wantRunning"));
        assertEquals(Boolean.FALSE, ReflectionHelpers.getField(a.ivCover, "playOverride"));
        assertFalse(SpectrumData.isPlaying());
        assertEquals(a.svc.getPosition(), (int) ReflectionHelpers.<Integer>getStaticField(SpectrumData.class, "positionMs"));
    }

    /**
     * Native graphics mode gives real bitmap pixels, so sameAs compares image content.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSongWithoutCoverShowsOneDefaultCoverOnDiscAndNotification() {
        Song s = play(R.id.tvSrcKugou, "晚风信笺");   // kugou's search gives no cover
        // A null and an empty cover URL both count as no cover.
        assertEquals("", s.coverUrl == null ? "" : s.coverUrl);
        Bitmap disc = ReflectionHelpers.getField(a.ivCover, "cover");
        assertEquals(disc, ((BitmapDrawable) a.miniCover.getDrawable()).getBitmap());
        Bitmap icon = shadowOf(AppTestSupport.service).getLastForegroundNotification().getLargeIcon().getBitmap();
        // The notification icon can have another size, so the disc bitmap is scaled to its
        // dimensions before the pixel comparison.
        assertTrue(Bitmap.createScaledBitmap(disc, icon.getWidth(), icon.getHeight(), true).sameAs(icon));
    }

    @Test public void aBiliSongStreamsThroughTheLoopbackProxyIntoTheBeatCache() throws Exception {
        play(R.id.tvSrcBili, "夏日汽水");
        String url = a.svc.getCurrent().streamUrl;
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/s/\\w+"));
        // The key after /s/, which also names the beat cache file.
        String key = url.substring(url.indexOf("/s/") + 3);
        // the upstream wants bili's Referer; the downloader gets the upstream address
        String up = SourceApi.downloadable(url);
        assertTrue(up, new URL(up).getHost().contains("bilivideo"));
        // A bare request to the upstream, without bili's Referer, is refused with 403; the
        // loopback URL is what plays.
        assertEquals(403, ((HttpURLConnection) new URL(up).openConnection()).getResponseCode());
        // a player reads the loopback URL plainly
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        byte[] body = read(c);
        // Content-Length matches the bytes actually sent.
        assertEquals(c.getContentLength(), body.length);
        // The stub audio is a WAV file, which starts with RIFF.
        assertEquals("RIFF", new String(body, 0, 4, "US-ASCII"));
        // The proxy writes what it streams to BeatTrack's stream file for that key.
        assertArrayEquals(body, Files.readAllBytes(BeatTrack.streamFile(key).toPath()));
    }

    @Test public void theProxyAnswersARangeWithPartialContent() throws Exception {
        click(R.id.tvSrcBili);
        a.etKeyword.setText("星河渡口");
        click(R.id.btnSearch);
        assertTrue(AppTestSupport.waitFor(() -> text(a.tvStatus).startsWith("找到"), 20000));
        // Resolves without playing, so the proxy serves a song the player never opened.
        String url = SourceApi.resolveSong(a.shown.get(0));
        byte[] whole = read((HttpURLConnection) new URL(url).openConnection());
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Range", "bytes=1000-");
        assertEquals(206, c.getResponseCode());
        // The open-ended range 1000- runs to the last byte; for example, a 5000-byte body gives
        // bytes 1000-4999/5000.
        assertEquals("bytes 1000-" + (whole.length - 1) + "/" + whole.length, c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(whole, 1000, whole.length), read(c));
        c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Range", "bytes=" + whole.length + "-");
        // A start equal to the length lies past the last byte, so the answer is 416.
        assertEquals(416, c.getResponseCode());
        // An unknown key under /s/ gets 404.
        assertEquals(404, ((HttpURLConnection) new URL(url.substring(0, url.indexOf("/s/") + 3) + "nothing").openConnection()).getResponseCode());
    }
}
