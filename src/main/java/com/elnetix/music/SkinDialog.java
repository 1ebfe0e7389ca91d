/*
 * Builds and restyles dialogs in the current skin's colors, working on the views the platform
 * dialog already created instead of custom layouts. The builder picks a light or dark dialog
 * theme, and its show() then hands the dialog to polish. polish sets up the window (gradient
 * panel, dim, width cap, system bars) and then walks the decor view tree through restyle, which
 * sends each view to the matching styler by type and id. styleContent is a narrower pass over any
 * Dialog that only restyles input controls and non-dialog buttons. Every entry point reads the
 * skin from the SkinManager singleton and does nothing when it has not been initialised.
 */
package com.elnetix.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

/** 使用当前皮肤配色的对话框。 */
public final class SkinDialog {

    private SkinDialog() {
    }

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context c) {
            super(c, dialogTheme(c));
        }

        /**
         * Only show() applies polish; a dialog obtained through create() and shown later keeps the
         * plain theme unless polish is called on it.
         */
        @Override public AlertDialog create() {
            return super.create();
        }

        @Override public AlertDialog show() {
            AlertDialog d = super.show();
            polish(d);
            return d;
        }
    }

    public static Builder builder(Context c) {
        return new Builder(c);
    }

    /**
     * Any failure while reading the skin falls back to the light dialog style, so building a
     * dialog never throws from here.
     */
    private static int dialogTheme(Context c) {
        try {
            SkinManager sm = SkinManager.get();
            if (sm != null && sm.skin().dark) return R.style.AppDialogDark;
        } catch (Throwable ignored) {
        }
        return R.style.AppDialog;
    }

    /**
     * Runs after the dialog is shown, since the window and decor views exist only then; the window
     * setup and the view restyling sit in separate try blocks, so a failure in one does not skip
     * the other.
     */
    public static void polish(final AlertDialog d) {
        if (d == null) return;
        final SkinManager sm = SkinManager.get();
        if (sm == null) return;
        final Skin s = sm.skin();

        try {
            Window w = d.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(panel(sm, s));
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams lp = w.getAttributes();
                // Dark skins dim the screen behind more strongly (62% against 42%) so the panel
                // stays distinct from the content behind it.
                lp.dimAmount = s.dark ? 0.62f : 0.42f;
                w.setAttributes(lp);

                // Width is the smaller of 86% of the screen and 380dp; for example, 1080 px at
                // density 2.75 gives 928 against 1045, so 928 px is used.
                int maxW = (int) (d.getContext().getResources().getDisplayMetrics().widthPixels * 0.86f);
                int cap = sm.dp(380);
                int width = Math.min(maxW, cap);
                if (width > 0) w.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    w.setStatusBarColor(sm.statusBarColor());
                    w.setNavigationBarColor(sm.navBarColor());
                    // Light icons are only requested for light skins: the status bar flag needs
                    // API 23 and the navigation bar flag API 26, which matches the API limits in
                    // SkinManager.statusBarColor and navBarColor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !s.dark) {
                        View dv = w.getDecorView();
                        int fl = dv.getSystemUiVisibility();
                        fl |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                        if (Build.VERSION.SDK_INT >= 26) {
                            fl |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                        }
                        dv.setSystemUiVisibility(fl);
                    }
                } else {
                    // Before Lollipop the bar colors cannot be set, so the dialog window hides
                    // both bars instead.
                    w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    w.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            final View root = (d.getWindow() == null) ? null : d.getWindow().getDecorView();
            if (root == null) return;
            // Clearing the content padding and the first child's margins lets the rounded panel
            // background reach the dialog edges.
            final View content = d.findViewById(android.R.id.content);
            if (content instanceof ViewGroup) {
                content.setPadding(0, 0, 0, 0);
            }
            if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
                View inner = ((ViewGroup) content).getChildAt(0);
                ViewGroup.LayoutParams lp = inner == null ? null : inner.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.setMargins(0, 0, 0, 0);
                    inner.setLayoutParams(mlp);
                }
            }
            // The tree is restyled now, on the next turn of the UI thread's queue and again after
            // 90 ms; a repeat pass sets the same values again, and buttons that already got a
            // GradientDrawable are skipped by styleCustomButton.
            restyle(root, sm, s);
            root.post(new Runnable() {
                @Override public void run() {
                    restyle(root, sm, s);
                }
            });
            root.postDelayed(new Runnable() {
                @Override public void run() {
                    restyle(root, sm, s);
                }
            }, 90L);
        } catch (Throwable ignored) {
        }
    }

    private static Drawable panel(SkinManager sm, Skin s) {
        // The surface color is made opaque before mixing so the panel never lets the dimmed screen
        // show through.
        int base = 0xFF000000 | (s.surface & 0x00FFFFFF);
        int top;
        int bottom;
        int stroke;
        if (s.dark) {
            top = 0xFF000000 | SkinManager.mix(base, 0xFFFFFFFF, 0.07f);
            bottom = 0xFF000000 | SkinManager.mix(base, 0xFF000000, 0.24f);
            stroke = SkinManager.alpha(s.accent, 0.24f);
        } else {
            top = 0xFF000000 | SkinManager.mix(base, 0xFFFFFFFF, 0.72f);
            // The OR with full alpha matters because s.stroke may be translucent: with a stroke
            // alpha of 0x40, mix alone would give 255*0.66 + 64*0.34 ≈ 190.
            bottom = 0xFF000000 | SkinManager.mix(base, s.stroke, 0.34f);
            stroke = SkinManager.alpha(SkinManager.mix(s.stroke, 0xFF000000, 0.12f), 0.55f);
        }
        // Drawn top-left to bottom-right with a 1dp border, and rounded 2dp more than the skin's
        // card radius.
        return sm.linear(top, bottom, s.radiusCard + 2f,
                1, stroke);
    }

    /**
     * Checks run from the most specific type down: Spinner before ViewGroup (a Spinner is one, so
     * its own children are not visited), and Button and EditText before the general TextView case.
     * An exception skips only the current view, so its siblings are still styled.
     */
    private static void restyle(View v, SkinManager sm, Skin s) {
        if (v == null) return;
        try {
            if (v instanceof Spinner) {
                styleSpinner((Spinner) v, sm, s);
                return;
            }
            if (v instanceof ViewGroup) {
                styleGroup((ViewGroup) v, sm, s);
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    restyle(g.getChildAt(i), sm, s);
                }
                return;
            }

            int id = v.getId();
            // The title may carry either android.R.id.title or the internal alertTitle id found at
            // runtime; the id != 0 guard stops a failed lookup, cached as 0, from matching.
            if (id == android.R.id.title || (id != 0 && id == alertTitleId(v.getContext()))) {
                TextView t = (TextView) v;
                t.setTextColor(s.textPri);
                t.setTypeface(null, android.graphics.Typeface.BOLD);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                t.setSingleLine(false);
                t.setPadding(t.getPaddingLeft(), sm.dp(16), t.getPaddingRight(), sm.dp(4));
            } else if (id == android.R.id.message) {
                TextView m = (TextView) v;
                m.setTextColor(s.textSec);
                m.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                m.setLineSpacing(sm.dp(4), 1f);
            } else if (v instanceof Button) {
                // Check boxes and radio buttons only get the text color; the three dialog buttons
                // get the action-bar look, and any other button gets the accent chip look.
                if (v instanceof CompoundButton) {
                    ((Button) v).setTextColor(s.textPri);
                } else if (isDialogButton((Button) v)) {
                    styleButton((Button) v, sm, s);
                } else {
                    styleCustomButton((Button) v, sm, s);
                }
            } else if (v instanceof EditText) {
                styleInput((EditText) v, sm, s);
            } else if (v.getClass() == View.class) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // MATCH_PARENT and WRAP_CONTENT are negative, so only a real size counts as thin.
                if (lp != null && ((lp.height >= 0 && lp.height <= sm.dp(2)) || (lp.width >= 0 && lp.width <= sm.dp(2)))) {
                    v.setBackgroundColor(SkinManager.alpha(s.stroke, 0.55f));
                }
            } else if (v instanceof TextView) {
                TextView t = (TextView) v;
                // Labels that have their own background keep their colors, except rows of a list
                // or spinner adapter, which are always recolored and set to 14sp.
                boolean inList = v.getParent() instanceof AdapterView;
                if (t.getBackground() == null || inList) {
                    t.setTextColor(s.textPri);
                    if (inList) t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * -2 means the lookup has not run yet; getIdentifier returns 0 when the name is unknown, and a
     * failed lookup is also stored as 0 so it is not retried.
     */
    private static int sAlertTitle = -2;

    private static int alertTitleId(Context c) {
        if (sAlertTitle == -2) {
            try {
                sAlertTitle = c.getResources().getIdentifier("alertTitle", "id", "android");
            } catch (Throwable t) {
                sAlertTitle = 0;
            }
        }
        return sAlertTitle;
    }

    private static void styleGroup(ViewGroup g, SkinManager sm, Skin s) {
        try {
            Drawable bg = g.getBackground();
            // Nine-patch backgrounds from the platform theme would draw their own frame over the
            // gradient panel, so they are removed.
            if (bg instanceof NinePatchDrawable) g.setBackgroundDrawable(null);

            if (g instanceof ListView) {
                ListView lv = (ListView) g;
                lv.setBackgroundColor(Color.TRANSPARENT);
                lv.setCacheColorHint(Color.TRANSPARENT);
                lv.setDivider(sm.solid(SkinManager.alpha(s.stroke, 0.5f),
                        0, 0, 0));
                // The divider stays at least 1 px even where 1dp rounds down to zero.
                lv.setDividerHeight(Math.max(1, sm.dp(1)));
                lv.setPadding(0, sm.dp(2), 0, sm.dp(2));
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean isDialogButton(Button b) {
        int id = b.getId();
        // button1, button2 and button3 are the ids AlertDialog gives its positive, negative and
        // neutral buttons.
        return id == android.R.id.button1
                || id == android.R.id.button2
                || id == android.R.id.button3;
    }

    private static void styleInput(EditText e, SkinManager sm, Skin s) {
        e.setTextColor(s.textPri);
        // The hint color is the secondary text color pushed 30% toward the accent; the fill is
        // white at 6% (dark) or 60% (light) alpha.
        e.setHintTextColor(SkinManager.mix(s.textSec, s.accent, 0.3f));
        e.setHighlightColor(SkinManager.alpha(s.accent, 0.35f));
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        e.setPadding(sm.dp(12), sm.dp(9), sm.dp(12), sm.dp(9));
        int stroke = SkinManager.alpha(s.accent, 0.48f);
        e.setBackgroundDrawable(sm.fieldBox(sm.veil(0.06f, 0.6f), 1, stroke));
    }

    private static void styleCustomButton(Button b, SkinManager sm, Skin s) {
        b.setAllCaps(false);
        Drawable cur = b.getBackground();
        // A GradientDrawable background means the button was already styled, either by the app or
        // by an earlier pass, so only the all-caps setting is touched.
        if (cur instanceof GradientDrawable) return;
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        b.setPadding(sm.dp(12), sm.dp(6), sm.dp(12), sm.dp(6));
        // TextView and View keep separate minimum heights, so both are set to 34dp.
        b.setMinHeight(sm.dp(34));
        b.setMinimumHeight(sm.dp(34));
        b.setBackgroundDrawable(sm.solid(
                SkinManager.alpha(s.accent, s.dark ? 0.18f : 0.12f),
                s.radiusChip, Math.max(1, sm.dp(1)),
                SkinManager.alpha(s.accent, 0.45f)));
        b.setTextColor(s.accent);
        b.setTypeface(null, android.graphics.Typeface.BOLD);
    }

    private static void styleSpinner(Spinner sp, SkinManager sm, Skin s) {
        int stroke = SkinManager.alpha(s.accent, 0.38f);
        sp.setBackgroundDrawable(sm.fieldBox(sm.veil(0.06f, 0.6f), 1, stroke));
        sp.setPadding(sm.dp(8), sm.dp(6), sm.dp(8), sm.dp(6));
    }

    /**
     * For dialogs not built through Builder; it styles only controls, leaving text, dividers and
     * the window alone, and runs once now and once on the next queue turn.
     */
    public static void styleContent(final Dialog d) {
        if (d == null) return;
        final SkinManager sm = SkinManager.get();
        if (sm == null) return;
        final Skin s = sm.skin();
        try {
            final View root = (d.getWindow() == null) ? null : d.getWindow().getDecorView();
            if (root == null) return;
            styleControls(root, sm, s);
            root.post(new Runnable() {
                @Override public void run() {
                    styleControls(root, sm, s);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private static void styleControls(View v, SkinManager sm, Skin s) {
        if (v == null) return;
        try {
            if (v instanceof EditText) {
                styleInput((EditText) v, sm, s);
            } else if (v instanceof Spinner) {
                styleSpinner((Spinner) v, sm, s);
            } else if (v instanceof Button) {
                if (v instanceof CompoundButton) {
                    ((Button) v).setTextColor(s.textPri);
                } else if (!isDialogButton((Button) v)) {
                    styleCustomButton((Button) v, sm, s);
                }
            } else if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    styleControls(g.getChildAt(i), sm, s);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void styleButton(Button b, SkinManager sm, Skin s) {
        int id = b.getId();
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        b.setPadding(sm.dp(14), 0, sm.dp(14), 0);
        b.setMinHeight(sm.dp(36));
        b.setMinimumHeight(sm.dp(36));

        // The positive button gets the accent gradient with bold on-accent text; negative and
        // neutral buttons lose their background, with the negative one in primary text and the
        // neutral one in secondary text.
        if (id == android.R.id.button1) {
            b.setBackgroundDrawable(sm.linear(s.accent, s.accentAlt,
                    11f, 0, 0));
            b.setTextColor(s.onAccent);
            b.setTypeface(null, android.graphics.Typeface.BOLD);
        } else {
            b.setBackgroundDrawable(null);
            b.setTextColor(id == android.R.id.button2 ? s.textPri : s.textSec);
            b.setTypeface(null, android.graphics.Typeface.NORMAL);
        }

        // The parent LinearLayout is taken to be the button bar; its dividers and background are
        // cleared so the buttons sit straight on the panel.
        try {
            android.view.ViewParent p = b.getParent();
            if (p instanceof LinearLayout) {
                LinearLayout btnRow = (LinearLayout) p;
                btnRow.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
                btnRow.setDividerDrawable(null);
                btnRow.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Throwable ignored) {
        }

        try {
            ViewGroup.LayoutParams lp = b.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                // Uneven margins (7dp above, 9dp below) give the button row a little more room at
                // the bottom edge of the panel.
                llp.setMargins(sm.dp(6), sm.dp(7), sm.dp(6), sm.dp(9));
                llp.gravity = Gravity.CENTER_VERTICAL;
                b.setLayoutParams(llp);
            }
        } catch (Throwable ignored) {
        }
    }
}
