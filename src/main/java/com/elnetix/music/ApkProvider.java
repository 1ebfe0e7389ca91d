/*
 * Serves APK files from the app's update folder to other apps through read-only content URIs.
 * openFile takes only the last path segment, rejects anything that is not a plain .apk name, and
 * opens that file inside the folder from dir(); the other provider operations return null or 0.
 * dir() is public and static, so the same folder can be resolved outside the provider.
 */
package com.elnetix.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把「下载目录」里的 APK 以 content uri 形式只读暴露给安装器。
 * 只接受目录内、不含路径分隔符和 ".." 的 .apk 文件名。
 */
public final class ApkProvider extends ContentProvider {

    public static final String AUTHORITY = "com.elnetix.music.apkprovider";
    public static final String DIR       = "update";

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String segment = uri == null ? null : uri.getLastPathSegment();
        // getLastPathSegment decodes, so an encoded slash arrives as '/' and is rejected along
        // with "..".
        if (segment == null || segment.length() == 0 || !segment.endsWith(".apk")
                || segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0 || segment.contains("..")) {
            throw new FileNotFoundException("bad apk name");
        }
        File dir = dir(getContext());
        if (dir == null) throw new FileNotFoundException("no dir");
        File f = new File(dir, segment);
        if (!f.isFile()) throw new FileNotFoundException("not found");
        // The mode argument is ignored; every open is read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Same MIME for any URI, so receivers treat it as an APK.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] sa, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] sa) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] sa) { return 0; }

    /** 下载目录；应用内私有，不要求运行时权限。 */
    public static File dir(Context ctx) {
        File base = null;
        // The external files dir may be null when storage is unavailable; internal storage is used
        // then.
        try { base = ctx.getExternalFilesDir(null); } catch (Throwable ignored) {}
        if (base == null) base = ctx.getFilesDir();
        File d = new File(base, DIR);
        // Created on demand; if mkdirs fails, openFile later reports "not found".
        if (!d.exists()) d.mkdirs();
        return d;
    }
}
