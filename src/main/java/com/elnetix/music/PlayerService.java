/*
 * Runs music playback as an Android service that is both bound and started. It holds the playlist,
 * current index, play mode and status, and drives one MediaPlayer at a time through three stages:
 * resolve the URL, prepare, then play. Bound clients reach it through LocalBinder and hear back
 * through Listener. Notification buttons, media keys and boot requests arrive as Intents in
 * onStartCommand or as MediaSession callbacks, and are turned into toggle, next, prev, resume or
 * pause. Slow work runs on plain threads and posts back to the main handler, where a token or
 * song-key check drops stale results. Timers on the main handler save progress, move the
 * lock-screen position and lyric line forward, reclaim media keys and re-sync beats. Settings
 * persist in the "cfg" SharedPreferences.
 */
package com.elnetix.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the four MediaPlayer callbacks itself, and startPrepare is the only place that
 * creates a player, so prepared, completion, error and buffering events for the current song all
 * arrive here on the main looper where the player was built.
 */
public class PlayerService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * Intent actions handled by onStartCommand; the MEDIA_ variants are what mediaKeyAction
     * returns and are dispatched exactly like the plain toggle, next and prev actions.
     */
    public static final String ACTION_TOGGLE = "com.elnetix.music.TOGGLE";
    public static final String ACTION_NEXT = "com.elnetix.music.NEXT";
    public static final String ACTION_PREV = "com.elnetix.music.PREV";
    public static final String ACTION_MEDIA_NEXT = "com.elnetix.music.MEDIA_NEXT";
    public static final String ACTION_MEDIA_PREV = "com.elnetix.music.MEDIA_PREV";
    public static final String ACTION_MEDIA_TOGGLE = "com.elnetix.music.MEDIA_TOGGLE";
    public static final String ACTION_MEDIA_RESUME = "com.elnetix.music.MEDIA_RESUME";
    public static final String ACTION_MEDIA_PAUSE = "com.elnetix.music.MEDIA_PAUSE";
    /**
     * ACTION_SEEK reads its target in milliseconds from EXTRA_SEEK_MS; a missing or negative extra
     * makes the request do nothing.
     */
    public static final String ACTION_SEEK = "com.elnetix.music.SEEK";
    public static final String EXTRA_SEEK_MS = "seek_ms";
    /**
     * Lyric actions are broadcast outward rather than handled: LYRIC_LOAD carries the whole lyric
     * as LRC text, LYRIC_LINE the current line, using the EXTRA_ keys below.
     */
    public static final String ACTION_LYRIC_LOAD = "com.elnetix.music.LYRIC_LOAD";
    public static final String ACTION_LYRIC_LINE = "com.elnetix.music.LYRIC_LINE";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_LYRIC = "lyric";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_LINE = "line";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String ACTION_OPEN = "com.elnetix.music.OPEN";
    public static final String ACTION_HEADSET = "com.elnetix.music.HEADSET";
    public static final String ACTION_FAV = "com.elnetix.music.FAV";
    public static final String ACTION_CLOSE = "com.elnetix.music.CLOSE";
    /**
     * Sent at boot; bootAutoPlay handles it and stops the service when nothing can be played.
     */
    public static final String ACTION_BOOT_PLAY = "com.elnetix.music.BOOT_PLAY";

    /**
     * IDLE before anything is loaded, LOADING while the URL is resolved off-thread, PREPARING
     * after prepareAsync, PLAYING or PAUSED once prepared, ERROR when resolution, setup or
     * playback fails. toggle treats IDLE and ERROR alike and does nothing during LOADING or
     * PREPARING.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_PREPARING = 2;
    public static final int STATUS_PLAYING = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_ERROR = 5;

    // 播放模式：顺序 / 单曲循环 / 随机
    public static final int MODE_ORDER = 0;
    /**
     * Stored under play_mode; onCreate maps any stored value outside 0..2 back to MODE_ORDER, and
     * cycleMode steps 0, 1, 2, 0.
     */
    public static final int MODE_SINGLE = 1;
    public static final int MODE_RANDOM = 2;

    private static final String CHANNEL_ID = "elnetix_playback";
    private static final int NOTIFY_ID = 1001;
    /**
     * maybePrefetch asks for another batch once the playlist size minus playedCount is this number
     * or less.
     */
    private static final int PREFETCH_REMAIN = 8;
    private static final String SRC_BILI = "bili";

    private final IBinder binder = new LocalBinder();
    /**
     * Timers and every worker-thread result are posted to this handler, so they touch the
     * playlist, index and status from the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private MediaPlayer player;
    private final List<Song> playlist = new ArrayList<>();
    /**
     * -1 means nothing is selected; getCurrent returns null for any value outside the playlist
     * bounds.
     */
    private int index = -1;
    private int mode = MODE_ORDER;
    private int status = STATUS_IDLE;
    /**
     * True only between onPrepared and the next releasePlayer or error; while it is false,
     * position and duration read as 0 and seekTo does nothing, because MediaPlayer rejects those
     * calls before preparation.
     */
    private boolean prepared = false;
    // 专辑封面(异步取一次，供通知栏/锁屏/耳机控制使用)
    private Bitmap mediaArt;
    /**
     * URL of the bitmap held in mediaArt; notificationArt uses it to match art to a song, and
     * onPrepared uses it to skip a download that is already done.
     */
    private volatile String mediaArtUrl = "";
    private Bitmap roundArt;      // 与 notificationArt 配套的圆角圆图缓存
    /**
     * Identity key for roundArt: roundCover reuses the cached rounded copy only when handed this
     * exact bitmap object.
     */
    private Bitmap roundArtSrc;
    // 外部歌词(仅供锁屏/通知/挂件展示)
    private List<Lyrics.Line> extLyrics = null;
    private String extLyricTitle = "";
    /**
     * Index of the line last broadcast; -1 means the position is before the first line or no lyric
     * is loaded.
     */
    private int extLyricIdx = -1;
    /**
     * Set once by ensureExtLyricTick; the 400 ms tick then keeps running until onDestroy removes
     * it.
     */
    private boolean extTickOn = false;

    private AudioManager audio;
    /**
     * Set only when a transient focus loss interrupts playback, so that the next focus gain
     * resumes; a permanent loss clears it.
     */
    private boolean pausedByFocus = false;
    private boolean ducked = false;
    // 耳机双击判定：焦点暂失的时刻(elapsedRealtime)，DBL_TAP_MS 内恢复 = 耳机双击
    private long focusLossAt = 0;
    private static final long DBL_TAP_MS = 1300;
    private int bufferPercent = 0; // 流缓冲进度 0-100
    /**
     * Last percentage that passed the 10% bucket test in onBufferingUpdate; reset to -1 for each
     * new player.
     */
    private int lastBufferNotified = -1;
    /**
     * Incremented by every prepareCurrent; URL resolutions and play timeouts carry the value they
     * started with and give up when it no longer matches, so only the newest request can start a
     * player.
     */
    private long playToken = 0;
    private FloatingPlayer floater;
    private boolean stationMode = false;
    private int errCount = 0;
    /**
     * Position to seek to once prepared; -1 (or 0) means start from the beginning, and onPrepared
     * clears it after use.
     */
    private int pendingSeekMs = -1;
    /**
     * Decides whether onPrepared starts playback or stops at PAUSED; onPrepared sets it back to
     * true afterwards.
     */
    private boolean autoPlay = true;
    private long lastSaveMs = 0;
    /**
     * Synchronized because preheat worker threads remove entries while the main thread adds them;
     * a key is present only while its URL is being resolved.
     */
    private final java.util.Set<String> preheatingKeys = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
    private boolean noisyOn = false;
    private boolean mediaBtnOn = false;
    /**
     * Created lazily on API 21+ by createMediaSession; released and cleared in onDestroy.
     */
    private MediaSession mediaSession;
    private boolean sessionTickOn = false;
    private final Runnable sessionTick = new Runnable() {   // 锁屏进度条靠定期 setState 推进
        @Override public void run() {
            if (!sessionTickOn) return;
            // Pushes a fresh position only while a song is loaded; the runnable keeps rescheduling
            // itself until stopSessionTick clears the flag.
            if (status == STATUS_PLAYING || status == STATUS_PAUSED) syncPlaybackState();
            main.postDelayed(this, 1000);
        }
    };

    // 睡眠定时
    public static final int SLEEP_AFTER_CURRENT = -1;
    /**
     * 0 means off, a positive value is the minutes of a running timer, SLEEP_AFTER_CURRENT means
     * stop when the current song completes.
     */
    private int sleepMode = 0;
    /**
     * Wall-clock deadline for a timed sleep, 0 when none; it only feeds getSleepRemainSec, while
     * the posted sleepFire delay triggers the actual pause.
     */
    private long sleepAtMs = 0;

    private Equalizer eq;
    /**
     * -1 leaves the equalizer off; otherwise an index into the device presets, applied to each new
     * audio session by applyEq.
     */
    private int eqPreset = -1;
    private LoudnessEnhancer loud;
    /**
     * Target boost in dB; 0 or less leaves LoudnessEnhancer off.
     */
    private int loudGain = 0;
    private SpectrumCapture capture;

    // 续播计数：本批已播首数
    private int playedCount = 0;
    /**
     * Guards against overlapping refill fetches: set before the worker starts, cleared when its
     * result is posted back.
     */
    private volatile boolean refilling = false;
    // 起播超时
    private Runnable playTimeoutTask = null;
    /**
     * Counts consecutive skips caused by play timeouts; onPrepared resets it, and armPlayTimeout
     * stops skipping at 10.
     */
    private int timeoutSkips = 0;

    // 随机模式洗牌包
    private final List<Integer> shuffleBag = new ArrayList<>();
    /**
     * Next position to hand out from shuffleBag; entries before it have already been played in
     * this round.
     */
    private int shuffleAt = 0;

    private Listener listener;
    public interface RefillProvider { List<Song> refillBatch(); }
    private volatile RefillProvider refillProvider;   // 非电台模式的续播来源

    // 音频焦点：永久失去即暂停；短暂失去暂停并在恢复后续播；可压低时降音量
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override public void onAudioFocusChange(int change) {
            // A permanent loss pauses and stamps the time; if focus returns within DBL_TAP_MS, the
            // gain branch treats the pair as a headset double tap instead of a resume.
            if (change == AudioManager.AUDIOFOCUS_LOSS) {
                focusLossAt = SystemClock.elapsedRealtime();
                pausedByFocus = false;
                pause();
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Clearing the stamp keeps a transient loss from being read as the first half of a
                // double tap.
                focusLossAt = 0;
                // pauseInternal skips saving; the display is refreshed by hand, and pausedByFocus
                // marks the pause so the gain branch can resume it.
                if (isPlaying()) { pausedByFocus = true; pauseInternal(); notifyState(); updateNotification(); }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                focusLossAt = 0;
                duck(true);
            } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                duck(false);
                // registerMediaButtons returns at once when buttons are already registered, so
                // this only acts if no earlier registration took effect.
                registerMediaButtons();
                // gap is -1 when no permanent loss was recorded. Example: a loss stamped at 10,000
                // ms and a gain at 10,900 ms give a gap of 900, under 1,300, so onVoiceTap fires
                // and playback stays paused.
                long gap = focusLossAt > 0 ? SystemClock.elapsedRealtime() - focusLossAt : -1;
                focusLossAt = 0;
                if (gap >= 0 && gap < DBL_TAP_MS) {
                    Log.i("FangCtrl", "voice double-tap, gap=" + gap + "ms -> wake voice");
                    if (listener != null) listener.onVoiceTap();
                } else if (pausedByFocus) {
                    pausedByFocus = false;
                    resume();
                }
            }
        }
    };

    // 耳机/蓝牙拔出 -> 暂停
    private final BroadcastReceiver noisyRecv = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Pauses only when actually playing, so an unplug while paused does not save or redraw
            // anything.
            if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) pause();
        }
    };

    /**
     * Drops to 20% volume while ducked and restores full volume afterwards; the flag makes
     * repeated calls no-ops and lets startPrepare apply the same level to a newly built player.
     */
    private void duck(boolean on) {
        MediaPlayer p = player; if (p == null) return;
        try {
            if (on) { if (!ducked) { p.setVolume(0.2f, 0.2f); ducked = true; } }
            else if (ducked) { p.setVolume(1.0f, 1.0f); ducked = false; }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 恢复持久化的播放模式（默认顺序，0）
        try { int pm = getSharedPreferences("cfg", MODE_PRIVATE).getInt("play_mode", MODE_ORDER);
            // An out-of-range stored value falls back to MODE_ORDER before it can reach the next
            // and prev logic.
            mode = (pm < MODE_ORDER || pm > MODE_RANDOM) ? MODE_ORDER : pm; } catch (Throwable ignored) {}
        // The floating player is always constructed so later calls can show, hide or update it; it
        // is shown here only when the float setting is on.
        floater = new FloatingPlayer(this, this);
        if (getSharedPreferences("cfg", MODE_PRIVATE).getBoolean("float", false)) {
            floater.show();
            updateFloat();
        }
        // Only read here; applyEq and applyLoud apply these values when a player, and so an audio
        // session, exists.
        eqPreset = getSharedPreferences("cfg", MODE_PRIVATE).getInt("eqpreset", -1);
        loudGain = getSharedPreferences("cfg", MODE_PRIVATE).getInt("loudgain", 0);
        capture = new SpectrumCapture();
        BeatTrack.init(this);   // 初始化离线节拍
        registerNoisy();        // 耳机/蓝牙拔出 -> 暂停
        registerMediaButtons(); // 锁屏/耳机媒体按键 -> 切歌/播放暂停
        // 后台周期落盘（进程被系统杀也能恢复进度）+ 媒体按钮保活
        main.removeCallbacks(saveTick); main.postDelayed(saveTick, 15000);
        main.removeCallbacks(mediaBtnKeep); main.postDelayed(mediaBtnKeep, 3000);
        // Each of these loops reschedules itself; apart from the removal right before each post
        // here, only onDestroy removes them.
        main.removeCallbacks(beatTick); main.postDelayed(beatTick, 8000);
    }

    // 媒体按钮保活：注册可能被其他播放器抢走，播放/暂停状态下定期重占
    private final Runnable mediaBtnKeep = new Runnable() {
        @Override public void run() {
            if (status == STATUS_PLAYING || status == STATUS_PAUSED) reRegisterMediaKeys();
            main.postDelayed(this, 3000);
        }
    };
    // 媒体按钮重占操作实现（仅 API 21 以下的旧注册方式）
    private void reRegisterMediaKeys() {
        // On API 21 and later the media session receives the buttons, so there is no legacy
        // registration to renew.
        if (audio == null || Build.VERSION.SDK_INT >= 21) return;
        try { audio.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class)); }
        catch (Throwable ignored) {}
    }
    // 后台周期落盘实现：播放中每隔 15 秒自动记录一次。
    private final Runnable saveTick = new Runnable() { @Override public void run() {
        if (isPlaying()) saveLastPos();
        main.postDelayed(this, 15000);
    } };

    private void registerNoisy() {
        // The flag keeps the receiver from being registered twice and tells onDestroy whether to
        // unregister it.
        if (noisyOn) return;
        try { registerReceiver(noisyRecv, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); noisyOn = true; }
        catch (Throwable ignored) {}
    }

    // API 21+ 走媒体会话，更早版本走旧的媒体按钮注册
    private void registerMediaButtons() {
        if (mediaBtnOn || audio == null) return;
        // mediaBtnOn also guides onDestroy, which unregisters the legacy receiver only below API
        // 21 and releases the session separately.
        if (Build.VERSION.SDK_INT >= 21) { createMediaSession(); mediaBtnOn = true; return; }
        try { audio.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class)); mediaBtnOn = true; }
        catch (Throwable ignored) {}
    }

    private void createMediaSession() {
        if (Build.VERSION.SDK_INT < 21) return;
        if (mediaSession != null) return;
        try {
            mediaSession = new MediaSession(this, "ElnetixMusic");
            // These flags ask the system to route media buttons and transport controls to this
            // session's callback.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(new MediaSession.Callback() {
                // Play and pause check the current state first, so a repeated request from a lock
                // screen or remote does nothing.
                @Override public void onPlay() { if (!isPlaying()) resume(); }
                @Override public void onPause() { if (isPlaying()) pause(); }
                @Override public void onSkipToNext() { next(); }
                @Override public void onSkipToPrevious() { prev(); }
                @Override public void onStop() { if (isPlaying()) pause(); }
                @Override public void onSeekTo(long pos) {
                    // seekTo does nothing while unprepared; the state push and listener call run
                    // either way so remotes see the real position.
                    seekTo((int) pos); syncPlaybackState();
                    if (listener != null) listener.onStateChanged();
                }
                @Override public void onFastForward() {
                    int d = getDuration();
                    // Fast forward and rewind jump 15 s, clamped to 0..duration, and are skipped
                    // while the duration is unknown. Example: at 230,000 of 240,000 ms, forward
                    // lands on 240,000.
                    if (d > 0) { seekTo(Math.min(d, getPosition() + 15000)); syncPlaybackState(); }
                }
                @Override public void onRewind() {
                    if (getDuration() > 0) { seekTo(Math.max(0, getPosition() - 15000)); syncPlaybackState(); }
                }
                @Override public boolean onMediaButtonEvent(Intent intent) {
                    // Key-downs are mapped here so a headset hook toggles playback; key-ups,
                    // unmapped keys and failures fall through to the default handling.
                    if (intent != null) {
                        try {
                            KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                            if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN) {
                                String a = mediaKeyAction(ke.getKeyCode(), KeyEvent.ACTION_DOWN);
                                if (ACTION_MEDIA_TOGGLE.equals(a)) { toggle(); return true; }
                                if (ACTION_MEDIA_NEXT.equals(a)) { next(); return true; }
                                if (ACTION_MEDIA_PREV.equals(a)) { prev(); return true; }
                                if (ACTION_MEDIA_RESUME.equals(a)) { if (!isPlaying()) resume(); return true; }
                                if (ACTION_MEDIA_PAUSE.equals(a)) { if (isPlaying()) pause(); return true; }
                            }
                        } catch (Throwable ignored) {}
                    }
                    return super.onMediaButtonEvent(intent);
                }
            });
            // Tapping the session on a lock screen or remote opens the main activity.
            mediaSession.setSessionActivity(contentIntent());
            mediaSession.setActive(true);
            syncMediaSession();
            // Starts the 1 s tick that keeps the reported position moving.
            startSessionTick();
        } catch (Throwable ignored) {}
    }

    private void startSessionTick() {
        if (sessionTickOn) return;
        sessionTickOn = true;
        main.removeCallbacks(sessionTick); main.postDelayed(sessionTick, 1000);
    }
    private void stopSessionTick() { sessionTickOn = false; main.removeCallbacks(sessionTick); }

    private void syncPlaybackState() {
        if (mediaSession == null || Build.VERSION.SDK_INT < 21) return;
        try {
            PlaybackState.Builder b = new PlaybackState.Builder();
            // Speed 1.0 while playing lets the system extrapolate the position between ticks;
            // speed 0.0 while paused keeps it fixed at the reported value.
            b.setState(isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, getPosition(), isPlaying() ? 1.0f : 0.0f);
            // Advertises each transport action the session callback implements, so remotes show
            // matching controls.
            b.setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_PAUSE);
            mediaSession.setPlaybackState(b.build());
        } catch (Throwable ignored) {}
    }

    // 播放状态 + 当前歌曲元数据推给媒体会话(锁屏/车机/蓝牙屏)
    private void syncMediaSession() {
        if (mediaSession == null || Build.VERSION.SDK_INT < 21) return;
        try {
            syncPlaybackState();
            Song cur = getCurrent();
            // Metadata is only replaced when there is a current song with a title; otherwise the
            // previous metadata stays.
            if (cur != null && cur.title != null) {
                MediaMetadata.Builder b = new MediaMetadata.Builder();
                b.putString(MediaMetadata.METADATA_KEY_TITLE, cur.title);
                b.putString(MediaMetadata.METADATA_KEY_ARTIST, cur.artist != null ? cur.artist : "");
                b.putString(MediaMetadata.METADATA_KEY_ALBUM, cur.album != null ? cur.album : "");
                int d = getDuration();
                // Duration is omitted while unknown (0), leaving remotes without a length rather
                // than showing zero.
                if (d > 0) b.putLong(MediaMetadata.METADATA_KEY_DURATION, d);
                Bitmap art = notificationArt(cur);
                if (art != null) b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
                mediaSession.setMetadata(b.build());
            }
            mediaSession.setActive(true);
        } catch (Throwable ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart; there is nothing to dispatch.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        // 26+ 经 startForegroundService 启动必须进入前台：无歌可放时先挂占位通知，处理完仍无歌则撤下
        boolean idleFg = action != null && getCurrent() == null && Build.VERSION.SDK_INT >= 26;
        // Placeholder showing only the app name; it satisfies the foreground requirement until a
        // real notification replaces it.
        if (idleFg) { try { startForeground(NOTIFY_ID, newBuilderWithChannel().setSmallIcon(R.drawable.ic_stat_music).setContentTitle(getString(R.string.app_name)).build()); } catch (Throwable ignored) {} }
        if (ACTION_TOGGLE.equals(action) || ACTION_MEDIA_TOGGLE.equals(action)) toggle();
        else if (ACTION_NEXT.equals(action) || ACTION_MEDIA_NEXT.equals(action)) next();
        else if (ACTION_PREV.equals(action) || ACTION_MEDIA_PREV.equals(action)) prev();
        else if (ACTION_MEDIA_RESUME.equals(action)) { if (!isPlaying()) resume(); }
        else if (ACTION_MEDIA_PAUSE.equals(action)) { if (isPlaying()) pause(); }
        else if (ACTION_SEEK.equals(action)) {
            // A missing extra reads as -1 and the request is ignored.
            int ms = intent.getIntExtra(EXTRA_SEEK_MS, -1);
            if (ms >= 0) {
                seekTo(ms); syncPlaybackState(); updateNotification();
                if (listener != null) listener.onStateChanged();
            }
        } else if (ACTION_OPEN.equals(action) || ACTION_HEADSET.equals(action)) {
            Intent open = new Intent(this, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(open);
        } else if (ACTION_FAV.equals(action)) {
            // Store is initialised before use because this path can run without the UI; redrawing
            // the notification updates the heart icon.
            try { Store.init(this); Song cur = getCurrent(); if (cur != null) Store.toggleFavorite(cur); } catch (Throwable ignored) {}
            notifyState(); updateNotification();
        } else if (ACTION_CLOSE.equals(action)) {
            // Close pauses and removes the foreground notification but leaves the service running.
            try { if (isPlaying()) pause(); stopForeground(true); } catch (Throwable ignored) {}
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            try {
                KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ke != null) {
                    // The real key action is passed here, so key-ups map to null and nothing runs
                    // twice per press.
                    String a = mediaKeyAction(ke.getKeyCode(), ke.getAction());
                    if (ACTION_MEDIA_TOGGLE.equals(a)) toggle();
                    else if (ACTION_MEDIA_NEXT.equals(a)) next();
                    else if (ACTION_MEDIA_PREV.equals(a)) prev();
                    else if (ACTION_MEDIA_RESUME.equals(a)) { if (!isPlaying()) resume(); }
                    else if (ACTION_MEDIA_PAUSE.equals(a) && isPlaying()) pause();
                }
            } catch (Throwable ignored) {}
        } else if (ACTION_BOOT_PLAY.equals(action)) bootAutoPlay();
        // If the action left a current song, the placeholder shares NOTIFY_ID with the real
        // notification and has already been replaced, so it is only removed when nothing was
        // loaded.
        if (idleFg && getCurrent() == null) stopForeground(true);
        return START_STICKY;
    }

    // 开机自动播放：恢复上次会话(或上次歌曲)并起播，无可播内容则停掉服务
    private void bootAutoPlay() {
        boolean started = false;
        try {
            SharedPreferences sp = getSharedPreferences("cfg", MODE_PRIVATE);
            // Boot playback requires both the boot_play setting and an accepted agreement;
            // otherwise the service stops at once.
            if (!sp.getBoolean("boot_play", false) || !Agreement.accepted(this)) { stopSelf(); return; }
            Store.init(this);
            if (playlist.isEmpty() && getCurrent() == null) {
                // The saved session is used only while the remember setting is on (default true);
                // otherwise the last single song is tried instead.
                Store.Session ss = sp.getBoolean("remember", true) ? Store.session() : null;
                // The stored play_mode wins; the session's own mode is only the default when no
                // play_mode was saved.
                int pm = sp.getInt("play_mode", ss != null ? ss.mode : MODE_ORDER);
                if (ss != null && !ss.songs.isEmpty()) {
                    restoreSession(ss.songs, ss.index, ss.posMs, pm, ss.station, true);
                    started = true;
                } else {
                    Song last = Store.lastSong();
                    if (last != null) {
                        // The saved stream URL is dropped so prepareCurrent resolves a fresh one.
                        last.streamUrl = null;
                        List<Song> one = new ArrayList<>(); one.add(last);
                        restoreSession(one, 0, Store.lastPos(), pm, false, true);
                        started = true;
                    }
                }
            } else {
                // The service already holds a playlist, so the boot request only resumes it.
                if (!isPlaying()) resume();
                started = true;
            }
        } catch (Throwable ignored) {}
        // The service stops unless a song was loaded; an exception leaves started false and takes
        // the same path.
        try { if (started && getCurrent() != null) updateNotification(); else stopSelf(); } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        // All self-rescheduling runnables are removed first, so none runs against a released
        // player or session.
        stopSessionTick();
        main.removeCallbacks(saveTick);
        main.removeCallbacks(sleepFire);
        main.removeCallbacks(sleepTick);
        main.removeCallbacks(extLyricTick);
        main.removeCallbacks(mediaBtnKeep);
        main.removeCallbacks(beatTick);
        main.removeCallbacks(spectrumProbe);
        BeatTrack.release();
        // Saved before releasePlayer because getPosition reads the live player and returns 0 once
        // it is released.
        saveLastPos();
        if (noisyOn) { try { unregisterReceiver(noisyRecv); } catch (Throwable ignored) {} noisyOn = false; }
        if (mediaBtnOn && audio != null && Build.VERSION.SDK_INT < 21) {
            try { audio.unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class)); } catch (Throwable ignored) {}
            mediaBtnOn = false;
        }
        if (mediaSession != null) {
            // The session is deactivated before release so remotes stop routing controls here.
            if (Build.VERSION.SDK_INT >= 21) { try { mediaSession.setActive(false); mediaSession.release(); } catch (Throwable ignored) {} }
            mediaSession = null;
        }
        releasePlayer();
        abandonFocus();
        if (floater != null) floater.hide();
        // Removes the foreground notification after the player is gone.
        stopForeground(true);
        super.onDestroy();
    }

    // 睡眠定时：分钟数 > 0 到点暂停；SLEEP_AFTER_CURRENT 播完本曲停止
    public void setSleepTimer(int minutes) {
        try {
            // Both runnables are removed first, so each call replaces any running timer, and 0
            // leaves it off. Example: 30 minutes posts sleepFire after 1,800,000 ms and a 10 s
            // refresh; SLEEP_AFTER_CURRENT posts nothing and is handled in onCompletion.
            main.removeCallbacks(sleepFire); main.removeCallbacks(sleepTick);
            sleepAtMs = 0; sleepMode = minutes;
            if (minutes > 0) {
                long delay = minutes * 60000L;
                sleepAtMs = System.currentTimeMillis() + delay;
                main.postDelayed(sleepFire, delay);
                main.postDelayed(sleepTick, 10000);
            }
            notifyState();
        } catch (Throwable ignored) {}
    }
    public int getSleepMode() { return sleepMode; }
    public int getSleepRemainSec() {
        // Returns -1 when no timed sleep runs, which includes the after-current mode.
        long at = sleepAtMs; if (at <= 0) return -1;
        return (int) Math.max(0L, (at - System.currentTimeMillis()) / 1000L);
    }
    private final Runnable sleepFire = new Runnable() { @Override public void run() {
        try {
            // The mode is cleared before pausing so the state pushed by pause already shows the
            // timer as off.
            sleepMode = 0; sleepAtMs = 0;
            pause();
            Toast.makeText(PlayerService.this, "睡眠定时到，已停止播放", Toast.LENGTH_SHORT).show();
            notifyState();
        } catch (Throwable ignored) {}
    } };
    // 定时进行中每 10s 刷新一次剩余时间
    private final Runnable sleepTick = new Runnable() { @Override public void run() {
        // Stops rescheduling once sleepAtMs is cleared by sleepFire or by a new setting.
        if (sleepAtMs > 0) { notifyState(); main.postDelayed(this, 10000); }
    } };

    /**
     * Returned from onBind; in-process clients call getService to reach this instance directly.
     */
    public class LocalBinder extends Binder { public PlayerService getService() { return PlayerService.this; } }

    // 异步下载封面，下载完刷新通知(仅当该歌曲仍是当前播放)
    private void loadAlbumArt(final String url) {
        // A song without a cover URL keeps whatever art notificationArt falls back to.
        if (url == null || url.length() == 0) return;
        new Thread(new Runnable() { @Override public void run() {
            java.net.HttpURLConnection c = null; java.io.InputStream in = null; Bitmap bmp = null;
            try {
                c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                // Both connect and read give up after 8 s, so the worker thread cannot hang on a
                // stalled server.
                c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setRequestProperty("User-Agent", "Mozilla/5.0");
                in = c.getInputStream();
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(); byte[] b = new byte[8192];
                int n; int total = 0;
                // Reading stops once more than 2 MiB has arrived; the chunk that crosses the limit
                // is not kept.
                while ((n = in.read(b)) > 0) { total += n; if (total > 2 * 1024 * 1024) break; bos.write(b, 0, n); }
                byte[] data = bos.toByteArray();
                if (data.length > 0) {
                    android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
                    // A first decode reads only the image size, so the sample factor can be picked
                    // before any pixels are allocated.
                    o.inJustDecodeBounds = true; android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, o);
                    // Doubles the sample factor until the longer side divided by it is 640 or
                    // less. Example: 2000x1500 gives factors 1, 2, then 4, decoding about 500x375.
                    int ss = 1; while (Math.max(o.outWidth, o.outHeight) / ss > 640) ss *= 2;
                    android.graphics.BitmapFactory.Options o2 = new android.graphics.BitmapFactory.Options();
                    o2.inSampleSize = ss; bmp = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, o2);
                }
            } catch (Throwable ignored) {
            } finally {
                try { if (in != null) in.close(); } catch (Throwable ignored) {}
                try { if (c != null) c.disconnect(); } catch (Throwable ignored) {}
            }
            // A failed download or decode leaves the current art unchanged.
            if (bmp == null) return;
            final Bitmap result = bmp;
            main.post(new Runnable() { @Override public void run() {
                Song cur = getCurrent(); String curUrl = cur != null && cur.coverUrl != null ? cur.coverUrl : "";
                // The bitmap is dropped if the current song's cover URL changed during the
                // download.
                if (!url.equals(curUrl)) return;
                mediaArt = result; mediaArtUrl = url;
                roundArt = null; roundArtSrc = null;   // 封面已换，圆图缓存需重算
                syncMediaSession(); updateNotification();
            } });
        } }, "cover-art").start();
    }

    // 为当前歌拉一份外部歌词，仅供锁屏/通知栏展示。本地歌读本地 .lrc。
    private void loadExtLyrics(final Song s) {
        if (s == null) return;
        // Key, duration and local path are captured on the main thread before the worker starts.
        final String key = s.key(); final long durationMs = getDuration();
        final boolean local = s.isLocal(); final String localPath = s.localPath;
        // Starts the line tick once; later songs reuse the same loop.
        ensureExtLyricTick();
        new Thread(new Runnable() { @Override public void run() {
            List<Lyrics.Line> lines = null;
            try {
                if (local) {
                    lines = Lyrics.readLocalLrc(localPath);
                } else {
                    String raw = Lyrics.fetchResult(s, durationMs).raw;
                    lines = raw == null ? null : Lyrics.parseLrc(raw);
                }
            } catch (Throwable ignored) { return; }
            final List<Lyrics.Line> got = lines;
            main.post(new Runnable() { @Override public void run() {
                Song cur = getCurrent();
                if (cur == null || !cur.key().equals(key)) return;   // 切歌了，丢弃旧歌词
                // An empty result is stored as null, so every reader treats it as no lyric.
                extLyrics = (got != null && !got.isEmpty()) ? got : null;
                extLyricTitle = cur.title == null ? "" : cur.title;
                // Resetting the index makes the next tick broadcast the current line even when its
                // index matches the old song's.
                extLyricIdx = -1;
                broadcastLyricLoad();
                pushWidgetLyric();   // 桌面挂件也用同一份歌词显示当前/下一句
            } });
        } }).start();
    }

    private void ensureExtLyricTick() {
        if (extTickOn) return;
        extTickOn = true;
        main.postDelayed(extLyricTick, 400);
    }
    private final Runnable extLyricTick = new Runnable() { @Override public void run() {
        // Rescheduling sits in finally so an exception in one pass does not end the loop.
        try { syncExtLyricLine(); pushWidgetLyric(); } finally { main.postDelayed(this, 400); }
    } };
    // 同步当前行并在变化时广播给锁屏/通知栏显示。
    private void syncExtLyricLine() {
        if (extLyrics == null || extLyrics.isEmpty()) return;
        int pos = getPosition(), idx = -1;
        // Takes the last line whose start time has passed; the early break relies on lines sorted
        // by time. Example: starts at 0, 5,000 and 9,000 ms with the position at 6,200 give index
        // 1.
        for (int i = 0; i < extLyrics.size(); i++) { if (pos >= extLyrics.get(i).timeMs) idx = i; else break; }
        // Broadcasts only on a change, so receivers get one intent per line, not one per 400 ms
        // tick.
        if (idx != extLyricIdx) { extLyricIdx = idx; broadcastLyricLine(extLyricIdx); }
    }
    private void broadcastLyricLoad() {
        try {
            Intent it = new Intent(ACTION_LYRIC_LOAD);
            it.putExtra(EXTRA_TITLE, extLyricTitle);
            // Sends the lyric re-serialised as LRC text, or an empty string when there is none.
            it.putExtra(EXTRA_LYRIC, lrcToText(extLyrics));
            sendBroadcast(it);
        } catch (Throwable ignored) {}
    }
    // 广播当前行：序号、总行数、行文本与播放进度。
    private void broadcastLyricLine(int i) {
        try {
            Intent it = new Intent(ACTION_LYRIC_LINE);
            it.putExtra(EXTRA_TITLE, extLyricTitle);
            it.putExtra(EXTRA_INDEX, i);
            it.putExtra(EXTRA_TOTAL, extLyrics == null ? 0 : extLyrics.size());
            // The line text is empty for -1 (before the first line) or any index outside the list.
            it.putExtra(EXTRA_LINE, (extLyrics != null && i >= 0 && i < extLyrics.size()) ? extLyrics.get(i).text : "");
            it.putExtra(EXTRA_PROGRESS, getPosition());
            sendBroadcast(it);
        } catch (Throwable ignored) {}
    }
    // 把外部歌词重新序列化为 "[mm:ss.xx]文本" 的 LRC 字符串（供挂件/广播复用）。
    private static String lrcToText(List<Lyrics.Line> ls) {
        if (ls == null || ls.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ls.size(); i++) {
            Lyrics.Line ln = ls.get(i);
            if (ln == null) continue;
            // Splits milliseconds into minutes, seconds and hundredths. Example: 83,450 ms gives m
            // 1, s 23, cc 45, written as [01:23.45].
            int ms = ln.timeMs, m = ms / 60000, s = (ms % 60000) / 1000, cc = (ms % 1000) / 10;
            sb.append('[').append(String.format(Locale.US, "%02d:%02d.%02d", m, s, cc)).append(']')
              .append(ln.text == null ? "" : ln.text).append('\n');
        }
        return sb.toString();
    }

    // 外部歌词的 LRC 文本。
    public String getExternalLyric() { return lrcToText(extLyrics); }

    // 当前外部歌词行
    public String getCurrentLyricLine() {
        // Empty while no lyric is loaded or the position is before the first line.
        if (extLyrics == null || extLyricIdx < 0 || extLyricIdx >= extLyrics.size()) return "";
        return extLyrics.get(extLyricIdx).text;
    }
    public int getLyricLineIndex() { return extLyricIdx; }
    public int getLyricLineCount() { return extLyrics == null ? 0 : extLyrics.size(); }

    // 桌面歌词挂件：推当前行与下一行（纯文本）及进度，按每首歌的歌词偏移量校正。
    private void pushWidgetLyric() {
        Song cur = getCurrent();
        int pos = getPosition(), dur = getDuration();
        // Without a song or lyric the widget is told to hide the lyric but still receives position
        // and duration.
        if (cur == null || extLyrics == null || extLyrics.isEmpty()) {
            WidgetUpdater.updateLyric(this, "", "", false, pos, dur);
            return;
        }
        int off = 0;
        // Per-song offset in milliseconds, stored under lrc_off_ plus the song key; 0 when unset.
        try { off = getSharedPreferences("cfg", MODE_PRIVATE).getInt("lrc_off_" + cur.key(), 0); } catch (Throwable ig) {}
        // The offset is subtracted before the search. Example: offset 500 and position 10,000
        // search at 9,500, so a line starting at 9,800 is not yet current.
        int p = pos - off; int idx = -1;
        for (int i = 0; i < extLyrics.size(); i++) { if (p >= extLyrics.get(i).timeMs) idx = i; else break; }
        String curLine = idx >= 0 && idx < extLyrics.size() ? safeLyricText(extLyrics.get(idx)) : "";
        // The next line is the one after the current index; with index -1 it is the first line.
        String nextLine = idx + 1 < extLyrics.size() ? safeLyricText(extLyrics.get(idx + 1)) : "";
        WidgetUpdater.updateLyric(this, curLine, nextLine, true, pos, dur);
    }
    private static String safeLyricText(Lyrics.Line l) { return l != null && l.text != null ? l.text.trim() : ""; }

    private void notifyState() {
        updateFloat();
        WidgetUpdater.updateAll(this, getCurrent(), isPlaying());
        if (listener != null) listener.onStateChanged();
        // 同步更新媒体会话，耳机/车机/蓝牙屏显示同步的播放状态
        syncMediaSession();
    }

    // 轻量刷新：只刷悬浮窗与监听者，不动挂件/媒体会话
    private void notifyStateLight() {
        updateFloat();
        if (listener != null) listener.onStateChanged();
    }

    /** 悬浮窗是否正在显示 */
    public boolean isFloatShowing() { return floater != null && floater.isShowing(); }
    public void setFloatEnabled(boolean on) {
        // The setting is saved first so a restart of the service restores the same choice in
        // onCreate.
        getSharedPreferences("cfg", MODE_PRIVATE).edit().putBoolean("float", on).apply();
        if (floater == null) floater = new FloatingPlayer(this, this);
        if (on) floater.show(); else floater.hide();
        updateFloat(); notifyState();
    }
    /** 重建悬浮窗以应用新尺寸（仅在已显示时） */
    public void applyFloatSize() {
        if (!isFloatShowing()) return;
        // A new FloatingPlayer is built because size is only read at construction; the old one is
        // hidden first.
        if (floater != null) floater.hide();
        floater = new FloatingPlayer(this, this);
        floater.show(); updateFloat();
    }
    /** 刷新浮窗内容 */
    private void updateFloat() {
        if (floater != null && floater.isShowing()) floater.update(getCurrent(), isPlaying());
    }
    public int getBufferPercent() { return bufferPercent; }

    public void restoreLast(Song song, int pos) {
        if (song == null) return;
        // Nothing happens while a song is current. When a playlist exists without a current entry,
        // its first entry is loaded instead of song.
        if (!playlist.isEmpty()) { if (getCurrent() != null) return; }
        else { playlist.add(song); }
        index = 0;
        // The song is prepared and seeked to pos, then left paused.
        pendingSeekMs = pos;
        autoPlay = false;          // 只装载，不自动播放
        prepareCurrent();
    }

    // 定期 + 暂停/起播时持久化播放进度与列表
    private void saveLastPos() {
        try {
            Song cur = getCurrent(); if (cur == null) return;
            Store.saveLast(cur, getPosition());
            // The qkind value is read back from settings and stored along with the session.
            int qk = getSharedPreferences("cfg", MODE_PRIVATE).getInt("qkind", 0);
            // Writes the whole playlist, index, position, mode, playing flag and station flag so
            // bootAutoPlay and restoreSession can rebuild the queue.
            Store.saveSession(playlist, index, getPosition(), mode, isPlaying(), stationMode, qk);
            lastSaveMs = System.currentTimeMillis();
        } catch (Throwable ignored) {}
    }

    public void restoreSession(List<Song> songs, int idx, int pos, int mode, boolean station, boolean autoPlay) {
        try {
            if (songs == null || songs.isEmpty()) return;
            if (!playlist.isEmpty() || getCurrent() != null) return; // 已有播放内容时不覆盖
            playlist.clear(); playlist.addAll(songs); resetShuffleBag();
            // The index is clamped into the list. Example: idx 9 with 5 songs gives 4; a negative
            // idx gives 0.
            index = Math.max(0, Math.min(idx, playlist.size() - 1));
            // The restored mode is persisted at once, so it also becomes the stored play_mode.
            this.mode = mode; persistMode(); this.stationMode = station; pendingSeekMs = pos; this.autoPlay = autoPlay;
            prepareCurrent();
        } catch (Throwable ignored) {}
    }

    public List<Song> getPlaylist() { return playlist; }
    public int getIndex() { return index; }
    public int getStatus() { return status; }
    public int getMode() { return mode; }
    // 持久化当前播放模式（重启后恢复）。
    private void persistMode() { try { getSharedPreferences("cfg", MODE_PRIVATE).edit().putInt("play_mode", mode).apply(); } catch (Throwable ig) {} }
    public void setMode(int m) { mode = m; persistMode(); }
    /**
     * Steps 0 to 1 to 2 and back to 0, returning the new mode.
     */
    public int cycleMode() { mode = (mode + 1) % 3; persistMode(); return mode; }
    public Song getCurrent() { if (index < 0 || index >= playlist.size()) return null; return playlist.get(index); }

    public void setPlaylist(List<Song> songs, int startIndex) {
        // Counters and the shuffle bag are reset for the new list; nothing is prepared, so callers
        // start playback with playIndex or toggle.
        errCount = 0;
        playedCount = 0; refilling = false;
        resetShuffleBag();
        playlist.clear(); playlist.addAll(songs);
        if (playlist.isEmpty()) { index = -1; return; }
        // An out-of-range start index falls back to the first song.
        index = (startIndex < 0 || startIndex >= playlist.size()) ? 0 : startIndex;
        notifyState();
    }

    public void playIndex(int i) {
        if (playlist.isEmpty()) return;
        resetShuffleBag();
        // Any integer wraps into range. Example: -1 with 5 songs gives ((-1 % 5) + 5) % 5 = 4.
        index = ((i % playlist.size()) + playlist.size()) % playlist.size();
        autoPlay = true; pendingSeekMs = -1;
        prepareCurrent();
    }

    /**
     * From IDLE or ERROR it prepares the current song, picking the first one when nothing was
     * selected; LOADING and PREPARING are ignored.
     */
    public void toggle() { if (status == STATUS_PLAYING) pause(); else if (status == STATUS_PAUSED) resume(); else if (status == STATUS_IDLE || status == STATUS_ERROR) { if (index < 0 && !playlist.isEmpty()) index = 0; autoPlay = true; pendingSeekMs = -1; prepareCurrent(); } }
    /**
     * With a prepared player it restarts output and the spectrum; with no player it prepares the
     * current song from scratch and returns, since that path notifies and starts the spectrum
     * itself.
     */
    public void resume() { if (player != null && prepared) { requestFocus(); try { player.start(); status = STATUS_PLAYING; preheatNext(); } catch (Exception e) { status = STATUS_ERROR; } } else if (player == null && !playlist.isEmpty()) { autoPlay = true; pendingSeekMs = -1; prepareCurrent(); return; } if (status == STATUS_PLAYING) { if (capture != null) { if (!capture.isAttached()) attachSpectrum(); capture.setEnabled(true); } SpectrumData.setPlaying(true); } notifyState(); updateNotification(); }
    /**
     * Saves the position after pausing so a later restore resumes from the same point.
     */
    public void pause() { pauseInternal(); saveLastPos(); notifyState(); updateNotification(); }
    // 仅暂停播放，不做保存/通知（短暂失去音频焦点时用）。
    // A song still resolving or preparing stays paused when it is ready (every prepare sets autoPlay afresh).
    private void pauseInternal() { if (player != null && prepared) { try { if (player.isPlaying()) player.pause(); } catch (Exception ignored) {} } autoPlay = false; status = STATUS_PAUSED; cancelPlayTimeout(); if (capture != null) capture.setEnabled(false); SpectrumData.setPlaying(false); }

    /**
     * Clearing the bag makes the next shuffle call build a new order.
     */
    private void resetShuffleBag() { shuffleBag.clear(); shuffleAt = 0; }

    /**
     * Fisher–Yates shuffle of 0..n-1, then a swap keeps currentIndex out of the first slot.
     * Example: n 3, current 1, shuffle [1, 0, 2] becomes [0, 1, 2]; rnd may be null.
     */
    public static int[] buildShuffleOrder(int n, int currentIndex, java.util.Random rnd) {
        if (n <= 0) return new int[0];
        int[] order = new int[n];
        for (int i = 0; i < n; i++) order[i] = i;
        java.util.Random r = rnd != null ? rnd : new java.util.Random();
        // Each pass swaps slot i with a random slot at or below i, so every order is equally
        // likely.
        for (int i = n - 1; i > 0; i--) { int j = r.nextInt(i + 1); int t = order[i]; order[i] = order[j]; order[j] = t; }
        // Only the first slot is checked; the current song can still appear later in the order.
        if (n > 1 && order[0] == currentIndex) { int t = order[0]; order[0] = order[1]; order[1] = t; }
        return order;
    }

    // 随机模式：维护洗牌包逐首不重复播放；包耗尽或列表长度变化时重洗，上/下一首都沿洗牌序。
    private int nextShuffleIndex() {
        int n = playlist.size(); if (n <= 0) return 0;
        // A new order is built when the bag is exhausted or its size no longer matches the
        // playlist, as after songs are added.
        if (shuffleBag.size() != n || shuffleAt >= shuffleBag.size()) {
            int[] order = buildShuffleOrder(n, index, new java.util.Random());
            shuffleBag.clear();
            for (int i = 0; i < order.length; i++) shuffleBag.add(order[i]);
            shuffleAt = 0;
        }
        int next = shuffleBag.get(shuffleAt++);
        // If the drawn entry is the current song, it is swapped with the first later entry that
        // differs, so next never replays the same song when others remain.
        if (next == index && n > 1) {
            for (int i = shuffleAt; i < shuffleBag.size(); i++) {
                int v = shuffleBag.get(i); if (v != index) { shuffleBag.set(i, next); shuffleBag.set(shuffleAt - 1, v); return v; }
            }
        }
        return next;
    }
    // 随机模式的“上一首”：沿洗牌序回退一格(保持播放历史与洗牌一致)
    private int prevShuffleIndex() {
        // shuffleAt points past the current song, so stepping back two and reading one returns the
        // song before it. Example: bag [2, 0, 1] with shuffleAt 2 (current 0) moves shuffleAt to 1
        // and returns 2.
        if (shuffleBag.size() == playlist.size() && shuffleAt >= 2) { shuffleAt = shuffleAt - 2; return shuffleBag.get(shuffleAt++); }
        return nextShuffleIndex();
    }
    // 预览下一首(随机模式取洗牌包的下一位，否则取列表下一首)；算不出返回 null，不动洗牌包
    public Song peekNext() {
        try {
            int n = playlist.size(); if (n <= 0) return null;
            int ni;
            // Reads the bag without advancing it; when no bag is ready it predicts plain list
            // order, which may differ from what next later draws.
            if (mode == MODE_RANDOM && n > 1 && shuffleBag.size() == n && shuffleAt < shuffleBag.size()) ni = shuffleBag.get(shuffleAt);
            else ni = (index + 1) % n;
            return (ni >= 0 && ni < n) ? playlist.get(ni) : null;
        } catch (Throwable e) { return null; }
    }
    // 是否可续播(电台模式或自定义 refillBatch)
    private boolean canRefillMore() { return stationMode || refillProvider != null; }
    public void next() {
        if (playlist.isEmpty()) return;
        autoPlay = true; pendingSeekMs = -1;
        if (mode == MODE_RANDOM && playlist.size() > 1) {
            // 洗牌包耗尽且可续播 -> 续下一批；否则按洗牌序取下一首
            if (shuffleBag.size() == playlist.size() && shuffleAt >= shuffleBag.size() && canRefillMore()) { nextAfterRefill(); return; }
            index = nextShuffleIndex();
            prepareCurrent();
            return;
        }
        // At the last entry with a refill source, more songs are fetched instead of wrapping.
        // Example: 10 songs at index 9 refill; without a source the index becomes (9 + 1) % 10 =
        // 0.
        if (index >= playlist.size() - 1 && canRefillMore()) { nextAfterRefill(); return; }
        index = (index + 1) % playlist.size();
        prepareCurrent();
    }
    // 末尾续下一批：先记住续播前长度，追加"新出现的不重复曲目"后从真正的新曲
    // 开始播；没拿到新曲则回绕第 0 首
    private void nextAfterRefill() {
        // Remembering the old size lets the posted result tell whether any new songs were added.
        final int before = playlist.size();
        // PREPARING is shown while the batch is fetched, so toggle ignores presses until
        // prepareCurrent runs.
        status = STATUS_PREPARING; notifyState();
        new Thread(new Runnable() { @Override public void run() {
            List<Song> got = null;
            try { got = stationMode ? DouyinHot.fetch(40) : (refillProvider != null ? refillProvider.refillBatch() : null); } catch (Throwable ignored) {}
            final List<Song> f = got;
            main.post(new Runnable() { @Override public void run() {
                if (f != null && !f.isEmpty()) {
                    for (int fi = 0; fi < f.size(); fi++) { Song x = f.get(fi); if (x == null) continue;
                        // Songs already in the playlist, compared by key, are skipped.
                        boolean dup = false; for (int j = 0; j < playlist.size(); j++) if (playlist.get(j).key().equals(x.key())) { dup = true; break; }
                        if (!dup) playlist.add(x); }
                }
                autoPlay = true; pendingSeekMs = -1;
                // Playback starts at the first newly added song; with none it wraps to the first
                // song.
                if (playlist.size() > before) { index = before; playedCount = 0; resetShuffleBag(); }
                else index = 0;
                prepareCurrent();
            } });
        } }, "next-refill").start();
    }
    /**
     * More than 3 s into a song, prev restarts it; otherwise it steps back by shuffle history or
     * list order, wrapping from 0 to the last entry.
     */
    public void prev() { if (playlist.isEmpty()) return; if (getPosition() > 3000) { seekTo(0); return; } autoPlay = true; pendingSeekMs = -1; if (mode == MODE_RANDOM && playlist.size() > 1) index = prevShuffleIndex(); else index = (index - 1 + playlist.size()) % playlist.size(); prepareCurrent(); }

    public boolean isPlaying() { return status == STATUS_PLAYING; }
    /**
     * Reads 0 while unprepared or when the player throws, so callers never see an exception.
     */
    public int getPosition() { if (player == null || !prepared) return 0; try { return player.getCurrentPosition(); } catch (Exception e) { return 0; } }
    /**
     * Unknown or negative durations, such as live streams, read as 0.
     */
    public int getDuration() { if (player == null || !prepared) return 0; try { int d = player.getDuration(); return d <= 0 ? 0 : d; } catch (Exception e) { return 0; } }
    /**
     * The spectrum module is told the new position so beat timing follows the jump.
     */
    public void seekTo(int ms) { if (player != null && prepared) { try { player.seekTo(ms); SpectrumData.syncPosition(ms); } catch (Exception ignored) {} } }

    private void prepareCurrent() {
        Song s = getCurrent(); if (s == null) return;
        // The old player is released before the new URL is resolved, so nothing keeps playing
        // during LOADING.
        releasePlayer(); status = STATUS_LOADING; notifyState(); updateNotification();
        // The token is captured before the worker starts; a later prepare increments playToken and
        // this request's result is then dropped.
        final long token = ++playToken;
        new Thread(new Runnable() { @Override public void run() {
            // Local files play from their path; remote songs use a cached stream URL or resolve
            // one on this worker thread.
            final String finalUrl = s.isLocal() ? s.localPath : (s.streamUrl != null && s.streamUrl.length() != 0 ? s.streamUrl : SourceApi.resolveSong(s));
            main.post(new Runnable() { @Override public void run() {
                if (token != playToken) return;
                startPrepare(s, finalUrl);
                // 起播超时(设置项 play_timeout 秒)内没开播就跳下一首
                if (autoPlay) armPlayTimeout(token);
                preheatNext(); // 同时预热相邻歌曲
            } });
        } }).start();
    }

    private void startPrepare(Song s, String finalUrl) {
        // An empty resolution ends in ERROR without building a player.
        if (finalUrl == null || finalUrl.length() == 0) { status = STATUS_ERROR; notifyState(); updateNotification(); return; }
        // The resolved URL is cached on the song so a replay skips resolution.
        if (!s.isLocal()) s.streamUrl = finalUrl;
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this); player.setOnCompletionListener(this); player.setOnErrorListener(this); player.setOnBufferingUpdateListener(this);
            if (ducked) player.setVolume(0.2f, 0.2f);   // 仍处于压低音量时，新播放器同样压低
            // prepareAsync returns at once and onPrepared follows; equalizer, loudness, visualizer
            // and beat source are rebuilt for each player because releasePlayer discards them with
            // the old audio session.
            player.setDataSource(finalUrl); player.prepareAsync(); status = STATUS_PREPARING; bufferPercent = 0; lastBufferNotified = -1; applyEq(); applyLoud(); attachSpectrum(); bindBeatTrack(s, finalUrl);
        } catch (Exception e) { status = STATUS_ERROR; releasePlayer(); }
        notifyState(); updateNotification();
    }

    // 节拍源绑定：本地直接用文件；本地代理流映射回缓存文件
    private void bindBeatTrack(Song s, String finalUrl) {
        String path = null;
        // Local songs give their file path directly.
        if (s != null && s.isLocal()) path = s.localPath;
        else if (finalUrl != null && finalUrl.startsWith("http://127.0.0.1:")) {
            // 本地代理流 -> 映射回缓存副本
            int k = finalUrl.indexOf("/s/");
            if (k >= 0) {
                // Everything after /s/ up to any query becomes the cache key. Example: a URL
                // ending in /s/abc?t=1 gives abc.
                String key = finalUrl.substring(k + 3);
                int q = key.indexOf('?'); if (q >= 0) key = key.substring(0, q);
                java.io.File cf = BeatTrack.streamFile(key);
                if (cf != null) path = cf.getAbsolutePath();
            }
        }
        // The beat source key is the song key plus the local path, or song: plus the URL when
        // there is no song; path stays null when no file was found.
        SpectrumData.setBeatSource(BeatTrack.acquire(s == null ? "song:" + finalUrl
                : s.key() + "|" + (s.isLocal() ? s.localPath : ""), path));
    }

    // 起播超时秒数(默认 6)，转为毫秒
    private int playTimeoutMs() {
        int sec;
        // The setting is in seconds, default 6, giving 6,000 ms.
        try { sec = getSharedPreferences("cfg", MODE_PRIVATE).getInt("play_timeout", 6); } catch (Throwable t) { return 6000; }
        return sec * 1000;
    }
    // 超时仍未开播则跳下一首，连续最多跳 10 次
    private void armPlayTimeout(final long token) {
        cancelPlayTimeout();
        int ms = playTimeoutMs();
        // A setting of 0 or less disables the timeout.
        if (ms <= 0) return;
        playTimeoutTask = new Runnable() { @Override public void run() {
            playTimeoutTask = null;
            // A timeout from an older request, or one that fires after playback started, does
            // nothing.
            if (token != playToken) return;
            if (status == STATUS_PLAYING) return;
            // After 10 consecutive timeout skips it stops skipping, so an unreachable source
            // cannot loop forever.
            if (timeoutSkips >= 10) return;
            timeoutSkips++;
            next();
        } };
        main.postDelayed(playTimeoutTask, ms);
    }
    private void cancelPlayTimeout() {
        Runnable t = playTimeoutTask;
        if (t != null) { main.removeCallbacks(t); playTimeoutTask = null; }
    }

    // 缓冲进度每跨 10% 通知一次(仅准备阶段)
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
        // Notifies once per 10% step. In Java -1 / 10 is 0, so readings 0 to 9 are skipped and the
        // first notification comes at 10% or more.
        if (percent / 10 == lastBufferNotified / 10) return;
        lastBufferNotified = percent;
        // Only sent while preparing; once playing the UI reads the buffer through
        // getBufferPercent.
        if (status == STATUS_PREPARING && listener != null) listener.onStateChanged();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The timeout is cancelled and counters reset before anything else, since a prepared song
        // counts as success; focus is requested before start so other apps duck or pause.
        cancelPlayTimeout(); timeoutSkips = 0; prepared = true; errCount = 0; requestFocus();
        // Seeks only for a positive saved position, then starts or stays paused as autoPlay says;
        // playedCount, prefetch, preheat and save run only on an actual start.
        try { if (pendingSeekMs > 0) { mp.seekTo(pendingSeekMs); SpectrumData.syncPosition(pendingSeekMs); } pendingSeekMs = -1; if (autoPlay) { mp.start(); status = STATUS_PLAYING; playedCount++; maybePrefetch(); preheatNext(); saveLastPos(); } else { status = STATUS_PAUSED; } } catch (Exception e) { status = STATUS_ERROR; }
        // Reset so the next prepare plays unless a caller clears it again.
        autoPlay = true;
        // The visualizer is reattached if the attach in startPrepare failed, and it runs only
        // while playing.
        if (capture != null) { if (!capture.isAttached()) attachSpectrum(); capture.setEnabled(status == STATUS_PLAYING); }
        // 开播 2.5s 后探测一次 Visualizer 是否有数据
        main.removeCallbacks(spectrumProbe);
        // The probe is rescheduled here so it measures from the real start of playback.
        if (status == STATUS_PLAYING) main.postDelayed(spectrumProbe, 2500);
        SpectrumData.setPlaying(status == STATUS_PLAYING);
        notifyState(); updateNotification();
        // 后台拉取专辑封面供通知栏封面显示（仅当歌曲有封面且与当前封面不同时）
        Song c = getCurrent();
        if (c != null) {
            loadExtLyrics(c);   // 拉取外部歌词
            // A cover is downloaded only when the song has one and it differs from the art already
            // held.
            if (!(c.coverUrl == null || c.coverUrl.length() <= 0 || c.coverUrl.equals(mediaArtUrl))) loadAlbumArt(c.coverUrl);
        }
    }
    private final Runnable spectrumProbe = new Runnable() { @Override public void run() {
        if (status != STATUS_PLAYING) return;
        // A visualizer that is attached but silent is detached, so beat data drives the display
        // instead.
        if (capture != null && capture.isAttached() && !capture.isProducing()) {
            // 挂上后仍无数据：释放 Visualizer，改由节拍接管
            capture.detach(); Log.i("SpCap", "Visualizer silent after attach, released; beat track takes over");
        }
    } };
    // 每 8s 用播放进度校准一次节拍
    private final Runnable beatTick = new Runnable() { @Override public void run() {
        // Corrects beat timing against the real position every 8 s while playing.
        try { if (status == STATUS_PLAYING) SpectrumData.tickBeat(getPosition()); } catch (Throwable ignored) {}
        main.postDelayed(this, 8000);
    } };
    // 开播即预抓接下来 1~2 首的可播流(后台线程)，切歌时地址已就绪
    private void preheatNext() {
        try {
            // 非随机模式同时预抓上一首
            if (playlist.size() < 2) return;
            Song n = peekNext();
            // In random mode the previous song is not preheated because prevShuffleIndex picks it
            // from history.
            Song prev = (mode != MODE_RANDOM && playlist.size() > 1) ? playlist.get((index - 1 + playlist.size()) % playlist.size()) : null;
            // The previous song is skipped when it is the same as the next one, as in a two-song
            // list.
            preheatOne(n); if (prev != null && (n == null || !prev.key().equals(n.key()))) preheatOne(prev);
        } catch (Throwable ignored) {}
    }
    private void preheatOne(final Song n) {
        if (n == null || n.isLocal()) return;
        // Local songs and songs with a stream URL need no resolution.
        if (n.streamUrl != null && n.streamUrl.length() > 0) return;
        if (SRC_BILI.equals(n.source)) return;                     // B站源不预抓
        // add returns false while the same key is already resolving, so one song is never resolved
        // twice at once.
        final String k = n.key(); if (!preheatingKeys.add(k)) return;
        new Thread(new Runnable() { @Override public void run() {
            try { String u = SourceApi.resolveSong(n); Song cur = getCurrent();   // 非本地代理地址且不是当前歌时才写回 streamUrl
                if (u != null && u.indexOf("127.0.0.1") < 0 && (cur == null || !k.equals(cur.key())) && (n.streamUrl == null || n.streamUrl.length() == 0)) { n.streamUrl = u; } } catch (Throwable ignored) {}
            // Removed after any outcome, since exceptions are caught above, so a failed preheat
            // can be retried.
            preheatingKeys.remove(k);
        } }, "preheat-" + k.hashCode()).start();
    }

    public void setRefillProvider(RefillProvider p) { refillProvider = p; }

    // 剩余未播不多于 PREFETCH_REMAIN 首时后台续一批，去重后追加到列表末尾
    private void maybePrefetch() {
        // Only one fetch at a time; the flag is cleared when the result is posted back.
        if (refilling) return;
        if (!stationMode && refillProvider == null) return;
        // Example: 20 songs with playedCount 12 leave 8 remaining, which is not more than 8, so a
        // batch is fetched.
        if (playlist.size() - playedCount > PREFETCH_REMAIN) return;
        refilling = true;
        new Thread(new Runnable() { @Override public void run() {
            List<Song> more = null;
            if (stationMode) more = DouyinHot.fetch(40);
            else { try { more = refillProvider.refillBatch(); } catch (Throwable ignored) {} }
            final List<Song> f = more;
            main.post(new Runnable() { @Override public void run() {
                refilling = false;
                if (f == null || f.isEmpty()) return;
                int before = playlist.size();
                for (int fi = 0; fi < f.size(); fi++) { Song x = f.get(fi);
                    boolean dup = false; for (int j = 0; j < playlist.size(); j++) if (playlist.get(j).key().equals(x.key())) { dup = true; break; }
                    if (!dup) playlist.add(x); }
                // playedCount restarts so the next fetch waits until the new songs are mostly
                // played.
                playedCount = 0;
                if (playlist.size() > before) notifyState();
            } });
        } }).start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After-current sleep pauses instead of advancing and clears the timer state.
        if (sleepMode == SLEEP_AFTER_CURRENT) {
            sleepMode = 0; sleepAtMs = 0;
            pause();
            try { Toast.makeText(this, "睡眠定时：本曲播完已停止", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
            return;
        }
        // Single mode replays from the start; if that throws, control falls through to next.
        if (mode == MODE_SINGLE) {
            try {
                mp.seekTo(0); SpectrumData.syncPosition(0); mp.start();
                status = STATUS_PLAYING; notifyState(); updateNotification();
                return;
            } catch (Exception ignored) {}
        }
        // Order and random modes advance, which may trigger a refill at the end of the list.
        next();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Marked unprepared first so getPosition and seekTo stop touching the failed player.
        prepared = false;
        releasePlayer();
        try {
            Song cur = getCurrent();
            String msg = "播放器 onError · what=" + what + " extra=" + extra
                    + (cur == null ? "" : " · " + cur.artist + " - " + cur.title + " · 源 " + cur.source);
            // A failed stream is logged with its URL; otherwise as a playback error.
            if (cur != null && cur.streamUrl != null && cur.streamUrl.length() > 0) DebugLog.net(cur.streamUrl, msg, null);
            else DebugLog.play(msg);
        } catch (Throwable ignored) {}
        // 电台模式出错自动跳下一首，最多连续 8 次
        if (stationMode && errCount < 8) {
            errCount++;
            // next is posted rather than called directly so the switch runs after this callback
            // has returned.
            main.post(new Runnable() { @Override public void run() { next(); } });
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
        status = STATUS_ERROR; notifyState(); updateNotification();
        return true;
    }

    private void releasePlayer() {
        // Cancelling the timeout here means no older timeout can skip the next song.
        cancelPlayTimeout();
        prepared = false;
        // Visualizer, equalizer and loudness effects are bound to this player's audio session, so
        // they are released before the player.
        if (capture != null) capture.detach();
        try { if (eq != null) eq.release(); } catch (Throwable ignored) {}
        eq = null;
        try { if (loud != null) loud.release(); } catch (Throwable ignored) {}
        loud = null;
        // Spectrum state is cleared so the display does not keep the old song's data.
        SpectrumData.reset();
        if (player != null) {
            try { player.reset(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    private void requestFocus() {
        if (audio == null) return;
        // Focus is requested for the music stream with a permanent gain; changes are reported to
        // focusListener.
        try { audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN); } catch (Exception ignored) {}
    }
    private void abandonFocus() {
        if (audio == null) return;
        try { audio.abandonAudioFocus(focusListener); } catch (Exception ignored) {}
    }

    private void attachSpectrum() {
        if (capture == null || player == null) return;
        // 挂上 Visualizer，2.5s 后探测是否真有数据
        try { capture.attach(player.getAudioSessionId()); } catch (Throwable ignored) {}
        main.removeCallbacks(spectrumProbe);
        main.postDelayed(spectrumProbe, 2500);
    }

    // 重新挂载频谱采集
    public void retrySpectrum() {
        if (capture == null) capture = new SpectrumCapture();
        if (player == null) return;
        // The visualizer is detached and attached again to the current session, and enabled only
        // while playing.
        capture.detach(); attachSpectrum(); capture.setEnabled(status == STATUS_PLAYING);
    }
    // 是否采到真实频谱数据
    public boolean isSpectrumReal() { return capture != null && capture.isEnabled() && capture.hasEverSignal() && SpectrumData.hasRealData(); }

    // 每次新建播放器都要按新的音频会话重新绑定均衡器/响度增强。
    private void applyEq() {
        try {
            if (eq != null) { try { eq.release(); } catch (Throwable ig) {} eq = null; }
            if (player == null || eqPreset < 0) return;
            // Priority 0, attached to the current player's audio session.
            eq = new Equalizer(0, player.getAudioSessionId());
            short np = eq.getNumberOfPresets();
            // A saved preset beyond the device's count still enables the equalizer without a
            // preset.
            if (eqPreset < np) eq.usePreset((short) eqPreset);
            eq.setEnabled(true);
        } catch (Throwable t) { eq = null; }
    }
    public void setEqPreset(int p) { eqPreset = p; getSharedPreferences("cfg", MODE_PRIVATE).edit().putInt("eqpreset", p).apply(); applyEq(); }
    public int getEqPreset() { return eqPreset; }

    private void applyLoud() {
        try {
            if (loud != null) { try { loud.release(); } catch (Throwable ig) {} loud = null; }
            // Example: loudGain 6 becomes a target of 600 mB.
            if (player == null || loudGain <= 0) return;
            loud = new LoudnessEnhancer(player.getAudioSessionId());
            loud.setTargetGain(loudGain * 100);   // 单位 mB
            loud.setEnabled(true);
        } catch (Throwable t) { loud = null; }
    }
    public void setLoudGain(int dB) { loudGain = dB; getSharedPreferences("cfg", MODE_PRIVATE).edit().putInt("loudgain", dB).apply(); applyLoud(); }
    public int getLoudGain() { return loudGain; }
    /** 静态方法：无需绑定服务即可查询均衡器预设名。 */
    public static String[] eqPresetNames() {
        Equalizer e = null;
        // Session 0 is used only to read preset names; the equalizer is released in finally, and
        // null means no presets or failure.
        try { e = new Equalizer(0, 0); short np = e.getNumberOfPresets(); if (np <= 0) return null; String[] a = new String[np]; for (int i = 0; i < np; i++) a[i] = e.getPresetName((short) i); return a; }
        catch (Throwable t) { return null; } finally { if (e != null) { try { e.release(); } catch (Throwable ig) {} } }
    }

    /**
     * Resets errCount so station mode gets a fresh allowance of 8 error skips.
     */
    public void setStationMode(boolean s) { stationMode = s; errCount = 0; }
    public boolean isStationMode() { return stationMode; }

    public void setListener(Listener l) { listener = l; }
    /** 按 API 版本启动服务(26+ 走前台服务)，异常忽略。 */
    public static void startServiceCompat(Context ctx, Intent it) {
        if (ctx == null || it == null) return;
        // On API 26 and later, a service started this way must call startForeground shortly
        // afterwards. updateNotification does that, or onStartCommand's placeholder when no song
        // is loaded.
        try { if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it); else ctx.startService(it); }
        catch (Throwable ignored) {}
    }

    // ===== 通知栏 =====
    private void updateNotification() {
        // Without a current song nothing is posted, which keeps onStartCommand's placeholder in
        // place.
        Song cur = getCurrent(); if (cur == null) return;
        PendingIntent pi = contentIntent();
        // API 26 and later need a channel, so the builder comes from newBuilderWithChannel.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? newBuilderWithChannel() : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat_music).setContentTitle(cur.title).setContentText(cur.artist)
                .setContentIntent(pi).setTicker(cur.title + " - " + cur.artist)
                .setOngoing(status == STATUS_PLAYING).setShowWhen(false);
        boolean media = Build.VERSION.SDK_INT >= 21;
        // API 21+ uses the system media style tied to the session; older versions use a custom
        // layout.
        if (media) { if (mediaSession == null) createMediaSession(); applyMediaStyle(b); }
        else applyLegacyContent(b, cur, pi);
        try {
            Notification n = b.build();
            // The expanded card replaces the system big view; if building it fails, the standard
            // media notification is still posted.
            if (media) { try { n.bigContentView = buildMediaCard(cur); } catch (Throwable ignored) {} }
            // startForeground on every refresh both updates the notification and meets the
            // requirement from startForegroundService.
            startForeground(NOTIFY_ID, n);
        } catch (Throwable ignored) {}
    }

    private PendingIntent contentIntent() {
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new one.
        return PendingIntent.getActivity(this, 14, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), piFlags());
    }
    private PendingIntent actionIntent(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode, new Intent(this, PlayerService.class).setAction(action), piFlags());
    }
    private int piFlags() {
        // FLAG_IMMUTABLE exists from API 23, and Android 12 and later reject PendingIntents
        // without a mutability flag.
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private void applyMediaStyle(Notification.Builder b) {
        int playIcon = status == STATUS_PLAYING ? R.drawable.notify_pause : R.drawable.notify_play;
        // Each button has its own request code, so the five PendingIntents stay distinct.
        b.addAction(R.drawable.notify_heart, "收藏", actionIntent(ACTION_FAV, 11));
        b.addAction(R.drawable.notify_prev, "上一首", actionIntent(ACTION_PREV, 12));
        b.addAction(playIcon, status == STATUS_PLAYING ? "暂停" : "播放", actionIntent(ACTION_TOGGLE, 13));
        b.addAction(R.drawable.notify_next, "下一首", actionIntent(ACTION_NEXT, 14));
        b.addAction(R.drawable.notify_close, "关闭", actionIntent(ACTION_CLOSE, 15));
        Bitmap art = notificationArt(getCurrent());
        if (art != null) b.setLargeIcon(art);
        b.setCategory(Notification.CATEGORY_TRANSPORT);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Compact view shows actions 1, 2 and 3 in the order added: previous, play/pause and next.
        Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(1, 2, 3);
        if (mediaSession != null) { try { style.setMediaSession(mediaSession.getSessionToken()); } catch (Throwable ignored) {} }
        b.setStyle(style);
    }

    // 展开态的自定义大卡片：封面、收藏、切歌、进度
    private RemoteViews buildMediaCard(Song song) {
        RemoteViews v = new RemoteViews(getPackageName(), R.layout.notification_media_big);
        v.setTextViewText(R.id.nTitle, song.title == null ? "" : song.title);
        v.setTextViewText(R.id.nArtist, song.artist != null ? song.artist : "");
        Bitmap cover = roundCover(notificationArt(song));
        if (cover != null) v.setImageViewBitmap(R.id.nCover, cover);
        else v.setImageViewResource(R.id.nCover, R.drawable.notify_dark_headphone);
        boolean fav = false;
        try { Store.init(this); fav = Store.isFavorite(song); } catch (Throwable ignored) {}
        v.setImageViewResource(R.id.nFav, fav ? R.drawable.notify_dark_heart_filled : R.drawable.notify_dark_heart);
        v.setImageViewResource(R.id.nPlay, status == STATUS_PLAYING ? R.drawable.notify_dark_pause : R.drawable.notify_dark_play);
        v.setOnClickPendingIntent(R.id.nFav, actionIntent(ACTION_FAV, 21));
        v.setOnClickPendingIntent(R.id.nPrev, actionIntent(ACTION_PREV, 22));
        v.setOnClickPendingIntent(R.id.nPlay, actionIntent(ACTION_TOGGLE, 23));
        v.setOnClickPendingIntent(R.id.nNext, actionIntent(ACTION_NEXT, 24));
        v.setOnClickPendingIntent(R.id.nClose, actionIntent(ACTION_CLOSE, 25));
        v.setOnClickPendingIntent(R.id.nHeadphone, actionIntent(ACTION_HEADSET, 26));
        v.setOnClickPendingIntent(R.id.nCover, contentIntent());
        int dur = getDuration(), pos = getPosition();
        // A zero duration becomes 1 so the division below is safe; the total then shows 00:00.
        if (dur <= 0) dur = 1;
        // Progress is in thousandths. Example: 90,000 of 240,000 ms gives 375; values past the end
        // are clamped to 1000.
        int p = (int) (Math.max(0, pos) * 1000L / dur);
        v.setProgressBar(R.id.nProgress, 1000, p > 1000 ? 1000 : p, false);
        v.setTextViewText(R.id.nCur, mmss(Math.max(0, pos)));
        v.setTextViewText(R.id.nTotal, mmss(Math.max(0, dur)));
        v.setOnClickPendingIntent(R.id.nProgress, contentIntent());
        return v;
    }

    private static String mmss(int ms) {
        // Example: 125,000 ms gives 125 s, written as 02:05.
        int sec = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    // 已下载的封面与当前歌匹配则用它，否则用默认封面
    private Bitmap notificationArt(Song song) {
        String url = song != null && song.coverUrl != null ? song.coverUrl : "";
        Bitmap art = mediaArt;
        // Downloaded art is used only when it is still valid and matches this song's cover URL.
        if (art != null && !art.isRecycled() && url.length() > 0 && url.equals(mediaArtUrl)) return mediaArt;
        if (song == null) return null;
        // Otherwise a default cover is built from the title and key.
        return DefaultCoverArt.get().artFor(song.title, song.key());
    }

    // 居中裁成正方形(最大 320px)并做圆角，按源图缓存
    private Bitmap roundCover(Bitmap src) {
        if (src == null || src.isRecycled()) return null;
        // Rounding is skipped when the same source bitmap was rounded before.
        if (roundArtSrc == src && roundArt != null && !roundArt.isRecycled()) return roundArt;
        try {
            int min = Math.min(src.getWidth(), src.getHeight());
            if (min <= 0) return null;
            // Example: a 500x400 source gives size 320, a 400 square cropped with dx 50 and dy 0,
            // and a corner radius of 64.
            int size = min <= 320 ? min : 320;
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float f = size, r = f * 0.2f;
            canvas.drawRoundRect(new RectF(0f, 0f, f, f), r, r, paint);
            // SRC_IN keeps cover pixels only where the rounded rectangle was drawn, which cuts the
            // corners.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            int w = src.getWidth(), h = src.getHeight(), m = Math.min(w, h);
            int dx = (w - m) / 2, dy = (h - m) / 2;
            canvas.drawBitmap(src, new Rect(dx, dy, dx + m, dy + m), new Rect(0, 0, size, size), paint);
            roundArtSrc = src; roundArt = out;
            return out;
        } catch (Throwable t) { return src; }
    }

    // API 21 以下的自定义通知布局
    private void applyLegacyContent(Notification.Builder b, Song song, PendingIntent pi) {
        RemoteViews v = new RemoteViews(getPackageName(), R.layout.notification_player);
        v.setTextViewText(R.id.nTitle, song.title);
        v.setTextViewText(R.id.nArtist, song.artist);
        v.setImageViewBitmap(R.id.nPrev, NotifyIcons.icon(this, NotifyIcons.PREV));
        // Play shows a pause icon while playing, matching what a tap will do.
        v.setImageViewBitmap(R.id.nPlay, NotifyIcons.icon(this, status == STATUS_PLAYING ? NotifyIcons.PAUSE : NotifyIcons.PLAY));
        v.setImageViewBitmap(R.id.nNext, NotifyIcons.icon(this, NotifyIcons.NEXT));
        v.setOnClickPendingIntent(R.id.nPrev, actionIntent(ACTION_PREV, 11));
        v.setOnClickPendingIntent(R.id.nPlay, actionIntent(ACTION_TOGGLE, 12));
        v.setOnClickPendingIntent(R.id.nNext, actionIntent(ACTION_NEXT, 13));
        v.setOnClickPendingIntent(R.id.nOpen, pi);
        b.setContent(v);
    }

    private Notification.Builder newBuilderWithChannel() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created once; IMPORTANCE_LOW, no sound and no vibration keep
            // refreshes silent.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "音乐播放", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("播放控制与当前歌曲信息");
                ch.setSound(null, null);
                ch.enableVibration(false);
                nm.createNotificationChannel(ch);
            }
        } catch (Throwable ignored) {}
        // This constructor exists only on API 26+, and only callers on those versions reach it.
        return new Notification.Builder(this, CHANNEL_ID);
    }

    // 媒体按键码 -> 内部动作(仅处理按下)
    public static String mediaKeyAction(int keyCode, int keyAction) {
        // Only key-downs map to an action, so one press triggers one action.
        if (keyAction != KeyEvent.ACTION_DOWN) return null;
        switch (keyCode) {
            // A headset hook toggles like play/pause; fast forward and rewind keys are treated as
            // next and previous rather than seeks.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return ACTION_MEDIA_TOGGLE;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return ACTION_MEDIA_RESUME;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return ACTION_MEDIA_PAUSE;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return ACTION_MEDIA_NEXT;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return ACTION_MEDIA_PREV;
            default:
                return null;
        }
    }

    // ===== listeners =====
    public interface Listener { void onStateChanged(); void onVoiceTap(); }
}
