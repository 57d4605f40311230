/*
 * Builds a title bar by inflating a layout into this view. The title starts with fixed status
 * text. It changes to a beacon device's name plus "(connected)" when its handler receives a
 * refresh message carrying that device. A static reference tracks the latest initialised instance
 * so other code can reach the bar. Attach and detach keep that reference from pointing at a view
 * that is no longer in a window.
 */
package com.galnovan.boxassistant.healthy.scale.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bpm.iBeaconClass;

public class HeadView extends RelativeLayout {

	
	/**
	 * Holds the most recently initialised instance while it is attached to a window; each new
	 * HeadView replaces it.
	 */
	public static HeadView mHeadView=null;
	private TextView mTitleView;
	private Button userSelected;
	
	final  private int MSG_REFRESH = 1; 
	
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the view, so title
	 * updates run on that thread.
	 */
	private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {       	
            switch (msg.what) {
            case MSG_REFRESH:
                // Senders must put an iBeaconClass.iBeacon in msg.obj; any other object fails this
                // cast.
                iBeaconClass.iBeacon iBeaconDevice = (iBeaconClass.iBeacon) msg.obj;
                ALog.i("find device :" + iBeaconDevice.name + "mac:" + iBeaconDevice.bluetoothAddress);
                mTitleView.setText(iBeaconDevice.name+"(connected)");
                super.handleMessage(msg);
                break;

            default:
                break;
            }

        }

    };

	public HeadView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public HeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
	}

	public HeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}
	
	private  Context mContext;

	public void setTitleRole(String role) {
		mTitleView.setText(role);
	}

	/**
	 * Every constructor calls this, so mTitleView is set before setTitleRole can be used.
	 */
	public void initView() {
		View.inflate(mContext,
				R.layout.scale_title_bar_item, this);
		mTitleView = (TextView) findViewById(R.id.scale_titlebar);
		userSelected = (Button) findViewById(R.id.user_selected_btn);
		userSelected.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		setTitleRole("未连接");
		// This overwrites the static reference unconditionally, even while another instance is
		// attached.
		mHeadView=this;	
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mHeadView == null) {
			mHeadView = this;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Only the registered instance clears the reference, so detaching an older view leaves a
		// newer one in place.
		if (mHeadView == this) {
			mHeadView = null;
		}
		super.onDetachedFromWindow();
	}
}
