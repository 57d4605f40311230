/*
 * Expandable list with pull-to-refresh and load-more. onTouchEvent grows a zero-height header
 * while the list is at its top and the user drags down. Releasing it at triggerHeight or more sets
 * refreshing, holds the header open and calls onRefresh. At the end of the list, an upward drag
 * past triggerHeight, or a tap on the footer, sets loading and calls onLoadMore. stopRefresh and
 * stopLoadMore clear these flags; until then the flags block another start.
 */
package com.galnovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ExpandableListView with pull-down refresh and pull-up (or footer tap) load-more. Pulling the
 * header past its height and releasing calls onRefresh; the footer calls onLoadMore. Each stays
 * busy until stopRefresh / stopLoadMore.
 */
public class PullListView extends ExpandableListView {

    public interface IPullListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Drag damping: a 90px finger move changes the header by 50px.
     */
    private static final float OFFSET_RADIO = 1.8f;

    private final LinearLayout headerView;
    private final TextView headerHint;
    private final TextView headerTime;
    private final TextView footerView;
    /**
     * 60dp release threshold for both the header and the footer, and the header height held during
     * a refresh.
     */
    private final int triggerHeight;
    private IPullListViewListener listener;
    /**
     * -1 means no gesture is being tracked. A MOVE that arrives without a DOWN starts tracking
     * from its own position.
     */
    private float lastY = -1;
    private float footerPull;
    private boolean refreshing;
    private boolean loading;
    private boolean pullLoadEnable;
    private boolean footVisible = true;

    public PullListView(Context context) {
        this(context, null);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        triggerHeight = (int) (60 * dp);
        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setGravity(Gravity.CENTER);
        headerHint = new TextView(context);
        headerTime = new TextView(context);
        headerTime.setTextSize(12);
        headerView.addView(headerHint);
        headerView.addView(headerTime);
        // The header starts at height 0. setHeaderHeight later changes this same params object.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerView, null, false);

        LinearLayout footer = new LinearLayout(context);
        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(0, (int) (12 * dp), 0, (int) (12 * dp));
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footer.addView(footerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Header and footer are added as non-selectable, with no data.
        addFooterView(footer, null, false);
        setHeaderHeight(0);
        // pullLoadEnable starts false, so the footer starts hidden.
        updateFooter();
    }

    public void setPullListViewListener(IPullListViewListener l) {
        listener = l;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        updateFooter();
    }

    public void setFootView(boolean visible) {
        footVisible = visible;
        updateFooter();
    }

    public void setRefreshTime(String time) {
        headerTime.setText("最后更新: " + time);
    }

    /**
     * Does nothing unless a refresh is running, then collapses the header.
     */
    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            setHeaderHeight(0);
        }
    }

    /**
     * Does nothing unless a load is running, then restores the footer text.
     */
    public void stopLoadMore() {
        if (loading) {
            loading = false;
            updateFooter();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = ev.getRawY();
            footerPull = 0;
            break;
        case MotionEvent.ACTION_MOVE:
            if (lastY == -1) {
                lastY = ev.getRawY();
            }
            float dy = ev.getRawY() - lastY;
            lastY = ev.getRawY();
            int shown = headerView.getLayoutParams().height;
            // The header follows the drag while the first item shows and it is either already open
            // or the drag is downward. An upward drag shrinks it, clamped at 0. setSelection(0)
            // keeps the list pinned to its top while the header resizes.
            if (!refreshing && getFirstVisiblePosition() == 0 && (shown > 0 || dy > 0)) {
                setHeaderHeight((int) (shown + dy / OFFSET_RADIO));
                setSelection(0);
            } else if (canLoadMore() && getLastVisiblePosition() == getCount() - 1 && dy < 0) {
                footerPull -= dy / OFFSET_RADIO;
                footerView.setText(footerPull > triggerHeight ? "松开载入更多" : "查看更多");
            }
            break;
        // UP, CANCEL and every other action end the gesture.
        default:
            lastY = -1;
            // An open header becomes a refresh at the threshold or above, and settles to exactly
            // triggerHeight. Below the threshold it closes.
            if (!refreshing && headerView.getLayoutParams().height > 0) {
                if (headerView.getLayoutParams().height >= triggerHeight) {
                    refreshing = true;
                    setHeaderHeight(triggerHeight);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else {
                    setHeaderHeight(0);
                }
            }
            // A footer pull past the threshold starts the load. A shorter one only resets the
            // footer text.
            if (footerPull > triggerHeight) {
                startLoadMore();
            } else if (canLoadMore()) {
                updateFooter();
            }
            footerPull = 0;
            break;
        }
        // The event is always passed on, so the list still scrolls while the header or footer
        // reacts.
        return super.onTouchEvent(ev);
    }

    private boolean canLoadMore() {
        return pullLoadEnable && footVisible && !loading;
    }

    /**
     * The canLoadMore guard stops a footer tap or pull from starting a second load while one is
     * running, or while load-more is disabled or hidden.
     */
    private void startLoadMore() {
        if (!canLoadMore()) {
            return;
        }
        loading = true;
        updateFooter();
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        height = Math.max(0, height);
        headerView.getLayoutParams().height = height;
        // The refreshing text takes priority, then the release hint at the threshold or above,
        // otherwise the pull hint.
        headerHint.setText(refreshing ? "正在刷新..." : height >= triggerHeight ? "松开刷新数据" : "下拉刷新");
        // Setting the params again makes the header re-layout at its new height.
        headerView.setLayoutParams(headerView.getLayoutParams());
    }

    private void updateFooter() {
        // The footer shows only when load-more is enabled and setFootView has not hidden it.
        footerView.setVisibility(pullLoadEnable && footVisible ? View.VISIBLE : View.GONE);
        footerView.setText(loading ? "正在加载..." : "查看更多");
    }
}
