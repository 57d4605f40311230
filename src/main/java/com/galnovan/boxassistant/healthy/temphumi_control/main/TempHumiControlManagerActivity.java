/*
 * Hosts the temperature and humidity device screens: it loads the stored pages, shows a device
 * manager fragment and swaps in a scan fragment on request. Code learning is driven by broadcasts,
 * where a found, start or repeat learn action starts a RemoteStudyTask. That task writes a
 * three-byte command to the device at the current MAC and polls for a reply until a 30-second
 * timeout. mHandler turns the task's messages into a wait dialog, a confirm or timeout dialog, or
 * a fragment swap on the UI thread. onResume and onStop pair the connection listener and the
 * module right, and onStart and onStop pair the receiver.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDevice;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDeviceAIR;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETGroup;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETPage;
import com.galnovan.boxassistant.healthy.tempcontrol.global.ETGlobal;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.BluetoothTempActionHandler;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.widget.SystemBarTintManager;

import et.song.jni.ir.ETIR;
import et.song.remote.face.IR;
import et.song.remote.instance.AIR;
import et.song.tool.ETTool;
import et.song.tool.ETWindow;

import java.util.Arrays;

/**
 * A failed connection closes this screen; setmCurMac must be called with a device MAC before
 * learning can write to or read from a device.
 */
