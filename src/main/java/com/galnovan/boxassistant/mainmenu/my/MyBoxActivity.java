/*
 * Shows the user's boxes in two expandable groups: boxes bound to the account at index 0 and boxes
 * found on the local network at index 1. Box updates arrive through boxesChanged and
 * DiscoveredBox, which build fresh lists and post them to the handler made in onCreate; the
 * handler swaps them into boxList and refreshes the adapter. Connection progress and results come
 * through mConnectListener and appear in the SVProgressHUD kept in mShow, and a success closes the
 * screen and turns MainActivity to page 0. onResume registers the listeners, starts the box search
 * and a one-second title poll, and onPause undoes these. Adapter button presses reach onBtnClick,
 * which dispatches by label to link, unbind, reboot, rename or box management.
 */
package com.galnovan.boxassistant.mainmenu.my;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.boxmanager.BoxManagerActivity;
import com.galnovan.boxassistant.discover.DiscoverListener;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.LoginActivity;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.home.view.RenameController;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.mainmenu.MainActivity;
import com.galnovan.boxassistant.mainmenu.my.Interface.OnButtonClickListener;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.p2proxy.MyBoxListener;
import com.galnovan.boxassistant.p2proxy.MyBoxManager;
import com.galnovan.boxassistant.tv.live.LiveKeyHandler;
import com.galnovan.boxassistant.utils.CRunnable;
import com.galnovan.boxassistant.healthy.scale.utils.DialogUtil;
import com.galnovan.widget.SystemBarTintManager;
import com.galnovan.widget.svprogresshud.SVProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyBoxActivity extends RootActivity implements View.OnClickListener,
		MyBoxListener, DiscoverListener, OnButtonClickListener {

	/**
	 * Handler message codes. MSG_MY_BOX_CHANGED refreshes the views and, when obj holds a String,
	 * also reports a connection result whose status is in arg1.
	 */
	private static final int MSG_MY_BOX_CHANGED = 1001;

	private static final int MSG_UPDATE_SEARCHING_STATE = 1002;

	private static final int MSG_MY_BOX_CHANGED_WITH_DATA = 1003;

	/**
	 * Set in onPause and cleared in onResume; updateSearchingState stops rescheduling itself while
	 * it is true.
	 */
	private boolean paused = false;

	/**
	 * Status codes travel in arg1 of MSG_MY_BOX_CHANGED, so they never collide with the message
	 * codes in what, even though the numbers match.
	 */
	private static final int CONNECT_STATUS_SUCCESS = 1001;

	private static final int CONNECT_STATUS_FAILED = 1002;

	private static final int CONNECT_STATUS_DISCONNECTED = 1003;

	private ImageView back;

	private TextView descriptionView;

	private ExpandableListView myBoxList;

	/**
	 * Group titles, in the same order as the two entries of boxList.
	 */
	private ArrayList<String> groupList;

	private MyBoxAdapter myBoxAdapter;

	/**
	 * Reused on every discovery; its contents are copied into a new list before posting, so a
	 * later clear never empties a list the handler still holds.
	 */
	private ArrayList<BoxInfo> localBoxes;

	/**
	 * Account boxes; boxesChanged and DiscoveredBox both lock this list while editing and copying
	 * it.
	 */
	private ArrayList<BoxInfo> myBoxes;

	/**
	 * Holds exactly two ArrayList<BoxInfo> entries, [0] account boxes and [1] local boxes. The
	 * adapter keeps this same array, so the handler replacing an entry and calling
	 * notifyDataSetChanged is enough to show new data.
	 */
	private Object[] boxList;

	/**
	 * Snapshot of the connection target, taken before each sort so the comparators can rank it
	 * first.
	 */
	private BoxInfo linkedBox;

	/**
	 * The one progress HUD. Null means no connection dialog is active, and linkBox starts a
	 * connection only in that state.
	 */
	private SVProgressHUD mShow;

	/**
	 * Every callback hops to the UI thread and reports through the handler, which owns all view
	 * and HUD updates.
	 */
	private ConnectionManager.OnConnectionListener mConnectListener = new ConnectionManager.OnConnectionListener() {

		@Override
		public void disconnected(final BoxInfo box) {
			if (box != null) {
				MyBoxActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						MyBoxActivity.this.handler.obtainMessage(
								MSG_MY_BOX_CHANGED, CONNECT_STATUS_DISCONNECTED,
								0, "连接断开").sendToTarget();
					}
				});
			}
		}

		@Override
		public void connectedSuccess(BoxInfo box) {
			// Unregisters itself after a success so no later event reaches the finishing screen;
			// onResume registers it again.
			ConnectionManager.getInstance().removeOnConnectionListener(this);
			MyBoxActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyBoxActivity.this.handler.obtainMessage(
							MSG_MY_BOX_CHANGED, CONNECT_STATUS_SUCCESS, 0,
							"连接成功").sendToTarget();
				}
			});
		}

		@Override
		public void connectedFailed(BoxInfo box, final int errorCode) {
			// CRunnable carries errorCode into runIntParam1 on the UI thread.
			MyBoxActivity.this.runOnUiThread(new CRunnable(errorCode) {
				public void runIntParam1(int errorcode) {
					Resources res = getResources();
					String string = res.getString(R.string.con_failed);
					// Codes 1 and 2 append a reason to the base failure text; any other code shows
					// the base text alone.
					switch (errorcode) {
					case 1: // turn not support;
						string = string + res.getString(R.string.connect_turn_not_support);
						break;
					case 2: // net not reachable
						string = string + res.getString(R.string.connect_net_unreachable);
						break;
					default:
						break;
					}
					MyBoxActivity.this.handler.obtainMessage(
							MSG_MY_BOX_CHANGED, CONNECT_STATUS_FAILED, 0,
							string).sendToTarget();
				}
			});
		}

		@Override
		public void connectProgress(final BoxInfo box, final int progress) {
			runOnUiThread(new CRunnable(box, progress) {
				public void runObjParam1IntParam1(Object boxObj, int progressValue) {
					int progress = progressValue;
					BoxInfo box = (BoxInfo) boxObj;
					// Falls back to stbId when the box has no name.
					String name = box.stbName == null ? box.stbId : box.stbName;
					// Creates the HUD lazily, so a connection started while no dialog is shown
					// still displays progress.
					if (mShow == null) {
						mShow = showWaitDialogForBoxConnection(box);
					}
					mShow.getProgressBar().setProgress(progress);
					mShow.setText("正在连接:(" + progress + "%)" + name);
				}
			});
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_tab_my_box_layout);
		// The translucent flag exists from KitKat on; the tint manager then paints the area behind
		// the status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(this, true);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);
		initView();
		initData();
		// The adapter receives boxList and groupList by reference, and both groups are expanded at
		// start (boxList.length is 2).
		myBoxAdapter = new MyBoxAdapter(this, boxList, groupList, this);
		myBoxList.setAdapter(myBoxAdapter);
		for (int i = 0; i < boxList.length; i++) {
			myBoxList.expandGroup(i);
		}

		// Created in onCreate, before onResume sends its first message, so handler is never null
		// when the lifecycle posts to it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Start from the lists already shown, so a message that brings no data keeps them.
				ArrayList<BoxInfo> my = (ArrayList<BoxInfo>) boxList[0];
				ArrayList<BoxInfo> local = (ArrayList<BoxInfo>) boxList[1];
				switch (msg.what) {
				// A null field in BoxesData keeps the current group; for example boxesChanged
				// sends local as null, so only the account group changes. obj is then cleared so
				// the fall-through case does not read the BoxesData as a status string.
				case MSG_MY_BOX_CHANGED_WITH_DATA:
					BoxesData bd = (BoxesData) msg.obj;
					if (bd.my != null) {
						my = bd.my;
						boxList[0] = my;
					}
					if (bd.local != null) {
						local = bd.local;
						boxList[1] = local;
					}
					msg.obj = null;
					// no break; fall to MSG_MY_BOX_CHANGED
				case MSG_MY_BOX_CHANGED:
					// The login hint appears only when there are no account boxes and nobody is
					// logged in to the cloud.
					if (my.size() <= 0
							&& CloudCommunicateManager.getInstance().currentLoginAccount() == null) {
						descriptionView.setVisibility(View.VISIBLE);
					} else {
						descriptionView.setVisibility(View.GONE);
					}
					myBoxList.setEnabled(true);
					myBoxAdapter.notifyDataSetChanged();
					// obj is non-null only for messages from mConnectListener; refreshes posted
					// after rename, reboot or linking carry no obj.
					if (msg.obj != null) {
						int status = msg.arg1;
						String info = (String) msg.obj;
						if (status == CONNECT_STATUS_SUCCESS) {
							if (mShow != null) {
								mShow.showSuccessWithStatus(info,
										SVProgressHUD.SVProgressHUDMaskType.Clear);
							}
							// Waits 1000 ms so the success HUD can be seen, then closes this
							// screen and turns the main activity to page 0.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									finish();
									// 返回到主Activity
									if (MainActivity.mainActivity != null) {
										MainActivity.mainActivity
												.setCurrentPager(0);
									}
								}
							}, 1000);
						} else if (status == CONNECT_STATUS_FAILED) {
							if (mShow != null) {
								mShow.displayErrorWithStatus(info,
										SVProgressHUD.SVProgressHUDMaskType.ClearCancel);
							}
						}
					}
					break;
				// Falls through into default, which only breaks.
				case MSG_UPDATE_SEARCHING_STATE:
					updateSearchingState();
				default:
					break;
				}
			};
		};
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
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

	private void initView() {
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		descriptionView = (TextView) findViewById(R.id.description);
		myBoxList = (ExpandableListView) findViewById(R.id.my_box_list);
		// A null indicator hides the default expand arrow on group rows.
		myBoxList.setGroupIndicator(null);
		myBoxList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						ALog.i("on click groupPosition is:" + groupPosition
								+ "childPosition:" + childPosition);
						// Returning false leaves the click unconsumed, so the list's default
						// handling still runs.
						return false;
					}
				});
		descriptionView
				.setText(Html
						.fromHtml("登陆后接入盒子所在网络,"
								+ "连上盒子后它会归于您的账号下,这样在外时才能远程看直播,调控家中温湿度哦."
								+ "<a href='#'>登陆/注册</a>."));
		descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = descriptionView.getText();
		// Html.fromHtml gives a Spannable whose <a> becomes a URLSpan. Each URLSpan is replaced by
		// a MyURLSpan over the same range, so tapping the login link opens LoginActivity instead
		// of following the '#' href.
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) descriptionView.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// clearSpans empties the copy first, so only the new MyURLSpan objects stay clickable.
			style.clearSpans();
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			descriptionView.setText(style);
		}
	}

	private void initData() {
		groupList = new ArrayList<String>();
		groupList.add(getString(R.string.my_box));
		groupList.add(getString(R.string.local_boxes));
		// Both boxList entries start as empty lists, so the handler's casts and size checks work
		// before any data arrives.
		boxList = new Object[2];
		myBoxes = new ArrayList<BoxInfo>();
		localBoxes = new ArrayList<BoxInfo>();
		boxList[0] = new ArrayList<BoxInfo>();
		boxList[1] = new ArrayList<BoxInfo>();
	}

	/**
	 * Retitles group 1 to show whether a search is running, then polls again after 1000 ms until
	 * onPause sets paused.
	 */
	private void updateSearchingState() {
		boolean searching = ConnectionManager.getInstance().isBoxSearching();
		if (searching) {
			myBoxAdapter.updateGroupTitle(1, getResources().getString(R.string.local_boxes_searching));
		} else {
			myBoxAdapter.updateGroupTitle(1, getResources().getString(R.string.local_boxes));
		}
		if (!paused)
			handler.sendEmptyMessageDelayed(MSG_UPDATE_SEARCHING_STATE, 1000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back ends the screen with RESULT_CANCELED and consumes the key; every other key goes to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes onResume: removes both listeners, stops the search, ends the polling loop and
		// drops the HUD so a later linkBox can start afresh.
		ConnectionManager.getInstance().removeOnConnectionListener(
				mConnectListener);
		MyBoxManager.getInstance().removeBoxListener(this);
		ConnectionManager.getInstance().searchStop();
		paused = true;
		if (mShow != null) {
			mShow.dismissImmediately();
			mShow = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		ConnectionManager.getInstance().addOnConnectionListener(
				mConnectListener);
		// Records which screen is in front for the rest of the application.
		AssistantApplication.currentActivity = MyBoxActivity.class.getName();
		MyBoxManager.getInstance().addBoxListener(this);
		// Results of this search come back through DiscoveredBox, since this activity is the
		// DiscoverListener passed in.
		ConnectionManager.getInstance().searchForBox(MyBoxActivity.this);
		handler.sendEmptyMessage(MSG_UPDATE_SEARCHING_STATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mShow = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the account list with the boxes given, sorts them and posts a copy with local left
	 * null, so only group 0 changes. hotBox and mBoxRemoved are not read.
	 */
	@Override
	public void boxesChanged(java.util.ArrayList<BoxInfo> boxes,
			BoxInfo hotBox, boolean mBoxRemoved) {
		ArrayList<BoxInfo> changedBoxes = new ArrayList<BoxInfo>();
		synchronized (myBoxes) {
			myBoxes.clear();
			myBoxes.addAll(boxes);
			linkedBox = ConnectionManager.getInstance().getTarget();

			Collections.sort(myBoxes, new Comparator<BoxInfo>() {
				public int compare(BoxInfo b1, BoxInfo b2) {
					// Rank 0 is the linked box, 1 any box with stbFrom not -1 and 2 those with -1.
					// For example stbFrom values [-1, 3, linked] end as [linked, 3, -1];
					// Collections.sort is stable, so equal ranks keep their incoming order.
					int s1 = b1.stbFrom != -1 ? 1 : 2;
					int s2 = b2.stbFrom != -1 ? 1 : 2;
					if (linkedBox != null) {
						if (b1.stbId.equals(linkedBox.stbId)) {
							s1 = 0;
						}
						if (b2.stbId.equals(linkedBox.stbId)) {
							s2 = 0;
						}
					}
					return s1 - s2;
				};
			});
			changedBoxes.addAll(myBoxes);
		}
		handler.obtainMessage(MSG_MY_BOX_CHANGED_WITH_DATA,
				new BoxesData(changedBoxes,null)).sendToTarget();
	}

	@Override
	public void DiscoveredBox(ArrayList<BoxInfo> boxes) {
		// Rebuilds the local group from this scan alone; only entries with stbFrom STB_FROM_LOCAL
		// are considered.
		localBoxes.clear();
		linkedBox = ConnectionManager.getInstance().getTarget();
		Account account = UserAccountManager.getInstance().getAccount();
		String accountName = account.userName;
		if (accountName == null)
			accountName = "";
		// Stays null unless a discovered box belongs to the logged-in account, in which case the
		// handler keeps the current account group.
		ArrayList<BoxInfo> my = null;
		ArrayList<BoxInfo> local = new ArrayList<BoxInfo>();
		for (BoxInfo b : boxes) {
			if (b.stbFrom == BoxInfo.STB_FROM_LOCAL) {
				// A local box owned by this account merges into the account group instead of the
				// local group.
				if (b.account != null && b.account.equals(accountName)) {
					synchronized (myBoxes) {
						// i is declared outside the loop, so i equal to size afterwards means no
						// box with that stbId was found and b is appended.
						int i = 0;
						for (i = 0; i < myBoxes.size(); ++i) {
							if (myBoxes.get(i).stbId.equals(b.stbId)) {
								// Compares object identity, so the linked box object is kept and
								// any state held on it survives; either way the kept entry is
								// marked local.
								if (myBoxes.get(i) != linkedBox) {
									myBoxes.set(i, b);
								}
								myBoxes.get(i).stbFrom = BoxInfo.STB_FROM_LOCAL;
								break;
							}
						}
						if (i == myBoxes.size()) {
							myBoxes.add(b);
						}
						Collections.sort(myBoxes, new Comparator<BoxInfo>() {
							@Override
							public int compare(BoxInfo b1, BoxInfo b2) {
								// Ranks are 0 for the linked box, 1 for local boxes, 2 for other
								// boxes with stbFrom not -1 and 3 for -1. With a linked box, a
								// local one and a -1 one, the order is linked, local, -1 whatever
								// the input order.
								int s1 = b1.stbFrom != -1 ? 2 : 3;
								int s2 = b2.stbFrom != -1 ? 2 : 3;
								if (b1.stbFrom == BoxInfo.STB_FROM_LOCAL) {
									s1 = 1;
								}
								if (b2.stbFrom == BoxInfo.STB_FROM_LOCAL) {
									s2 = 1;
								}
								if (linkedBox != null) {
									if (b1.stbId.equals(linkedBox.stbId)) {
										s1 = 0;
									}
									if (b2.stbId.equals(linkedBox.stbId)) {
										s2 = 0;
									}
								}
								return s1 - s2;
							}
						});
						my = new ArrayList<BoxInfo>();
						my.addAll(myBoxes);
					}
				} else if (linkedBox != null && b.stbId.equals(linkedBox.stbId)) {
					// The linked box object is added in place of the discovered copy and marked
					// local.
					localBoxes.add(linkedBox);
					linkedBox.stbFrom = BoxInfo.STB_FROM_LOCAL;
				} else {
					localBoxes.add(b);
				}
			}
		}
		Collections.sort(localBoxes, new Comparator<BoxInfo>() {
			@Override
			public int compare(BoxInfo b1, BoxInfo b2) {
				// Only the linked box moves to the front; the stable sort keeps all others in
				// discovery order.
				int s1 = 1;
				int s2 = 1;
				if (linkedBox != null) {
					if (linkedBox.stbId.equals(b1.stbId)) {
						s1 = 0;
					}
					if (linkedBox.stbId.equals(b2.stbId)) {
						s2 = 0;
					}
				}
				return s1 - s2;
			}
		});
		// Posts a fresh copy, so clearing localBoxes on the next scan does not touch the list
		// being shown.
		local.addAll(localBoxes);
		BoxesData bd = new BoxesData(my, local);
		handler.obtainMessage(MSG_MY_BOX_CHANGED_WITH_DATA,bd).sendToTarget();
	}

	@Override
	public void onBtnClick(View v, int btnIndex, BoxInfo box) {
		// LINK_BUTTON presses are told apart by label text; RENAME_BUTTON renames only local boxes,
		// or opens box management. Labels must match the string resources exactly.
		switch (btnIndex) {
		case MyBoxAdapter.LINK_BUTTON:
			handleBox(box, ((Button) v).getText().toString());
			break;
		case MyBoxAdapter.RENAME_BUTTON:
			String action = ((Button) v).getText().toString();
			String rename = getResources().getString(R.string.rename);
			String manager = getResources().getString(R.string.boxmanager);
			if (action.equals(rename) && box.stbFrom == BoxInfo.STB_FROM_LOCAL) {
				rename(box);
			} else if (action.equals(manager)) {
				manageBox(box);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The button text is compared to resource strings; a label that matches none of the three
	 * actions shows a toast naming it.
	 */
	private void handleBox(BoxInfo box, String action) {
		String unbind = getResources().getString(R.string.unbind_this_box);
		String linkbox = getResources().getString(R.string.link_this_box);
		String reboot = getResources().getString(R.string.reboot_this_box);
		if (action.equals(unbind)) {
			unBindBox(box);
		} else if (action.equals(linkbox)) {
			linkBox(box);
		} else if (action.equals(reboot)) {
			rebootBox(box);
		} else {
			Toast.makeText(this, "不能识别的动作: " + action, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void manageBox(BoxInfo box) {
		int boxversion = box.boxVersionCode;
		// Boxes whose boxVersionCode is below 5017 get a toast instead of the management screen.
		if (boxversion < 5017) {
			Toast.makeText(
					this,
					"盒子软件版本低,不支持该功能.请通过DTVOS升级更新盒子软件.",
					Toast.LENGTH_LONG).show();
		} else {
			try {
				Intent intent = new Intent(MyBoxActivity.this,
						BoxManagerActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private SVProgressHUD showWaitDialogForBoxConnection(BoxInfo box) {
		SVProgressHUD hud = new SVProgressHUD(MyBoxActivity.this);
		// P2P connections report percent progress through connectProgress, so they get a bar with
		// max 100; other kinds get an indeterminate status HUD.
		if (box.stbFrom == BoxInfo.STB_FROM_P2P) {
			hud.getProgressBar().setMax(100);
			hud.showWithProgress("正在连接,请稍后...",
					SVProgressHUD.SVProgressHUDMaskType.Clear);
		} else {
			hud.showWithStatus("正在连接,请稍后...",
					SVProgressHUD.SVProgressHUDMaskType.Clear);
		}
		return hud;
	}

	private void linkBox(final BoxInfo box) {
		// Drops a reference to a HUD that is no longer showing, so a finished or failed attempt
		// does not block a new one.
		if (mShow != null && mShow.isShowing() == false) {
			mShow = null;
		}
		if (mShow == null) {
			mShow = showWaitDialogForBoxConnection(box);
			// The connection work runs on a new thread. When a target already exists the list is
			// refreshed after 100 ms, and a new connect starts only if none is in progress, after
			// disconnecting the current one.
			new Thread(new Runnable() {
				public void run() {
					BoxInfo cbox = ConnectionManager.getInstance().getTarget();
					if (cbox != null) {
						MyBoxActivity.this.handler.sendEmptyMessageDelayed(
								MSG_MY_BOX_CHANGED, 100);
					}
					if (!ConnectionManager.getInstance().isConnecting()) {
						ConnectionManager.getInstance().disconnect();
						ConnectionManager.getInstance().connect(box);
					}
				}
			}).start();
		}
	}

	private void unBindBox(BoxInfo box) {
		// The dialog names the current connection target, falling back to stbId when its name is
		// null or empty; the box argument is not read.
		BoxInfo cbox = ConnectionManager.getInstance().getTarget();
		String name = cbox.stbName;
		if (name == null || name.equals("")) {
			name = cbox.stbId;
		}
		String accountName = UserAccountManager.getInstance().getAccount().userName;
		String tip = "从当前账号(" + accountName + ")下删除盒子,与盒子相连的智能家庭设备也将从该账号下删除."
				+ "是否删除盒子: " + name + "?";
		// Confirming runs dialogOkListener, cancelling runs dialogCancelListener.
		DialogUtil.popOkCancelDialog(MyBoxActivity.this, tip, dialogOkListener,
				dialogCancelListener);
	}

	private void rebootBox(BoxInfo box) {
		BoxInfo cbox = ConnectionManager.getInstance().getTarget();
		String name = cbox.stbName;
		if (name == null || name.equals("")) {
			name = cbox.stbId;
		}
		DialogUtil.popOkCancelDialog(
				MyBoxActivity.this,
				"是否复位盒子: " + name + "?", rebootOkListener,
				dialogCancelListener);
	}

	private DialogInterface.OnClickListener rebootOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// On a worker thread: posts a list refresh for 100 ms later, sends the "shut_down" key
			// press, marks the target not connected and disconnects.
			new Thread(new Runnable() {
				public void run() {
					BoxInfo cbox = ConnectionManager.getInstance().getTarget();
					MyBoxActivity.this.handler.sendEmptyMessageDelayed(
							MSG_MY_BOX_CHANGED, 100);
					LiveKeyHandler.getInstance().keyPress("shut_down");
					cbox.stbFrom = BoxInfo.STB_NOT_CONNECTED;
					ConnectionManager.getInstance().disconnect();
				}
			}).start();
		}
	};

	private DialogInterface.OnClickListener dialogOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The target is captured before removeCurrentBox, so the cloud delete below still has
			// the box number.
			final BoxInfo currentBox = ConnectionManager.getInstance().getTarget();
			MyBoxManager.getInstance().removeCurrentBox();
			// 需要删除智能设备
			new Thread(new Runnable() {

				@Override
				public void run() {
					Account account = UserAccountManager.getInstance().getAccount();
					Device device = new Device();
					device.stamp = currentBox.boxNum;
					device.kind = 2;
					// Assumes the account has a current house; the request identifies the box by
					// its box number, kind 2 and type "stb".
					device.id = account.getCurrentHouse().id;
					device.eqptType = "stb";
					CloudCommunicateManager.getInstance().deleteDevice(account,device,new RemoteProcessListener() {
						@Override
						public void onProcessStatus(int type, int auth,
								int status, Object result) {
							// The outcome is only logged: success needs both auth and status equal
							// to 1.
							if (auth == 1) {
								if (status == 1) {
									ALog.i("设备解绑成功");
								} else {
									ALog.i("设备解绑失败");
								}
							} else {
								ALog.i("用户鉴权失败");
							}
						}
					});
				}
			}).start();
		}
	};

	private DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Closes the dialog opened through DialogUtil.
			DialogUtil.dissMissDialog();
		}
	};

	private void rename(final BoxInfo box) {
		RenameController renameController = new RenameController(this);
		final AlertDialog dialog = new AlertDialog.Builder(MyBoxActivity.this,
				AlertDialog.THEME_HOLO_DARK).setView(renameController)
				.setCancelable(true).setTitle(R.string.rename).create();
		// Clearing these flags lets the dialog take focus so the soft keyboard can open for the
		// name field.
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		// On confirm the new name is set on the box object the adapter shows, the list is
		// refreshed and the dialog closes.
		renameController.rename(box, new RenameController.RenameListener() {
			@Override
			public void rename(String rename) {
				box.stbName = rename;
				handler.obtainMessage(MSG_MY_BOX_CHANGED).sendToTarget();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Stands in for URLSpan in the description text; a tap opens LoginActivity and closes this
	 * screen, and mUrl is stored but not read by onClick.
	 */
	private class MyURLSpan extends ClickableSpan {

		private String mUrl;

		MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			MyBoxActivity.this.startActivity(new Intent(MyBoxActivity.this,LoginActivity.class));
			MyBoxActivity.this.finish();
		}
	}

	/**
	 * Runs on the main thread; every list refresh, search-title update and HUD change goes through
	 * it.
	 */
	private Handler handler;


	/**
	 * Carries both groups in one message; a null field means keep the list currently shown for
	 * that group.
	 */
	private class BoxesData {
		ArrayList<BoxInfo> my;
		ArrayList<BoxInfo> local;
		public BoxesData(ArrayList<BoxInfo> my,ArrayList<BoxInfo> local) {
			this.my = my;
			this.local = local;
		}
	}
}
