/*
 * Draws a vertical A–Z index plus '#' and scrolls a bound list to the letter under the finger. The
 * height is split into 27 equal slots. onTouchEvent maps the touch y to a slot, and only a change
 * of slot calls choose. choose shows the letter in the bound text view and jumps the list to that
 * letter's section through its SectionIndexer adapter. Release or cancel clears the highlight and
 * hides the text view.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;

/**
 * The A-Z side index of a list: touching a letter shows it in the text view and moves the list to
 * the first row of that section (the list's adapter is a SectionIndexer with letter sections).
 */
public class FragmentSideBar extends View {
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView mListView;
	private TextView mTextView;
	/**
	 * Index of the highlighted slot; -1 when nothing is touched.
	 */
	private int mChoose = -1;

	public FragmentSideBar(Context context) {
		super(context);
	}

	public FragmentSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
		// The text view is hidden as soon as it is bound and is shown only while a letter is
		// touched.
		mTextView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Slot height in pixels, for example 540 / 27 = 20.
		float slot = (float) getHeight() / LETTERS.length();
		// The text size is 70% of the smaller of slot height and view width, so letters fit a
		// narrow strip.
		mPaint.setTextSize(Math.min(slot, getWidth()) * 0.7f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length(); i++) {
			mPaint.setColor(i == mChoose ? 0xff2d9be9 : 0xff666666);
			// The baseline sits at 0.8 of each slot, so the glyph falls inside its slot.
			canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, slot * (i + 0.8f), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			if (mTextView != null) {
				mTextView.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		// For example, y = 100 on a 540 px view gives 100 / 540 × 27 ≈ 5.0, which is slot 5, "F".
		// Touches past the bottom give an index that the range check drops.
		int index = (int) (event.getY() / getHeight() * LETTERS.length());
		// Moving inside the same slot does nothing, so the list is not scrolled again for each
		// move event.
		if (index != mChoose && index >= 0 && index < LETTERS.length()) {
			mChoose = index;
			choose(LETTERS.substring(index, index + 1));
			invalidate();
		}
		return true;
	}

	private void choose(String letter) {
		if (mTextView != null) {
			mTextView.setText(letter);
			mTextView.setVisibility(View.VISIBLE);
		}
		ListAdapter adapter = mListView == null ? null : mListView.getAdapter();
		if (adapter instanceof SectionIndexer) {
			SectionIndexer indexer = (SectionIndexer) adapter;
			// Sections are matched by string equality with the letter. A letter with no section,
			// or one whose position is negative, leaves the list where it is.
			int section = Arrays.asList(indexer.getSections()).indexOf(letter);
			int position = section < 0 ? -1 : indexer.getPositionForSection(section);
			if (position >= 0) {
				mListView.setSelection(position);
			}
		}
	}
}
