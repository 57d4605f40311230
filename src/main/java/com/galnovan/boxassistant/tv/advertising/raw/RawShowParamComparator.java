/*
 * Orders show params by ascending index using subtraction; for example, 2 against 5 gives -3.
 */
package com.galnovan.boxassistant.tv.advertising.raw;

import java.util.Comparator;

public class RawShowParamComparator implements Comparator<RawShowParam> {

	@Override
	public int compare(RawShowParam lhs, RawShowParam rhs) {
		return lhs.getIndex() - rhs.getIndex();
	}

}
