/*
 * Shows the Bluetooth lamps in a list and lets the user connect, switch, rename, delete and scan
 * for them. Each onResume registers this activity as lamp-list, lamp-status, action-result and
 * scan listener, then calls requestLampModuleRight. onRequestModuleSuccess then asks the list
 * builder for lamps, and onBluetoothLampGet fills the adapter's map and swaps the waiting bar for
 * the list. Status callbacks edit the LampDevice in that map by MAC and redraw rows. Row clicks,
 * the switch button and the context menu send commands through BluetoothLampActionHandler, and
 * onStop releases the module right and clears all four listeners.
 */
package com.galnovan.boxassistant.security.bledevice.bluetoothlamp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.view.TitleBarLayout;
import com.galnovan.boxassistant.security.bledevice.HomeSafetyCommandHandler;

import java.util.Map;

@SuppressLint("NewApi")
public class BlueLightMainActivity extends Activity implements BluetoothLampListBuilder.BluetoothLampGetListener, BluetoothLampActionHandler.LampStatusChangedCallback, BluetoothLampActionHandler.LampActionResultCallback, HomeSafetyCommandHandler.HomeSafetyScanListener {
	private ListView mDeviceListView;
	private BluetoothLampListBuilder mLampListBuilder;
	private BluetoothLampActionHandler mLampActionHandler;
	private LayoutInflater mLayoutInflater;
	private TitleBarLayout mTitleBarLayout;
	private TextView mTvStartScan;
	private ProgressBar mWaitingBar;
	/**
	 * True while an LE scan is taken to be running. It is set by the scan button and by the scan
	 * start/stop callbacks, and read by onResume to restart a scan and by onStop to stop one.
	 */
	private boolean isScanning;

