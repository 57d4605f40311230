package com.galnovan.boxassistant.tv.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel list on boxes before protocol 2.0.1 (fresh JVM). */
@RunWith(RobolectricTestRunner.class)
public class ChannelListByGroupTest extends LiveTvTestBase {

	/** Older boxes: the list is asked group by group. */
	@Test
	public void channelListByGroupsOnOlderBox() throws Exception {
		connect("v1.9.9");
		ListView rows = startEntertainment();
		assertTrue(standIns.box.received("live").contains("get_group_info"));
		assertEquals(3, rows.getAdapter().getCount());
		assertTrue(standIns.box.received("live").contains("get_program_info:{\"group_id\":2}"));
		assertEquals("CCTV-2", text(rows.getChildAt(1), R.id.progname_text));
	}

	/** A box group with "all" inside a word is a group of its own, beside the made 全部频道. */
	@Test
	public void groupNamedFootballIsNotTheAllChannelsGroup() throws Exception {
		connect("v1.9.9");
		live.groupNames.set(0, "Football");
		startEntertainment();
		ViewGroup groups = (ViewGroup) activity.findViewById(R.id.program_group_layout);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < groups.getChildCount(); i++) {
			names.add(((TextView) groups.getChildAt(i)).getText().toString());
		}
		assertEquals(Arrays.asList("Football", "卫视", "3D", "全部频道"), names);
	}
}
