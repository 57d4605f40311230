/*
 * Lets the user add a phone number to the current account or replace the existing one, depending
 * on the "phone_type" intent extra ("add", or any other value for modify). The user first requests
 * an SMS check code on a background thread, then submits the number with a 6-character code
 * through CloudCommunicateManager. Background results return as Message objects on mHandler: what
 * selects the case, obj holds the text, and an arg1 of 1 marks success. The handler shows each
 * result on the progress HUD. A successful SMS request starts a one-second countdown Timer that
 * rewrites the fetch-code label until onDestroy cancels it.
 */
package com.galnovan.boxassistant.mainmenu.my;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.PhonenoDuplicateException;
import com.galnovan.boxassistant.home.PhonenoEmptyException;
import com.galnovan.boxassistant.home.PhonenoInvalidException;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.home.UserNotExistException;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.boxassistant.utils.WindowUtils;
import com.galnovan.widget.svprogresshud.SVProgressHUD;

import java.util.Timer;
import java.util.TimerTask;

public class ModifyAccountPhone extends RootActivity implements View.OnClickListener{
	/**
	 * Message codes for mHandler; obj carries the hint text and arg1 is 1 on success, 0 on
	 * failure.
	 */
	private final static int MSG_REFRESH_CHANGE_PHONE_NUM_RESULE = 101;
	private final static int MSG_SEND_SMS_FINISHED = 102;
	private Handler mHandler;
	private ImageView mBack;
	private EditText mPhoneView,mPasswordView,mCheckcodeView;
	private TextView mNotice;
	private TextView mFetchCheckcodeView;
	private Button mSubmitView;
	private Account mAccount;
	/**
	 * A new progress HUD is created on each fetch or submit tap, and the handler shows results on
	 * whichever instance is current at that moment.
	 */
	private SVProgressHUD mShow;
	/**
	 * Holds "add" or another value such as "modify". Add sends the SMS to the typed number and
	 * requires the password. Any other value sends it to the registered phone.
	 */
	private String mEditType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowUtils.setImmserseHead(this);
		setContentView(R.layout.modify_phone_num_layout);
		
		mEditType = getIntent().getStringExtra("phone_type");
		initViews();

