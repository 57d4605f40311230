/*
 * Shows a confirmation dialog with a message, an OK button, a Cancel button and a close button,
 * built from an inflated layout placed into a plain AlertDialog. The constructor inflates the
 * layout once and wires all three buttons to this object's onClick. Each call to showDialog sets
 * the text and the three listeners, then creates and shows a new dialog. A click is forwarded to
 * the matching listener with this view as its argument; nothing here dismisses the dialog, so
 * callers close it through the returned Dialog.
 */
package com.galnovan.boxassistant.security.bledevice.wadgeutis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

public class MSweetDialog extends View implements View.OnClickListener {
	Context mctx;
	private Dialog dialog;
	
	private RelativeLayout layout;
	private Button btnOK,btnCancel;
	private ImageButton btnClose;
	private TextView msgTxt;
	
	/**
	 * showDialog sets these listeners and onClick reads them; a null listener makes its button do
	 * nothing.
	 */
	private OnClickListener mPositiveListener;
	private OnClickListener mNegativeListener;
	private OnClickListener mNeutraListener;
	
	public MSweetDialog(Context context) {
		super(context);
		mctx = context ;
		setupViews() ;
	}
	
	private void setupViews(){
		layout = (RelativeLayout) LayoutInflater.from(mctx).inflate(R.layout.mdefine_dialog_view, null);
		msgTxt = (TextView) layout.findViewById(R.id.bluet_door_dialog_text) ;
		
		btnCancel = (Button) layout.findViewById(R.id.bluet_door_dialog_cancel) ;
		btnCancel.setOnClickListener(this) ;
		
		btnOK = (Button) layout.findViewById(R.id.bluet_door_dialog_ok) ;
		btnOK.setOnClickListener(this) ;
		
		btnClose = (ImageButton) layout.findViewById(R.id.bluet_door_dialog_close) ;
		btnClose.setOnClickListener(this) ;
	}
		
	public Dialog showDialog(String msg,OnClickListener okListener,OnClickListener cancelListener
			,OnClickListener onCloseListener){
		msgTxt.setText(msg) ;
		mNeutraListener = onCloseListener ;
		mPositiveListener = okListener ;
		mNegativeListener = cancelListener ;
		
		dialog = new AlertDialog.Builder(mctx).create();
		// The content view is set after show(), because an AlertDialog installs its own content
		// when it is first shown, which would replace a layout set earlier.
		dialog.show() ;
		dialog.getWindow().setContentView(layout) ;
		
		return dialog ;
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, so these cases must match the ids wired in setupViews.
		switch (v.getId()) {
		case R.id.bluet_door_dialog_cancel:
			if( mNegativeListener != null ){
				mNegativeListener.onClick(MSweetDialog.this);
			}
			break;
		case R.id.bluet_door_dialog_ok:
			if( mPositiveListener != null ){
				mPositiveListener.onClick(MSweetDialog.this);
			}
			break;
		case R.id.bluet_door_dialog_close:
			if( mNeutraListener != null ){
				mNeutraListener.onClick(MSweetDialog.this);
			}
			break;
		}
	}
	
}
