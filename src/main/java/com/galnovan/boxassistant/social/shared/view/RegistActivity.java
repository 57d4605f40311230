/*
 * Logs in an existing member by ID or registers a new one, checking the registration fields and
 * then calling the authorization service. Each button click shows a progress dialog and calls
 * checkUser, which starts a new thread that either calls the service or posts a local error to
 * handler. The service reports back through Result, which maps its status codes to handler message
 * codes. handler dismisses the dialog on every message, then shows a toast or opens
 * SocielSharedActivity with the returned JSON. The protocol checkbox shows or hides the register
 * button through the same handler, and the spinner position is stored as the receive-mail flag
 * sent with a registration.
 */
package com.galnovan.boxassistant.social.shared.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.view.TitleBarLayout;
import com.galnovan.widget.SystemBarTintManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用户登录注册界面
 */
public class RegistActivity extends Activity implements BasicDao.ResponseResultListener {

	/**
	 * Codes for handler messages; LOGIN and REGIST are also passed to the service as the request
	 * type and share their values, 100 and 200, with SharedConst.LOGIN and SharedConst.REGIST.
	 */
	private static final int LOGIN = 100;// 登录
	private static final int LOGIN_SUCCESS = 101;// 登录
	private static final int LOGIN_FAILED = 102;// 登录失败
	private static final int LOGIN_ID_EMPTY = 103;// 用户Id为空
	private static final int CHECK_PROFILE = 104;// 检测
	private static final int CHECK_FAIL = 105;// 检测
	private static final int AGREE_PROT_FAIL = 106;
	private static final int SHOWREGISTBTN = 110;
	private static final int UNSHOWREGISTBTN = 111;
	private static final int REGIST = 200;// 注册
	private static final int REGIST_SUCCESS = 201;// 注册成功
	private static final int REGIST_FAIL = 202;// 注册失败
	/**
	 * Shown by both click listeners and dismissed at the start of every handler message, so any
	 * message posted after a request, even one with code 0, closes it.
	 */
	private ProgessDialog pd;
	private Intent intent;
	private int type = 1;// 当前操作：LOGIN 或 REGIST
	private EditText UserID = null;// 帐号
	private EditText registID = null;// 注册区域帐号
	private EditText registZFB = null;// 支付宝
	private EditText registMail = null;// 邮箱
	private EditText registPhone = null;// 手机
	private EditText registName = null;// 姓名
	private Context ctx = RegistActivity.this;
	private Button btnRegistCommit = null;
	private Button btnLogin = null;
	private Spinner mail_select;// 选择接收邮件类型
	private TitleBarLayout mTitleBarLayout;
	private CheckBox agreePrtocol;
	private TextView txStore;
	// 服务对象
	private IAuthorizeService userServic = null;
	private	String out_length;
	private String empty;
	private String format;
	private String prompt_content = "";

	private ArrayAdapter<String> adapter;
	/**
	 * Spinner position copied by onItemSelected: 0 for the not_receive entry, 1 for receive; it is
	 * sent with the new user.
	 */
	private short receiveMail = 0;// 是否接收邮件的类型

