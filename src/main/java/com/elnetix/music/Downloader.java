/*
 * Downloads songs into files in the download directory and reports their state and progress to one
 * listener on the main thread. start marks a song's key as running, stores an optional quality and
 * direct URL, and queues the work on a two-thread pool. download makes up to three tryDownload
 * attempts, then always leaves the song in a final state and releases the wake lock. tryDownload
 * picks a URL (the supplied direct link, the song's own stream URL, or a timed background
 * resolve), writes into a .part file with optional byte-range resume, and renames it to .mp3. Wake
 * locks and completion notifications work only after init has supplied a context; without one
 * those steps return early and the download still runs.
 */
package com.elnetix.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton obtained through get(); every per-song map below is keyed by Song.key().
 */
public class Downloader {

    /**
     * Both callbacks are delivered through the main-looper handler, never on the download threads.
     */
    public interface Listener {
        void onDownloadChanged(Song song);

        void onDownloadProgress(Song song, int percent, int speedKbs);
    }

    private static final String UA = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/90 Mobile Safari/537.36";
    /**
     * Base notification id; notifyDone adds Math.abs(key hash % 1000), so completion ids fall in
     * 2001..3000 and differ per song unless their hashes collide modulo 1000.
     */
    private static final int NOTIFY_ID = 2001;
    /**
     * Retry count, not attempt count: the loop in download runs attempts 0, 1 and 2, so three
     * tries in total.
     */
    private static final int MAX_RETRY = 2;

    private static Downloader instance;

    public static synchronized Downloader get() {
        if (instance == null) instance = new Downloader();
        return instance;
    }

    /**
     * Stays null until init is called; acquireWake and notifyDone return early while it is null.
     */
    private static Context app;

    public static synchronized void init(Context c) {
        if (c != null) app = c.getApplicationContext();
    }

    /**
     * At most two songs transfer at once; further starts wait in the pool's queue while already
     * counted as running.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Presence of a key means queued or in progress; putIfAbsent in start is the duplicate guard,
     * and the key is removed only in download's finally block.
     */
    private final ConcurrentHashMap<String, Boolean> running = new ConcurrentHashMap<String, Boolean>();
    // File names (artist - title) being written; two keys with the same name would share the .part and .mp3.
    private final ConcurrentHashMap<String, Boolean> writing = new ConcurrentHashMap<String, Boolean>();
    /**
     * Last failure message per key, read by lastError; cleared when a later download of the same
     * key succeeds.
     */
    private final Map<String, String> errors = new ConcurrentHashMap<String, String>();
    // 下载音质与可选直链
    private final Map<String, String> dlQuality = new ConcurrentHashMap<String, String>();
    /**
     * Used only on the first attempt (reResolve false) and removed when the download ends.
     */
    private final Map<String, String> dlDirect = new ConcurrentHashMap<String, String>();

    private volatile Listener listener;
    /**
     * Count of downloads currently holding the wake lock; read and changed only inside the
     * synchronized acquireWake and releaseWake.
     */
    private int active = 0; // 进行中的下载数，用于持有唤醒锁
    private android.os.PowerManager.WakeLock wake;

