/*
 * Runs the app's network classes (SourceApi, Lyrics, PlaylistApi, RemoteConfig, Asr, MusicFreeSub,
 * HttpUtils) against StubServer, which is set as this JVM's proxy once per class. Most results are
 * checked against the server's own Catalog rather than fixed values, so the test and the server
 * share one source of truth. Asynchronous calls are waited out by await, which idles the main
 * looper between polls.
 */
package com.elnetix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elnetix.stubs.Catalog;
import com.elnetix.stubs.StubServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * The app's own network classes against the stand-in server (stubs/server), pointed at it by proxy settings.
 * Conscrypt off: Robolectric's Conscrypt provider breaks the JDK's TLS that HttpURLConnection uses here.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StubServicesTest {
    /**
     * bili is searched and streamed here, but the lyrics test skips it and kuwo appears only as a
     * playlist platform.
     */
    private static final String[] SOURCES = { "netease", "qq", "kugou", "bili" };

    @After public void end() { AppTestSupport.end(); }

    @BeforeClass
    public static void proxy() {
        // Once per class is enough because the proxy settings are JVM-wide; AppTestSupport.end
        // does not undo them.
        StubServer.useAsProxy();
    }

    private static Catalog cat() { return StubServer.catalog(); }

    /**
     * A source:sid:title key per song, so lists from the app and from the catalog compare by plain
     * equality, order included.
     */
    private static List<String> keys(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song s : songs) out.add(s.source + ":" + s.sid + ":" + s.title);
        return out;
    }

    /**
     * The catalog's own search for a platform, in the same key form, is what the app's parse of
     * the server reply must reproduce.
     */
    private static List<String> expected(String platform, String kw) {
        List<String> out = new ArrayList<>();
        for (Catalog.Song s : cat().search(platform, kw)) out.add(platform + ":" + s.id + ":" + s.title);
        return out;
    }

    /**
     * Polls up to 150 times at 100 ms, about 15 s, idling the main looper each time so callbacks
     * posted there can set the flag.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop, so a timeout fails here with "timed out" rather than later
        // on missing data.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void searchEachSourceAndAll() throws Exception {
        List<String> all = new ArrayList<>();
        for (String src : SOURCES) {
            List<String> want = expected(src, "晚风");
            assertTrue(src, !want.isEmpty());
            // Each single source must match the catalog exactly, order included.
            assertEquals(src, want, keys(SourceApi.search("晚风", src)));
            all.addAll(want);
        }
        // For "all" only the count and membership are checked; the interleaving order is covered
        // in SourceApiTest.
        List<String> got = keys(SourceApi.search("晚风", "all"));
        assertEquals(all.size(), got.size());
        assertTrue(got.containsAll(all));
        // two words, one of them the artist; a second word narrows the match
        assertEquals(expected("qq", "山海 木子"), keys(SourceApi.search("山海 木子", "qq")));
    }

    @Test
    public void unknownKeywordGivesNoSongs() throws Exception {
        // A keyword the catalog lacks gives an empty list, not an exception, for each source and
        // for "all".
        for (String src : SOURCES) assertEquals(src, 0, SourceApi.search("没有这首歌zzz", src).size());
        assertEquals(0, SourceApi.search("没有这首歌zzz", "all").size());
    }

    @Test
    public void resolvedUrlsStream() throws Exception {
        for (String src : SOURCES) {
            Song s = SourceApi.search("晚风", src).get(0);
            String url = SourceApi.resolveSong(s);
            // The failure reason goes into the message, so a null URL shows why the resolve
            // failed.
            assertNotNull(src + " " + SourceApi.lastFailReason(), url);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // The request is sent the way a player would send it: an open Range and the referer
            // refererFor picks, so 206 is as acceptable as 200.
            c.setRequestProperty("Range", "bytes=0-");
            c.setRequestProperty("Referer", SourceApi.refererFor(url, s.source));
            assertTrue(src + " " + c.getResponseCode(), c.getResponseCode() == 200 || c.getResponseCode() == 206);
            try (InputStream in = c.getInputStream()) {
                // The first four bytes must be "RIFF", the start of a WAV file, proving real audio
                // arrived and not an error page.
                assertEquals(src, "RIFF", new String(in.readNBytes(4), "US-ASCII"));
            }
        }
    }

    @Test
    public void lyricsAreTheSongsOwn() throws Exception {
        for (String src : new String[] { "netease", "qq", "kugou" }) {
            Song s = SourceApi.search("晚风", src).get(0);
            Lyrics.Result r = Lyrics.fetchResult(s, 0);
            // Both sides are trimmed, so only line-end whitespace may differ; a null raw stays
            // null and fails with a readable message.
            assertEquals(src, cat().song(src, s.sid).lrc.trim(), r.raw == null ? null : r.raw.trim());
            // r.from must be the searched song itself, not another song the lyric lookup matched.
            assertEquals(src, s.sid, r.from.sid);
        }
    }

    @Test
    public void playlistsImport() throws Exception {
        // Pairs of the platform the link must be detected as and the link itself; kuwo appears
        // here though it is not one of the search sources.
        String[][] links = {
                { "netease", "https://music.163.com/playlist?id=7788990011" },
                { "qq", "https://y.qq.com/n/ryqq/playlist/8812345678" },
                { "kugou", "https://www.kugou.com/yy/special/single/546781.html" },
                { "kuwo", "https://www.kuwo.cn/playlist_detail/3567349593" } };
        for (String[] l : links) {
            Subscription sub = new Subscription();
            sub.platform = PlaylistApi.detect(l[1]);
            sub.input = l[1];
            assertEquals(l[0], sub.platform);
            PlaylistApi.Result r = PlaylistApi.fetch(sub);
            List<String> want = new ArrayList<>(), got = new ArrayList<>();
            // extractId with the detected platform gives the playlist id under which the catalog
            // holds the expected songs, compared as title/artist in order.
            for (Catalog.Song s : cat().playlist(l[0], PlaylistApi.extractId(l[1], l[0])).songs) want.add(s.title + "/" + s.artist);
            for (Song s : r.songs) got.add(s.title + "/" + s.artist);
            assertEquals(l[0], want, got);
            // A null note means the import reported nothing unusual.
            assertEquals(l[0], null, r.note);
        }
        Subscription gone = new Subscription();
        gone.platform = "netease";
        gone.input = "https://music.163.com/playlist?id=1234567";
        // An id the server lacks gives an empty song list, not an exception.
        assertEquals(0, PlaylistApi.fetch(gone).songs.size());
    }

    @Test
    public void remoteConfigNamesNewerBuild() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final boolean[] done = { false };
        // fetch runs in the background and calls back; await waits for that callback before
        // reading the data.
        RemoteConfig.fetch(app, () -> done[0] = true);
        await(() -> done[0]);
        assertTrue(RemoteConfig.fresh());
        RemoteConfig.Data d = RemoteConfig.get();
        int local = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // The served build number must exceed the installed versionCode, and the message shows
        // both numbers.
        assertTrue(d.build + " > " + local, d.build > local);
        // The APK URL named by the config must actually serve bytes.
        assertTrue(HttpUtils.getBytes(d.apkUrl, 8000).length > 0);
    }

    @Test
    public void speechAndScriptSources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A key and secret go into the cfg preferences before any recognition is attempted.
        app.getSharedPreferences("cfg", 0).edit().putString("baidu_key", "k").putString("baidu_secret", "s").commit();
        byte[] loud = new byte[32000];
        // Sets the odd byte of each two-byte pair to 40 or -40, switching every 32 bytes: bytes 0
        // to 31 get 40, 32 to 63 get -40, so the buffer is a loud square wave. The untouched even
        // bytes stay 0.
        for (int i = 0; i < loud.length; i += 2) loud[i + 1] = (byte) (i % 64 < 32 ? 40 : -40);
        final String[] out = new String[2];
        Asr.Cb cb = new Asr.Cb() {
            public void onResult(String text) { out[0] = text; }
            public void onError(String err) { out[1] = err; }
        };
        Asr.recognize(app, loud, 16000, cb);
        await(() -> out[0] != null || out[1] != null);
        assertEquals(StubServer.asrPhrase, out[0]);
        // Cleared so the second await waits for a fresh answer; out[1] is still null because the
        // first call ended with a result.
        out[0] = null;
        // An all-zero buffer of the same size is silence and must end in the error path.
        Asr.recognize(app, new byte[32000], 16000, cb);
        await(() -> out[0] != null || out[1] != null);
        assertTrue(out[1], out[1] != null && out[1].contains("speech quality error"));

        String sub = "https://scripts.example/musicfree/sub.json";
        assertTrue(MusicFreeSub.looksLikeSub(sub));
        List<MusicFreeSub.Item> items = MusicFreeSub.fetch(sub);
        assertEquals(1, items.size());
        // The one subscription item's URL must yield the script's display name.
        assertEquals("演示源", ScriptSource.parseNameFromUrl(items.get(0).url));
    }
}
