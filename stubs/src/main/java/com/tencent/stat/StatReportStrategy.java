// Stand-in for Tencent MTA's report strategies (closed analytics SDK, not to be had): the value the app names.
package com.tencent.stat;

public enum StatReportStrategy {
	INSTANT
}
