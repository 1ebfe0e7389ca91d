package com.elnetix.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Random;

/**
 * Default cover art for songs without their own cover, rendered procedurally
 * with the Android canvas.
 *
 * There are 7 palettes:
 * - Each song title is assigned a palette, so the same song keeps the same cover
 * - New assignments come from a shuffled bag, so consecutive picks differ
 * - A key of the form #default-art:N can select a palette directly
 *
 * Rendered bitmaps are cached per palette.
 */
public final class DefaultCoverArt {

    /** Key prefix that identifies the default cover. */
    public static final String KEY_PREFIX = "#default-art:";

    private static final int N    = 7;
    private static final int SIZE = 360;     // Edge length of the rendered bitmap in pixels

    private static DefaultCoverArt instance;

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized DefaultCoverArt get() {
        if (instance == null) instance = new DefaultCoverArt();
        return instance;
    }

    private final Bitmap[] cache;
    private final int[] bag;            // Current shuffled order of palette indices
    private int bagAt, lastIndex;
    private final Random rnd;
    private final HashMap<String, Integer> assigned;

    private DefaultCoverArt() {
        cache   = new Bitmap[N];
        bag     = new int[N];
        bagAt   = N;                    // Forces a reshuffle on first use
        lastIndex = -1;
        rnd = new Random();
        assigned = new HashMap<String, Integer>();
    }

    /** Key = #default-art:N, where N is palette number 0..6. */
    public static String key(int index)   { return KEY_PREFIX + mod(index); }
    /** Maps a key made by key(N) back to N, and any other key to a stable palette index by its hash. */
    public static int fallbackIndex(String key) {
        if (key == null) return 0;
        if (key.startsWith(KEY_PREFIX)) {
            try { return mod(Integer.parseInt(key.substring(KEY_PREFIX.length()))); } catch (NumberFormatException ignored) {}
        }
        // Masking the sign bit keeps negative hash codes non-negative, so the result is always
        // 0..6. Math.abs would fail for Integer.MIN_VALUE. The whole key string is hashed.
        return (key.hashCode() & 0x7fffffff) % N;
    }

    /**
     * Assigns a palette per track (stable by title): the same title always
     * gets the same palette, new titles draw the next index from the bag.
     */
    public synchronized int indexForSong(String title) {
        // A null title shares one stable entry with the empty title.
        if (title == null) title = "";
        Integer existing = assigned.get(title);
        if (existing != null) return existing;
        int next = nextIndex();
        // Clearing happens before the put, so the map never exceeds 256 entries. Titles assigned
        // before the clear draw again and may get a different palette.
        if (assigned.size() >= 256) assigned.clear();   // Bounds the map size
        assigned.put(title, next);
        return next;
    }

    /** The key is preferred. If there is none, the palette is chosen by the song title. */
    public Bitmap artFor(String title, String key) {
        // A non-empty key never touches the bag or the title map, so it consumes no draw.
        int idx = (key != null && key.length() != 0)
                ? fallbackIndex(key)
                : indexForSong(title);
        return get(idx);
    }

    /**
     * Draws the next palette from the bag: all 7 indices are used once per round,
     * and the bag is reshuffled when the round is complete.
     */
    public synchronized int nextIndex() {
        if (bagAt >= N) reshuffle();
        lastIndex = bag[bagAt++];
        return lastIndex;
    }

    private void reshuffle() {
        for (int i = 0; i < N; i++) bag[i] = i;
        for (int i = N - 1; i > 0; i--) {                  // Fisher-Yates
            int j = rnd.nextInt(i + 1);
            int t = bag[i]; bag[i] = bag[j]; bag[j] = t;
        }
        // Prevents one round's first pick from matching the previous round's last pick. On the
        // first shuffle lastIndex is -1, so no swap happens.
        if (bag[0] == lastIndex) {                         // Avoid repeating the last index across rounds
            int t = bag[0]; bag[0] = bag[1]; bag[1] = t;
        }
        bagAt = 0;
    }

    /** Cached by index (0..6, modulo), rendered on first request. */
    public synchronized Bitmap get(int index) {
        int i = mod(index);
        // Bitmaps are shared between callers. If one is recycled, the next request renders it
        // again instead of returning the dead bitmap.
        if (cache[i] == null || cache[i].isRecycled()) cache[i] = render(i);
        return cache[i];
    }

    /**
     * Java's % keeps the dividend's sign, so adding N makes negatives wrap. For example, mod(-1)
     * gives 6 and mod(9) gives 2.
     */
    private static int mod(int i) { return ((i % N) + N) % N; }

