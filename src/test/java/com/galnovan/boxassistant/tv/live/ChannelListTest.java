/*
 * Checks that on a 2.0.1 box the Entertainment tab asks for the whole channel list, shows four
 * group tabs and the first channel, and saves the list to a per-box XML file. A second visit only
 * asks for the program version. A saved file cut off after its first channel still restores the
 * full channel count.
 */
package com.galnovan.boxassistant.tv.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import com.galnovan.boxassistant.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The channel list (fresh JVM: the list is built once per box and version). */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest extends LiveTvTestBase {

	/** The Entertainment tab builds the box's list (all_program_info), saves it and shows groups and rows. */
	@Test
	public void channelListIsBuiltSavedAndShown() throws Exception {
		connect("v2.0.1");
		ListView rows = startEntertainment();
		assertTrue(standIns.box.received("live").contains("get_all_program_info"));
		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.program_group_layout)).getChildCount());
		assertEquals("CCTV-1", text(rows.getChildAt(0), R.id.progname_text));
		final File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dvb_live_progInfos_box12345678910.xml");
		waitFor("saved list", new Callable<Boolean>() {
			public Boolean call() {
				return saved.exists();
			}
		});
		// get_current_play_service is taken as the end of the first round, so the saved file is
		// complete before it is read.
		waitFor("first round ended", new Callable<Boolean>() {
			public Boolean call() {
				return standIns.box.received("live").contains("get_current_play_service");
			}
		});
		assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").contains("CCTV-5高清"));
		// Clearing the received log lets the checks below see only the second visit's requests.
		standIns.box.received.clear();
		startEntertainment();
		waitFor("version asked again", new Callable<Boolean>() {
			public Boolean call() {
				return standIns.box.received("live").contains("get_program_version");
			}
		});
		assertTrue(!standIns.box.received("live").contains("get_all_program_info"));

		// A saved list cut short after its first channel: the backup takes its place, each channel once.
		int channels = ProgramManager.getInstance().getAllPrograms().size();
		String xml = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
		// 7 is the length of "</prog>", so the file ends right after the first channel's element.
		java.nio.file.Files.write(saved.toPath(), xml.substring(0, xml.indexOf("</prog>") + 7).getBytes("UTF-8"));
		ReflectionHelpers.setField(ProgramManager.getInstance(), "currentBoxId", null);
		ProgramManager.getInstance().restoreInfo();
		assertEquals(channels, ProgramManager.getInstance().getAllPrograms().size());
	}
}