	/**
	 * Created with the activity, so the worker thread and Result post here instead of touching
	 * views directly; unknown codes, such as 0, fall through to default.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (pd != null) {
				pd.dismis();
			}
			switch (msg.what) {
			case LOGIN_SUCCESS:
				// mode "q" marks a login and "r" a registration; content is the JSON string the
				// service passed to Result.
				intent = new Intent(ctx, SocielSharedActivity.class);
				intent.putExtra("mode", "q");// 登录
				intent.putExtra("content", msg.obj.toString());
				startActivity(intent);
				break;
			case LOGIN_FAILED:
				toastInfo(msg.obj.toString());
				break;
			case LOGIN_ID_EMPTY:
				toastInfo(getString(R.string.login_id_empty));
				break;
			case REGIST_SUCCESS:
				toastInfo(getString(R.string.regist_success));
				intent = new Intent(ctx, SocielSharedActivity.class);
				intent.putExtra("mode", "r");// 注册
				intent.putExtra("content", msg.obj.toString());
				startActivity(intent);
				break;
			case REGIST_FAIL:
				toastInfo(msg.obj.toString());
				break;
			case CHECK_PROFILE:
				toastInfo(getString(R.string.login_failed));
				break;
			case AGREE_PROT_FAIL:
				toastInfo(getString(R.string.protocl_select_error));
				break;
			case SHOWREGISTBTN:
				btnRegistCommit.setVisibility(View.VISIBLE);
				break;
			case UNSHOWREGISTBTN:
				btnRegistCommit.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The translucent status bar is only requested on KitKat and later; the tint manager then
		// colors the area behind it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			win.setAttributes(lp);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);
		setContentView(R.layout.regist_form);
		// Must follow setContentView, since getAllComponents looks up views in the inflated
		// layout.
		getAllComponents();
	}

	// 初始化所有组件并给button添加事件监听器
	private void getAllComponents() {
		// 获取提示字符串
		out_length = getString(R.string.out_length);
		empty = getString(R.string.can_not_empty);
		format = getString(R.string.unformat);
		// 获取用户验证服务的实例对象
		userServic = ServiceFactory.getAuthorizeService();
		((BasicDao) userServic).setListener(this);
		pd = new ProgessDialog(this);
		// 获取登录用的输入框对象
		UserID = (EditText) findViewById(R.id.login_et_id);
		// 获取注册区域的输入框对象
		registName = (EditText) findViewById(R.id.regist_et_name);
		registMail = (EditText) findViewById(R.id.regist_et_email);
		registZFB = (EditText) findViewById(R.id.regist_et_zhifubao);
		registID = (EditText) findViewById(R.id.regist_et_id);
		registPhone = (EditText) findViewById(R.id.regist_et_phone);
		mail_select = (Spinner) findViewById(R.id.spinner_mail_select);
		btnRegistCommit = (Button) findViewById(R.id.regist_btn_reg);
		txStore = (TextView) findViewById(R.id.regist_store);
		txStore.setText(getString(R.string.not_mengyou));
		txStore.append(Html.fromHtml(
				"<a href=\"" + SharedConst.GALNOVAN_STORE + "\">" + getString(R.string.tx_store)+ "</a> "));
		txStore.setAutoLinkMask(android.text.util.Linkify.ALL);// 必须，否则不能链入超链接
		txStore.setMovementMethod(LinkMovementMethod.getInstance());// 必须，否则无效果
		
		// 获取登录按钮，并为之添加事件监听器（LoginListener）
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new LoginListener());
		agreePrtocol = (CheckBox) findViewById(R.id.regist_protocol);
		// The array needs at least two entries: index 0 is the plain prefix and index 1 the text
		// of the protocol link.
		String[] readProtocl = getResources().getStringArray(R.array.mengyou_konw);
		agreePrtocol.setText(readProtocl[0]);
		agreePrtocol.append(Html.fromHtml(
				"<a href=\"" + SharedConst.GALNOVAN_PROGTOCL + "\">" + readProtocl[1] + "</a> "));
		agreePrtocol.setAutoLinkMask(android.text.util.Linkify.ALL);// 必须，否则不能链入超链接
		agreePrtocol.setMovementMethod(LinkMovementMethod.getInstance());// 必须，否则无效果
		agreePrtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				ALog.i(isChecked + "");
				// The register button is visible only while the protocol box is checked.
				if(isChecked){
					handler.sendEmptyMessage(SHOWREGISTBTN);
				}else{
					handler.sendEmptyMessage(UNSHOWREGISTBTN);
				}
			}
		});
		ArrayList<String> status = new ArrayList<String>();
		status.add(getString(R.string.not_receive));
		status.add(getString(R.string.receive));
		adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, status);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		mail_select.setAdapter(adapter);
		mail_select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				receiveMail = (short) arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		btnRegistCommit.setOnClickListener(new RegistListener());
		mTitleBarLayout = (TitleBarLayout)findViewById(R.id.register_title_bar);
		mTitleBarLayout.setTitle(R.string.mengyou_regist);
		mTitleBarLayout.setImageResource(R.drawable.back_btn_selector);
		mTitleBarLayout.setOnTitleClickListener(new TitleBarLayout.OnTitleClickListener() {
			
			@Override
			public void onItemClick(View v) {
				// Any click on the title bar other than the title view itself, such as the back
				// image, closes the screen.
				if(v.getId() != R.id.title){
					finish();
				}
			}
		});
		intent = new Intent();
	}

	// 检查用预留的信息，检查正确后登录或注册
	private void checkUser(final int what) {
		// 如果是登录操作则获取用户帐号
		type=what;
		// The worker reads the final parameter what, so each thread runs the operation that was
		// requested.
		new Thread() {
			public void run() {
					if (what == LOGIN) {
						String userID = UserID.getText().toString().trim();
						// An empty ID is reported locally without calling the service; otherwise
						// the outcome comes back later through Result.
						if (!(null == userID) && !userID.equals("")) {
							userServic.login(LOGIN, userID);
						} else {
							// 提示帐号不能为空
							Message mess = new Message();
							mess.what = LOGIN_ID_EMPTY;
							handler.sendMessage(mess);
						}
					}else if (what == REGIST) {
						// mess keeps code 0 unless the protocol box is unchecked; sending it still
						// dismisses the dialog, while validation errors and the service outcome
						// are posted separately.
						Message mess = new Message();
						boolean perfect = checkVerify();
						if(perfect){
							if(agreePrtocol.isChecked()){
								saveNewUser();
							}else{
								mess.what = AGREE_PROT_FAIL;
							}
						} 
						handler.sendMessage(mess);
					}
				

			}
		}.start();
	}

	/**
	 * Checks ID, phone, mail and ZFB in that order; the first failure posts REGIST_FAIL with its
	 * text and returns false, so only one error is shown per attempt. The name field is not
	 * checked.
	 */
	private boolean checkVerify() {
		ALog.i("checkVerify" + registID.getText().toString());
		String userID = registID.getText().toString().trim();
		String phone = registPhone.getText().toString().trim();
		String mail = registMail.getText().toString().trim();
		String zfb = registZFB.getText().toString().trim();
		ALog.i("checkVerify registPhone" + registPhone.getText().toString());
		if (!checkUserId(userID).equals("")) {
			Message msg = new Message();
			msg.obj = checkUserId(userID);
			msg.what = REGIST_FAIL;
			handler.sendMessage(msg);
		} else if (!checkPhone(phone).equals("")) {
			Message msg = new Message();
			msg.obj = checkPhone(phone);
			msg.what = REGIST_FAIL;
			handler.sendMessage(msg);
		} else if (!checkMail(mail).equals("")) {
			Message msg = new Message();
			msg.obj = checkMail(mail);
			msg.what = REGIST_FAIL;
			handler.sendMessage(msg);
		} else if (!checkZFB(zfb).equals("")) {
			Message msg = new Message();
			msg.obj = checkZFB(zfb);
			msg.what = REGIST_FAIL;
			handler.sendMessage(msg);
		} else
			return true;
		return false;
	}

