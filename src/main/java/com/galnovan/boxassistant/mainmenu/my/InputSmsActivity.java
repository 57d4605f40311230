/*
 * Lets the current account submit an SMS code to take over administrator rights. onCreate builds a
 * main-thread Handler and a Timer that posts a tick every second to count down the receive notice.
 * The commit button validates the code and runs the cloud request on a new thread. That request's
 * listener packs the audit result and status into one int and posts it to the same Handler.
 * onDestroy cancels the timer and drops pending ticks.
 */
package com.galnovan.boxassistant.mainmenu.my;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.utils.CRunnable;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 输入接管申请短信验证码Activity，该界面用于用户接管管理员时使用，
 * 用户需要将云端发送到手机上的短信验证码输入到EditText中，确定后由云端返回管理权是否进行了转移。
 * */
public class InputSmsActivity extends RootActivity implements View.OnClickListener {

	/**刷新接管申请的用户操作结果*/
	private static final int MSG_REFRESH_PROCESS_RESULT = 1001;
	/**刷新倒计时时间*/
	 private static final int MSG_REFRESH_LAST_SECONDS = 1002;
	
	/**接管申请用户*/
	private Account account;
	
	/**短信验证码*/
	private EditText inputEditText;

	/**接收短信提示语*/
	private TextView receiveSmsNoticeText;
	
	/**提示语*/
	private TextView mNoticeView;
	
	/**确定按钮*/
	private Button commitBtn;
	
	/**返回键*/
	private ImageView backImage;
	
	/**主线程通信*/
	private Handler handler;
	
	/**等待60秒定时器*/
	private Timer timer;
	
	/**剩余秒数*/
	private int lastSecond=60;
	
	/*****************OVERRIDE BEGIN *****************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_tab_input_sms_layout);
		account=UserAccountManager.getInstance().getAccount();
		initViews();
		
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case MSG_REFRESH_PROCESS_RESULT:
					/**接管申请的操作结果，arg2高16位为身份审核结果，低16位为操作状态*/
					int tempInt = msg.arg2;
					// auth and status are unpacked from the value built in disposeCommitTask; for
					// example, 0x00010001 gives auth 1 and status 1, a successful takeover.
					int auth = (tempInt & 0xFFFF0000) >> 16;
					int status = tempInt & 0x0000FFFF;
					// A zero auth shows the audit failure whatever the status is.
					if(auth == 0){
						Toast.makeText(InputSmsActivity.this, "用户身份审核失败", Toast.LENGTH_SHORT).show();
					}else{
						if(status == 1){
							Toast.makeText(InputSmsActivity.this, "接管成功", Toast.LENGTH_SHORT).show();
							// Only the in-memory Account is flagged as administrator before the
							// screen closes.
							account.isAdministrator = true;
							InputSmsActivity.this.finish();
						}else{
							Toast.makeText(InputSmsActivity.this, "接管失败", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case MSG_REFRESH_LAST_SECONDS:
					/**刷新剩余秒数显示*/
					lastSecond--;
					if(lastSecond<0)
						lastSecond=60;
					// receive_sms_about_in_60s is used as a format string, with the remaining
					// seconds as its argument.
					String info=String.format(getString(R.string.receive_sms_about_in_60s), lastSecond);
					receiveSmsNoticeText.setText(info);
					break;
				}
				
				super.handleMessage(msg);
			}
		};
		timer=new Timer();
		// The first tick fires after one second and then every second on the Timer's own thread,
		// so the task only posts a message and does not touch views.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.obtainMessage(MSG_REFRESH_LAST_SECONDS).sendToTarget(); 
			}
		}, (long)1000, (long)1000);
	}
	
	/**初始化界面控件*/
	public void initViews(){
		
		backImage=(ImageView) findViewById(R.id.back);
		backImage.setOnClickListener(this);
		
		receiveSmsNoticeText=(TextView) findViewById(R.id.last_seconds);
		
		inputEditText=(EditText) findViewById(R.id.input_sms);
		
		mNoticeView=(TextView) findViewById(R.id.notice);
		
		commitBtn=(Button) findViewById(R.id.commit);
		commitBtn.setOnClickListener(this);
		
	}
	@Override
	protected void onResume(){
		AssistantApplication.currentActivity = InputSmsActivity.class.getName();
		// The notice is rebuilt on each resume from the account's registered phone number.
		String info=getResources().getString(R.string.sms_has_already_send)+" "+account.mRegisterPhoneNum;
		mNoticeView.setText(info);
		super.onResume();
	}
	
	@Override
	protected void onDestroy(){
		// Cancelling the timer stops new ticks, and removeMessages drops ticks already queued, so
		// the countdown text stops changing after destruction.
		timer.cancel();
		handler.removeMessages(MSG_REFRESH_LAST_SECONDS);
		super.onDestroy();
	}
	
	/*****************OVERRIDE END *****************
	 * ************ CALLBACK BEGIN *****************/
	/**
	 * 界面控件点击回调接口
	 * @param v 被点击控件
	 * */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.commit:
			/**提交短信验证码*/
			disposeCommitTask();
			break;
		}
	}
	/*****************CALLBACK END *****************
	 * ************FUNCTION BEGIN ***************** */
	/**
	 * 处理输入的短信验证码，将EditText输入的验证码发送到云端，用户正确地输入短信验证码后
	 * 由云端转移小盒子的管理权，成功即将管理员的身份转移给该用户，
	 * 失败则不操作，并给出提示
	 * */
	public void disposeCommitTask(){
		String smsCode=inputEditText.getText().toString();
		/**输入6位短信验证码*/
		if(smsCode==null||smsCode.length()<6){
			Toast.makeText(this, getString(R.string.please_input_valid_sms_verify_code), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The cloud call runs off the main thread, and its outcome reaches the UI only through
		// handler messages.
		new Thread(new CRunnable(account, smsCode) {
			@Override
			public void runObj1Obj2(Object obj1, Object obj2) {
				Account cnt = (Account)obj1;
				String sms = (String)obj2;
				try {
					CloudCommunicateManager.getInstance().takeOverAdministrator(cnt, sms, new RemoteProcessListener(){
						@Override
						public void onProcessStatus(int processType,
								int authentication, int processResult, Object obj) {
							// Packs authentication into the high 16 bits and processResult into
							// the low 16; for example, 1 and 0 give 0x00010000, which the handler
							// reads as audit passed but takeover failed.
							int tempInt = ((authentication & 0xFFFF) << 16) + (processResult & 0xFFFF);
							handler.obtainMessage(MSG_REFRESH_PROCESS_RESULT, processType, tempInt, obj).sendToTarget();
						}	
					});
				} catch (IOException e) {
					// An IOException is logged and shown to the user as a takeover failure.
					e.printStackTrace();
					// 1 << 16 encodes auth 1 with status 0, so the handler shows the
					// takeover-failure toast rather than the audit one.
					handler.obtainMessage(MSG_REFRESH_PROCESS_RESULT, 0, 1 << 16, null).sendToTarget();
				}
			}
		}).start();
	}
	
	/*****************FUNCTION END *****************/
	/**重载onKeyDown方法*/
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		switch(keyCode){
			// The back key finishes the activity, and the default key handling still runs
			// afterwards.
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;	
		}
		return super.onKeyDown(keyCode,event);
	}
}
