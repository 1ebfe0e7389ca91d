/*
 * Keeps one static copy of the widget state (song, play state, lyric lines and progress) and saves
 * it to SharedPreferences so a cold process can still draw the widgets. The state is read lazily
 * on first use. updateAll and updateLyric change that state, persist it and call render. render
 * visits every placed instance of the three providers, picks a size tier for each one and builds
 * its RemoteViews. A cover that is not cached triggers an async load, which re-renders only if
 * that cover is still current. Button taps go out as broadcasts to NiuWidgetProvider, and a tap on
 * the root opens MainActivity.
 */
package com.elnetix.music;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * 桌面小组件的状态中枢：保存歌名/歌手/封面/播放态/歌词/进度，落盘到 Prefs，
 * 并按各小组件的档位（Mini / Square / Wide）渲染。
 */
public final class WidgetUpdater {

    /**
     * Name of the prefs file; each key below holds one of the static fields of the same meaning.
     */
    private static final String SP = "widget_state";
    private static final String K_HAS = "has";
    private static final String K_TITLE = "title";
    private static final String K_ARTIST = "artist";
    private static final String K_COVER = "cover";
    private static final String K_PLAYING = "playing";
    private static final String K_LYRIC_HAS = "lhas";
    private static final String K_LYRIC_CUR = "lcur";
    private static final String K_LYRIC_NEXT = "lnext";
    private static final String K_POS = "pos";
    private static final String K_DUR = "dur";
    private static final String K_KEY = "key";

    /**
     * Tier values are compared in pickTier, bgSize and build to choose the layout, sizes and which
     * views get filled.
     */
    public static final int TIER_MINI = 0;
    public static final int TIER_SQUARE = 1;
    public static final int TIER_WIDE = 2;

    // 内存中的状态，同时落盘到 Prefs，供冷启动时渲染。
    private static boolean loaded = false;
    private static boolean hasSong = false;
    private static String sTitle = "", sArtist = "", sCover = "";
    private static boolean sPlaying = false;
    private static boolean sLyricHas = false;
    private static String sLyricCur = "", sLyricNext = "";
    private static int sPos = 0, sDur = 0;
    private static String sSongKey = "";
    /**
     * Position used at the last persisted redraw; updateLyric compares its 1/50 step with the new
     * position's step, and a song change resets it to 0.
     */
    private static int sLastRenderPos = 0;

    private WidgetUpdater() {}

    // ═══════ 状态桥（单一真源 → Prefs → 渲染）═══════

    /** 首次使用时从 Prefs 读取状态。 */
    private static void ensureLoaded(Context c) {
        if (loaded) return;
        // The flag is set before the read, so a read that throws is not retried and the fields
        // keep their defaults.
        loaded = true;
        try {
            SharedPreferences sp = c.getSharedPreferences(SP, Context.MODE_PRIVATE);
            hasSong = sp.getBoolean(K_HAS, false);
            sTitle = sp.getString(K_TITLE, "");
            sArtist = sp.getString(K_ARTIST, "");
            sCover = sp.getString(K_COVER, "");
            sPlaying = sp.getBoolean(K_PLAYING, false);
            sLyricHas = sp.getBoolean(K_LYRIC_HAS, false);
            sLyricCur = sp.getString(K_LYRIC_CUR, "");
            sLyricNext = sp.getString(K_LYRIC_NEXT, "");
            sPos = sp.getInt(K_POS, 0);
            sDur = sp.getInt(K_DUR, 0);
            sSongKey = sp.getString(K_KEY, "");
            // 冷载后以 pos 作为进度条重绘基线；之后按 1/50 档递增更新。
            sLastRenderPos = sPos;
        } catch (Throwable t) { /* ignore */ }
    }

    /** 整体状态落盘。 */
    private static void persist(Context c) {
        try {
            // apply() writes asynchronously, and any exception is swallowed so a failed write
            // never blocks rendering.
            c.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
                .putBoolean(K_HAS, hasSong)
                .putString(K_TITLE, sTitle)
                .putString(K_ARTIST, sArtist)
                .putString(K_COVER, sCover)
                .putBoolean(K_PLAYING, sPlaying)
                .putBoolean(K_LYRIC_HAS, sLyricHas)
                .putString(K_LYRIC_CUR, sLyricCur)
                .putString(K_LYRIC_NEXT, sLyricNext)
                .putInt(K_POS, sPos)
                .putInt(K_DUR, sDur)
                .putString(K_KEY, sSongKey)
                .apply();
        } catch (Throwable t) { /* ignore */ }
    }

