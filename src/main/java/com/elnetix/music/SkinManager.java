/*
 * Holds the app's single current Skin, loaded from private shared preferences when init first
 * runs, and offers color math plus factories for the skin's drawables. init must run before get
 * returns anything but null, and SkinDialog and other callers check for that null. select swaps
 * the skin, persists its id and notifies widgets; later calls to skin() and the drawable factories
 * use the new skin, while drawables built earlier keep their colors. All radius and stroke
 * arguments are in dp and are converted to pixels with dp.
 */
package com.elnetix.music;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

/** App-wide skin selection and drawable helpers. */
public class SkinManager {
    private static final String SP = "cfg";
    private static final String KEY = "skin";
    /**
     * Set once by init and read without locking by get.
     */
    private static SkinManager instance;
    private Skin skin;
    private Context app;

    private SkinManager(Context c) {
        app = c.getApplicationContext();
        // The stored id, or Skins.DEFAULT when none is stored, is resolved through Skins.byId.
        skin = Skins.byId(app.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(KEY, Skins.DEFAULT));
    }

    /**
     * Only the first call creates the manager; later calls ignore their context and return the
     * existing instance.
     */
    public static synchronized SkinManager init(Context c) {
        if (instance == null)
            instance = new SkinManager(c);
        return instance;
    }

    public static SkinManager get() {
        return instance;
    }

    public Skin skin() {
        return skin;
    }

    public String currentId() {
        return skin.id;
    }

