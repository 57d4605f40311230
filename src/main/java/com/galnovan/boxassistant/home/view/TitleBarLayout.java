/*
 * Builds its two children in code, so no layout file is needed. Both children use this layout as
 * their click listener, which forwards to the optional external listener. The listener tells the
 * taps apart by the view's id. onMeasure sets the title's margins before each measuring pass, so
 * the centring follows whatever image is set with setImageResource.
 */
package com.galnovan.boxassistant.home.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

/**
 * Title bar: a home (back) image at the left, id R.id.home, and a centred title, id R.id.title.
 * A tap on either is passed to the OnTitleClickListener with the tapped view.
 */
public class TitleBarLayout extends RelativeLayout implements View.OnClickListener {

    /**
     * Receives the tapped child itself; compare v.getId() with R.id.home or R.id.title.
     */
    public interface OnTitleClickListener {
        void onItemClick(View v);
    }

    private final ImageView mHome;
    private final TextView mTitle;
    private OnTitleClickListener mListener;

    public TitleBarLayout(Context context) {
        this(context, null);
    }

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        // Only when made in code; when inflated from XML, the layout's own params apply.
        if (attrs == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The +0.5f rounds to the nearest pixel: at density 1.5, 48dp gives 72px.
        setMinimumHeight((int) (48 * dp + 0.5f));

        mHome = new ImageView(context);
        mHome.setId(R.id.home);
        mHome.setScaleType(ImageView.ScaleType.CENTER);
        // Padding widens the tap area of the image and adds to its measured width, which becomes
        // the title's margins.
        mHome.setPadding((int) (12 * dp + 0.5f), 0, (int) (12 * dp + 0.5f), 0);
        mHome.setOnClickListener(this);
        // Fixed at the same 48dp as the bar's minimum height, so the image's touch area spans the
        // whole bar.
        LayoutParams homeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (48 * dp + 0.5f));
        homeParams.addRule(ALIGN_PARENT_LEFT);
        homeParams.addRule(CENTER_VERTICAL);
        addView(mHome, homeParams);

        mTitle = new TextView(context);
        mTitle.setId(R.id.title);
        mTitle.setTextColor(0xFFFFFFFF);
        // SP units make the title follow the user's font-size setting.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setSingleLine(true);
        // A long title is cut with an ellipsis inside the space left between the two margins.
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        mTitle.setOnClickListener(this);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(mTitle, titleParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The centred title keeps the home image's width clear on each side, so it never lies over the image.
        mHome.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // These are the very params RelativeLayout reads, so changing them before super.onMeasure
        // takes effect in this pass. For example, at density 1.5 a 24px icon plus 18px padding on
        // each side gives 60px on both margins.
        LayoutParams titleParams = (LayoutParams) mTitle.getLayoutParams();
        titleParams.leftMargin = titleParams.rightMargin = mHome.getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setImageResource(int resId) {
        mHome.setImageResource(resId);
    }

    public void setOnTitleClickListener(OnTitleClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while no listener is set.
        if (mListener != null) {
            mListener.onItemClick(v);
        }
    }
}
