/*
 * Settings screen for the door-contact alarm: an alarm-duration spinner, a switch with start and
 * end pickers for the armed time segment, and a list of cloud accounts to notify. Commands go out
 * through BluetoothSafeSystemActionHandler. Results return in onSafeSystemStatusChanged, which
 * saves successes to SaveInstance and the TXSafeMemoryChahe cache and posts codes to mHandler for
 * toasts. onResume registers the callbacks, claims the door module, restores saved state and
 * reloads users, and onPause releases and unregisters them. The flags spinnerFirst, enableSwitch
 * and switchToggled stop changes made by code from sending commands, and they let a failed toggle
 * be undone.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.mainmenu.safe.ShowToastUtils;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.BluetoothSafeSystemActionHandler;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorAlarm;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.MAccount;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.TXSafeMemoryChahe;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.ISendToServerResponseListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorAlarmPhoneManager;
import com.galnovan.widget.SwitchButton;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

public class BluetDoorSettingActivity extends Activity implements View.OnClickListener,
        BluetoothSafeSystemActionHandler.SafeActionResultCallback,
        BluetoothSafeSystemActionHandler.SafeSystemStatusChangedCallback {
    /**
     * Message codes for mHandler: 1 and 2 report the duration result, 3 and 4 report the
     * time-segment result.
     */
    private static final int SET_ALARM_TIME_SUCCESS = 3;
    private static final int SET_ALARM_TIME_FAILED = 4;
    private static final int SET_ALARM_DURATION_SUCCESS = 1;
    private static final int SET_ALARM_DURATION_FAILED = 2;
    // 布防时段的开关
    private SwitchButton doorAlarmTime;
    // 开始和结束的具体时间控件
    private TextView start_time_edit, end_time_edit;
    // 保存系统基本状态的对象
    public TXSafeMemoryChahe safe;
    public ShowToastUtils showUtils;
    // 报警时长
    private Spinner timeDalaySpinner;
    // 当前设置的时间时长，根据spinner选择出来的
    private String timeLength;
    // 报警时长在选定的开始点会默认触发一次onitemselected事件，屏蔽这个
    private boolean spinnerFirst = true;
    // 报警的时间段
    private DoorAlarm alarm;
    // 系统模块管理handler
    private BluetoothSafeSystemActionHandler mSafeActionHandler;
    // 返回和添加报警用户的控件
    private ImageView doorSettingBack, addUserPhoneImg;
    /**
     * This row and addUserPhoneImg share one click case that opens the add-user screen.
     */
    private LinearLayout addUserPhoneNoLay;
    // 当前的报警时间
    private int startHour, startMinutes, endHour, endMinutes;
    // 关于门磁的一些业务操作
    private UploadDoorAlarmPhoneManager accountManager = null;
    // 从服务器上获取到的人员账号信息
    private ArrayList<Object> allUserLists = new ArrayList<Object>();

    /**
     * 人员信息的适配器
     */
    public class UserListViewAdpter extends BaseAdapter {
        /**
         * Set only by the Context constructor, which is the one used here; getView inflates rows
         * with it.
         */
        private LayoutInflater listContainer; // 视图容器

        public UserListViewAdpter(Context context) {
            this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
        }

        public UserListViewAdpter() {

        }

        @Override
        public int getCount() {
            // Counts whatever list allUserLists points to now; loadAllUsers may swap in a new list
            // and then calls notifyDataSetChanged.
            return allUserLists.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns null, so the click handler reads the account straight from allUserLists by
            // position.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int postion, View convertView, ViewGroup parent) {
            ListItemView listItemView = null;
            // Reuses a recycled row and its cached ListItemView, and only inflates and looks up
            // the TextViews for a new row.
            if (convertView == null) {
                listItemView = new ListItemView();
                // 获取list_item布局文件的视图
                convertView = listContainer.inflate(R.layout.door_alarmnifity_userlist_item, null);

                // 获取控件对象
                listItemView.mname = (TextView) convertView.findViewById(R.id.door_user_list_item_name);
                listItemView.mPhone = (TextView) convertView.findViewById(R.id.door_user_list_item_phone);
                // 设置控件集到convertView
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }
            // Each element must be an MAccount, or this cast throws.
            listItemView.mname.setText(((MAccount) allUserLists.get(postion)).getMemberName());
            listItemView.mPhone.setText(((MAccount) allUserLists.get(postion)).getPhone());
            return convertView;
        }

        public final class ListItemView { // 自定义控件集合
            public TextView mname;
            public TextView mPhone;
        }

    }

    private UserListViewAdpter listViewAdapter;
    private ListView myListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.door_setting);
        timeDalaySpinner = (Spinner) findViewById(R.id.door_set_alarm_delay_spinner);
        showUtils = new ShowToastUtils(this);

        // safe must be assigned before initMySpinner, because that method reads the cached alarm
        // length from it.
        safe = TXSafeMemoryChahe.getInstance();

        initMySpinner();
        addUserPhoneNoLay = (LinearLayout) findViewById(R.id.addUserPhoneNo_lay);
        addUserPhoneImg = (ImageView) findViewById(R.id.addUserPhoneNo_img);
        doorSettingBack = (ImageView) findViewById(R.id.door_setting_head_back_img);
        doorAlarmTime = (SwitchButton) findViewById(R.id.door_alarm_time_switch);
        start_time_edit = (TextView) findViewById(R.id.start_time_edit);
        end_time_edit = (TextView) findViewById(R.id.end_time_edit);
        mSafeActionHandler = BluetoothSafeSystemActionHandler.getInstance();
        doorSettingBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        doorAlarmTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean ischeck) {
                // enableSwitch is false while code sets the switch, in initStatus or when undoing
                // a failed toggle. Those changes send nothing, and the line below re-arms the
                // flag.
                if (enableSwitch) {
                    // Marks the next time-segment result as coming from a toggle, so a failure can
                    // flip the switch back.
                    switchToggled = true;
                    ALog.i("door_alarm_time_switch" + (ischeck ? "ischecked" : "unchecked"));
                    if (!ischeck) {
                        try {
                            // Turning off sends the close action with the last parsed start and
                            // end fields, and the open flag set to false.
                            alarm = new DoorAlarm(false, startHour, startMinutes, endHour, endMinutes);
                            mSafeActionHandler.setAlarmTimeSegment("action_set_safe_alarmtime_close",alarm.toJson());
                        } catch (JSONException e) {
                            showToast("时间段参数转化出错");
                            e.printStackTrace();
                        }

                    } else {
                        // Turning on validates the shown times and, if they are valid, sends the
                        // open action through checkEditText.
                        checkEditText(start_time_edit.getText().toString(), end_time_edit.getText().toString(), true);
                    }
                }
                // The time fields can be edited only while the switch is on, whether or not a
                // command was sent.
                setEditTimeStatus(doorAlarmTime.isChecked());
                enableSwitch = true;

            }
        });
        start_time_edit.setOnClickListener(this);
        end_time_edit.setOnClickListener(this);
        accountManager = UploadDoorAlarmPhoneManager.getInstance();

        addUserPhoneImg.setOnClickListener(this);
        addUserPhoneNoLay.setOnClickListener(this);

        // 报警人员列表的配置
        listViewAdapter = new UserListViewAdpter(this);
        myListView = (ListView) findViewById(R.id.door_user_selected_list);
        myListView.setAdapter(listViewAdapter);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Hands the tapped account to the manager before the add-user screen opens in
                // update mode.
                accountManager.setCurrentAccount(allUserLists.get(position));
                Intent intent = new Intent(BluetDoorSettingActivity.this, DoorAlarmNotifyAddNewUserActivity.class);
                intent.putExtra("isAddOrEdit", "action_update_alarm_notify_user");
                startActivity(intent);
            }

        });
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
              // Consumes the long press with no action, so it does not also count as a click.
              return true;
            }

        });
    }

    private void initMySpinner() {
        String timedalay;
        // Prefers the cached length, then the stored "alarmLength", and falls back to the first
        // entry of the time_dalay array.
        if (safe.getAlarmLength() != null && !safe.getAlarmLength().equals("")) {
            timedalay = safe.getAlarmLength();
        } else {
            timedalay = SaveInstance.getInstance().getString("alarmLength",
                    getResources().getStringArray(R.array.time_dalay)[0]);
        }
        ALog.i("initMySpinner timedalay" + timedalay);

        // 获取可选值列表
        ArrayAdapter<CharSequence> mTimeAdapter = ArrayAdapter.createFromResource(this, R.array.time_dalay,
                android.R.layout.simple_spinner_item);
        // 设置列表显示样式（按下显示列表）
        mTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeDalaySpinner.setAdapter(mTimeAdapter);
        timeDalaySpinner.setPrompt("请选择报警的时长");
        // Preselecting triggers one onItemSelected call, which spinnerFirst then swallows.
        if (timedalay != null && !timedalay.equals(""))
            timeDalaySpinner.setSelection(mTimeAdapter.getPosition(timedalay));
        timeDalaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
                if (spinnerFirst) {
                    spinnerFirst = false;
                } else {
                    String timeArry[] = getResources().getStringArray(R.array.time_dalay);
                    int length;
                    String timedalay = timeArry[index];
                    // Converts the label to seconds. For example, a label "30秒" gives "30" and
                    // "2分" gives 2*60 = "120". A label with neither unit, or with the unit first,
                    // leaves timeLength unchanged.
                    if (timedalay.indexOf("秒") > 0) {
                        length = timedalay.indexOf("秒");
                        timeLength = timedalay.substring(0, length);
                    } else if (timedalay.indexOf("分") > 0) {
                        length = timedalay.indexOf("分");
                        timeLength = String.valueOf(Integer.valueOf(timedalay.substring(0, length)) * 60);
                    }
                    // 设置报警间隔时间
                    mSafeActionHandler.setAlarmDuration(timeLength);
                    showUtils.showMessage("设定为" + timedalay + "...", ShowToastUtils.INFO);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * 开关作用的定时器初始化, init控件的初始时长作用，保存从本地的数据数据来设置
     */
    private void initStatus() {
        String mstartTime, mendTime;
        boolean callAlarmTimeStatus;
        // Cached status comes first. Without it, the stored strings are used, with "00:00" and
        // switch off as defaults.
        if (safe.getAlarmStatus() != null) {
            // Hours and minutes are joined without padding, e.g. 8 and 5 give "8:5", the same
            // format the pickers write.
            mstartTime = safe.getAlarmStatus().getStartHour() + ":" + safe.getAlarmStatus().getStartMinutes();
            mendTime = safe.getAlarmStatus().getEndHour() + ":" + safe.getAlarmStatus().getEndMinutes();
            callAlarmTimeStatus = safe.getAlarmStatus().isOpen();
        } else {

            mstartTime = SaveInstance.getInstance().getString("startTime", "00:00");
            mendTime = SaveInstance.getInstance().getString("endTime", "00:00");
            callAlarmTimeStatus = SaveInstance.getInstance().getBoolean("setTimeSegmentAlarm", false);
        }

        // In onResume this runs before enableSwitch is set to true, so setChecked below restores
        // the switch without sending a command.
        setEditTimeStatus(callAlarmTimeStatus);
        doorAlarmTime.setChecked(callAlarmTimeStatus);
        // Parses the strings back into the four int fields, which the switch-off command relies
        // on.
        spliteDetailTime(mstartTime, mendTime);

        start_time_edit.setText(mstartTime);
        end_time_edit.setText(mendTime);
    }

    // 将全局的时间变量归类设置
    private void spliteDetailTime(String mstartTime, String mendTime) {
        if (mstartTime != null && !mstartTime.equals("")) {
            if (mstartTime.indexOf(":") >= 0) {
                // For example, "22:30" gives startHour 22 and startMinutes 30. Text without ':'
                // leaves the fields as they were, and non-numeric parts throw
                // NumberFormatException.
                startHour = Integer.valueOf(mstartTime.split(":")[0]);
                startMinutes = Integer.valueOf(mstartTime.split(":")[1]);
            }
        }
        // 设置结束定时器
        if (mendTime != null && !mendTime.equals("")) {
            if (mendTime.indexOf(":") >= 0) {
                endHour = Integer.valueOf(mendTime.split(":")[0]);
                endMinutes = Integer.valueOf(mendTime.split(":")[1]);
            }
        }
    }

    /**
     * Starts false so that switch changes made during setup send nothing.
     */
    private boolean enableSwitch = false;

    // True when the last alarm time command was sent by toggling the switch.
    private boolean switchToggled = false;

    @Override
    public void onResume() {
        super.onResume();
        // Registered under the class's simple name; onPause removes it with the same key.
        mSafeActionHandler.addSafeSystemStatusChangedCallback(BluetDoorSettingActivity.class.getSimpleName(), this);
        mSafeActionHandler.setSafeActionResultCallback(this);
        // Paired with releaseDoorModuleRight in onPause, so the module is claimed only while this
        // screen is in front.
        mSafeActionHandler.requestDoorModuleRight();
        initStatus();
        // Set only after initStatus, so restoring the switch state does not count as a user
        // toggle.
        enableSwitch = true;
        ALog.i("allUserLists size" + allUserLists.size());
        // Reloads on every resume, so changes made in the add-user screen appear on return.
        loadAllUsers();

    }

    public void loadAllUsers() {
        // When not logged in, no request is made and the current list stays as it is.
        if (checkIsLogin()) {
            accountManager.operateAccount("action_query_all_alarm_notify_user", null,
                    new ISendToServerResponseListener() {

                        @Override
                        public void onSendStatus(int stateCode, final ArrayList<Object> accounts) {
                            if (allUserLists != null) {
                                // runOnUiThread makes the list change and refresh on the UI thread,
                                // whichever thread delivers the response.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The old list is cleared before it is replaced. A null
                                        // accounts value therefore leaves an empty list rather
                                        // than the previous users.
                                        allUserLists.clear();
                                        if (accounts != null) {
                                            allUserLists = accounts;
                                        }
                                        ALog.i("allUserLists size" + allUserLists.size());
                                        listViewAdapter.notifyDataSetChanged();
                                    }
                                });

                            }

                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
        // 定时器的作用时间段
        case R.id.start_time_edit:
            // The picker opens at the current clock time, not at the saved start time.
            Calendar c = Calendar.getInstance();
            new MTimerPickerDialog(this, 0, new MTimerPickerDialog.OnTimerSetListener() {
                @Override
                public void onTimeSet(TimePicker startDatePicker, int Hour, int Minutes) {
                    // "%d:%d" does not pad, so 9:05 becomes "9:5". spliteDetailTime still parses
                    // it back to 9 and 5.
                    String textString = String.format("%d:%d", Hour, Minutes);
                    start_time_edit.setText(textString);
                    // A picker change is not a toggle, so a rejected command will not flip the
                    // switch.
                    switchToggled = false;
                    // Passing true means an empty end time ends the call quietly. The end picker
                    // passes false, so an empty start time there shows a prompt.
                    checkEditText(start_time_edit.getText().toString(), end_time_edit.getText().toString(), true);
                }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)).show();

            break;
        case R.id.end_time_edit:

            Calendar cc = Calendar.getInstance();
            new MTimerPickerDialog(this, 0, new MTimerPickerDialog.OnTimerSetListener() {
                @Override
                public void onTimeSet(TimePicker startDatePicker, int Hour, int Minutes) {
                    String textString = String.format("%d:%d", Hour, Minutes);
                    end_time_edit.setText(textString);
                    switchToggled = false;
                    checkEditText(start_time_edit.getText().toString(), end_time_edit.getText().toString(), false);
                }
            }, cc.get(Calendar.HOUR_OF_DAY), cc.get(Calendar.MINUTE)).show();
            break;
        // 报警的用户
        case R.id.addUserPhoneNo_lay:
        case R.id.addUserPhoneNo_img:
            if(!checkIsLogin()){
                showToast("请先登录智能家居的统一账号");
                return;
            }else if(allUserLists!=null&&allUserLists.size()>=9){
                showToast("您当前权限最大只能添加9个用户");
                return;
            }else{
                Intent intent = new Intent(this, DoorAlarmNotifyAddNewUserActivity.class);
                intent.putExtra("isAddOrEdit", "action_add_alarm_notify_user");
                startActivity(intent);
            }
            
            break;
        }

    }
    //检查是否登录云端账号,登录返回true,否则false
    private boolean checkIsLogin(){
        // Logged in means the cloud manager reports an account that is not null and not empty.
        if(CloudCommunicateManager.getInstance().currentLoginAccount()!=null&&!CloudCommunicateManager.getInstance().currentLoginAccount().equals("")){
            return true;
        }
       return false;
        
    }

    /**
     * 选择时间段
     * 
     * @return
     */
    private boolean checkEditText(String mstartTime, String mendTime, boolean isStartTimer) {
        boolean isSucess = true;
        if (mstartTime != null && !mstartTime.equals("")) {
            // Setting only the start before any end exists sends nothing and shows no message.
            if (isStartTimer && mendTime.equals("")) {
                isSucess = false;
            } else if (mendTime.equals(mstartTime)) {
                isSucess = false;
                showToast("设置时间段不正确" + mstartTime);
            } else {
                // The times are stored before the device replies, so they stay even if the command
                // fails.
                SaveInstance.getInstance().putString("startTime", mstartTime);
                SaveInstance.getInstance().putString("endTime", mendTime);
                spliteDetailTime(mstartTime, mendTime);
                // alarm keeps this object until the result arrives; onSafeSystemStatusChanged then
                // saves its open state.
                alarm = new DoorAlarm(true, startHour, startMinutes, endHour, endMinutes);
                try {
                    mSafeActionHandler.setAlarmTimeSegment("action_set_safe_alarmtime_open", alarm.toJson());
                } catch (JSONException e) {
                    showToast("时间段参数转化出错");
                    e.printStackTrace();
                }

            }
        } else {
            // An empty start shows a prompt only when the call comes from the end picker.
            if (!isStartTimer)
                showToast("请设置起始时间");
            isSucess = false;
        }
        return isSucess;

    }

    private void setEditTimeStatus(boolean state) {
        ALog.i("Aaadfad" + "state" + (state ? "tes" : "no"));
        // Focus, enabled state and clickability are all switched, so the TextViews accept no
        // clicks while the switch is off.
        start_time_edit.setFocusable(state);
        end_time_edit.setFocusable(state);
        end_time_edit.setEnabled(state);
        start_time_edit.setEnabled(state);
        end_time_edit.setClickable(state);
        start_time_edit.setClickable(state);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSafeActionHandler.releaseDoorModuleRight();
        mSafeActionHandler.removeSafeSystemChangedCallback(BluetDoorSettingActivity.class.getSimpleName(), this);
    }

    // 提示信息
    private void showToast(final String msg) {
        // Results can arrive off the UI thread, so the toast is posted to it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(BluetDoorSettingActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSafeSystemStatusChanged(String actionName, String value) {
        if (actionName.equals("action_set_door_alarm_duration")) {
            String lengthText;
            if (value.equals("action_success")) {
                mHandler.sendMessage(mHandler.obtainMessage(SET_ALARM_DURATION_SUCCESS));
                // Turns the seconds back into a label: 120 gives "2分", 30 gives "30秒", and 90
                // gives "1分" because of integer division.
                if (Integer.valueOf(timeLength) >= 60) {
                    lengthText = Integer.valueOf(timeLength) / 60 + "分";
                } else
                    lengthText = timeLength + "秒";
                // Stored under the key initMySpinner reads, so the spinner reopens on this value.
                SaveInstance.getInstance().putString("alarmLength", lengthText);
                safe.setAlarmLength(lengthText);
            } else {
                Message message = new Message();
                // Every failure reports the same no-Bluetooth text, whatever the reported value.
                message.obj = "没有连接蓝牙设备！";
                message.what = SET_ALARM_DURATION_FAILED;
                mHandler.sendMessage(message);
            }

        } else if (actionName.equals("action_set_safe_alarmtime_open")
                   || actionName
                           .equals("action_set_safe_alarmtime_close")) {
            if (value.equals("action_success")) {
                // Saves the open state of the last alarm sent, for both the open and the close
                // action; initStatus restores the switch from it.
                SaveInstance.getInstance().putBoolean("setTimeSegmentAlarm", alarm.isOpen());
                safe.setAlarmStatus(alarm);
                mHandler.sendMessage(mHandler.obtainMessage(SET_ALARM_TIME_SUCCESS));
            } else {
                // After a failed toggle, clearing enableSwitch makes the undo in mHandler a change
                // by code, so no new command goes out.
                if (switchToggled)
                    enableSwitch = false;
                Message message = new Message();
                message.obj = "没有连接蓝牙设备！";
                // arg1 tells the handler whether to undo the switch: 1 for a toggle, 0 for a
                // picker change.
                message.arg1 = switchToggled ? 1 : 0;
                message.what = SET_ALARM_TIME_FAILED;
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * The Handler is built with the Activity on the main thread, so handleMessage updates views
     * there.
     */
    private Handler mHandler = new Handler() {

        @SuppressLint("ShowToast")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SET_ALARM_DURATION_SUCCESS:
                showUtils.showMessage("设定报警时长成功", ShowToastUtils.SUCCESSINFO);
                break;
            case SET_ALARM_DURATION_FAILED:
                String errow1 = msg.obj.toString();
                showUtils.showMessage("设定报警时长失败，" + errow1, ShowToastUtils.ERRORINFO);
                break;
            case SET_ALARM_TIME_SUCCESS:
                doorAlarmTime.setChecked(doorAlarmTime.isChecked());
                showUtils.showMessage("报警间断设定成功", ShowToastUtils.SUCCESSINFO);
                break;
            case SET_ALARM_TIME_FAILED:
                // Undoes the user's toggle when the rejected command came from one. enableSwitch was cleared
                // in onSafeSystemStatusChanged, so this flip is not sent again.
                if (msg.arg1 == 1)
                    doorAlarmTime.setChecked(!doorAlarmTime.isChecked());
                String errow = msg.obj.toString();
                showUtils.showMessage("报警间断设定失败，" + errow, ShowToastUtils.ERRORINFO);

                break;
            }
        }
    };

    @Override
    public void onRequestModuleSuccess() {

    }

    @Override
    public void onActionResultFail(String cause, String description) {

    }
}
