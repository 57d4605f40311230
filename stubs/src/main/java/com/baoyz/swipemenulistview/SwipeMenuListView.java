// Small replacement for baoyz SwipeMenuListView (not served here): only the members the app calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows slide left on a horizontal drag to reveal a menu built by the
 * SwipeMenuCreator. Past half the menu width the menu stays open; a tap on one of its items calls
 * OnMenuItemClickListener with the row position and the item index, any other touch closes it.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private static final int IDLE = 0, SWIPE = 1, MENU_TAP = 2, SWALLOW = 3;

    private SwipeMenuCreator mCreator;
    private OnMenuItemClickListener mMenuListener;
    private OnSwipeListener mSwipeListener;
    private final int mTouchSlop;
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mState = IDLE;
    private int mTouchPos = INVALID_POSITION;
    private int mPos = INVALID_POSITION;
    private SwipeMenu mMenu;
    private float mOffset;
    private float mDownX, mDownY;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
        mMenuListener = l;
    }

    public void setOnSwipeListener(OnSwipeListener l) {
        mSwipeListener = l;
    }

    private View rowView() {
        return mPos == INVALID_POSITION ? null : getChildAt(mPos - getFirstVisiblePosition());
    }

    private int menuWidth() {
        int w = 0;
        if (mMenu != null) {
            for (SwipeMenuItem item : mMenu.getMenuItems()) {
                w += item.getWidth();
            }
        }
        return w;
    }

    /** Index of the menu item under (x, y) of the open row, or -1. */
    private int menuIndexAt(float x, float y) {
        View row = rowView();
        if (row == null || y < row.getTop() || y >= row.getBottom()) {
            return -1;
        }
        float left = row.getRight() + mOffset;
        for (int i = 0; i < mMenu.getMenuItems().size(); i++) {
            float w = mMenu.getMenuItem(i).getWidth();
            if (x >= left && x < left + w) {
                return i;
            }
            left += w;
        }
        return -1;
    }

    private void setOffset(float offset) {
        mOffset = offset;
        applyOffset();
    }

    private void closeMenu() {
        mPos = INVALID_POSITION;
        mMenu = null;
        setOffset(0f);
    }

    /** Puts the offset on the row that owns the menu and none on the (recycled) others. */
    private void applyOffset() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(first + i == mPos ? mOffset : 0f);
        }
        invalidate();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (mPos != INVALID_POSITION && mPos >= getCount()) {
            mState = IDLE;
            closeMenu();
        } else {
            applyOffset();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        applyOffset();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mState = IDLE;
                if (mPos != INVALID_POSITION) {
                    mState = menuIndexAt(x, y) >= 0 ? MENU_TAP : SWALLOW;
                    if (mState == SWALLOW) {
                        closeMenu();
                    }
                    return true;
                }
                mTouchPos = pointToPosition((int) x, (int) y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == MENU_TAP || mState == SWALLOW) {
                    return true;
                }
                float dx = x - mDownX;
                if (mState == IDLE && mCreator != null && mTouchPos != INVALID_POSITION
                        && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(y - mDownY)) {
                    mState = SWIPE;
                    mPos = mTouchPos;
                    // The creator runs once, here, when a swipe starts, on a fresh SwipeMenu; the
                    // baoyz library instead builds a menu for each row view in its adapter and
                    // sets a view type on it, which this stub never does.
                    mMenu = new SwipeMenu(getContext());
                    mCreator.create(mMenu);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (mSwipeListener != null) {
                        mSwipeListener.onSwipeStart(mPos);
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mState == SWIPE) {
                    setOffset(Math.max(-menuWidth(), Math.min(0f, dx)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int state = mState;
                int pos = mPos;
                mState = IDLE;
                if (state == SWIPE) {
                    // The menu snaps fully open or shut at once, whereas the library animates both
                    // with a scroller.
                    if (menuWidth() > 0 && -mOffset > menuWidth() / 2f) {
                        setOffset(-menuWidth());
                    } else {
                        closeMenu();
                    }
                    if (mSwipeListener != null) {
                        mSwipeListener.onSwipeEnd(pos);
                    }
                    return true;
                }
                if (state == MENU_TAP) {
                    int index = ev.getActionMasked() == MotionEvent.ACTION_UP ? menuIndexAt(x, y) : -1;
                    SwipeMenu menu = mMenu;
                    closeMenu();
                    if (index >= 0 && mMenuListener != null) {
                        mMenuListener.onMenuItemClick(pos, menu, index);
                    }
                    return true;
                }
                if (state == SWALLOW) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View row = rowView();
        if (row == null || mMenu == null || mOffset >= 0f) {
            return;
        }
        float density = getResources().getDisplayMetrics().scaledDensity;
        int rowH = row.getHeight();
        int left = (int) (row.getRight() + mOffset);
        canvas.save();
        canvas.clipRect(left, row.getTop(), row.getRight(), row.getBottom());
        for (SwipeMenuItem item : mMenu.getMenuItems()) {
            int h = item.getHeight() > 0 ? Math.min(item.getHeight(), rowH) : rowH;
            Rect r = new Rect(left, row.getTop() + (rowH - h) / 2, left + item.getWidth(),
                    row.getTop() + (rowH + h) / 2);
            if (item.getBackground() != null) {
                item.getBackground().setBounds(r);
                item.getBackground().draw(canvas);
            }
            boolean hasTitle = item.getTitle() != null && item.getTitle().length() > 0;
            mTitlePaint.setTextSize(item.getTitleSize() * density);
            mTitlePaint.setColor(item.getTitleColor());
            Drawable icon = item.getIcon();
            int iconH = icon == null ? 0 : icon.getIntrinsicHeight();
            float textH = hasTitle ? mTitlePaint.getTextSize() : 0f;
            float top = r.centerY() - (iconH + textH) / 2f;
            if (icon != null) {
                int iw = icon.getIntrinsicWidth();
                icon.setBounds(r.centerX() - iw / 2, (int) top, r.centerX() - iw / 2 + iw, (int) top + iconH);
                icon.draw(canvas);
            }
            if (hasTitle) {
                canvas.drawText(item.getTitle(), r.centerX(), top + iconH + textH * 0.85f, mTitlePaint);
            }
            left += item.getWidth();
        }
        canvas.restore();
    }
}
