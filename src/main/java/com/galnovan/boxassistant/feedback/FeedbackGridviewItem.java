package com.galnovan.boxassistant.feedback;

import android.graphics.Bitmap;

/*********************************************************
 * @Description :define the detail information for the
 * 				 feedback data it may include the main
 *               bitmap,the title,the checked and unchecked
 *               bitmaps and the checked state.
 */
public class FeedbackGridviewItem 
{
	public  Bitmap mainBitmap;
	public 	Bitmap checkBitmap;
	public  Bitmap unCheckBitmap;
	public  String title;
	public  boolean bChecked = false;//default the item is unchecked.
	
	/**
	 * Stores the given references as they are; no bitmap is copied.
	 */
	public FeedbackGridviewItem(Bitmap info,Bitmap check,Bitmap un_check,String str,boolean b)
	{
		mainBitmap = info;
		checkBitmap = check;
		unCheckBitmap = un_check;
		title = str;
		this.bChecked = b;
	}
	
	/**
	 * Leaves both bitmaps, the main bitmap and the title null, with the item unchecked.
	 */
	public FeedbackGridviewItem()
	{
		
	}
}
