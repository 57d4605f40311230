package com.galnovan.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the area behind a translucent status bar. It works only when the window has
 * FLAG_TRANSLUCENT_STATUS (or the theme sets windowTranslucentStatus) at construction: a view of
 * status-bar height is then laid over the top of the decor view, and the window's views are padded below it.
 * Otherwise every call does nothing.
 */
public class SystemBarTintManager {

    private final boolean mStatusBarAvailable;
    private View mStatusBarTintView;

    public SystemBarTintManager(Activity activity) {
        Window win = activity.getWindow();
        TypedArray a = activity.obtainStyledAttributes(new int[] { android.R.attr.windowTranslucentStatus });
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        if ((win.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
            translucent = true;
        }
        mStatusBarAvailable = translucent;
        if (translucent) {
            Resources res = activity.getResources();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            int height = id > 0 ? res.getDimensionPixelSize(id) : 0;
            mStatusBarTintView = new View(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP);
            mStatusBarTintView.setLayoutParams(params);
            mStatusBarTintView.setVisibility(View.GONE);
            ((ViewGroup) win.getDecorView()).addView(mStatusBarTintView);
            // The window's own views start below the status bar that the tint view colours.
            View root = ((ViewGroup) win.getDecorView()).getChildAt(0);
            root.setFitsSystemWindows(false);
            root.setPadding(0, height, 0, 0);
        }
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        if (mStatusBarAvailable) {
            mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setStatusBarTintResource(int res) {
        if (mStatusBarAvailable) {
            mStatusBarTintView.setBackgroundResource(res);
        }
    }
}