    /** 同步当前歌曲与播放态；切歌时重置歌词与进度并清位图缓存。 */
    public static void updateAll(Context c, Song cur, boolean playing) {
        ensureLoaded(c);
        // A null song maps to the empty key, so going from a song to null counts as a change,
        // while null to null does not.
        String key = cur == null ? "" : cur.key();
        boolean songChanged = !key.equals(sSongKey);
        hasSong = cur != null;
        // Null song fields become empty strings, so the length checks in build never see null.
        sTitle = cur != null && cur.title != null ? cur.title : "";
        sArtist = cur != null && cur.artist != null ? cur.artist : "";
        sCover = cur != null && cur.coverUrl != null ? cur.coverUrl : "";
        sPlaying = playing;
        sSongKey = key;
        if (songChanged) {
            sLyricHas = false; sLyricCur = ""; sLyricNext = "";
            // The duration comes from the song with a plain int cast; later lyric updates
            // overwrite sDur with the player's value.
            sPos = 0; sDur = cur == null ? 0 : (int) cur.durationMs; sLastRenderPos = 0;
        }
        persist(c);
        // The cache is cleared only on a song change, after the state is saved and before render
        // draws the new song.
        if (songChanged) WidgetArt.clearCache();
        render(c);
    }

    /** 同步歌词与进度；仅当歌词变化或进度跨过 1/50 档时才落盘并重绘。 */
    public static void updateLyric(Context c, String cur, String next, boolean has,
                                   int posMs, int durMs) {
        ensureLoaded(c);
        if (cur == null) cur = "";
        if (next == null) next = "";
        // Compares against the stored values before they are overwritten on the next lines.
        boolean lyricChanged = has != sLyricHas || !cur.equals(sLyricCur) || !next.equals(sLyricNext);
        sLyricHas = has;
        sLyricCur = cur;
        sLyricNext = next;
        // Position and duration are stored even when no redraw follows, so the next render shows
        // the latest values.
        sPos = posMs;
        sDur = durMs;
        // With dur 200000, 3000 ms gives step 0 (0.75 truncated) and 4000 ms gives step 1, so this
        // triggers about one redraw per 2% of the track.
        boolean progressDue = durMs > 0
            && progressStep(posMs, durMs) != progressStep(sLastRenderPos, durMs);
        // The early return also skips persist, so the saved position can lag the in-memory one by
        // up to one step.
        if (!lyricChanged && !progressDue) return;
        sLastRenderPos = posMs;
        persist(c);
        render(c);
    }

    /** 进度 → 1/50 档，用于限制重绘频率。 */
    static int progressStep(int posMs, int durMs) {
        if (durMs <= 0) return 0;
        // The position is clamped to 0..dur and multiplied as a long so large values times 50
        // cannot overflow int; the result is 0..50, and it is 50 only once pos reaches dur.
        return (int) ((long) Math.max(0, Math.min(durMs, posMs)) * 50L / durMs);
    }

    /** 切肤：把所有档位重绘到最新皮肤（背景图缓存需重出）。 */
    public static void onSkinChanged(Context c) {
        // A skin change clears the cached art, then redraws every tier with the new skin.
        WidgetArt.clearCache();
        render(c);
    }

    /**
     * The live SkinManager skin comes first, then the id saved under "skin" in the "cfg" prefs
     * (default "aurora"), and the default skin on any exception.
     */
    private static Skin skin(Context c) {
        try {
            SkinManager m = SkinManager.get();
            if (m != null && m.skin() != null) return m.skin();
            SharedPreferences sp = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
            return Skins.byId(sp.getString("skin", "aurora"));
        } catch (Throwable t) {
            return Skins.defaultSkin();
        }
    }

    // ═══════ 多档位渲染 ═══════

