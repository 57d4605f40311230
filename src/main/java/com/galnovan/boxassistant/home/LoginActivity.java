/*
 * Drives the account screen, where one panel of the userlogin layout shows at a time: login form,
 * progress and status panel, logged-in panel, registration form, check-code entry or
 * password-reset forms. Every network call to CloudCommunicateManager runs on a new thread and
 * reports back through runOnUiThread, which rewrites the shared status panel and stores a
 * BACK_TAG_* value on backBtn. loginOrRegisterOrResetpassBack reads that tag to decide whether to
 * finish or return to the form that failed. Registration runs doRegister, confirm dialog,
 * requestCheckCode, showSummit, doSummit; reset runs retrievePasswd,
 * requestCheckCodeForResetPassword, showResetPassCheckCodeLayout, summitResetPassword, each step
 * reading fields filled by the one before.
 */
package com.galnovan.boxassistant.home;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.CrashHandler;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.utils.CRunnable;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.widget.SystemBarTintManager;

import java.net.UnknownHostException;

public class LoginActivity extends RootActivity {

	private LinearLayout mainLayout;
	private ImageView mainBackBtn;
	
	private View loginLayout;
	private EditText userName;
	private EditText passWord;
	private Button loginBtn;
	
	/**
	 * Progress panel shared by login, registration submit and password reset; each flow rewrites
	 * status, progress and backBtn inside it.
	 */
	private View logingLayout;
	private ProgressBar progress;
	private TextView status;
	private Button backBtn;
	
	private TextView title;
	
	private View logedLayout;
	private Button logoutBtn;
	
	private TextView register;
	private LinearLayout registerLayout;
	private EditText etaccount;
	private EditText etpasswd;
	private EditText etemail;
	private EditText etphoneno;
	/**
	 * Created only in showSummit, so it stays null until the registration code screen has been
	 * shown; cancelled by doSummit and onDestroy.
	 */
	private CountDownTimer countDownTimer;
	private TextView checkcodeCountDown;
	
	private TextView findpasswd;
	private LinearLayout resetpassLayout;
	private EditText resetaccount;
	private Button resetnext;
	/**
	 * Created only in showResetPassCheckCodeLayout, so it stays null until the reset code screen
	 * appears; cancelled by summitResetPassword and onDestroy.
	 */
	private CountDownTimer resetpassCountDownTimer;
	private TextView resetpassCheckcodeCountDown;
	
	private EditText newpasswd;
	
	/**
	 * Saved when a reset code is requested and read later on worker threads by resetPassword and
	 * by the automatic login after a successful reset.
	 */
	private String resetaccountStr;
	private String newpasswdStr;
	
	/**
	 * Filled by doRegister only after each field passes validation, then read on worker threads by
	 * doSummit and registerSuccess.
	 */
	private String regAccount;
	private String regPasswd;
	private String regPhoneno;
	private String regEmail;
	
	/**
	 * Set as backBtn's tag so the shared back button knows which outcome it is closing; the values
	 * must stay distinct because they are compared with ==.
	 */
	private final int BACK_TAG_LOGIN_SUCCESS = 0;
	private final int BACK_TAG_LOGIN_FAILED = 1;
	private final int BACK_TAG_REGISTER_SUCCESS = 2;
	private final int BACK_TAG_REGISTER_FAILED = 3;
	private final int BACK_TAG_RESETPASS_SUCCESS = 4;
	private final int BACK_TAG_RESETPASS_FAILED = 5;
	
