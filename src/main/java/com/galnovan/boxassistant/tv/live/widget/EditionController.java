package com.galnovan.boxassistant.tv.live.widget;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnovan.boxassistant.R;

/**
 * Edition controller for editing favorites mode
 */
public class EditionController extends LinearLayout {

	/**
	 * Edition listener for editing favorites mode
	 */
	public interface OnEditionListener {

		/**
		 * Prepare to edit, you can initialize objects
		 */
		public void onPrepare();

		/**
		 * Can delete favorite item
		 */
		public void onDelete();

		/**
		 * Can move favorite item
		 */
		public void onMove(View v);

		/**
		 * Can save modified favorite
		 */
		public void onSave();
		
		/**
		 * if checked, all checkbox is checked
		 */
		public void onChecked(boolean is_checked);
	}

	/**
	 * Synchronized listener
	 */
	public interface OnSynchronizedListener {

		/**
		 * Synchronize favorites
		 */
		public void onSynchronization();
	}

	/**
	 * Listener will be triggered when editing favorite is complete
	 */
	public interface OnCompletionListener {

		/**
		 * Edit is complete
		 */
		public void onCompletion();
	}

	/**
	 * Starts true so delete and move work until abortedEdition() is called; hide() and
	 * savedEdition() set it back.
	 */
	private boolean isSaved = true;

	private Button mCompleteButton;
	private Button mSynButton;
	private Button mMoveButton;
	private Button mDeleteButton;
	private OnEditionListener mOnEditionListener;
	private OnSynchronizedListener mOnSynchronizedListener;
	private OnCompletionListener mOnCompletionListener;
	private Vibrator vibrator;

	public EditionController(Context context) {
		super(context);
		// Skips the vibrator lookup when rendered in the layout editor.
		if (!isInEditMode()) {
			vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
		}
		initView(context);
	}

	public EditionController(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
		}
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, R.layout.edit_controller, this);
		setOrientation(LinearLayout.VERTICAL);
		setId(R.id.edit_controller);

		// Delete favorite button	
		mDeleteButton = (Button) this.findViewById(R.id.edit_delete_button);
		mDeleteButton.setOnClickListener(mOnClickListener);

		// Moving favorite button
		mMoveButton = (Button) this.findViewById(R.id.edit_move_button);
		mMoveButton.setOnClickListener(mOnClickListener);

		// Complete and save favorite
		mCompleteButton = (Button) this.findViewById(R.id.edit_back_button);
		mSynButton = (Button) this.findViewById(R.id.edit_syn_button);
		mCompleteButton.setOnClickListener(mOnClickListener);
		mSynButton.setOnClickListener(mOnClickListener);

		// should hidden edition panel
		hide();
	}

	/**
	 * Hidden edition controller
	 */
	public void hide() {
		// isShown() is also false when an ancestor is hidden or the view is detached, so hiding is
		// skipped then.
		if (isShowing()) {
			// The completion listener runs before the panel hides and before onSave fires.
			if (mOnCompletionListener != null)
				mOnCompletionListener.onCompletion();
			setVisibility(View.INVISIBLE);
			Animation anim = AnimationUtils.loadAnimation(getContext(),
					R.anim.smooth_right_out);
			startAnimation(anim);
			savedEdition();
		}
	}

	/**
	 * Saved edition complete
	 */
	public synchronized void savedEdition() {
		// Re-enables delete and move, then fires onSave.
		isSaved = true;
		if (mOnEditionListener != null)
			mOnEditionListener.onSave();
	}

	/**
	 * Aborted edition, further editing is forbidden
	 */
	public void abortedEdition() {
		// Delete and move show a toast and do nothing until savedEdition() or hide() runs.
		isSaved = false;
	}

	public boolean isSaved() {
		return isSaved;
	}

	/**
	 * Checked the edit control is showing
	 */
	public boolean isShowing() {
		return isShown();
	}

	/**
	 * Showing edit controller and let you editing your favorite
	 */
	public void show() {
		// Runs whenever isShown() is false, including when this view is already visible but an
		// ancestor is not.
		if (!isShowing()) {
			// Vibrates for 40 milliseconds as feedback on entering edit mode.
			vibrator.vibrate(40);
			setVisibility(View.VISIBLE);
			// Load edition panel animation
			Animation anim = AnimationUtils.loadAnimation(getContext(),
					R.anim.smooth_right_in);
			startAnimation(anim);
			if (mOnEditionListener != null) {
				mOnEditionListener.onPrepare();
			}
		}
	}

	public void setOnEditionListener(OnEditionListener l) {
		this.mOnEditionListener = l;
	}

	public void setOnSynchronizedListener(OnSynchronizedListener l) {
		this.mOnSynchronizedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		this.mOnCompletionListener = l;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.edit_delete_button:
				// Delete and move are both refused while an edit is unsaved; the toast tells the
				// user why.
				if (!isSaved()) {
					Toast toast = Toast.makeText(getContext(),
							R.string.programs_is_editing, Toast.LENGTH_SHORT);
					// Show the toast in the center of the screen
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				if (mOnEditionListener != null) {
					mOnEditionListener.onDelete();
				}
				break;
			case R.id.edit_move_button:
				if (!isSaved()) {
					Toast toast = Toast.makeText(getContext(),
							R.string.programs_is_editing, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				if (mOnEditionListener != null) {
					mOnEditionListener.onMove(v);
				}
				break;
			case R.id.edit_back_button:
				// Going back hides the panel, and hide() also calls savedEdition() when it was
				// showing.
				hide();
				break;
			case R.id.edit_syn_button:
				// Synchronization is not gated by isSaved.
				if (mOnSynchronizedListener != null) {
					mOnSynchronizedListener.onSynchronization();
				}
				break;
			}
		}
	};
}