    /** 对全部在线小组件重画（按各自 provider 走档位）。 */
    public static void render(Context c) {
        // Loading here lets a system-triggered render draw the stored state before any update
        // call.
        ensureLoaded(c);
        // Any exception stops the remaining instances silently, so one failure can leave later
        // widgets stale.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            ComponentName[] providers = providers(c);
            for (int pi = 0; pi < providers.length; pi++) {
                int[] ids = mgr.getAppWidgetIds(providers[pi]);
                // A provider with no placed instances is skipped.
                if (ids == null || ids.length == 0) continue;
                int defaultTier = defTierOf(providers[pi]);
                for (int j = 0; j < ids.length; j++) {
                    // 按实测宽高选档，缺失时用类级兜底
                    int tier = tierOf(mgr, ids[j], defaultTier);
                    RemoteViews rv = build(c, tier);
                    mgr.updateAppWidget(ids[j], rv);
                }
            }
        } catch (Throwable ignored) {}
    }

    private static ComponentName[] providers(Context c) {
        // NiuWidgetProvider is listed here and is also the target of every button broadcast.
        return new ComponentName[]{
            new ComponentName(c, NiuWidgetProvider.class),
            new ComponentName(c, WidgetMiniProvider.class),
            new ComponentName(c, WidgetSquareProvider.class)
        };
    }

    /** 类级兜底档位：Mini/Square 对应各自档位，其余为 WIDE。 */
    private static int defTierOf(ComponentName provider) {
        // Matches by class-name suffix; NiuWidgetProvider and any other name fall through to WIDE.
        String cls = provider.getClassName();
        if (cls.endsWith("WidgetMiniProvider")) return TIER_MINI;
        if (cls.endsWith("WidgetSquareProvider")) return TIER_SQUARE;
        return TIER_WIDE;
    }

    /** 从小组件选项读取最小宽高选档；读不到时用 fallback。 */
    private static int tierOf(AppWidgetManager mgr, int appWidgetId, int fallback) {
        try {
            // A missing size key reads as 0, which pickTier treats as unknown and answers with the
            // fallback.
            Bundle opts = mgr.getAppWidgetOptions(appWidgetId);
            if (opts == null) return fallback;
            return pickTier(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0),
                            opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0), fallback);
        } catch (Throwable t) {
            return fallback;
        }
    }

    /** 实测 (min_width, min_height) → 选档；任一缺失 → 用兜底 fallback。 */
    static int pickTier(int minW, int minH, int fallback) {
        // Worked cases: 250×110 gives WIDE, 150×110 gives SQUARE, 250×60 gives MINI because width
        // alone is not enough, and 0×110 gives the fallback.
        if (minW <= 0 || minH <= 0) return fallback;
        if (minW >= 200 && minH >= 88) return TIER_WIDE;
        if (minH >= 88) return TIER_SQUARE;   // 高度够而宽度不足 → 方形档
        return TIER_MINI;
    }

    /** 背景位图尺寸：按档位取固定 dp → px，并 clamp 到上下限。 */
    private static int[] bgSize(Context c, int tier) {
        float d = c.getResources().getDisplayMetrics().density;
        // Guards against a zero density, which would otherwise shrink every size to the lower
        // clamp.
        if (d <= 0) d = 1f;
        int wDp, hDp;
        if (tier == TIER_MINI) {
            wDp = 110; hDp = 46;
        } else if (tier == TIER_SQUARE) {
            wDp = 110; hDp = 110;
        } else {
            wDp = 250; hDp = 110;
        }
        int bw = Math.round(wDp * d);
        int bh = Math.round(hDp * d);
        // Clamped to 80..720 px wide and 40..400 px high; at density 3 the wide tier is 750×330 px
        // and becomes 720×330.
        return new int[]{ Math.min(720, Math.max(80, bw)), Math.min(400, Math.max(40, bh)) };
    }

    private static RemoteViews build(final Context c, int tier) {
        Skin skin = skin(c);
        final int layout = tier == TIER_MINI ? R.layout.widget_mini
            : tier == TIER_SQUARE ? R.layout.widget_square
                                  : R.layout.widget_player;
        RemoteViews rv = new RemoteViews(c.getPackageName(), layout);

        // 背板：按档位尺寸绘制，圆角 = skin.radiusCard
        int[] sz = bgSize(c, tier);
        rv.setImageViewBitmap(R.id.wBg, WidgetArt.background(c, skin, sz[0], sz[1], skin.radiusCard));
        // An empty title shows the no-song text even when a song is set.
        rv.setTextViewText(R.id.wTitle, hasSong && sTitle.length() > 0 ? sTitle : c.getString(R.string.no_song));
        rv.setTextColor(R.id.wTitle, skin.textPri);
        // The Mini tier fills only the title, background, play button, root click and cover;
        // artist, progress and prev/next are skipped.
        if (tier != TIER_MINI) {
            rv.setTextViewText(R.id.wArtist, hasSong && sArtist.length() > 0 ? sArtist : c.getString(R.string.widget_default_sub));
            rv.setTextColor(R.id.wArtist, skin.textSec);
        }

        if (tier == TIER_WIDE) {
            // 歌词：当前行用强调色，下一行用次要色
            rv.setTextViewText(R.id.wLyricCur,
                sLyricHas && sLyricCur.length() > 0 ? sLyricCur : c.getString(R.string.widget_lyric_none));
            rv.setTextColor(R.id.wLyricCur, sLyricHas && sLyricCur.length() > 0 ? skin.accent : skin.textTer);
            // The next line is blanked when there is no lyric, so stale text is not shown under
            // the placeholder.
            rv.setTextViewText(R.id.wLyricNext, sLyricHas ? sLyricNext : "");
            rv.setTextColor(R.id.wLyricNext, skin.textTer);
        }

        // 进度条（Mini 之外的档位）
        if (tier != TIER_MINI) {
            // The fraction comes from the stored pos/dur and is clamped to 0..1, and a zero
            // duration draws an empty bar; the bar bitmap is always 240×10.
            float frac = sDur > 0 ? (float)sPos / sDur : 0f;
            rv.setImageViewBitmap(R.id.wProgress,
                WidgetArt.progress(c, skin, 240, 10, Math.max(0f, Math.min(1f, frac))));
        }

        // 播放/暂停按钮
        rv.setImageViewBitmap(R.id.wPlay, WidgetArt.playButton(c, skin, sPlaying));

        // 上/下一首按钮（Mini 之外的档位）
        if (tier != TIER_MINI) {
            rv.setImageViewBitmap(R.id.wPrev, WidgetArt.ctrl(c, skin, 0));
            rv.setImageViewBitmap(R.id.wNext, WidgetArt.ctrl(c, skin, 3));
        }

        // 点击：上一首/下一首/播放切换走广播，点 root 打开主界面
        if (tier != TIER_MINI) {
            // Request codes 101–104 differ for each target, so FLAG_UPDATE_CURRENT keeps the
            // buttons' PendingIntents apart.
            rv.setOnClickPendingIntent(R.id.wPrev, broadcast(c, "com.elnetix.music.widget.PREV", 101));
            rv.setOnClickPendingIntent(R.id.wNext, broadcast(c, "com.elnetix.music.widget.NEXT", 103));
        }
        rv.setOnClickPendingIntent(R.id.wPlay, broadcast(c, "com.elnetix.music.widget.TOGGLE", 102));
        rv.setOnClickPendingIntent(R.id.wRoot, openApp(c, 104));

        // 封面：有缓存直接绘制；否则先画占位并异步加载，加载完成且仍是当前封面时重绘
        final int coverPx = tier == TIER_MINI ? 64 : (tier == TIER_SQUARE ? 124 : 116);
        // The cache is looked up only when a cover URL exists; an empty URL goes straight to the
        // placeholder.
        Bitmap raw = sCover.length() > 0 ? ImageLoader.get().getCached(sCover) : null;
        if (raw != null) {
            rv.setImageViewBitmap(R.id.wCover, WidgetArt.cover(c, skin, raw, sCover));
        } else {
            rv.setImageViewBitmap(R.id.wCover, WidgetArt.coverPlaceholder(c, skin, coverPx));
            // The async load runs only when a song with a cover is set, and asks for a 160 px
            // bitmap.
            if (hasSong && sCover.length() > 0) {
                final String wanted = sCover;
                ImageLoader.get().loadBitmap(sCover, 160, new ImageLoader.BitmapCallback() {
                    @Override public void onBitmap(Bitmap bmp) {
                        // The URL is captured at request time, so a late result for a previous
                        // song does not trigger a redraw.
                        if (bmp != null && wanted.equals(sCover)) render(c);
                    }
                });
            }
        }
        return rv;
    }

    private static PendingIntent broadcast(Context c, String action, int rc) {
        // An explicit intent to NiuWidgetProvider; the action string alone tells the receiver
        // which button was pressed.
        Intent i = new Intent(c, NiuWidgetProvider.class);
        i.setAction(action);
        return PendingIntent.getBroadcast(c, rc, i, piFlags());
    }

    private static PendingIntent openApp(Context c, int rc) {
        Intent i = new Intent(c, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context, and SINGLE_TOP
        // reuses the instance already on top.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, rc, i, piFlags());
    }

    // Android 12 起须显式声明可变性；FLAG_IMMUTABLE 自 API 23 起可用
    private static int piFlags() {
        // Below API 23 only FLAG_UPDATE_CURRENT is passed, because FLAG_IMMUTABLE does not exist
        // there.
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