	/**
	 * Characters refused in account names by containsInvaliedChar; it begins with a space, so
	 * spaces are refused too, and the whole string is shown in the error toast.
	 */
	private final String invaliedChars = " /\\'.,:;*?~`!@#$%^&+=<>(){}[]|\"";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From KitKat on, the status bar is made translucent so the tint manager below can paint
		// it with the header colour.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
	        Window win = getWindow();
	        WindowManager.LayoutParams winParams = win.getAttributes();
	        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	        winParams.flags |= bits;
	        win.setAttributes(winParams);
	    }
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.tab_head_back);
		setContentView(R.layout.userlogin);
		mainLayout = (LinearLayout) findViewById(R.id.userlogin_mainlayout);
		mainBackBtn = (ImageView) findViewById(R.id.userlogin_backbtn); 
		mainBackBtn.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		// init must run before the listeners below, because it assigns loginBtn, backBtn,
		// logoutBtn, register and findpasswd; attaching first would call setOnClickListener on
		// null.
		init();
		loginBtn.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				login();	
			}	
		});
		backBtn.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				loginOrRegisterOrResetpassBack();
			}	
		});
		logoutBtn.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				logout();				
			}	
		});
		register.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				userRegister();				
			}	
		});
		findpasswd.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				retrievePasswd();
			}	
		});
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Records this screen's class name in the application's static field each time it comes to
		// the foreground.
		AssistantApplication.currentActivity = LoginActivity.class.getName();
    }

	@Override
	protected void onDestroy() {
		// Each timer exists only once its code screen has appeared, hence the null checks;
		// cancelling stops further ticks from touching this activity's views.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (resetpassCountDownTimer != null) {
			resetpassCountDownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}
	
	private void goBack() {
		LoginActivity.this.finish();
	}
	
	private void init() {
		loginLayout = findViewById(R.id.userlogin_loginlayout);
		userName = (EditText) findViewById(R.id.userlogin_name);
		passWord = (EditText) findViewById(R.id.userlogin_password);
		loginBtn = (Button) findViewById(R.id.userlogin_loginbtn);
		
		logingLayout = findViewById(R.id.userlogin_loginglayout);
		progress = (ProgressBar) findViewById(R.id.userlogin_progress);
		status = (TextView) findViewById(R.id.userlogin_status);
		backBtn = (Button) findViewById(R.id.userlogin_loginback);
		
		title = (TextView) findViewById(R.id.userlogin_titletext);
		
		logedLayout = findViewById(R.id.userlogin_logedlayout);
		logoutBtn = (Button) findViewById(R.id.userlogin_logout);
		
		register = (TextView) findViewById(R.id.userlogin_register);
		findpasswd = (TextView) findViewById(R.id.userlogin_findpasswd);
		
		// Picks the starting panel: with a null current account the login form shows, otherwise
		// the logged-in panel with logout; the progress panel starts hidden either way.
		CloudCommunicateManager loginHelper = CloudCommunicateManager.getInstance();
		if (loginHelper.currentLoginAccount() == null) {
			logingLayout.setVisibility(View.GONE);
			logedLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
		} else {
			loginLayout.setVisibility(View.GONE);
			logingLayout.setVisibility(View.GONE);
			logedLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void login() {
		CharSequence cs = userName.getText();
		// Length is checked before trimming, so "  ab" (4 characters) passes and becomes "ab"; the
		// space check then catches only inner spaces such as "a b".
		if (cs == null || cs.length() < 3) {
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_LONG).show();
			return;
		}
		final String name = cs.toString().trim();
		if (name.indexOf(' ') >= 0) {
			Toast.makeText(this, "用户名不能包含空格", Toast.LENGTH_LONG).show();
			return;
		}
		
		cs = passWord.getText();
		// The password must have at least 6 characters and, unlike the name, is used untrimmed.
		if (cs == null || cs.length() < 6) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();
			return;
		}
		final String pass = cs.toString();
		// Swaps to the progress panel with backBtn hidden, so it cannot be pressed before a result
		// has set its tag.
		loginLayout.setVisibility(View.GONE);
		logingLayout.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		backBtn.setVisibility(View.GONE);
		status.setText("正在登录,请稍后...");
		// The login request runs on a new thread; realLogin switches back to the UI thread itself
		// for every view change.
		new Thread(new CRunnable(name, pass) {	
			@Override
			public void runStr1Str2(String name, String pass) {
				realLogin(name, pass);
			}
			
		}).start();
	}
	
	/**
	 * Runs on the worker thread. Each known exception type picks a suffix for the failure text and
	 * any other leaves it empty; ret stays false whenever login throws, so every exception ends in
	 * the failure branch.
	 */
	private void realLogin(final String name, final String pass) {
		String reason = "";
		boolean ret = false;
		Exception exception = null;
		try {
			ret = CloudCommunicateManager.getInstance().login(name, pass);
		} catch (NotActivateException e) {
			reason = " ,账号没有激活";
			exception = e;
		} catch (ServerUnknownException e) {
			reason = " ,服务器异常, 我们会尽快修复";
			Log.i("LoginActivity", e.getMessage());
			exception = e;
		} catch (UsernameOrPasswordInvalidException e) {
			reason = ", 用户名或密码错误";
			Log.i("LoginActivity", e.getMessage());
			exception = e;
		} catch (UnknownHostException e) {
			reason = ", 网络故障(域名解析错误)";
			exception = e;
		} catch (Exception e) {
			e.printStackTrace();
			exception = e;
		}
		// On success the tag is set and the activity finishes at once, so the success text is
		// shown at most briefly.
		if (ret) {
			runOnUiThread(new Runnable () {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
					status.setText("登录成功");
					backBtn.setVisibility(View.VISIBLE);
					backBtn.setText("返回");
					backBtn.setTag(new Integer(BACK_TAG_LOGIN_SUCCESS));
					LoginActivity.this.finish();
				}
			});
		} else {
			// Failure shows the reason and relabels backBtn for a retry; BACK_TAG_LOGIN_FAILED
			// matches none of the early branches in loginOrRegisterOrResetpassBack, which reopens
			// the login form when currentLoginAccount is null.
			runOnUiThread(new CRunnable(reason, null) {
				@Override
				public void runStr1Str2(String failreason, String str2) {
					progress.setVisibility(View.GONE);
					status.setText("登录失败" + failreason);
					backBtn.setVisibility(View.VISIBLE);
					backBtn.setText("重新登录");
					backBtn.setTag(new Integer(BACK_TAG_LOGIN_FAILED));
				}
			});
			// Only a thrown exception is logged further: CrashHandler writes it out and, when a
			// file name comes back, sends pending crash logs, all on this worker thread.
			if (exception != null) {
				String fname = CrashHandler.getInstance().saveCrashAndDeviceInfo2File(exception);
				if (fname != null) {
					CrashHandler.getInstance().findAndSendCrashLog();
				}
			}
		}
	}
	
	/**
	 * The cast expects a tag; each path in this class that shows backBtn sets its tag in the same
	 * UI-thread runnable.
	 */
	private void loginOrRegisterOrResetpassBack() {
		int tag = ((Integer)backBtn.getTag()).intValue();
		// Success of registration or reset closes the activity; a failure reopens the form that
		// was submitted, with its title restored, so the entries can be corrected.
		if (tag == BACK_TAG_REGISTER_SUCCESS || tag == BACK_TAG_RESETPASS_SUCCESS) {
			LoginActivity.this.finish();
			return;
		} else if (tag == BACK_TAG_REGISTER_FAILED) {
			logingLayout.setVisibility(View.GONE);
			registerLayout.setVisibility(View.VISIBLE);
			title.setText("注册");
			return;
		} else if (tag == BACK_TAG_RESETPASS_FAILED) {
			logingLayout.setVisibility(View.GONE);
			resetpassLayout.setVisibility(View.VISIBLE);
			title.setText("重置密码");
			return;
		}
		
		// Reached for login tags: with no current account the login form returns, otherwise the
		// activity closes.
		CloudCommunicateManager loginHelper = CloudCommunicateManager.getInstance();
		if (loginHelper.currentLoginAccount() == null) {
			logingLayout.setVisibility(View.GONE);
			logedLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
		} else {
			LoginActivity.this.finish();
		}
	}
	
	/**
	 * Logout errors are only printed; UserInfoActivity is started and this activity finished
	 * whether or not logout succeeded.
	 */
	private void logout() {
		logoutBtn.setText("正在退出...");
		new Thread(new Runnable () {
			@Override
			public void run() {
				try {
					CloudCommunicateManager.getInstance().logout();
				} catch (Exception e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable () {
					@Override
					public void run() {
						startActivity(new Intent(LoginActivity.this, UserInfoActivity.class));
						LoginActivity.this.finish();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Registration views are looked up here, not in init, so registerLayout is null until this
	 * runs; each call repeats the lookups and replaces the register button's listener.
	 */
	private void userRegister() {
		registerLayout = (LinearLayout) findViewById(R.id.userlogin_registerlayout);
		etaccount = (EditText) findViewById(R.id.userlogin_account);
		etphoneno = (EditText) findViewById(R.id.userlogin_phoneno);
		etpasswd = (EditText) findViewById(R.id.userlogin_regpass);
		etemail = (EditText) findViewById(R.id.userlogin_email);
		Button btn = (Button) findViewById(R.id.userlogin_regaction);
		btn.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});
		loginLayout.setVisibility(View.GONE);
		registerLayout.setVisibility(View.VISIBLE);
		title.setText("注册");
	}
	
	/**
	 * Reset views are looked up here on each call, so resetpassLayout is null until the reset link
	 * has been tapped once.
	 */
	private void retrievePasswd() {
		resetpassLayout = (LinearLayout) findViewById(R.id.userlogin_resetpassword_layout);
		resetaccount = (EditText) resetpassLayout.findViewById(R.id.userlogin_reset_account);
		newpasswd = (EditText) resetpassLayout.findViewById(R.id.userlogin_newpass);
		resetnext = (Button) resetpassLayout.findViewById(R.id.userlogin_resetpassword_nextbutton);
		title.setText("重置密码");
		loginLayout.setVisibility(View.GONE);
		resetpassLayout.setVisibility(View.VISIBLE);
		resetnext.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				requestCheckCodeForResetPassword();
			}				
		});
	}
	
	/**
	 * Checks the account (3 to 15 characters, none from invaliedChars) and new password (at least
	 * 6), stores both, shows the code popup anchored on resetnext and requests an SMS code on a
	 * worker thread. The resend link also calls it, rereading the same fields.
	 */
	private void requestCheckCodeForResetPassword() {
		CharSequence cs = resetaccount.getText();
		if (cs == null || cs.length() < 3) {
			Toast.makeText(this, "请输入用户名,不少于3个字符", Toast.LENGTH_LONG).show();
			return;
		}
		if (cs.length() > 15) {
			Toast.makeText(this, "用户名太长,最多15个字符", Toast.LENGTH_LONG).show();
			return;
		}
		resetaccountStr = cs.toString();
		if (containsInvaliedChar(resetaccountStr)) {
			Toast.makeText(this, "用户名不能包含空格和如下字符:" + invaliedChars, Toast.LENGTH_LONG).show();
			return;
		}
		
		cs = newpasswd.getText();
		if (cs == null || cs.length() < 6) {
			Toast.makeText(this, "请输入密码,最少6位", Toast.LENGTH_LONG).show();
			return;
		}
		newpasswdStr = cs.toString();
		PopupCheckCode popcc = new PopupCheckCode(this);
		popcc.showAtLocation(resetnext);
		// The popup is passed to the runnable so the result handlers can hide it or show the
		// failure text on it; failreason keeps its default when the exception has no message.
		new Thread(new CRunnable(popcc, 0) {
			@Override
			public void runObjParam1IntParam1(Object popup, int param1) {
				PopupCheckCode pop = (PopupCheckCode)popup;
				boolean ret = false;
				String failreason = "未知原因";
				try {
					ret = CloudCommunicateManager.getInstance().requestCheckCodeByAccount(resetaccountStr);
				} catch (UserNotExistException e) {
					failreason = "用户名\"" + resetaccountStr + "\"不存在";
				} catch (PhonenoEmptyException e) {
					failreason = "\"" + resetaccountStr + "\"没有绑定手机号,无法发送验证码短信";
				} catch (PhonenoInvalidException e) {
					failreason = "手机号码无效";
				} catch (RequestCheckCodeTooOftenException e) {
					failreason = "请1分钟后再试";
				} catch (Exception e) {
					if (e.getMessage() != null) {
						failreason = e.getMessage();
					}
				}
				if (ret) {
					checkCodeForResetPassSuccess(pop);
				} else {
					checkCodeForResetPassFailed(pop, failreason);
				}
			}		
		}).start();
	}
	
	/**
	 * On success the popup is hidden on the UI thread and the code entry screen with its countdown
	 * is shown.
	 */
	private void checkCodeForResetPassSuccess(final PopupCheckCode pop) {
		runOnUiThread(new CRunnable(pop, 0) {
			@Override
			public void runObjParam1IntParam1(Object pop, int param1) {
				((PopupCheckCode)pop).hide();
				showResetPassCheckCodeLayout();
			}
		});
	}
	
	private void checkCodeForResetPassFailed(final PopupCheckCode pop, final String failreason) {
		runOnUiThread(new CRunnable(failreason, pop) {
			@Override
			public void runStr1Obj1(String failreason, Object pop) {
				((PopupCheckCode)pop).checkCodeFailed("重置密码失败: " + failreason);
			}
		});
	}
	
	/**
	 * Hides the reset form and shows code entry; the resend link stays grey and unclickable until
	 * the countdown ends. A resend runs this again, replacing the timer field with a new one.
	 */
	private void showResetPassCheckCodeLayout() {
		LinearLayout resetLayout = (LinearLayout) findViewById(R.id.userlogin_resetpassword_checkcode_layout);
		EditText text = (EditText) resetLayout.findViewById(R.id.userlogin_resetpassword_checkcode);
		Button button = (Button) resetLayout.findViewById(R.id.userlogin_resetpassword_summit);
		resetpassCheckcodeCountDown = (TextView) resetLayout.findViewById(R.id.userlogin_resetpassword_countdown);
		button.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				summitResetPassword();
			}
		});
		resetpassLayout.setVisibility(View.GONE);
		resetLayout.setVisibility(View.VISIBLE);
		resetpassCheckcodeCountDown.setTextColor(0xffe0e0e0);
		resetpassCheckcodeCountDown.setClickable(false);
		
		// 60000 ms in total with 1000 ms ticks; onTick shows whole seconds left, so 42500 ms gives
		// 42500/1000 = 42, and 5000 ms shows as "05" through %02d.
		resetpassCountDownTimer = new CountDownTimer(60000, 1000) {
			 
	         public void onTick(long millisUntilFinished) {
	        	 LoginActivity.this.resetpassCheckcodeCountDown.setText(String.format("接收短信大约需要%02d秒", millisUntilFinished/1000));
	         }
	 
	         // When the countdown ends the link turns blue, becomes clickable and resends the
	         // request, which validates the reset form fields again.
	         public void onFinish() {
	        	 LoginActivity.this.resetpassCheckcodeCountDown.setTextColor(0xff2b60de);
	        	 LoginActivity.this.resetpassCheckcodeCountDown.setClickable(true);
	        	 LoginActivity.this.resetpassCheckcodeCountDown.setText("重新获取验证码");
	        	 LoginActivity.this.resetpassCheckcodeCountDown.setOnClickListener(new OnClickListener () {

					@Override
					public void onClick(View v) {
						requestCheckCodeForResetPassword();
					}
	        		 
	        	 });
	         }
	      };
	      resetpassCountDownTimer.start();
	}
	
	/**
	 * Accepts exactly 6 characters of code, without checking that they are digits; cancels the
	 * countdown before switching to the progress panel, then resets on a worker thread with the
	 * saved account and password.
	 */
	private void summitResetPassword() {
		EditText cc = (EditText) findViewById(R.id.userlogin_resetpassword_checkcode);
		CharSequence cs = cc.getText();
		if (cs == null || cs.length() != 6) {
			Toast.makeText(this, "验证码填写错误,请填写短信中的6位数字", Toast.LENGTH_LONG).show();
			return;
		}
		
		LinearLayout resetLayout = (LinearLayout) findViewById(R.id.userlogin_resetpassword_checkcode_layout);
		resetLayout.setVisibility(View.GONE);
		resetpassCountDownTimer.cancel();
		title.setText("重置密码");
		
		status.setText("正在重置, 请稍后...");
		logingLayout.setVisibility(View.VISIBLE);
		backBtn.setVisibility(View.GONE);
		// Only the check code is taken from the UI here; the account and new password come from
		// the fields saved by requestCheckCodeForResetPassword.
		new Thread(new CRunnable(cs.toString(), null) {	
			@Override
			public void runStr1Str2(String checkcode, String str2) {
				boolean ret = false;
				String failreason = "未知原因";
				try {
					ret = CloudCommunicateManager.getInstance().resetPassword(resetaccountStr, newpasswdStr, checkcode);
				} catch (CheckCodeErrorException e) {
					failreason = "验证码错误";
				} catch (CheckCodeInvalidException e) {
					failreason = "验证码失效,5分钟内有效";
				} catch (WeakPasswdException e) {
					failreason = "新密码太简单";
				} catch (Exception e) {
					if (e.getMessage() != null) {
						failreason = e.getMessage();
					}
					e.printStackTrace();
				}
				if (ret) {
					resetPasswordSuccess();
				} else {
					resetPasswordFailed(failreason);
				}
			}
			
		}).start();
	}
	
	/**
	 * Shows success with a tag that makes the back button close the activity, and meanwhile logs
	 * in with the new credentials on another thread; a failure of that login is only printed.
	 */
	private void resetPasswordSuccess() {
		runOnUiThread(new Runnable () {
			@Override
			public void run() {
				LoginActivity.this.status.setText("重置密码成功,请牢记");
				LoginActivity.this.backBtn.setText("返回");
				LoginActivity.this.progress.setVisibility(View.GONE);
				LoginActivity.this.backBtn.setVisibility(View.VISIBLE);
				LoginActivity.this.backBtn.setTag(new Integer(BACK_TAG_RESETPASS_SUCCESS));
			}
		});
		new Thread(new Runnable () {
			@Override
			public void run() {
				try {
					CloudCommunicateManager.getInstance().login(resetaccountStr, newpasswdStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * The failure tag makes the back button return to the reset form with its earlier input.
	 */
	private void resetPasswordFailed(String failreason) {
		runOnUiThread(new CRunnable(failreason, null) {
			@Override
			public void runStr1Str2(String failreason, String str2) {
				LoginActivity.this.status.setText("重置密码失败: " + failreason);
				LoginActivity.this.backBtn.setText("重试");
				LoginActivity.this.progress.setVisibility(View.GONE);
				LoginActivity.this.backBtn.setVisibility(View.VISIBLE);
				LoginActivity.this.backBtn.setTag(new Integer(BACK_TAG_RESETPASS_FAILED));
			}
		});
	}
	
	/**
	 * Checks each refused character in turn and returns at the first one found: "bob.smith"
	 * returns true at '.', while "bob_smith" returns false because '_' is not listed.
	 */
	private boolean containsInvaliedChar(String account) {
		for (int i = 0; i < invaliedChars.length(); i++) {
			char c = invaliedChars.charAt(i);
			if (account.indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Validates in order and stops at the first failure with a toast: account 3 to 15 characters
	 * with no refused character, password at least 6, phone exactly 11 characters matching the
	 * pattern, email only when not empty. Passing values go into the reg* fields and the confirm
	 * dialog opens with the phone number.
	 */
	private void doRegister() {
		CharSequence cs = etaccount.getText();
		if (cs == null || cs.length() < 3) {
			Toast.makeText(this, "请输入用户名,不少于3个字符", Toast.LENGTH_LONG).show();
			return;
		}
		if (cs.length() > 15) {
			Toast.makeText(this, "用户名太长,最多15个字符", Toast.LENGTH_LONG).show();
			return;
		}
		regAccount = cs.toString();
		if (containsInvaliedChar(regAccount)) {
			Toast.makeText(this, "用户名不能包含空格和如下字符:" + invaliedChars, Toast.LENGTH_LONG).show();
			return;
		}
		
		cs = etpasswd.getText();
		if (cs == null || cs.length() < 6) {
			Toast.makeText(this, "请输入密码,最少6位", Toast.LENGTH_LONG).show();
			return;
		}
		regPasswd = cs.toString();
		
		cs = etphoneno.getText();
		if (cs == null || cs.length() != 11) {
			Toast.makeText(this, "请输入手机号码,11位数字", Toast.LENGTH_LONG).show();
			return;
		}
		final String phoneno = cs.toString();
		// The pattern wants a 1, then a second and third digit from the listed groups, then 8
		// digits: "13812345678" matches as "138" plus "12345678", while "12012345678" fails
		// because "12" starts no group.
		if (!phoneno.matches("^((1[358][0-9])|(14[57])|(17[0678]))\\d{8}$")) {
			Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_LONG).show();
			return;
		}
		regPhoneno = phoneno;
		
		// An empty email is accepted and stored as "", so registerAccount never receives null for
		// it.
		String email = "";
		cs = etemail.getText();
		if (cs != null && cs.length() > 0) {
			email = cs.toString();
			if (!Utils.isEmail(email)) {
				Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_LONG).show();
				return;
			}
		}
		regEmail = email;
		
		// The dialog is shown in a back-stack transaction under the tag "dialog", the tag
		// dismissDialog searches for.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);

        // Create and show the dialog.
        MyDialogFragment f = MyDialogFragment.newInstance(phoneno);
        f.show(ft, "dialog");
	}
	
	private boolean isVailedEmailFormat(String email) {
		int i = email.indexOf('@');
		if (i > 0) {
			if (email.indexOf('.', i) > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Dismisses the fragment tagged "dialog" when it is found; when none is found nothing is
	 * dismissed.
	 */
	private void dismissDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
            ((DialogFragment)prev).dismiss();
        }
        ft.addToBackStack(null);
	}
	
	/**
	 * Reached from the dialog's confirm button and the resend link; closes the dialog, shows the
	 * popup at the given anchor and requests a code for the text in etphoneno at call time.
	 */
	private void requestCheckCode(View waitShowParentView) {
		dismissDialog();
		PopupCheckCode popcc = new PopupCheckCode(this);
		popcc.showAtLocation(waitShowParentView);
		new Thread(new CRunnable(etphoneno.getText().toString(), popcc) {
			@Override
			public void runStr1Obj1(String phoneno, Object popup) {
				PopupCheckCode pop = (PopupCheckCode)popup;
				boolean ret = false;
				String failreason = "未知原因\n请重试";
				try {
					ret = CloudCommunicateManager.getInstance().requestCheckCodeByPhoneNo(phoneno);
				} catch (PhonenoDuplicateException e) {
					failreason = "此手机号码已被注册过";
				} catch (PhonenoInvalidException e) {
					failreason = "手机号码无效";
				} catch (RequestCheckCodeTooOftenException e) {
					failreason = "刚刚已经发送了验证码,如没收到请1分钟后再试";
				} catch (Exception e) {
					if (e.getMessage() != null) {
						failreason = e.getMessage();
					}
					e.printStackTrace();
				}
				if (ret) {
					checkCodeRequestSuccess(pop);
				} else {
					checkCodeRequestFailed(pop, failreason);
				}
			}
		}).start();
	}
	
	/**
	 * Cancelling only closes the dialog, leaving the registration form as it was.
	 */
	private void phonenoDonotConfirmed() {
		dismissDialog();
	}
	
	/**
	 * On success the popup is hidden on the UI thread and the code entry screen replaces the
	 * registration form.
	 */
	private void checkCodeRequestSuccess(final PopupCheckCode pop) {
		runOnUiThread(new CRunnable(pop, 0) {
			@Override
			public void runObjParam1IntParam1(Object popup, int param1) {
				PopupCheckCode pop = (PopupCheckCode) popup;
				pop.hide();
				showSummit();
			}
		});
	}
	
	private void checkCodeRequestFailed(final PopupCheckCode pop, final String failreason) {
		runOnUiThread(new CRunnable(failreason, pop) {
			@Override
			public void runStr1Obj1(String failreason, Object popup) {
				PopupCheckCode pop = (PopupCheckCode) popup;
				pop.checkCodeFailed("发送验证码短信失败: " + failreason);
			}
		});
	}
	
	/**
	 * Shows code entry with regPhoneno and starts a 60-second countdown that formats seconds as in
	 * the reset flow; after it ends, the resend link calls requestCheckCode anchored on the submit
	 * button.
	 */
	private void showSummit() {
		title.setText("填写校验码");
		registerLayout.setVisibility(View.GONE);
		LinearLayout summitLayout = (LinearLayout) findViewById(R.id.userlogin_summit_layout);
		summitLayout.setVisibility(View.VISIBLE);
		TextView tv = (TextView) summitLayout.findViewById(R.id.userlogin_checkcode_phoneno);
		tv.setText(regPhoneno);
		checkcodeCountDown = (TextView) summitLayout.findViewById(R.id.userlogin_checkcode_countdown);
		checkcodeCountDown.setTextColor(0xffe0e0e0);
		checkcodeCountDown.setClickable(false);
		
		countDownTimer = new CountDownTimer(60000, 1000) {
			 
	         public void onTick(long millisUntilFinished) {
	             checkcodeCountDown.setText(String.format("接收短信大约需要%02d秒", millisUntilFinished/1000));
	         }
	 
	         public void onFinish() {
	        	 checkcodeCountDown.setTextColor(0xff2b60de);
	        	 checkcodeCountDown.setClickable(true);
	        	 checkcodeCountDown.setText("重新获取验证码");
	        	 checkcodeCountDown.setOnClickListener(new OnClickListener () {
	        		 @Override
					public void onClick(View v) {
	        			 requestCheckCode(findViewById(R.id.userlogin_summit));
					}
	        		 
	        	 });
	         }
	      };
	      countDownTimer.start();
	      
	      Button button = (Button) summitLayout.findViewById(R.id.userlogin_summit);
	      button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doSummit();
			}      
	      });
	}
	
	/**
	 * Same 6-character rule as the reset code. Cancels the countdown, shows progress, then
	 * registers on a worker thread with the five stored values; known exceptions map to set
	 * reasons and others use their message when present.
	 */
	private void doSummit() {
		EditText cc = (EditText) findViewById(R.id.userlogin_checkcode);
		CharSequence cs = cc.getText();
		if (cs == null || cs.length() != 6) {
			Toast.makeText(this, "验证码填写错误,请填写短信中的6位数字", Toast.LENGTH_LONG).show();
			return;
		}
		LinearLayout summitLayout = (LinearLayout) findViewById(R.id.userlogin_summit_layout);
		summitLayout.setVisibility(View.GONE);
		countDownTimer.cancel();
		title.setText("提交注册数据");
		
		status.setText("正在提交, 请稍后...");
		logingLayout.setVisibility(View.VISIBLE);
		backBtn.setVisibility(View.GONE);
		new Thread(new CRunnable(cs.toString(), null) {	
			@Override
			public void runStr1Str2(String checkcode, String str2) {
				boolean ret = false;
				String failreason = "未知原因";
				try {
					ret = CloudCommunicateManager.getInstance().registerAccount(regAccount, regPasswd, regEmail, regPhoneno, checkcode);
				} catch (CheckCodeErrorException e) {
					failreason = "验证码错误";
				} catch (CheckCodeInvalidException e) {
					failreason = "验证码失效,5分钟内有效";
				} catch (AccountDuplicateException e) {
					failreason = "帐号(" + regAccount + ")已存在";
				} catch (WeakPasswdException e) {
					failreason = "密码太简单";
				} catch (EMailDuplicateException e) {
					failreason = "邮箱已被注册";
				} catch (Exception e) {
					if (e.getMessage() != null) {
						failreason = e.getMessage();
					}
					e.printStackTrace();
				}
				if (ret) {
					registerSuccess();
				} else {
					registerFailed(failreason);
				}
			}
			
		}).start();
		
	}
	
	/**
	 * The success tag makes the back button close the activity; meanwhile a background login with
	 * the new account runs, and its errors are only printed.
	 */
	private void registerSuccess() {
		runOnUiThread(new Runnable () {
			@Override
			public void run() {
				LoginActivity.this.status.setText("注册成功");
				LoginActivity.this.backBtn.setText("返回");
				LoginActivity.this.progress.setVisibility(View.GONE);
				LoginActivity.this.backBtn.setVisibility(View.VISIBLE);
				LoginActivity.this.backBtn.setTag(new Integer(BACK_TAG_REGISTER_SUCCESS));
			}
		});
		new Thread(new Runnable () {
			@Override
			public void run() {
				try {
					CloudCommunicateManager.getInstance().login(regAccount, regPasswd);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * The failure tag makes the back button reopen the registration form with its fields still
	 * filled.
	 */
	private void registerFailed(String failreason) {
		runOnUiThread(new CRunnable(failreason, null) {
			@Override
			public void runStr1Str2(String failreason, String str2) {
				LoginActivity.this.status.setText("注册失败: " + failreason);
				LoginActivity.this.backBtn.setText("重试");
				LoginActivity.this.progress.setVisibility(View.GONE);
				LoginActivity.this.backBtn.setVisibility(View.VISIBLE);
				LoginActivity.this.backBtn.setTag(new Integer(BACK_TAG_REGISTER_FAILED));
			}
		});
	}
	
	/**
	 * Confirmation dialog showing the phone number from its arguments bundle, which lets the value
	 * survive the fragment being recreated; both buttons call back into the host, so it must be
	 * attached to a LoginActivity.
	 */
	public static class MyDialogFragment extends DialogFragment {
		
		static MyDialogFragment newInstance(String phno) {
			MyDialogFragment f = new MyDialogFragment();
			Bundle args = new Bundle();
			args.putString("phoneno", phno);
			f.setArguments(args);
			return f;
		}
		
		String phoneno;
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			phoneno = getArguments().getString("phoneno");
			// Removes the dialog's title bar; the style value 0 keeps the default theme.
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		}
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is inflated without attaching to container, because DialogFragment places
            // the returned view in the dialog itself.
            View v = inflater.inflate(R.layout.phoneno_confirm_dialog, container, false);
            View tv = v.findViewById(R.id.register_checkcode_phoneno);
            ((TextView)tv).setText(phoneno);
            Button ok = (Button) v.findViewById(R.id.register_confirm);
            Button cancel = (Button)v.findViewById(R.id.register_cancel);
            // Confirm triggers requestCheckCode with the registration button as the popup anchor.
            ok.setOnClickListener(new OnClickListener () {
				@Override
				public void onClick(View v) {
					((LoginActivity)MyDialogFragment.this.getActivity()).requestCheckCode(((LoginActivity)MyDialogFragment.this.getActivity()).findViewById(R.id.userlogin_regaction));
				}            	
            });
            cancel.setOnClickListener(new OnClickListener () {
				@Override
				public void onClick(View v) {
					((LoginActivity)MyDialogFragment.this.getActivity()).phonenoDonotConfirmed();
				}
            });
            return v;
        }
	}
	
}
