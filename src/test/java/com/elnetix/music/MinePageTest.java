/*
 * Robolectric tests of the Mine page, reached through navMine. Each setting is a row found by its
 * exact title label, with the current value in the row's second child. Clicking a row opens a
 * dialog, which the tests answer through the shown-dialog helpers. An update offer may appear at
 * start, so dialogs are found by the text they hold rather than taken as the latest, and
 * closeDialogs dismisses every shown dialog after each test. The tests cover skin switching and
 * recreation, playback and sleep-timer settings, voice search, debug tools, and the about and
 * update flows.
 */
package com.elnetix.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetix.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Skin, playback settings, voice search, debug, about, update at start (the Mine page). */
@RunWith(RobolectricTestRunner.class)
public class MinePageTest {
    /**
     * The activity under test; each test sets it before using the row helpers.
     */
    private MainActivity a;

    @After public void end() { AppTestSupport.end(); }

    /** Process-wide singletons keep the first test's Application; a real process has one. */
    @After
    public void closeDialogs() {
        // Iterates over a copy of the shown list so dismissing does not disturb the iteration.
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) d.dismiss();   // UpdateManager keeps its dialog static
    }

    private void mine() {
        // Idles after navigating so the page rows exist before they are looked up.
        a.findViewById(R.id.navMine).performClick();
        AppTestSupport.idle();
    }

    private static TextView label(View v, String text) {
        // Depth-first search for a TextView whose whole text equals text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = label(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    private View row(String title) {
        TextView t = label(a.minePage, title);
        assertNotNull("entry " + title, t);
        // The title's parent is the row, and the assert names any missing entry.
        return (View) t.getParent();
    }

    private String value(String title) {
        // Relies on the row's child at index 1 being the value text beside the title.
        return ((TextView) ((ViewGroup) row(title)).getChildAt(1)).getText().toString();
    }

    private void click(String title) {
        row(title).performClick();
        AppTestSupport.idle();
    }

    /** The shown dialog holding text (the start's update offer may come up in between). */
    private static Dialog dialogWith(String text) {
        // Only dialogs still showing count, and the first one holding the exact label is returned.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && label(d.getWindow().getDecorView(), text) != null) return d;
        return null;
    }

    /**
     * Returns the first view of the given type inside the dialog holding text.
     */
    private static View in(String text, Class<?> type) { return AppTestSupport.find(dialogWith(text).getWindow().getDecorView(), type); }

    /**
     * Presses the positive button of the dialog holding text, then idles.
     */
    private static void ok(String text) {
        ((AlertDialog) dialogWith(text)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /** Picks the item that starts with text in the shown choice dialog. */
    private static void pick(String text) {
        ListView lv = null;
        // Keeps the last showing AlertDialog with a list, so a choice dialog opened over another
        // is the one searched.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) lv = ((AlertDialog) d).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i).toString().startsWith(text)) {
                // Position and id are both i. If no item matches, the test fails naming the text.
                lv.performItemClick(null, i, i);
                AppTestSupport.idle();
                return;
            }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void skinPickRecreatesTheScreenInTheNewSkin() {
        ActivityController<MainActivity> c = AppTestSupport.start();
        AppTestSupport.acceptAgreement();
        a = c.get();
        mine();
        Skin next = null;
        // Takes the last skin in Skins.all() whose id differs from the current one.
        for (Skin s : Skins.all()) if (!s.id.equals(a.skin.id)) next = s;
        click("界面皮肤");
        // The click goes to the name label's grandparent, which is the skin's whole entry.
        TextView name = label(dialogWith(next.name).getWindow().getDecorView(), next.name);
        ((View) name.getParent().getParent()).performClick();
        AppTestSupport.idle();
        assertEquals(next.id, a.getSharedPreferences("cfg", 0).getString("skin", ""));
        // Picking a skin saves its id under skin in cfg and recreates the activity, so the
        // controller now holds a new instance.
        assertTrue("recreated", c.get() != a);
        assertEquals(next.id, c.get().skin.id);
        // the layouts' default colours give way to the picked skin's
        assertEquals(next.textPri, ((TextView) c.get().findViewById(R.id.tvAppTitle)).getCurrentTextColor());
        GradientDrawable search = (GradientDrawable) c.get().findViewById(R.id.btnSearch).getBackground().getCurrent();
        // The search button's background is a gradient from accent to accentAlt, read from the
        // current state of its drawable.
        assertArrayEquals(new int[] { next.accent, next.accentAlt }, search.getColors());
    }

    @Test
    public void playbackSettingsAreKeptAndApplied() {
        a = AppTestSupport.launch();
        mine();
        // Each choice is checked where it is stored and where it shows; for example, 超品音质 stores
        // super.
        click("音质"); pick("超品音质");
        assertEquals("super", Quality.get(a));
        assertEquals("超品音质", value("音质"));
        click("响度增强"); pick("+6 dB");
        // +6 dB reaches the service as a gain of 6.
        assertEquals(6, a.svc.getLoudGain());
        click("均衡器");
        // The equalizer list exists only when the service reports preset names, and its first
        // entry is preset 0.
        if (PlayerService.eqPresetNames() != null) { pick(PlayerService.eqPresetNames()[0]); assertEquals(0, a.svc.getEqPreset()); }
        click("记住播放进度");
        // Each switch row flips its setting: remember goes from the default true to false, and
        // boot_play from false to true.
        assertFalse(a.cfg.getBoolean("remember", true));
        click("开机自动播放");
        assertTrue(a.cfg.getBoolean("boot_play", false));
        click("无响应自动切歌"); pick("10 秒");
        // The read default of 6 shows that 10 was actually stored.
        assertEquals(10, a.cfg.getInt("play_timeout", 6));
        click("悬浮窗大小"); pick("较大");
        // 较大 is size index 1.
        assertEquals(1, FloatingPlayer.sizeIndex(a));
        click("频谱样式"); pick(SpectrumView.STYLE_NAMES[SpectrumView.STYLE_WAVE]);
        // The spectrum style is applied to both the main view and the left view.
        assertEquals(SpectrumView.STYLE_WAVE, a.spectrumView.getStyle());
        assertEquals(SpectrumView.STYLE_WAVE, a.spectrumLeft.getStyle());
        click("自定义脚本音源");
        assertNotNull(dialogWith("自定义脚本音源"));
    }

    private void playLocal(long durMs) throws Exception {
        // A 1 KiB file in the cache directory. Its duration comes from the media info provider,
        // with a preparation delay of 0.
        File f = new File(a.getCacheDir(), "t.mp3");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[1024]); }
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo((int) durMs, 0));
        Song s = new Song();
        s.source = "local"; s.sid = f.getPath(); s.title = "t"; s.localPath = f.getPath();
        List<Song> l = new ArrayList<>();
        // Two entries, the second a copy, so there is a next song to move to.
        l.add(s); l.add(s.copy());
        a.playList(l, 0);
        assertTrue("playing", AppTestSupport.waitFor(() -> a.svc.isPlaying(), 5000));
    }

    @Test
    public void sleepTimerMinutesPausesWhenDue() throws Exception {
        a = AppTestSupport.launch();
        playLocal(3_600_000);
        mine();
        click("睡眠定时"); pick("15 分钟");
        // 15 minutes is 900 s, and the check allows for a few seconds already spent.
        assertTrue(a.svc.getSleepRemainSec() > 880);   // remaining time reads the wall clock, the timer the looper's
        // The value shows the remaining time, so 14 or 15 minutes both start with 剩余 1.
        assertTrue(value("睡眠定时").startsWith("剩余 1"));
        // Advances the looper to 3 s before the timer is due, and playback still continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14).plusSeconds(57));
        assertTrue(a.svc.isPlaying());
        // the next song is still preparing when the timer is due: it stays paused once it is ready
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3_600_000, 5000));
        a.findViewById(R.id.btnNext).performClick();
        assertTrue(AppTestSupport.waitFor(() -> a.svc.getStatus() == PlayerService.STATUS_PREPARING, 5000));
        // 10 s covers both the timer at 3 s and the end of preparation at 5 s. The song must stay
        // paused after it becomes ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse("paused when due", a.svc.isPlaying());
        assertEquals(PlayerService.STATUS_PAUSED, a.svc.getStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the shown page ticks each second
        assertEquals("关闭", value("睡眠定时"));
    }

    @Test
    public void sleepTimerAfterCurrentAndOff() throws Exception {
        a = AppTestSupport.launch();
        playLocal(60_000);
        mine();
        click("睡眠定时"); pick("30 分钟");
        // Choosing 关闭 after 30 分钟 cancels the timer, and the remaining time reads -1.
        click("睡眠定时"); pick("关闭");
        assertEquals(-1, a.svc.getSleepRemainSec());
        assertEquals("关闭", value("睡眠定时"));
        click("睡眠定时"); pick("播完本曲停止");
        assertEquals(PlayerService.SLEEP_AFTER_CURRENT, a.svc.getSleepMode());
        assertEquals("播完本曲停止", value("睡眠定时"));
        // 61 s runs past the 60 s song. In after-current mode playback stops instead of moving to
        // the copy, so the index stays 0 and the timer resets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse("stopped after the song", a.svc.isPlaying());
        assertEquals(0, a.svc.getIndex());
        assertEquals("关闭", value("睡眠定时"));
    }

    @Test
    public void voiceWithoutKeyShowsAsrMessage() {
        a = AppTestSupport.launch();
        a.findViewById(R.id.btnVoice).performClick();
        AppTestSupport.idle();
        // With no key set, the voice button shows a toast mentioning the key and leaves the
        // keyword empty.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Key"));
        assertEquals("", a.etKeyword.getText().toString());
    }

    @Test
    public void voiceKeysThenRecordingFillsAndSearches() {
        AppTestSupport.startStubs();
        a = AppTestSupport.launch();
        // The dialog shown at start would be found by the dialog lookups, so it is waited for and
        // closed first.
        AppTestSupport.waitFor(UpdateManager::isShowing, 15000);   // the start's update offer, out of the way
        closeDialogs();
        mine();
        assertEquals(VoiceStatus.label("", ""), value("在线语音识别"));
        click("在线语音识别");
        // The form is the parent of the dialog's first EditText: child 0 takes the key, child 1
        // the secret.
        ViewGroup form = (ViewGroup) in("在线语音识别（百度短语音）", EditText.class).getParent();
        ((EditText) form.getChildAt(0)).setText("key");
        ((EditText) form.getChildAt(1)).setText("secret");
        ok("在线语音识别（百度短语音）");
        // The row's value follows VoiceStatus.label for the saved pair.
        assertEquals(VoiceStatus.label("key", "secret"), value("在线语音识别"));

        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // Writes only the high byte of each little-endian 16-bit sample: 40 for the first
                // 32 bytes and -40 for the next 32. The input is therefore a loud square wave that
                // flips every 16 samples.
                for (int i = 0; i < n; i += 2) b[off + i + 1] = (byte) (i % 64 < 32 ? 40 : -40);
                return n;
            }
        });
        a.findViewById(R.id.btnVoice).performClick();   // no microphone grant yet: asks
        AppTestSupport.idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Grants the permission, then delivers the result by hand for VoiceSearch.REQ_MIC with 0,
        // which is PERMISSION_GRANTED.
        a.onRequestPermissionsResult(VoiceSearch.REQ_MIC, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { 0 });
        // The recognised phrase is written into the keyword box.
        assertTrue(AppTestSupport.waitFor(() -> StubServer.asrPhrase.equals(a.etKeyword.getText().toString()), 15000));
        assertEquals(MainActivity.PAGE_HOME, a.page);
        assertTrue(AppTestSupport.waitFor(() -> a.tvStatus.getText().toString().startsWith("找到"), 15000));   // not the home batch
        // The first search result's title contains the phrase.
        assertTrue(a.shown.get(0).title.contains(StubServer.asrPhrase));
    }

    @Test
    public void debugSwitchLevelCrashAndClear() {
        a = AppTestSupport.launch();
        mine();
        assertEquals("开", value("调试模式"));
        // A touch-down with no matching up, held for 30 s of looper time, reveals the overlay.
        row("调试状态").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue("hidden overlay after a 30 s press", DebugOverlay.isShowing());
        click("调试模式");
        assertFalse(DebugConfig.enabled());
        assertFalse(DebugOverlay.isShowing());
        // Turning debug off records a time, so offAt becomes positive.
        assertTrue(DebugConfig.offAt() > 0);
        click("调试模式");
        assertTrue(DebugConfig.enabled());
        click("调试级别"); pick("详细");
        assertTrue(DebugConfig.verbose());
        click("调试状态");
        assertNotNull(dialogWith("调试状态"));
        DebugLog.recordCrash(Thread.currentThread(), new IllegalStateException("boom"));
        // Leaving the page and coming back rebuilds the rows, so the crash value is read fresh.
        a.showPage(MainActivity.PAGE_HOME);
        mine();
        assertEquals("有记录", value("上次崩溃"));
        click("上次崩溃");
        // Confirming the crash dialog clears the record.
        ok("上次崩溃");
        assertEquals("", DebugLog.lastCrash());
        assertEquals("无", value("上次崩溃"));
        DebugLog.event("t", "x");
        click("清空日志");
        // Clearing asks for confirmation first; afterwards the summary reports no records.
        ok("清空本地调试日志与崩溃记录？");
        assertEquals("暂无记录", DebugLog.summary());
    }

    @Test
    public void debugExportSharesTheZipReadOnly() throws Exception {
        a = AppTestSupport.launch();
        mine();
        click("导出调试记录");
        // The export runs in the background, and the share chooser appears once the zip is
        // written.
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 15000));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The inner send intent must grant read access to the stream URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(DebugProvider.AUTHORITY, uri.getAuthority());
        assertEquals("application/zip", a.getContentResolver().getType(uri));
        // The zip's file name is the URI's last segment, inside DebugLog.exportDir().
        try (ZipFile z = new ZipFile(new File(DebugLog.exportDir(), uri.getLastPathSegment()))) {
            assertNotNull(z.getEntry("device-info.txt"));
        }
    }

    @Test
    public void debugDiagReport() {
        a = AppTestSupport.launch();
        mine();
        click("环境诊断");
        assertTrue(AppTestSupport.waitFor(() -> dialogWith("环境诊断") != null, 15000));
    }

    @Test
    public void aboutShowsAgreementChangelogLinksAndUpdate() {
        AppTestSupport.startStubs();
        a = AppTestSupport.launch();
        assertTrue(AppTestSupport.waitFor(UpdateManager::isShowing, 15000));
        closeDialogs();
        mine();
        // The version row carries build 181.
        assertTrue(value("版本").contains("181"));
        click("学习免责协议");
        assertNotNull(in(Agreement.TITLE, Agreement.CheckView.class));
        click("更新记录");
        // The changelog dialog's title joins the newest entry's version and date.
        assertNotNull(dialogWith(ChangeLog.versionAt(0) + "  ·  " + ChangeLog.dateAt(0)));
        RemoteConfig.Link inner = RemoteConfig.get().links.get(0);
        click(inner.name);
        WebView wv = (WebView) in(inner.name, WebView.class);
        // The first remote link opens in a WebView dialog titled with the link's name and loads
        // its URL.
        assertEquals(inner.url, shadowOf(wv).getLastLoadedUrl());
        assertEquals(View.VISIBLE, row("检查更新").getVisibility());
        closeDialogs();
        click("检查更新");
        assertTrue(AppTestSupport.waitFor(UpdateManager::isShowing, 15000));
        closeDialogs();
        // Reporting build 181, the same as the version row, makes the check end with the
        // up-to-date toast and no dialog. The property is cleared even if an assert fails.
        System.setProperty("stub.config.build", "181");
        try {
            click("检查更新");
            assertTrue(AppTestSupport.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 15000));
            assertFalse(UpdateManager.isShowing());
        } finally { System.clearProperty("stub.config.build"); }
    }

    @Test
    public void updateAtStartDownloadsTheApkAndEnablesStats() {
        AppTestSupport.startStubs();
        a = AppTestSupport.launch();
        assertTrue("update offered", AppTestSupport.waitFor(UpdateManager::isShowing, 15000));
        // Accepting the offer downloads the APK and then starts an install view intent.
        ok("发现新版本");
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 15000));
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        // The intent's last path segment names the saved APK inside ApkProvider.dir, and that file
        // must be non-empty.
        assertTrue(new File(ApkProvider.dir(a), it.getData().getLastPathSegment()).length() > 0);
        assertEquals("stub-ym-appkey", RemoteConfig.appKey());
        // The stats module takes the same key from the remote config once that config has loaded,
        // so the check waits for it.
        assertTrue(AppTestSupport.waitFor(() -> RemoteConfig.appKey().equals(UmengStats.appKey()), 10000));
    }
}
