/*
 * Shows live state for up to two saved Bluetooth door sensors (one stored under each of the first
 * two DoorNames entries): a connection icon, battery level and two alarm switches for each, plus a
 * history of events from the first sensor grouped by date. onResume asks both action handlers for
 * module access. onRequestModuleSuccess then polls each saved MAC for its connection status. After
 * that the handler pushes status, battery and version callbacks, which may come off the UI thread,
 * so every view update goes through runOnUiThread. Callbacks are registered in onStart and removed
 * in onStop, and a popup menu opens device list and settings screens and toggles the home safety
 * system.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.BluetoothSafeSystemActionHandler;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.widget.SwitchButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives door status, action result and device list callbacks. The status callbacks are keyed by
 * the simple class name, so a second registration under the same key is matched and removed by the
 * same name in onStop.
 */
@SuppressLint("NewApi")
public class BlueDoorMainActivity extends RootActivity implements BluetoothDoorActionHandler.DoorStatusChangedCallback, View.OnClickListener, BluetoothDoorListBuilder.BluetoothDoorGetListener, BluetoothDoorActionHandler.DoorActionResultCallback{
	private TextView mDoorGodShowBattery ;
	private TextView mWindosGodShowBattery ;
	private MPopWindows popWinMore;
	private LayoutInflater mLayoutInflater;
	private ImageView mMenu;
	private ImageView backImg;
	private SwitchButton switchbtn;
	private BluetoothDoorActionHandler mDoorActionHandler;
	private BluetoothDoorListBuilder mDoorListBuilder;
	private Switch door_alarm_type;
	private Switch external_alarm_type;
	/**
	 * Safety system state taken from status callbacks; it is read only when the popup is first
	 * built, so later changes do not reach an open popup's switch.
	 */
	private boolean alarmChecked;
	private boolean isScanning;
	private ExpandableListView mDoorOpenCloseList;
	private HistoryAdapter historyAdapter;
	private Handler handler;
	 /**
	  * Values compared against the charingStatus argument of onBattery; anything other than
	  * CHARING or CHARING_COMPLETE is treated as not charging.
	  */
	 private final static int NO_CHARGE=0;
	 private final static int CHARING=1;
	 private final static int CHARING_COMPLETE=2;
	 private final static int TITLE_CONNECT=1;
	 private final static int TITLE_CONNECTTING=2;
	 private final static int TITLE_DISCONNECT=3;
	 private ImageView doorGodbatteryImage;
	 private ImageView windowGodbatteryImage;
	 private ImageView door_god_connect;
	 private ImageView window_god_connect;
	 /**
	  * The child list of the newest date group; addAnRecord swaps it for a fresh list when the
	  * date changes.
	  */
	 List<Map<String, String>> childEvents = new ArrayList<Map<String, String>>();
	 /**
	  * Map of the newest date group, holding only GROUP_DATE; it is empty until the first record
	  * is added.
	  */
	 Map<String, String> DateGroupMap=new HashMap<String, String>(); 
	 /**
	  * groupData and childData are parallel lists in which index i holds a date group and its
	  * events, appended together so the adapter can index both with the same group position.
	  */
	 List<Map<String,String>> groupData=new ArrayList<Map<String, String>>();
	 List<List<Map<String, String>>> childData=new ArrayList<List<Map<String, String>>>(); 
	 private static final String GROUP_DATE="group_Date";
	 private static final String CHILD_TIME="child_Time";
	 private static final String CHILD_TEXT2="child_text2";
	private int doorIndex=0;
     /**
      * MACs read from SaveInstance in onResume; null means no sensor saved for that slot.
      */
     String door_god_mac=null;
	 String window_god_mac=null;

	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.bluedoor_main);
	        backImg=(ImageView) findViewById(R.id.smart_safe_head_back_img);
	        doorGodbatteryImage=(ImageView) findViewById(R.id.smart_safe_door_god_battery_img);
	        windowGodbatteryImage=(ImageView) findViewById(R.id.smart_safe_windows_battery_img);
	        door_god_connect=(ImageView) findViewById(R.id.smart_safe_door_god_connect_img);
	        window_god_connect=(ImageView) findViewById(R.id.smart_safe_window_god_connect_img);
	        mMenu = (ImageView) findViewById(R.id.smart_safe_head_menu_img);
	        // The menu icon opens the popup built lazily in showPopup.
	        mMenu.setOnClickListener(new View.OnClickListener(){

	            @Override
	            public void onClick(View v) {
	                ALog.i("on click menu");
	                showPopup(v);
	            }
	        });
		      backImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	        // The switch toggles only react through setOnCheckedChangeListener; the onClick
	        // listener registered below has an empty body.
	        registerForContextMenu(mMenu);
		      mDoorActionHandler=BluetoothDoorActionHandler.getInstance() ;
		      door_alarm_type=(Switch) findViewById(R.id.Alarm_type);
		      external_alarm_type=(Switch) findViewById(R.id.external_Alarm_type);
		      door_alarm_type.setOnClickListener(this);
		      external_alarm_type.setOnClickListener(this);
		      // Shows a toast whenever the inner alarm switch becomes checked, including when
		      // refreshAlarmStatus sets it from a device status.
		      door_alarm_type.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					 if(isChecked){
						 showToast("报警器正在报警");
					 }
					
				}});
		      mDoorGodShowBattery= (TextView) findViewById(R.id.smart_safe_door_god_battery_txt);
		      mWindosGodShowBattery= (TextView) findViewById(R.id.smart_safe_windows_battery_txt);
		      mDoorOpenCloseList=(ExpandableListView) findViewById(R.id.lv_dooropen_close_list_view);
		       mLayoutInflater = getLayoutInflater();
		       historyAdapter=new HistoryAdapter(BlueDoorMainActivity.this);
		       mDoorOpenCloseList.setAdapter(historyAdapter);
		       // Group and divider decorations are dropped because getGroupView draws its own
		       // expand/shrink icon.
		       mDoorOpenCloseList.setGroupIndicator(null);
		      mDoorOpenCloseList.setDivider(null);
		      

	    }
	    
	    /**
	     * Builds the popup once and reuses it on later calls. Its item clicks go to
	     * MOnClickLintener and its switch turns the safety system on or off. The popup is 160 dp
	     * square, converted to pixels for this screen. Each call re-anchors it below the menu
	     * icon.
	     */
	    private void showPopup(View v)  {
	        if(popWinMore==null){
	            ALog.i("null popwindow---------------");
	            // 初始化pop窗口
	            popWinMore = new MPopWindows(this, new MOnClickLintener(),new  CompoundButton.OnCheckedChangeListener() {
	    			
	    			@Override
	    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    					// The switch is kept so onResponseCmd can report the result of the
	    					// last toggle.
	    					switchbtn=(SwitchButton) buttonView;
                            if(switchbtn.isChecked()){
	    	                   BluetoothSafeSystemActionHandler.getInstance().turnOnSafeSystem();
                            }else{
	    	                   BluetoothSafeSystemActionHandler.getInstance().turnOffSafeSystem();
                            }

	    			}
	    		},dip2px(BlueDoorMainActivity.this, 160),dip2px(BlueDoorMainActivity.this, 160),alarmChecked);
	            // Losing focus dismisses the popup, which is why it is made focusable before
	            // showing.
	            popWinMore.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
	                @Override
	                public void onFocusChange(View v, boolean hasFocus) {
	                if(hasFocus == false){
	                        BlueDoorMainActivity.this.popWinMore.dismiss();
	                    }
	                }
	            });
	        }

	        // 设置弹出窗体可获得焦点
	        popWinMore.setFocusable(true);
	        // 显示窗口
	        popWinMore.showAsDropDown(mMenu, 0, 0);
	        popWinMore.update();
	    }


	// convert dp to px
		public int dip2px(Context context, float dip) {
         // Scales by density and adds 0.5 before the int cast so the result rounds to the nearest
         // pixel: 160 dp at density 1.5 is 240.5, giving 240, and at density 2.0 it is 320.5,
         // giving 320.
         final float scale =  context.getResources().getDisplayMetrics().density;
         return (int)(dip * scale + 0.5f);
     }
	
		@Override
		protected void onStart() {
			ALog.i("");
			// A new list builder is created on every start, and its listener is cleared again in
			// onStop.
			mDoorListBuilder=new BluetoothDoorListBuilder();
			mDoorListBuilder.setDoorGetListener(this);
			// Registration here is undone in onStop, so callbacks only arrive while the activity
			// is started.
			mDoorActionHandler.addDoorStatusChangedCallback(BlueDoorMainActivity.class.getSimpleName(), this);
			mDoorActionHandler.setDoorActionResultCallback(this);
			super.onStart();
		}
		
		@Override
		public void onResume(){
			ALog.i("");
			super.onResume();
			  // The first two entries of the DoorNames array are the storage keys for the door and
			  // window sensor MACs.
			  door_god_mac=SaveInstance.getInstance().getString(getResources().getStringArray(R.array.DoorNames)[0], null);
			  window_god_mac=SaveInstance.getInstance().getString(getResources().getStringArray(R.array.DoorNames)[1], null);
			 // Module access is requested only when at least one sensor has been saved; success
			 // arrives in onRequestModuleSuccess.
			 if(door_god_mac==null&&window_god_mac==null){
				 showToast("请先搜索并选定一下您的门磁");
			 }else{
	          mDoorActionHandler.requestDoorModuleRight();
	          BluetoothSafeSystemActionHandler.getInstance().requestDoorModuleRight();
			 }
			  
		}
		/**
		 * Looks the device up by MAC in the shared manager and creates and inserts one if it is
		 * unknown, so later callbacks find it. It then dispatches on the status string. Connect
		 * and disconnect update the connection icon, and connect also asks for the device's
		 * current status. The three alarm statuses map to location codes 1 (inner), 2 (external)
		 * and 3 (both). Event statuses become history records. The safety system statuses only
		 * update alarmChecked.
		 */
		@Override
		public void onDoorStatusChanged(String status, String mac, String deviceName) {
			ALog.i("onDoorStatusChanged mac"+mac+"status"+status);
			DoorDevice device=null;
			// The lookup is skipped when the manager holds no devices, so the device is created
			// below.
			if((BluetDoorSenorDevicesManager.getInstance().getDoorDevices().size()>0)){
				   device=BluetDoorSenorDevicesManager.getInstance().getBluetoothDoorDeviceByMac(mac);
			}
			if(device==null){
				device=new DoorDevice();
				device.setMac(mac);
				device.setName(deviceName);
				BluetDoorSenorDevicesManager.getInstance().insertDoorDevice(device);
			}
			ALog.i("onDoorStatusChanged device==null"+((device==null)?"yes":"no"));
			if(device!=null){
				if("door_status_disconnect".equals(status)){
					  device.setConnected(false);
					  refreshDoorsAdapter(mac,false);
				}else if ("door_status_connect".equals(status)){
					  device.setConnected(true);
					  refreshDoorsAdapter(mac,true);
					  mDoorActionHandler.requestDoorStatus(device);
				}else if("door_inner_status_alarm_on".equals(status)){
					// Alarm statuses are only ever applied as true here; nothing in this callback
					// unchecks the switches.
					refreshAlarmStatus(1,true);

				}else if ("door_external_status_alarm_on".equals(status)){
					refreshAlarmStatus(2,true);

				}else if("door_inner_external_status_alarm_on".equals(status)){
					refreshAlarmStatus(3,true);

				}
				else if ("door_status_people_moved".equals(status)){
					addAnRecord(getResources().getString(R.string.door_moved),mac);
				}else if ("door_status_people_voice".equals(status)){
					addAnRecord(getResources().getString(R.string.door_voice),mac);
				}else if ("door_status_openwith_people_enter".equals(status)){
					addAnRecord(getResources().getString(R.string.door_people_enter),mac);
				}else if ("door_status_open".equals(status)){
					addAnRecord(getResources().getString(R.string.door_open),mac);
				}else if ("door_status_closewith_people_leave".equals(status)){
					addAnRecord(getResources().getString(R.string.door_people_leave),mac);
				}else if ("door_status_close".equals(status)){
					addAnRecord(getResources().getString(R.string.door_close),mac);
				}else if("action_home_safety_system_open".equals(status)){
					this.alarmChecked=true;
				}else if("action_home_safety_system_close".equals(status)){
					this.alarmChecked=false;
				}
			}
			
			
		}
		private void refreshAlarmCheckedStatus(final boolean alarm_checked){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(popWinMore!=null){
						popWinMore.setChecked(alarmChecked);
					}
				}
				
			});
		}
		/**
		 * Location 1 sets only the inner alarm switch, 2 only the external one, and any other
		 * value, such as 3, sets both.
		 */
		private void refreshAlarmStatus(final int alarmLocation,final boolean alarmStatus){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					  if(alarmLocation == 1){
						  door_alarm_type.setChecked(alarmStatus);
					  }else if(alarmLocation == 2)
                      {
						  external_alarm_type.setChecked(alarmStatus);
                      }else{
    				  door_alarm_type.setChecked(alarmStatus);
    				  external_alarm_type.setChecked(alarmStatus);
						  
                      }
				}
			});

		}
		/**
		 * Only the icon of the saved sensor whose MAC matches is changed; a MAC equal to neither
		 * saved MAC is ignored. The mac argument must be non-null because equals is called on it.
		 */
		private void refreshDoorsAdapter(final String mac,final boolean connect){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ALog.i("refreshDoorsAdapter connect"+((connect)?"yes":"no"));
					if(mac.equals(door_god_mac)){
						door_god_connect.setImageResource(connect?R.drawable.ble_connected:R.drawable.ble_unconnected);
						
					}else if (mac.equals(window_god_mac)){
						window_god_connect.setImageResource(connect?R.drawable.ble_connected:R.drawable.ble_unconnected);
					
					}
				}
			});
		}
		
		 private void refreshDoorHistoryAdapter(){
		          runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
						// The history list is made visible on the first record.
						if (mDoorOpenCloseList.getVisibility() != View.VISIBLE)
							mDoorOpenCloseList.setVisibility(View.VISIBLE);
		              // Group 0 is the oldest date group, since new groups are appended at the end
		              // of groupData.
		              if(groupData.size()>0&&mDoorOpenCloseList.getCount()>0){
		            	  mDoorOpenCloseList.expandGroup(0);
		              }
		             historyAdapter.notifyDataSetChanged();
					
				}
			});
					
		}
		 
		 // only events of the door device are recorded in the history list
		 private void addAnRecord(String event,String mac){	
			 // Records are grouped by the current date string. If it differs from the newest
			 // group's date, a new group map and child list are started; otherwise the event goes
			 // into the existing newest group. Each event is inserted at index 0, so a group lists
			 // its newest event first. For example, two events on one day give one group with the
			 // later event on top, and an event the next day appends a second group.
			 if(mac!=null){
				 if(door_god_mac!=null&&mac.equals(door_god_mac))
					{
		             String date=Utils.ConverToString(new Date());
		             boolean newGroup=false;
		             // The size check guards get(GROUP_DATE), which would return null on the empty
		             // map before the first record.
		             if((DateGroupMap.size()>0)&&(!DateGroupMap.get(GROUP_DATE).equals(date))){
		          	  DateGroupMap=new HashMap<String, String>();
		          	  DateGroupMap.put(GROUP_DATE, Utils.ConverToString(new Date()));
		          	  childEvents=new ArrayList<Map<String, String>>();
		          	  newGroup=true;
		            }else if(DateGroupMap.size()<=0){
		            	DateGroupMap.put(GROUP_DATE, Utils.ConverToString(new Date()));
		            	newGroup=true;
		            }
		             Map<String,String> curChildMap = new HashMap<String, String>();
		            // The child text is the time, one space, then the event name; getChildView
		            // relies on this layout when it matches event names.
		            curChildMap.put(CHILD_TIME,Utils.ConverTimeToString(new Date())+" "+event);
		            childEvents.add(0,curChildMap);
		            // A new group is added with its first event already in it, children first, so
		            // the adapter never sees a group without its event list.
		            if(newGroup){
		            	childData.add(childEvents);
		            	groupData.add(DateGroupMap);
		            }
		            refreshDoorHistoryAdapter();	
					}
			 }
			
			
		 }
	
	
		@Override
		public void onRequestModuleSuccess() {
			// Connection status is queried for each saved MAC. The window sensor is skipped when
			// its MAC equals the door sensor's, so the same device is not queried twice.
			if (door_god_mac != null || window_god_mac!=null) {
				  if(door_god_mac!=null){
					  mDoorActionHandler.tryGetBluetootConnectStatus(door_god_mac);
				   }
				  if((window_god_mac!=null)&&(!window_god_mac.equals(door_god_mac))){
                       try {
						// This waits two seconds on the calling thread between the door and window
						// queries.
						Thread.sleep(2000);
					  } catch (InterruptedException e) {
						e.printStackTrace();
					}
					  mDoorActionHandler.tryGetBluetootConnectStatus(window_god_mac);
				  } 
			}else{
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						 showToast("请先搜索并选定一下您的门磁");
					}
				});
			}
		
		}
		@Override
		public void onActionResultFail(String macAddress, String resultCode,
				String errorMessage) {
			
		}
		@Override
		public void onVersion(String mac, String hardWareVersion,
				String softWareVersion) {
            // Fixed keys are used, so versions from the last reporting sensor overwrite those of
            // the other.
            SaveInstance.getInstance().putString("current_linked_door_softversion", softWareVersion);
            SaveInstance.getInstance().putString("current_linked_door_hardVersion", hardWareVersion);
			ALog.i("devices "+mac+"version---is "+hardWareVersion+"sofwareversion"+softWareVersion);
		}
		@Override
		public void onBattery(String mac, String batteryLevel,int charingStatus) {
			 // A battery report implies the device is reachable, so its icon is shown as connected
			 // first.
			 refreshDoorsAdapter(mac,true);
			// Any MAC other than the door sensor's, including an unknown one, updates the window
			// sensor's views.
			if (mac.equals(door_god_mac)) {
				 // While charging, fixed values of 20 with the charge icon are used and the
				 // percentage text is hidden. When charging is complete, 100 is shown with the
				 // full-charge icon. Otherwise the reported level is shown with the plain battery
				 // icon.
				 if(charingStatus==CHARING){
					 refreshBatteryUi(mDoorGodShowBattery, doorGodbatteryImage, "20",R.drawable.stat_sys_battery_charge,View.INVISIBLE);
				 }else if(charingStatus==CHARING_COMPLETE){
					 refreshBatteryUi(mDoorGodShowBattery, doorGodbatteryImage, "100", R.drawable.stat_sys_battery_charge_anim5,View.VISIBLE);
				 }else{
				    refreshBatteryUi(mDoorGodShowBattery,doorGodbatteryImage, batteryLevel,R.drawable.stat_sys_battery,View.VISIBLE);
				 }
			} else {
				if(charingStatus==CHARING){
					refreshBatteryUi(mWindosGodShowBattery, windowGodbatteryImage, "20",R.drawable.stat_sys_battery_charge,View.INVISIBLE);
				 }else if(charingStatus==CHARING_COMPLETE){
					 refreshBatteryUi(mWindosGodShowBattery, windowGodbatteryImage, "100", R.drawable.stat_sys_battery_charge_anim5,View.VISIBLE);
				 }else{
			    refreshBatteryUi(mWindosGodShowBattery,windowGodbatteryImage, batteryLevel,R.drawable.stat_sys_battery,View.VISIBLE);
				 }
			}
		 
		}
		
			/**
			 * Runs on the UI thread. It sets the text visibility, appends a percent sign and sets
			 * the drawable's level to the same number, which level-aware drawables use to choose
			 * or scale their image. batteryLeval must be a decimal integer string, or
			 * Integer.valueOf throws NumberFormatException.
			 */
			private void refreshBatteryUi(final TextView batteryText,final ImageView batteryImag,final String batteryLeval,final int drawable,final int visblility){
				runOnUiThread(new Runnable(){
				public void run(){
					batteryText.setVisibility(visblility);
					batteryText.setText(batteryLeval+"%");
					batteryImag.setImageResource(drawable);
					batteryImag.getDrawable().setLevel(Integer.valueOf(batteryLeval));
					}
					});
					}
		
		@Override
		protected void onPause(){
			super.onPause();

			// The popup is dismissed so it does not stay attached to a window that is no longer in
			// front.
			if(popWinMore!=null){
				popWinMore.dismiss();
			}
			ALog.i("");

		}

		@Override
		public void onStop(){
			super.onStop();
			// This releases the module access requested in onResume and unregisters everything
			// added in onStart, so no callback reaches the stopped activity.
			mDoorActionHandler.releaseDoorModuleRight();
			BluetoothSafeSystemActionHandler.getInstance().releaseDoorModuleRight();
			mDoorListBuilder.setDoorGetListener(null);
			mDoorActionHandler.removeDoorStatusChangedCallback(BlueDoorMainActivity.class.getSimpleName(), this);
			mDoorActionHandler.setDoorActionResultCallback(null);
			ALog.i("");
		}
		
		
		@Override
		public void onClick(View v) {
			
		}
		  private void showToast(final String msg) {
		        if (msg == null) return;
		        runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(BlueDoorMainActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				});
		      
		    }
		/**
		 * Handles the two popup items: the first opens the sensor list screen and the second opens
		 * the settings screen. Other ids do nothing.
		 */
		class MOnClickLintener implements View.OnClickListener {

		        @Override
		        public void onClick(View v) {
		            switch (v.getId()) {
		            case R.id.mpop_item1_lay:
		                Intent intent = new Intent(BlueDoorMainActivity.this, BLuetDoorListActivity.class);
		                startActivity(intent);
		            break;
		            case R.id.mpop_item2_lay:
		            	Intent intent1 = new Intent(BlueDoorMainActivity.this, BluetDoorSettingActivity.class);
		                startActivity(intent1);
		            break;
                    default:
                       break;
		            }
		        }
		    }
		
		
		@Override
		public void onResponseCmd(String status,DoorDevice device) {
			// Only the safety system open response triggers a toast, and the message depends on
			// the popup switch's current state. Nothing is shown if the switch was never touched,
			// because switchbtn is then null.
			if(status.equals("action_home_safety_system_open")){
				if(this.switchbtn!=null){
					String msg=switchbtn.isChecked()?"开启成功":"关闭成功";
					showToast(msg);
				}
			}
		}
		
		    /**
		     * Adapter backed directly by groupData and childData. Groups show their date text at
		     * size 22 with an expand or shrink icon, and children show the time-plus-event text at
		     * size 13. Both inflate the same row layout. Callers must call notifyDataSetChanged
		     * after these lists change, as refreshDoorHistoryAdapter does.
		     */
		    class HistoryAdapter extends BaseExpandableListAdapter{
		    	Context context;
		    	public HistoryAdapter(Context context){
		    		this.context=context;
		    	}
		        
		        @Override
		        public View getGroupView(int groupPosition, boolean isExpanded,
		               View convertView, ViewGroup parent) {
		           if(convertView==null){
		               LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		               convertView=inflater.inflate(R.layout.door_history_detailview, null);
		           }
		           TextView datetitle = (TextView)convertView.findViewById(R.id.door_history_content);
		           datetitle.setText(getGroup(groupPosition).toString());
		           datetitle.setTextSize(22);
		           ImageView image =(ImageView) convertView.findViewById(R.id.door_history_externTubiao);
		           if(isExpanded){
		        	   image.setBackgroundResource(R.drawable.expand);
		           }else{
		        	   image.setBackgroundResource(R.drawable.shrink);
		           }
		           return convertView;
		        }
		        @Override
		        public long getGroupId(int groupPosition) {
		            return groupPosition;
		        }
		        @Override
		        public Object getGroup(int groupPostion){
		        	// The group label is the stored date string itself.
		        	return groupData.get(groupPostion).get(GROUP_DATE).toString();
		        }
		      
		        
		        @Override
		        public int getGroupCount() {
		            return groupData.size();
		        }
		        
		        @Override
		        public View getChildView(int groupPosition, int childPosition,
		                boolean isLastChild, View convertView, ViewGroup parent) {
		            if(convertView==null){
		            	convertView=LayoutInflater.from(context).inflate(R.layout.door_history_detailview, null);
		            }  
		            ImageView eventIcon=(ImageView)convertView.findViewById(R.id.door_history_icon);
		            String event=childData.get(groupPosition).get(childPosition).get(CHILD_TIME).toString();
		            // The match requires an index greater than 0 because each entry starts with
		            // the time and a space, so the event name never sits at index 0. For example,
		            // in a time string followed by the door-open name, the match is found after
		            // the space. The names are tested in a fixed order, and the first match wins.
		            // Anything unmatched, including the voice event, gets the listening icon.
		            if(event.indexOf(getResources().getString(R.string.door_people_enter))>0){
		            	 eventIcon.setImageDrawable(getResources().getDrawable(R.drawable.enter_home));
		            }else if(event.indexOf(getResources().getString(R.string.door_open))>0){
		            	 eventIcon.setImageDrawable(getResources().getDrawable(R.drawable.open_door));
		            }else if(event.indexOf(getResources().getString(R.string.door_people_leave))>0){
		            	eventIcon.setImageDrawable(getResources().getDrawable(R.drawable.leave_home));
		            }else if(event.indexOf(getResources().getString(R.string.door_close))>0){
		            	eventIcon.setImageDrawable(getResources().getDrawable(R.drawable.close_door));
		            }else if(event.indexOf(getResources().getString(R.string.door_moved))>0){
		            	eventIcon.setImageDrawable(getResources().getDrawable((R.drawable.door_people_moved)));
		            }else{
		            	eventIcon.setImageDrawable(getResources().getDrawable(R.drawable.door_lisen_voice));
		            }
		            TextView eventtitle=(TextView)convertView.findViewById(R.id.door_history_content);
		            eventtitle.setText(event);
		            eventtitle.setTextSize(13);
		            TextView view=(TextView)convertView.findViewById(R.id.door_history_content);
		            return convertView;
		        }
		        /**
		         * Ids are just positions. With hasStableIds returning false, the list does not
		         * expect them to stay tied to an event when records are inserted at the top.
		         */
		        public long getChildId(int groupPosition, int childPosition) {
		            return childPosition;
		        }
		        

		    @Override
		    public Object getChild(int groupPosition, int childPosition) {
		        return childData.get(groupPosition).get(childPosition).get(CHILD_TIME).toString();
		    }
		    @Override
		    public int getChildrenCount(int groupPosition) {
		        // childData must hold a list for every group index, which addAnRecord ensures by
		        // adding the child list in the same step as the group.
		        return childData.get(groupPosition).size();
		    } 
		       public boolean hasStableIds() {
		           return false;
		       }
		    @Override
		    public boolean isChildSelectable(int groupPosition, int childPosition) {
		        return true;
		    }

			}



		/**
		 * The device map found by a scan replaces the shared manager's map, which
		 * onDoorStatusChanged later searches by MAC, and a toast shows how many devices were
		 * found.
		 */
		@Override
		public void onBluetoothDoorGet(Map<String, DoorDevice> doors) {
			showToast("搜索onBluetoothDoorGet"+doors.size());
			BluetDoorSenorDevicesManager.getInstance().setDoorDevices(doors);
		}


}
