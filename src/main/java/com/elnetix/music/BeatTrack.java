/*
 * Decodes an audio file on a background thread into a compact series of quantized 32-band spectrum
 * frames, caches them on disk, and returns interpolated band values for a playback time. acquire
 * hands out one static current instance per key. init must run first, otherwise stream files and
 * the .mbt cache are disabled. openSink and Sink store incoming bytes in a per-key stream file,
 * starting at the offset in a Range header. ensureCoverage, called with the play position, decides
 * whether to start, retry or redo the analysis as the audio file grows. Worker threads compare a
 * captured generation with the field to abandon stale runs, and publish results by swapping the
 * volatile Snapshot that render, coverageMs and hasData read without locking.
 */
package com.elnetix.music;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 节奏包络/频谱包络层。
 * 用 MediaExtractor+MediaCodec 解码音频文件，每 512 个单声道样本做一次频谱分析，
 * 经 stride 合并后把 32 个频带量化成 byte[] 帧序列，供播放时按时间插值取用。
 *
 * <b>缓存策略</b>：
 * <ul>
 *   <li>同一 key 已分析过 → 直接读 cacheDir/beat 下的 .mbt 缓存。</li>
 *   <li>流数据经 {@link Sink} 写到 cacheDir/beat/stream_&lt;key&gt;.audio。</li>
 *   <li>已知时长时按 stride = ceil(时长 × 采样率 / 512 / MAX_FRAMES) 预选，上限 MAX_STRIDE。</li>
 *   <li>覆盖不足播放位置+3s 且文件净增 ≥256KB、≤2 次、距上次 ≥8s 才重新分析。</li>
 *   <li>每跑完即把 frames + hop 写盘，下次直接命中。</li>
 *   <li>流缓存只留最新 3 个音频文件，节拍 mbt 只留最新 12 个。</li>
 * </ul>
 *
 * <b>线程模型</b>：
 * <ul>
 *   <li>调用线程：ensureCoverage 只做判断并触发分析，立刻返回。</li>
 *   <li>分析线程：MediaExtractor + MediaCodec + StrideMerge 边读边算，
 *       循环中检查 generation，过期立刻退出。</li>
 * </ul>
 */
public final class BeatTrack implements SpectrumData.BeatSource {

    private static final String TAG = "BeatTrack";
    private static final int BANDS = 32;
    private static final int MAX_FRAMES = 32000;     /* 32 字节 × 32000 帧 ≈ 1MB 上限 */
    /**
     * Maximum restarts after a failed analysis. ensureCoverage counts them in retryCount, which is
     * never reset, so an instance stops retrying after three.
     */
    private static final int MAX_RETRY = 3;
    /**
     * How long the worker thread polls for the audio file to reach 4096 bytes before it marks the
     * track failed.
     */
    private static final long WAIT_FILE_MS = 8000L;
    /** 缓存文件版本号。 */
    private static final int FORMAT_VERSION = 2;
    /** 流缓存文件的写入上限，超过即停止写入。 */
    private static final int MAX_STREAM_BYTES = 24 * 1024 * 1024;
    /** 补分析：文件至少净增这些字节才值得重算节拍。 */
    private static final long REFRESH_GROW_BYTES = 256 * 1024L;
    /**
     * Minimum gap since the last analysis start before a refresh or a failure retry may begin;
     * both compare against lastAnalyzeMs.
     */
    private static final long REFRESH_MIN_MS = 8_000L;
    /**
     * Cap on growth-driven reanalyses per instance, counted in refreshCount.
     */
    private static final int MAX_REFRESH = 2;
    /** stride 上限。 */
    private static final int MAX_STRIDE = 8;
    /** 除当前文件外最多保留 KEEP_STREAM_FILES - 1 个旧的 stream_*.audio。 */
    private static final int KEEP_STREAM_FILES = 3;
    /**
     * Number of .mbt files kept, including the one just written; trimBeatCache deletes the older
     * ones.
     */
    private static final int KEEP_BEAT_FILES = 12;
    private static final int MAGIC = 0x4D425431;     /* "MBT1" */

    /**
     * The single live track. acquire replaces it and cancels the previous one, so results for an
     * old key are abandoned.
     */
    private static BeatTrack current;
    /**
     * Cache directory set by init. While it is null, no stream files or .mbt caches are used.
     */
    private static File dir;

