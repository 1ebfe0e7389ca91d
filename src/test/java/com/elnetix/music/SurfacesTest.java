/*
 * Drives every playback surface from outside the activity: the notification and its media session,
 * the three widget tiers, the floating player, control broadcasts and media keys, lyric
 * broadcasts, audio-focus taps and boot play. Most tests first run startPlaying, which accepts the
 * agreement, searches 晚风 and taps the first row, then act through PendingIntents, views,
 * broadcasts or the session binder. After each act they idle the main looper so started-service
 * intents reach the service, and they wait on the service's index and playing state.
 */
package com.elnetix.music;

import static android.view.KeyEvent.*;
import static com.elnetix.music.AppTestSupport.idle;
import static com.elnetix.music.AppTestSupport.waitFor;
import static com.elnetix.music.ControlReceiver.*;
import static com.elnetix.music.PlayerService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

/** Notification and media session, widgets, floating player, outside control, boot play. */
@RunWith(RobolectricTestRunner.class)
public class SurfacesTest {
    /**
     * Title of the first song the 晚风 search returns; every surface is checked to show it.
     */
    static final String FIRST = "晚风信笺";
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity a;
    PlayerService svc;

    @After public void end() { AppTestSupport.end(); }

    /** Starts the app, searches 晚风 in the search box and taps the first row. */
    void startPlaying() {
        AppTestSupport.startStubs();
        a = AppTestSupport.launch();
        a.etKeyword.setText("晚风");
        a.findViewById(R.id.btnSearch).performClick();
        // Waits up to 15 s for the status line to start with 找到, which the search sets once
        // results are in.
        assertTrue(waitFor(() -> a.tvStatus.getText().toString().startsWith("找到"), 15000));
        // The position skips the list's header rows, so the first song row is clicked.
        a.lvSongs.performItemClick(null, a.lvSongs.getHeaderViewsCount(), 0);
        // The activity's bound service, which AppTestSupport.start wired to
        // AppTestSupport.service.
        svc = a.svc;
        plays(0);
        assertEquals(FIRST, svc.getCurrent().title);
    }

    /**
     * Requires both the index and playing, since a skip changes the index before playback resumes.
     */
    void plays(int index) { assertTrue("plays " + index, waitFor(() -> svc.getIndex() == index && svc.isPlaying(), 15000)); }

    /**
     * idle afterwards delivers any service intent the PendingIntent started.
     */
    void fire(PendingIntent pi) throws Exception { pi.send(); idle(); }

    void click(View root, int id) { root.findViewById(id).performClick(); idle(); }

