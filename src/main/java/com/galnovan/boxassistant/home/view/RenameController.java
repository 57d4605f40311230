/*
 * Rename panel for a set-top box: a text field and a send button inflated into this vertical
 * LinearLayout by each constructor. rename() must be called first to supply the BoxInfo and an
 * optional listener. A click with non-empty text then sends the name through ConnectionManager and
 * reports it to the listener. Empty text instead shows a centred toast and shakes the field.
 */
package com.galnovan.boxassistant.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.ConnectionManager;

/**
 * 这个自定义的View就是 改名的输入框
 */
public class RenameController extends LinearLayout {
	private EditText mEditText;
	private Button mRenameBtn;
	/**
	 * Passed to renameBox on click; stays null until rename() is called.
	 */
	private BoxInfo mBoxInfo;
	private RenameListener mRenameListener;
	private Context mContext;
	/**
	 * Made once at the end of init, before any click can run, and reused by every empty-input
	 * click.
	 */
	private Toast mToast;
	public RenameController(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}
	public RenameController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public RenameController(Context context) {
		super(context);
		init();
	}

	private void init() {
		this.setOrientation(LinearLayout.VERTICAL);
		mContext = getContext();
		View.inflate(mContext, R.layout.rename_layout, this);
		mEditText = (EditText)findViewById(R.id.rename_input_edittext);
		mRenameBtn = (Button)findViewById(R.id.rename_send_btn);
		mRenameBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String newName = mEditText.getText().toString();
				if (newName != null && !newName.isEmpty()) {
					// 如果输入框中有输入，就改名
					ConnectionManager.getInstance().renameBox(mBoxInfo, newName);
					// The listener is optional; the rename request is sent either way.
					if (mRenameListener != null) {
						mRenameListener.rename(newName);
					}
				} else {
					mToast.setText(R.string.input_empty);
					mToast.setGravity(Gravity.CENTER, 0, 0);
					mToast.show();
					Animation loadAnimation = AnimationUtils.loadAnimation(mContext, R.anim.shake);
					mEditText.startAnimation(loadAnimation);
				}
			}
		});
		mToast = Toast.makeText(mContext, R.string.input_empty, Toast.LENGTH_SHORT);
	}
	/**
	 * @param newName 对这个盒子设置新的别名
	 * @param renameListener 通知此方法，名字更改了
	 */
	public void rename(BoxInfo newName, RenameListener renameListener) {
		// The newName parameter is the BoxInfo to rename, not a string.
		mBoxInfo = newName;
		mRenameListener = renameListener;
	}
	/**
	 * @return 获取输入框的文字
	 */
	public String getText() {
		return mEditText.getText().toString();
	}
	
	/**
	 * 改名字时候的监听事件 
	 */
	public static interface RenameListener {
		void rename(String newName);
	}
}
