/*
 * Resets the account password using an SMS check code. Clicking fetch requests a code from the
 * cloud on a background thread and, on success, starts a 60-second countdown on the fetch button.
 * Clicking submit validates the new password and the code, then calls the cloud reset on another
 * thread. If the reset succeeds, the new password is saved through UserAccountManager. Both worker
 * threads report through mHandler with arg1 1 for success or 0 for failure, plus a text shown in
 * an SVProgressHUD created on each click.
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
import com.galnovan.boxassistant.home.PasswordModifyForbiddenException;
import com.galnovan.boxassistant.home.PhonenoEmptyException;
import com.galnovan.boxassistant.home.PhonenoInvalidException;
import com.galnovan.boxassistant.home.RequestCheckCodeTooOftenException;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.home.UserNotExistException;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.utils.WindowUtils;
import com.galnovan.widget.svprogresshud.SVProgressHUD;

import java.util.Timer;
import java.util.TimerTask;

public class ModifyAccountPassword extends RootActivity implements View.OnClickListener {
	
	/**用户*/
	private Account mAccount;
	/**新密码*/
	private EditText mNewPasswordView;
	/**短信验证码*/
	private EditText mCheckCodeView;
	/**获取验证码*/
	private TextView mFetchCheckCodeBtn;
	/**提交修改密码*/
	private Button mSubmitBtn;
	/**返回按钮*/
	private ImageView mBack;
	/**修改密码结果*/
	private static final int MSG_REFRESH_CHANGE_PASSWORD_RESULE = 101;
	/**短信发送结束*/
	private static final int MSG_SEND_SMS_FINISHED = 102;
	/**主线程handler*/
	private Handler mHandler;
	/**UI对话框*/
	private SVProgressHUD mShow;
	

	
	/*****************OVERRIDE BEGIN *****************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowUtils.setImmserseHead(this);
		setContentView(R.layout.modify_password_layout);
		
		//初始化界面控件
		initViews();
		
		// Runs on the main thread and is the only place where worker results reach the HUD.
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case MSG_REFRESH_CHANGE_PASSWORD_RESULE:
					String result = (String)msg.obj;
					// mShow is read when the message is handled, so the text appears on the HUD
					// created by the latest click.
					if(mShow!= null){
						// The text is shown in the success style when arg1 is 1 and in the error
						// style otherwise. arg1 is 1 on success and 0 on failure.
						if(msg.arg1==1)
							mShow.showSuccessWithStatus(result);
						else
							mShow.showErrorWithStatus(result);
					}
					break;
				case MSG_SEND_SMS_FINISHED:
					String sms = (String)msg.obj;
					if(mShow!= null){
						if(msg.arg1==1)
							mShow.showSuccessWithStatus(sms);
						else
							mShow.showErrorWithStatus(sms);
					}
					// The countdown starts only after a send the cloud confirmed.
					if(msg.arg1==1)/**短信验证码成功发送到用户手机*/
						startReduceTimer();
					break;
				}
			}
		};
	}
	
	/**
	 * Recreated by each startReduceTimer call and cancelled in onDestroy.
	 */
	private Timer mTimer;
	
	/**
	 * Shared between the timer thread, which decrements it, and the UI runnable, which formats it.
	 */
	private int mLastSeconds;
	/**开始倒计时，每秒刷新剩余秒数*/
	private void startReduceTimer(){
		// Cancelling the previous timer keeps two countdowns from decrementing mLastSeconds at
		// once after repeated fetches.
		if(mTimer!=null)
			mTimer.cancel();
		mTimer=new Timer();
		mLastSeconds=60;
		
		mTimer.schedule(new TimerTask(){
			@Override
			public void run() {
			    // With a delay of 0 the first tick shows 59; after 0 the value is reset to 60 and
			    // counts down again.
			    mLastSeconds--;
			    if(mLastSeconds<0){
			        mLastSeconds=60;
			    }
			    // The text update is posted to the UI thread because the timer thread does not
			    // touch views.
			    runOnUiThread(new Runnable(){
			        @Override
			        public void run() {
			                
			            String info=String.format(getString(R.string.receive_sms_about_in_60s), mLastSeconds);
			            mFetchCheckCodeBtn.setText(info);
			        }
			    });
			}
		}, (long)0, (long)1000);
	}
	
	/**
	 * 初始化
	 * */
	private void initViews(){
		mBack=(ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(this);
		
		mNewPasswordView=(EditText) findViewById(R.id.new_password);
		mCheckCodeView=(EditText) findViewById(R.id.check_code);
		mFetchCheckCodeBtn=(TextView) findViewById(R.id.fetch_check_code);
		mFetchCheckCodeBtn.setOnClickListener(this);
		mSubmitBtn=(Button) findViewById(R.id.submit);
		mSubmitBtn.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reread on each resume, so requests use the account UserAccountManager currently holds.
		mAccount=UserAccountManager.getInstance().getAccount();
		/**新密码*/
		mNewPasswordView.requestFocus();
		// Clearing these flags and asking for a visible soft input state opens the keyboard on the
		// focused new-password field.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(mTimer!=null)
			mTimer.cancel();
		super.onDestroy();
	}
	
	/*****************OVERRIDE END *****************
	 * ************ CALLBACK BEGIN *****************/
	
	/**界面控件点击回调接口*/
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:/**点击返回*/
			finish();
			break;
		case R.id.fetch_check_code:/**获取验证码*/
			fetchTheSmsCheckCode();
			break;
		case R.id.submit:/**提交修改密码*/
			changePasswordToCloud();
			break;
		}
	}
	/*****************CALLBACK END *****************
	 * *************FUNCTION BEGIN **************/
	private void fetchTheSmsCheckCode(){
		// A new HUD on each click replaces mShow, so results from an earlier request show on the
		// newest HUD.
		mShow = new SVProgressHUD(this);
		if(mShow != null)
			mShow.showWithStatus("正在发送短信...");
		/**从云端获取短信验证码*/
		if(mAccount!=null){
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						// A false return and each typed exception map to their own failure text
						// with arg1 0; the specific catches must stay ahead of catch(Exception) to
						// be reached.
						if(CloudCommunicateManager.getInstance().requestCheckCodeByAccount(mAccount.userName)){
							mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,1,0,"短信验证码已经成功发送到"+mAccount.mRegisterPhoneNum+"手机").sendToTarget();
						}else
							mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败！").sendToTarget();
					}catch(UserNotExistException notExist){
						notExist.printStackTrace();
						mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败,该用户名不存在!").sendToTarget();
					}catch(PhonenoEmptyException noPhone){
						noPhone.printStackTrace();
						mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败,手机号为空").sendToTarget();
					}catch(PhonenoInvalidException invalidPhone){
						invalidPhone.printStackTrace();
						mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败,手机号码无效").sendToTarget();
					}catch(RequestCheckCodeTooOftenException tooOften){
						tooOften.printStackTrace();
						mHandler.obtainMessage(MSG_SEND_SMS_FINISHED,0,0,"短信发送失败,一分钟内只允许获取一次手机短信验证码").sendToTarget();
					}catch(Exception e){
						e.printStackTrace();
						mHandler.obtainMessage(MSG_SEND_SMS_FINISHED, 0,0,"短信发送失败,"+e.getMessage()).sendToTarget();
					}
				}
			}).start();
		}
	}
	
	/**提交修改密码到云端*/
	private void changePasswordToCloud(){
		mShow = new SVProgressHUD(this);
		/**新密码*/
		final String newPassword=mNewPasswordView.getText().toString();
		/**密码长度不能小于6位*/
		if(newPassword==null||newPassword.length()<6){
			if(mShow != null)
				mShow.showErrorWithStatus("输入密码太短，最少6位");
			return;
		}
		/**短信验证码*/
		final String checkCode=mCheckCodeView.getText().toString();
		/**短信验证码6位*/
		if(checkCode==null||checkCode.length()!=6){
			if(mShow != null)
				mShow.showErrorWithStatus("请输入6位短信验证码");
			return;
		}
		mShow.showWithStatus("正在修改密码,请稍后...");
		/**通知云端修改密码*/
		if(mAccount!=null){
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						if(CloudCommunicateManager.getInstance().resetPassword(mAccount.userName, newPassword, checkCode)){
							// The local password changes only after the cloud confirms the reset,
							// and it is then stored together with the unchanged logicPassword.
							mAccount.password = newPassword;
							UserAccountManager.getInstance().addAccount(mAccount.userName, mAccount.password, mAccount.logicPassword);
							mHandler.obtainMessage(MSG_REFRESH_CHANGE_PASSWORD_RESULE,1,0,"密码修改成功!").sendToTarget();
						}else
							mHandler.obtainMessage(MSG_REFRESH_CHANGE_PASSWORD_RESULE,0,0,"密码修改失败,无返回结果!").sendToTarget();
					}catch(PasswordModifyForbiddenException e){
						mHandler.obtainMessage(MSG_REFRESH_CHANGE_PASSWORD_RESULE,0,0,"不允许修改密码!").sendToTarget();
						e.printStackTrace();
					}catch(Exception e){
						mHandler.obtainMessage(MSG_REFRESH_CHANGE_PASSWORD_RESULE,0,0,"密码修改失败,"+e.getMessage()).sendToTarget();
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	/**重载onKeyDown方法*/
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		switch(keyCode){
			// The back key finishes the activity before the default handling runs.
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
		}
		return super.onKeyDown(keyCode,event);
	}
	/*****************FUNCTION END *****************/
}
