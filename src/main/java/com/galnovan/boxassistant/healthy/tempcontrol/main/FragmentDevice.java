/*
 * Lists one group's devices from ETPage in the grid, with the add entry shown under a fixed label.
 * Tapping a device opens the remote that FragmentRemote.forType gives, passing the group index and
 * the tapped position; FragmentRemote uses these to find the same device in ETPage. Tapping the
 * add entry runs chooseType, then askName, then addDevice. Each change is written through ETDB,
 * and reload then runs ETPage.Load and rebuilds the grid, so grid positions match the reloaded
 * lists. Back hands control to the activity's exit().
 */
package com.galnovan.boxassistant.healthy.tempcontrol.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDevice;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDeviceAIR;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDeviceCustom;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDeviceIPTV;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDeviceTV;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETGroup;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETPage;

import java.util.ArrayList;

/**
 * The devices of a group (arg "group", or "pos" from the sliding menu). A tap opens a device's
 * remote, or on the last entry adds a device; a long press renames or deletes one.
 */
public class FragmentDevice extends FragmentBack implements AdapterView.OnItemLongClickListener {
	private ActivityMainP2P mActivity;
	/**
	 * This is the group's index in ETPage. The same number goes to the remote as "group" and comes
	 * back from FragmentRemote.Back.
	 */
	private int mGroupIndex;
	private ETGroup mGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (ActivityMainP2P) getActivity();
		Bundle args = getArguments();
		// "group" wins. Without it "pos" is used, and with neither the index is 0.
		mGroupIndex = args == null ? 0 : args.getInt("group", args.getInt("pos"));
		mActivity.ShowBottom();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflateGrid(inflater, container);
		mGrid.setOnItemLongClickListener(this);
		refresh();
		return view;
	}

	private void refresh() {
		mGroup = (ETGroup) ETPage.getInstance(mActivity).GetItem(mGroupIndex);
		// On first run the default group from ETPage.Load has id -1 and no devices. Inster stores
		// it, gives it an id and adds the add entry, so the grid shows one cell.
		if (mGroup.GetCount() == 0) {
			mGroup.Inster(ETDB.getInstance(mActivity));
		}
		mTitle.setText(mGroup.GetName());
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < mGroup.GetCount(); i++) {
			ETDevice device = (ETDevice) mGroup.GetItem(i);
			// Labels are built in group order, so grid cell i is device i; the add entry is last
			// because ETGroup.Load sorts it there.
			names.add(device.GetType() == ETDevice.TYPE_ADD ? getString(R.string.et_add_device) : device.GetName());
		}
		setItems(names);
	}

	private void reload() {
		ETPage.getInstance(mActivity).Load(ETDB.getInstance(mActivity));
		refresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ETDevice device = (ETDevice) mGroup.GetItem(position);
		if (device.GetType() == ETDevice.TYPE_ADD) {
			chooseType();
			return;
		}
		// forType returns null for a type with no remote, and the tap is then ignored.
		Fragment fragment = FragmentRemote.forType(device.GetType());
		if (fragment == null) {
			return;
		}
		Bundle args = new Bundle();
		args.putInt("group", mGroupIndex);
		// The grid position is the device's index in the group, which FragmentRemote.onCreate
		// reads back.
		args.putInt("device", position);
		fragment.setArguments(args);
		mActivity.HideBottom();
		mActivity.HideTempHumi();
		// Replacing the container drops this page; FragmentRemote.Back later builds a new one for
		// the same group.
		mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final ETDevice device = (ETDevice) mGroup.GetItem(position);
		if (device.GetType() == ETDevice.TYPE_ADD) {
			// The add entry has no rename/delete menu, and false reports the long press as not
			// handled.
			return false;
		}
		String[] items = { getString(R.string.et_rename), getString(R.string.et_delete) };
		new AlertDialog.Builder(mActivity).setTitle(device.GetName())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							rename(device);
						} else {
							device.Delete(ETDB.getInstance(mActivity));
							// Reloading shifts the devices after the removed one down by one
							// position.
							reload();
						}
					}
				}).create().show();
		return true;
	}

	private void chooseType() {
		final String[] names = getResources().getStringArray(R.array.et_device_types);
		new AlertDialog.Builder(mActivity).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes et_device_types, so TYPES has to list the types in that array's
				// order.
				askName(FragmentRemote.TYPES[which], names[which]);
			}
		}).create().show();
	}

	/** Name and, for TV, IPTV and AC, the code set number (none: a TV/IPTV whose keys are learned). */
	private void askName(final int type, String typeName) {
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText name = new EditText(mActivity);
		name.setText(typeName);
		layout.addView(name);
		final EditText code = new EditText(mActivity);
		code.setHint(R.string.et_code_hint);
		code.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Only the three types that forType maps to the TV, IPTV and AIR remotes get a code field;
		// addDevice makes every other type a custom device.
		if (type == 8192 || type == 8448 || type == 49152) {
			layout.addView(code);
		}
		new AlertDialog.Builder(mActivity).setTitle(R.string.et_device_name).setView(layout)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String row = code.getText().toString();
						int set;
						try {
							// An empty field gives -1. The field only accepts digits, but a number
							// too large for int, such as 99999999999, throws, and the dialog
							// closes without adding anything.
							set = row.length() == 0 ? -1 : Integer.parseInt(row);
						} catch (NumberFormatException e) {
							return;
						}
						addDevice(type, name.getText().toString(), set);
					}
				}).setNegativeButton(R.string.str_cancel, null).create().show();
	}

	void addDevice(int type, String name, int row) {
		ETDevice device;
		switch (type) {
		case 8192:
			// -1 picks the constructor without a code set; any other number is passed on as the
			// set.
			device = row < 0 ? new ETDeviceTV() : new ETDeviceTV(row);
			break;
		case 8448:
			device = row < 0 ? new ETDeviceIPTV() : new ETDeviceIPTV(row);
			break;
		case 49152:
			// The air conditioner always gets a set: an empty field (-1) becomes 0 through
			// Math.max.
			device = new ETDeviceAIR(Math.max(row, 0), 0);
			break;
		default:
			device = new ETDeviceCustom();
			break;
		}
		device.SetType(type);
		device.SetName(name);
		device.SetRes(0);
		// refresh has already stored the group with Inster, so its id is real here rather than -1.
		device.SetGID(mGroup.GetID());
		device.Inster(ETDB.getInstance(mActivity));
		// After the reload the new device shows up just before the add entry.
		reload();
	}

	private void rename(final ETDevice device) {
		final EditText name = new EditText(mActivity);
		name.setText(device.GetName());
		new AlertDialog.Builder(mActivity).setTitle(R.string.et_rename).setView(name)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						device.SetName(name.getText().toString());
						device.Update(ETDB.getInstance(mActivity));
						// Reloading replaces mGroup with the freshly read group, so the grid shows
						// the new name.
						reload();
					}
				}).setNegativeButton(R.string.str_cancel, null).create().show();
	}

	@Override
	public void Back() {
		mActivity.exit();
	}
}
