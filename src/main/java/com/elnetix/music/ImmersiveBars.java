/*
 * Makes an activity's window draw edge to edge under the status and navigation bars, with bar
 * colours and icon tint taken from the current skin, and reports bar heights so views can be
 * padded clear of them. apply asks bottomImmersiveEnabled, which relies on navigationBarHeight,
 * whether content may also extend under the navigation bar. Callers then pair statusBarHeight or
 * navigationBarHeight with padTop or padBottom. Every failure is swallowed: heights become 0,
 * checks become false, and apply leaves the window as far as it got.
 */
package com.elnetix.music;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** 沉浸式状态栏 / 导航栏：内容铺到系统栏底下，系统栏颜色取自当前皮肤。 */
public final class ImmersiveBars {
    private ImmersiveBars() {}

    /**
     * Largest plausible navigation bar height as a fraction of the screen's short side. On a 1080
     * px wide portrait screen, a reported height above 270 px disables bottom immersion.
     */
    private static final float NAV_BAR_SANE_RATIO = 0.25f;

    public static int statusBarHeight(Context c) {
        int h = 0;
        if (c == null || Build.VERSION.SDK_INT < 21) return 0;
        try {
            Resources res = c.getResources();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) h = res.getDimensionPixelSize(id);
        } catch (Throwable ignored) {}
        // Falls back to 24 dp when the system dimen is missing or zero. At density 2.75 this is
        // (int)(66 + 0.5) = 66 px.
        if (h <= 0) h = (int) (24 * c.getResources().getDisplayMetrics().density + 0.5f);
        return h;
    }

    public static void apply(Activity a) {
        if (a == null || Build.VERSION.SDK_INT < 21) return;
        try {
            Window w = a.getWindow();
            SkinManager sm = SkinManager.get();
            if (w == null || sm == null) return;
            Skin sk = sm.skin();
            // Both translucent flags must be cleared, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set,
            // or the setStatusBarColor and setNavigationBarColor calls below have no effect.
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            boolean bottomImmersive = bottomImmersiveEnabled(a);
            if (bottomImmersive) w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); // 底部沉浸 ⇒ 系统导航栏铺到背景下
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The window background becomes a new AmbientBackground.Surface, which is what shows
            // behind content laid out under the bars.
            w.setBackgroundDrawable(new AmbientBackground.Surface());
            w.setStatusBarColor(sm.statusBarColor());
            w.setNavigationBarColor(sm.navBarColor());
            // Uses reflection to call the API 29 method with false, which stops the system drawing
            // its own contrast scrim over the coloured navigation bar. A lookup or invoke failure
            // is ignored.
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    java.lang.reflect.Method setNavigationBarContrastEnforced =
                            Window.class.getMethod("setNavigationBarContrastEnforced", boolean.class);
                    setNavigationBarContrastEnforced.invoke(w, Boolean.FALSE);
                } catch (Throwable ignored) {}
            }

            View decor = w.getDecorView();
            // Starts from the current flags so that visibility bits set elsewhere survive.
            int vis = decor.getSystemUiVisibility();
            vis |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // Lays content out beneath the navigation bar without hiding the bar. The content then
            // needs its own bottom padding.
            if (bottomImmersive) vis |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= 23) {
                // The light-bar flags switch icons to dark, so a dark skin clears them to keep the
                // icons light.
                if (sk.dark) vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                else vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            if (Build.VERSION.SDK_INT >= 26) {
                if (sk.dark) vis &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                else vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decor.setSystemUiVisibility(vis);
        } catch (Throwable ignored) {}
    }

    public static int navigationBarHeight(Context c) {
        if (c == null || Build.VERSION.SDK_INT < 21) return 0;
        try {
            Resources res = c.getResources();
            int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                int height = res.getDimensionPixelSize(id);
                return height > 0 ? height : 0;
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    public static boolean bottomImmersiveEnabled(Activity a) {
        if (a == null || Build.VERSION.SDK_INT < 21) return false;
        // API 21 and 22 never get bottom immersion, though apply still colours their bars.
        if (Build.VERSION.SDK_INT <= 22) return false;
        int navHeight = navigationBarHeight(a);
        // With no navigation bar height to avoid, bottom immersion is allowed.
        if (navHeight <= 0) return true;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            a.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
            if (shortSide > 0 && navHeight > shortSide * NAV_BAR_SANE_RATIO) return false;
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Adds to the existing padding rather than replacing it, so repeated calls accumulate.
     * Non-positive amounts are ignored.
     */
    public static void padTop(View v, int topPx) {
        if (v == null || topPx <= 0) return;
        try { v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + topPx, v.getPaddingRight(), v.getPaddingBottom()); } catch (Throwable ignored) {}
    }

    public static void padBottom(View v, int bottomPx) {
        if (v == null || bottomPx <= 0) return;
        try { v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom() + bottomPx); } catch (Throwable ignored) {}
    }
}