		mAccount = UserAccountManager.getInstance().getAccount();
		// Background threads and cloud callbacks post here, so HUD updates and the countdown start
		// run on the main thread that created this handler in onCreate.
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String hint = null;
				switch(msg.what){
					case MSG_REFRESH_CHANGE_PHONE_NUM_RESULE:
						hint = (String) msg.obj;
						if(mShow != null && msg.arg1 == 1)
							mShow.showSuccessWithStatus(hint);
						else if(mShow != null)
							mShow.showErrorWithStatus(hint);
						break;
					case MSG_SEND_SMS_FINISHED:
						hint = (String) msg.obj;
						if(mShow != null && msg.arg1 == 1)
							mShow.showSuccessWithStatus(hint);
						else if(mShow != null)
							mShow.showErrorWithStatus(hint);
						// Only a successful send starts the countdown; a failure leaves the label
						// text unchanged.
						if(msg.arg1 == 1)
							startReduceTimer();
						break;
				}
			}
		};
	}

	private Timer mTimer;
	private int mLastSeconds;
	/**
	 * Restarts the countdown. Any previous timer is cancelled first so two tasks never decrement
	 * mLastSeconds together. The task fires at once and then every 1000 ms on the Timer's own
	 * thread, and it hands the text update to the UI thread because views may only be changed
	 * there.
	 */
	private void startReduceTimer() {
	    if(mTimer != null)
	        mTimer.cancel();
	    mTimer = new Timer();
        mLastSeconds = 60;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Trace: the value is set to 60, and the first tick at 0 ms shows 59, then one
                // less each second down to 0. The tick after 0 gives -1, which wraps back to 60,
                // so the label keeps cycling rather than stopping.
                --mLastSeconds;
                if(mLastSeconds < 0)
                    mLastSeconds = 60;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The string resource is used as a format string with one argument, the
                        // remaining seconds.
                        String info = String.format(getString(R.string.receive_sms_about_in_60s), mLastSeconds);
                        mFetchCheckcodeView.setText(info);
                    }
                });
            }
        },0,1000);
    }

    private void initViews() {
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(this);
		mNotice = (TextView) findViewById(R.id.notice);
		mPhoneView = (EditText) findViewById(R.id.phone_num);
		mPasswordView = (EditText) findViewById(R.id.old_password);
		mCheckcodeView = (EditText) findViewById(R.id.check_code);
		mFetchCheckcodeView = (TextView) findViewById(R.id.fetch_check_code);
		mFetchCheckcodeView.setOnClickListener(this);
		mSubmitView = (Button) findViewById(R.id.submit);
		mSubmitView.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume so the layout matches mEditType. The add path shows the password
		// field that sendNewPhoneNumToCloud checks; the modify path hides it because
		// sendChangePhoneNumToCloud never reads it.
		if(mEditType.equals("add")){
			mNotice.setText("添加新手机号,验证短信会发到新手机号上");
			mPasswordView.setVisibility(View.VISIBLE);
			findViewById(R.id.password_title).setVisibility(View.VISIBLE);
			mPhoneView.setHint("请输入手机号");
		}else{
			mNotice.setText("修改手机号,验证短信会发到之前的手机号上");
			mPasswordView.setVisibility(View.GONE);
			findViewById(R.id.password_title).setVisibility(View.GONE);
			mPhoneView.setHint("请输入新手机号");
		}
		mPhoneView.requestFocus();
		// Clearing these flags and asking for a visible soft input state opens the keyboard for
		// the focused phone field.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Stops the countdown so its task no longer posts label updates after the activity is
		// destroyed.
		if(mTimer != null)
			mTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.back:
			finish();
			break;
		case R.id.fetch_check_code:
			fetchCheckcodeSms();
			break;
		case R.id.submit:
			changePhoneNumToCloud();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the typed number with Utils.isMobileNO before anything is sent. An invalid number
	 * shows an error and starts no request, even in modify mode, where the SMS goes to the
	 * registered phone.
	 */
	private void fetchCheckcodeSms(){
		mShow = new SVProgressHUD(this);
		final String phoneNum = mPhoneView.getText().toString();
		if(phoneNum == null || !Utils.isMobileNO(phoneNum)){
			mShow.showErrorWithStatus("请输入有效的手机号");
			return;
		}

		if(mShow != null)
			mShow.showWithStatus("正在发送短信...");

		if(mAccount != null) {
			// The cloud request runs off the main thread. Each outcome, including each caught
			// exception, becomes exactly one MSG_SEND_SMS_FINISHED message, and unexpected
			// exceptions use their own message as the text.
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					// Add mode asks for a code at the typed number; a number already in use or
					// rejected as invalid gets its own message.
					if(mEditType.equals("add")){
						try {
							if(CloudCommunicateManager.getInstance().requestCheckCodeByPhoneNo(phoneNum)){
								mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,1,0,"短信验证码已经成功发送到"+phoneNum+"手机").sendToTarget();
							}
							else{
								mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败！").sendToTarget();
							}
						}catch (PhonenoDuplicateException e) {
							mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败,手机号码已经被使用!").sendToTarget();
							e.printStackTrace();
						} catch (PhonenoInvalidException e) {
							mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败,手机号码无效!").sendToTarget();
							e.printStackTrace();
						} catch (Exception e) {
							mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,e.getMessage()).sendToTarget();
							e.printStackTrace();
						} 
					}else{
						try {
							// Modify mode asks by user name, so the code goes to
							// mAccount.mRegisterPhoneNum rather than to the number typed in the
							// field.
							if(CloudCommunicateManager.getInstance().requestCheckCodeByAccount(mAccount.userName)){
								mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,1,0,"短信验证码已经成功发送到"+mAccount.mRegisterPhoneNum+"手机").sendToTarget();
							}
							else{
								mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败！").sendToTarget();
							}
						}catch (UserNotExistException e) {
							mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败,用户不存在!").sendToTarget();
							e.printStackTrace();
						} catch (PhonenoEmptyException e) {
							mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败,手机号为空!").sendToTarget();
							e.printStackTrace();
						} catch (PhonenoInvalidException e) {
							mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败,手机号无效!").sendToTarget();
							e.printStackTrace();
						} catch (Exception e) {
							mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,e.getMessage()).sendToTarget();
							e.printStackTrace();
						} 
					}
					
				}
			}).start();
		}
	}

	/**
	 * Dispatches on mEditType. Both paths report through MSG_REFRESH_CHANGE_PHONE_NUM_RESULE, but
	 * only when the callback's auth is 1.
	 */
	private void changePhoneNumToCloud(){
		if(mEditType.equals("add"))
			sendNewPhoneNumToCloud();
		else
			sendChangePhoneNumToCloud();
	}
	
	/**
	 * Checks run in order and stop at the first failure: a valid mobile number, a password of at
	 * least 6 characters equal to mAccount.password, then a check code of exactly 6 characters.
	 * For example, the password "abc12" fails on length before it is compared.
	 */
	private void sendNewPhoneNumToCloud() {
		//1.check valid.
		mShow = new SVProgressHUD(this);
		final String phoneNum = mPhoneView.getText().toString();
		if(phoneNum == null || !Utils.isMobileNO(phoneNum)){
			if(mShow != null)
				mShow.showErrorWithStatus("输入有效的手机号");
			return;
		}

		String originPassword = mPasswordView.getText().toString();
		if(originPassword == null || originPassword.length() < 6){
			mShow.showErrorWithStatus("请输入至少6位的原始密码");
			return;
		}else if(!originPassword.equals(mAccount.password)){
			mShow.showErrorWithStatus("输入的密码错误,请重新输入");
			return;
		}
		
		final String checkCode = mCheckcodeView.getText().toString();
		if(checkCode == null || checkCode.length() != 6){
			if(mShow != null)
				mShow.showErrorWithStatus("请输入6位短信验证码");
			return;
		}
		
		if(mShow != null)
			mShow.showWithStatus("正在修改手机号,请稍后");
		//2.send message to cloud.
		if(mAccount != null) {
			// The new number is written into mAccount before the call because inputAccountPhoneNum
			// receives this same account object. The callback then keeps the number on success or
			// sets it to null otherwise.
			mAccount.mRegisterPhoneNum = phoneNum;
			CloudCommunicateManager.getInstance().inputAccountPhoneNum(mAccount, checkCode, new RemoteProcessListener() {
				@Override
				public void onProcessStatus(int type, int auth, int status, Object extraData) {
					// Only auth 1 produces a result message. status 1 means the change was
					// accepted. Any other status clears the number to null and appends
					// extraData to the message.
					if (auth == 1) {
						if (status == 1){
							mAccount.mRegisterPhoneNum = phoneNum;
							mHandler.obtainMessage(MSG_REFRESH_CHANGE_PHONE_NUM_RESULE,1,0,"密码手机号成功!").sendToTarget();
						}
						else{
							mAccount.mRegisterPhoneNum = null;
							mHandler.obtainMessage(MSG_REFRESH_CHANGE_PHONE_NUM_RESULE,0,0,"密码手机号失败!" + (String) extraData).sendToTarget();
						}
					}
				}
			});
		}
	}

	/**
	 * Follows the same flow as sendNewPhoneNumToCloud but skips the password check and sends
	 * through modifyAccountPhoneNum.
	 */
	private void sendChangePhoneNumToCloud() {
		//1.check valid.
		mShow = new SVProgressHUD(this);
		String phoneNum = mPhoneView.getText().toString();
		if(phoneNum == null || !Utils.isMobileNO(phoneNum)){
			if(mShow != null)
				mShow.showErrorWithStatus("输入有效的手机号");
			return;
		}

		// Entering the number that is already registered ends here with no message and no request.
		if(mAccount.mRegisterPhoneNum.equals(phoneNum))
			return;
		
		String checkCode = mCheckcodeView.getText().toString();
		if(checkCode == null || checkCode.length() != 6){
			if(mShow != null)
				mShow.showErrorWithStatus("请输入6位短信验证码");
			return;
		}
		
		// Copied into a final local so the anonymous listener below can read it.
		final String mNewPhoneNum = phoneNum;
		if(mShow != null)
			mShow.showWithStatus("正在修改密码,请稍后");
		//2.send message to cloud.
		if(mAccount != null) {
			// The request carries a copy holding the new number. mAccount keeps the old number
			// unless status is 1.
			Account account = mAccount.copy();
			account.mRegisterPhoneNum = mNewPhoneNum;
			CloudCommunicateManager.getInstance().modifyAccountPhoneNum(account, checkCode, new RemoteProcessListener() {
				@Override
				public void onProcessStatus(int type, int auth, int status, Object extraData) {
					if (auth == 1) {
						if (status == 1){
							mAccount.mRegisterPhoneNum = mNewPhoneNum;
							mHandler.obtainMessage(MSG_REFRESH_CHANGE_PHONE_NUM_RESULE,1,0,"密码手机号成功!").sendToTarget();
						}
						else{
							mHandler.obtainMessage(MSG_REFRESH_CHANGE_PHONE_NUM_RESULE,0,0,"密码手机号失败!" + (String) extraData).sendToTarget();
						}
					}
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		// Back calls finish, and the event is still passed on to super.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
	
}
