package com.galnovan.boxassistant.healthy.tempcontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.TempSensorsBase;
import com.galnovan.boxassistant.healthy.tempcontrol.db.ETDB;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDevice;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETDeviceAIR;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETGroup;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETPage;
import com.galnovan.boxassistant.healthy.tempcontrol.etclass.ETSave;
import com.galnovan.boxassistant.healthy.tempcontrol.slidingmenulib.SlidingMenu;

import et.song.jni.ir.ETIR;
import et.song.remote.instance.AIR;
import et.song.remote.instance.IPTV;
import et.song.remote.instance.TV;
import et.song.tool.ETTool;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The universal IR remote (ActivityMainP2P) against the stand-in box's IR sensor (home_safty). */
@RunWith(RobolectricTestRunner.class)
public class UniversalRemoteJobsTest extends TempSensorsBase {
	/**
	 * Set by start and read by all helpers, so it holds the activity of the current test only.
	 */
	private ActivityMainP2P activity;

	private void start() {
		activity = Robolectric.buildActivity(ActivityMainP2P.class).setup().get();
	}

	private Object page() {
		// Whatever fragment the container shows now. Callers cast it to the page they expect.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private GridView grid() {
		return (GridView) activity.findViewById(R.id.et_grid);
	}

	private void tap(int position) {
		// A null view is enough here. The position is passed again as the row id.
		grid().performItemClick(null, position, position);
		idle();
	}

