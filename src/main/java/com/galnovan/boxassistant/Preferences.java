/*
 * A screen with a single switch that picks the preferred video player: on selects
 * PLAYER_TXEXOPLAYER, off selects PLAYER_TXFFMPEG. The switch is set from the stored preference
 * each time the screen resumes, and each toggle writes the choice back through TxPlayer.Factory.
 * The back button and the system back key both just close the screen.
 */
package com.galnovan.boxassistant;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.player.TxPlayer;
import com.galnovan.widget.SwitchButton;
import com.galnovan.widget.SystemBarTintManager;

public class Preferences extends RootActivity {

	private ImageView backButton;
	private SwitchButton hswSwitch;
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        // On KitKat and later the status bar is made translucent, and the tint manager then colors
        // it with tab_head_back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams lp = win.getAttributes();
			lp.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			win.setAttributes(lp);
		}
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);
        setContentView(R.layout.preferences);
        backButton = (ImageView)findViewById(R.id.btn_preferences_back);
        backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        hswSwitch = (SwitchButton)findViewById(R.id.pref_player_hsw);
        hswSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				swithCheckedChanged(isChecked);
				
			}
		});
	} 

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading the preference in onResume means a choice changed elsewhere shows up when the
		// user returns to this screen.
		this.setInitialValue();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void setInitialValue(){
		// Any player other than PLAYER_TXEXOPLAYER shows the switch as off.
		int player = TxPlayer.Factory.getPreferencedPlayer();
		if(player == TxPlayer.PLAYER_TXEXOPLAYER){
			hswSwitch.setChecked(true);
		}
		else{
			hswSwitch.setChecked(false);
		}
	}
	private void swithCheckedChanged(boolean isChecked){
		if(isChecked){
			TxPlayer.Factory.setPreferencedPlayer(TxPlayer.PLAYER_TXEXOPLAYER);
		}
		else{
			TxPlayer.Factory.setPreferencedPlayer(TxPlayer.PLAYER_TXFFMPEG);
		}
		
	}
}
