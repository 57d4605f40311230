/*
 * Lists the box's Bluetooth temperature/humidity controllers in a swipeable list, merging the
 * devices BluetoothTempListBuilder reports as connected with devices TempSyncManager retrieves
 * from the server. onResume registers this fragment on those singletons and asks both sources; the
 * serverReturned and stbReturned flags let whichever answer arrives second fill in the rows the
 * other lacks. onPause clears every list and detaches every listener. Connection,
 * temperature-humidity and battery callbacks update the matching DeviceInfo on the UI thread and
 * refresh the adapter. Tapping an online row opens a remote for its paired air device or a pairing
 * screen, and swiping a row offers rename and delete.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDevice;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDeviceAIR;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETGroup;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETPage;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IBack;
import com.galnovan.boxassistant.healthy.tempcontrol.global.ETGlobal;
import com.galnovan.boxassistant.healthy.tempcontrol.info.DeviceInfo;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.BluetoothTempActionHandler;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.BluetoothTempListBuilder;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.shop.TxShopMainActivity;
import com.galnovan.boxassistant.utils.BitmapTools;

import et.song.jni.ir.ETIR;
import et.song.tool.ETTool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the callback target for all of the listener interfaces it implements. The host
 * activity must be a TempHumiControlManagerActivity, because onCreate, Back and buyTemp cast
 * getActivity() to it.
 */
