/*
 * Checks SourceApi's merged search, its match ranking, its failure reason and the split between
 * play and download URLs for bili. Tests that reach the network call startStubs first; the ranking
 * test builds its songs in memory and needs no server.
 */
package com.elnetix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SourceApi rules that search, play, lyrics and downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class SourceApiTest {
    @After public void end() { AppTestSupport.end(); }

    static Song song(String source, String sid, String title, String artist) {
        Song s = new Song();
        s.source = source; s.sid = sid; s.title = title; s.artist = artist;
        return s;
    }

    @Test public void allInterleavesTheSourcesWithoutRepeats() throws Exception {
        AppTestSupport.startStubs();
        List<String> order = new ArrayList<String>();
        for (Song s : SourceApi.search("晚风信笺", "all")) order.add(s.source);
        // This keyword gives one song per source, and "all" must return them in the netease, qq,
        // kugou, bili order, each source once.
        assertEquals(Arrays.asList("netease", "qq", "kugou", "bili"), order);
        // An unknown source name must throw; assertTrue(false) fails the test only if search
        // returns normally.
        try { SourceApi.search("晚风", "nowhere"); assertTrue(false); } catch (Exception expected) { }
    }

    @Test public void rankMatchesKeepsTitleMatchesBestFirst() {
        Song target = song("netease", "1", "晴天", "周杰伦");
        List<Song> cands = Arrays.asList(
                song("qq", "a", "晴天 (伴奏)", "某人"),
                song("qq", "b", "别的歌", "周杰伦"),
                song("qq", "c", "晴天", "翻唱者"),
                song("qq", "d", "晴天", "周杰伦"),
                song("qq", "e", "晴天", "周杰伦/合唱"));
        List<String> sids = new ArrayList<String>();
        // The expected list leaves out b, whose title differs, and e, whose sid is the fourth
        // argument; d, matching both title and artist, ranks above c (same title, other artist)
        // and a (title plus a suffix).
        for (Song s : SourceApi.rankMatches(target, cands, 3, "e", 1)) sids.add(s.sid);
        assertEquals(Arrays.asList("d", "c", "a"), sids);
        // With zero, null and zero, all five candidates come back, b included.
        assertEquals(5, SourceApi.rankMatches(target, cands, 0, null, 0).size());
    }

    @Test public void failedResolveSaysWhyAndTheNextClearsIt() {
        AppTestSupport.startStubs();
        assertNull(SourceApi.resolveSong(song("qq", "000unknown", "无", "无")));
        // The reason stays set until the next resolve, so the order matters: the successful call
        // below must reset it to "".
        assertTrue(SourceApi.lastFailReason().length() > 0);
        assertTrue(SourceApi.resolveSong(song("netease", "2100000001", "晚风信笺", "林间鹿")).length() > 0);
        assertEquals("", SourceApi.lastFailReason());
    }

    @Test public void biliPlaysThroughLoopbackButDownloadsUpstream() throws Exception {
        AppTestSupport.startStubs();
        Song s = SourceApi.search("夏日汽水", "bili").get(0);
        String play = SourceApi.resolveSong(s);
        // bili playback goes through a loopback URL on this device, while downloadable maps it
        // back to the upstream address; a loopback path it never handed out gives null.
        assertTrue(play, play.startsWith("http://127.0.0.1:"));
        String up = SourceApi.downloadable(play);
        assertTrue(up, up.contains("bilivideo"));
        assertEquals(up, SourceApi.resolveForDownload(s));
        assertNull(SourceApi.downloadable("http://127.0.0.1:1/s/unknown"));
        String cover = "https://i0.hdslb.com/bfs/cover.jpg";
        // A URL that is not loopback passes through playable unchanged.
        assertEquals(cover, SourceApi.playable(cover));
        assertTrue(SourceApi.refererFor(up, "bili").contains("bilibili.com"));
        assertTrue(SourceApi.isCustom("custom:https://scripts.example/a.js"));
    }
}
