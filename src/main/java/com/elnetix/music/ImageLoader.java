/*
 * Supplies images to ImageViews and callbacks, keyed by URL plus target size. A request is served
 * from an in-memory LruCache when possible; otherwise it runs on a three-thread pool through
 * obtain, which tries the disk cache first and then downloads. Results reach the UI on the main
 * thread through a Handler, and load compares the view's tag so that results for a view since
 * rebound to another URL are dropped. obtain uses the inflight set so that only one thread at a
 * time loads a given key while the others wait. Original downloaded bytes are kept on external
 * storage, capped at DISK_MAX files.
 */
package com.elnetix.music;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载器：下载为字节后按 {@code inSampleSize} 二次采样解码，
 * 使用内存 LruCache 与磁盘两级缓存。
 */
public class ImageLoader {
    /**
     * Lazily created singleton; get is synchronized so only one instance is ever built.
     */
    private static ImageLoader instance;
    private final LruCache<String, Bitmap> cache;
    /**
     * At most three images load in parallel, and further tasks queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keys that obtain is currently loading. The set also serves as the monitor that waiting
     * threads wait on and finishing threads notify.
     */
    private final Set<String> inflight = Collections.synchronizedSet(new HashSet<String>());

    private ImageLoader() {
        // Budget in KB, matching sizeOf's unit. For example, a 256 MB heap gives 262144 KB / 8 =
        // 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8); // 1/8 堆内存
        cache = new LruCache<String, Bitmap>(maxKb) {
            protected int sizeOf(String key, Bitmap value) {
                // Integer division means a bitmap under 1 KB counts as 0 against the budget.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageLoader get() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    /** 占位图：按 ImageView 的哈希从默认封面中选一张。 */
    private void showPlaceholder(ImageView view) {
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Masking the sign bit keeps the index non-negative, and the same view always gets the
        // same placeholder. DefaultCoverArt.count() must not be zero.
        int idx = (view.hashCode() & 0x7fffffff) % DefaultCoverArt.count();
        view.setImageBitmap(DefaultCoverArt.get().get(idx));
    }

    /**
     * 内存缓存 key 含目标尺寸：同一 URL 在不同尺寸下分别缓存。
     */
    private static String memKey(String url, int reqSizePx) {
        // For example, url "u" at size 200 gives the key "u@200".
        return url + "@" + reqSizePx;
    }

    /**
     * 异步加载。{@code reqSizePx} 为该 ImageView 的目标显示像素边长，
     * 用作二次采样上限。
     * 空 url 或无缓存时先显示占位图，下载完成后替换。
     */
    public void load(final String url, final int reqSizePx, final ImageView view) {
        if (url == null || url.length() == 0) {
            // Clearing the tag makes any pending task for this view discard its result.
            view.setTag(null);
            showPlaceholder(view);
            return;
        }
        final String key = memKey(url, reqSizePx);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setTag(url);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageBitmap(cached);
            return;
        }
        // The tag is set before scheduling so the posted check can tell whether the view was
        // rebound in the meantime.
        view.setTag(url);
        showPlaceholder(view);
        pool.execute(new Runnable() {
            public void run() {
                // Runs on a pool thread; the view is touched only inside the posted Runnable, on
                // the main thread.
                final Bitmap bmp = obtain(url, reqSizePx);
                main.post(new Runnable() {
                    public void run() {
                        // 视图被复用到其他 url 时不再设置
                        if (url.equals(view.getTag()) && bmp != null) {
                            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            view.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called on the main thread after a load, or synchronously on the caller's thread for an empty
     * URL or a cache hit.
     */
    public interface BitmapCallback {
        void onBitmap(Bitmap bmp);
    }

    // 常用显示尺寸（px），按顺序查找内存缓存
    private static final int[] COMMON_SIZES = new int[]{360, 200, 160, 128};

    /**
     * 依次按常用尺寸查内存缓存，未命中则从磁盘缓存解码（不触发下载）。
     */
    public Bitmap getCached(String url) {
        // Only these four sizes are checked, largest first, so an entry cached under any other
        // size is missed. A disk hit is decoded for 360 on the caller's thread and is not put into
        // the memory cache. Unlike the two-argument getCached, this one does not check isRecycled.
        if (url == null || url.length() == 0) return null;
        for (int i = 0; i < COMMON_SIZES.length; i++) {
            Bitmap b = cache.get(memKey(url, COMMON_SIZES[i]));
            if (b != null) return b;
        }
        return fromDisk(url, 360);
    }

    /**
     * 异步加载 Bitmap，在主线程回调；空 url 回调 null。
     */
    public void loadBitmap(final String url, final int reqSizePx, final BitmapCallback cb) {
        // An empty URL answers null at once, on the caller's thread.
        if (url == null || url.length() == 0) {
            cb.onBitmap(null);
            return;
        }
        final String key = memKey(url, reqSizePx);
        Bitmap bmp = cache.get(key);
        if (bmp != null) {
            cb.onBitmap(bmp);
            return;
        }
        pool.execute(new Runnable() {
            public void run() {
                // obtain returns null on any failure, and cb then receives null.
                final Bitmap b = obtain(url, reqSizePx);
                main.post(new Runnable() {
                    public void run() {
                        cb.onBitmap(b);
                    }
                });
            }
        });
    }

    /**
     * 同步取内存缓存（不触发下载/解码）。
     * 需与 {@link #obtain} 一致：缓存为带 reqSize 后缀的 key，且不得返回已 recycle 的 Bitmap。
     */
    public Bitmap getCached(String url, int reqSizePx) {
        // A recycled bitmap still held in the cache is reported as a miss.
        if (url == null || url.length() == 0 || reqSizePx <= 0) return null;
        Bitmap b = cache.get(memKey(url, reqSizePx));
        if (b != null && b.isRecycled()) return null;
        return b;
    }

    /**
     * 后台预加载到缓存，不回调 UI。
     */
    public void prefetch(final String url, final int reqSizePx) {
        // Does nothing if this exact size is already cached; the loaded result stays in the cache
        // for later load or getCached calls.
        if (url == null || url.length() == 0 || reqSizePx <= 0) return;
        if (cache.get(memKey(url, reqSizePx)) != null) return;
        pool.execute(new Runnable() {
            public void run() {
                obtain(url, reqSizePx);
            }
        });
    }

    /**
     * 二次采样到目标边长解码；命中 LruCache 直接返回。
     * 并发场景：同 key 仅一线程下载，其余等待后从 cache 取结果。
     */
    private Bitmap obtain(String url, int reqSizePx) {
        // The cache is checked both before and after waiting, so a thread that waited finds the
        // bitmap another thread just stored.
        if (url == null || url.length() == 0) return null;
        String key = memKey(url, reqSizePx);
        Bitmap bmp = cache.get(key);
        if (bmp != null && !bmp.isRecycled()) return bmp;
        boolean added;
        // 同 key 正在加载时最多等待 12s
        synchronized (inflight) {
            // Waits in slices of at most 200 ms, up to 12 s in total, and the finishing thread's
            // notifyAll wakes waiters early. After a timeout or an interrupt, the thread goes on
            // to load the image itself.
            long deadline = System.currentTimeMillis() + 12000L;
            while (inflight.contains(key)) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) break;
                try {
                    inflight.wait(Math.min(wait, 200L));
                } catch (InterruptedException e) {
                    break;
                }
            }
            bmp = cache.get(key);
            if (bmp != null && !bmp.isRecycled()) return bmp;
            // If the key is still in flight after a timeout, add returns false. This thread then
            // loads anyway but does not own the key, so its finally block must not remove the
            // other thread's entry.
            added = inflight.add(key);
        }
        try {
            bmp = fromDisk(url, reqSizePx);
            if (bmp == null) bmp = download(url, reqSizePx);
            // Only non-null results are cached, so a failed load is retried on the next request.
            if (bmp != null) cache.put(key, bmp);
            return bmp;
        } finally {
            if (added) {
                synchronized (inflight) {
                    inflight.remove(key);
                    inflight.notifyAll();
                }
            }
        }
    }

    /** 图片磁盘缓存目录：SD/ElnetixMusic/cache。 */
    private static File diskDir() {
        // The mkdirs result is ignored; if the directory cannot be created, later file operations
        // fail inside their callers' catch blocks.
        File root = new File(Environment.getExternalStorageDirectory(), "ElnetixMusic");
        File d = new File(root, "cache");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Counts files in the directory, not bytes.
     */
    private static final int DISK_MAX = 60; // 磁盘最多缓存的封面文件数

    /** 缓存文件名用 URL 哈希，确保合法且同 URL 稳定。 */
    private static File diskFile(String url) {
        try {
            // The name depends only on the URL, not the size, so one original file serves every
            // reqSizePx.
            String name = Integer.toHexString(url.hashCode()) + ".img";
            return new File(diskDir(), name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 从磁盘缓存读取并按需二次采样；失败返回 null。 */
    private Bitmap fromDisk(String url, int reqSizePx) {
        try {
            File f = diskFile(url);
            // An empty file is treated as a miss.
            if (f == null || !f.exists() || f.length() == 0) return null;
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), probe);
            if (probe.outWidth <= 0 || probe.outHeight <= 0) return null;
            int w = probe.outWidth;
            int h = probe.outHeight;
            int maxSide = Math.max(w, h);
            int target = Math.max(1, reqSizePx);
            int sample = 1;
            while (maxSide / sample > target * 2) sample *= 2;
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inSampleSize = sample;
            // RGB_565 drops alpha and uses 2 bytes per pixel.
            op.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), op);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 网络取图成功后按 URL 将原图字节写入磁盘缓存。 */
    private void toDisk(String url, byte[] data) {
        File f = null;
        File tmp = null;
        FileOutputStream fo = null;
        boolean ok = false;
        try {
            f = diskFile(url);
            // An existing file is never overwritten, so the first successful download for a URL is
            // the one kept.
            if (f == null || f.exists()) return; // 已有则不覆盖
            // Written under a name of this thread's own and renamed when whole, so another thread's
            // fromDisk never reads a partly written file.
            tmp = new File(f.getPath() + "." + Thread.currentThread().getId() + ".tmp");
            fo = new FileOutputStream(tmp);
            fo.write(data);
            fo.flush();
            fo.close();
            ok = tmp.renameTo(f);
            // Trimming runs only after a new file is written.
            trimDisk();
        } catch (Throwable t) {
            // 磁盘写失败不影响主流程
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (Throwable ignored) {
                }
            }
            // A temporary file that was not renamed is deleted.
            if (!ok && tmp != null) {
                try {
                    tmp.delete();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** 磁盘缓存超过上限时，按修改时间淘汰最旧的封面文件。 */
    private void trimDisk() {
        try {
            File d = diskDir();
            File[] fs = d.listFiles();
            if (fs == null || fs.length <= DISK_MAX) return;
            // Sorts oldest lastModified first. Reads do not touch files, so eviction follows write
            // time, not use.
            Arrays.sort(fs, new Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.valueOf(a.lastModified())
                            .compareTo(Long.valueOf(b.lastModified()));
                }
            });
            // Any file in the directory counts toward the limit and may be removed, not only .img
            // files.
            int remove = fs.length - DISK_MAX;
            for (int i = 0; i < remove; i++) fs[i].delete();
        } catch (Throwable ignored) {
        }
    }

    /** 下载后二次采样：先解码尺寸算出目标采样率，再按采样率解码。 */
    private Bitmap download(String url, int reqSizePx) {
        try {
            // A 10 s timeout applies to both connect and read.
            byte[] bytes = HttpUtils.getBytes(url, 10000);
            if (bytes == null || bytes.length == 0) return null;
            // 第一遍只看尺寸
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
            int srcW = probe.outWidth;
            int srcH = probe.outHeight;
            int sample = 1;
            int maxSide = Math.max(srcW, srcH);
            int target = Math.max(1, reqSizePx);
            while (maxSide / sample > target * 2) sample *= 2;
            // 第二遍按 sample 解码；RGB_565 比 ARGB_8888 省一半内存
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inSampleSize = sample;
            op.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, op);
            // Bytes are stored only after a successful decode, so undecodable data never reaches
            // disk. The full original bytes are saved, not the sampled bitmap.
            if (bmp != null) toDisk(url, bytes);
            return bmp;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