    private Downloader() {
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public boolean isRunning(Song s) {
        return s != null && running.containsKey(s.key());
    }

    public String lastError(Song s) {
        return s == null ? null : errors.get(s.key());
    }

    /**
     * Counts queued songs as well as transferring ones.
     */
    public int pendingCount() {
        return running.size();
    }

    public void start(Song s) {
        start(s, null, null);
    }

    public void start(Song s, String quality) {
        start(s, quality, null);
    }

    /**
     * 开始下载：解析直链并落盘本地。
     * 同一首歌不会重复启动。
     */
    public void start(Song s, String quality, String directUrl) {
        if (s == null) return;
        // 本地歌曲无需下载，直接拒绝
        if (s.isLocal()) return;
        final String key = s.key();
        // A song without sid fails here without entering running, so nothing is queued or retried
        // and isRunning stays false.
        if (s.sid == null || s.sid.length() == 0) {
            s.downloadState = Song.DL_FAIL;
            errors.put(key, "这首歌没有音源 ID（sid 为空），无法下载");
            notifyChanged(s);
            return;
        }
        // Atomic check-and-mark: a second start for the same key while it is queued or running
        // returns without touching its state or options.
        if (running.putIfAbsent(key, Boolean.TRUE) != null) return;
        // An empty quality removes any entry left by an earlier start, so the new download does
        // not inherit it.
        if (quality != null && quality.length() > 0) dlQuality.put(key, Quality.normalizeAny(quality)); else dlQuality.remove(key);
        if (directUrl != null && directUrl.length() > 0) dlDirect.put(key, directUrl); else dlDirect.remove(key);
        s.downloadState = Song.DL_RUNNING;
        s.downloadProgress = 0;
        s.downloadSpeed = 0;
        // Posts a snapshot of the reset state so the listener sees the running state before the
        // pool picks the task up.
        notifyChanged(s);

        pool.execute(new Runnable() {
            public void run() {
                download(s, key);
            }
        });
    }

    /**
     * Runs on a pool thread; its finally block is what guarantees running is cleared and a final
     * notifyChanged is posted even if tryDownload throws.
     */
    private void download(final Song s, final String key) {
        acquireWake();
        final String quality = dlQuality.get(key);
        String lastError = "未知错误";
        try {
            for (int attempt = 0; attempt <= MAX_RETRY; attempt++) {
                // Waits 1.5 s between attempts; an interrupt is swallowed and the next attempt
                // proceeds anyway.
                if (attempt > 0) { try { Thread.sleep(1500L); } catch (InterruptedException ignored) {} }
                // Later attempts force a fresh resolve and a fresh file, discarding any partial
                // data.
                lastError = tryDownload(s, attempt > 0, quality);
                if (lastError == null) break; // 成功
            }
        } finally {
            // 无论成败都收尾到终态，不遗留下载中状态
            dlQuality.remove(key);
            dlDirect.remove(key);
            if (lastError != null) {
                s.downloadState = Song.DL_FAIL;
                s.downloadProgress = 0;
                s.downloadSpeed = 0;
                errors.put(key, lastError);
            } else {
                errors.remove(key);
            }
            // errors is updated before the key leaves running, so once isRunning turns false
            // lastError already holds the outcome.
            running.remove(key);
            noteFinished();
            releaseWake();
            notifyChanged(s);
        }
    }

    /**
     * With a known total the result is capped at 99, leaving 100 to finishOk: 1,000,000 of
     * 4,000,000 bytes gives 25, and a full 5,000,000 of 5,000,000 still gives 99. With an unknown
     * total (zero or less) each 20,000 bytes counts one percent up to 95, so 1,000,000 bytes gives
     * 50.
     */
    static int progressOf(long downloaded, long total) {
        if (total > 0) return (int) Math.min(99L, downloaded * 100L / total);
        return Math.min(95, (int) (downloaded / 20000L));
    }

    /**
     * Returns null on success and a user-facing message otherwise; every Throwable is caught, so
     * the retry loop in download always gets a value back.
     */
    private String tryDownload(Song s, boolean reResolve, String quality) {
        boolean userPickedQuality = quality != null && quality.length() > 0;
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile raw = null;
        String name = null;
        boolean isStorageError = false;

        try {
            // 优先复用已拿到的直链，跳过重复解析
            String url = null;
            // On the first attempt the stored direct URL wins; the song's own stream URL is tried
            // only when no quality was requested.
            if (!reResolve) {
                String pre = dlDirect.get(s.key());
                if (pre != null && pre.length() > 0) url = SourceApi.downloadable(pre);
                if ((url == null || url.length() == 0) && !userPickedQuality) {
                    url = SourceApi.downloadable(s.streamUrl); // 歌曲自带的直链
                }
            }
            // Retries always end up here, because reResolve skips both stored URLs above.
            if (url == null || url.length() == 0) {
                url = resolveForDownload(s, quality, reResolve);
            }
            if (url == null || url.length() == 0) {
                String reason = SourceApi.lastFailReason();
                DebugLog.error("下载前解析直链失败",
                    new IllegalStateException(s.artist + " - " + s.title + (reason == null ? "" : " · " + reason)));
                return "解析不到直链" + (reason != null && reason.length() > 0 ? "（" + reason + "）" : "（可能无版权/需要 VIP）");
            }

            File dir = DownloadStore.dir();
            if (dir == null) return "拿不到可写的下载目录";
            if (!DownloadStore.canWrite(dir)) return "下载目录不可写：" + dir.getAbsolutePath();

            String base = DownloadStore.safeName(s.artist + " - " + s.title);
            // Names are cut to 80 characters; an empty name gets a timestamp so the .part and .mp3
            // paths are never just an extension.
            if (base.length() > 80) base = base.substring(0, 80);
            if (base.length() == 0) base = "song_" + System.currentTimeMillis();
            // name is assigned only after this guard succeeds, so the finally block releases only
            // a guard this call actually took.
            if (writing.putIfAbsent(base, Boolean.TRUE) != null) return "同名歌曲正在下载，请稍后重试";
            name = base;
            final File finalFile = new File(dir, base + ".mp3");
            final File partFile = new File(dir, base + ".part");

            // 断点续传：文件级续传，仅未指定音质时复用；用户主动选音质一律整首重下。
            // 重试（reResolve）也清零，确保是干净重下。
            long resumeFrom = partFile.exists() ? partFile.length() : 0L;
            // Resume is allowed only on a first attempt with no requested quality; otherwise any
            // leftover .part is removed.
            if (reResolve || userPickedQuality) {
                if (resumeFrom > 0) partFile.delete();
                resumeFrom = 0L;
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
            Tls.enable(conn);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", UA);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Referer", SourceApi.refererFor(url, s.source));
            // Asks for the rest of the file starting at the current .part length.
            if (resumeFrom > 0) conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            conn.connect();

            int code = conn.getResponseCode();

            // 416 with an existing .part is treated as a complete fragment: it is renamed into
            // place and finishOk is called without transferring anything more.
            if (code == 416) {
                // Range 越界：多半是本地 .part 已完整。复用它收尾（不重传整首）。
                if (resumeFrom > 0 && finalFile.exists()) finalFile.delete();
                if (resumeFrom > 0 && partFile.renameTo(finalFile)) {
                    finishOk(s, finalFile);
                    return null;
                }
                return "断点续传失败（HTTP 416）";
            }

            // A 200 reply to a Range request passes this check and is handled below as a full,
            // non-resumed transfer.
            if (code != 200 && code != 206) {
                DebugLog.net(url, "HTTP " + code + " · 直链下载", null);
                return "服务器返回 HTTP " + code + "（常见：403 直链过期/被限，404 无版权）";
            }

            String ctype = conn.getContentType();
            if (ctype != null && ctype.toLowerCase().contains("text/html")) {
                return "服务器返回了网页而不是音频（直链失效或被拦）";
            }

            // True only when the server honoured the range; a 200 reply restarts from byte 0.
            boolean resumed = (code == 206) && resumeFrom > 0;

            // 断点校验：服务器返回的 Content-Range 起点必须等于本地 .part 长度。
            // 不吻合就丢弃本地碎片并返回错误，绝不拼接不同来源的半截。
            if (resumed) {
                long expectStart = resumeFrom;
                // -1 for a missing or unparsable header, which skips the check below.
                long servedStart = parseContentRangeStart(conn.getHeaderField("Content-Range"));
                if (servedStart >= 0 && servedStart != expectStart) {
                    partFile.delete();
                    if (conn != null) conn.disconnect();
                    return "断点校验失败（直链已变化），已清除缓存，请重试";
                }
            }

            // 预期总大小：续传时要加上已下完的碎片，否则进度会从 0% 重新算起
            long clen = conn.getContentLength();
            // Example: with 1,000,000 bytes already on disk and a Content-Length of 3,000,000 for
            // the remainder, total is 4,000,000.
            final long total = resumed ? clen + resumeFrom : clen;
            // The .part must be removed because opening it in "rw" mode does not truncate, so
            // stale bytes past the new end would remain in the file.
            if (!resumed) {
                // 非续传：删旧碎片。删不掉必须中止，否则写进损坏文件。
                if (partFile.exists() && !partFile.delete()) {
                    return "无法删除旧的临时文件：" + partFile.getAbsolutePath();
                }
                resumeFrom = 0;
            }

            try {
                raw = new RandomAccessFile(partFile, "rw");
            } catch (Throwable openError) {
                return "无法写入文件：" + partFile.getAbsolutePath() + "（" + openError.getClass().getSimpleName() + "）";
            }
            // Appends after the bytes already on disk.
            if (resumed) raw.seek(resumeFrom);

            in = conn.getInputStream();
            long downloaded = resumeFrom;
            byte[] buf = new byte[16384];
            int n;
            int lastPct = 0;
            long lastBytesAt = downloaded;
            long lastTimeAt = System.currentTimeMillis();
            boolean firstTick = true;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                raw.write(buf, 0, n);
                downloaded += n;
                // 进度变化时上报，两次上报至少间隔 ~120ms（首次立即上报）
                final long nowAt = System.currentTimeMillis();
                final int pct = progressOf(downloaded, total);
                // Reports only when the percentage changes, at most about every 120 ms; the first
                // change is reported at once with speed 0.
                if (pct != lastPct && (firstTick || (nowAt - lastTimeAt) >= 120)) {
                    final long dt = Math.max(1L, nowAt - lastTimeAt);
                    // KB per second since the last report: 256,000 bytes over 500 ms gives 256000
                    // * 1000 / 500 / 1024 = 500.
                    final int speed = firstTick ? 0 : (int) ((downloaded - lastBytesAt) * 1000L / dt / 1024L);
                    s.downloadProgress = pct;
                    s.downloadSpeed = speed;
                    notifyProgress(s, pct, speed);
                    lastPct = pct;
                    lastBytesAt = downloaded;
                    lastTimeAt = nowAt;
                    firstTick = false;
                }
            }
            raw.close();
            raw = null;
            in.close();
            // The .part is left in place; retries within this download discard it, while a later
            // start without a quality can resume from it. With an unknown total this check is
            // skipped.
            if (downloaded < total && total > 0) {
                return "下载未完成（" + downloaded + "/" + total + "，网络中断，已保留断点）";
            }

            // From here on a thrown exception is reported as a storage error rather than a network
            // error.
            isStorageError = true;
            if (finalFile.exists()) finalFile.delete();
            if (!partFile.renameTo(finalFile)) {
                return "重命名失败（存储异常）：" + partFile.getAbsolutePath();
            }

            finishOk(s, finalFile);
            return null;
        } catch (Throwable e) {
            // Logs the song's stream URL, not the URL actually downloaded.
            DebugLog.net(s.streamUrl == null ? "" : s.streamUrl,
                (isStorageError ? "下载写入存储失败" : "下载网络失败") + " · " + s.artist + " - " + s.title, e);
            return (isStorageError ? "存储错误：" : "网络错误：") + e.getClass().getSimpleName()
                + (e.getMessage() == null ? "" : " " + e.getMessage());
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (raw != null) try { raw.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
            // Frees the file name so another song with the same artist and title can start.
            if (name != null) writing.remove(name);
        }
    }

    /**
     * 下载直链解析，在后台线程中进行：内置源最多等 15s，自定义源最多等 6s，
     * 避免无声无息卡住。
     */
    private String resolveForDownload(final Song s, final String quality, final boolean reResolve) {
        // One-element array carries the result out of the worker thread.
        final String[] box = new String[1];
        final boolean builtin = !SourceApi.isCustom(s.source);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    if (builtin) {
                        // 内置源：先走专用的下载解析
                        try { box[0] = SourceApi.resolveForDownload(s); } catch (Throwable ignored) {}
                        if (box[0] != null && box[0].length() > 0) return;
                    }
                    // 自定义源（或内置解析失败）：走通用解析
                    if (quality != null && quality.length() > 0) box[0] = SourceApi.resolveSongFresh(s, quality);
                    else if (reResolve) box[0] = SourceApi.resolveSongFresh(s);
                    else box[0] = SourceApi.resolveSong(s);
                } catch (Throwable ignored) {}
            }
        }, "dl-resolve");
        t.setDaemon(true);
        t.start();
        // Builtin sources get 15 s, custom ones 6 s; after the timeout the thread is interrupted
        // and whatever box holds at that moment is used, so a later result is ignored.
        try { t.join(builtin ? 15000L : 6000L); } catch (InterruptedException ignored) {}
        if (t.isAlive()) t.interrupt();
        String r = box[0];
        // Loopback URLs are rejected, and the song's own stream URL is tried as the last fallback.
        if (r != null && r.length() > 0 && r.indexOf("127.0.0.1") < 0) return r;
        // 本机地址（127.0.0.1）无法用于下载：退回歌曲自带的直链，仍不可用则返回 null
        String stream = s.streamUrl;
        if (stream != null && stream.length() > 0 && stream.indexOf("127.0.0.1") < 0) return stream;
        return null;
    }

    /** 解析 "Content-Range: bytes 16384-.../123" 的起始偏移；解析不出返回 -1（续传校验用）。 */
    private static long parseContentRangeStart(String cr) {
        // For "bytes 16384-32767/123", sp is the space after "bytes", the text between it and the
        // dash is "16384", and the result is 16384.
        if (cr == null) return -1;
        try {
            int sp = cr.indexOf(' ');
            int dash = cr.indexOf('-', sp + 1);
            if (sp < 0 || dash < 0) return -1;
            return Long.parseLong(cr.substring(sp + 1, dash).trim());
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Called on the worker thread; download's finally block then posts notifyChanged with the
     * DL_DONE values set here. Lyrics are saved on their own thread so completion does not wait
     * for them.
     */
    private void finishOk(final Song s, final File finalFile) {
        s.localPath = finalFile.getAbsolutePath();
        s.downloadState = Song.DL_DONE;
        s.downloadProgress = 100;
        s.downloadSpeed = 0;
        DownloadStore.record(finalFile.getAbsolutePath());
        notifyDone(s);

        // 后台线程保存歌词
        new Thread(new Runnable() {
            public void run() {
                saveLyric(s, finalFile);
            }
        }, "elnetix-lrc").start();
    }

    /**
     * Writes only a non-empty lyric marked trusted next to the audio file; any failure leaves the
     * song without lyrics and is otherwise ignored.
     */
    private void saveLyric(Song s, File finalFile) {
        try {
            Lyrics.Result r = Lyrics.fetchResult(s, s.durationMs);
            // 匹配不可信的结果不落盘，绝不把错歌词永久写进磁盘
            if (r == null || r.raw == null || r.raw.length() == 0 || !r.trusted) return;
            Lyrics.writeLocalLrc(finalFile.getAbsolutePath(), r.raw);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The lock is created only when none is held; because it is not reference counted, one release
     * frees it, so active decides when that release happens. The 10-minute timeout frees it even
     * if release is never reached.
     */
    private synchronized void acquireWake() {
        try {
            active++;
            if (wake != null && wake.isHeld()) return;
            Context c = app;
            if (c == null) return;
            android.os.PowerManager pm = (android.os.PowerManager)
                c.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            wake = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "ElnetixMusic:download");
            wake.setReferenceCounted(false);
            // 防遗失：最多持有 10 分钟，下载结束会主动释放
            wake.acquire(10 * 60 * 1000L);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Releases only when the last active download finishes.
     */
    private synchronized void releaseWake() {
        try {
            active--;
            if (active > 0) return;
            if (wake != null && wake.isHeld()) wake.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Every completion notification uses request code 21 with FLAG_UPDATE_CURRENT, so they all
     * share one PendingIntent that opens MainActivity.
     */
    private void notifyDone(final Song s) {
        try {
            Context c = app;
            if (c == null) return;
            Intent open = new Intent(c, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(c, 21, open,
                PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder n = new Notification.Builder(c);
            n.setSmallIcon(R.drawable.ic_stat_music)
                .setContentTitle("下载完成")
                .setContentText(s.artist + " - " + s.title)
                .setTicker("下载完成：" + s.title)
                .setContentIntent(pi)
                .setAutoCancel(true);
            NotificationManager nm = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(Math.abs(s.key().hashCode() % 1000) + NOTIFY_ID,
                n.getNotification());
        } catch (Throwable ignored) {
        }
    }

    /**
     * The values are captured on the calling thread and written back on the main thread, so the
     * listener sees the state as of this call even if the worker changes the fields before the
     * post runs.
     */
    private void notifyChanged(final Song s) {
        final int state = s.downloadState;
        final int pct = s.downloadProgress;
        final int speed = s.downloadSpeed;
        main.post(new Runnable() {
            public void run() {
                s.downloadState = state;
                s.downloadProgress = pct;
                s.downloadSpeed = speed;
                Listener l = listener;
                if (l != null) l.onDownloadChanged(s);
            }
        });
    }

    /**
     * Progress posts update only the progress and speed fields and leave downloadState alone.
     */
    private void notifyProgress(final Song s, final int pct, final int speed) {
        main.post(new Runnable() {
            public void run() {
                s.downloadProgress = pct;
                s.downloadSpeed = speed;
                Listener l = listener;
                if (l != null) l.onDownloadProgress(s, pct, speed);
            }
        });
    }

    private void noteFinished() {
    }
}