    // Palettes: display name, hue, saturation and value per index.
    private static final String[] NAMES = {"\u8d64", "\u6a59", "\u9ec4", "\u7eff", "\u9752", "\u84dd", "\u7d2b"};
    private static final float[] HUES = {352f, 24f, 45f, 132f, 180f, 212f, 278f};
    private static final float[] SATS = {0.46f, 0.48f, 0.44f, 0.40f, 0.42f, 0.44f, 0.40f};
    private static final float[] VALS = {0.90f, 0.92f, 0.92f, 0.86f, 0.86f, 0.90f, 0.90f};

    public static int  count() { return N; }
    public static String name(int index) {
        return NAMES[mod(index)];
    }

    private static Bitmap render(int i) {
        Bitmap bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // The center sits slightly above the middle to leave room for the text at 0.885 of the
        // height.
        float s = SIZE, cx = s * 0.5f, cy = s * 0.46f;

        // 1) Diagonal gradient from a lighter to a darker shade of the hue
        float h = HUES[i], sa = SATS[i], va = VALS[i];
        // Clamping keeps saturation and value inside 0..1. For palette 0, saturation 0.46 becomes
        // 0.42 and 0.60, and value 0.90 becomes 0.94 and 0.76.
        int c1 = Color.HSVToColor(new float[]{h, clamp(sa - 0.04f), clamp(va + 0.04f)});
        int c2 = Color.HSVToColor(new float[]{h, clamp(sa + 0.14f), clamp(va - 0.14f)});
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, s, s, c1, c2, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, s, s, p);
        // The same Paint is reused, so the shader must be cleared or later draws would ignore
        // setColor.
        p.setShader(null);
        // 2) Soft radial highlight from the top left
        p.setShader(new RadialGradient(s * 0.22f, s * 0.16f, s * 0.95f,
                Color.argb(46, 255, 255, 255), Color.argb(0, 255, 255, 255),
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, s, s, p);
        p.setShader(null);
        // 3) Concentric translucent rings, fading outwards
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f);
        // At SIZE 360, radii run from 50.4 to 176.4 in steps of 7, giving 19 rings. Alpha drops
        // from about 24 on the inner ring to 16 at the edge.
        for (float r = s * 0.14f; r < s * 0.50f; r += 7f) {
            float fade = 1f - (r / (s * 0.50f));
            p.setColor(Color.argb((int) (16 + 12 * fade), 255, 255, 255));
            c.drawCircle(cx, cy, r, p);
        }
        // 4) Translucent disc with a ring around it behind the note
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(20, 255, 255, 255));
        c.drawCircle(cx, cy, s * 0.155f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setColor(Color.argb(58, 255, 255, 255));
        c.drawCircle(cx, cy, s * 0.155f, p);
        // 5) Eighth note in the center
        drawNote(c, cx, cy, s * 0.115f);
        // 6) Brand text and underline
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.argb(215, 255, 255, 255));
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(s * 0.058f);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        c.drawText("ELNETIX MUSIC", cx, s * 0.885f, p);
        p.setColor(Color.argb(90, 255, 255, 255));
        c.drawRect(cx - s * 0.14f, s * 0.915f, cx + s * 0.14f, s * 0.918f, p);
        return bmp;
    }

    // Draws an eighth note (head + stem + flag) centered around (cx, cy) with unit size u
    private static void drawNote(Canvas c, float cx, float cy, float u) {
        Paint f = new Paint(Paint.ANTI_ALIAS_FLAG);
        f.setColor(Color.argb(238, 255, 255, 255));
        f.setStyle(Paint.Style.FILL);
        // Elliptical head (slightly tilted)
        float hx = cx - u * 0.55f, hy = cy + u * 0.62f, hr = u * 0.72f;
        // Save and restore limit the rotation and stretch to the head, so the stem and flag stay
        // upright.
        c.save();
        c.rotate(-20f, hx, hy);
        c.scale(1.35f, 0.92f, hx, hy);
        c.drawCircle(hx, hy, hr, f);
        c.restore();
        // Stem
        c.drawRect(cx + u * 0.05f - u * 0.10f, cy - u * 1.25f,
                cx + u * 0.05f + u * 0.10f, cy + u * 0.68f, f);
        // Flag, curving to the right
        Path fl = new Path();
        fl.moveTo(cx + u * 0.13f, cy - u * 1.25f);
        fl.quadTo(cx + u * 0.05f + u * 1.25f, cy - u * 0.95f, cx + u * 0.05f + u * 0.85f, cy + u * 0.18f);
        fl.quadTo(cx + u * 0.05f + u * 0.85f, cy - u * 0.48f, cx + u * 0.13f, cy - u * 0.66f);
        fl.close();
        c.drawPath(fl, f);
    }

    private static float clamp(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
}
