package com.galnovan.boxassistant;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class TabTitleBGDrawable extends ColorDrawable {
	
	int stripColor;
	
	public TabTitleBGDrawable(int stripColor, int bgColor) {
		super(bgColor);
		this.stripColor = stripColor;
	}
	
	@Override
	public void draw(Canvas c) {
		super.draw(c);
		
		Rect r = new Rect(getBounds());
		Paint p = new Paint();
		p.setColor(stripColor);
		
		// The bottom eighth is painted in stripColor, e.g. 40 px tall gives a 5 px strip.
		int height = (r.bottom-r.top)/8;
		r.set(r.left, r.bottom-height, r.right, r.bottom);
		c.drawRect(r, p);
	}
	
}
