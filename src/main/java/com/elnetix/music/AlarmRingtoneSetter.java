/*
 * Imports a local song file into the MediaStore audio table as an alarm or ringtone entry and
 * makes it the system default of that type, or lets the user pick a sound through the system
 * picker instead. setAs checks the song and the write-settings permission, then insertMedia
 * deletes any row with the same path and inserts a new one, falls back to finding a row by path,
 * and on API 29+ copies the bytes into a new entry. The resulting URI goes through RingtoneManager
 * and into Settings.System, then is read back to confirm. openPicker and applyPickerResult span
 * startActivityForResult and onActivityResult and need the same type value.
 */
package com.elnetix.music;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把音乐保存为手机系统的「闹钟铃声」/「来电铃声」—— 自写 UI，直接调系统 API。
 *
 * 流程：
 *   1) 确保有 WRITE_SETTINGS 权限（Android 6.0+ 需要用户手动授权）
 *   2) 把本地文件写入 MediaStore，按类型标记 IS_ALARM / IS_RINGTONE
 *   3) RingtoneManager.setActualDefaultRingtoneUri(context, type, uri)
 *   4) 再往 Settings.System 表写一份
 *   5) 校验：读回通过 RingtoneManager 设置的 URI 或 Settings 是否写入成功
 */
public final class AlarmRingtoneSetter {

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private AlarmRingtoneSetter() {}

    /** 当前是否已获得写系统设置权限。Android 6+ 会要求用户授权。 */
    public static boolean canWriteSettings(Context ctx) {
        // Below API 23 there is no user-grant step, so this returns true without checking; any
        // exception from canWrite counts as no permission.
        if (Build.VERSION.SDK_INT < 23) return true;
        try { return Settings.System.canWrite(ctx); }
        catch (Throwable ignored) { return false; }
    }