	// Toast提示的方法
	private void toastInfo(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();

	}

	// 检查邮箱
	private String checkMail(String mail) {
		String error = "";
		if (mail.equals("")) {
			error = "Mail" + empty;
		} else {
			String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
			if (!matchStr(str, mail)) {
				error = getString(R.string.mail_unformat);
			}
		}
		// Every check stores its latest result in prompt_content as well as returning it.
		prompt_content = error;
		return error;
	}

	/**
	 *  正则表达式匹配
	 * @param matchStr 正则表达式
	 * @param originStr 原始字符串
	 * @return 匹配成功 true  匹配不成功 false
	 */
	private boolean matchStr(String matchStr,String originStr){
		Pattern p = Pattern.compile(matchStr);
		Matcher m = p.matcher(originStr);
		return m.matches();
	}
	// 检查支付宝
	private Object checkZFB(String zfb) {
		String error = "";
		String mailStr = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		String phoneStr="^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
		// Valid if the value fits either the mail pattern or the mobile pattern; an empty value
		// fits neither and gets zfb_unformat.
		if (!matchStr(mailStr, zfb)&&!matchStr(phoneStr, zfb)) {
			error = getString(R.string.zfb_unformat);
		}
		prompt_content = error;
		return error;
	}

	// 检查用户ID
	private String checkUserId(String userID) {
		String error = "";
		// The checks are not exclusive, so a later match overwrites an earlier one: a 60-character
		// ID with Chinese characters reports contain_chinese, not out_length.
		if (userID.equals("")) {
			error = "UserId" + empty;
		}
		if (userID.length() >= 50) {
			error = out_length;
		}
		if(isCN(userID)){
			ALog.i("userID:",userID+getString(R.string.contain_chinese));
			error = getString(R.string.contain_chinese);
		}
		prompt_content = error;
		return error;
	}

	// 检查手机号码
	private String checkPhone(String phone) {
		String error ="";
		// Length is checked before the pattern, so a 12-digit number reports out_length rather
		// than phone_unformat.
		if (phone.equals("")) {
			error = "Phone" + empty;
		}else if(phone.length() > 11){
			error = out_length;
		}else{
			// Eleven digits starting 13x, 15x except 154, or 180 and 185-189; 15912345678 matches,
			// while 15412345678 and 18112345678 do not.
			String str = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
			if (!matchStr(str, phone)) {
				error = getString(R.string.phone_unformat);
			}
		}
		ALog.i("checkVerify error" + error);
		prompt_content = error;
		return error;
	}