	private void longPress(int position) {
		// Long clicks go through the listener directly, because performItemClick only covers short
		// clicks.
		grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position, position);
		idle();
	}

	private String item(int position) {
		// The item's toString is what the tests compare against device names and the add-device
		// label.
		return grid().getAdapter().getItem(position).toString();
	}

	private ETGroup storedGroup() {
		// Load comes before GetItem so the singleton reflects the database, not only its in-memory
		// copy. Group 0 is the default group.
		ETPage.getInstance(activity).Load(ETDB.getInstance(activity));
		return (ETGroup) ETPage.getInstance(activity).GetItem(0);
	}

	private static String sent(byte[] code) {
		return MAC1 + " " + ETTool.BytesToHexString(code);
	}

	private void waitSent(final int n) throws Exception {
		// Sends are asynchronous, so this polls. At least n entries ends the wait, and the callers
		// then compare the whole list exactly.
		waitFor(n + " IR keys", new Callable<Boolean>() {
			public Boolean call() {
				return sensors.irSent.size() >= n;
			}
		});
	}

	/** More > scan (FragmentP2P), then the sensor found is tapped and connects. */
	private void pickSensor() throws Exception {
		sensors.add(MAC1, "IR-1", false);
		// Channel 3 followed by item 0 reaches the scan menu, per the doc comment above.
		click(activity.findViewById(R.id.channel3));
		tap(0);
		shadowOf(activity).clickMenuItem(R.id.menu_scan);
		final ListView found = (ListView) activity.findViewById(R.id.list_p2p);
		waitFor("found sensor", new Callable<Boolean>() {
			public Boolean call() {
				return found.getAdapter().getCount() == 1;
			}
		});
		// Passes a built row view rather than null for the found sensor's click.
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		waitFor("sensor open", new Callable<Boolean>() {
			public Boolean call() {
				return activity.ismConnectionState();
			}
		});
		// Returns to channel 1, whose page the tests then cast to FragmentDevice.
		click(activity.findViewById(R.id.channel1));
	}

	@Test
	public void pickTheIrSensorAndSeeTheDevicePages() throws Exception {
		start();
		pickSensor();
		// The success toast ends with the address of the sensor that opened.
		assertEquals(activity.getString(R.string.str_success_open_device) + MAC1, ShadowToast.getTextOfLatestToast());
		// The chosen sensor is saved under "ble_address" in ETSave.
		assertEquals(MAC1, ETSave.getInstance(activity).get("ble_address"));
		((FragmentDevice) page()).addDevice(8192, "TV", 3);
		((SlidingMenu) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).showMenu();
		// Runs main-looper work posted up to 300 ms ahead, so the menu's delayed steps happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final ListView pages = (ListView) activity.findViewById(R.id.page_list);
		waitFor("sliding menu", new Callable<Boolean>() {
			public Boolean call() {
				return pages.getAdapter() != null;
			}
		});
		// Two rows: the default group, with its device count in parentheses, and then the TV.
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(activity.getString(R.string.et_group_default) + "(1)",
				((AdapterSlidingItem) pages.getAdapter().getItem(0)).getTitle());
		assertEquals("TV", ((AdapterSlidingItem) pages.getAdapter().getItem(1)).getTitle());
		// Row 1 is the TV, so picking it swaps in the TV remote page.
		pages.performItemClick(null, 1, 1);
		idle();
		assertTrue(page() instanceof FragmentTV);
	}

	@Test
	public void addRenameAndDeleteADevice() throws Exception {
		start();
		// On an empty group, item 0 is the add-device entry. Choosing option 0 in the dialog
		// brings up the name and code-set form.
		tap(0);
		shadowOf(dialog()).clickOnItem(0);
		idle();
		ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
		// a code set number too long for an int adds nothing
		((EditText) form.getChildAt(1)).setText("12345678901");
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Only the add entry remains, so the rejected code set added no device.
		assertEquals(activity.getString(R.string.et_add_device), item(0));
		tap(0);
		shadowOf(dialog()).clickOnItem(0);
		idle();
		form = (ViewGroup) shadowOf(dialog()).getView();
		((EditText) form.getChildAt(0)).setText("TV");
		((EditText) form.getChildAt(1)).setText("3");
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("TV", item(0));
		ETDevice tv = (ETDevice) storedGroup().GetItem(0);
		// 8192 is the type the same form gives for the TV here; the remote tests pass it to
		// addDevice too.
		assertEquals(8192, tv.GetType());
		// Adding the device stores each key's code from the set, so key 0x2001 holds exactly what
		// TV().Search(3, 0x2001) gives.
		assertTrue(Arrays.equals(new TV().Search(3, 0x2001), tv.GetKeyValue(0x2001)));
		// The long-press menu offers rename as option 0 and delete as option 1, as the later steps
		// use them.
		longPress(0);
		shadowOf(dialog()).clickOnItem(0);
		idle();
		((EditText) shadowOf(dialog()).getView()).setText("Living room TV");
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Living room TV", item(0));
		// The rename reaches the database, not just the grid.
		assertEquals("Living room TV", ((ETDevice) storedGroup().GetItem(0)).GetName());
		longPress(0);
		shadowOf(dialog()).clickOnItem(1);
		idle();
		// After the delete, the grid and the stored group each hold one item again.
		assertEquals(1, grid().getAdapter().getCount());
		assertEquals(1, storedGroup().GetCount());
	}

	@Test
	public void remoteKeysSendTheDevicesCodesAndTheAcKeepsItsState() throws Exception {
		start();
		pickSensor();
		((FragmentDevice) page()).addDevice(8192, "TV", 3);
		((FragmentDevice) page()).addDevice(49152, "AC", 4);
		// Item 0 opens the TV. Its keys 0 and 4 send codes 0x2001 and 0x2009.
		tap(0);
		tap(0);
		tap(4);
		// Back leaves the TV remote for the device grid, where item 1 is the AC.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		tap(1);
		for (int key : new int[] {0, 1, 5}) {
			tap(key);
		}
		waitSent(5);
		// One AIR computes all three AC codes in tap order. Each Search moves its held state on,
		// as the brand-match test's extra call shows, so the expected codes only match when worked
		// out in the same order.
		AIR ref = new AIR();
		assertEquals(Arrays.asList(sent(new TV().Search(3, 0x2001)), sent(new TV().Search(3, 0x2009)),
				sent(ref.Search(4, 0, 0xC001)), sent(ref.Search(4, 0, 0xC003)), sent(ref.Search(4, 0, 0xC00B))),
				sensors.irSent);
		ETDeviceAIR ac = (ETDeviceAIR) storedGroup().GetItem(1);
		// The power, mode and temperature left by the three AC keys were saved.
		assertEquals("1 2 26", ac.GetPower() + " " + ac.GetMode() + " " + ac.GetTemp());
	}

	@Test
	public void learnAKeyIntoACustomDeviceAndUseIt() throws Exception {
		start();
		pickSensor();
		((FragmentDevice) page()).addDevice(ETDevice.TYPE_CUSTOM, "Fan", -1);
		// Opens the custom device; the long press on its key 0 then starts learning.
		tap(0);
		longPress(0);
		waitFor("learn window", new Callable<Boolean>() {
			public Boolean call() {
				return sensors.sensors.get(MAC1).learning();
			}
		});
		// Arrays.copyOf below pads these five bytes with zeros to 112 before StudyCode turns them
		// into the expected code.
		byte[] original = {0x11, 0x22, 0x33, 0x44, 0x55};
		sensors.pressRemote(MAC1, original);
		waitFor("learned", new Callable<Boolean>() {
			public Boolean call() {
				return dialog().findViewById(R.id.text_study_test) != null;
			}
		});
		// Clears earlier toasts so the wait below can only match one raised by the test send.
		ShadowToast.reset();
		clickInDialog(R.id.text_study_test);
		// the box acks the test send ("发送成功") before the key is saved
		waitFor("test send acked", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("发送成功");
			}
		});
		// The positive button saves the learned key, which the learned toast confirms.
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("learned toast", new Callable<Boolean>() {
			public Boolean call() {
				return activity.getString(R.string.et_learned).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		tap(0);
		waitSent(3);
		String learned = sent(ETIR.StudyCode(Arrays.copyOf(original, 112), 112));
		// The first entry is sent when the learn window opens. After it, the learned code appears
		// twice: once from the test send and once from the tap on the saved key.
		assertEquals(Arrays.asList(MAC1 + " 301040", learned, learned), sensors.irSent);
	}

	@Test
	public void keysWithoutSensorOrCodeAreRefusedAndCodeRowsSend() throws Exception {
		start();
		((FragmentDevice) page()).addDevice(ETDevice.TYPE_CUSTOM, "Fan", -1);
		tap(0);
		tap(0);
		assertEquals(activity.getString(R.string.et_no_sensor), ShadowToast.getTextOfLatestToast());
		pickSensor();
		((FragmentDevice) page()).addDevice(8192, "Old TV", -1);
		((FragmentDevice) page()).addDevice(8448, "IPTV", 2);
		// Devices 0 and 1 are the Fan and the old TV. The loop opens each one, taps key 0, expects
		// the not-learned toast, and returns to the grid through channel 1.
		for (int device : new int[] {0, 1}) {
			tap(device);
			tap(0);
			assertEquals(activity.getString(R.string.et_not_learned), ShadowToast.getTextOfLatestToast());
			click(activity.findViewById(R.id.channel1));
		}
		// Device 2 is the IPTV with code set 2. Its key 1 is the only send in this test.
		tap(2);
		tap(1);
		waitSent(1);
		assertEquals(Collections.singletonList(sent(new IPTV().Search(2, 0x2103))), sensors.irSent);
	}

	@Test
	public void learnWindowClosingWithoutAKeyShowsTheFailureAndRepeats() throws Exception {
		start();
		pickSensor();
		sensors.learnWindowMillis = 300;
		((FragmentDevice) page()).addDevice(ETDevice.TYPE_CUSTOM, "Fan", -1);
		tap(0);
		longPress(0);
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return activity.getString(R.string.study_failed).equals("" + shadowOf(dialog()).getTitle());
			}
		});
		// The negative button of the failure dialog opens another learn window, which sends the
		// same opening entry again.
		click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		waitSent(2);
		assertEquals(Arrays.asList(MAC1 + " 301040", MAC1 + " 301040"), sensors.irSent);
	}
}