    /** 跳转到 "允许修改系统设置" 授权页；onActivityResult 回来时再次调用 {@link #canWriteSettings} 验证。 */
    public static void requestWriteSettings(Activity a, int requestCode) {
        // Nothing is launched below API 23, so no onActivityResult arrives and the caller must
        // check canWriteSettings directly.
        if (Build.VERSION.SDK_INT < 23) return;
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: data URI opens the settings page for this app rather than the full
            // list.
            i.setData(Uri.parse("package:" + a.getPackageName()));
            a.startActivityForResult(i, requestCode);
        } catch (Throwable ignored) {}
    }

    /** 一键设为闹钟音。 */
    public static boolean setAsAlarm(Context ctx, Song s) { return setAs(ctx, s, RingtoneManager.TYPE_ALARM); }

    /** 一键设为来电铃声。 */
    public static boolean setAsRingtone(Context ctx, Song s) { return setAs(ctx, s, RingtoneManager.TYPE_RINGTONE); }

    /**
     * 把 {@code Song} 的本地文件导入到 MediaStore 并设为指定类型铃声。
     *
     * @param type {@link RingtoneManager#TYPE_ALARM} 或 {@link RingtoneManager#TYPE_RINGTONE}
     * @return true —— 成功且已校验生效（闹钟 / 来电铃声）；
     *         false —— 失败（含未获得写系统设置权限）
     */
    public static boolean setAs(Context ctx, Song s, int type) {
        // Only songs with a local file can be imported; other songs return false before any
        // permission check.
        if (s == null || !s.isLocal()) return false;
        File src = new File(s.localPath);
        // A missing or zero-byte file is rejected, so empty entries never reach MediaStore.
        if (!src.exists() || src.length() <= 0) return false;
        // Checked before touching MediaStore, so a missing permission leaves no stray row behind.
        if (!canWriteSettings(ctx)) return false;
        try {
            Uri uri = insertMedia(ctx, src, s, type);
            if (uri == null) return false;
            RingtoneManager.setActualDefaultRingtoneUri(ctx, type, uri);
            String key = settingsKeyOf(type);
            // The key follows the type (ALARM_ALERT or RINGTONE); a failed write is ignored
            // because the read-back below decides the result.
            try { Settings.System.putString(ctx.getContentResolver(), key, uri.toString()); }
            catch (Throwable ignored) {}
            // 先通过 RingtoneManager 读回校验
            Uri actual = null;
            try { actual = RingtoneManager.getActualDefaultRingtoneUri(ctx, type); } catch (Throwable ignored) {}
            if (actual != null && uri.equals(actual)) return true;
            // 兜底校验：再读一次 Settings，写入成功也算生效
            String viaSettings = null;
            try { viaSettings = Settings.System.getString(ctx.getContentResolver(), key); }
            catch (Throwable ignored) {}
            // True only if the stored string equals uri.toString() exactly; a null read counts as
            // failure.
            return viaSettings != null && viaSettings.equals(uri.toString());
        } catch (Throwable t) {
            // Any exception, including one from insertMedia, becomes false.
            return false;
        }
    }

    // ---- 内部 ----

    private static Uri insertMedia(Context ctx, File src, Song s, int type) {
        ContentResolver cr = ctx.getContentResolver();
        Uri tableUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = src.getAbsolutePath();
        // 清理同路径旧条目（同一首歌可能之前被设过闹钟/铃声，IS_* 标记会冲突）
        try { cr.delete(tableUri, MediaStore.Audio.Media.DATA + "=?", new String[]{ path }); }
        catch (Throwable ignored) {}

        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, path);
        // A null or empty title falls back to the file name, e.g. "song.mp3".
        v.put(MediaStore.Audio.Media.TITLE, (s.title != null && s.title.length() > 0) ? s.title : src.getName());
        v.put(MediaStore.Audio.Media.MIME_TYPE, mimeOf(src.getName()));
        v.put(MediaStore.Audio.Media.SIZE, src.length());
        v.put(MediaStore.Audio.Media.ARTIST, s.artist != null ? s.artist : "");
        // For TYPE_ALARM or TYPE_RINGTONE exactly one of the two flags is 1; any other type sets
        // both to 0.
        v.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM ? 1 : 0);
        v.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE ? 1 : 0);
        // The entry is flagged only as alarm or ringtone, not as music or notification.
        v.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        v.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0);
        Uri uri = null;
        // If insert throws, an existing row with the same path is looked up instead.
        try { uri = cr.insert(tableUri, v); } catch (Throwable t) { uri = queryUriByPath(cr, tableUri, path); }
        if (uri == null) uri = queryUriByPath(cr, tableUri, path);
        // Last resort on API 29+: a new entry without the DATA column, filled by copying the file.
        if (uri == null && Build.VERSION.SDK_INT >= 29) uri = insertCopy(cr, tableUri, v, src, type);
        return uri;
    }

    /** Android 10+ 不许应用写 DATA：按 RELATIVE_PATH 新建条目，再把文件内容拷进去。 */
    private static Uri insertCopy(ContentResolver cr, Uri tableUri, ContentValues v, File src, int type) {
        // v is the object built in insertMedia and is changed in place; title, MIME, size and
        // flags carry over.
        v.remove(MediaStore.Audio.Media.DATA);
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, src.getName());
        // Alarms go to the alarms folder, every other type to the ringtones folder.
        v.put(MediaStore.Audio.Media.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        Uri uri = null;
        try {
            uri = cr.insert(tableUri, v);
            if (uri == null) return null;
            // Both streams are closed by try-with-resources; the loop ends when read returns -1 at
            // end of file.
            try (InputStream in = new FileInputStream(src); OutputStream out = cr.openOutputStream(uri)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return uri;
        } catch (Throwable t) {
            // A row created before a failed copy is deleted so no empty entry remains.
            if (uri != null) try { cr.delete(uri, null, null); } catch (Throwable ignored) {}
            return null;
        }
    }

    /**
     * Returns the content URI of the first row whose DATA equals path, or null if there is none or
     * the query fails.
     */
    private static Uri queryUriByPath(ContentResolver cr, Uri tableUri, String path) {
        Cursor c = null;
        try {
            c = cr.query(tableUri, new String[]{ MediaStore.Audio.Media._ID },
                    MediaStore.Audio.Media.DATA + "=?", new String[]{ path }, null);
            if (c != null && c.moveToFirst()) {
                // e.g. _ID 42 gives tableUri with "/42" appended.
                long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                return ContentUris.withAppendedId(tableUri, id);
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs on every path, including the early return, so the cursor is always closed once
            // opened.
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * 弹出系统铃声选择对话框，让用户手动选铃声。
     *
     * @param activity   来源 Activity
     * @param ringTypeMask {@link RingtoneManager#TYPE_ALARM}
     * @param requestCode onActivityResult 中识别此回调
     */
    public static void openPicker(Activity activity, int ringTypeMask, int requestCode) {
        try {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringTypeMask);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                    ringTypeMask == RingtoneManager.TYPE_ALARM ? "选择闹钟铃声" : "选择来电铃声");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            // The current default is passed so the picker can mark it as selected.
            Uri existing = RingtoneManager.getActualDefaultRingtoneUri(activity, ringTypeMask);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable ignored) {}
    }

    public static void openPicker(Activity activity, int requestCode) {
        openPicker(activity, RingtoneManager.TYPE_ALARM, requestCode);
    }

    /**
     * 在 {@link android.app.Activity#onActivityResult} 中接收 {@link #openPicker}
     * 返回值；用户若选了铃声 URI，把它设为当前默认铃声。
     *
     * @return true 表示用户已选择并生效
     */
    public static boolean applyPickerResult(Context ctx, Intent data, int ringTypeMask) {
        // Null data, as on cancel, returns false without changing anything.
        if (data == null) return false;
        Uri picked = null;
        try {
            picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (picked == null) return false;
            RingtoneManager.setActualDefaultRingtoneUri(ctx, ringTypeMask, picked);
        } catch (Throwable t) { return false; }
        // Best-effort copy into Settings; unlike setAs there is no read-back, so true means
        // RingtoneManager accepted the URI.
        try { Settings.System.putString(ctx.getContentResolver(), settingsKeyOf(ringTypeMask), picked.toString()); }
        catch (Throwable ignored) {}
        return true;
    }

    /**
     * Alarm overload; the mask must match the one given to openPicker.
     */
    public static boolean applyPickerResult(Context ctx, Intent data) {
        return applyPickerResult(ctx, data, RingtoneManager.TYPE_ALARM);
    }

    private static String mimeOf(String name) {
        // Matching is case-insensitive, e.g. "Track.M4A" gives audio/mp4; null or unknown
        // extensions give audio/mpeg.
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".m4a") || n.endsWith(".aac"))   return "audio/mp4";
        if (n.endsWith(".ogg"))                          return "audio/ogg";
        if (n.endsWith(".wav"))                          return "audio/wav";
        if (n.endsWith(".flac"))                         return "audio/flac";
        return "audio/mpeg";
    }

    private static String settingsKeyOf(int type) {
        // Any type other than TYPE_ALARM maps to the RINGTONE key.
        return type == RingtoneManager.TYPE_ALARM
                ? Settings.System.ALARM_ALERT
                : Settings.System.RINGTONE;
    }
}