    /**
     * Creates cacheDir/beat. Any failure leaves dir unchanged, which disables caching rather than
     * throwing.
     */
    public static synchronized void init(Context ctx) {
        if (ctx == null) return;
        try {
            File d = new File(ctx.getCacheDir(), "beat");
            if (!d.exists()) d.mkdirs();
            dir = d;
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the shared track for key. For the same key it updates audioPath, and clears
     * done/failed only when no frames exist yet, so a finished result is kept; kickAnalyze then
     * starts work only if its own guards allow. For a new key the old track is cancelled and the
     * new one tries the disk cache before analysing.
     */
    public static synchronized BeatTrack acquire(String key, String audioPath) {
        if (current != null && current.key.equals(key)) {
            if (audioPath != null && !audioPath.equals(current.audioPath)) {
                current.audioPath = audioPath;
                if (!current.hasData()) { current.done = false; current.failed = false; }
            }
            current.kickAnalyze();
            return current;
        }
        if (current != null) { current.cancel(); }
        BeatTrack b = new BeatTrack(key, audioPath);
        current = b;
        // A cache hit sets done, so no thread is started.
        if (!b.loadCache()) b.kickAnalyze();
        return b;
    }

    /**
     * Bumping generation makes a running worker drop its result. The empty snapshot makes render
     * return false for any caller still holding the old reference.
     */
    public static synchronized void release() {
        if (current != null) { current.cancel(); current.snap = EMPTY; }
        current = null;
    }

    /**
     * Ignores everything from the first '?', so keys that differ only in their query string share
     * one file. A key that is empty before '?' yields null.
     */
    public static File streamFile(String key) {
        if (dir == null || key == null) return null;
        int q = key.indexOf('?');
        String k = q >= 0 ? key.substring(0, q) : key;
        if (k.length() == 0) return null;
        return new File(dir, "stream_" + safe(k) + ".audio");
    }

    /**
     * Offset 0 trims old stream files and truncates this one. A positive offset continues an
     * existing file, and returns null if there is no file to append to. Any IO error also yields
     * null, so callers must handle null.
     */
    public static Sink openSink(String audioKey, String rangeHeader) {
        if (dir == null) return null;
        File f = streamFile(audioKey);
        if (f == null) return null;
        long start = parseRangeStart(rangeHeader);
        try {
            if (start > 0 && !f.exists()) return null;
            if (start == 0) trimStreamCache(f);
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            if (start == 0) raf.setLength(0);
            raf.seek(start);
            return new Sink(raf);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Parses the number after '='. Example: "bytes=100-" gives 100. In "bytes=-500" the dash
     * follows '=' directly, so "-500" is parsed and clamped to 0. A missing header, a missing '='
     * or unparsable text also gives 0.
     */
    private static long parseRangeStart(String rangeHeader) {
        if (rangeHeader == null) return 0;
        try {
            int eq = rangeHeader.indexOf('=');
            if (eq < 0) return 0;
            int dash = rangeHeader.indexOf('-', eq + 1);
            String s = (dash > eq + 1) ? rangeHeader.substring(eq + 1, dash)
                    : rangeHeader.substring(eq + 1);
            s = s.trim();
            if (s.length() == 0) return 0;
            long v = Long.parseLong(s);
            return v < 0 ? 0 : v;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Keeps keep plus at most KEEP_STREAM_FILES - 1 other stream files and deletes the oldest by
     * modification time. Example: with five others, del = 5 - 2 = 3, which leaves the two newest
     * plus keep.
     */
    private static void trimStreamCache(File keep) {
        try {
            File[] all = dir.listFiles();
            if (all == null) return;
            List<File> list = new ArrayList<>();
            for (File f : all) {
                if (f.getName().startsWith("stream_") && f.getName().endsWith(".audio")
                        && !f.equals(keep)) list.add(f);
            }
            if (list.size() < KEEP_STREAM_FILES) return;
            Collections.sort(list, new Comparator<File>() {
                public int compare(File a, File b) {
                    long da = a.lastModified() - b.lastModified();
                    return da > 0 ? 1 : da < 0 ? -1 : 0;
                }
            });
            int del = list.size() - (KEEP_STREAM_FILES - 1);
            for (int i = 0; i < del; i++) list.get(i).delete();
        } catch (Throwable ignored) {}
    }

    /**
     * Applies the same oldest-first pruning to .mbt files. With 12 others, 12 - 11 = 1 file is
     * deleted, leaving 11 plus keep. Temporary .mbt.tmp files don't match the suffix and are left
     * alone.
     */
    private static void trimBeatCache(File keep) {
        try {
            if (dir == null) return;
            File[] all = dir.listFiles();
            if (all == null) return;
            List<File> list = new ArrayList<>();
            for (File f : all) {
                if (f.getName().endsWith(".mbt") && !f.equals(keep)) list.add(f);
            }
            if (list.size() < KEEP_BEAT_FILES) return;
            Collections.sort(list, new Comparator<File>() {
                public int compare(File a, File b) {
                    long da = a.lastModified() - b.lastModified();
                    return da > 0 ? 1 : da < 0 ? -1 : 0;
                }
            });
            int del = list.size() - (KEEP_BEAT_FILES - 1);
            for (int i = 0; i < del; i++) list.get(i).delete();
        } catch (Throwable ignored) {}
    }

    /**
     * Builds a filename fragment of at most 64 characters, replacing each character other than a
     * letter, digit, '_', '-' or '.' with '_'. Distinct keys can produce the same text.
     */
    private static String safe(String s) {
        StringBuilder sb = new StringBuilder();
        int n = Math.min(s.length(), 64);
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.') sb.append(c);
            else sb.append('_');
        }
        return sb.toString();
    }

    /* ---- 状态 ---- */
    private final String key;
    private volatile String audioPath;
    /**
     * Incremented to invalidate a running worker. Each thread captures the value at start, then
     * stops or discards its result once the two differ.
     */
    private volatile int generation;
    /**
     * True from kickAnalyze until the current generation's thread ends, which blocks a second
     * start.
     */
    private volatile boolean analyzing;
    /**
     * Set when analyze begins, not when it ends. It drives the 3s start throttle and the 8s
     * refresh and retry gap.
     */
    private volatile long lastAnalyzeMs;
    /**
     * File length when the last analysis began, or the length stored in a loaded cache. Growth is
     * measured from here.
     */
    private volatile long bytesAtStart;
    private volatile int refreshCount;
    private volatile boolean failed;
    /**
     * Set once frames are published. It stops kickAnalyze until refresh or acquire clears it.
     */
    private volatile boolean done;
    private volatile int retryCount;
    /**
     * Immutable result swapped in whole, so readers see one consistent set of data, frames, rate
     * and hop without locking.
     */
    private volatile Snapshot snap = EMPTY;

    private BeatTrack(String key, String audioPath) {
        this.key = key;
        this.audioPath = audioPath;
        File cf = dir;
        // The name depends on dir at construction, so an instance created before init never
        // caches. Appending the key's hash in hex separates keys whose safe() forms collide.
        this.cacheFile = (cf == null) ? null : new File(cf, safe(key) + "_" + Integer.toHexString(key.hashCode()) + ".mbt");
    }

    private final File cacheFile;

    /* ---- SpectrumData.BeatSource ---- */

    @Override public boolean hasData() {
        // Reads snap once, so both checks use the same snapshot.
        Snapshot s = snap;
        return s.frames > 0 && s.data != null;
    }

    /** 已分析实际覆盖毫秒数 = frames*hop/sampleRate*1000，其中 hop = 512*stride。 */
    @Override public double coverageMs() {
        Snapshot s = snap;
        // Example: 1000 frames with hop 1024 at 44100 Hz gives 1024000 × 1000 / 44100 ≈ 23220 ms.
        // Math.max guards against a zero rate.
        return (double) s.frames * s.hop * 1000.0 / Math.max(1, s.sampleRate);
    }

    public boolean isAnalyzing() { return analyzing; }
    public boolean isFailed()    { return failed; }

    @Override public String statusText() {
        Snapshot s = snap;
        if (s.frames > 0) return "节奏包络 " + (int) (coverageMs() / 1000) + "s";
        return analyzing ? "节奏分析中" : (failed ? "音频不可解析" : "等待音频");
    }

    /** 按时间在相邻两帧间插值填充频带；没有可用帧时返回 false。 */
    @Override public boolean render(float[] out, double tMs) {
        Snapshot s = snap;
        byte[] data = s.data;
        int frames = s.frames;
        if (data == null || frames <= 0) return false;
        // Gives a fractional frame index. Example: 1000 ms at 44100 Hz with hop 1024 gives 43.07,
        // so frame 43 blends 7% toward frame 44.
        double pos = tMs * s.sampleRate / (s.hop * 1000.0);
        if (pos < 0) pos = 0;
        int fi = (int) pos;
        // A time past the last analysed frame returns false, so the caller gets no bands until
        // coverage catches up.
        if (fi >= frames) return false;
        int fi2 = fi + 1;
        float frac = (float) (pos - fi);
        int n = Math.min(out.length, BANDS);
        int o0 = fi * BANDS, o1 = fi2 * BANDS;
        // Guards against a data array shorter than frames × BANDS.
        if (o0 + n > data.length) return false;
        for (int i = 0; i < n; i++) {
            float v0 = SpectrumDsp.unquantize(data[o0 + i]);
            // The last frame has no successor, so its value is held flat instead of interpolated.
            float v1 = (fi2 < frames && o1 + i < data.length) ? SpectrumDsp.unquantize(data[o1 + i]) : v0;
            out[i] = v0 + (v1 - v0) * frac;
        }
        return true;
    }

    /** 续传/重算阈值：
     *  - 失败后音频文件可用时，最多重试 MAX_RETRY 次，两次间隔 ≥8s。
     *  - 仅当 coverage < 播放位置+3s、文件净增 ≥REFRESH_GROW_BYTES、重算 ≤2 次、
     *    距上次分析 ≥8s 才重新分析；尚无数据时直接发起分析。 */
    @Override public void ensureCoverage(double posMs) {
        // A failed track can only retry: the file must exist with at least 4096 bytes, fewer than
        // MAX_RETRY retries must be used, and more than 8s must have passed since the last start.
        // Nothing else runs while failed is set.
        if (failed) {
            if (audioPath != null) {
                File f = new File(audioPath);
                if (f.exists() && f.length() >= 4096 && retryCount < MAX_RETRY &&
                        System.currentTimeMillis() - lastAnalyzeMs > REFRESH_MIN_MS) {
                    retryCount++;
                    failed = false; done = false; kickAnalyze();
                }
            }
            return;
        }
        // With no usable file yet, kickAnalyze is attempted; its own guards decide whether a
        // thread starts.
        if (audioPath == null) { kickAnalyze(); return; }
        File f = new File(audioPath);
        if (!f.exists() || f.length() < 4096) { kickAnalyze(); return; }
        long fileBytes = f.length();
        // Behind means the play position plus 3s passes the analysed coverage. Example: at 60000
        // ms with 61000 ms covered, 63000 > 61000, so the track is behind.
        boolean behind = posMs + 3000 > coverageMs();
        // Compares against bytesAtStart, so a reanalysis needs more than 256KB of new data since
        // that analysis began.
        boolean grew = fileBytes > bytesAtStart + REFRESH_GROW_BYTES;
        long nowMs = System.currentTimeMillis();
        if (behind && grew && !analyzing && refreshCount < MAX_REFRESH &&
                nowMs - lastAnalyzeMs > REFRESH_MIN_MS) {
            refresh();
        } else if (!done && !analyzing && snap.frames == 0) {
            kickAnalyze();
        }
    }

    /* ---- 内部 ---- */

    private synchronized void cancel() { generation++; analyzing = false; }
    /**
     * Starts a full reanalysis of the grown file. done must be cleared because kickAnalyze refuses
     * finished tracks. The old snapshot stays visible until the new one replaces it.
     */
    private synchronized void refresh() {
        if (analyzing) return;
        generation++;
        refreshCount++;
        done = false;
        kickAnalyze();
    }

    /**
     * Starts at most one worker. The 3s throttle since the last analysis start stops rapid
     * restarts from repeated ensureCoverage or acquire calls.
     */
    private synchronized void kickAnalyze() {
        if (failed || analyzing || done || audioPath == null) return;
        if (lastAnalyzeMs > 0 && System.currentTimeMillis() - lastAnalyzeMs < 3000) return;
        int gen = generation;
        analyzing = true;
        Thread th = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    File f = new File(audioPath);
                    long deadline = System.currentTimeMillis() + WAIT_FILE_MS;
                    // Polls every 250 ms for up to WAIT_FILE_MS until the file has at least 4096
                    // bytes, and stops early if cancelled.
                    while (gen == generation && !done && !(f.exists() && f.length() >= 4096)) {
                        if (System.currentTimeMillis() > deadline) break;
                        try { Thread.sleep(250); } catch (InterruptedException e) { break; }
                    }
                    if (gen != generation) return;
                    // A file still too small after the wait counts as a failure, which later
                    // ensureCoverage calls may retry.
                    if (!f.exists() || f.length() < 4096) { failed = true; return; }
                    analyze(f, gen);
                } catch (Throwable t) {
                    Log.w(TAG, "analyze thread: " + t);
                    failed = true;
                } finally {
                    // Only the current generation clears analyzing, so a cancelled thread that
                    // finishes late doesn't clear the flag of a newer run.
                    if (gen == generation) analyzing = false;
                }
            }
        }, "beat-track");
        // A daemon thread never keeps the process alive, and minimum priority yields to other
        // work.
        th.setDaemon(true);
        try { th.setPriority(Thread.MIN_PRIORITY); } catch (Throwable ignored) {}
        th.start();
    }

    private void analyze(File f, int gen) {
        // Recorded before decoding, so the throttle and growth checks refer to the start of this
        // pass.
        lastAnalyzeMs = System.currentTimeMillis();
        bytesAtStart = f.length();
        int maxBytes = MAX_FRAMES * BANDS;
        // Sized up front for the MAX_FRAMES cap. The snapshot keeps this whole array even when
        // fewer frames are filled.
        byte[] buf = new byte[maxBytes];
        int written = 0;
        MediaExtractor ex = null;
        MediaCodec codec = null;
        try {
            ex = new MediaExtractor();
            ex.setDataSource(f.getAbsolutePath());
            int trackIdx = -1;
            String mime = null;
            int sr = 44100, ch = 1;
            /* 选第一个音轨。 */
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat format = ex.getTrackFormat(i);
                String m = format.getString(MediaFormat.KEY_MIME);
                // Takes the first track whose MIME type starts with audio/. Rate and channels
                // default to 44100 Hz mono when the format omits them.
                if (m != null && m.startsWith("audio/")) { trackIdx = i; mime = m;
                    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sr = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) ch = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    break; }
            }
            if (trackIdx < 0 || mime == null) { failed = true; return; }
            if (ch < 1) ch = 1;
            if (sr <= 0) sr = 44100;
            /* 估算本流总时长，算出让 frames 落在 MAX_FRAMES 内所需的最小 stride。 */
            long durUs = 0;
            int strideEst = 1;
            ex.selectTrack(trackIdx);
            try {
                MediaFormat format = ex.getTrackFormat(trackIdx);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durUs = format.getLong(MediaFormat.KEY_DURATION);
                    /* stride = ceil(总 mono 样本 / 512 / MAX_FRAMES)，5.12E8 = 512 × 1e6 */
                    strideEst = (int) Math.ceil((double) durUs * sr / 5.12E8 / MAX_FRAMES);
                }
            } catch (Throwable ignored) {}
            // Example: a 600 s track at 44100 Hz gives 600e6 × 44100 / 5.12e8 / 32000 ≈ 1.61, so
            // stride is 2. Without a duration the stride stays 1. Because of the MAX_STRIDE clamp,
            // a very long track can hit MAX_FRAMES before its end.
            int stride = strideEst;
            if (stride < 1) stride = 1;
            if (stride > MAX_STRIDE) stride = MAX_STRIDE;
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(ex.getTrackFormat(trackIdx), null, null, 0);
            codec.start();
            // These are the buffer-array APIs, so the output array must be fetched again on
            // INFO_OUTPUT_BUFFERS_CHANGED below.
            ByteBuffer[] input = codec.getInputBuffers();
            ByteBuffer[] output = codec.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            SpectrumDsp.Analyzer an = new SpectrumDsp.Analyzer();
            final int hop = SpectrumDsp.HOP;
            float[] mags = new float[BANDS];
            // cur holds two blocks. Each new block of hop mono samples shifts in behind the
            // previous one, so every analysis sees 2 × hop samples overlapping the last window by
            // half.
            short[] cur = new short[hop * 2];
            short[] tmp = new short[hop];
            // Counts the mono samples gathered in tmp toward the next block.
            int tIdx = 0;
            SpectrumDsp.StrideMerge merge = new SpectrumDsp.StrideMerge(stride);
            float[] merged = new float[BANDS];
            boolean inputEos = false;
            boolean sawEos = false;
            /* 绝对时限，避免死循环。 */
            long absDeadline = System.currentTimeMillis()
                    + Math.min(90_000L, (long) stride * 8000L + 20000L);
            // The loop stops on cancellation, end of stream, a full buffer, or the deadline of
            // min(90 s, stride × 8 s + 20 s): 28 s for stride 1, 84 s for stride 8. On a timeout
            // the frames made so far are still published.
            while (gen == generation && !sawEos && written / BANDS < MAX_FRAMES
                    && System.currentTimeMillis() < absDeadline) {
                if (!inputEos) {
                    // 10 ms timeouts on both queues keep the loop checking generation and the
                    // deadline.
                    int ii = codec.dequeueInputBuffer(10_000);
                    if (ii >= 0) {
                        ByteBuffer b = input[ii];
                        ((Buffer) b).clear();
                        int sz = ex.readSampleData(b, 0);
                        // A negative size means the extractor has no more data. An empty buffer
                        // with the end-of-stream flag tells the codec to drain.
                        if (sz < 0) {
                            codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEos = true;
                        } else {
                            long pts = ex.getSampleTime();
                            codec.queueInputBuffer(ii, 0, sz, pts, 0);
                            ex.advance();
                        }
                    }
                }
                int oi = codec.dequeueOutputBuffer(info, 10_000);
                if (oi >= 0) {
                    // The end flag can arrive on a buffer that still holds samples, so those
                    // samples are processed before the loop ends.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawEos = true;
                    if (info.size > 0 && gen == generation) {
                        ByteBuffer pcm = output[oi];
                        ((Buffer) pcm).position(info.offset);
                        ((Buffer) pcm).limit(info.offset + info.size);
                        // Treats the output as 16-bit little-endian interleaved PCM. Each sample
                        // frame is read one channel at a time and the channels are averaged to
                        // mono.
                        int bytesPerFrame = 2 * ch;
                        int frames = info.size / bytesPerFrame;
                        for (int fi = 0; fi < frames && written / BANDS < MAX_FRAMES; fi++) {
                            int acc = 0;
                            for (int c = 0; c < ch && pcm.remaining() >= 2; c++) {
                                short s = (short) ((pcm.get() & 0xff) | ((pcm.get() & 0xff) << 8));
                                acc += s;
                            }
                            tmp[tIdx++] = (short) (acc / ch);
                            if (tIdx == hop) {
                                /* 做一次频谱分析，再交给 stride 合并 */
                                System.arraycopy(cur, hop, cur, 0, hop);
                                System.arraycopy(tmp, 0, cur, hop, hop);
                                an.push(cur, 0, mags);
                                // A frame is written only when the merge reports a combined result
                                // in merged, so roughly one frame per stride blocks.
                                if (merge.push(mags, merged)) {
                                    if (written / BANDS < MAX_FRAMES) {
                                        SpectrumDsp.quantize(merged, buf, written);
                                        written += BANDS;
                                    }
                                }
                                tIdx = 0;
                            }
                        }
                    }
                    // Released on every path so the codec can reuse the buffer; a failure here is
                    // ignored.
                    try { codec.releaseOutputBuffer(oi, false); } catch (Throwable ignored) {}
                } else if (oi == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    output = codec.getOutputBuffers();
                } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Updates the rate used to convert frames to time and the channel count used
                    // to split later samples.
                    MediaFormat of = codec.getOutputFormat();
                    if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sr = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        ch = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        if (ch < 1) ch = 1;
                    }
                }
            }
            // A cancelled or superseded run publishes nothing and writes no cache.
            if (gen != generation) return;
            /* flush 末尾不足一段的累积分到最后一帧 */
            if (merge.flush(merged) && written / BANDS < MAX_FRAMES) {
                SpectrumDsp.quantize(merged, buf, written);
                written += BANDS;
            }
            int framesOut = written / BANDS;
            if (framesOut > 0) {
                /* hop = 512 * stride: 表示每帧覆盖多少解码样本，
                 * render/coverageMs 用 frames*hop/sampleRate(ms) 换算覆盖时长。 */
                snap = new Snapshot(buf, framesOut, sr, hop * stride);
                // The snapshot is published before done is set and before the disk cache is
                // written.
                done = true;
                writeCache(buf, framesOut, sr, hop * stride);
                Log.i(TAG, "beat track ready, frames=" + framesOut +
                        " sr=" + sr + " stride=" + stride +
                        " cover=" + (int) (coverageMs() / 1000) + "s key=" + key);
            }
        } catch (Throwable t) {
            Log.w(TAG, "decode failed: " + t);
            // Any decode error marks the track failed; ensureCoverage may retry it later.
            failed = true;
        } finally {
            // Codec and extractor are released on every exit path, including the early returns
            // above.
            if (codec != null) {
                try { codec.stop(); } catch (Throwable ignored) {}
                try { codec.release(); } catch (Throwable ignored) {}
            }
            if (ex != null) try { ex.release(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Reads magic, version, rate, hop, frame count, band count and file size, then frames × BANDS
     * bytes. A mismatch, an out-of-range count or a short file (readFully throws) returns false,
     * so acquire analyses afresh.
     */
    private boolean loadCache() {
        if (cacheFile == null || !cacheFile.exists()) return false;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(cacheFile));
            int magic = in.readInt();
            if (magic != MAGIC) return false;
            int version = in.readInt();
            if (version != FORMAT_VERSION) return false;
            int sr = in.readInt();
            int hop = in.readInt();
            int frames = in.readInt();
            int bands = in.readInt();
            long sizeAtCache = in.readLong();
            if (bands != BANDS || frames <= 0 || frames > MAX_FRAMES || sr <= 0) return false;
            byte[] data = new byte[frames * BANDS];
            in.readFully(data);
            // A non-positive stored hop falls back to 512.
            int h = hop > 0 ? hop : 512;
            snap = new Snapshot(data, frames, sr, h);
            done = true;
            // Restores the file size from when the cached frames were analysed, so growth checks
            // measure from there.
            bytesAtStart = sizeAtCache;
            return true;
        } catch (Throwable t) { return false; }
        finally { if (in != null) try { in.close(); } catch (Throwable ignored) {} }
    }

    /**
     * Writes the same layout to a .tmp file and renames it over the cache, so the .mbt name only
     * goes to a completely written file. On success older .mbt files are pruned; if the rename
     * fails, the temp file is deleted.
     */
    private void writeCache(byte[] data, int frames, int sr, int hop) {
        if (cacheFile == null || dir == null) return;
        File tmp = new File(dir, cacheFile.getName() + ".tmp");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(tmp));
            out.writeInt(MAGIC);
            out.writeInt(FORMAT_VERSION);
            out.writeInt(sr); out.writeInt(hop); out.writeInt(frames);
            out.writeInt(BANDS);
            out.writeLong(bytesAtStart);
            out.write(data, 0, frames * BANDS);
            out.flush();
            out.close(); out = null;
            if (tmp.renameTo(cacheFile)) trimBeatCache(cacheFile);
            else tmp.delete();
        } catch (Throwable ignored) {
            if (out != null) try { out.close(); } catch (Throwable t) {}
        }
    }

    /**
     * Immutable, so swapping one volatile reference publishes all four values together. hop counts
     * samples per frame after stride merging.
     */
    private static final class Snapshot {
        final byte[] data; final int frames, sampleRate, hop;
        Snapshot(byte[] d, int f, int s, int h) { this.data = d; this.frames = f; this.sampleRate = s; this.hop = h; }
    }

    /**
     * Zero frames make hasData and render report no data, and the nonzero rate and hop keep the
     * time conversions finite.
     */
    private static final Snapshot EMPTY = new Snapshot(null, 0, 44100, 512);

    /**
     * Once aborted, a Sink ignores every later write, so the file keeps only the bytes before the
     * first refused or failed write.
     */
    public static final class Sink {
        private final RandomAccessFile raf;
        private boolean aborted;
        private Sink(RandomAccessFile raf) { this.raf = raf; }
        public void write(byte[] data, int off, int len) {
            if (aborted || raf == null || len <= 0) return;
            try {
                // Example: at 24 MB minus 100 bytes, a 200-byte write is refused whole and aborts
                // the sink, leaving the file just under the cap.
                if (raf.getFilePointer() + len > MAX_STREAM_BYTES) {
                    aborted = true;
                    return;
                }
                raf.write(data, off, len);
            } catch (Throwable t) { aborted = true; }
        }
        /**
         * Closing is the caller's job; errors are ignored.
         */
        public void close() { try { if (raf != null) raf.close(); } catch (Throwable ignored) {} }
    }
}
