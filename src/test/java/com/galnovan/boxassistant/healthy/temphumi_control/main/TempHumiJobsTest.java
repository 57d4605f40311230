package com.galnovan.boxassistant.healthy.temphumi_control.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.TempSensorsBase;
import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDeviceAIR;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETGroup;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETPage;
import com.galnovan.boxassistant.healthy.tempcontrol.info.DeviceInfo;
import com.galnovan.boxassistant.healthy.tempcontrol.main.AdapterBrandList;
import com.galnovan.boxassistant.healthy.tempcontrol.p2pdataway.BluetoothTempListBuilder;
import com.galnovan.boxassistant.mainmenu.Screens;
import com.galnovan.boxassistant.security.bledevice.bluetoothlamp.BluetoothLampActionHandler;
import com.galnovan.boxassistant.utils.BitmapTools;

import et.song.device.FastItem;
import et.song.remote.instance.AIR;
import et.song.tool.ETTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudAccounts;

/** Temperature sensors and the AC IR remote against the stand-in box (home_safty) and cloud (tctb). */
@RunWith(RobolectricTestRunner.class)
public class TempHumiJobsTest extends TempSensorsBase {
	/**
	 * Kept so the lost-connection test can pause, stop and destroy the activity.
	 */
	private ActivityController<TempHumiControlManagerActivity> controller;
	private TempHumiControlManagerActivity activity;

