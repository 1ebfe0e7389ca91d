/*
 * Builds and shows a modal list of every skin from Skins.all(), colored with the current skin
 * taken from SkinManager, where each row pairs a Thumb preview with the skin's name, tagline and a
 * filled or hollow mark. Tapping a row calls select on the manager, closes the dialog, reports the
 * skin to the callback and recreates the activity only when select returned true. The rows sit in
 * a ScrollView whose window is sized after measuring the content: width capped at sm.dp(360) or
 * 90% of the screen, height at 88%. Thumb paints a miniature of one skin from that skin's own
 * colors.
 */
package com.elnetix.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Skin / theme picker, drawn with the colors of the current skin.
 *
 * Each row shows a thumbnail of the skin + name + tagline. Tapping
 * a row selects that skin; if the selection changed, the activity
 * recreates to pick up the new theme.
 */
public class SkinPickerDialog {

    public interface Callback {
        void onPicked(Skin skin);
    }

    /**
     * Builds the whole view tree on each call; nothing is kept between calls except what the row
     * click passes to SkinManager and the callback.
     */
    public static void show(final Activity act, final Callback cb) {
        final SkinManager sm = SkinManager.get();
        // With no SkinManager available the method returns without showing anything and without
        // calling the callback.
        if (sm == null) return;
        final Skin cur = sm.skin();

        final Dialog dlg = new Dialog(act, R.style.AppDialog);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = sm.dp(16);

        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override public void onClick(View v) { dlg.dismiss(); }
        };

