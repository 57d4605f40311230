/*
 * Adds, edits or deletes one alarm notification account through the shared
 * UploadDoorAlarmPhoneManager. The mode comes from the "isAddOrEdit" intent extra, which is read
 * again in onResume. In add mode the screen starts from a fresh MAccount and hides the delete
 * button. In edit mode it loads the account the list screen stored with setCurrentAccount and
 * fills in the fields. The complete button builds a new MAccount from the trimmed name and phone,
 * validates them, and sends the add or update action; the delete button sends the same fields with
 * the delete action. Each server callback records its status and reports through showToast, which
 * closes the screen when the status is 1.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.MAccount;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.ISendToServerResponseListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorAlarmPhoneManager;
import com.galnovan.boxassistant.utils.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 添加和修改报警电话界面
 */
public class DoorAlarmNotifyAddNewUserActivity extends Activity implements OnClickListener{
	private Spinner houseSpinner;
	private EditText memberUserName,memberPhone;
	private Button editDeleteUserBtn;
	/**
	 * One-element array behind the spinner; initViews fills its only entry with the manager's
	 * getHid value as text.
	 */
	private String[] house = new String[1];
	private ImageView addUserBackView;
	private String isAddNewUser;
	private final int MSG_DEL_USER = 101;//删除
	private final int MSG_EDIT_USER = 102;//修改
	private final int MSG_USER_EXIST = 103;
	/**
	 * Holds the last validation message; an empty string means the input passed.
	 */
	private String checkSubresult = "";
	private UploadDoorAlarmPhoneManager UpLoadManager;
	/**
	 * In edit mode this is the manager's stored account. The submit and delete paths build new
	 * MAccount objects instead of sending this one.
	 */
	private MAccount currentUser;//当前需要获取和修改的用户
	private String showMessage;
	/**
	 * Each server callback writes this before calling showToast. The toast runnable reads it later
	 * on the UI thread to decide whether to finish.
	 */
	private int responseStatus;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView; here it also runs before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.door_add_new_user_layout);
		UpLoadManager = UploadDoorAlarmPhoneManager.getInstance();
		initViews();
		isAddNewUser = getIntent().getStringExtra("isAddOrEdit");
	}
	
	private void initViews(){
		addUserBackView = (ImageView)findViewById(R.id.door_addnotify_head_back_img);
		memberUserName = (EditText)findViewById(R.id.door_alarm_user_name_edit);
		memberPhone = (EditText)findViewById(R.id.door_alarm_phone_edit);
		houseSpinner = (Spinner)findViewById(R.id.house_spinner);
		// Concatenating with "" turns whatever getHid returns into text for the String array.
		house[0] = UpLoadManager.getHid()+"";
		Button exit = (Button) findViewById(R.id.edit_door_userinfo_close_btn);
		exit.setOnClickListener(this);
		Button complete = (Button)findViewById(R.id.edit_door_userinfo_complete_btn);
		complete.setOnClickListener(this);
		memberUserName.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(DoorAlarmNotifyAddNewUserActivity.this,android.R.layout.simple_spinner_item, house);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		houseSpinner.setAdapter(adapter);
		houseSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					final int args, long arg3) {
				ALog.i("args"+args);
				// Guards against selection events that arrive while currentUser is still null.
				if(currentUser != null){
					// Stores the position index as text, so selecting the single entry gives "0".
					currentUser.setHid(""+args);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		
		editDeleteUserBtn = (Button) findViewById(R.id.door_btn_del_user);
		editDeleteUserBtn.setOnClickListener(this);
		
		addUserBackView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The equals check below needs this extra to be present: a null value would throw a
		// NullPointerException, so every launcher must supply it.
		isAddNewUser = getIntent().getStringExtra("isAddOrEdit");
		ALog.i("onResume not isEditNewUser");
		ALog.i("not isEditNewUser");
		if(isAddNewUser.equals("action_add_alarm_notify_user")){
			ALog.i("isAddNewUser"+isAddNewUser);
			currentUser = new MAccount();
			editDeleteUserBtn.setVisibility(View.GONE);
		}else{
			ALog.i("not isEditNewUser");
			editDeleteUserBtn.setVisibility(View.VISIBLE);
			// Reads the account the list screen stored just before starting this activity. If none
			// was stored, the fields stay as they are.
			currentUser = UpLoadManager.getCurrentAccount();
			if(currentUser != null){
				initCurrentUserInfo();
			}
		}
	}
	
	void initCurrentUserInfo() {
		memberUserName.setText(currentUser.getMemberName());
		memberPhone.setText(currentUser.getPhone());
		// Selects the spinner's only entry.
		houseSpinner.setSelection(0);
	}
	@SuppressWarnings("unchecked")
	private void addUserinfo(MAccount senUserInfo) {
		// The callback may run off the UI thread, so the result goes through showToast rather than
		// through Toast directly.
		UpLoadManager.operateAccount("action_add_alarm_notify_user", senUserInfo,
				new ISendToServerResponseListener() {
					@Override
					public void onSendStatus(int status, ArrayList<Object> args) {
						responseStatus = status;
						// Codes not listed here show the raw status code.
						if(status == 1) {
							showMessage = "1-添加报警电话结果状态，成功";
						}else if(status == 2) {
							showMessage = "2-房子不存在或房子不属于该统一账号";
						}else if(status == 3) {
							showMessage = "3-房子已经添加过该报警电话";
						}else if(status == 5) {
							showMessage = "5-报警电话信息为空";
						}else {
							showMessage = "添加报警电话结果状态，" + status;
						}
						showToast(showMessage);
					}
				});

	}

	@SuppressWarnings("unchecked")
	private void editUserinfo(MAccount senUserInfo) {
		UpLoadManager.operateAccount("action_update_alarm_notify_user", senUserInfo,
				new ISendToServerResponseListener() {
					@Override
					public void onSendStatus(int status, ArrayList<Object> args) {
						responseStatus = status;
						if(status == 1) {
							showMessage = "修改报警电话结果状态，1-成功";
						}else if(status == 2) {
							showMessage = "房子不存在或房子不属于该统一账号";
						}else if(status == 3) {
							showMessage = "3-房子下没有添加过该报警电话";
						}else if(status == 5) {
							showMessage = "5-报警电话信息为空";
						}else if(status == 6) {
							showMessage = "6-报警电话备注名称为空";
						}else {
							showMessage = "修改报警电话结果状态，" + status;
						}
						showToast(showMessage);
					}
				});

	}

	// 删除用户信息
	@SuppressWarnings("unchecked")
	private void delUserinfo(MAccount senUserInfo) {
		UpLoadManager.operateAccount("action_del_alarm_nofity_user", senUserInfo, new ISendToServerResponseListener() {
					@Override
					public void onSendStatus(int status, ArrayList<Object> args) {
						responseStatus = status;
						// Delete numbers its codes differently: 4 means empty phone information,
						// where add and update use 5. On success this branch finishes and returns
						// early, skipping the shared showToast call below.
						if(status == 1) {
							showMessage = "删除报警电话结果状态，1-成功";
							showToast(showMessage);
							finish();
							return;
						}else if(status == 2) {
							showMessage = "房子不存在或房子不属于该统一账号";
						}else if(status == 3) {
							showMessage = "3-房子下没有添加过该报警电话";
						}else if(status == 4) {
							showMessage = "4-报警电话信息为空";
						}else {
							showMessage = "删除报警电话结果状态，" + status;
						}
						showToast(showMessage);
					}
				});
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.edit_door_userinfo_close_btn:
			
			finish();
			break;
		case R.id.edit_door_userinfo_complete_btn:
			// Only the trimmed name and phone go into this fresh object; the spinner value held on
			// currentUser is not copied.
			MAccount senUserInfo = new MAccount();
			senUserInfo.setMemberName(memberUserName.getText().toString()
					.trim());
			senUserInfo.setPhone(memberPhone.getText().toString().trim());

			// 检查数据是否完整
			if (!checkSubmitData()) {
				// checkSubmitData has already shown the reason, so the click just stops here.
				break;
			}
			// Any action other than add, including update, goes to editUserinfo.
			if (isAddNewUser.equals("action_add_alarm_notify_user")) {
				// 添加
				addUserinfo(senUserInfo);
			} else {
				editUserinfo(senUserInfo);
			}
			break;
		case R.id.door_btn_del_user:
			// Delete sends the name and phone currently in the fields without running
			// checkSubmitData.
			MAccount delUserInfo = new MAccount();
			delUserInfo.setMemberName(memberUserName.getText().toString()
					.trim());
			delUserInfo.setPhone(memberPhone.getText().toString().trim());
			delUserinfo(delUserInfo);
			break;
		default:
			finish();
			ALog.i("cancell----------------------");
			break;
		}
	}
	private boolean checkSubmitData() {
		boolean isValid = false;
		// 先检查用户名是否为空
		if (memberUserName.getText().toString().trim().equals("")) {
			checkSubresult = "姓名不能为空";
			showToast(checkSubresult);
			isValid = false;
		} else {
			checkSubresult = "";
			// 检查电话
			checkSubresult = checkPhone(memberPhone.getText().toString().trim());
			if (checkSubresult.equals("")) {
				isValid = true;
			} else {
				showToast(checkSubresult);
				isValid = false;
			}
		}
		return isValid;
	}

	// 验证电话号码
	private String checkPhone(String phone) {
		String error = "";
		// Checks run in order: empty, then shorter than 11 characters, then Utils.isMobileNO. For
		// example, a 7-character entry gets the format message without reaching isMobileNO, while
		// a 12-character entry passes the length test and goes to isMobileNO.
		if (memberPhone.getText().toString().trim().equals("")) {
			error = "请填写手机号";
		} else if (phone.length() < 11) {
			error = "手机格式不对";
		} else {
			if (!Utils.isMobileNO(phone)) {
				error = getString(R.string.phone_unformat);
			}
		}
		ALog.i("checkVerify error" + error);
		return error;
	}

	private boolean matchStr(String matchStr, String originStr) {
		// matches() requires the whole of originStr to fit the pattern, not just part of it.
		Pattern p = Pattern.compile(matchStr);
		Matcher m = p.matcher(originStr);
		return m.matches();
	}

	@Override
	protected void onPause() {
		ALog.i("pause");
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		ALog.i("onDestroy");
		super.onDestroy();
	}
	// 用于在子线程显示Toast
	private void showToast(final String msg) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DoorAlarmNotifyAddNewUserActivity.this, msg,
						Toast.LENGTH_SHORT).show();
				// responseStatus starts at 0, so validation toasts shown before any server reply
				// do not close the screen.
				if(responseStatus == 1) {
					DoorAlarmNotifyAddNewUserActivity.this.finish();
				}
			}
		});
	}
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dispatches on msg.what against the three MSG_ constants; MSG_DEL_USER takes no
			// action.
			switch (msg.what) {
			case MSG_USER_EXIST:
				Toast.makeText(DoorAlarmNotifyAddNewUserActivity.this, "该用户已经存在",
						1000).show();
				break;
			case MSG_EDIT_USER:
				Toast.makeText(DoorAlarmNotifyAddNewUserActivity.this,
						checkSubresult, 1000).show();
				break;
			case MSG_DEL_USER:
				break;
			}
		}
	};
}