	private void start() {
		controller = Robolectric.buildActivity(TempHumiControlManagerActivity.class).setup();
		activity = controller.get();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.temp_devices_list);
	}

	/** The texts of a row of the sensor list, joined by '|'. */
	private String row(int i) {
		// A null convertView builds a fresh row from current adapter data, so a row can be read
		// even when it is not on screen.
		View v = list().getAdapter().getView(i, null, list());
		StringBuilder sb = new StringBuilder();
		// Order is name, address, reading, battery. Each text gets a trailing '|', so a full row
		// string ends in '|'.
		for (int id : new int[] {R.id.temp_device_name, R.id.temp_device_mac, R.id.temp_humi_value, R.id.temp_device_battery}) {
			sb.append(((TextView) v.findViewById(id)).getText()).append('|');
		}
		return sb.toString();
	}

	private void waitRows(final int n) throws Exception {
		waitFor(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return list().getAdapter().getCount() == n;
			}
		});
	}

	private void waitToast(final String text) throws Exception {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private List<String> cloudStamps() {
		List<String> out = new ArrayList<String>();
		for (CloudAccounts.Eqpt e : cloud.devices()) {
			out.add(e.stamp + "=" + e.name);
		}
		return out;
	}

	private void touch(View v, int action, float x, float y) {
		// Down, move and up each get a single timestamp for both their down time and event time.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Swipes a row open and taps its menu item (0 rename, 1 delete). */
	private void swipeMenu(int position, int index) {
		ListView l = list();
		View r = l.getChildAt(position);
		// item is one menu entry's width, 80 dp in pixels. x starts 5 px inside the right edge, on
		// the row's vertical middle.
		float y = r.getTop() + r.getHeight() / 2f, x = l.getWidth() - 5, item = BitmapTools.dip2px(activity, 80f);
		touch(l, MotionEvent.ACTION_DOWN, x, y);
		// Dragging left three entry widths opens the row's menu.
		touch(l, MotionEvent.ACTION_MOVE, x - 3 * item, y);
		touch(l, MotionEvent.ACTION_UP, x - 3 * item, y);
		// The menu's two entries fill the last 2 × item pixels. For a 480 px list with item 80:
		// index 0 taps 480 − 160 + 0 + 40 = 360, the middle of rename, and index 1 taps 440, the
		// middle of delete.
		float tap = l.getWidth() - 2 * item + index * item + item / 2;
		touch(l, MotionEvent.ACTION_DOWN, tap, y);
		touch(l, MotionEvent.ACTION_UP, tap, y);
		idle();
	}

	@Test
	public void sensorListMergesBoxAndCloudAndFollowsPushes() throws Exception {
		sensors.add(MAC1, "Bedroom", true);
		// Known to the box but disconnected, so it lists as offline.
		sensors.add(MAC3, "Hall", true).connected = false;
		cloudAdd(MAC1, "Bedroom");
		// Only in the cloud, so the merged list still shows it, offline.
		cloudAdd(MAC2, "Study");
		cloudAdd(MAC3, "Hall");
		start();
		waitRows(3);
		waitFor("battery level", new Callable<Boolean>() {
			public Boolean call() {
				return row(0).contains("80%");
			}
		});
		// A pushed reading must reach the row that is already shown.
		sensors.reading(MAC1, 26.5, 40);
		waitFor("reading", new Callable<Boolean>() {
			public Boolean call() {
				return row(0).contains("26.5℃ 40%");
			}
		});
		// The online sensor comes first. The two offline ones follow: the one the box knows, then
		// the cloud-only one.
		assertEquals("Bedroom (在线)|" + MAC1 + "|26.5℃ 40%|电池电量：80%|", row(0));
		assertTrue(row(1), row(1).startsWith("Hall (不在线)|" + MAC3));
		assertTrue(row(2), row(2).startsWith("Study (不在线)|" + MAC2));
	}

	private ListView scanList() {
		return (ListView) activity.findViewById(R.id.list_p2p);
	}

	/** Opens the scan page and connects the sensor it found at that row. */
	private void scanAndConnect(final int n, int position) throws Exception {
		click(activity.findViewById(R.id.temp_humi_manager_scan));
		waitFor("found sensors", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter can be null until scanning sets it up, so it is checked first.
				return scanList().getAdapter() != null && scanList().getAdapter().getCount() == n;
			}
		});
		// Clicks with a built row view for the chosen position.
		scanList().performItemClick(scanList().getAdapter().getView(position, null, scanList()), position, position);
		idle();
	}

	@Test
	public void addSensorScansConnectsAndRegistersInCloud() throws Exception {
		sensors.add(MAC2, "Kitchen", false);
		start();
		scanAndConnect(1, 0);
		// The success toast comes after the cloud accepts the new sensor.
		waitToast("添加设备成功！");
		assertTrue(sensors.sensors.get(MAC2).linked);
		// Exactly one cloud entry, named after the sensor.
		assertEquals("[tctb-AABBCC000002=Kitchen]", cloudStamps().toString());
	}

	@Test
	public void renameAndDeleteFromTheSwipeMenu() throws Exception {
		sensors.add(MAC1, "Bedroom", true);
		cloudAdd(MAC1, "Bedroom");
		start();
		waitRows(1);
		// Index 0 is rename. The dialog's input takes the new name.
		swipeMenu(0, 0);
		((TextView) dialog().findViewById(R.id.et_name_input)).setText("Study");
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitToast("操作成功！");
		// The cloud entry keeps its stamp and takes the new name.
		assertEquals("[tctb-AABBCC000001=Study]", cloudStamps().toString());
		assertTrue(row(0).startsWith("Study (在线)"));
		swipeMenu(0, 1);
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitToast("移除设备成功！");
		assertEquals(0, list().getAdapter().getCount());
		assertTrue(cloudStamps().isEmpty());
		// Delete empties the list and the cloud and unlinks the sensor at the box.
		assertFalse(sensors.sensors.get(MAC1).linked);
	}

	/** Taps a row of the sensor list (a paired AC opens its remote, else matching starts). */
	private void openRow(int i) {
		list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
		idle();
	}

	private Object page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.temp_fragment_container);
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.temp_control_title)).getText().toString();
	}

	private static String code(AIR air, int row, int col, int key) throws Exception {
		// A fresh AIR gives a key's code from the starting state. Callers pass an advanced one
		// when the state must match.
		return MAC1 + " " + ETTool.BytesToHexString(air.Search(row, col, key));
	}

	private void waitSent(final int n) throws Exception {
		waitFor(n + " IR keys", new Callable<Boolean>() {
			public Boolean call() {
				return sensors.irSent.size() >= n;
			}
		});
	}

	/** Opens a way of matching (0 brand list, 1 learning): the brand list. */
	private AdapterBrandList brands(int way) throws Exception {
		// Row 0's sensor has no paired AC, so tapping it starts matching.
		openRow(0);
		((GridView) activity.findViewById(R.id.et_grid)).performItemClick(null, way, way);
		idle();
		final ListView brands = (ListView) activity.findViewById(android.R.id.list);
		waitFor("brands", new Callable<Boolean>() {
			public Boolean call() {
				// All 20 brands must be loaded before a caller searches them.
				return brands.getAdapter() != null && brands.getAdapter().getCount() == 20;
			}
		});
		return (AdapterBrandList) brands.getAdapter();
	}

	private void pickBrand(int way, String brand) throws Exception {
		AdapterBrandList a = brands(way);
		// Clicks the row whose brand text matches. A brand not in the list clicks nothing.
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i).getBrand().equals(brand)) {
				((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, i, i);
			}
		}
		idle();
	}

	@Test
	public void acRemoteKeysSendTheCodeOfTheNewStateAndTheAckIsShown() throws Exception {
		sensors.add(MAC1, "Bedroom", true);
		start();
		// The 3 and 2 passed here are the row and column the expected codes use below.
		activity.addDevice(0, 3, 2, "格力 (KFR-35)", MAC1, new AIR());
		idle();
		waitRows(1);
		openRow(0);
		// Power, mode, temperature up and low wind, in that order; each sends one key.
		click(((ViewGroup) activity.findViewById(R.id.air_power_switch)).getChildAt(0));
		click(activity.findViewById(R.id.air_mode_img));
		click(activity.findViewById(R.id.air_remote_add));
		click(activity.findViewById(R.id.air_wind_small_img));
		waitSent(4);
		AIR ref = new AIR();
		List<String> expected = new ArrayList<String>();
		// Codes from one AIR in click order, so each follows the state left by the key before it.
		for (int key : new int[] {0xC001, 0xC003, 0xC00B, 0xC005}) {
			expected.add(code(ref, 3, 2, key));
		}
		assertEquals(expected, sensors.irSent);
		waitToast(activity.getString(R.string.send_command_success));
		// One temperature-up from the starting state shows 26.
		assertEquals("26", ((TextView) activity.findViewById(R.id.air_remote_value)).getText().toString());
		ETPage.getInstance(activity).Load(ETDB.getInstance(activity));
		ETDeviceAIR saved = (ETDeviceAIR) ((ETGroup) ETPage.getInstance(activity).GetItem(0)).GetItem(0);
		// Power, mode, temperature and wind rate were saved to the database.
		assertEquals("1 2 26 2", saved.GetPower() + " " + saved.GetMode() + " " + saved.GetTemp() + " " + saved.GetWindRate());
	}

	@Test
	public void matchByBrandListAndOneKeyTestThenTheAcOpens() throws Exception {
		sensors.add(MAC1, "Bedroom", true);
		start();
		waitRows(1);
		pickBrand(0, "格力");
		assertTrue(page() instanceof FragmentTempAirRemoteMatchOneFirst);
		click(activity.findViewById(R.id.text_test));
		// Brand 格力 has three code sets. The test key starts at the first and sends its power code.
		assertEquals("格力(1/3)", title());
		// Down moves to set 2 and sends its code, giving the second irSent entry.
		clickInDialog(R.id.text_down);
		assertEquals("格力(2/3)", title());
		clickInDialog(R.id.text_yes);
		// the confirm dialog's Yes, tapped where the dialog shows it
		Screens.tap(dialog().findViewById(R.id.text_four_yes));
		waitRows(1);
		// Set 1 is column 0 and set 2 is column 1 of row 0. Yes plus the confirm kept set 2.
		assertEquals(Arrays.asList(code(new AIR(), 0, 0, 0xC001), code(new AIR(), 0, 1, 0xC001)), sensors.irSent);
		openRow(0);
		assertTrue(page() instanceof FragmentTempAirRemote);
		click(((ViewGroup) activity.findViewById(R.id.air_power_switch)).getChildAt(0));
		waitSent(3);
		AIR ref = new AIR();
		// Advances ref by one power key. The expected third code is then a second power press in
		// set 2, matching a remote that goes on from the state the match test left.
		ref.Search(0, 1, 0xC001);
		assertEquals(code(ref, 0, 1, 0xC001), sensors.irSent.get(2));
	}

	/** Picks 长虹 for matching by learning and taps its test: the sensor's learn window opens. */
	private void startLearning() throws Exception {
		pickBrand(1, "长虹");
		click(activity.findViewById(R.id.text_test));
		waitFor("learn window", new Callable<Boolean>() {
			public Boolean call() {
				return sensors.sensors.get(MAC1).learning();
			}
		});
	}

	@Test
	public void matchByLearningAKeyOfTheOriginalRemote() throws Exception {
		sensors.add(MAC1, "Bedroom", true);
		start();
		waitRows(1);
		startLearning();
		sensors.pressRemote(MAC1, new AIR().Search(3, 5, 0xC001));
		final ListView codes = (ListView) activity.findViewById(android.R.id.list);
		waitFor("scored code sets", new Callable<Boolean>() {
			public Boolean call() {
				return codes.getAdapter() != null && codes.getAdapter().getCount() > 0;
			}
		});
		// Seven code sets are offered, and the one whose column matches the heard code ranks
		// first.
		assertEquals(7, codes.getAdapter().getCount());
		assertEquals(5, ((FastItem) codes.getAdapter().getItem(0)).col);
		codes.performItemClick(null, 0, 0);
		idle();
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		clickInDialog(R.id.text_four_yes);
		waitRows(1);
		// The first entry is sent when the learn window opens. The second is the chosen set's code
		// sent during confirmation.
		assertEquals(Arrays.asList(MAC1 + " 301040", code(new AIR(), 3, 5, 0xC001)), sensors.irSent);
		openRow(0);
		assertTrue(page() instanceof FragmentTempAirRemote);
	}

	@Test
	public void theTempRightAndLinkedListRepliesReachTheTempParsers() throws Exception {
		// the lamp handler takes request_home_safety_module_result too; the temp request takes it back
		new BluetoothLampActionHandler();
		sensors.add(MAC1, "Bedroom", true);
		start();
		waitRows(1);
		waitFor("battery level", new Callable<Boolean>() {
			public Boolean call() {
				return row(0).contains("电池电量：80%");
			}
		});
		final DeviceInfo info = DeviceInfo.getInstance();
		// Points the shared DeviceInfo singleton at this sensor before the linked-list request.
		info.setmMacAddress(MAC1);
		BluetoothTempListBuilder.getInstance().getTempConnectList();
		waitFor("linked list under its own name", new Callable<Boolean>() {
			public Boolean call() {
				// The serial can only arrive through the temp parser, so a set field shows the
				// reply was not taken by the lamp handler.
				return "SNAABBCC000001".equals(info.getmSerialNumber());
			}
		});
	}

	@Test
	public void connectFailureAndCloudRefusalAreShown() throws Exception {
		sensors.add(MAC2, "Kitchen", false);
		cloud.addAccount("jerry", "secret99", "13900000000");
		// The sensor is already bound in the cloud to another account, which the refusal toast
		// names.
		cloudAdd("jerry", MAC2, "Kitchen");
		start();
		click(activity.findViewById(R.id.temp_humi_manager_scan));
		waitFor("found sensor", new Callable<Boolean>() {
			public Boolean call() {
				return scanList().getAdapter() != null && scanList().getAdapter().getCount() == 1;
			}
		});
		// Out of range, so the connect fails and the failure dialog shows.
		sensors.sensors.get(MAC2).inRange = false;
		scanList().performItemClick(scanList().getAdapter().getView(0, null, scanList()), 0, 0);
		waitFor("failure dialog", new Callable<Boolean>() {
			public Boolean call() {
				return dialog() != null && "连接失败".equals(shadowOf(dialog()).getTitle().toString());
			}
		});
		sensors.sensors.get(MAC2).inRange = true;
		scanList().performItemClick(scanList().getAdapter().getView(0, null, scanList()), 0, 0);
		waitToast("添加设备失败，设备已被绑定到jerry");
		// The cloud list is unchanged: still the entry for the other account.
		assertEquals("[tctb-AABBCC000002=Kitchen]", cloudStamps().toString());
		// a request that can't reach the cloud reports its failure too
		standIns.cloud.stop();
		DeviceInfo kitchen = new DeviceInfo();
		kitchen.setmMacAddress(MAC2);
		TempSyncManager.getInstance(activity).reNameTemp(kitchen, "Study");
		waitToast("操作失败，请确定您当前已经登录账号");
	}

	@Test
	public void aLearningCutShortByALostConnectionShowsNothingLater() throws Exception {
		sensors.add(MAC1, "Bedroom", true);
		start();
		waitRows(1);
		startLearning();
		// The learn dialog, remembered so any later dialog would be noticed.
		Dialog shown = ShadowDialog.getLatestDialog();
		activity.connectedFailed(null, 0);
		// Runs the lifecycle to destroy while the sensor's learn window is still open.
		controller.pause().stop().destroy();
		// the window closes with no key heard, and the sensor answers "timed out"
		waitFor("learn window closed", new Callable<Boolean>() {
			public Boolean call() {
				return !sensors.sensors.get(MAC1).learning();
			}
		});
		// Gives the sensor's timeout answer time to arrive and its callbacks time to run. Only
		// then is it known that nothing new was shown.
		Thread.sleep(500);
		idle();
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void oneKeyTestStaysWithinTheBrandsCodeSets() throws Exception {
		sensors.add(MAC1, "Bedroom", true);
		start();
		pickBrandDirect();
		click(activity.findViewById(R.id.text_test));
		// Up at set 1 stays at 1 and sends set 1 again.
		clickInDialog(R.id.text_up);
		assertEquals("格力(1/3)", title());
		for (int i = 0; i < 3; i++) {
			clickInDialog(R.id.text_down);
		}
		// Three downs from 1 reach 3 and stay there. That gives sends from columns 0, 0, 1, 2, 2:
		// the test key, up at 1, two moves, then down at 3.
		assertEquals("格力(3/3)", title());
		waitSent(5);
		List<String> expected = new ArrayList<String>();
		for (int col : new int[] {0, 0, 1, 2, 2}) {
			expected.add(code(new AIR(), 0, col, 0xC001));
		}
		assertEquals(expected, sensors.irSent);
	}

	private void pickBrandDirect() {
		// Builds the matching page straight from arguments, skipping the list and its row taps.
		// 0xC000 is the type the page reads under "type".
		FragmentTempAirRemoteMatchOneFirst f = new FragmentTempAirRemoteMatchOneFirst();
		Bundle args = new Bundle();
		args.putInt("type", 0xC000);
		args.putString("name", "格力");
		args.putString("pair_mac", MAC1);
		f.setArguments(args);
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.temp_fragment_container, f).commit();
		idle();
	}

	@Test
	public void brandListIsSortedByPinyinWithItsSideIndex() throws Exception {
		sensors.add(MAC1, "Bedroom", true);
		start();
		waitRows(1);
		AdapterBrandList a = brands(0);
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			order.append(a.getItem(i).getPinyin()).append(' ');
		}
		// Twenty brands in pinyin order. Latin names such as lg and tcl sort among them as
		// written.
		assertEquals("aokesi changhong chunlan dajin dongzhi gelanshi geli haier haixin kelong lg meide rili sanling "
				+ "sanxing songxia tcl xiapu xinke zhigao ", order.toString());
		// Positions 1, 3 and 19 are the first entries of changhong, dajin and zhigao in the order
		// above. -1 comes back for a section with no brand.
		assertEquals("1 3 19 -1", a.getPositionForSection(2) + " " + a.getPositionForSection(3) + " "
				+ a.getPositionForSection(25) + " " + a.getPositionForSection(16));
	}
}
