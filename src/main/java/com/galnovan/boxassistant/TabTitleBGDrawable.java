package com.galnovan.boxassistant;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class TabTitleBGDrawable extends ColorDrawable {
	
	int topColor;
	
	public TabTitleBGDrawable(int topColor, int bgColor) {
		super(bgColor);
		this.topColor = topColor;
	}
	
	@Override
	public void draw(Canvas c) {
		super.draw(c);
		
		Rect r = new Rect(getBounds());
		Paint p = new Paint();
		p.setColor(topColor);
		
		// The bottom eighth is painted in topColor, e.g. 40 px tall gives a 5 px strip.
		int height = (r.bottom-r.top)/8;
		r.set(r.left, r.bottom-height, r.right, r.bottom);
		c.drawRect(r, p);
	}
	
}
