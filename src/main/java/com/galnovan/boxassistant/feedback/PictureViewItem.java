/*
 * Holds the state of one selectable picture tile: a background bitmap, the checked and unchecked
 * mark bitmaps, an image path and a checked flag. The no-argument constructor leaves every bitmap
 * null and the flag false.
 */
package com.galnovan.boxassistant.feedback;

import android.graphics.Bitmap;

public class PictureViewItem
{
	Bitmap backBmp;
	
	Bitmap checkBitmap;
	Bitmap unCheckBitmap;
	
	String backPicPath;
	
	boolean bChecked = false;//flag：checked= true,uncheked= false
	
	public PictureViewItem(){
		backBmp = null;
	}

	public PictureViewItem(Bitmap mainBitmap, Bitmap checkedBitmap, Bitmap unCheckBitmap, boolean b_checked)
	{
		this.backBmp = mainBitmap;
		this.checkBitmap = checkedBitmap;
		this.unCheckBitmap = unCheckBitmap;
		bChecked = b_checked;
	}
}