@SuppressLint("InlinedApi")
public class TempHumiControlManagerActivity extends SherlockFragmentActivity implements
		ConnectionManager.OnConnectionListener {
	private static final String TAG = "TempHumiControlManagerActivity";

	private TextView mTextTitle;
	private RelativeLayout mRelativeScan;
	private RelativeLayout mRelaLayout;

	/**
	 * Made and registered anew in each onStart and unregistered in onStop, so broadcasts are
	 * handled only while the activity is started.
	 */
	private RecvReceiver mReceiver;

	/**
	 * The activity itself, used as the context for dialogs built inside the handler and click
	 * listeners, where this refers to another object.
	 */
	private Activity mActivity = null;
	/**
	 * Created in onStart on the main thread, so the timeout runnable it posts runs there.
	 */
	private Handler mHandlerTimer = null;
	/**
	 * Volatile because the timeout runnable sets it on the main thread while the background loop
	 * reads it.
	 */
	private volatile boolean mIsTimeOut = false;

	/**
	 * Holds the code last returned by ETIR.StudyCode; the save button turns it into hex and the
	 * test button rebuilds it before writing.
	 */
	private byte[] keyBuf = null;
	private TempHumiControlP2PIo mTempIo;
	/**
	 * When null or empty, the learning task sends nothing and each read counts as zero bytes.
	 */
	private String mCurMac;

	/**
	 * A single wait dialog, 70% opaque and not cancelable, shown by message 1 and dismissed by
	 * message 2 for every learning run.
	 */
	private AlertDialog mAlertDialog;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A translucent status bar needs KitKat or later; the tint manager then paints the area
		// behind it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			win.setAttributes(lp);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);

		// Pages must be loaded from the database before the group lookup further down reads them.
		ETPage.getInstance(this).Load(ETDB.getInstance(this));

		mActivity = this;
		mTempIo = TempHumiControlP2PIo.getInstance();
		setContentView(R.layout.temp_humi_manager_layout);
		mTextTitle = (TextView) findViewById(R.id.temp_control_title);
		mRelativeScan = (RelativeLayout) findViewById(R.id.temp_humi_manager_scan);
		mRelaLayout = (RelativeLayout) findViewById(R.id.temp_manager_title);
		mTempActionHandler = BluetoothTempActionHandler.getInstance();

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.fragment_about_study, null);

		mAlertDialog = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(view).create();
		Window window = mAlertDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.7f;
		window.setAttributes(lp);
		mAlertDialog.setCancelable(false);

		// The container exists only in layouts that host fragments, so the initial fragment is
		// added only then.
		if (findViewById(R.id.temp_fragment_container) != null) {

			// The last page item is taken as the group and written to the database when it has no
			// items, while the fragment gets group index 0.
			ETGroup group = (ETGroup) ETPage.getInstance(this).GetItem(
					ETPage.getInstance(this).GetCount() - 1);
			if (group.GetCount() == 0)
				group.Inster(ETDB.getInstance(this));

			FragmentTempDeviceManager tempDeviceManager = new FragmentTempDeviceManager();

			Bundle args = new Bundle();
			args.putInt("group", 0);
			tempDeviceManager.setArguments(args);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.temp_fragment_container, tempDeviceManager);
			transaction.commit();

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The window size is stored globally and clamped to at least 320 by 240.
		ETGlobal.W = ETWindow.GetWindowWidth(this);
		ETGlobal.H = ETWindow.GetWindowHeight(this);

		if (ETGlobal.W < 320)
			ETGlobal.W = 320;
		if (ETGlobal.H < 240)
			ETGlobal.H = 240;

		mHandlerTimer = new Handler();

		// The five actions cover the three ways to start learning, the end of learning and a scan
		// request.
		mReceiver = new RecvReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RSFOUND.COL");
		filter.addAction("ET.SONG.BROADCAST.SCAN.DEVICE");
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RS.START.LEARN");
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RS.REPEAT.LEARN");
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RS.END.LEARN");
		this.registerReceiver(mReceiver, filter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with removal in onStop, so connection callbacks arrive only between resume and
		// stop.
		ConnectionManager.getInstance().addOnConnectionListener(this);
		// The module right is requested on every resume and released on every stop.
		mTempActionHandler.requestTempModuleRight();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ConnectionManager.getInstance().removeOnConnectionListener(this);
		mTempActionHandler.releaseTempModuleRight();

		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A learning task still running ends, and what it sends later shows nothing.
		if (mStudyTask != null) {
			mStudyTask.cancel(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true stops the default back handling from finishing the activity; the RSBACK
		// broadcast is sent in its place.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intentReceiver = new Intent("ET.SONG.BROADCAST.APP.HXD.RSBACK");
			this.sendBroadcast(intentReceiver);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Sends the same RSBACK broadcast as the back key.
	 */
	public void onBackImageClick(View view) {
		Intent intentReceiver = new Intent("ET.SONG.BROADCAST.APP.HXD.RSBACK");
		this.sendBroadcast(intentReceiver);
	}

	public void exit() {
		finish();
	}

	public class RecvReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Found, start and repeat learn all use the same rule: a new task runs only when none
			// exists or the last one finished, so a request that arrives during a run is dropped;
			// a missing key becomes 0.
			if (action.equals("ET.SONG.BROADCAST.APP.HXD.RSFOUND.COL")) {
				String select = intent.getStringExtra("select");
				int key = intent.getIntExtra("key", 0);
				if (null == mStudyTask
						|| mStudyTask.getStatus().equals(
								AsyncTask.Status.FINISHED)) {
					mStudyTask = new RemoteStudyTask();

					mStudyTask.execute(select, String.valueOf(key));
				}

			} else if ("ET.SONG.BROADCAST.APP.HXD.RS.START.LEARN".equals(action)) {
				String select = intent.getStringExtra("select");
				int key = intent.getIntExtra("key", 0);

				if (null == mStudyTask
						|| mStudyTask.getStatus().equals(
								AsyncTask.Status.FINISHED)) {
					mStudyTask = new RemoteStudyTask();

					mStudyTask.execute(select, String.valueOf(key));
				}

			} else if ("ET.SONG.BROADCAST.APP.HXD.RS.REPEAT.LEARN".equals(action)) {
				String select = intent.getStringExtra("select");
				int key = intent.getIntExtra("key", 0);

				if (null == mStudyTask
						|| mStudyTask.getStatus().equals(
								AsyncTask.Status.FINISHED)) {
					mStudyTask = new RemoteStudyTask();

					mStudyTask.execute(select, String.valueOf(key));
				}

			} else if ("ET.SONG.BROADCAST.APP.HXD.RS.END.LEARN".equals(action)) {

				String select = intent.getStringExtra("select");
				String data = intent.getStringExtra("msg");
				int key = intent.getIntExtra("key", 0);

				Intent intentPass = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.PASS.LEARN");
				intentPass.putExtra("select", select);
				intentPass.putExtra("key", key);
				intentPass.putExtra("msg", data);

				sendBroadcast(intentPass);
			} else if (action.equals("ET.SONG.BROADCAST.SCAN.DEVICE")) {
				mHandler.sendEmptyMessage(5);
			}
		}
	};

	/**
	 * At most one learning task at a time, enforced by the status checks in the receiver.
	 */
	private RemoteStudyTask mStudyTask = null;

	/**
	 * Takes the select code ("0", "1", "99" or "100") and the key index as text, and reports to
	 * mHandler with messages 1 to 4.
	 */
	class RemoteStudyTask extends
			AsyncTask<String, Integer, Void> {

		private byte[] buffer = null;
		private byte[] key = null;
		private int k = 0;
		private String select = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The flag is cleared before each run, and the timeout is removed both after polling
			// and in onPostExecute.
			mIsTimeOut = false;
			mHandlerTimer.postDelayed(runnableTimeOut, 30 * 1000);
		}

		@SuppressLint("InflateParams")
		@Override
		protected Void doInBackground(String... params) {

			int ret = 0;
			boolean isException = false;

			ALog.i(TAG, "Start Learn  1");

			// The key comes from String.valueOf(int), so it parses back to the same number.
			k = Integer.valueOf(params[1]);

			// The MAC is read once, so a change made during the run is not seen.
			String mac = getmCurMac();

			ALog.i(TAG, "params[0]:" + params[0]);

			// Selects "0" and "99" share a 110-byte buffer and one command, while "1" and "100"
			// share a 230-byte buffer and another; any other select returns at once, and
			// onPostExecute only dismisses the dialog.
			if (params[0].equals("0")) {
				select = "0";
				buffer = new byte[110];
				byte[] buf = new byte[3];

				buf[0] = 0x30;
				buf[1] = 0x10;
				buf[2] = 0x40;

				key = buf;
			} else if (params[0].equals("1")) {
				select = "1";
				buffer = new byte[230];
				byte[] buf = new byte[3];

				buf[0] = 0x30;
				buf[1] = 0x20;
				buf[2] = 0x50;

				key = buf;
			} else if (params[0].equals("99")) {
				select = "99";
				buffer = new byte[110];
				byte[] buf = new byte[3];

				buf[0] = 0x30;
				buf[1] = 0x10;
				buf[2] = 0x40;

				key = buf;
			} else if (params[0].equals("100")) {
				select = "100";
				buffer = new byte[230];
				byte[] buf = new byte[3];

				buf[0] = 0x30;
				buf[1] = 0x20;
				buf[2] = 0x50;

				key = buf;
			} else {
				return null;
			}

			// The command is written, then a 200 ms pause comes before polling; a write exception
			// ends the task without showing the wait dialog.
			try {
				if (mac == null || mac.length() <= 0) {
				} else {
					mTempIo.write(mac, key, key.length);
				}
				Thread.sleep(200);

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// Shows the wait dialog only after the command went out.
			mHandler.sendEmptyMessage(1);

			// read until a reply arrives, the timeout fires, reading fails or the task is cancelled
			while (!mIsTimeOut && !isCancelled()) {
				// Zeroing each pass keeps bytes from an earlier read out of this reply.
				Arrays.fill(buffer, (byte) 0);

				isException = true;
				try {
					// Without a MAC, ret stays 0, so the loop repeats until the timeout or a
					// cancel.
					if (mac == null || mac.length() <= 0) {
						ret = 0;
					} else {
						ret = mTempIo.read(mac, buffer, buffer.length);
					}
					// Both buffer sizes are well over five bytes, so these indexes always exist.
					ALog.i(TAG, "buffer:" + buffer[0] + "," + buffer[1] + ","
							+ buffer[2] + "," + buffer[3] + "," + buffer[4]);

					// Every non-positive result polls again; the codes only choose which line is
					// logged.
					if (ret <= 0) {
						if (ret == -1001) {
							ALog.i("Study", "Study  4");
							continue;
						} else if (ret == -10007) {
							ALog.i("Study", "Study  6");
						} else {
							ALog.i("Study", "Study  5");
						}
					}

					else {

						// A three-byte reply of 10, 0, 1 is treated as the device's own learning
						// timeout and leads to message 4, the failure dialog with a retry.
						if (ret == 3 && (buffer[0] & 0xFF) == 10
								&& (buffer[1] & 0xFF) == 0
								&& (buffer[2] & 0xFF) == 1) {
							ALog.i(TAG, "study time out");

							Bundle bundle = new Bundle();
							bundle.putString("select", select);
							bundle.putInt("key", k);

							Message msg = new Message();
							msg.what = 4;
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						} else if (select.equals("99") || select.equals("100")) {
							String msg = ETTool.BytesToHexString(buffer);
							Intent intent = new Intent("ET.SONG.BROADCAST.APP.HXD.RS.END.LEARN");
							intent.putExtra("select", select);
							intent.putExtra("msg", msg);
							intent.putExtra("key", k);

							sendBroadcast(intent);
						} else {
							Bundle bundle = new Bundle();
							bundle.putByteArray("buffer", buffer);
							bundle.putString("select", select);
							bundle.putInt("key", k);

							Message msg = new Message();
							msg.what = 3;
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}

						// Any positive reply is dispatched once and ends polling.
						break;
					}
				} catch (Exception e) {
					// A read exception also ends polling; the task then finishes normally.
					break;
				}
			}

			mHandlerTimer.removeCallbacks(runnableTimeOut);

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mHandlerTimer.removeCallbacks(runnableTimeOut);
			// Message 2 dismisses the wait dialog whatever the outcome.
			mHandler.sendEmptyMessage(2);
		}

	}

	/**
	 * Only sets the flag; the loop checks it between reads, so a read that blocks delays the exit.
	 */
	Runnable runnableTimeOut = new Runnable() {

		@Override
		public void run() {
			mIsTimeOut = true;
		}
	};

	/**
	 * Runs on the main thread; once the current task is cancelled, as onDestroy does, every
	 * message is ignored.
	 */
	Handler mHandler = new Handler() {
		@SuppressLint("InflateParams")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mStudyTask != null && mStudyTask.isCancelled()) {
				return;
			}

			switch (msg.what) {
			case 1:
				if (!mAlertDialog.isShowing()) {
					mAlertDialog.show();
				}
				break;
			case 2:
				if (mAlertDialog.isShowing()) {
					mAlertDialog.dismiss();
				}
				break;
			// Shows a one-button dialog with str_update_5; its button only closes it.
			case 7:
				Dialog alertDialog = new AlertDialog.Builder(mActivity)
						.setMessage(R.string.str_update_5)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.str_ok,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								}).create();
				alertDialog.show();
				break;
			// The raw reply is copied into an array two bytes longer, so a 110-byte read gives 112
			// bytes, and ETIR.StudyCode's result replaces keyBuf.
			case 3:
				final Bundle bundle = msg.getData();
				final byte[] buffer = bundle.getByteArray("buffer");

				final String select = bundle.getString("select");
				final int k = bundle.getInt("key", 0);

				ALog.i(TAG, "buffer length:" + buffer.length);
				keyBuf = new byte[buffer.length + 2];
				for (int i = 0; i < buffer.length; i++)
					keyBuf[i] = buffer[i];

				keyBuf = ETIR.StudyCode(keyBuf, keyBuf.length);

				LayoutInflater mInflater = LayoutInflater.from(mActivity);
				View view = mInflater.inflate(R.layout.fragment_study_finish,
						null);
				TextView textViewTest = (TextView) view
						.findViewById(R.id.text_study_test);
				// Testing rebuilds keyBuf from the same raw reply and writes it to the current
				// MAC; nothing is sent without a MAC.
				textViewTest.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						keyBuf = new byte[buffer.length + 2];
						for (int i = 0; i < buffer.length; i++)
							keyBuf[i] = buffer[i];

						keyBuf = ETIR.StudyCode(keyBuf, keyBuf.length);
						try {
							String mac = getmCurMac();
							if (mac == null || mac.length() <= 0) {
							} else {
								mTempIo.write(mac, keyBuf, keyBuf.length);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Save sends the hex code in an end learn broadcast, which the receiver passes on;
				// Repeat sends start learn with the same select and key, which starts a new task
				// because this one has finished.
				new AlertDialog.Builder(mActivity)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.str_study_finish)
						.setView(view)
						.setPositiveButton(R.string.str_study_save,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										try {
											String msg = ETTool
													.BytesToHexString(keyBuf);
											Intent intent = new Intent(
													"ET.SONG.BROADCAST.APP.HXD.RS.END.LEARN");
											intent.putExtra("select", select);
											intent.putExtra("msg", msg);
											intent.putExtra("key", k);

											sendBroadcast(intent);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								})
						.setNegativeButton(R.string.str_study_repeat,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										Intent intent = new Intent(
												"ET.SONG.BROADCAST.APP.HXD.RS.START.LEARN");
										intent.putExtra("select", select);
										intent.putExtra("key", k);

										sendBroadcast(intent);
									}
								}).create().show();
				break;

			// Timeout dialog: the positive button only closes it, and the negative button retries
			// with the same select and key.
			case 4:

				Bundle mbundle = msg.getData();

				final String mselect = mbundle.getString("select");
				final int mk = mbundle.getInt("key", 0);

				LayoutInflater mmInflater = LayoutInflater.from(mActivity);
				View mview = mmInflater.inflate(R.layout.study_error_timeout,
						null);
				new AlertDialog.Builder(mActivity)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.study_failed)
						.setView(mview)
						.setPositiveButton(R.string.no_study,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								})
						.setNegativeButton(R.string.str_study_repeat,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										Intent intent = new Intent(
												"ET.SONG.BROADCAST.APP.HXD.RS.START.LEARN");
										intent.putExtra("select", mselect);
										intent.putExtra("key", mk);

										sendBroadcast(intent);
									}
								}).create().show();
				break;
			// Replaces the container with the scan fragment without a back stack entry, the same
			// as onTempDeviceScan.
			case 5:
				FragmentTempDeviceScan fragmentScan = new FragmentTempDeviceScan();
				android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();

				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.replace(R.id.temp_fragment_container, fragmentScan);
				transaction.commit();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Click handler that opens the scan fragment in the container.
	 */
	public void onTempDeviceScan(View v){
		FragmentTempDeviceScan tempScan = new FragmentTempDeviceScan();
		android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.temp_fragment_container, tempScan);
		transaction.commit();
	}

	/**
	 * VISIBLE and GONE show the scan button area or take it out of the layout.
	 */
	public void ShowButton() {

		mRelativeScan.setVisibility(View.VISIBLE);
	}

	public void HideButton() {
		mRelativeScan.setVisibility(View.GONE);
	}

	public void ShowRelative() {
		mRelaLayout.setVisibility(View.VISIBLE);
	}

	public void HideRelative() {
		mRelaLayout.setVisibility(View.GONE);
	}

	/**
	 * Posts to the UI thread, so callers on any thread can set the title.
	 */
	public void setTextTitle(final String name) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mTextTitle.setText(name);
			}
		});

	}

	private BluetoothTempActionHandler mTempActionHandler;

	public String getmCurMac() {
		return mCurMac;
	}

	public void setmCurMac(String mCurMac) {
		this.mCurMac = mCurMac;
	}

	@Override
	public void connectedSuccess(BoxInfo box) {
		ALog.i(TAG, "p2p connect success");
	}

	@Override
	public void connectedFailed(BoxInfo box, int errorcode) {
		ALog.i(TAG, "p2p connectedFailed errorcode:" + errorcode);
		Toast.makeText(mActivity, "连接断开", Toast.LENGTH_SHORT).show();
		this.exit();
	}

	@Override
	public void connectProgress(BoxInfo box, int progress) {

	}

	@Override
	public void disconnected(BoxInfo box) {

	}

	/**
	 * Returns the text before the first space, for example "Cooler Pro" gives "Cooler"; a name
	 * with no space, or whose trimmed form starts with one, is returned whole.
	 */
	public String shortTypeName(String name) {
		int k = name.trim().indexOf(' ');
		if (k <= 0)
			k = name.length();
		return name.substring(0, k);
	}

	/**
	 * Cuts at the later of the first '(' and the first space: "Air(2) x" has '(' at 3 and a space
	 * at 6, so it gives "Air(2)"; with neither, the whole name is kept.
	 */
	private String shortName(String name) {
		String tmp = name.trim();
		int i = tmp.indexOf('(');
		int j = tmp.indexOf(' ');
		if (i <= j)
			i = j;
		return name.substring(0, i > 0 ? i : name.length());
	}

	/**
	 * The ir argument must be an AIR, or the casts below throw ClassCastException; its
	 * temperature, mode, power and wind settings are copied into the new device.
	 */
	public void addDevice(int groupIndex, int row, int col, String name, String tempMac, IR ir) {

		ETGroup group = (ETGroup) ETPage.getInstance(this).GetItem(groupIndex);
		ETDevice device = new ETDeviceAIR(row, col);
		device.SetName(shortName(name));
		device.SetType(49152);
		device.SetRes(0);
		device.SetGID(group.GetID());
		((ETDeviceAIR) device).setmPairMac(tempMac);

		((ETDeviceAIR) device).SetTemp(((AIR) ir).GetTemp());
		((ETDeviceAIR) device).SetMode(((AIR) ir).GetMode());
		((ETDeviceAIR) device).SetPower(((AIR) ir).GetPower());
		((ETDeviceAIR) device).SetWindRate(((AIR) ir)
				.GetWindRate());
		((ETDeviceAIR) device).SetWindDir(((AIR) ir).GetWindDir());
		((ETDeviceAIR) device).SetAutoWindDir(((AIR) ir)
				.GetAutoWindDir());
		// The device is saved to the database before the manager fragment for its group is shown.
		device.Inster(ETDB.getInstance(this));

		FragmentTempDeviceManager fragmentDeviceManager = new FragmentTempDeviceManager();

		android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		Bundle args = new Bundle();
		args.putInt("group", groupIndex);
		fragmentDeviceManager.setArguments(args);
		transaction.replace(R.id.temp_fragment_container, fragmentDeviceManager);
		// Unlike the scan swaps, this replacement goes on the back stack.
		transaction.addToBackStack(null);
		transaction.commit();
	}
}
