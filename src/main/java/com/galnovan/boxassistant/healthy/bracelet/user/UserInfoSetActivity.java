/*
 * Shows the bracelet user's five values as list rows and edits them in dialogs. The rows are built
 * once from TITLES, filled from the UserInfo that StepsDataCollection returns, and refilled after
 * each change. A number row goes through editNumber and the gender row through editGender. Both
 * end in saveAndSend, which stores the data and sends it through the BLEServer bound in onCreate.
 * Until the service connects, edits are saved but not sent.
 */
package com.galnovan.boxassistant.healthy.bracelet.user;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bracelet.ble.BLEServer;
import com.galnovan.boxassistant.healthy.bracelet.ble.StepsDataCollection;
import com.galnovan.boxassistant.healthy.bracelet.module.AttributeInfo;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.boxassistant.utils.WindowUtils;

import java.util.ArrayList;

/**
 * Edits the wearer's height, weight, stride, age and gender. Each change is kept in the userinfo
 * table and sent to a connected bracelet as personal info (command 0x83).
 */
public class UserInfoSetActivity extends RootActivity {

	/**
	 * These indexes are both list positions and indexes into TITLES, UNITS and RANGES. Gender
	 * comes last because UNITS and RANGES have only four entries.
	 */
	private static final int ITEM_HEIGHT = 0;
	private static final int ITEM_WEIGHT = 1;
	private static final int ITEM_STRIDE = 2;
	private static final int ITEM_AGE = 3;
	private static final int ITEM_GENDER = 4;
	/** Title, unit, lowest and highest value of the number rows. */
	private static final String[] TITLES = { "身高", "体重", "步幅", "年龄", "性别" };
	private static final String[] UNITS = { "厘米", "公斤", "厘米", "岁" };
	/**
	 * The bounds are inclusive. For example, a height of 100 or 250 is accepted and 99 is
	 * rejected.
	 */
	private static final int[][] RANGES = { { 100, 250 }, { 20, 250 }, { 30, 150 }, { 1, 120 } };

	private UserInfo mUserInfo;
	private ArrayList<AttributeInfo> mItems = new ArrayList<AttributeInfo>();
	private AttributeInfoAdapter mAdapter;
	/**
	 * This is null until onServiceConnected runs and again after a disconnect, so saveAndSend
	 * checks it before use.
	 */
	private BLEServer mService;

	private final ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((BLEServer.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bracelet_userinfo_set_layout);
		WindowUtils.setImmserseHead(this);
		findViewById(R.id.userinfo_set_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mUserInfo = StepsDataCollection.getInstance().getUserInfo();
		// Rows are added in TITLES order, so a clicked position equals the item constant.
		for (String title : TITLES) {
			AttributeInfo item = new AttributeInfo();
			item.sTitle = title;
			item.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_EDIT;
			mItems.add(item);
		}
		// Values are filled in before the adapter exists, so the first draw already shows them.
		refreshItems();
		mAdapter = new AttributeInfoAdapter(this, mItems);
		ListView list = (ListView) findViewById(R.id.userinfo_set_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == ITEM_GENDER) {
					editGender();
				} else {
					editNumber(position);
				}
			}
		});
		// Binding finishes asynchronously, and BIND_AUTO_CREATE starts the service if it is not
		// running.
		bindService(new Intent(this, BLEServer.class), mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(mServiceConn);
		super.onDestroy();
	}

	private int getAge() {
		try {
			// Catching RuntimeException covers a null birthday, one shorter than four characters
			// and a non-numeric year, and each gives 0. For "1980-9-9" the age is the current year
			// minus 1980.
			return Utils.getCurYear() - Integer.parseInt(mUserInfo.birthday.substring(0, 4));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private int getValue(int item) {
		switch (item) {
		case ITEM_HEIGHT:
			return mUserInfo.height;
		case ITEM_WEIGHT:
			return mUserInfo.weight;
		case ITEM_STRIDE:
			return mUserInfo.stride;
		default:
			// Age is the only item that reaches this branch, because gender never calls getValue.
			return getAge();
		}
	}

	private void setValue(int item, int value) {
		switch (item) {
		case ITEM_HEIGHT:
			mUserInfo.height = value;
			break;
		case ITEM_WEIGHT:
			mUserInfo.weight = value;
			break;
		case ITEM_STRIDE:
			mUserInfo.stride = value;
			break;
		default:
			// The age moves the birth year and keeps month and day ("1980-9-9").
			String birthday = mUserInfo.birthday == null ? "" : mUserInfo.birthday;
			// A dash at index 0, or no dash at all, drops the old rest. For example, an empty
			// birthday with age 30 becomes (current year − 30) + "-1-1".
			int dash = birthday.indexOf('-');
			mUserInfo.birthday = (Utils.getCurYear() - value) + (dash > 0 ? birthday.substring(dash) : "-1-1");
			break;
		}
	}

	private void refreshItems() {
		for (int i = 0; i < UNITS.length; i++) {
			// A height of 170 shows as "170厘米".
			mItems.get(i).sValue = getValue(i) + UNITS[i];
		}
		// Only gender 1 shows 男, and every other value shows 女.
		mItems.get(ITEM_GENDER).sValue = mUserInfo.gender == 1 ? "男" : "女";
	}

	private void editNumber(final int item) {
		final EditText edit = new EditText(this);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setText(String.valueOf(getValue(item)));
		edit.setSelection(edit.getText().length());
		new AlertDialog.Builder(this).setTitle(TITLES[item] + "(" + UNITS[item] + ")").setView(edit)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int value;
						try {
							// Empty text fails to parse and becomes -1, which is below every lower
							// bound, so it gets the range message instead of being saved.
							value = Integer.parseInt(edit.getText().toString().trim());
						} catch (NumberFormatException e) {
							value = -1;
						}
						if (value < RANGES[item][0] || value > RANGES[item][1]) {
							showInfo(TITLES[item] + "范围: " + RANGES[item][0] + "-" + RANGES[item][1]);
							return;
						}
						setValue(item, value);
						saveAndSend();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void editGender() {
		// Gender 1 maps to choice 0 (男) and anything else to choice 1, and the click handler
		// reverses the same mapping.
		new AlertDialog.Builder(this).setTitle(TITLES[ITEM_GENDER])
				.setSingleChoiceItems(new String[] { "男", "女" }, mUserInfo.gender == 1 ? 0 : 1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mUserInfo.gender = (byte) (which == 0 ? 1 : 0);
								dialog.dismiss();
								saveAndSend();
							}
						}).show();
	}

	private void saveAndSend() {
		// The rows are refreshed and saved whether or not the bracelet gets the data. Because of
		// short-circuiting, setPersonalInfo is called only when the service is bound and
		// connected, and a false result shows the saved-only message.
		refreshItems();
		mAdapter.notifyDataSetChanged();
		StepsDataCollection.getInstance().saveUserInfoData();
		if (mService != null && mService.getBleCallback().getBConnected()
				&& mService.getBleCallback().setPersonalInfo(mUserInfo)) {
			showInfo("已同步到手环");
		} else {
			showInfo("已保存,手环连接后再同步");
		}
	}

	private void showInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
}
