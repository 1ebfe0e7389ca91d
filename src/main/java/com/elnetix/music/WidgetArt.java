/*
 * Draws the home-screen widget's bitmaps in a Skin's colours: background panel, progress bar, play
 * and prev/next buttons, a rounded square cover and a placeholder cover. Each drawing method
 * except progress builds a string key from its kind, skin.id and size or state, returns the
 * LruCache entry if present, and otherwise draws a new ARGB_8888 bitmap on a Canvas and stores it.
 * playButton and ctrl share glyph for their icons, and cover and coverPlaceholder share
 * coverRadius. A cached bitmap is handed out as the same object to every caller with that key
 * until clearCache empties the cache.
 */
package com.elnetix.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.LruCache;

/**
 * 桌面小组件的位图素材：背板、进度条、播放键、切歌键、圆角封面与占位封面，按皮肤配色绘制。
 * 除进度条外都按参数缓存，换歌 / 换肤时由 WidgetUpdater 调 clearCache。
 */
public final class WidgetArt {
    private WidgetArt() {}

    /**
     * A fixed pixel size that is not scaled by density, so both button kinds are drawn at 96×96 on
     * every screen.
     */
    private static final int BTN_PX = 96;      // 按钮位图边长
    /**
     * Only an upper bound: cover shrinks larger sources to it but never enlarges smaller ones.
     */
    private static final int COVER_MAX = 256;  // 封面位图边长上限

    /**
     * LruCache's default sizeOf counts entries, so at most 24 bitmaps of all kinds and skins are
     * held, and the least recently used one is dropped first.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(24);

    /**
     * Keys name a skin only by skin.id, so if colours change under the same id the old drawings
     * come back until this is called.
     */
    public static void clearCache() {
        cache.evictAll();
    }

    private static float density(Context c) {
        // A null context or a non-positive density falls back to 1, so dp values are then used as
        // plain pixels.
        float d = c == null ? 1f : c.getResources().getDisplayMetrics().density;
        return d > 0 ? d : 1f;
    }

