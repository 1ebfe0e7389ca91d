/*
 * Serves exported debug .zip files read-only through content URIs built by uriFor. openFile turns
 * the URI's last path segment into a file name, checks it, resolves it inside DebugLog.exportDir
 * and opens it read-only. Query and write operations return null or 0.
 */
package com.elnetix.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 只读投递调试导出目录中 .zip 文件的最小 ContentProvider。
 */
public final class DebugProvider extends ContentProvider {

    /** 本 provider 的 authority。 */
    public static final String AUTHORITY = "com.elnetix.music.debugprovider";

    /** 返回指向该文件名的 content Uri（文件名编入路径）。 */
    public static Uri uriFor(File f) {
        // Uri.encode escapes characters such as spaces or '/' so the name stays one path segment;
        // getLastPathSegment decodes it again in openFile.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(f.getName()));
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null URI, an empty name, a name not ending in .zip, or one with a slash, backslash or
        // ".." all end in FileNotFoundException.
        String name = uri == null ? null : uri.getLastPathSegment();
        // 安全检查：只允许 exportDir 内的 .zip；禁止路径遍历，只读打开。
        if (name == null || name.length() == 0 || !name.endsWith(".zip")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.contains("..")) {
            throw new FileNotFoundException("bad zip name");
        }
        File f = new File(DebugLog.exportDir(), name);
        // Also rejects directories and names that do not exist in the export directory.
        if (!f.isFile()) throw new FileNotFoundException("not found");
        // The requested mode is not consulted; the file is always opened read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // ── 不提供查询与写入（只做文件投递）。 ────────────────────────────────

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    /**
     * Reports zip for every URI, whether or not the file exists.
     */
    @Override public String getType(Uri uri) { return "application/zip"; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
