/*
 * Builds a popup menu from the mpopwindows layout with two clickable rows and an alarm switch, and
 * lets the caller update that switch later. The constructor wires the caller's listeners into the
 * inflated views before passing the view to the PopupWindow, so all views exist once construction
 * ends.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.galnovan.boxassistant.R;
import com.galnovan.widget.SwitchButton;

public class MPopWindows extends PopupWindow {
	private LinearLayout layoutAction1,layoutAction2,layoutAction3,popwindow_lay;
	private SwitchButton alarmSwitch;
	
    private View mainView;  
    public MPopWindows(Activity context, View.OnClickListener itemsClick,  
            CompoundButton.OnCheckedChangeListener itemsCheck, int width, int height, boolean checked) {  
        super(context);
        mainView = LayoutInflater.from(context).inflate(R.layout.mpopwindows, null);
        layoutAction1 = (LinearLayout)mainView.findViewById(R.id.mpop_item0_lay);
        popwindow_lay = (LinearLayout)mainView.findViewById(R.id.popwindow_lay);
        popwindow_lay.setBackgroundResource(R.drawable.title_tools_bg);
        layoutAction2 = (LinearLayout)mainView.findViewById(R.id.mpop_item1_lay);
        layoutAction3 = (LinearLayout)mainView.findViewById(R.id.mpop_item2_lay);
        
        alarmSwitch = (SwitchButton)mainView.findViewById(R.id.mpopwindows_item0_switchbtn);
        alarmSwitch.setChecked(checked);
        
        // Only the second and third rows get the click listener. The first row is looked up but
        // gets none, and a null listener leaves both rows without one.
        if(itemsClick != null) {
        	layoutAction2.setOnClickListener(itemsClick);
        	layoutAction3.setOnClickListener(itemsClick);
        }
        if(itemsCheck != null) {
        	alarmSwitch.setOnCheckedChangeListener(itemsCheck);
        }
        
        this.setContentView(mainView);  
        this.setWidth(width);
        this.setHeight(height);  
        this.setAnimationStyle(R.style.AnimTools);  
        // A fully transparent drawable lets the layout's own title_tools_bg background show
        // instead of a window frame.
        ColorDrawable dw = new ColorDrawable(0x00000000);  
        this.setBackgroundDrawable(dw);  
    }

    public void setChecked(boolean checked) {
    	alarmSwitch.setChecked(checked);
    }
}
