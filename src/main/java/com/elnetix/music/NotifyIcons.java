/*
 * Draws media control glyphs into transparent bitmaps for the notification and lock screen, and
 * caches each one by kind, colour and pixel size. The two-argument icon looks up the colour from
 * the skin and passes it to the three-argument form. That form scales a 24-unit canvas to the
 * output size, builds the glyph path and stores the bitmap. Both methods are synchronized on the
 * class, which protects the shared HashMap.
 */
package com.elnetix.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知栏 / 锁屏媒体控件的图标，用代码绘制的矢量按钮（透明底）。
 *
 *   - icon(ctx, kind)          使用当前皮肤的 accent 色。
 *   - icon(ctx, kind, color)   使用指定颜色。
 * 按 (kind, color, size) 缓存 Bitmap，每种图标只画一次。
 */
public final class NotifyIcons {

    private NotifyIcons() { }

    public static final int PREV = 0, PLAY = 1, PAUSE = 2, NEXT = 3, CLOSE = 4;

    private static final float GRID = 24f;   // 按钮图标沿用 24×24 的逻辑坐标系，画时按尺寸缩放
    private static final int OUT_DP = 36;    // 输出边长（dp）

    private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /** 默认配色：当前皮肤的 accent 色 */
    public static synchronized Bitmap icon(Context ctx, int kind) {
        return icon(ctx, kind, iconColor(ctx));
    }

    /** 自定义配色 */
    public static synchronized Bitmap icon(Context ctx, int kind, int color) {
        // For example, density 3 gives 108 px and a canvas scale of 4.5. The minimum of 24 px
        // applies at very low densities.
        int out = Math.max(24, Math.round(OUT_DP * ctx.getResources().getDisplayMetrics().density));
        // Size is part of the key, so a density change draws a new bitmap. Entries are never
        // removed from the map.
        String key = kind + "|" + color + "|" + out;
        Bitmap cached = cache.get(key);
        // A bitmap that was recycled is drawn again and replaces the stale entry.
        if (cached != null && !cached.isRecycled()) return cached;

        Bitmap bmp = Bitmap.createBitmap(out, out, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float s = out / GRID;
        c.scale(s, s);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);

        Path path = new Path();
        // All coordinates are in the 24×24 grid. Triangles are closed paths, and the bars are
        // rectangles inside the same path.
        switch (kind) {
            case PREV:  // |◀  上一首 = 左竖杆 + 朝左三角
                path.addRect(4f, 4f, 6.5f, 20f, Path.Direction.CW);
                path.moveTo(19.5f, 4f);
                path.lineTo(19.5f, 20f);
                path.lineTo(9f, 12f);
                path.close();
                break;
            case PLAY:  // ▶ 播放 = 朝右单三角
                path.moveTo(7f, 4f);
                path.lineTo(7f, 20f);
                path.lineTo(19.5f, 12f);
                path.close();
                break;
            case PAUSE: // ❚❚ 暂停 = 双竖杆
                path.addRect(6f, 4f, 10f, 20f, Path.Direction.CW);
                path.addRect(14f, 4f, 18f, 20f, Path.Direction.CW);
                break;
            case NEXT:  // ▶| 下一首 = 左三角 + 右竖杆
                path.moveTo(4.5f, 4f);
                path.lineTo(4.5f, 20f);
                path.lineTo(15f, 12f);
                path.close();
                path.addRect(17.5f, 4f, 20f, 20f, Path.Direction.CW);
                break;
            case CLOSE: // × 关闭：描边线条
                // Only CLOSE is stroked; its 2.6-unit stroke width is scaled by the canvas like
                // the coordinates.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.6f);
                p.setStrokeCap(Paint.Cap.ROUND);
                path.moveTo(7f, 7f);
                path.lineTo(17f, 17f);
                path.moveTo(17f, 7f);
                path.lineTo(7f, 17f);
                break;
            // An unknown kind draws the play triangle.
            default:
                path.moveTo(7f, 4f);
                path.lineTo(7f, 20f);
                path.lineTo(19.5f, 12f);
                path.close();
                break;
        }
        c.drawPath(path, p);
        // The same bitmap is handed to every later caller with the same key.
        cache.put(key, bmp);
        return bmp;
    }

    /** 按钮图标跟随当前皮肤的 accent 配色；皮肤管理器不可用时读取保存的皮肤设置。 */
    private static int iconColor(Context ctx) {
        try {
            SkinManager mgr = SkinManager.get();
            // Checks the live skin manager first, then the saved "skin" preference (default
            // "aurora"), and uses a fixed colour if anything throws.
            if (mgr != null && mgr.skin() != null) return mgr.skin().accent;
            SharedPreferences p = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE);
            return Skins.byId(p.getString("skin", Skins.DEFAULT)).accent;
        } catch (Throwable t) { return 0xFF2BE0A8; }
    }
}