	@SuppressLint("HandlerLeak")
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluelight_main);
		mLampListBuilder = new BluetoothLampListBuilder();
		mLampActionHandler = new BluetoothLampActionHandler();
		mDeviceListView = (ListView) findViewById(R.id.lv_devicelist_view);
		mTitleBarLayout = (TitleBarLayout) findViewById(R.id.bluelight_title_bar);
		mTvStartScan = (TextView) findViewById(R.id.tv_start_scan);
		mWaitingBar = (ProgressBar) findViewById(R.id.waiting_bar);

		mTitleBarLayout.setImageResource(R.drawable.back_btn_selector);
		mTitleBarLayout.setTitle(R.string.bluetooth_lamp);
		mTitleBarLayout.setOnTitleClickListener(backBtnClickListener);

		mTvStartScan.setOnClickListener(startScanClickListener);

		mLayoutInflater = getLayoutInflater();
		mLampDeviceAdapter = new LampDeviceAdapter();
		mDeviceListView.setAdapter(mLampDeviceAdapter);
		handler=new Handler() {
			@Override
			public void handleMessage(Message msg) {

			}
		};

	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Ids 1 (rename) and 2 (delete) are matched in onContextItemSelected. The row view is
		// stored as the action view so that handler can read the row's LampItemHolder tag.
		MenuItem itemEdit = menu.add(Menu.NONE, 1, Menu.NONE, "重命名");
		itemEdit.setActionView(v);

		MenuItem itemDel = menu.add(Menu.NONE, 2, Menu.NONE, "删除");
		itemDel.setActionView(v);
	}

	private void showNameInputDialog(final View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final View view = getLayoutInflater().inflate(R.layout.bluetooth_light_input_name,null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int which) {
				final EditText edittext=(EditText) view.findViewById(R.id.et_name_input);
				final Editable text =edittext.getText();
				final String input=text.toString();
				LampItemHolder tag = (LampItemHolder) v.getTag();
				if (tag != null) {
					tag.mDeviceName.setText(input);
				}
				// The new name is set on the LampDevice as well as the row label, then handed to
				// NameMappingUtil.saveLampName.
				tag.mLampDevice.setName(input);
				NameMappingUtil.saveLampName(tag.mLampDevice);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.setTitle("请输入名称");
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			showNameInputDialog(item.getActionView());
			return true;
			}else if (item.getItemId() == 2) {
			LampItemHolder tag = (LampItemHolder) item.getActionView().getTag();
			if (tag != null) {
				// Delete shows the global waiting bar, which is hidden again only when
				// onBluetoothLampGet delivers a list.
				mWaitingBar.setVisibility(View.VISIBLE);
				mLampActionHandler.deleteLamp(tag.mLampDevice);
			}
		}
		return super.onContextItemSelected(item);
	}
	@Override
	public void onStop() {
		super.onStop();
		// Clears every callback set in onResume and stops a running scan. isScanning is not reset
		// here, so onResume restarts a scan that was running when the activity stopped.
		mLampActionHandler.releaseLampModuleRight();
		mLampListBuilder.setLampGetListener(null);
		mLampActionHandler.setLampStatusChangedCallback(null);
		mLampActionHandler.setLampActionResultCallback(null);
		HomeSafetyCommandHandler.getInstance().removeScanListener(this);
		if (isScanning) {
			HomeSafetyCommandHandler.getInstance().stopLeScan();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Callbacks are set before requestLampModuleRight so that onRequestModuleSuccess and the
		// following list reach this activity. The list stays hidden behind the waiting bar until
		// onBluetoothLampGet runs.
		mLampListBuilder.setLampGetListener(this);

		mLampActionHandler.setLampStatusChangedCallback(this);
		mLampActionHandler.setLampActionResultCallback(this);

		HomeSafetyCommandHandler.getInstance().registerScanListener(this);
		if (isScanning) {
			HomeSafetyCommandHandler.getInstance().startLeScan();
		}

		mWaitingBar.setVisibility(View.VISIBLE);
		mDeviceListView.setVisibility(View.GONE);
		mLampActionHandler.requestLampModuleRight();
	}
	private View.OnClickListener startScanClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles the scan and its label here; onLeScanStart and onLeScanStop make the same
			// label change only when the flag disagrees.
			if (!isScanning) {
				HomeSafetyCommandHandler.getInstance().startLeScan();
				mTvStartScan.setText("正在搜索设备... (点击取消)");
				isScanning = true;
			} else {
				HomeSafetyCommandHandler.getInstance().stopLeScan();
				mTvStartScan.setText("搜索设备");
				isScanning = false;
			}
		}
	};
	private TitleBarLayout.OnTitleClickListener backBtnClickListener = new TitleBarLayout.OnTitleClickListener() {

		@Override
		public void onItemClick(View v) {
			// Any title bar click other than on the title view closes the activity.
			if (v.getId() != R.id.title) {
				BlueLightMainActivity.this.finish();
			}
		}
	};

	@Override
	public void onBluetoothLampGet(final Map<String, LampDevice> lamps) {
		// The map and views are updated on the UI thread whichever thread delivers the list. The
		// map is cleared and refilled, replacing any earlier set.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mLampDeviceAdapter.lampDevices.clear();
				mLampDeviceAdapter.lampDevices.putAll(lamps);
				mDeviceListView.setVisibility(View.VISIBLE);
				mWaitingBar.setVisibility(View.GONE);
				mLampDeviceAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onLampStatusChanged(final String status, final String mac) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Looks the lamp up by MAC, and an unknown MAC is ignored. Disconnect clears both
				// flags, connect sets both, and any other status marks the lamp connected, with
				// turn_on/turn_off setting the on flag. For example, an unrecognized status
				// changes connected but triggers no redraw.
				LampDevice lampDevice = mLampDeviceAdapter.lampDevices.get(mac);
				if (lampDevice != null) {
					if ("lamp_status_disconnect".equals(status)) {
						lampDevice.setConnected(false);
						lampDevice.setOn(false);
						mLampDeviceAdapter.notifyDataSetChanged();
					} else if ("lamp_status_connect".equals(status)) {
						lampDevice.setConnected(true);
						lampDevice.setOn(true);
						mLampDeviceAdapter.notifyDataSetChanged();
					} else {
						lampDevice.setConnected(true);
						if ("lamp_status_turn_on".equals(status)){
							lampDevice.setOn(true);
							mLampDeviceAdapter.notifyDataSetChanged();
						}else if("lamp_status_turn_off".equals(status)){
							lampDevice.setOn(false);
							mLampDeviceAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}

	@Override
	public void onRequestModuleSuccess() {
		// Second step of the start-up chain: once the module request succeeds, the lamp list is
		// requested.
		mLampListBuilder.tryGetBluetootLampList();
	}

	@Override
	public void onActionResultFail(String result, String extraData) {
	}

	@Override
	public void onLeScanStart() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The guard brings the label in line when a scan is started elsewhere, without
				// redoing it for a scan this activity started.
				if (!isScanning) {
					mTvStartScan.setText("正在搜索设备... (点击取消)");
					isScanning = true;
				}
			}
		});
	}

	@Override
	public void onLeScanStop() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isScanning) {
					mTvStartScan.setText("搜索设备");
					isScanning = false;
				}
			}
		});

	}


	private class LampDeviceAdapter extends BaseAdapter {

		/**
		 * Keyed by MAC, as onLampStatusChanged looks lamps up that way. Rows are read by position
		 * with valueAt, so they follow ArrayMap's key-hash order, not the order the list was
		 * delivered in.
		 */
		ArrayMap<String, LampDevice> lampDevices = new ArrayMap<String, LampDevice>();

		@Override
		public int getCount() {
			return lampDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The holder, listeners and context menu registration are set up once per inflated
				// row. Recycled rows keep them and only rebind the data below.
				convertView = mLayoutInflater.inflate(R.layout.bluelight_light_item, null);

				LampItemHolder holder = new LampItemHolder();
				convertView.setTag(holder);
				holder.mDeviceName = (TextView) convertView.findViewById(R.id.tv_light_name);
				holder.mLightImage = (ImageView) convertView.findViewById(R.id.iv_light_image);
				holder.mSwitchButton = (ImageButton) convertView.findViewById(R.id.bt_light_switch);
				holder.mWaiting = (ProgressBar) convertView.findViewById(R.id.bt_action_waiting);
				holder.mLampStatus = (TextView) convertView.findViewById(R.id.tv_light_status);

				holder.mSwitchButton.setOnClickListener(onSwitchClickListener);
				holder.mSwitchButton.setTag(holder);

				convertView.setOnClickListener(lampItemClick);

				registerForContextMenu(convertView);
			}

			final LampItemHolder tag = (LampItemHolder) convertView.getTag();
			tag.mLampDevice = lampDevices.valueAt(position);
			// Every bind hides the spinner, so the notifyDataSetChanged after a status callback
			// ends the waiting state that a switch click started.
			tag.mWaiting.setVisibility(View.GONE);
			tag.mDeviceName.setText(NameMappingUtil.mapLampName(tag.mLampDevice));
			// Only connected lamps show the switch.
			if (tag.mLampDevice.isConnected()) {
				tag.mSwitchButton.setVisibility(View.VISIBLE);
				tag.mLampStatus.setVisibility(View.GONE);
				convertView.setBackgroundResource(R.drawable.bluetooth_light_item_connected_status_background);
				if (!tag.mLampDevice.isOn()) {
					tag.mSwitchButton.setImageResource(R.drawable.bluelight_bt_mainoff);
					tag.mLightImage.setImageResource(R.drawable.bluelight_lightoff);
				} else {
					tag.mSwitchButton.setImageResource(R.drawable.bluelight_bt_mainon);
					tag.mLightImage.setImageResource(R.drawable.bluelight_lighton);
				}

			} else {
				// Disconnected rows reset the status text, overwriting the connecting note a row
				// click set.
				tag.mSwitchButton.setVisibility(View.GONE);
				convertView.setBackgroundResource(R.drawable.bluetooth_light_item_disconnect_status_background);
				tag.mLampStatus.setText("(未连接)");
				tag.mLampStatus.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	private LampDeviceAdapter mLampDeviceAdapter;
	private View.OnClickListener lampItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LampItemHolder tag = (LampItemHolder) v.getTag();
			if (tag != null && tag.mLampDevice != null) {
				// Only a disconnected lamp reacts to a row click: it shows a connecting note and
				// asks the handler to connect.
				if (!tag.mLampDevice.isConnected()) {
					tag.mLampStatus.setText("(正在连接...)");
					mLampActionHandler.connectLamp(tag.mLampDevice);
				}
			}
		}
	};
	private View.OnClickListener onSwitchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			LampItemHolder tag = (LampItemHolder) view.getTag();
			if (tag != null && tag.mLampDevice != null) {
				// The switch is swapped for a spinner and the opposite command is sent. The row
				// shows its button again only when a redraw rebinds it.
				if (tag.mLampDevice.isOn()) {
					tag.mWaiting.setVisibility(View.VISIBLE);
					tag.mSwitchButton.setVisibility(View.GONE);
					mLampActionHandler.turnOffLamp(tag.mLampDevice);
				} else {
					tag.mWaiting.setVisibility(View.VISIBLE);
					tag.mSwitchButton.setVisibility(View.GONE);
					mLampActionHandler.turnOnLamp(tag.mLampDevice);
				}
			}

		}
	};

	/**
	 * Shared by the row view's tag and the switch button's tag. mLampDevice is reassigned on every
	 * bind, so it refers to the lamp at the row's current position.
	 */
	private class LampItemHolder {
		ImageView mLightImage;
		TextView mDeviceName;
		ImageButton mSwitchButton;
		ProgressBar mWaiting;
		TextView mLampStatus;
		LampDevice mLampDevice;
	}

}
