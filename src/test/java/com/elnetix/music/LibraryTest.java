/*
 * Robolectric tests that drive MainActivity through its song-row long-press menu, the local page's
 * category chips and the scan settings, then check the downloader, the favourites store, the alarm
 * ringtone and LocalCats grouping. Download tests call AppTestSupport.startStubs before launching
 * and add each finished file to made, so dropDownloads removes it and its local LRC after the
 * test. Helpers read the activity's shown list and build row views through its adapter. pick and
 * items act on the latest AlertDialog, so each menu step must run after the dialog it targets has
 * been shown.
 */
package com.elnetix.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Local page, download, alarm / ringtone, row menu. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Every file a test downloaded, added as soon as the download is known to be done, so the
     * files are deleted even when a later assertion fails.
     */
    private final List<File> made = new ArrayList<File>();

    @After
    public void dropDownloads() {
        AppTestSupport.end();
        // AppTestSupport.end runs first. Then each download is deleted, along with the LRC file
        // that Lyrics.localLrcFile maps it to, whether or not one was ever written.
        for (File f : made) { f.delete(); Lyrics.localLrcFile(f.getPath()).delete(); }
    }

    @Test
    public void downloadAtAChosenQualityEndsDoneWithItsLrcUnderTheDownloadsChip() {
        AppTestSupport.startStubs();
        MainActivity a = AppTestSupport.launch();
        // Selects the source behind the tvSrcNetease tab before searching, so the keyword is
        // looked up there.
        a.findViewById(R.id.tvSrcNetease).performClick();
        a.etKeyword.setText("晚风信笺");
        a.findViewById(R.id.btnSearch).performClick();
        // Search results arrive asynchronously, and row returns null until a shown song has
        // exactly this title.
        assertTrue(AppTestSupport.waitFor(() -> row(a, "晚风信笺") != null, 20000));
        Song s = row(a, "晚风信笺");
        // 记下每次回调后这一行的徽标
        List<String> seen = new ArrayList<String>();
        // This listener replaces the activity's own. Each change is forwarded to the activity
        // first and only then is the badge read, so seen holds what the row displays after every
        // update.
        Downloader.get().setListener(new Downloader.Listener() {
            @Override public void onDownloadChanged(Song x) { a.onDownloadChanged(x); seen.add(badge(a, s)); }
            @Override public void onDownloadProgress(Song x, int p, int kbs) { a.onDownloadProgress(x, p, kbs); }
        });
        longPress(a, s);
        pick("下载");
        pick(Quality.label("super"));
        assertTrue(AppTestSupport.waitFor(() -> seen.contains("已下载"), 30000));
        made.add(new File(s.localPath));
        // Exactly two state changes are expected for a download at a chosen quality: resolving,
        // then done. Any extra callback, such as a failure, would make the list differ.
        assertEquals(Arrays.asList("解析中", "已下载"), seen);
        assertTrue(new File(s.localPath).length() > 0);
        // The LRC file next to localPath appears after the audio, so it gets its own wait.
        assertTrue(AppTestSupport.waitFor(() -> Lyrics.localLrcFile(s.localPath).isFile(), 15000));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean told = false;
        // Any posted notification with this title counts, and |= keeps the flag set once one
        // matches.
        for (Notification n : shadowOf(nm).getAllNotifications()) told |= "下载完成".equals(n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue("completion notification", told);

        a.findViewById(R.id.navLocal).performClick();
        // The local page builds its chips after navigation. The wait is for a chip whose label
        // starts with 下载 (the label may carry a count) and for the downloaded path in the list.
        assertTrue(AppTestSupport.waitFor(() -> chip(a, "下载") != null && paths(a).contains(s.localPath), 10000));
        chip(a, "下载").performClick();
        // Filtering by the downloads chip must keep the file.
        assertTrue(paths(a).contains(s.localPath));
    }

    @Test
    public void aScannedFolderGetsItsChipPlaysAndCanBeRenamed() throws Exception {
        MainActivity a = AppTestSupport.launch();
        File song = scanJazz(a);
        View jazz = chip(a, "Jazz");
        jazz.performClick();
        assertEquals(new HashSet<String>(Arrays.asList("夜行", "短")), new HashSet<String>(titles(a)));
        // The duration comes from the metadata registered in scanJazz, 200000 ms for the long
        // file.
        assertTrue(AppTestSupport.waitFor(() -> row(a, "夜行").durationMs == 200_000, 5000));
        // 短于 scan_min_sec（默认 30 秒）的在测过时长后的下一次扫描里被滤掉
        a.pageAction.performClick();
        assertTrue(AppTestSupport.waitFor(() -> titles(a).equals(Arrays.asList("夜行")), 5000));

        // The rescan rebuilds the chips, so the Jazz chip is looked up again instead of reusing
        // the old view.
        jazz = chip(a, "Jazz");
        // A long press on a folder chip opens a rename dialog holding one EditText.
        jazz.performLongClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) AppTestSupport.find(dlg.getWindow().getDecorView(), EditText.class)).setText("爵士");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // The chip label is the display name plus the song count. After the filter one song
        // remains, giving 爵士 1.
        assertNotNull(chip(a, "爵士 1"));
        // Renames are stored in cfg as an encoded map keyed by the folder's own name, so Jazz maps
        // to 爵士.
        assertEquals("爵士", LocalCats.decode(a.cfg.getString("local_cat_names", "")).get("Jazz"));

        // Position getHeaderViewsCount() is the first song row, here the only one, 夜行.
        a.lvSongs.performItemClick(null, a.lvSongs.getHeaderViewsCount(), 0);
        assertTrue(AppTestSupport.waitFor(() -> a.svc.isPlaying() && song.getPath().equals(a.svc.getCurrent().localPath), 5000));
        // 本地歌曲不下载
        a.btnDownload.performClick();
        // On a local track the download button only shows a toast and leaves downloadState at
        // DL_NONE.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("无需下载"));
        assertEquals(Song.DL_NONE, a.svc.getCurrent().downloadState);
    }

    @Test
    public void aLocalSongBecomesTheAlarmAfterTheWriteSettingsGrant() throws Exception {
        MainActivity a = AppTestSupport.launch();
        // The write-settings app-op starts out denied, so setting the alarm must first send the
        // user to the system page.
        writeSettings(a, AppOpsManager.MODE_ERRORED);
        scanJazz(a);
        longPress(a, row(a, "夜行"));
        // Local songs get no download item in the row menu.
        assertFalse(items().contains("下载"));
        pick("设为闹钟铃声");
        AppTestSupport.idle();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, req.intent.getAction());
        // Nothing is written while the grant is missing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));

        writeSettings(a, AppOpsManager.MODE_ALLOWED);   // 用户在系统页里打开了开关
        // The result code is RESULT_CANCELED, yet the alarm is still set afterwards, so the grant
        // decides the outcome, not the result code.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        // String.valueOf handles a null latest toast while waiting.
        assertTrue(AppTestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已设为闹钟铃声"), 5000));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rowMenuFavouritesAndRemovesFromTheFavouritesPage() {
        MainActivity a = launchSettled();
        // A fresh song is not a favourite, so its menu offers only download and favourite.
        Song s = song("netease", "2100000002", "星河渡口");
        a.setList(Arrays.asList(s));
        longPress(a, s);
        assertEquals(Arrays.asList("下载", "收藏"), items());
        pick("收藏");
        assertTrue(Store.isFavorite(s));

        a.findViewById(R.id.navFav).performClick();
        // On the favourites page the only shown song is the one just added.
        longPress(a, a.shown.get(0));
        // Here the menu lists unfavourite and remove-from-favourites as separate items.
        assertEquals(Arrays.asList("下载", "取消收藏", "从收藏中移除"), items());
        pick("从收藏中移除");
        assertFalse(Store.isFavorite(s));
        // Removing also drops the row from the favourites page at once.
        assertTrue(a.shown.isEmpty());
    }

    @Test
    public void aScriptSongDownloadsFromThePickedQualityLink() throws Exception {
        AppTestSupport.startStubs();
        MainActivity a = launchSettled();
        // A script source is named custom: followed by the script URL, and customUrl carries the
        // same URL.
        Song s = song("custom:https://scripts.example/q.js", "q-1", "音质测试");
        s.customUrl = "https://scripts.example/q.js";
        String lo = "http://m701.music.126.net/stub/q-lo.mp3", hi = "http://m701.music.126.net/stub/q-hi.mp3";
        QualityOption flac = new QualityOption("flac", hi, 5_000_000);
        // Caching two qualities lets the download menu list them. Their links differ, so the saved
        // bytes show which one was used.
        ScriptSource.get().cacheQualities(s, Arrays.asList(new QualityOption("128k", lo, 900_000), flac));
        a.setList(Arrays.asList(s));
        longPress(a, s);
        pick("下载");
        // The quality list is shown asynchronously, and pick needs an item starting with
        // flac.line().
        assertTrue(AppTestSupport.waitFor(() -> items().contains(flac.line()), 5000));
        pick(flac.line());
        assertTrue(AppTestSupport.waitFor(() -> s.downloadState == Song.DL_DONE, 20000));
        made.add(new File(s.localPath));
        byte[] got = Files.readAllBytes(new File(s.localPath).toPath());
        // The saved file must equal the bytes served at the flac link and differ from the 128k
        // ones.
        assertArrayEquals(fetch(hi), got);
        assertFalse(Arrays.equals(fetch(lo), got));
    }

    @Test
    public void aFailedDownloadShowsItsError() {
        AppTestSupport.startStubs();
        MainActivity a = launchSettled();
        // Id 404404 yields no direct link, so the download ends in DL_FAIL.
        Song s = song("netease", "404404", "不存在的歌");
        a.setList(Arrays.asList(s));
        longPress(a, s);
        pick("下载");
        pick(Quality.label("standard"));
        assertTrue(AppTestSupport.waitFor(() -> s.downloadState == Song.DL_FAIL, 30000));
        assertEquals("失败", badge(a, s));
        String err = Downloader.get().lastError(s);
        assertTrue(err, err.startsWith("解析不到直链"));
        // The failure toast embeds the song title and the same error text that lastError returns.
        assertEquals("下载失败：不存在的歌（" + err + "）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoriesFollowDownloadsFoldersAndTheRenameMap() {
        Map<String, String> names = new HashMap<String, String>();
        names.put("B", "甲");
        // The flags mark which paths are downloads, here only the first. The names map passes
        // through encode and decode, so the stored format is exercised too.
        List<LocalCats.Cat> cats = LocalCats.build(Arrays.asList("Download/x.mp3", "Music/B/y.mp3", "Music/A/z.mp3", "w.mp3"),
                new boolean[] { true, false, false, false }, LocalCats.decode(LocalCats.encode(names)));
        List<String> labels = new ArrayList<String>();
        for (LocalCats.Cat c : cats) labels.add(c.label + c.indices);
        // Worked result: 全部 holds all four indices and 下载 holds the flagged index 0. w.mp3 has no
        // folder, so it goes to (根目录). Music/B/y.mp3 at index 1 is labelled 甲 because the map
        // renames B, while A has no entry and keeps its name.
        assertEquals(Arrays.asList("全部[0, 1, 2, 3]", "下载[0]", "(根目录)[3]", "A[2]", "甲[1]"), labels);
        // The downloads category cannot be renamed; a renamed folder category can.
        assertFalse(cats.get(1).renameable);
        assertTrue(cats.get(4).renameable);
    }

    // ===== helpers =====

    /** Two files in <storage>/Music/Jazz, the folder chosen through the scan settings and the picker. */
    private static File scanJazz(MainActivity a) throws Exception {
        // The files go under external storage's Music/Jazz, which the picker reaches folder by
        // folder.
        File jazz = new File(Environment.getExternalStorageDirectory(), "Music/Jazz");
        jazz.mkdirs();
        File song = new File(jazz, "蓝调 - 夜行.mp3"), shortOne = new File(jazz, "铃 - 短.mp3");
        // The file contents are zero bytes, so the durations come only from the metadata below.
        Files.write(song.toPath(), new byte[4096]);
        Files.write(shortOne.toPath(), new byte[1024]);
        // 200000 ms and 5000 ms, so only the first is above the 30-second minimum.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
        ShadowMediaMetadataRetriever.addMetadata(shortOne.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        a.findViewById(R.id.navLocal).performClick();
        chip(a, "扫描设置").performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        text(settings.getWindow().getDecorView(), "添加目录").performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView dirs = (ListView) AppTestSupport.find(picker.getWindow().getDecorView(), ListView.class);
        // Each tap enters that folder and the adapter then lists its subfolders, so the index is
        // searched again from 0 for each name.
        for (String d : new String[] { "Music/", "Jazz/" }) {
            int i = 0;
            while (!d.equals(dirs.getAdapter().getItem(i))) i++;
            dirs.performItemClick(null, i, 0);
        }
        // The picker is confirmed before the settings dialog. The saved scan list must then be
        // exactly the Jazz folder.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(Arrays.asList(jazz.getPath()), DownloadStore.scanDirs(a));
        // Before durations are known both files count, so the chip reads Jazz 2.
        assertTrue(AppTestSupport.waitFor(() -> chip(a, "Jazz 2") != null, 10000));
        return song;
    }

    private static void writeSettings(MainActivity a, int mode) {
        // Sets the write-settings app-op for this app's uid and package on the shadow
        // AppOpsManager.
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), mode);
    }

    /** Launches and waits for the first home batch, so a list set by the test stays. */
    private static MainActivity launchSettled() {
        MainActivity a = AppTestSupport.launch();
        // contentEquals compares the loading string with the status TextView's CharSequence, which
        // changes once the first home batch has been handled.
        assertTrue(AppTestSupport.waitFor(() -> !a.getString(R.string.home_sub_load).contentEquals(a.tvStatus.getText()), 20000));
        return a;
    }

    private static Song song(String source, String sid, String title) {
        Song s = new Song();
        // Sets only the fields the tests rely on, with a fixed artist.
        s.source = source; s.sid = sid; s.title = title; s.artist = "测试";
        return s;
    }

    private static Song row(MainActivity a, String title) {
        // Returns the first shown song with exactly this title, or null.
        for (Song s : a.shown) if (title.equals(s.title)) return s;
        return null;
    }

    private static List<String> titles(MainActivity a) {
        List<String> out = new ArrayList<String>();
        for (Song s : a.shown) out.add(s.title);
        return out;
    }

    private static List<String> paths(MainActivity a) {
        List<String> out = new ArrayList<String>();
        for (Song s : a.shown) out.add(s.localPath);
        return out;
    }

    private static void longPress(MainActivity a, Song s) {
        ListView lv = a.lvSongs;
        // Calls the long-click listener directly with a null view. The position adds the header
        // count because list positions include headers while shown does not.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getHeaderViewsCount() + a.shown.indexOf(s), 0);
        AppTestSupport.idle();
    }

    private static List<String> items() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<String> out = new ArrayList<String>();
        // Returns an empty list when no dialog is up or the latest one has no item list, so
        // contains checks simply fail then.
        if (d == null || d.getListView() == null) return out;
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) out.add(String.valueOf(d.getListView().getAdapter().getItem(i)));
        return out;
    }

    /** Taps the item of the latest dialog that starts with label. */
    private static void pick(String label) {
        List<String> it = items();
        int i = 0;
        while (!it.get(i).startsWith(label)) i++;
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        AppTestSupport.idle();
    }

    private static String badge(MainActivity a, Song s) {
        // Builds a fresh row view with no recycled view. Adapter positions match indexes in shown,
        // without headers.
        View row = a.adapter.getView(a.shown.indexOf(s), null, a.lvSongs);
        TextView b = row.findViewById(R.id.tvBadge);
        // A hidden badge reads as the empty string.
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    private static TextView chip(MainActivity a, String prefix) {
        ViewGroup box = a.findViewById(R.id.catBox);
        // Every child of catBox is taken as a TextView, and prefix matching lets Jazz find Jazz 2.
        for (int i = 0; i < box.getChildCount(); i++) {
            TextView t = (TextView) box.getChildAt(i);
            if (t.getText().toString().startsWith(prefix)) return t;
        }
        return null;
    }

    private static View text(View v, String s) {
        // Depth-first search for a TextView whose text equals s exactly.
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = text(((ViewGroup) v).getChildAt(i), s);
            if (r != null) return r;
        }
        return null;
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole body served at the URL so it can be compared with the saved file.
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }
}
