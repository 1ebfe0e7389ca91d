/*
 * Turns a downward drag into pull-to-refresh, but only for a list child that is scrolled to its
 * top. onInterceptTouchEvent records where the finger went down and whether the list was at its
 * top. It takes over the gesture once the finger moves down past the touch slop. onTouchEvent then
 * turns the drag into a damped offset, which applyPull applies to both the list and a small
 * indicator chip. Releasing past the threshold calls startRefresh, which holds the refreshing
 * visuals, notifies the listener and arms a timeout; stopRefresh, from the host or the timeout,
 * returns to idle through reset.
 */
package com.elnetix.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新容器：采用平移 + 提示指示条（不缩放内容，保留自己的滚动状态）。
 * 仅当内部可滚动的列表位于顶部时激活；拉超过阈值松手触发并回调，
 * 由宿主调用 {@link #stopRefresh()} 收起。
 */
public class RefreshLayout extends FrameLayout {

    /**
     * Invoked once per completed pull from startRefresh; the host is expected to call stopRefresh
     * when its work finishes, otherwise the timeout collapses the indicator.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Set only in onFinishInflate to the first AbsListView child; when children are added in code
     * it stays null and every touch method returns false, so pulling never activates.
     */
    private AbsListView list;
    private View indicator;
    private ProgressBar bar;
    private TextView tip;

    private OnRefreshListener listener;
    private boolean pullEnabled = true;
    private boolean refreshing;
    /**
     * Captured at ACTION_DOWN, so a gesture that starts mid-list never turns into a pull even if
     * the list later reaches its top.
     */
    private boolean atTop;

    private float downY;
    private float pull;          // 当前下拉位移（px）
    private int touchSlop;
    private float thresh;        // 触发刷新阈值
    private float maxPull;       // 最大下拉
    /**
     * Indicator height in px, also used to compute its hidden and refreshing offsets.
     */
    private int indH;
    /**
     * Pending fallback that ends a refresh the host never stops; kept so stopRefresh and a new
     * refresh can cancel it.
     */
    private Runnable refreshTimeout;

    public RefreshLayout(Context c) { super(c); init(c); }
    public RefreshLayout(Context c, AttributeSet a) { super(c, a); init(c); }

    private void init(Context c) {
        touchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
        // Sizes are given in dp and scaled by density; at density 2 the threshold is 128 px and
        // the maximum pull 270 px, and with the 0.5 damping the finger must travel twice those
        // distances.
        float d = c.getResources().getDisplayMetrics().density;
        indH = (int) (30 * d);
        thresh = 64 * d;
        maxPull = 135 * d;

        LinearLayout ind = new LinearLayout(c);
        ind.setOrientation(LinearLayout.HORIZONTAL);
        ind.setGravity(Gravity.CENTER_VERTICAL);
        ind.setPadding((int) (10 * d), 0, (int) (12 * d), 0);
        // A missing chip drawable is ignored and the indicator simply has no background.
        try { ind.setBackgroundDrawable(c.getResources().getDrawable(R.drawable.chip)); } catch (Throwable ig) { }

        bar = new ProgressBar(c, null, android.R.attr.progressBarStyleSmall);
        bar.setVisibility(GONE);
        ind.addView(bar);

        tip = new TextView(c);
        tip.setText("下拉刷新");
        tip.setTextSize(12);
        try { tip.setTextColor(c.getResources().getColor(R.color.text_secondary)); } catch (Throwable ig) { }
        tip.setPadding((int) (7 * d), 0, 0, 0);
        ind.addView(tip);

        indicator = ind;
        indicator.setVisibility(INVISIBLE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, indH, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = (int) (2 * d);
        addView(indicator, lp);

        // Hidden position: moved up by its own height plus 8 px, which clears its 2 dp top margin,
        // so it sits above the top edge.
        indicator.setTranslationY(-(indH + 8));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v instanceof AbsListView) { list = (AbsListView) v; break; }
            }
            // The indicator was added in init, before the inflated children, so it must be raised
            // to draw over the list.
            if (indicator != null) indicator.bringToFront();
        } catch (Throwable ig) { }
    }

    public void setOnRefreshListener(OnRefreshListener l) { listener = l; }

    public void setPullEnabled(boolean enabled) {
        pullEnabled = enabled;
        if (!enabled) reset();
    }

    public boolean isRefreshing() { return refreshing; }

    /**
     * Restores idle visuals only; the refreshing flag and timeout are left to stopRefresh.
     */
    private void reset() {
        pull = 0;
        if (list != null) list.setTranslationY(0);
        if (bar != null) bar.setVisibility(GONE);
        if (tip != null) tip.setText("下拉刷新");
        if (indicator != null) {
            indicator.setVisibility(INVISIBLE);
            indicator.setAlpha(1f);
            indicator.setTranslationY(-(indH + 8));
        }
    }

    /** 由宿主调用：收起刷新指示条。 */
    public void stopRefresh() {
        if (refreshTimeout != null) {
            removeCallbacks(refreshTimeout);
            refreshTimeout = null;
        }
        refreshing = false;
        reset();
    }

    private void startRefresh() {
        refreshing = true;
        pull = 0;
        // Pushes the list down by the indicator height plus 10 px so the chip shows above it; pull
        // is zeroed so a later reset starts from rest.
        if (list != null) list.setTranslationY(indH + 10);
        if (indicator != null) {
            indicator.setVisibility(VISIBLE);
            indicator.setAlpha(1f);
            indicator.setTranslationY(2);
        }
        if (bar != null) bar.setVisibility(VISIBLE);
        if (tip != null) tip.setText("刷新中…");
        // The listener runs before the timeout is armed; if it calls stopRefresh synchronously,
        // the timeout still fires later but finds refreshing false and does nothing.
        if (listener != null) listener.onRefresh();

        // 兜底：若宿主长时间未停止刷新，保证活动指示不会一直转
        if (refreshTimeout != null) removeCallbacks(refreshTimeout);
        refreshTimeout = new Runnable() {
            public void run() {
                refreshTimeout = null;
                if (refreshing) stopRefresh();
            }
        };
        postDelayed(refreshTimeout, 15000);
    }

    /** 列表是否处于最顶端。 */
    private boolean isAtTop() {
        // Counts as top when adapter position 0 is the first visible item and its view is not
        // scrolled above the top padding, with 1 px of tolerance; an empty list (no child view)
        // counts as top.
        if (list == null) return false;
        if (list.getFirstVisiblePosition() > 0) return false;
        View first = list.getChildAt(0);
        return first == null || first.getTop() >= list.getPaddingTop() - 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pullEnabled || refreshing || list == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                atTop = isAtTop();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only downward movement beyond the slop is stolen; upward or small moves stay
                // with the list so it scrolls normally.
                if (atTop && ev.getY() - downY > touchSlop) return true;
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Once the gesture is intercepted, returning true keeps the remaining events here; downY
        // still comes from the ACTION_DOWN seen in onInterceptTouchEvent.
        if (!pullEnabled || refreshing || list == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                if (dy < 0) dy = 0;
                // Example at density 2: a 300 px drag gives pull 150, past the 128 px threshold; a
                // 700 px drag gives 350 and is capped to 270.
                pull = dy * 0.5f;           // 阻尼
                if (pull > maxPull) pull = maxPull;
                applyPull();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL is handled like UP, so a cancelled drag that was past the threshold still
                // starts a refresh.
                if (pull >= thresh) startRefresh();
                else reset();
                return true;
            default:
                return true;
        }
    }

    private void applyPull() {
        if (indicator != null) {
            // Shown after 3 px of pull; alpha rises linearly and reaches 1 at the threshold, e.g.
            // half the threshold gives alpha 0.5.
            indicator.setVisibility(pull > 3 ? VISIBLE : INVISIBLE);
            indicator.setAlpha(Math.min(1f, pull / thresh));
            // Slides with the pull only until pull reaches indH + 12; from then on its translation
            // stays at 4 px.
            indicator.setTranslationY(-(indH + 8) + Math.min(pull, indH + 12));
        }
        if (tip != null) tip.setText(pull >= thresh ? "松开刷新" : "下拉刷新");
        if (list != null) list.setTranslationY(pull);
    }
}
