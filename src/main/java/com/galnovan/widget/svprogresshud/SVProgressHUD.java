/*
 * The constructor builds one rounded dark panel holding a spinner, a horizontal progress bar, a
 * mark image and a text, inside a full-size FrameLayout. That frame is added to the activity's
 * content frame only when shown. Each show call makes exactly one of the three content views
 * visible, sets text and mask, attaches the frame if detached, and plays the enter animation only
 * when not already showing. dismiss plays the exit animation and posts removeRunnable for its
 * duration. dismissImmediately cancels both posted runnables and detaches the frame. The
 * dismissing flag hides the HUD from isShowing during the exit animation.
 */
package com.galnovan.widget.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress HUD laid over the activity's content: a spinner, a 0-max progress bar or a
 * success/error mark, with a status text. Success and error dismiss themselves after one second.
 * The mask type decides whether touches reach the screen below (None), are blocked (Clear,
 * Black, Gradient) or dismiss the HUD (the *Cancel types). Call it on the UI thread.
 */
public class SVProgressHUD {

    /**
     * None lets touches through. Clear, Black and Gradient swallow them. The Cancel variants
     * dismiss the HUD on a tap.
     */
    public enum SVProgressHUDMaskType {
        None, Clear, Black, Gradient, ClearCancel, BlackCancel, GradientCancel
    }

    private static final long DISMISS_DELAY = 1000;
    private static final int GRAVITY = Gravity.CENTER;

    private final Context context;
    private final ViewGroup decorView;
    private final FrameLayout rootView;
    private final LinearLayout hudView;
    private final ProgressBar spinner;
    private final ProgressBar progressBar;
    private final ImageView mark;
    private final TextView text;
    /**
     * Bound to the main looper, so the posted dismiss and remove steps run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from dismiss until dismissImmediately or the next show. While true, isShowing reports
     * false even though rootView is still attached.
     */
    private boolean dismissing;

