/*
 * Checks Json.stripJsonp and decodeHtml on wrapped, plain and broken input, and that every Store
 * call is harmless before Store.init. It has no Robolectric runner, so it runs on the plain JVM.
 */
package com.elnetix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

/**
 * Json's unwrapping and entity rules, and Store before init. Plain JVM: Store's state here is the
 * process-start state, before any Store.init.
 */
public class StoreJsonTest {

    @Test public void stripJsonUnwrapsJsonpAndLeavesPlainJson() {
        assertEquals("{\"code\":0}", Json.stripJsonp(" jsonp_cb123( {\"code\":0} );\n"));
        assertEquals("{\"a\":[1]}", Json.stripJsonp("window.MusicJsonCallback({\"a\":[1]})"));
        // The '(' sits inside a string; the '{' and '"' before it fail the callback-name check, so
        // the trimmed text comes back whole.
        assertEquals("{\"t\":\"x (y)\"}", Json.stripJsonp("  {\"t\":\"x (y)\"}  "));
        assertEquals("[1]", Json.stripJsonp("[1]"));
        assertEquals("", Json.stripJsonp(null));
    }

    @Test public void decodeHtmlNamedNumericHexAndUnknown() {
        assertEquals("a&b <i> \"q\" 's' x y", Json.decodeHtml("a&amp;b &lt;i&gt; &quot;q&quot; &apos;s&apos; x&nbsp;y"));
        assertEquals(":中A😀", Json.decodeHtml("&#58;&#x4E2D;&#X41;&#128512;"));
        // All kept as written: an unknown name, non-hex digits, a lone '&' whose next ';' is more
        // than ten chars away, and a number above the highest valid code point.
        assertEquals("&foo; &#xZZ; & alone &#99999999;", Json.decodeHtml("&foo; &#xZZ; & alone &#99999999;"));
        assertEquals("&lt;", Json.decodeHtml("&amp;lt;"));
        assertEquals("", Json.decodeHtml(null));
    }

    @Test public void unescapeGivesPlainLrcFromAQqLyric() {
        String qq = "[ti&#58;晚风信笺]&#10;[00&#58;12&#46;80]晚风把信纸&#40;吹&#41;到窗边&#10;[00&#58;18&#46;50]我写下&#32;那一句";
        // Each numeric entity becomes its char: &#10; a newline, &#58; a colon, &#46; a dot, &#40;
        // and &#41; the parentheses, &#32; a space.
        assertEquals("[ti:晚风信笺]\n[00:12.80]晚风把信纸(吹)到窗边\n[00:18.50]我写下 那一句", Json.unescape(qq));
    }

    @Test public void storeIsSafeBeforeInit() {
        Song s = new Song();
        s.source = "netease"; s.sid = "2100000001";
        // Before init, toggleFavorite reports false and the writes below must not throw; the reads
        // that follow give empty lists, null and 0.
        assertFalse(Store.toggleFavorite(s));
        assertFalse(Store.isFavorite(s));
        Store.addHistory(s);
        Store.saveLast(s, 1000);
        Store.saveSession(Collections.singletonList(s), 0, 0, 0, true, false, 0);
        Store.clearHistory();
        assertTrue(Store.favorites().isEmpty());
        assertTrue(Store.history().isEmpty());
        assertNull(Store.lastSong());
        assertEquals(0, Store.lastPos());
        assertNull(Store.session());
    }
}