    /**
     * Light skins before API 23 cannot ask for dark status icons, so the bar gets the accent
     * darkened by 35% instead of staying transparent behind dark content.
     */
    public int statusBarColor() {
        if (!skin.dark && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return mix(skin.accent, 0xFF000000, 0.35f);
        return Color.TRANSPARENT;
    }

    /**
     * Same rule for the navigation bar, whose light flag needs API 26.
     */
    public int navBarColor() {
        if (!skin.dark && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return mix(skin.accent, 0xFF000000, 0.35f);
        return Color.TRANSPARENT;
    }

    public boolean select(String id) {
        Skin next = Skins.byId(id);
        // Resolving to the current id returns false without writing preferences or notifying
        // widgets.
        if (next.id.equals(skin.id))
            return false;
        skin = next;
        app.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putString(KEY, skin.id).apply();
        try {
            // A failure in the widget refresh is ignored; the new skin is already set and saved.
            WidgetUpdater.onSkinChanged(app);
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * alpha is clamped to 0..1 and scaled with rounding, and the color's own alpha is replaced;
     * for example alpha(0xFF336699, 0.5f) gives 128, so 0x80336699.
     */
    public static int alpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /**
     * Interpolates all four channels linearly and truncates each one; mix(0xFF000000, 0xFFFFFFFF,
     * 0.5f) gives 127.5 per color channel, so 0xFF7F7F7F.
     */
    public static int mix(int from, int to, float t) {
        t = Math.max(0f, Math.min(1f, t));
        float inv = 1f - t;
        int a = (int) (Color.alpha(from) * inv + Color.alpha(to) * t);
        int r = (int) (Color.red(from) * inv + Color.red(to) * t);
        int g = (int) (Color.green(from) * inv + Color.green(to) * t);
        int b = (int) (Color.blue(from) * inv + Color.blue(to) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * White at an alpha that depends on whether the skin is dark, used as a translucent fill.
     */
    public int veil(float darkAlpha, float lightAlpha) {
        return alpha(0xFFFFFFFF, skin.dark ? darkAlpha : lightAlpha);
    }

    /**
     * Pushes a color toward white on dark skins and toward black on light ones.
     */
    public int lift(int color, float amount) {
        return mix(color, skin.dark ? 0xFFFFFFFF : 0xFF000000, amount);
    }

    /**
     * The corner radius is in dp; a stroke is drawn only when strokeDp > 0, and it is never
     * thinner than 1 px.
     */
    public GradientDrawable solid(int color, float radiusDp, int strokeDp, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0)
            d.setStroke(Math.max(1, dp(strokeDp)), strokeColor);
        return d;
    }

    public GradientDrawable linear(int c1, int c2, float radiusDp, int strokeDp, int strokeColor) {
        // The gradient runs from c1 at the top-left to c2 at the bottom-right.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { c1, c2 });
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0)
            d.setStroke(Math.max(1, dp(strokeDp)), strokeColor);
        return d;
    }

    public float fieldRadius() {
        // Input fields round 4dp less than cards, but never below 8dp.
        return Math.max(8f, skin.radiusCard - 4f);
    }

    public Drawable fieldBox(final int fill, int strokeDp, int strokeColor) {
        final float r = dp(fieldRadius());
        final int sw = strokeDp > 0 ? Math.max(1, dp(strokeDp)) : 0;
        GradientDrawable d = new GradientDrawable() {
            @Override
            public void setBounds(int l, int t, int rt, int b) {
                super.setBounds(l, t, rt, b);
                // Each time the bounds change, the radius is capped at 42% of the shorter side; a
                // 60 px tall field with a 32 px radius ends up at 25.2 px.
                int side = Math.min(rt - l, b - t);
                if (side <= 0)
                    return;
                setCornerRadius(Math.min(r, side * 0.42f));
            }
        };
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(fill);
        if (sw > 0)
            d.setStroke(sw, strokeColor);
        return d;
    }

    public GradientDrawable circle(int color, int strokeDp, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        if (strokeDp > 0)
            d.setStroke(Math.max(1, dp(strokeDp)), strokeColor);
        return d;
    }

    private Drawable pressable(int fill, float radiusDp, int strokeDp, int strokeColor) {
        StateListDrawable s = new StateListDrawable();
        int press = skin.dark ? mix(fill, 0xFFFFFFFF, 0.10f) : mix(fill, 0xFF000000, 0.06f);
        // The pressed state is added before the empty state set, because StateListDrawable uses
        // the first entry that matches and the empty set matches everything.
        s.addState(new int[] { android.R.attr.state_pressed },
                solid(press, radiusDp, strokeDp, strokeColor));
        s.addState(new int[] {}, solid(fill, radiusDp, strokeDp, strokeColor));
        return s;
    }

    private Drawable pressableLinear(int c1, int c2, float radiusDp) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[] { android.R.attr.state_pressed },
                linear(mix(c1, 0xFFFFFFFF, 0.14f), mix(c2, 0xFFFFFFFF, 0.14f), radiusDp, 0, 0));
        s.addState(new int[] {}, linear(c1, c2, radiusDp, 0, 0));
        return s;
    }

    public Drawable card() {
        return solid(skin.surface, skin.radiusCard, 1, skin.stroke);
    }

    public Drawable surfaceAlt() {
        return pressable(skin.surfaceAlt, skin.radiusChip, 1, skin.stroke);
    }

    public Drawable surfaceFlat() {
        return solid(skin.surfaceAlt, skin.radiusChip, 1, skin.stroke);
    }

    public Drawable seg(boolean selected) {
        // Unselected segments have a transparent fill (color 0) and only a stroke.
        return selected ? pressableLinear(skin.accent, skin.accentAlt, skin.radiusChip)
                : solid(0, skin.radiusChip, 1, skin.stroke);
    }

    public Drawable segFlat(boolean selected) {
        return selected ? linear(skin.accent, skin.accentAlt, skin.radiusChip, 0, 0)
                : solid(alpha(0xFFFFFFFF, skin.dark ? 0.02f : 0.55f), skin.radiusChip, 1, skin.stroke);
    }

    public Drawable primary() {
        return pressableLinear(skin.accent, skin.accentAlt, skin.radiusChip);
    }

    public Drawable primaryFlat() {
        return linear(skin.accent, skin.accentAlt, skin.radiusChip, 0, 0);
    }

    public Drawable playCircle() {
        StateListDrawable s = new StateListDrawable();
        int halo = alpha(skin.accent, skin.dark ? 0.35f : 0.25f);
        s.addState(new int[] { android.R.attr.state_pressed },
                linear(mix(skin.accent, 0xFFFFFFFF, 0.16f), mix(skin.accentAlt, 0xFFFFFFFF, 0.16f), 999, 2,
                        halo));
        s.addState(new int[] {}, linear(skin.accent, skin.accentAlt, 999, 2, halo));
        return s;
    }

    public Drawable sqPrimary() {
        StateListDrawable s = new StateListDrawable();
        int halo = alpha(skin.accent, skin.dark ? 0.30f : 0.20f);
        s.addState(new int[] { android.R.attr.state_pressed },
                linear(mix(skin.accent, 0xFFFFFFFF, 0.16f), mix(skin.accentAlt, 0xFFFFFFFF, 0.16f), 8, 1, halo));
        s.addState(new int[] {}, linear(skin.accent, skin.accentAlt, 8, 1, halo));
        return s;
    }

    public Drawable sqSoft() {
        return pressable(alpha(0xFFFFFFFF, skin.dark ? 0.06f : 0.72f), 8, 1, skin.stroke);
    }

    public Drawable ctrlCircle() {
        return pressable(alpha(0xFFFFFFFF, skin.dark ? 0.06f : 0.72f), 999, 1, skin.stroke);
    }

    public Drawable chip() {
        return solid(skin.chipBg, 999, 1, skin.stroke);
    }

    public Drawable listItem() {
        // The radius depends on radiusCard - 4 and is not floored at 8dp as fieldRadius is.
        return solid(Color.TRANSPARENT, skin.radiusCard - 4, 0, Color.TRANSPARENT);
    }

    public Drawable listItemPlaying() {
        return solid(skin.playingBg, skin.radiusCard - 4, 1, skin.playingStroke);
    }

    public Drawable input() {
        return fieldBox(alpha(0xFFFFFFFF, skin.dark ? 0.05f : 0.85f), 1, skin.stroke);
    }

    public Drawable divider() {
        return solid(skin.stroke, 0, 0, Color.TRANSPARENT);
    }

    public Drawable coverFrame() {
        return solid(alpha(0xFFFFFFFF, skin.dark ? 0.04f : 0.90f), skin.radiusCover, 1, skin.stroke);
    }

    public Drawable brandDot() {
        return linear(skin.accent, skin.accentAlt, 999, 0, Color.TRANSPARENT);
    }

    /**
     * Setting a background can replace the view's padding with the drawable's own, so non-zero
     * padding is saved and put back; a view with all-zero padding takes whatever the drawable
     * gives.
     */
    public void bg(View v, Drawable d) {
        if (v == null)
            return;
        try {
            int l = v.getPaddingLeft(), t = v.getPaddingTop(), r = v.getPaddingRight(), b = v.getPaddingBottom();
            v.setBackgroundDrawable(d);
            if (l != 0 || t != 0 || r != 0 || b != 0)
                v.setPadding(l, t, r, b);
        } catch (Throwable ignored) {
        }
    }

    public void text(TextView t, int color) {
        if (t == null)
            return;
        t.setTextColor(color);
    }

    public int dp(float dp) {
        if (app == null)
            return (int) dp;
        float density = app.getResources().getDisplayMetrics().density;
        // A non-positive density is treated as 1, and the result is rounded: 380dp at density 2.75
        // gives 1045 px.
        if (density <= 0f)
            density = 1f;
        return Math.round(dp * density);
    }
}