    /**
     * Posted by show for success and error, DISMISS_DELAY after they appear.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    /**
     * Posted by dismiss to detach the HUD once the exit animation's duration has passed.
     */
    private final Runnable removeRunnable = new Runnable() {
        @Override
        public void run() {
            dismissImmediately();
        }
    };
    /**
     * Used only with the Cancel mask types. hudView is not clickable, so a tap on the panel itself
     * also falls through to rootView and dismisses.
     */
    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public SVProgressHUD(Context context) {
        this.context = context;
        // The cast requires an Activity. The HUD goes into android.R.id.content, the frame that
        // holds the setContentView views.
        decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView()
                .findViewById(android.R.id.content);
        float dp = context.getResources().getDisplayMetrics().density;
        rootView = new FrameLayout(context);
        hudView = new LinearLayout(context);
        hudView.setOrientation(LinearLayout.VERTICAL);
        hudView.setGravity(Gravity.CENTER);
        // Adding 0.5f before truncating rounds to the nearest pixel. At density 1.5, 100 dp gives
        // 150.5, which becomes 150, and 16 dp gives 24.5, which becomes 24.
        hudView.setMinimumWidth((int) (100 * dp + 0.5f));
        hudView.setPadding((int) (16 * dp + 0.5f), (int) (16 * dp + 0.5f), (int) (16 * dp + 0.5f), (int) (16 * dp + 0.5f));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * dp);
        hudView.setBackground(bg);
        spinner = new ProgressBar(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mark = new ImageView(context);
        text = new TextView(context);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, (int) (8 * dp + 0.5f), 0, 0);
        // All three content views are added once here. show only switches which of them is
        // visible.
        hudView.addView(spinner, new LinearLayout.LayoutParams((int) (40 * dp + 0.5f), (int) (40 * dp + 0.5f)));
        hudView.addView(progressBar, new LinearLayout.LayoutParams((int) (120 * dp + 0.5f), LinearLayout.LayoutParams.WRAP_CONTENT));
        hudView.addView(mark, new LinearLayout.LayoutParams((int) (40 * dp + 0.5f), (int) (40 * dp + 0.5f)));
        hudView.addView(text);
        rootView.addView(hudView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, GRAVITY));
    }

    public void showWithStatus(String string) {
        // The one-argument show methods default to the Black mask.
        showWithStatus(string, SVProgressHUDMaskType.Black);
    }

    public void showWithStatus(String string, SVProgressHUDMaskType maskType) {
        show(string, maskType, spinner, false);
    }

    public void showWithProgress(String string, SVProgressHUDMaskType maskType) {
        show(string, maskType, progressBar, false);
    }

    public void showSuccessWithStatus(String string) {
        showSuccessWithStatus(string, SVProgressHUDMaskType.Black);
    }

    public void showSuccessWithStatus(String string, SVProgressHUDMaskType maskType) {
        // Each call sets a fresh drawable, so one call's success and the next call's error never
        // share a mark.
        mark.setImageDrawable(new MarkDrawable(true));
        show(string, maskType, mark, true);
    }

    public void showErrorWithStatus(String string) {
        // Uses the Black mask, like the other one-argument methods.
        displayErrorWithStatus(string, SVProgressHUDMaskType.Black);
    }

    public void displayErrorWithStatus(String string, SVProgressHUDMaskType maskType) {
        mark.setImageDrawable(new MarkDrawable(false));
        show(string, maskType, mark, true);
    }

    /**
     * The caller sets progress and max on this bar. The HUD itself never changes them.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setText(String string) {
        text.setText(string);
        // Null or empty text hides the TextView, so the panel shrinks to its content view.
        text.setVisibility(string == null || string.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public boolean isShowing() {
        return rootView.getParent() != null && !dismissing;
    }

    public void dismiss() {
        // Returns when already detached or already animating out, so a second dismiss does not
        // restart the exit animation.
        if (!isShowing()) {
            return;
        }
        dismissing = true;
        // Cancels a pending auto-dismiss, since dismissal starts now.
        handler.removeCallbacks(dismissRunnable);
        Animation out = loadAnimation(false);
        if (out == null) {
            dismissImmediately();
        } else {
            hudView.startAnimation(out);
            handler.postDelayed(removeRunnable, out.getDuration());
        }
    }

    public void dismissImmediately() {
        // Cancels both pending steps and clears any running animation, so the next show starts
        // clean. This is harmless to call when the HUD is not attached.
        handler.removeCallbacks(dismissRunnable);
        handler.removeCallbacks(removeRunnable);
        hudView.clearAnimation();
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        dismissing = false;
    }

    private void show(String string, SVProgressHUDMaskType maskType, View content, boolean autoDismiss) {
        // Cancels steps left from an earlier show. A show during an exit animation thus removes
        // removeRunnable and keeps the HUD up.
        handler.removeCallbacks(dismissRunnable);
        handler.removeCallbacks(removeRunnable);
        spinner.setVisibility(content == spinner ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(content == progressBar ? View.VISIBLE : View.GONE);
        mark.setVisibility(content == mark ? View.VISIBLE : View.GONE);
        setText(string);
        setMaskType(maskType);
        // Read before dismissing is reset. A show during the exit animation therefore counts as
        // not showing and replays the enter animation.
        boolean wasShowing = isShowing();
        dismissing = false;
        // rootView is added only once. A show while attached just updates content and mask.
        if (rootView.getParent() == null) {
            decorView.addView(rootView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (!wasShowing) {
            Animation in = loadAnimation(true);
            if (in != null) {
                hudView.startAnimation(in);
            } else {
                hudView.clearAnimation();
            }
        }
        if (autoDismiss) {
            // Success and error dismiss themselves DISMISS_DELAY later, which is 1000 ms.
            handler.postDelayed(dismissRunnable, DISMISS_DELAY);
        }
    }

    private void setMaskType(SVProgressHUDMaskType maskType) {
        // Stays 0, fully transparent, for None, Clear and ClearCancel.
        int color = 0;
        if (maskType == SVProgressHUDMaskType.Black || maskType == SVProgressHUDMaskType.BlackCancel) {
            color = 0x66000000;
        }
        if (maskType == SVProgressHUDMaskType.Gradient || maskType == SVProgressHUDMaskType.GradientCancel) {
            GradientDrawable gradient = new GradientDrawable();
            gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            gradient.setColors(new int[] { 0x22000000, 0x99000000 });
            // The radius is half the screen height in pixels, so the darkening grows toward the
            // edges of the screen.
            gradient.setGradientRadius(decorView.getResources().getDisplayMetrics().heightPixels / 2f);
            rootView.setBackground(gradient);
        } else {
            rootView.setBackgroundColor(color);
        }
        boolean cancel = maskType == SVProgressHUDMaskType.ClearCancel
                || maskType == SVProgressHUDMaskType.BlackCancel
                || maskType == SVProgressHUDMaskType.GradientCancel;
        // A null listener clears any cancel listener left from an earlier show with a Cancel type.
        rootView.setOnClickListener(cancel ? cancelListener : null);
        // With None the frame is not clickable, so touches fall through to the views below. Every
        // other type is clickable, so the frame consumes touches even without a listener.
        rootView.setClickable(maskType != SVProgressHUDMaskType.None);
    }

    private Animation loadAnimation(boolean in) {
        // -1 means no animation for this gravity. The callers then skip the animation or remove
        // the HUD at once.
        int res = SVProgressHUDAnimateUtil.getAnimationResource(GRAVITY, in);
        return res == -1 ? null : AnimationUtils.loadAnimation(context, res);
    }

    /** White check mark (success) or cross (error). */
    private static class MarkDrawable extends Drawable {
        /**
         * true draws a check mark, false draws a cross.
         */
        private final boolean success;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MarkDrawable(boolean success) {
            this.success = success;
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            // Stroke and points scale with the bounds. For an 80 px square the stroke is 8 px, and
            // the check runs from (16,44) to (33.6,60) to (64,24).
            paint.setStrokeWidth(w / 10f);
            if (success) {
                canvas.drawLine(b.left + w * 0.2f, b.top + h * 0.55f, b.left + w * 0.42f, b.top + h * 0.75f, paint);
                canvas.drawLine(b.left + w * 0.42f, b.top + h * 0.75f, b.left + w * 0.8f, b.top + h * 0.3f, paint);
            } else {
                canvas.drawLine(b.left + w * 0.25f, b.top + h * 0.25f, b.left + w * 0.75f, b.top + h * 0.75f, paint);
                canvas.drawLine(b.left + w * 0.75f, b.top + h * 0.25f, b.left + w * 0.25f, b.top + h * 0.75f, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // Reports translucency, since only the white strokes are drawn over a transparent
            // background.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
