/*
 * Robolectric's TabHost shadow with the platform's rule that selecting the current tab again does
 * nothing (no tab-change callback). Without it a listener that selects the tab it is told of, as
 * FeedBackTabActivity's does, recurses forever. Tests name it in @Config(shadows = ...).
 */
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

	@Implementation
	@Override
	protected void setCurrentTab(int index) {
		if (index != getCurrentTab()) {
			super.setCurrentTab(index);
		}
	}
}
