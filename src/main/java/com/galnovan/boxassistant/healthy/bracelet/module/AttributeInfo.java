/*
 * Plain data holder for one settings-list row: nType picks one of the ATTRIBUTE_TYPE_* row kinds
 * drawn by AttributeInfoAdapter.
 */
package com.galnovan.boxassistant.healthy.bracelet.module;

public class AttributeInfo {

	public static final int ATTRIBUTE_TYPE_HEADINFO = 1001;
	public static final int ATTRIBUTE_TYPE_CONTENT_EDIT = 1002;
	public static final int ATTRIBUTE_TYPE_CONTENT_SWITCH = 1003;
	public static final int ATTRIBUTE_TYPE_MARGIN_LINE = 1004;
	public static final int ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE = 1005;

	public int nType = ATTRIBUTE_TYPE_CONTENT_EDIT;
	public String sValue;
	public String sTitle;
	public String sTag;
	public int nIndex;
	/**
	 * -1 means no resource: the adapter hides the icon unless sIconPath is set, and draws the
	 * default arrow.
	 */
	public int nIconResID = -1;
	public int nFlagResID = -1;
	public String sIconPath;
	public Object obj;
	/**
	 * Switch state, written back by the adapter when the user toggles it.
	 */
	public boolean bEnable = true;

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

}
