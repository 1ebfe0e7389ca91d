/*
 * Robolectric tests of the start-up path and the main screen's layout: the agreement dialog,
 * declining it, the five pages, the landscape layout and restoring the last session. Tests that
 * check the agreement call AppTestSupport.start, which leaves the dialog open; the others call
 * launch, which accepts it first. AppTestSupport.end runs after each test to stop the screen, the
 * service and their background threads before the next test starts.
 */
package com.elnetix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The start behind the agreement, and the five pages. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After public void end() { AppTestSupport.end(); }

    @Test
    public void agreementComesFirstAndThenTheMainScreenStarts() {
        MainActivity a = AppTestSupport.start().get();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        // The service is bound only after the agreement is accepted, so svc is still null while
        // the dialog shows.
        assertNull("nothing is bound before the agreement", a.svc);
        // unticked, "agree" does nothing
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dlg.isShowing());
        AppTestSupport.acceptAgreement();
        assertFalse(dlg.isShowing());
        assertNotNull("service bound after accepting", a.svc);
        assertTrue(Agreement.accepted(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchRow).getVisibility());
        assertNotNull(a.lvSongs.getAdapter());
        int[] title = new int[2], nav = new int[2];
        View bottomNav = a.findViewById(R.id.bottomNav);
        a.findViewById(R.id.tvAppTitle).getLocationInWindow(title);
        bottomNav.getLocationInWindow(nav);
        // The title's top must lie at or below the status bar height, and the bottom navigation's
        // lower edge at or above the decor height minus the navigation bar height.
        assertTrue("the screen lies between the system bars", title[1] >= ImmersiveBars.statusBarHeight(a)
                && nav[1] + bottomNav.getHeight() <= a.getWindow().getDecorView().getHeight() - ImmersiveBars.navigationBarHeight(a));
    }

    @Test
    public void decliningQuits() {
        MainActivity a = AppTestSupport.start().get();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining closes the screen without storing acceptance and without binding the service.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertTrue(a.isFinishing());
        assertFalse(Agreement.accepted(a));
        assertNull(a.svc);
    }

    @Test
    public void navSwitchesTheFivePages() {
        MainActivity a = AppTestSupport.launch();
        int[] nav = { R.id.navHome, R.id.navFav, R.id.navHist, R.id.navLocal, R.id.navMine };
        // nav and title are paired by index, and that index must equal a.page, so the order here
        // follows the page constants.
        int[] title = { R.string.nav_discover, R.string.page_fav, R.string.page_hist, R.string.page_local, R.string.nav_mine };
        // Pages are visited from the last one to the first, checking the title and which of the
        // mine page and search row are visible after each click.
        for (int i = nav.length - 1; i >= 0; i--) {
            a.findViewById(nav[i]).performClick();
            AppTestSupport.idle();
            assertEquals(i, a.page);
            assertEquals(a.getString(title[i]), ((TextView) a.findViewById(R.id.pageTitle)).getText().toString());
            // The mine page is visible only on PAGE_MINE, and the search row only on PAGE_HOME.
            assertEquals(i == MainActivity.PAGE_MINE ? View.VISIBLE : View.GONE, a.findViewById(R.id.minePage).getVisibility());
            assertEquals(i == MainActivity.PAGE_HOME ? View.VISIBLE : View.GONE, a.findViewById(R.id.searchRow).getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeUsesTheRailAndTheSplit() {
        MainActivity a = AppTestSupport.launch();
        // In landscape the side rail replaces the bottom navigation and the player box is shown
        // beside the list.
        assertEquals(View.VISIBLE, a.findViewById(R.id.navRail).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bottomNav).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.land_player_box).getVisibility());
        a.findViewById(R.id.railFav).performClick();
        assertEquals(MainActivity.PAGE_FAV, a.page);
    }

    @Test
    public void lastSessionIsRestoredPaused() {
        Context c = RuntimeEnvironment.getApplication();
        // Store is set up and a one-song session is saved before the activity starts, so the
        // service finds it when it is bound.
        Store.init(c);
        Song s = new Song();
        s.source = "netease"; s.sid = "1"; s.title = "旧歌"; s.artist = "某人"; s.streamUrl = "http://127.0.0.1:9/a.mp3";
        java.util.List<Song> list = new java.util.ArrayList<Song>();
        list.add(s);
        Store.saveSession(list, 0, 5000, PlayerService.MODE_ORDER, true, false, 0);
        MainActivity a = AppTestSupport.launch();
        // The saved song becomes the current track, playback stays paused, and the mini player
        // shows the song's title.
        assertEquals("旧歌", a.svc.getCurrent().title);
        assertFalse(a.svc.isPlaying());
        assertEquals("旧歌", ((TextView) a.findViewById(R.id.miniTitle)).getText().toString());
    }
}
