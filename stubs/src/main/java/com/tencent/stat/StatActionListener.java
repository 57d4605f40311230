// Stand-in for Tencent MTA's foreground/background callback (closed analytics SDK, not to be had).
package com.tencent.stat;

public interface StatActionListener {
	void onBecameForeground();

	void onBecameBackground();
}
