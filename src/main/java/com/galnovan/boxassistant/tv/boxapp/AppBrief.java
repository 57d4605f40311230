/*
 * Holds the summary fields of one listed app as public strings. same() compares two entries by
 * lastapp and apptitle only, which the classified view uses to detect a changed list.
 */
package com.galnovan.boxassistant.tv.boxapp;

public class AppBrief {
	public String view;
	public String appid;
	public String packname;
	public String lastapp;
	public String apptitle;
	public String appico;
	public String baoming;
	
	@Override
	public String toString() {
		return 
				"AppBrief:{\n" +
				"\tview:" + view +"\n"+
				"\tappid:" + appid +"\n"+
				"\tlastapp:" + lastapp +"\n"+
				"\tapptitle:" + apptitle +"\n"+
				"\tappico:" + appico +"\n"+
				"\tbaoming:" + baoming +"\n"+
				"}";
	}
	
	public boolean same(AppBrief other) {
		return lastapp.equals(other.lastapp) && apptitle.equals(other.apptitle);
	}
}