    void send(Intent it) { app.sendBroadcast(it); idle(); }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * Consumes the next started activity from the queue, so each call checks one fresh launch.
     */
    void opened() { assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName()); }

    Notification notification() {
        // 1001 is the notification id, the same one refused expects for the foreground
        // notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields of the object's own runtime class, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Calls the session as the system does for the lock screen (its ISessionCallback). */
    void session(String call, Object... more) throws Exception {
        // mCbStub is the framework binder inside MediaSession; calling it goes through the same
        // path as the system UI.
        Object stub = field(field(svc, "mediaSession"), "mCbStub");
        // The first three arguments are the caller's package, pid and uid; a fourth, such as a
        // seek position, is taken from more.
        Object[] args = { "com.android.systemui", 1, 1000, more.length > 0 ? more[0] : null };
        for (Method m : stub.getClass().getMethods())
            if (m.getName().equals(call) && m.getParameterCount() == 3 + more.length) m.invoke(stub, Arrays.copyOf(args, 3 + more.length));
        idle();
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsAct() throws Exception {
        startPlaying();
        assertEquals("林间鹿", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The expanded card is inflated into a throwaway FrameLayout so its buttons can be clicked
        // like the real notification.
        View card = notification().bigContentView.apply(app, new FrameLayout(app));
        assertEquals(FIRST, text(card, R.id.nTitle));
        click(card, R.id.nNext);
        plays(1);
        assertEquals(svc.getCurrent().title, notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // actions: heart, prev, play-pause, next, close
        fire(notification().actions[1].actionIntent);
        plays(0);
        // actions[2] is play-pause; the song was playing after the previous skip, so it pauses.
        fire(notification().actions[2].actionIntent);
        assertFalse(svc.isPlaying());
        // actions[0] is the heart and marks the current song a favourite in Store.
        fire(notification().actions[0].actionIntent);
        assertTrue(Store.isFavorite(svc.getCurrent()));
        fire(notification().contentIntent);
        opened();
        // actions[4] closes, and the notification must be gone.
        fire(notification().actions[4].actionIntent);
        assertNull(notification());
    }

    @Test
    public void mediaSessionAnswersTransportControls() throws Exception {
        startPlaying();
        // The notification carries the session token, which is what ties the lock screen controls
        // to this session.
        assertEquals(((MediaSession) field(svc, "mediaSession")).getSessionToken(), notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        session("onPause");
        assertFalse(svc.isPlaying());
        session("onPlay");
        assertTrue(svc.isPlaying());
        session("onNext");
        plays(1);
        session("onPrevious");
        plays(0);
        session("onSeekTo", 90_000L);
        // A small window is allowed because the player keeps advancing after the seek.
        assertTrue(svc.getPosition() >= 90_000 && svc.getPosition() < 92_000);
    }

    @Test
    public void widgetsRenderTheSongAndTheirButtonsAct() {
        startPlaying();
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
        // One widget per provider, each with its own layout; all three must show the same song.
        int wide = wm.createWidget(NiuWidgetProvider.class, R.layout.widget_player);
        int mini = wm.createWidget(WidgetMiniProvider.class, R.layout.widget_mini);
        int square = wm.createWidget(WidgetSquareProvider.class, R.layout.widget_square);
        for (int id : new int[] { wide, mini, square }) assertEquals(FIRST, text(wm.getViewFor(id), R.id.wTitle));
        assertEquals("林间鹿", text(wm.getViewFor(square), R.id.wArtist));
        svc.seekTo(19_000);
        // 19 s is past the lyric line at 18.20, so the wide tier's current-lyric view must switch
        // to it.
        assertTrue(waitFor(() -> "我写下没说出口的那一句".equals(text(wm.getViewFor(wide), R.id.wLyricCur)), 15000));
        // FLAG_NO_CREATE gives null unless the app already holds a PendingIntent with this request
        // code and intent, so non-null proves the widget built its toggle.
        assertNotNull("Android 12+ needs a mutability flag", PendingIntent.getBroadcast(app, 102, new Intent(app, NiuWidgetProvider.class)
                .setAction(NiuWidgetProvider.ACTION_TOGGLE), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        // A button on one tier moves playback, and another tier must redraw with the new title.
        click(wm.getViewFor(square), R.id.wNext);
        plays(1);
        assertEquals(svc.getCurrent().title, text(wm.getViewFor(mini), R.id.wTitle));
        click(wm.getViewFor(wide), R.id.wPrev);
        plays(0);
        click(wm.getViewFor(mini), R.id.wPlay);
        assertFalse(svc.isPlaying());
        click(wm.getViewFor(mini), R.id.wRoot);
        opened();
    }

    @Test
    public void widgetTierFollowsItsSize() {
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager wm = shadowOf(m);
        int id = wm.createWidget(NiuWidgetProvider.class, R.layout.widget_player);
        // Sizes in dp for mini, square and wide; tell lists one view first present in each tier.
        int[][] sizes = { { 110, 40 }, { 110, 110 }, { 250, 110 } };
        int[] tell = { R.id.wTitle, R.id.wPrev, R.id.wLyricCur };   // first shown by mini, square, wide
        for (int i = 0; i < sizes.length; i++) {
            Bundle o = new Bundle();
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, sizes[i][0]);
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, sizes[i][1]);
            // Stores the new size the way a launcher resize does.
            m.updateAppWidgetOptions(id, o);   // the launcher resizes it
            // The provider gets the options-changed broadcast carrying the same bundle.
            send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, NiuWidgetProvider.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o));
            // At size i the first i+1 tell views exist and the rest do not; for example at 110x110
            // wTitle and wPrev are present and wLyricCur is absent.
            for (int t = 0; t < tell.length; t++) assertEquals(sizes[i][0] + "x" + sizes[i][1], t <= i, wm.getViewFor(id).findViewById(tell[t]) != null);
        }
    }

    View floatView() {
        // The floating player is found among the views added to the window manager, by its fBar
        // child.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v.findViewById(R.id.fBar) != null) return v;
        return null;
    }

    @Test
    public void floatingPlayerNeedsTheOverlayPermissionAndItsButtonsAct() {
        startPlaying();
        // Without the overlay permission the button shows nothing and opens the system settings
        // screen for it instead.
        ShadowSettings.setCanDrawOverlays(false);
        a.btnFloat.performClick();
        assertFalse(svc.isFloatShowing());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // With the permission granted, the same button shows the window and switches its label to
        // the on text.
        a.btnFloat.performClick();
        assertEquals(a.getString(R.string.btn_float_on), a.btnFloat.getText().toString());
        View f = floatView();
        assertEquals(FIRST, text(f, R.id.fTitle));
        click(f, R.id.fNext);
        plays(1);
        assertEquals(svc.getCurrent().title, text(f, R.id.fTitle));
        click(f, R.id.fPlay);
        assertFalse(svc.isPlaying());
        click(f, R.id.fClose);
        assertFalse(svc.isFloatShowing());
        // Closing must both clear the service's flag and remove the view from the window manager.
        assertNull(floatView());
    }

    @Test
    public void broadcastsMediaKeysUnplugAndSeekControlPlayback() {
        startPlaying();
        send(new Intent(CTRL_NEXT));
        plays(1);
        send(new Intent(CTRL_PREV));
        plays(0);
        send(new Intent(CTRL_PAUSE));
        assertFalse(svc.isPlaying());
        send(new Intent(CTRL_PLAY));
        assertTrue(svc.isPlaying());
        send(new Intent(CTRL_TOGGLE));
        assertFalse(svc.isPlaying());
        // The key is down-only; with playback paused just before, the headset hook toggles it back
        // on.
        send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_HEADSETHOOK)));
        assertTrue(svc.isPlaying());
        // The audio-becoming-noisy broadcast, sent when headphones are unplugged, must pause.
        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse("unplugged", svc.isPlaying());
        // Sent as a started-service intent; idle hands it to the service.
        app.startService(new Intent(app, PlayerService.class).setAction(ACTION_SEEK).putExtra(EXTRA_SEEK_MS, 60_000));
        idle();
        // Exact because playback is paused, so the position does not move after the seek.
        assertEquals(60_000, svc.getPosition());
    }

    Intent last(String action) {
        Intent last = null;
        // Keeps the last matching broadcast of all that were sent, so each check sees the newest
        // state.
        for (Intent it : shadowOf(app).getBroadcastIntents()) if (action.equals(it.getAction())) last = it;
        return last;
    }

    @Test
    public void lyricBroadcastsFollowTheLine() {
        startPlaying();
        assertTrue(waitFor(() -> last(ACTION_LYRIC_LOAD) != null, 15000));
        // The loaded lyric is the raw LRC, with the 18.20 line present.
        assertTrue(last(ACTION_LYRIC_LOAD).getStringExtra(EXTRA_LYRIC).contains("[00:18.20]我写下没说出口的那一句\n"));
        svc.seekTo(19_000);
        // At 19 s the current line is index 2 of the five lines, the one starting at 18.20.
        assertTrue(waitFor(() -> last(ACTION_LYRIC_LINE) != null && last(ACTION_LYRIC_LINE).getIntExtra(EXTRA_INDEX, -1) == 2, 5000));
        assertEquals("我写下没说出口的那一句", last(ACTION_LYRIC_LINE).getStringExtra(EXTRA_LINE));
        assertEquals(5, last(ACTION_LYRIC_LINE).getIntExtra(EXTRA_TOTAL, 0));
    }

    @Test
    public void earphoneDoubleTapWakesVoiceSearch() {
        startPlaying();
        a.cfg.edit().putString("baidu_key", "k").putString("baidu_secret", "s").commit();
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(svc.isPlaying());
        regain(focus, 2000);   // over 1.3 s: no tap
        // A regain 2000 ms after the loss must not count, so no microphone permission is
        // requested.
        assertNull(shadowOf(a).getLastRequestedPermission());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        regain(focus, 500);
        // The same loss then a regain after only 500 ms must start voice search, shown by the
        // RECORD_AUDIO request.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    static void regain(AudioManager.OnAudioFocusChangeListener focus, int afterMs) {
        // Advances the main looper's clock by afterMs, so the gap is measured in the app's time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
    }

    /** BOOT_COMPLETED through the manifest receiver, to a fresh service as after a reboot. */
    PlayerService boot() {
        // Assigned to AppTestSupport.service so idle forwards started intents to this new instance
        // and end destroys it.
        PlayerService s = AppTestSupport.service = Robolectric.setupService(PlayerService.class);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued, so the idle call below still delivers it.
        assertEquals(ACTION_BOOT_PLAY, shadowOf(app).peekNextStartedService().getAction());
        idle();
        return s;
    }

    @Test
    public void bootWithBootPlayResumesTheLastSong() {
        startPlaying();
        a.cfg.edit().putBoolean("boot_play", true).commit();
        // The old service is destroyed first, as a reboot would end it.
        svc.onDestroy();
        svc = boot();
        assertEquals(FIRST, svc.getCurrent().title);
        plays(0);
        // Boot play must run as a foreground service.
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
    }

    @Test
    public void bootPlayIsRefusedWithoutTheSettingOrTheAgreement() {
        Song song = new Song();
        song.source = "netease"; song.sid = "2100000001"; song.title = FIRST;
        // No startPlaying here: a one-song session is saved directly, so only the setting and the
        // agreement decide the outcome.
        Store.init(app);
        Store.saveSession(Arrays.asList(song), 0, 0, MODE_ORDER, true, false, 0);
        app.getSharedPreferences("cfg", 0).edit().putBoolean("boot_play", true).commit();
        // boot_play is on but the agreement has never been accepted, so boot play must be refused.
        refused(boot());
        AppTestSupport.launch();   // the user accepts the agreement
        app.getSharedPreferences("cfg", 0).edit().putBoolean("boot_play", false).commit();
        // Now the agreement is accepted but boot_play is off, and it must be refused again.
        refused(boot());
    }

    /** Nothing loaded, yet started by startForegroundService: it must still reach startForeground. */
    static void refused(PlayerService s) {
        assertNull(s.getCurrent());
        // A refused start still posts notification 1001 and then stops the foreground state.
        assertEquals(1001, shadowOf(s).getLastForegroundNotificationId());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void mediaKeysMapOnKeyDownOnly() {
        int[] keys = { KEYCODE_HEADSETHOOK, KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_MEDIA_PLAY, KEYCODE_MEDIA_PAUSE, KEYCODE_MEDIA_STOP,
                KEYCODE_MEDIA_NEXT, KEYCODE_MEDIA_FAST_FORWARD, KEYCODE_MEDIA_PREVIOUS, KEYCODE_MEDIA_REWIND, KEYCODE_VOLUME_UP };
        String t = ACTION_MEDIA_TOGGLE, p = ACTION_MEDIA_PAUSE, n = ACTION_MEDIA_NEXT, b = ACTION_MEDIA_PREV;
        // Expected action per key, in the same order: stop maps like pause, fast-forward like
        // next, rewind like previous, and volume-up to nothing.
        String[] want = { t, t, ACTION_MEDIA_RESUME, p, p, n, n, b, b, null };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(want[i], mediaKeyAction(keys[i], KeyEvent.ACTION_DOWN));
            // Every key-up maps to null, so a single press acts once.
            assertNull(mediaKeyAction(keys[i], KeyEvent.ACTION_UP));
        }
    }
}
