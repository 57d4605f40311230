/*
 * Shows the box's model, name and serial number and lets the user manage its lock through
 * ManagerProtocol. onCreate registers the protocol with ProtocolHub under "boxmanager", sets this
 * activity as its LockListener and sends three queries. The controls start disabled and show
 * "querying" text; the LockListener callbacks enable and fill them in, each moved onto the UI
 * thread with runOnUiThread. A new password is held in passwd2 and copied to passwd only when the
 * box confirms it. onDestroy detaches the listener and removes the handler.
 */
package com.galnovan.boxassistant.boxmanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.widget.SwitchView;
import com.galnovan.widget.SystemBarTintManager;

public class BoxManagerActivity extends RootActivity implements LockListener,
		View.OnClickListener {

	private TextView model;
	private TextView name;
	private TextView serialno;
	private ProgressBar progress;
	private SwitchView lockSwitch;
	private View pass;
	private TextView passtv;
	private TextView lockStatus;
	private Button lockBtn;
	private Button unlockBtn;

	private ManagerProtocol mProtocol;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.boxmanager);

		// 状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// FLAG_TRANSLUCENT_STATUS exists only from API 19, so it is set only on KitKat and
			// later.
			setTranslucentStatus(this, true);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);

		findViewById(R.id.back).setOnClickListener(
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BoxManagerActivity.this.finish();
					}
				});

		initView();

		// The handler is registered and the listener set before any query is sent. Otherwise an
		// early reply would not reach ManagerProtocol, or would be dropped by its null-listener
		// check.
		mProtocol = new ManagerProtocol();
		ProtocolHub.getInstance().setModuleHandler("boxmanager", mProtocol);
		mProtocol.setLockListener(this);

		mProtocol.queryLockStatus();
		mProtocol.queryBootLockStatus();
		mProtocol.queryLockPass();

		// Puts the controls into their waiting state; the callbacks below re-enable them as
		// replies arrive.
		initValue();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The listener is cleared first, so replies that arrive later no longer touch this
		// finished activity's views.
		mProtocol.setLockListener(null);
		ProtocolHub.getInstance().removeModuleHandler("boxmanager");
	}

	@SuppressLint("NewApi")
	@TargetApi(19)
	private static void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	/**
	 * passwd is the password last known to be on the box, from the query or a confirmed update; a
	 * length under 6 counts as unset and blocks locking. passwd2 holds the value last sent for
	 * update until success is reported.
	 */
	private String passwd = "";
	private String passwd2 = "";

	private void initView() {
		model = (TextView) findViewById(R.id.boxmanager_model);
		name = (TextView) findViewById(R.id.boxmanager_name);
		serialno = (TextView) findViewById(R.id.boxmanager_serialno);
		progress = (ProgressBar) findViewById(R.id.boxmanager_progress);
		lockSwitch = (SwitchView) findViewById(R.id.boxmanager_lockswitch);
		pass = findViewById(R.id.boxmanager_passll);
		passtv = (TextView) findViewById(R.id.boxmanager_passtv);
		lockStatus = (TextView) findViewById(R.id.boxmanager_lockstatus);
		lockBtn = (Button) findViewById(R.id.boxmanager_lockbutton);
		unlockBtn = (Button) findViewById(R.id.boxmanager_unlockbutton);

		// set listeners
		lockBtn.setOnClickListener(this);
		unlockBtn.setOnClickListener(this);
		pass.setOnClickListener(this);
	}

	private void initValue() {
		BoxInfo box = ProtocolHub.getInstance().getBoxInfo();
		if (box != null) {
			model.setText("型号:\n" + box.boxModel);
			name.setText("名称:\n" + box.stbName);
			serialno.setText("序列号:\n" + box.boxNum);
		}

		pass.setEnabled(false);
		lockBtn.setEnabled(false);
		unlockBtn.setEnabled(false);

		passtv.setText("查询中...");
		lockStatus.setText("查询中...");

		lockSwitch.setOpened(false);
		lockSwitch.setEnabled(false);
		lockSwitch
				.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
					@Override
					public void toggleToOn(View view) {
						// Turning the switch on needs a password of at least six characters. For
						// example, passwd "" has length 0, so the switch is turned back off and a
						// toast asks the user to set one.
						if (passwd.length() < 6) {
							lockSwitch.toggleSwitch(false);
							showToast("请先设置好解锁密码");
						} else {
							// The progress bar stays visible until onEnableBootLockResult hides
							// it.
							progress.setVisibility(View.VISIBLE);
							mProtocol.enableBoxLock();
						}
					}

					@Override
					public void toggleToOff(View view) {
						progress.setVisibility(View.VISIBLE);
						mProtocol.disableBoxLock();
					}
				});
	}

	@Override
	public void onUpdatePasswdResult(boolean isSuccess) {
		if (isSuccess) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showToast("解锁密码设置成功!");
					BoxManagerActivity.this.passwd = BoxManagerActivity.this.passwd2;
					passtv.setText(passwd);
				}
			});
		}
	}

	@Override
	public void onLockStatusChanged(final boolean isLocked) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The lock and unlock buttons become usable only after the first lock-status
				// reply.
				lockBtn.setEnabled(true);
				unlockBtn.setEnabled(true);

				if (isLocked) {
					lockStatus.setText("已锁定");
				} else {
					lockStatus.setText("正常(未锁定)");
				}
			}
		});
	}

	@Override
	public void onPassQueryResult(String pass) {
		// passwd is assigned on the calling thread before the UI update is posted. Any length
		// other than 6, such as the "" sent when the reply had no value, is shown as unset.
		passwd = pass;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BoxManagerActivity.this.pass.setEnabled(true);
				if (passwd.length() != 6) {
					passtv.setText("未设置");
				} else {
					passtv.setText(passwd);
				}
			}
		});
	}

	@Override
	public void onBootLocked(final boolean on) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.INVISIBLE);
				lockSwitch.setEnabled(true);
				// Reflects the box's boot-lock state and unlocks the switch, which initValue left
				// disabled.
				lockSwitch.setOpened(on);
			}
		});
	}

	@Override
	public void onDisableBootLockResult(final boolean isSuccess) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.INVISIBLE);
				lockSwitch.toggleSwitch(!isSuccess);
			}
		});
	}

	@Override
	public void onEnableBootLockResult(final boolean isSuccess) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress.setVisibility(View.INVISIBLE);
				lockSwitch.toggleSwitch(isSuccess);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The three views registered in initView are matched by identity.
		if (v == pass) {
			showPasswdDialog();
		} else if (v == lockBtn) {
			if (passwd.length() < 6) {
				showToast("请先设置好解锁密码");
			} else {
				mProtocol.showBoxLock();
			}
		} else if (v == unlockBtn) {
			mProtocol.hideBoxLock();
		}
	}

	private void showPasswdDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setIcon(R.drawable.ic_launcher);
		final View view = getLayoutInflater().inflate(
				R.layout.bluetooth_light_input_name, null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText editText = (EditText) view
						.findViewById(R.id.et_name_input);
				Editable text = editText.getText();
				String str = text.toString().trim();
				// The input is trimmed first, so " 12345 " becomes "12345", has length 5 and is
				// rejected with the dialog left open.
				if (str.length() != 6) {
					showToast("密码长度仅支持为6");
				} else {
					dialog.dismiss();
					passwd2 = str;
					mProtocol.updateBoxPassword(str);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		// Clearing these flags lets the EditText inside the custom view take focus and the soft
		// keyboard, and the soft-input mode opens the keyboard when the dialog shows.
		dialog.getWindow()
				.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.setTitle("请输入解锁密码(6位数字或字符)");
		dialog.setView(view);
		dialog.show();
	}

	private void showToast(final String msg) {
		Toast toast = Toast.makeText(BoxManagerActivity.this, msg,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
