package com.galnovan.boxassistant.tv.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.galnovan.boxassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** F1 on boxes before protocol 2.0.1 (fresh JVM). */
@RunWith(RobolectricTestRunner.class)
public class ChannelListByGroupTest extends LiveTvTestBase {

	/** F1, older boxes: the list is asked group by group. */
	@Test
	public void channelListByGroupsOnOlderBox() throws Exception {
		connect("v1.9.9");
		ListView rows = startEntertainment();
		assertTrue(standIns.box.received("live").contains("get_group_info"));
		assertEquals(3, rows.getAdapter().getCount());
		assertTrue(standIns.box.received("live").contains("get_program_info:{\"group_id\":2}"));
		assertEquals("CCTV-2", text(rows.getChildAt(1), R.id.progname_text));
	}
}