	/**
	 *  判断字符串是否包含中文或标点符号
	 * @param strInput 字符串
	 * @return 包含中文或标点符号返回true 否则返回false
	 */
	private boolean isCN(String strInput){
		String regEx="[\\u4e00-\\u9fa5]";
		String regEx1="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern p1 = Pattern.compile(regEx);
		Pattern p2 = Pattern.compile(regEx1);
		Matcher m1=p1.matcher(strInput);
		Matcher m2=p2.matcher(strInput);
		// The non-short-circuit | runs both searches; the punctuation set includes @ and . but not
		// _ or -, so isCN("user_1") is false while "user.1" and "a@b" give true.
		boolean containsCnOrPunct =m1.find()|m2.find();
		ALog.i("m1.find():"+m1.find());
		ALog.i("m2.find():"+m2.find()+"isEN"+containsCnOrPunct);
		return containsCnOrPunct;

	}
	
	/*
	 * 添加新用户
	 */
	private boolean saveNewUser() {
		// Builds the user from the trimmed form fields and the spinner flag; the service's outcome
		// comes back through Result.
		TUser user = new TUser();
		user.setUserID(registID.getText().toString().trim());
		user.setUserName(registName.getText().toString().trim());
		user.setUserMail(registMail.getText().toString().trim());
		user.setUserPhone(registPhone.getText().toString().trim());
		user.setUserZFBID(registZFB.getText().toString().trim());
		user.setReceiveMail(receiveMail);
		return userServic.regist(REGIST, user);
	}

	@Override
	public void Result(int type, int status, String json) {
		Message msg = new Message();
		ALog.i("Result---type:" + type);
		ALog.i("Result---status:" + status);
		ALog.i("Result---json:" + json);
		// 根据返回状态通知界面
		switch (status) {
		case SharedConst.REGIST_SUCCESS:
			msg.what = REGIST_SUCCESS;
			msg.obj = json;
			break;
		case SharedConst.REGIST_USERID_EXIST:
			msg.what = REGIST_FAIL;
			msg.obj = getString(R.string.regist_failed);
			break;
		case SharedConst.REGIST_ACTION_NULL:
			msg.what = REGIST_FAIL;
			msg.obj = getString(R.string.action_null);
			break;
		case SharedConst.REGIST_PARAMS_ERROR:
			msg.what = REGIST_FAIL;
			msg.obj = getString(R.string.params_error);
			break;
		case SharedConst.REGIST_ACTION_OVER:
			msg.what = REGIST_FAIL;
			msg.obj = getString(R.string.regist_action_over);
			break;
		case SharedConst.REGIST_SUCCESS_CODE_FAILED:
			msg.what = REGIST_FAIL;
			msg.obj = getString(R.string.server_error);
			break;
		case SharedConst.LOGIN_SUCCESS:
			msg.what = LOGIN_SUCCESS;
			msg.obj = json;
			break;
		case SharedConst.LOGIN_USERID_NOT_EXIST:
			msg.what = LOGIN_FAILED;
			msg.obj = getString(R.string.user_not_exist);
			break;
		case SharedConst.LOGIN_ACTION_NULL:
			msg.what = LOGIN_FAILED;
			msg.obj = getString(R.string.action_null);
			break;
		case SharedConst.LOGIN_VCODE_ERROR:
			msg.what = LOGIN_FAILED;
			msg.obj = getString(R.string.params_error);
			break;
		case SharedConst.LOGIN_ACTION_OVER:
			msg.what = LOGIN_FAILED;
			msg.obj = getString(R.string.login_action_over);
			break;
		case SharedConst.OTHER:
			msg.what = LOGIN_FAILED;
			msg.obj = json;
			break;
		default:
			break;
		}
		handler.sendMessage(msg);

	}

	// 登录的事件监听器
	class LoginListener implements View.OnClickListener {
		/**
		 * Shows the dialog before starting the worker; the next handler message closes it.
		 */
		public void onClick(View v) {
			ALog.i("LoginListener");
			getString(R.string.logining);
			if (pd != null) {
				pd.show();
			}
			checkUser(LOGIN);

		}
	}
	// 注册的事件监听器
	class RegistListener implements View.OnClickListener {
		public void onClick(View v) {
			ALog.i("RegistListener");
			getString(R.string.linking_server);
			if (pd != null) {
				pd.show();
			}
			checkUser(REGIST);
		}
	}

}
