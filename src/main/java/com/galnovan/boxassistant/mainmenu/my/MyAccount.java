/*
 * Shows the signed-in account as a four-row list (user name, phone number, password, log out) and
 * sends row taps to the phone screen, the password screen or a logout. initContent builds the rows
 * once. onResume reloads the account from UserAccountManager, fills the name and phone rows, and
 * decides whether the phone screen opens in add or modify mode. Logout runs on a background thread
 * and reports back through mHandler.
 */
package com.galnovan.boxassistant.mainmenu.my;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bracelet.module.AttributeInfo;
import com.galnovan.boxassistant.healthy.bracelet.user.AttributeInfoAdapter;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.utils.WindowUtils;
import com.galnovan.widget.svprogresshud.SVProgressHUD;

import java.util.ArrayList;

public class MyAccount extends RootActivity implements View.OnClickListener{
	/**
	 * These are row positions and must match the order in which initContent adds items, because
	 * disposeItemClick switches on the raw list position. Position 0, the user name, has no tap
	 * action.
	 */
	private final static int ITEM_ACCOUNT_NAME = 0;
	private final static int ITEM_ACCOUNT_PHONE_NUM = 1;
	private final static int ITEM_ACCOUNT_PASSWORD = 2;
	private final static int ITEM_ACCOUNT_EXIT = 3;
	
	private final static int MSG_REFRESH_DATA = 101;
	private final static int MSG_EXIT_ACCOUNT = 102;
	
	/**
	 * Sets the "phone_type" extra sent to ModifyAccountPhone: PHONE_TYPE_ADD sends "add", and any
	 * other value sends "modify".
	 */
	private final static int PHONE_TYPE_ADD = 0;
	private final static int PHONE_TYPE_MODIFY = 1;
	
	private ImageView mBackView;
	
	private Handler mHandler;
	private ListView mListView;
	private AttributeInfoAdapter mAdapter;
	private ArrayList<AttributeInfo> mDataList;

	private AttributeInfo mAccountItem,mPhoneItem,mPasswordItem,mExitAccountItem;
	
	private Account mAccount;
	private int mPhoneType;
	
	private Toast mToast;
	
	private SVProgressHUD mShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowUtils.setImmserseHead(this);
		setContentView(R.layout.my_account_layout);

		initViews();
		initContent();

		mHandler =new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what){
					case MSG_REFRESH_DATA:
						refreshData();
						mAdapter.notifyDataSetChanged();
						// After refreshing the rows, this message also opens the phone screen with
						// the current mPhoneType.
						openModifyAccountPhone();
						break;
					case MSG_EXIT_ACCOUNT:
						if(mShow != null)
							mShow.showSuccessWithStatus("退出成功!");
						break;
				}
			}
		};
	}

	private void openModifyAccountPhone() {
		if(mPhoneType == PHONE_TYPE_ADD){
			startActivity(new Intent(this,ModifyAccountPhone.class).putExtra("phone_type", "add"));
		}else{
			startActivity(new Intent(this,ModifyAccountPhone.class).putExtra("phone_type", "modify"));
		}
	}

	private void initViews() {
		mBackView=(ImageView) findViewById(R.id.back);
		mBackView.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.content_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				disposeItemClick(position);
			}
		});
	}

	private void disposeItemClick(int position) {
		switch(position){
			case ITEM_ACCOUNT_PHONE_NUM:
				openModifyAccountPhone();
				break;
			case ITEM_ACCOUNT_PASSWORD:
				modifyPassword();
				break;
			case ITEM_ACCOUNT_EXIT:
				exitfromCurrentAccount();
				break;
		}
	}

	private void exitfromCurrentAccount() {
		if(CloudCommunicateManager.getInstance().currentLoginAccount() == null){
			showInfo("您还没登录或当前网络不可用");
			return;
		}
		
		// mShow is only created here and never cleared, so a tap after the first logout starts no
		// second logout.
		if(mShow == null){
			mShow = new SVProgressHUD(this);
			mShow.showWithStatus("正在退出登录...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					CloudCommunicateManager.getInstance().logout();
					mHandler.obtainMessage(MSG_EXIT_ACCOUNT).sendToTarget();
				}
			}).start();
		}
	}

	private void modifyPassword() {
		// The password screen opens only when a phone number is registered; a null or empty number
		// shows a toast instead.
		if(mAccount.mRegisterPhoneNum == null || mAccount.mRegisterPhoneNum.isEmpty()){
			showInfo("请先输入手机号");
			return;
		}

		startActivity(new Intent(this,ModifyAccountPassword.class));
	}

	private void initContent() {
		mDataList = new ArrayList<AttributeInfo>();

		mAccountItem = new AttributeInfo();
		mAccountItem.nIconResID = R.drawable.home_tab_my_username;
		mAccountItem.sTitle = getString(R.string.user_name);
		mAccountItem.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_EDIT;
		mDataList.add(mAccountItem);

		mPhoneItem = new AttributeInfo();
		mPhoneItem.nIconResID = R.drawable.home_tab_my_phone;
		mPhoneItem.sTitle = getString(R.string.phone_num);
		mPhoneItem.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_EDIT;
		mDataList.add(mPhoneItem);

		mPasswordItem = new AttributeInfo();
		mPasswordItem.nIconResID = R.drawable.home_tab_my_password;
		mPasswordItem.sTitle = getString(R.string.Password);
		mPasswordItem.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
		mDataList.add(mPasswordItem);

		mExitAccountItem = new AttributeInfo();
		mExitAccountItem.nIconResID = R.drawable.home_tab_my_app_exit;
		mExitAccountItem.sTitle = getString(R.string.exit_current_account);
		mExitAccountItem.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
		mDataList.add(mExitAccountItem);

		mAdapter = new AttributeInfoAdapter(this,mDataList);
		mListView.setAdapter(mAdapter);
	}

	private void refreshData(){
		if(mAccount != null){
			// Each row gets the same text in sTag and sValue. If mAccount is null, the rows keep
			// whatever they held before.
			mAccountItem.sTag = mAccount.userName;
			mAccountItem.sValue = mAccountItem.sTag;
			mPhoneItem.sTag = mAccount.mRegisterPhoneNum;
			mPhoneItem.sValue = mPhoneItem.sTag;
		}
	}

	private void showInfo(String msg){
		// One Toast is reused, so a new message replaces the visible text instead of queuing
		// behind it.
		if(mToast == null)
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		else
			mToast.setText(msg);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloaded on every resume, so returning from the phone or password screen shows the
		// account as UserAccountManager holds it then. A non-empty registered number selects
		// modify mode, and otherwise add.
		mAccount = UserAccountManager.getInstance().getAccount();
		if(mAccount.mRegisterPhoneNum != null && !mAccount.mRegisterPhoneNum.isEmpty()){
			mPhoneType = PHONE_TYPE_MODIFY;
		}
		else{
			mPhoneType = PHONE_TYPE_ADD;
		}
			
		
		refreshData();
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:
				finish();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			// Back finishes the activity, and the event is still passed on to super.
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