        // Pick dialog scale based on screen height (treat dp heights that are
        // unusually short as "compact" — we then squeeze paddings).
        int screenHdp = (int) (act.getResources().getDisplayMetrics().heightPixels
            / act.getResources().getDisplayMetrics().density);
        // Screen height is converted to dp, so an 800 px tall screen at density 2.0 gives 400 dp,
        // which is below 430 and turns on compact mode; that shrinks the title, the paddings and
        // the thumbnails.
        boolean compact = screenHdp < 430;

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, sm.dp(12));
        root.setBackgroundDrawable(sm.solid(cur.surface, 22, 1, cur.stroke));

        TextView t = new TextView(act);
        t.setText("界面皮肤");
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 16 : 18);
        t.setTextColor(cur.textPri);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(t, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView s = new TextView(act);
        s.setText("选择后立即生效，播放不会中断");
        s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        s.setTextColor(cur.textTer);
        s.setPadding(0, sm.dp(4), 0, sm.dp(compact ? 8 : 14));
        root.addView(s, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Skin[] all = Skins.all();
        for (int i = 0; i < all.length; i++) {
            final Skin skin = all[i];
            // Selection is decided by id equality, so at most one row is highlighted, and none if
            // the current skin's id is not in the catalogue.
            boolean sel = skin.id.equals(cur.id);

            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int rowPad = sm.dp(compact ? 7 : 10);
            row.setPadding(sm.dp(10), rowPad, sm.dp(12), rowPad);
            // The selected row gets an accent tint (alpha 0.14 on dark skins, 0.10 on light ones)
            // and a 1-wide accent border at 0.45 alpha; other rows get a transparent fill with
            // zero stroke so their sizes and corners stay the same.
            row.setBackgroundDrawable(sel
                ? sm.solid(SkinManager.alpha(cur.accent, cur.dark ? 0.14f : 0.10f),
                            16, 1, SkinManager.alpha(cur.accent, 0.45f))
                : sm.solid(Color.TRANSPARENT, 16, 0, 0));

            // Thumb icon — a tiny mirror of the skin's bg + accent
            Thumb th = new Thumb(act, skin);
            int thumbSize = sm.dp(compact ? 40 : 52);
            LinearLayout.LayoutParams tp =
                new LinearLayout.LayoutParams(thumbSize, thumbSize);
            tp.rightMargin = sm.dp(compact ? 10 : 12);
            row.addView(th, tp);

            // Text block
            LinearLayout text = new LinearLayout(act);
            text.setOrientation(LinearLayout.VERTICAL);

            TextView nm = new TextView(act);
            nm.setText(skin.name);
            nm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            nm.setTextColor(sel ? cur.accent : cur.textPri);
            nm.setTypeface(null, android.graphics.Typeface.BOLD);
            text.addView(nm, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView tg = new TextView(act);
            tg.setText(skin.tagline);
            tg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tg.setTextColor(cur.textSec);
            tg.setPadding(0, sm.dp(3), 0, 0);
            text.addView(tg, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Zero width with weight 1 makes the text block take all space left between the
            // thumbnail and the mark; -2 is the value of WRAP_CONTENT.
            row.addView(text, new LinearLayout.LayoutParams(
                0, -2, 1f));

            // Mark
            TextView mk = new TextView(act);
            mk.setText(sel ? "●" : "○");
            mk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            mk.setTextColor(sel ? cur.accent : cur.textTer);
            mk.setPadding(sm.dp(8), 0, 0, 0);
            row.addView(mk, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams rlp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = sm.dp(6);
            row.setLayoutParams(rlp);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // select runs before dismiss so the choice is recorded first; the callback
                    // fires even when the same skin was tapped, but recreate only runs on a true
                    // result and only while the activity is not finishing.
                    boolean willChange = sm.select(skin.id);
                    dlg.dismiss();
                    if (cb != null) cb.onPicked(skin);
                    if (willChange && act != null && !act.isFinishing()) {
                        act.recreate();
                    }
                }
            });
            root.addView(row, rlp);
        }

        TextView close = new TextView(act);
        close.setText("关闭");
        close.setGravity(Gravity.CENTER);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        close.setTextColor(cur.textSec);
        close.setPadding(0, sm.dp(compact ? 8 : 12), 0, sm.dp(compact ? 6 : 10));
        close.setOnClickListener(dismiss);
        root.addView(close, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Scrolling lets the full list stay reachable when the window height is capped below the
        // content height.
        ScrollView sv = new ScrollView(act);
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(root, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        dlg.setContentView(sv);

        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets the root's rounded drawable show its corners
            // instead of a rectangular frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int sw = act.getResources().getDisplayMetrics().widthPixels;
            int sh = act.getResources().getDisplayMetrics().heightPixels;
            // With a 1000 px wide screen the 90% cap is 900 px, and the smaller of that and
            // sm.dp(360) becomes the window width.
            int dlgW = Math.min(sm.dp(360), (int) (sw * 0.9f));
            // Measure the root to clamp height to screen percentage.
            root.measure(
                View.MeasureSpec.makeMeasureSpec(dlgW,
                    View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));
            int wantedH = root.getMeasuredHeight();
            // For a 2000 px tall screen the cap is 1760 px; shorter content keeps its own height,
            // and taller content scrolls inside the ScrollView.
            w.setLayout(dlgW, Math.min(wantedH, (int) (sh * 0.88f)));
        }
        // Anything thrown while showing or styling the dialog is caught here, so show itself does
        // not throw from this point.
        try {
            dlg.show();
            SkinDialog.styleContent(dlg);
        } catch (Throwable ignored) {}
    }

    /**
     * Plain LinearLayout params, used for the children added to vertical and horizontal
     * LinearLayouts above.
     */
    private static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    // ── inner thumb view ─────────────────────────────────────────────────
    static class Thumb extends View {
        /**
         * The skin being previewed; it is fixed at construction.
         */
        private final Skin s;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private final RectF bar = new RectF();
        /**
         * The three shaders are created on the first draw that has a non-zero size and then reused
         * on every later draw.
         */
        private LinearGradient bg;
        private RadialGradient glow;
        private LinearGradient accent;
        Thumb(Context c, Skin s) { super(c); this.s = s; }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // Before layout assigns a size there is nothing to draw, and the shaders stay unbuilt.
            if (w <= 0 || h <= 0) return;
            bounds.set(0, 0, w, h);
            // The corner radius scales with width; a 52 px thumbnail gets about 13.5 px corners.
            float rad = w * 0.26f;

            if (bg == null) {
                bg = new LinearGradient(0, 0, w, h,
                    s.bgTop, s.bgBottom, Shader.TileMode.CLAMP);
                // The glow is centred near the top-right, at 82% across and 20% down, and fades
                // from the ambient color at 0.85 alpha to transparent.
                glow = new RadialGradient(
                    w * 0.82f, h * 0.2f, w * 0.85f,
                    new int[]{ SkinManager.alpha(s.ambientA, 0.85f), Color.TRANSPARENT },
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP);
                accent = new LinearGradient(0, 0, w * 0.5f, h * 0.5f,
                    s.accent, s.accentAlt, Shader.TileMode.CLAMP);
            }
            // The background gradient is drawn first and the glow over the same rounded rectangle,
            // so the glow blends on top of it.
            p.setShader(bg);
            c.drawRoundRect(bounds, rad, rad, p);
            p.setShader(glow);
            c.drawRoundRect(bounds, rad, rad, p);
            p.setShader(accent);
            // The accent disc is centred at 34% across and 37% down, with a radius of 15.5% of the
            // width.
            float cx = w * 0.34f, cy = h * 0.37f;
            float cr = w * 0.155f;
            c.drawCircle(cx, cy, cr, p);
            // The shader is cleared so the two bars that follow use flat colors.
            p.setShader(null);
            p.setColor(SkinManager.alpha(s.textPri, 0.85f));
            // The two bars are set in primary and secondary text colors, the second one shorter
            // and fainter.
            bar.set(w * 0.20f, h * 0.58f, w * 0.66f, h * 0.66f);
            c.drawRoundRect(bar, 2, 2, p);
            p.setColor(SkinManager.alpha(s.textSec, 0.60f));
            bar.set(w * 0.20f, h * 0.72f, w * 0.50f, h * 0.79f);
            c.drawRoundRect(bar, 2, 2, p);
            // The outline is at least 1 px wide, or 2% of the width when that is larger.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, w * 0.02f));
            p.setColor(s.stroke);
            c.drawRoundRect(bounds, rad, rad, p);
            // The paint is reused on the next draw, so it goes back to FILL; left as STROKE, the
            // next frame's gradients and bars would draw only as outlines.
            p.setStyle(Paint.Style.FILL);
        }
    }
}