    private static Paint paint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    /** 背板：w×h 像素，圆角 radiusDp（dp），底色为皮肤上下渐变，细描边。 */
    public static Bitmap background(Context c, Skin skin, int w, int h, float radiusDp) {
        // createBitmap rejects zero or negative sizes, so both sides are raised to at least 1
        // before they enter the key.
        w = Math.max(1, w); h = Math.max(1, h);
        String key = "bg|" + skin.id + "|" + w + "x" + h + "|" + radiusDp;
        Bitmap b = cache.get(key);
        if (b != null) return b;
        b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        float d = density(c);
        // The radius is capped at half the shorter side so opposite corners never overlap; at
        // density 3, radiusDp 16 and 300×100 this gives min(48, 50) = 48.
        float r = Math.min(radiusDp * d, Math.min(w, h) / 2f);
        float sw = Math.max(1f, d);
        // The rectangle is inset by half the stroke width so the outline drawn on it stays fully
        // inside the bitmap; at density 3 the stroke is 3 px and the edges sit at 1.5 px.
        RectF rect = new RectF(sw / 2f, sw / 2f, w - sw / 2f, h - sw / 2f);
        Paint p = paint();
        p.setShader(new LinearGradient(0, 0, 0, h,
                SkinManager.mix(skin.bgTop, skin.surfaceAlt, 0.35f), skin.bgBottom, Shader.TileMode.CLAMP));
        cv.drawRoundRect(rect, r, r, p);
        // The shader must be cleared, or the outline would be painted with the gradient instead of
        // skin.stroke.
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sw);
        p.setColor(skin.stroke);
        cv.drawRoundRect(rect, r, r, p);
        cache.put(key, b);
        return b;
    }

    /** 进度条：w×h 像素，轨道 skin.track，已播部分 accent→accentAlt。frac 取 [0,1]。不缓存。 */
    public static Bitmap progress(Context c, Skin skin, int w, int h, float frac) {
        w = Math.max(1, w); h = Math.max(1, h);
        // A negative fraction draws only the track, and anything above 1 draws a full bar.
        frac = Math.max(0f, Math.min(1f, frac));
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        // A radius of half the height turns both the track and the filled part into pills.
        float r = h / 2f;
        Paint p = paint();
        p.setColor(skin.track);
        cv.drawRoundRect(new RectF(0, 0, w, h), r, r, p);
        if (frac > 0f) {
            // The filled part is at least as wide as it is tall, so its round ends stay whole.
            float fw = Math.max(h, w * frac);
            // The gradient spans the whole width rather than the filled part, so a pixel's colour
            // depends on its position: at half progress the fill stops at the middle colour.
            p.setShader(new LinearGradient(0, 0, w, 0, skin.accent, skin.accentAlt, Shader.TileMode.CLAMP));
            // Capping at w matters when the bar is taller than wide: with w 4 and h 8, fw is 8 but
            // only 4 px are drawn.
            cv.drawRoundRect(new RectF(0, 0, Math.min(w, fw), h), r, r, p);
        }
        return b;
    }

    /** 播放键：强调色渐变圆，正在播放画暂停双竖条，否则画播放三角。 */
    public static Bitmap playButton(Context c, Skin skin, boolean playing) {
        // Two entries per skin at most: one for the playing state and one for the paused state.
        String key = "play|" + skin.id + "|" + playing;
        Bitmap b = cache.get(key);
        if (b != null) return b;
        b = Bitmap.createBitmap(BTN_PX, BTN_PX, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        float s = BTN_PX;
        Paint p = paint();
        p.setShader(new LinearGradient(0, 0, s, s, skin.accent, skin.accentAlt, Shader.TileMode.CLAMP));
        // One pixel less than half the side keeps the anti-aliased edge of the circle inside the
        // bitmap.
        cv.drawCircle(s / 2f, s / 2f, s / 2f - 1f, p);
        p.setShader(null);
        p.setColor(skin.onAccent);
        // Kinds 1 and 2 are the play and pause shapes in glyph, so a playing state shows pause.
        glyph(cv, p, playing ? 2 : 1, s);
        cache.put(key, b);
        return b;
    }

    /** 切歌键：kind 0 = 上一首，3 = 下一首（1/2 是 playButton 的播放/暂停）。半透明圆底 + 主文字色图形。 */
    public static Bitmap ctrl(Context c, Skin skin, int kind) {
        // kind is not checked: 1 and 2 draw play and pause shapes, and any value other than 0, 1
        // or 2 falls through glyph as the next-track shape.
        String key = "ctrl|" + skin.id + "|" + kind;
        Bitmap b = cache.get(key);
        if (b != null) return b;
        b = Bitmap.createBitmap(BTN_PX, BTN_PX, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        float s = BTN_PX;
        Paint p = paint();
        // Dark skins get a nearly clear white disc (6 % opacity), light skins a mostly opaque one
        // (72 %).
        p.setColor(SkinManager.alpha(0xFFFFFFFF, skin.dark ? 0.06f : 0.72f));
        cv.drawCircle(s / 2f, s / 2f, s / 2f - 1f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setColor(skin.stroke);
        cv.drawCircle(s / 2f, s / 2f, s / 2f - 1f, p);
        // glyph draws filled shapes with this same paint, so the style must go back to FILL after
        // the outline.
        p.setStyle(Paint.Style.FILL);
        p.setColor(skin.textPri);
        glyph(cv, p, kind, s);
        cache.put(key, b);
        return b;
    }

    // 图形：0 上一首（竖条 + 左三角），1 播放（右三角），2 暂停（双竖条），3 下一首（右三角 + 竖条）
    private static void glyph(Canvas cv, Paint p, int kind, float s) {
        // g is the unit every glyph is measured in; for the 96 px buttons it is 15.36 px.
        float cx = s / 2f, cy = s / 2f, g = s * 0.16f;
        Path t = new Path();
        if (kind == 1) {
            // Nudged right so the triangle looks centred in the circle.
            t.moveTo(cx - g * 0.8f, cy - g * 1.2f);
            // The tip reaches 1.3g right of centre while the base sits 0.8g left, so with s 96 the
            // triangle spans about x 35.7 to 68.0.
            t.lineTo(cx + g * 1.3f, cy);
            t.lineTo(cx - g * 0.8f, cy + g * 1.2f);
            t.close();
            cv.drawPath(t, p);
        } else if (kind == 2) {
            // Each pause bar is 0.55g wide with its outer edge 0.9g from centre, leaving a gap of
            // 0.7g between the two bars.
            float bw = g * 0.55f;
            cv.drawRoundRect(new RectF(cx - g * 0.9f, cy - g * 1.1f, cx - g * 0.9f + bw, cy + g * 1.1f), 2f, 2f, p);
            cv.drawRoundRect(new RectF(cx + g * 0.9f - bw, cy - g * 1.1f, cx + g * 0.9f, cy + g * 1.1f), 2f, 2f, p);
        } else {
            // Prev and next are mirror images: a bar on the outside and a triangle pointing at it.
            float dir = kind == 0 ? -1f : 1f;
            // The bar sits g beyond the centre on the side of dir and is 0.35g wide, extending
            // back toward the centre.
            float barX = cx + dir * g;
            float bw = g * 0.35f;
            // drawRect needs left below right, which the min and max keep for both signs of dir.
            cv.drawRect(Math.min(barX, barX - dir * bw), cy - g, Math.max(barX, barX - dir * bw), cy + g, p);
            t.moveTo(cx - dir * g, cy - g);
            // The triangle's tip touches the bar's inner edge; for kind 3 at s 96 the base is at x
            // 32.64, the tip at 57.98 and the bar at 57.98–63.36.
            t.lineTo(barX - dir * bw, cy);
            t.lineTo(cx - dir * g, cy + g);
            t.close();
            cv.drawPath(t, p);
        }
    }

    /** 封面：居中裁成正方形、圆角（随 skin.radiusCover），按 urlKey 缓存。raw 为 null 时给占位。 */
    public static Bitmap cover(Context c, Skin skin, Bitmap raw, String urlKey) {
        // A null or empty source returns the 160 px placeholder, which is cached under its own
        // key, not under urlKey.
        if (raw == null || raw.getWidth() <= 0 || raw.getHeight() <= 0) return coverPlaceholder(c, skin, 160);
        // The key uses urlKey and not the pixels of raw, so a later call with the same skin and
        // urlKey returns the first drawing even if raw differs.
        String key = "cover|" + skin.id + "|" + urlKey;
        Bitmap b = cache.get(key);
        if (b != null) return b;
        int src = Math.min(raw.getWidth(), raw.getHeight());
        // The square side is the source's shorter side, shrunk to 256 if larger.
        int side = Math.min(COVER_MAX, src);
        b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        float scale = side / (float) src;
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        // Scaling makes the shorter side exactly fill the square and the translate centres the
        // longer one; an 800×600 source scales by 0.4267 to about 341×256 and shifts about −42.7
        // px in x, so the bitmap bounds crop equal strips from both sides.
        m.postTranslate((side - raw.getWidth() * scale) / 2f, (side - raw.getHeight() * scale) / 2f);
        BitmapShader sh = new BitmapShader(raw, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        sh.setLocalMatrix(m);
        Paint p = paint();
        p.setFilterBitmap(true);
        p.setShader(sh);
        // The radius is a proportion of the side, so the rounding looks the same at 256 px as on
        // the 160 px placeholder.
        float r = coverRadius(skin, side);
        cv.drawRoundRect(new RectF(0, 0, side, side), r, r, p);
        cache.put(key, b);
        return b;
    }

    /** 占位封面：px 边长的圆角方块，皮肤次表面渐变 + 强调色音符。 */
    public static Bitmap coverPlaceholder(Context c, Skin skin, int px) {
        // Sizes under 8 are raised to 8 before they enter the key.
        px = Math.max(8, px);
        String key = "ph|" + skin.id + "|" + px;
        Bitmap b = cache.get(key);
        if (b != null) return b;
        b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        float s = px, r = coverRadius(skin, px);
        Paint p = paint();
        p.setShader(new LinearGradient(0, 0, s, s, skin.surfaceAlt, skin.chipBg, Shader.TileMode.CLAMP));
        cv.drawRoundRect(new RectF(0, 0, s, s), r, r, p);
        p.setShader(null);
        // 音符：椭圆符头 + 符干 + 符尾
        p.setColor(SkinManager.alpha(skin.accent, 0.85f));
        // Every note coordinate is a fraction of s, so the note scales with the placeholder's
        // size.
        float hx = s * 0.42f, hy = s * 0.66f, hr = s * 0.10f;
        cv.drawOval(new RectF(hx - hr * 1.25f, hy - hr, hx + hr * 1.25f, hy + hr), p);
        float stemX = hx + hr * 1.25f - s * 0.035f;
        cv.drawRect(stemX, s * 0.28f, stemX + s * 0.035f, hy, p);
        Path flag = new Path();
        flag.moveTo(stemX, s * 0.28f);
        flag.lineTo(stemX + s * 0.16f, s * 0.36f);
        flag.lineTo(stemX + s * 0.16f, s * 0.43f);
        flag.lineTo(stemX, s * 0.36f);
        flag.close();
        cv.drawPath(flag, p);
        cache.put(key, b);
        return b;
    }

    // 封面圆角按边长比例取：皮肤的 radiusCover 以约 72dp 的封面为基准。
    private static float coverRadius(Skin skin, float side) {
        // radiusCover is read against a 72-unit cover and capped at half the side; with
        // radiusCover 12 a 256 px cover gets 256 × 12 / 72 ≈ 42.7, and values of 36 or more draw a
        // circle.
        return side * Math.min(0.5f, Math.max(0f, skin.radiusCover) / 72f);
    }
}