public class FragmentTempDeviceManager extends SherlockFragment implements IBack,
		BluetoothTempListBuilder.BluetoothTempGetListener, BluetoothTempActionHandler.ConnectStatusChangedCallback,
		BluetoothTempActionHandler.TempHumiChangedCallBack, BluetoothTempActionHandler.TempStatusChangedCallback,
		TempSyncManager.TempSyncListener {

	private static final String TAG = "FragmentTempDeviceManager";
	private SwipeMenuListView mSwipeList;
	private LeLinkDeviceListAdapter mListAdapter;
	private BluetoothTempListBuilder mTempListBuilder;
	private BluetoothTempActionHandler mTempActionHandler;
	private TempHumiControlManagerActivity mActivity;
	/**
	 * Index into ETPage of the ETGroup used when deleting and when mapping connected devices; it
	 * comes from the "group" argument and defaults to 0.
	 */
	private int mGroupIndex;
	private ProgressBar mProgressBar;
	/**
	 * Temperature-humidity readings for MACs that had no row yet when they arrived; getView and
	 * the item click fall back to them.
	 */
	private HashMap<String, String> mTempMacHumi;
	/**
	 * Maps a controller MAC to the index of its paired ETDeviceAIR in the group, or -1 when none
	 * was found; a MAC missing from the map is treated like -1.
	 */
	private HashMap<String, Integer> mTempMacDeviceIndex;
	/**
	 * Offline rows built from the server reply, deduplicated by MAC; they are merged into the
	 * adapter once the Bluetooth list has also arrived.
	 */
	private ArrayList<DeviceInfo> mTempsFromServer;
	private View mBuyLayout;
	/**
	 * Both flags are reset in onResume; each reply handler checks the other flag to decide whether
	 * it is the second reply and must do the merge.
	 */
	private boolean serverReturned;
	private boolean stbReturned;
	static class ViewHolder {
		ImageView deviceIcn;
		TextView deviceName;
		TextView deviceMac;
		TextView deviceTempHumi;
		TextView deviceBatt;
		TextView airModel;
	}

	/**
	 * Backing list of the adapter, created in the adapter's constructor; click listeners index it
	 * by list position, so it must stay in step with what the adapter shows.
	 */
	private ArrayList<DeviceInfo> mLeDevices;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once here; onPause only clears these collections, so they survive pause and
		// resume cycles.
		mTempMacHumi = new HashMap<String, String>();
		mTempMacDeviceIndex = new HashMap<String, Integer>();
		mTempsFromServer = new ArrayList<DeviceInfo>();
		
		mActivity = (TempHumiControlManagerActivity) getActivity();
		mActivity.ShowButton();
		mActivity.ShowRelative();
		mActivity.setTextTitle(getResources().getString(
				R.string.temp_control_manager));
		mTempActionHandler = BluetoothTempActionHandler.getInstance();
		mTempListBuilder = BluetoothTempListBuilder.getInstance();
		// Loads the stored groups and devices so ETPage.GetItem works for getView, the item click,
		// deletion and the Bluetooth merge.
		ETPage.getInstance(getActivity()).Load(ETDB.getInstance(getActivity()));
		
		if (getArguments() == null) {
			mGroupIndex = 0;
		} else {
			mGroupIndex = getArguments().getInt("group");
		}

		// When the native search call returns 100 or more, a message box with the str_caoma text
		// is shown.
		if (ETIR.SearchAirCode(0, 0, 0) >= 100) {
			ETTool.MessageBox(getActivity(), 1.0F, getString(R.string.str_caoma),
					true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.fragment_temp_device_manager_layout, container, false);
		mSwipeList = (SwipeMenuListView) view
				.findViewById(R.id.temp_devices_list);
		// The adapter constructor also creates mLeDevices, so anything reading that list relies on
		// onCreateView having run first.
		mListAdapter = new LeLinkDeviceListAdapter();
		mSwipeList.setAdapter(mListAdapter);
		mProgressBar = (ProgressBar) view
				.findViewById(R.id.load_temps_progressbar);
		mBuyLayout = view.findViewById(R.id.temp_buy_layout);
		
		setListViewEvent();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Everything is rebuilt in onResume, so rows, buffered readings and MAC mappings are
		// dropped here and the singletons stop calling back into a paused fragment.
		mTempMacHumi.clear();
		mTempMacDeviceIndex.clear();
		mTempsFromServer.clear();
		mListAdapter.clear();
		mTempListBuilder.setTempGetListener(null);
		mTempActionHandler.setmConnectCallback(null);
		mTempActionHandler.setmTempHumiCallback(null);
		mTempActionHandler.setTempStatusChangedCallback(null);
		TempSyncManager.getInstance(mActivity).clearListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Flags are cleared before either request goes out, so the merge waits for fresh replies
		// from both sources.
		serverReturned = false;
		stbReturned = false;
		mTempListBuilder.setTempGetListener(this);
		mTempActionHandler.setmConnectCallback(this);
		mTempActionHandler.setmTempHumiCallback(this);
		mTempActionHandler.setTempStatusChangedCallback(this);
		// The answer arrives asynchronously in onBluetoothTempConnectedGet; the server answer
		// arrives in onTempUpdated.
		mTempListBuilder.getBluetootTempConnectList();
		TempSyncManager.getInstance(mActivity).retrieveFromServer(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// register the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ET.SONG.BROADCAST.APP.HXD.RSBACK");
		getActivity().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void Back() {
		((TempHumiControlManagerActivity) getActivity()).exit();
	}

	@Override
	public void onBluetoothTempGet(ArrayList<DeviceInfo> deviceList) {

	}

	@Override
	public void onConnectStatusChanged(String status, String mac) {

		// A newly connected controller is asked for its battery status and level; the answers come
		// back through onBatteryStatusChanged and onBattChanged.
		if (status.equals("temp_status_connect")) {
			DeviceInfo deviceInfo = mListAdapter.findDevice(mac);
			ALog.i(TAG, "temp status connect send get batt");
			if (deviceInfo != null) {
				mTempActionHandler.getBattStatus(deviceInfo);
				mTempActionHandler.getBattValue(deviceInfo);
			}
		}
	}

	@Override
	public void onConnectFailed(String mac) {

	}

	@Override
	public void onTempUpdated(ArrayList<Device> devices) {
		// Marks the server reply as received before the merge check below, which
		// onBluetoothTempConnectedGet relies on.
		serverReturned = true;
		ALog.i(TAG,"onTempUpdated size:"+devices.size());
		for(Device dev : devices)
		{
			// Returns null when the stamp cannot be converted, and such devices are skipped.
			String mac = deviceStampToMac(dev.stamp);
			ALog.i(TAG,"onTempUpdated mac:"+mac);
			if(mac != null)
			{
				boolean added = false;
				// Skips a MAC already collected, so a repeated server entry produces one row.
				for(DeviceInfo tmp : mTempsFromServer)
				{
					if(tmp.getmMacAddress().equals(mac))
					{
						added = true;	
					}
				}
				if(!added)
				{
					final DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.setmMacAddress(mac);
					String localName = TempSyncManager.getInstance(mActivity).getLocalNameByMAC(mac);
					// The server name is set first so updateTempName captures it as the old name
					// and pushes the local name to the server; the row then shows the local name.
					if(localName!=null && !localName.equals(dev.name))
					{
						deviceInfo.setmDeviceName(dev.name);
						updateTempName(localName,deviceInfo);
						deviceInfo.setmDeviceName(localName);
					}else
					{
						deviceInfo.setmDeviceName(dev.name);
					}
					// Server devices start offline; onBluetoothTempConnectedGet replaces an
					// offline row with the live DeviceInfo when the controller is connected.
					deviceInfo.setmIsOnline(false);
					mTempsFromServer.add(deviceInfo);
				}
			}
		}
		// Merges only when the Bluetooth list already arrived; if it has not,
		// onBluetoothTempConnectedGet adds mTempsFromServer itself when it runs.
		if(stbReturned)
		{
			if(mTempsFromServer.size()>0)
			{
				boolean notify = false;
				for(DeviceInfo tmp : mTempsFromServer)
				{
					if(!mListAdapter.checkIsExists(tmp.getmMacAddress()))
					{
						mListAdapter.addDevice(tmp);
						notify = true;
					}
				}
				if(notify)
				{
					mListAdapter.notifyDataSetChanged();
					mSwipeList.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}else
			{
				ALog.i(TAG,"count:"+mListAdapter.getCount());
				// The buy prompt appears only when the server listed nothing and no connected
				// device produced a row either.
				if(mListAdapter.getCount() == 0)
				{
					prepareBuyTemp();
				}
			}
				
		}
		
		
		
	}
	/**
	 * Hides the spinner, shows the buy panel and sets HTML text whose link is rewired to open the
	 * shop in-app rather than following its href.
	 */
	private void prepareBuyTemp()
	{
		mProgressBar.setVisibility(View.INVISIBLE);
		mBuyLayout.setVisibility(View.VISIBLE);
		TextView tv = (TextView)mBuyLayout.findViewById(R.id.buy_temp_textview);
		String htmlLinkText = "没有查找到可用温控器.如果您已有温控器,请点击下方\"添加温控器\"按钮搜索并连接,如果还没有可以到示例商城<a href='#'>购买</a>";
		tv.setText(Html.fromHtml(htmlLinkText));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		 CharSequence text = tv.getText();  
		  // Html.fromHtml yields a Spanned, and the check guards the cast before the link spans
		  // are read.
		  if (text instanceof Spannable) {  
		     int end = text.length();  
		     Spannable sp = (Spannable) tv.getText();  
		     URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);  
		     SpannableStringBuilder style = new SpannableStringBuilder(text);  
		     style.clearSpans();//should clear old spans  
		     // Each URLSpan is replaced by a MyURLSpan over the same character range, so only the
		     // link text is clickable.
		     for (URLSpan url: urls) {  
		       MyURLSpan myURLSpan = new MyURLSpan(url.getURL());  
		       style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    
		     }  
		  tv.setText(style);  
		  }  
	}
	/**
	 * Clickable link whose click always calls buyTemp; the stored URL is not used by onClick.
	 */
	private class MyURLSpan extends ClickableSpan {  
		  
		  private String mUrl;  
		  MyURLSpan(String url) {  
		    mUrl = url;  
		  }  
		  @Override  
		  public void onClick(View widget) {  
		    buyTemp();
		  }  
		}   
	/**
	 * Starts the shop activity with a product URI as data, then exits the host activity.
	 */
	private void buyTemp() {
		Intent intent = new Intent(getActivity(),TxShopMainActivity.class);
		intent.setData(Uri.parse("https://shop.example/m/shop/showproduct.aspx?id=38"));
		getActivity().startActivity(intent);
		((TempHumiControlManagerActivity)getActivity()).exit();
	}
	/**
	 * Worked example with odd length: "x-abc" becomes "ABC", and a colon follows only index 1,
	 * giving "AB:C". Without a '-', indexOf returns -1, so the whole string is used.
	 */
	private String deviceStampToMac(String tempStamp) {
		// drops the prefix up to '-' and groups the rest in pairs: SM-abcdef => AB:CD:EF
		String macStamp = null;
		try {
			int macPos = tempStamp.indexOf('-');
			String mac = tempStamp.substring(macPos + 1).toUpperCase();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length(); ++i) {
				sb.append(mac.charAt(i));
				if (i % 2 == 1 && i < mac.length() - 1)
					sb.append(':');
			}
			macStamp = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macStamp;
	}
	
	/**
	 * Pushes a name to the server on a background thread; the old name is read on the caller's
	 * thread before the thread starts, so callers must set the name they want replaced first.
	 */
	private void updateTempName(final String name,final DeviceInfo deviceInfo) {
		final String oldName = deviceInfo.getmDeviceName();
		new Thread(new Runnable() {

			@Override
			public void run() {
				if(!name.equals(oldName)) {
					deviceInfo.setmDeviceName(name);
					TempSyncManager.getInstance(mActivity).reNameTemp(deviceInfo, name);
				}
			}
			
		}).start();
		
		
		
		
	}
	/**
	 * Sets the new name and refreshes the list at once on the caller's thread, then sends the
	 * rename to TempSyncManager on a background thread.
	 */
	private void reNameTemp(String newName, final DeviceInfo deviceInfo) {
		final String oldName = deviceInfo.getmDeviceName();
		deviceInfo.setmDeviceName(newName);
		mListAdapter.notifyDataSetChanged();
		final String name = newName;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// oldName was captured before setmDeviceName above, so this is true whenever the
				// dialog supplied a different name.
				if(!name.equals(oldName)){
					deviceInfo.setmDeviceName(name);		
					TempSyncManager.getInstance(mActivity).reNameTemp(deviceInfo,name);
				}
			}
			
		}).start();
		
	}

	@SuppressLint("InflateParams")
	private void showNameInputDialog(final DeviceInfo deviceInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setIcon(R.drawable.ic_launcher);

		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		final View view = layoutInflater.inflate(
				R.layout.bluetooth_light_input_name, null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText et = (EditText) view.findViewById(R.id.et_name_input);
				Editable editable = et.getText();
				String strName = editable.toString().trim();
				// The check runs after trim, so a name of only whitespace is rejected as empty.
				if (strName.isEmpty()) {
					Toast.makeText(getActivity(), "名字不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The forbidden set includes a space, so a trimmed name that still contains an
				// inner space is rejected.
				final String invalid = " /\\'.,:;*?~`!@#$%^&+=<>(){}[]|\"";
				for (int i = 0; i < invalid.length(); ++i) {
					char ch = invalid.charAt(i);
					if (strName.indexOf(ch) >= 0) {
						Toast.makeText(getActivity(), "名字不能含有如下字符: "
								+ invalid, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// An unchanged name skips reNameTemp, so no server rename is sent.
				if(!strName.equals(deviceInfo.getmDeviceName()))
				{
					reNameTemp(strName,deviceInfo);
				}
				dialog.dismiss();

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); // Required  
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); // Show the keyboard
		dialog.setTitle("请输入名称");
		dialog.setView(view);
		dialog.show();
	}

	/**
	 * Installs the swipe menu and click listeners; the order in which items are added in create
	 * sets the index seen in onMenuItemClick: 0 is rename and 1 is delete.
	 */
	private void setListViewEvent() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "open" item
				SwipeMenuItem openItem = new SwipeMenuItem(
						mActivity.getApplicationContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
						0xCE)));
				// set item width
				openItem.setWidth(BitmapTools.dip2px(
						mActivity.getApplicationContext(), 80.0F));
				// set item height
				openItem.setHeight(0);
				// set item title
				openItem.setTitle("重命名");
				// set item title fontsize
				openItem.setTitleSize(18);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(openItem);

				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						mActivity.getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
						37)));
				// set item width
				deleteItem.setWidth(BitmapTools.dip2px(
						mActivity.getApplicationContext(), 80.0F));
				// set item height and icon
				deleteItem.setHeight(0);
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		mSwipeList.setMenuCreator(creator);
		mSwipeList.setFocusableInTouchMode(true);
		// listen for menu item click events
		mSwipeList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu,
					int index) {
				// position indexes mLeDevices directly, matching the order the adapter shows.
				final DeviceInfo deviceInfo = mLeDevices.get(position);
				ALog.i(TAG, "menu click mac:" + deviceInfo.getmMacAddress());
				final String mac = deviceInfo.getmMacAddress();
				switch (index) {
					case 0:
						showNameInputDialog(deviceInfo);
						break;
					case 1:
						AlertDialog mDialog = new AlertDialog.Builder(mActivity,
								AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("注意")
								.setMessage("此设备将会被删除").setPositiveButton("确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Deletion removes the controller through the
												// Bluetooth handler, drops its synced info, deletes
												// the paired air device from the database when a
												// mapping exists, and finally removes the row.
												mTempActionHandler
														.deleteTemp(deviceInfo);

												// delete data
												TempSyncManager.getInstance(mActivity).delTempinfo(deviceInfo);
												ETGroup group = (ETGroup) ETPage
														.getInstance(
																getActivity())
														.GetItem(mGroupIndex);
												// Falls back to -1 when the MAC has no mapping,
												// which skips the database delete.
												int index = -1;
												if (mTempMacDeviceIndex
														.containsKey(mac)) {
													index = mTempMacDeviceIndex
															.get(mac);
												}
												if (index >= 0) {
													ETDevice mDevice = (ETDevice) group
															.GetItem(index);
													mDevice.Delete(ETDB
															.getInstance(getActivity()));
												}
												mListAdapter
														.removeDevice(deviceInfo);
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).create();
						mDialog.show();
						break;
				}
			}
		});
		mSwipeList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
			}
		});
		mSwipeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				ALog.i(TAG, "arg2:" + arg2);
				DeviceInfo deviceInfo = mLeDevices.get(arg2);
				String mac = deviceInfo.getmMacAddress();
				ALog.i(TAG, "mac:" + mac);
				
				// Offline rows cannot be operated, so the user gets a dialog and the connected
				// list is requested again to refresh online states.
				if(!deviceInfo.getmIsOnline())
				{
					showOfflineDialog();
					mTempListBuilder.getBluetootTempConnectList();
				}else
				{

				// Records the selected controller on the activity before any remote screen is
				// opened.
				mActivity.setmCurMac(mac);
				int index = -1;
				if (mTempMacDeviceIndex.containsKey(mac)) {
					index = mTempMacDeviceIndex.get(mac);
				}
				ALog.i(TAG, "index:" + index);
				// A paired air device opens its remote screen with the device index, name and
				// reading; otherwise the pairing screen gets the controller MAC as "pair_mac".
				if (index >= 0) {

					FragmentTempAirRemote tempAirRemote = new FragmentTempAirRemote();
					Bundle bundle = new Bundle();
					bundle.putInt("group", 0);
					bundle.putInt("device", index);
					String tempHumi = deviceInfo.getmTempHumi();
					// A row without a reading of its own uses one buffered earlier in
					// mTempMacHumi.
					if((tempHumi==null || tempHumi.length() == 0) && mTempMacHumi.get(mac)!=null)
					{
						tempHumi = mTempMacHumi.get(mac);
					}
					bundle.putString("device_name", deviceInfo.getmDeviceName());
					bundle.putString("temp_humi", tempHumi);
					FragmentTransaction transaction = mActivity
							.getSupportFragmentManager()
							.beginTransaction();
					tempAirRemote.setArguments(bundle);
					transaction.replace(R.id.temp_fragment_container, tempAirRemote);
					transaction.commit();
				} else {

					FragmentTempAirRemoteMatchOne tempAirRemoteOne = new FragmentTempAirRemoteMatchOne();
					Bundle bundle = new Bundle();
					bundle.putString("pair_mac", mac);
					tempAirRemoteOne.setArguments(bundle);
					FragmentTransaction transaction = mActivity
							.getSupportFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.temp_fragment_container, tempAirRemoteOne);
					transaction.commit();
				}
				}
			}

		});

	}

	/**
	 * Adapter over mLeDevices; each row shows name with online state, MAC, battery,
	 * temperature-humidity and the paired air device name.
	 */
	private class LeLinkDeviceListAdapter extends BaseAdapter {
		private LayoutInflater mInflator;

		public LeLinkDeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<DeviceInfo>();
			mInflator = getActivity().getLayoutInflater();
		}

		public void addDevice(DeviceInfo device) {
			// Duplicates are filtered by List.contains, so DeviceInfo equality decides; callers
			// also check the MAC with checkIsExists first.
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);
				// A server entry with the same MAC overrides the device name, so server and local
				// renames win over the name reported over Bluetooth.
				for(DeviceInfo tmp : mTempsFromServer)
				{
					if(tmp.getmMacAddress().equals(device.getmMacAddress()))
					{
						device.setmDeviceName(tmp.getmDeviceName());
					}
				}
			}
		}

		public void removeDevice(DeviceInfo device) {
			// Refreshes only when something was actually removed.
			if (mLeDevices.remove(device)) {
				notifyDataSetChanged();
			}
		}

		/**
		 * Returns the first row with this MAC, or null when none matches; every callback uses it
		 * to find the row to update.
		 */
		public DeviceInfo findDevice(String macAddress) {
			DeviceInfo result = null;
			for (DeviceInfo deviceInfo : mLeDevices) {
				if (deviceInfo.getmMacAddress().equals(macAddress))
					return deviceInfo;
			}
			return result;
		}

		public boolean checkIsExists(String macAddress) {
			boolean result = false;
			for (DeviceInfo deviceInfo : mLeDevices) {
				if (deviceInfo.getmMacAddress().equals(macAddress))
					return true;
			}

			return result;
		}

		public void clear() {
			// Does not notify the list; onPause calls it while the fragment is leaving the screen.
			mLeDevices.clear();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {

			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// Views are recycled through the ViewHolder tag; every field is set again below so a
			// reused row shows the current device.
			if (view == null) {
				view = mInflator.inflate(
						R.layout.fragment_temp_device_list_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceIcn = (ImageView) view
						.findViewById(R.id.device_air_image);
				viewHolder.deviceName = (TextView) view
						.findViewById(R.id.temp_device_name);
				viewHolder.deviceMac = (TextView) view
						.findViewById(R.id.temp_device_mac);
				viewHolder.deviceTempHumi = (TextView) view
						.findViewById(R.id.temp_humi_value);
				viewHolder.deviceBatt = (TextView) view
						.findViewById(R.id.temp_device_battery);
				viewHolder.airModel = (TextView) view
						.findViewById(R.id.air_model);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// Online rows cycle through three air images by position, for example row 4 uses image
			// 1; offline rows override this with the no-focus icon.
			viewHolder.deviceIcn.setImageResource(ETGlobal.mAirImages[i % 3]);
			DeviceInfo device = mLeDevices.get(i);
			String deviceName;
			deviceName = device.getmDeviceName();
			if(device.getmIsOnline())
			{
				view.setBackgroundColor(Color.TRANSPARENT);
				viewHolder.deviceName.setTextColor(getResources().getColor(R.color.tab_text_normal));
				deviceName += " (在线)";
			}else
			{
				view.setBackgroundColor(0xffe0e0e0);
				viewHolder.deviceIcn.setImageResource(R.drawable.device_air_nofocus);
				viewHolder.deviceName.setTextColor(getResources().getColor(R.color.dartgray));
				deviceName += " (不在线)";
			}
			if (deviceName != null && deviceName.length() > 0)
				viewHolder.deviceName.setText(deviceName);
			else
				viewHolder.deviceName.setText(R.string.unknown_device);
			viewHolder.deviceMac.setText(device.getmMacAddress());
			// Status 1 shows charging text in red, 2 shows charged text, and 3 shows the battery
			// level, requesting it when it is unknown and the device is online.
			switch (device.getmBattStatus()) {
			case 1:
				viewHolder.deviceBatt.setText("温控器正在充电中");
				viewHolder.deviceBatt.setTextColor(0xffff0000);
				break;
			case 2:
				viewHolder.deviceBatt.setText("温控器充电完成");
				viewHolder.deviceBatt
						.setTextColor(getResources().getColor(R.color.dartgray));
				break;
			case 3:
				if(device.getmBattLevel()!=null && device.getmBattLevel().length() > 0)
				{
					viewHolder.deviceBatt.setText("电池电量：" + device.getmBattLevel()
							+ "%");
					viewHolder.deviceBatt
							.setTextColor(getResources().getColor(R.color.dartgray));
				}else
				{
				// Only online devices get a placeholder and a level request; getView may send this
				// request on each redraw until onBattChanged stores a level.
				if(device.getmIsOnline())
				{
					viewHolder.deviceBatt.setText("正在获取当前电量...");
					mTempActionHandler.getBattValue(device);
				}
				}
				break;
			}

			ALog.i(TAG, "temphumi:" + device.getmTempHumi());
			// The row's own reading comes first, then a buffered reading for the MAC, then a
			// fetching placeholder for online devices.
			if (device.getmTempHumi() != null
					&& device.getmTempHumi().length() > 0) {
				viewHolder.deviceTempHumi.setText(device.getmTempHumi());
			} else {
				String mac = device.getmMacAddress();
				String temphumi = mTempMacHumi.get(mac);
				if (temphumi != null) {
					viewHolder.deviceTempHumi.setText(temphumi);
				} else {
					if (device.getmIsOnline())
						viewHolder.deviceTempHumi.setText("正在获取当前温湿度...");
				}
			}

			// The air model label appears only when the MAC maps to an index and group 0 holds a
			// device there.
			int airIndex = -1;
			if (mTempMacDeviceIndex.containsKey(device.getmMacAddress()))
				airIndex = mTempMacDeviceIndex.get(device.getmMacAddress());
			if (airIndex != -1) {
				ETGroup group = (ETGroup) ETPage.getInstance(getActivity())
						.GetItem(0);
				if (group != null) {
					ETDeviceAIR dAir = (ETDeviceAIR) group.GetItem(airIndex);
					if (dAir != null) {
						viewHolder.airModel.setVisibility(View.VISIBLE);
						viewHolder.airModel.setText(dAir.GetName());
					}
				}
			} else {
				viewHolder.airModel.setVisibility(View.GONE);
			}

			return view;
		}
	}

	/**
	 * 温湿度或者电池电量改变回调.
	 */

	@Override
	public void onTempHumiChanged(final String tempHumi, final String mac) {
		// Runs on the UI thread because the callback thread is not known; readings for MACs
		// without a row are kept in mTempMacHumi for later.
		ALog.i(TAG, "temp humi : " + tempHumi);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DeviceInfo dInfo = mListAdapter.findDevice(mac);
				if (dInfo != null) {
					dInfo.setmTempHumi(tempHumi);
					mListAdapter.notifyDataSetChanged();
				} else {
					mTempMacHumi.put(mac, tempHumi);
				}
			}
		});
	}

	@Override
	public void onTempStatusChanged(final String status, final String mac) {
		// Connect marks the row online and requests battery status and level; disconnect marks it
		// offline; statuses for MACs without a row are ignored.
		ALog.i(TAG, "onTempStatusChanged");
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DeviceInfo dInfo = mListAdapter.findDevice(mac);
				if (dInfo != null)
				{	
					if(status.equals("temp_status_connect"))
						{
						mTempActionHandler.getBattStatus(dInfo);
						mTempActionHandler.getBattValue(dInfo);
						dInfo.setmIsOnline(true);
						}
					else if(status.equals("temp_status_disconnect"))
					{
						dInfo.setmIsOnline(false);
					}
					mListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onBattChanged(final String level, final String mac) {
		// The level is stored only when the battery status is 3, the case in which getView
		// displays a percentage.
		ALog.i(TAG, "mac:" + mac + ",batt:" + level);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DeviceInfo dInfo = mListAdapter.findDevice(mac);
				if (dInfo != null && dInfo.getmBattStatus() == 3) {
					dInfo.setmBattLevel(level);
					mListAdapter.notifyDataSetChanged();
				}

			}
		});
	}

	@Override
	public void onBatteryStatusChanged(final String status, final String mac) {
		ALog.i(TAG, "status: " + status);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// status must be a decimal integer string, since Integer.parseInt throws
				// otherwise; values 1 to 3 select the getView battery texts.
				int statusInt = Integer.parseInt(status);
				DeviceInfo dInfo = mListAdapter.findDevice(mac);
				if (dInfo != null) {
					dInfo.setmBattStatus(statusInt);
					mListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onRemoteKeyAckSign(String ackSign, String mac) {

	}

	@Override
	public void onRemoteRssi(String rssi, String mac) {

	}
	/**
	 * Tells the user the controller is not connected; the button simply dismisses the dialog.
	 */
	private void showOfflineDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setIcon(R.drawable.ic_launcher)
				.setTitle("温馨提示")
				.setCancelable(true)
				.setMessage(
						"抱歉,此温控器当前没有连接,无法操作.可能是温控器该充电了或者离机顶盒太远."
								+ "如果是机顶盒刚开机请稍等一会.")
				.setPositiveButton("确定", null).create();
		dialog.show();
	}
	/**
	 * On the registered broadcast action it calls Back, which exits the host activity.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ET.SONG.BROADCAST.APP.HXD.RSBACK")) {
				Back();
			}
		}
	};

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			}
		}
	};

	@Override
	public void onBluetoothTempConnectedGet(final ArrayList<DeviceInfo> deviceList) {
		// The merge runs on the UI thread because it touches the adapter and views.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Marks the Bluetooth reply as received, which onTempUpdated checks before merging
				// server devices itself.
				stbReturned = true;
				mSwipeList.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				ETGroup group = (ETGroup) ETPage.getInstance(getActivity())
						.GetItem(mGroupIndex);
				ALog.i(TAG,
						"onBluetoothTempConnectedGet size:" + deviceList.size());
				int index = -1;
				// Each connected device gets its locally stored name when one exists, then is
				// either added as a new row or used to replace an offline row with the same MAC.
				for (DeviceInfo deviceInfo : deviceList) {
					ALog.i(TAG, "add mac:" + deviceInfo.getmMacAddress());
					String localName = TempSyncManager.getInstance(mActivity).getLocalNameByMAC(deviceInfo.getmMacAddress());
					if(localName!=null)
						deviceInfo.setmDeviceName(localName);
					if (!mListAdapter.checkIsExists(deviceInfo.getmMacAddress())) {
						mListAdapter.addDevice(deviceInfo);
						mTempActionHandler.getBattStatus(deviceInfo);
						mListAdapter.notifyDataSetChanged();
						// Looks among group items below GetCount() - 1 for the air device paired
						// with this MAC; the last match wins, and index is reset to -1 after each
						// use so one device's match never carries over.
						for (int i = 0; i < group.GetCount() - 1; i++) {
							ETDeviceAIR dAir = (ETDeviceAIR) group.GetItem(i);
							ALog.i(TAG, "pair mac:" + dAir.getmPairMac());
							if(deviceInfo.getmMacAddress().equals(dAir.getmPairMac())){
								index = i;
							}
						}
						
						

						ALog.i(TAG, "add index:" + index);
						mTempMacDeviceIndex.put(deviceInfo.getmMacAddress(),
								index);
						index = -1;
					}else
					{
						// Only an offline row is replaced; the live DeviceInfo takes its position
						// and keeps the name that was shown.
						DeviceInfo tmp = mListAdapter.findDevice(deviceInfo.getmMacAddress());
						if(!tmp.getmIsOnline())
						{
							int tempPos = mLeDevices.indexOf(tmp);
							mLeDevices.set(tempPos, deviceInfo);
							if(!deviceInfo.getmDeviceName().equals(tmp.getmDeviceName()))
								deviceInfo.setmDeviceName(tmp.getmDeviceName());
							for (int i = 0; i < group.GetCount() - 1; i++) {
								ETDeviceAIR dAir = (ETDeviceAIR) group.GetItem(i);
								if(deviceInfo.getmMacAddress().equals(dAir.getmPairMac())){
									index = i;
								}
							}
							mTempMacDeviceIndex.put(deviceInfo.getmMacAddress(),
									index);
							index = -1;
							mListAdapter.notifyDataSetChanged();
						}
						
					}
				}
				// Server-known devices that are not connected are added as offline rows. This runs
				// whenever the server list is not empty.
				if(mTempsFromServer.size()>0)
				{
					// Adding server rows here covers the case where the server replied first and
					// onTempUpdated skipped its own merge.
					for(DeviceInfo tmp : mTempsFromServer)
					{
						if(!mListAdapter.checkIsExists(tmp.getmMacAddress())){
							mListAdapter.addDevice(tmp);
						}
					}
					mListAdapter.notifyDataSetChanged();
				}
				
				ALog.i(TAG,"get count:"+mListAdapter.getCount());
				if(mListAdapter.getCount() == 0)
				{
					// With no rows, the buy prompt waits for the server reply, unless no account
					// is logged in.
					if(serverReturned || CloudCommunicateManager.getInstance().currentLoginAccount() == null)
						prepareBuyTemp();
				}
			}
		});

		ArrayList<DeviceInfo> tempList = new ArrayList<DeviceInfo>();
		for (DeviceInfo deviceInfo : deviceList) {
			if (deviceInfo.isConnecting())
				tempList.add(deviceInfo);
		}

		if (tempList.size() > 0) {

		}

	}

}
