/*
 * Feeds raw box replies to RecordCommandHandler and records what RecordController reports through
 * its callback; each reply is a command name, a colon and a JSON body. Before each message, reply
 * re-initialises the controller in native mode and installs a fresh Callback. The callbacks append
 * short strings to calls and keep the last conflict and recorded list. Each test then compares the
 * whole sequence of outcomes in order.
 */
package com.galnovan.boxassistant.tv.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galnovan.boxassistant.tv.live.bean.EpgService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The box's recording replies as RecordController reads them (through RecordCommandHandler's module). */
@RunWith(RobolectricTestRunner.class)
public class RecordReplyRulesTest {

	/**
	 * Filled in the order the callbacks fire; JUnit makes a new instance per test, so it starts
	 * empty in each.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Overwritten only by a non-null conflict, so it stays null unless some record_result carried
	 * an event.
	 */
	private EpgService conflict;
	private ArrayList<EpgService> recorded;

	private void reply(String cmdAndData) {
		RecordController.getInstance().init(RecordController.MODE_NATIVE);
		RecordController.getInstance().setRecordControllCallback(new Callback());
		RecordCommandHandler.getInstance().OnProtocolCome(cmdAndData);
	}

	@Test
	public void orderReplies() {
		reply("record_result:{\"result\":\"success\"}");
		reply("record_result:{\"result\":\"failed\"}");
		// A reply carrying an event instead of a result is a clash: result 0 with isNextStep true,
		// and the event's start_time is split into date and time.
		reply("record_result:{\"event\":{\"ts_id\":2,\"service_id\":201,\"service_name\":\"湖南卫视\",\"event_name\":\"新闻\","
				+ "\"start_time\":\"2024-05-01 20:00:00\",\"duration\":1800}}");
		// A body with neither key is reported through OnError under the command name.
		reply("record_result:{\"oops\":1}");
		assertEquals("[ordered 1 false, ordered 0 false, ordered 0 true, error record_result]", calls.toString());
		assertEquals("湖南卫视 2024-05-01 20:00:00", conflict.serviceName + " " + conflict.date + " " + conflict.time);
	}

	@Test
	public void undoDeleteAndDisposeReplies() {
		reply("pvr_undo_result:{\"result\":\"success\"}");
		// busy is not read as a result and comes back as an error.
		reply("pvr_undo_result:{\"result\":\"busy\"}");
		reply("delete_recorded_file_result:{\"result\":\"failed\"}");
		// A disposed conflict is reported as a plain successful booking, ordered 1 false.
		reply("order_conflict_dispose_result:{\"result\":\"success\"}");
		assertEquals("[cancel 1, error pvr_undo_result, deleted false, ordered 1 false]", calls.toString());
	}

	@Test
	public void listsAndStorage() {
		// start_time here uses underscores and dashes; the assertion shows it converted to the
		// same date and time form as EPG rows.
		reply("all_recorded_event_list:{\"event_list\":[{\"local_path\":\"/mnt/a.ts\",\"http_path\":\"http://box/a.ts\","
				+ "\"event_name\":\"电影\",\"file_length\":1024,\"duration\":60,\"ts_id\":1,\"service_id\":101,\"event_id\":9,"
				+ "\"service_name\":\"CCTV-1\",\"start_time\":\"2024-05-01_20-30-05\"}]}");
		assertEquals("2024-05-01 20:30:05 http://box/a.ts", recorded.get(0).date + " " + recorded.get(0).time + " "
				+ recorded.get(0).getHttpPath());
		reply("check_free_space:{\"left_space\":100,\"all_space\":500}");
		// Without all_space the reply is an error rather than a partial result; getStorage takes
		// total first, so the full reply gives 500 then 100.
		reply("check_free_space:{\"left_space\":100}");
		reply("current_service_ordered_event_list:{\"result\":\"failed\"}");
		// Skips the first entry, the callback for the recorded list.
		assertEquals("[storage 500 100, error check_free_space, error current_service_ordered_event_list]",
				calls.subList(1, calls.size()).toString());
		assertNull(conflict);
	}

	private class Callback implements RecordController.RecordControllCallback {
		public void getCurrentOrderedListByChannelAndDay(ArrayList<EpgService> list) {
			calls.add("day " + list.size());
		}

		public void getCurrentRecordedListByChannelAndDay(ArrayList<EpgService> list) {
		}

		public void getAllOrderedList(ArrayList<EpgService> list) {
		}

		public void getAllRecordedList(ArrayList<EpgService> list) {
			recorded = list;
			calls.add("recorded " + list.size());
		}

		public void getAllOrderdedVertion(int version) {
		}

		public void getAllRecordedVersion(int version) {
		}

		public void getCurrentRecording(ArrayList<EpgService> list) {
		}

		public void getOrderedResult(int result, EpgService c, boolean isNextStep) {
			// Keeps an earlier conflict when a later reply carries none.
			conflict = c != null ? c : conflict;
			calls.add("ordered " + result + " " + isNextStep);
		}

		public void getStorage(long total, long free) {
			calls.add("storage " + total + " " + free);
		}

		public void getCancelOrderedResult(int result) {
			calls.add("cancel " + result);
		}

		public void getDeletedResult(boolean result) {
			calls.add("deleted " + result);
		}

		public void OnError(String type, String message) {
			calls.add("error " + type);
		}
	}
}
