/*
 * Runs a safety screen with entry tiles that open device screens, a switch that turns an alarm
 * system on or off, and an expandable list of alarm events grouped by date. When the fragment is
 * prepared and visible, loadAllDevices checks for a connected box and then either reuses the
 * cached door sensor count or queries the device manager, whose reply in onSendStatus starts the
 * event request on a background thread. The device manager, BluetoothSafeSystemActionHandler and
 * the cloud request report back through callbacks that only post codes to mHandler, which switches
 * the three panels, the switch and the toasts. The EnableSetSystemALarm flag is shared by the
 * lifecycle methods, these callbacks and the switch listener. When the flag is false, the next
 * switch change is treated as a programmatic update: it re-arms the flag and sends nothing.
 * Callbacks are registered in onResume and removed in onPause, so status only arrives while the
 * fragment is resumed.
 */
package com.galnovan.boxassistant.mainmenu.safe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.LoginActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.home.view.EntryImageView;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.BluetoothSafeSystemActionHandler;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SafeAlarmEvent;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BluetManageDoorSenorActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.TXSafeMemoryChahe;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.IDeviceOperateManagerListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorInfoManager;
import com.galnovan.boxassistant.security.bledevice.bluetoothlamp.BlueLightMainActivity;
import com.galnovan.boxassistant.security.mobcam.MobCamMainActivity;
import com.galnovan.boxassistant.utils.EventNotification;
import com.galnovan.widget.BaseFragment;
import com.galnovan.widget.SwitchButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SafeFragmentGroupList extends BaseFragment implements View.OnClickListener, IDeviceOperateManagerListener,BluetoothSafeSystemActionHandler.SafeSystemStatusChangedCallback,BluetoothSafeSystemActionHandler.SafeActionResultCallback  {

    /**
     * Shared singleton that holds the last alarm-system status. getAlarySystemWorkingStatus
     * replays that status instead of asking the handler again.
     */
    private TXSafeMemoryChahe txSafe; //单例内存共享

    private BluetoothSafeSystemActionHandler mSafeActionHandler;

    private SafeEventsDeviceAdapter evensAdapter;

    private EntryImageView mDoorSensor;
    private EntryImageView mMobelCam;
    private EntryImageView mBlueLamp;
    private EntryImageView mGasAlarm;


    private TextView login;

    private SwitchButton safeSwitch;

    private RelativeLayout safe_no_device_rel;
    private RelativeLayout safe_event_detail_rel;
    private RelativeLayout safe_loading_device_proess_rel;


    private RelativeLayout mDoorSensorBack;
    private RelativeLayout mMobelCamBack;
    private RelativeLayout mBlueLampBack;
    private RelativeLayout mGasAlarmBack;

    private ExpandableListView safe_events_list;
    private UploadDoorInfoManager deviceManager = null;

    private View rootView;

    private LayoutInflater inflat;
    private CloudCommunicateManager loginHelper;

    /**
     * Gate for the switch listener. While it is true, a check change sends an on or off command.
     * While it is false, the next change only sets it back to true, so switch updates made by code
     * do not echo back as commands.
     */
    private boolean EnableSetSystemALarm = false;
    private long TIME_OUT = 1000 * 8;

    /**
     * Alarm events keyed by the group label shown in each list row. The adapter reads this map
     * directly, so it must be replaced only through clear and putAll before a refresh message is
     * posted.
     */
    private Map<String, ArrayList<SafeAlarmEvent>> groupInfo = new HashMap<String, ArrayList<SafeAlarmEvent>>();


    /**
     * Set once onCreateView has built the views. lazyLoad and loadAllDevices both check it so that
     * no view is touched before it exists.
     */
    private boolean isPrepared;

    @Override
    protected void lazyLoad() {
        // isVisible is inherited from BaseFragment. Loading needs both flags, because visibility
        // can be reported before the view hierarchy exists.
        ALog.i("isvisible"+(isVisible?"yes":"no"));
        ALog.i("isPrepared"+(isPrepared?"yes":"no"));
        if(!isPrepared || !isVisible) {
            return;
        }
        loadAllDevices();
    }

    @Override
    protected void onVisible() {
        ALog.i("isvisible"+(isVisible?"yes":"no"));
        // Re-arms the switch so that a user change made after the tab appears is sent as a
        // command.
        EnableSetSystemALarm = true;
        super.onVisible();
    }


    @Override
    protected void onInvisible() {
        ALog.i("onInvisible"+(isVisible?"yes":"no"));
        EnableSetSystemALarm = false;
        // After the first time the tab is hidden, loadAllDevices may reuse the cached device count
        // instead of querying again. Before that, every load queries.
        firstEnter = false;
        super.onInvisible();
    }

    private boolean firstEnter = true;

    /**
     * Reloads after the box connection changes. It returns while the fragment is detached, and it
     * marks the device manager as needing a load so that the reload does not rely on stale data.
     */
    public void setConnectStatus(boolean isConnect) {
        if(getActivity() == null){
            return;
        }
        UploadDoorDeviceInfoManager.getInstance().setNeedLoad(true);
        loadAllDevices();
    }

    /**
     * Message codes for mHandler. Background callbacks post these codes so that all view changes
     * happen in handleMessage.
     */
    private final static int ACTION_QUERY_AUTH_FAILD = 0x00;
    private final static int CMD_REFRESH_ALARM_DETAIL_EVENTS = 0X01;
    private final static int CMD_REFRESH_NO_ALARM_DETAIL_EVENTS = 0X02;
    private final static int CMD_SHOW_MOBLECAM_TOAST = 0X03;
    private final static int DISPLAY_NO_DEVICE = 0X04;
    private final static int DISPLAY_FOUND_DEVICE = 0X05;
    private final static int DISPLAY_MESSAGE_COUNT = 0X06;
    private final static int MSG_NO_CONNECTED_STB = 0X07;
    private static final int SET_SAFE_ALARM_SYSTEM_OPEN_SUCCESS = 0X08;
    private static final int SET_SAFE_ALARM_SYSTEM_CLOSE_SUCCESS = 0X09;
    private static final int SET_SAFE_ALARM_SYSTEM_FAILED = 0X0A;

    private static final int GET_ALARM_SYSTEM_STATUS_OPEN= 0X0B;
    private static final int GET_ALARM_SYSTEM_STATUS_CLOSE = 0X0C;
    private static final int GET_ALARM_SYSTEM_STATUS_FAILED = 0X0D;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Messages posted from the event thread and from the device callbacks are handled there.
     */
    private Handler mHandler = new Handler() {
        @SuppressLint("ShowToast")
        @Override
        public void handleMessage(Message msg) {
            // text stays empty in the status cases, so nothing is appended to those toasts.
            String text = "";
            switch (msg.what) {
                //查询设备授权失败
                case ACTION_QUERY_AUTH_FAILD:
                    // The only prompt that passes true, so the login button is shown for an
                    // authorization failure.
                    showPromptText("\u5982\u679c\u60a8\u8fd8\u6ca1\u6709\u767b\u5f55\u8d26\u53f7\uff0c\u8bf7\u5148\u767b\u5f55\u518d\u8fdb\u884c\u64cd\u4f5c", true);
                    break;

                case CMD_REFRESH_ALARM_DETAIL_EVENTS:
                    initSafeSystemData();
                    // initSafeSystemData installs a new adapter over groupInfo, and
                    // notifyDataSetChanged then redraws the list from the map's current contents.
                    evensAdapter.notifyDataSetChanged();
                    break;

                //没有报警事件记录
                case CMD_REFRESH_NO_ALARM_DETAIL_EVENTS:
                    // A null obj, as posted for authenticationStat 0 or connectStat 4, falls back
                    // to the fixed text. connectStat -1 passes the remote result here as text.
                    if (msg.obj != null) {
                        text = msg.obj.toString();
                        showPromptText(text, false);
                    } else {
                        text = "\u6700\u8fd17\u5929\u65e0\u76f8\u5173\u8bb0\u5f55";
                        showPromptText(text,false);
                    }
                    break;
                case CMD_SHOW_MOBLECAM_TOAST:
                    Toast.makeText(getActivity(), "\u9a6c\u4e0a\u8fdb\u5165\u89c6\u9891\u76d1\u63a7\u754c\u9762", Toast.LENGTH_LONG).show();
                    break;
                case DISPLAY_NO_DEVICE:
                    text = "\u5982\u679c\u60a8\u8fd8\u6ca1\u6709\u8d2d\u4e70\u8bbe\u5907\u8bf7\u5148\u5230\u5e94\u7528\u5546\u573a\u53bb\u8d2d\u4e70\u8bbe\u5907\uff0c\u5982\u679c\u5df2\u7ecf\u8d2d\u4e70\u8bf7\u70b9\u51fb \u4e0a\u9762\u5e94\u7528\u5148\u8fde\u63a5\u8bbe\u7f6e\u76f8\u5e94\u7684\u8bbe\u5907";
                    showPromptText(text, false);
                    break;

                case DISPLAY_FOUND_DEVICE:
                    // The switch is enabled once devices are known. MSG_NO_CONNECTED_STB is the
                    // case that disables it.
                    safeSwitch.setEnabled(true);
                    break;
                case MSG_NO_CONNECTED_STB:
                    showPromptText("\u60a8\u5f53\u524d\u6ca1\u6709\u8fde\u63a5\u673a\u9876\u76d2", false);
                    safeSwitch.setEnabled(false);
                    break;
                case SET_SAFE_ALARM_SYSTEM_OPEN_SUCCESS:
                    text = msg.obj.toString();
                    showMessage(text, ShowToastUtils.SUCCESSINFO);
                    break;
                case SET_SAFE_ALARM_SYSTEM_CLOSE_SUCCESS:
                    text = msg.obj.toString();
                    showMessage(text, ShowToastUtils.SUCCESSINFO);
                    break;
                case SET_SAFE_ALARM_SYSTEM_FAILED:
                    text = msg.obj.toString();
                    // onSafeSystemStatusChanged cleared EnableSetSystemALarm before posting this
                    // code. The revert below therefore fires the listener only to re-arm the flag,
                    // and no opposite command is sent.
                    showMessage("\u8bbe\u5b9a\u5b89\u9632\u6a21\u5f0f\u5931\u8d25\uff0c" + text, ShowToastUtils.ERRORINFO);
                    safeSwitch.setChecked(!safeSwitch.isChecked());
                    break;

                case GET_ALARM_SYSTEM_STATUS_OPEN:
                    // No change event comes when the switch is already checked, so the flag is
                    // re-armed here.
                    if (safeSwitch.isChecked()) {
                        EnableSetSystemALarm = true;
                    }
                    safeSwitch.setChecked(true);
                    showMessage("\u5b89\u9632\u6a21\u5f0f\u5df2\u7ecf\u5f00\u542f" + text, ShowToastUtils.SUCCESSINFO);
                    break;

                case GET_ALARM_SYSTEM_STATUS_CLOSE:
                    // EnableSetSystemALarm was cleared by the caller, so if this call changes the
                    // switch, the listener re-arms the flag instead of turning the system off.
                    safeSwitch.setChecked(false);
                    showMessage("\u5b89\u9632\u6a21\u5f0f\u5df2\u7ecf\u5173\u95ed" + text, ShowToastUtils.SUCCESSINFO);
                    break;
                case GET_ALARM_SYSTEM_STATUS_FAILED:
                    showMessage("\u83b7\u53d6\u5b89\u9632\u6a21\u5f0f\u5931\u8d25" + text, ShowToastUtils.ERRORINFO);
                    break;

            }
        }
    };


    /**
     * Switches to the no-device panel and puts text into it. INVISIBLE, not GONE, keeps the login
     * button's space in the layout when it is hidden.
     */
    void showPromptText(String text, boolean isShowLogin) {
        safe_event_detail_rel.setVisibility(View.GONE);
        safe_loading_device_proess_rel.setVisibility(View.GONE);
        safe_no_device_rel.setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.safe_no_events_txt)).setText(text);
        if (isShowLogin) {
            login.setVisibility(View.VISIBLE);
        } else {
            login.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment instance is kept across configuration changes, so fields such as groupInfo
        // and firstEnter survive. onCreateView then runs again and rebinds every view field.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        txSafe = TXSafeMemoryChahe.getInstance();
        deviceManager = UploadDoorDeviceInfoManager.getInstance();
        // Set before any view exists, but lazyLoad only runs loading after the views below are
        // bound and the fragment is visible.
        isPrepared = true;
        mSafeActionHandler = BluetoothSafeSystemActionHandler.getInstance();
        loginHelper = CloudCommunicateManager.getInstance();
        rootView = inflater.inflate(R.layout.safe_home_framgment, container, false);
        safe_no_device_rel = (RelativeLayout) rootView.findViewById(R.id.safe_no_device_rel);
        safe_event_detail_rel = (RelativeLayout) rootView.findViewById(R.id.safe_event_detail_rel);
        safe_loading_device_proess_rel = (RelativeLayout) rootView.findViewById(R.id.safe_loading_device_proess_rel);

        //门磁模块
        mDoorSensorBack = (RelativeLayout) rootView.findViewById(R.id.door_sensor_back);
        mDoorSensor = (EntryImageView) rootView.findViewById(R.id.door_sensor_img);
        mDoorSensorBack.setOnClickListener(this);
        mDoorSensor.setOnClickListener(this);
        mDoorSensor.setbPressColorFiler(true);
        //摄像头模块
        mMobelCamBack = (RelativeLayout) rootView.findViewById(R.id.phone_camer_back);
        mMobelCam = (EntryImageView) rootView.findViewById(R.id.phone_camer_img);
        mMobelCamBack.setOnClickListener(this);
        mMobelCam.setOnClickListener(this);
        mMobelCam.setbPressColorFiler(true);

        //蓝牙灯模块
        mBlueLampBack = (RelativeLayout) rootView.findViewById(R.id.blue_lamp_back);
        mBlueLamp = (EntryImageView) rootView.findViewById(R.id.blue_lamp_img);
        mBlueLampBack.setOnClickListener(this);
        mBlueLamp.setOnClickListener(this);
        mBlueLamp.setbPressColorFiler(true);

        //煤气报警模块
        mGasAlarmBack = (RelativeLayout) rootView.findViewById(R.id.gas_alarm_back);
        mGasAlarm = (EntryImageView) rootView.findViewById(R.id.gas_alarm_img);
        mGasAlarmBack.setOnClickListener(this);
        mGasAlarm.setOnClickListener(this);
        mGasAlarm.setbPressColorFiler(true);

        safeSwitch = (SwitchButton) rootView.findViewById(R.id.safe_home_alarm_system_swtich);

        login=(TextView)rootView.findViewById(R.id.safe_login_btn); //登录；

        //登录
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(),LoginActivity.class);
                startActivity(intent);
            }
        });

        // Change events come both from the user and from setChecked calls in mHandler.
        // EnableSetSystemALarm tells them apart, and a result arrives later through
        // onSafeSystemStatusChanged.
        safeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ALog.i("EnableSetSystemALarm"+(EnableSetSystemALarm?"yews":"no"));
                if (EnableSetSystemALarm) {
                    if (isChecked) {
                        mSafeActionHandler.turnOnSafeSystem();
                        showMessage("\u6b63\u5728\u5f00\u542f\u5b89\u9632\u6a21\u5f0f\uff0c\u8bf7\u7a0d\u7b49...", ShowToastUtils.INFO);
                    } else {
                        mSafeActionHandler.turnOffSafeSystem();
                        showMessage("\u6b63\u5728\u5173\u95ed\u5b89\u9632\u6a21\u5f0f\uff0c\u8bf7\u7a0d\u7b49...", ShowToastUtils.INFO);
                    }
                    ALog.i("sendMessage");
                } else {
                    // This branch consumes one programmatic change and re-arms the gate. With it,
                    // only the first change after the flag is cleared is ignored.
                    EnableSetSystemALarm = true;
                }
            }
        });

        // Kept so that the adapter can inflate rows after onCreateView returns.
        inflat = inflater;
        return rootView;
    }


    protected void showMessage(final String msg, int status) {
        if (getActivity() != null) {
            // The toast is posted to the UI thread. The activity is checked again inside run(),
            // because the fragment may detach before the runnable executes. The status argument is
            // not used.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }


    /**
     * 刷新安防数据
     */
    void initSafeSystemData() {
        // Shows the events panel and hides the other two. A fresh adapter is attached on each
        // call, so every refresh rebuilds all rows from groupInfo.
        safe_no_device_rel.setVisibility(View.GONE);
        safe_loading_device_proess_rel.setVisibility(View.GONE);
        safe_event_detail_rel.setVisibility(View.VISIBLE);

        safe_events_list = (ExpandableListView) rootView.findViewById(R.id.safe_events_list);

        evensAdapter = new SafeEventsDeviceAdapter();
        safe_events_list.setAdapter(evensAdapter);
        // 不显示图标
        safe_events_list.setGroupIndicator(null);
        // 不显示分液线
        safe_events_list.setDivider(null);
    }


    /**
     * 加载所有设备
     */
    private void loadAllDevices() {
        // Also guards the call from setConnectStatus, which can come while the tab is hidden.
        if (!isPrepared || !isVisible) {
            return;
        }
        BoxInfo boxInfo = ConnectionManager.getInstance().getTarget();
        if (boxInfo == null) {
            // With no target box, the switch is disabled and no device query or status request is
            // made.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_NO_CONNECTED_STB));
        } else {
            // The cached count is used only after the first hide. On the first entry the query
            // always runs, and its answer comes back through onSendStatus.
            if (((UploadDoorDeviceInfoManager) deviceManager).getDevicesCount() > 0&&!firstEnter) {
                mHandler.sendMessage(mHandler.obtainMessage(DISPLAY_FOUND_DEVICE));
                initgGroupDates();
            } else {
                ((UploadDoorDeviceInfoManager) deviceManager).operateDevice("action_query_all_doorsenors", null, this);
            }
            // The status is requested in both branches, so the switch reflects the system even
            // while the device query is still pending.
            getAlarySystemWorkingStatus();
        }

    }


    /**
     * Registers for status changes under the class's simple name and takes the action-result
     * callback and the door module right. onPause releases each of these in turn.
     */
    @Override
    public void onResume() {
        ALog.i("");
        EnableSetSystemALarm = true;
        mSafeActionHandler.addSafeSystemStatusChangedCallback(
                SafeFragmentGroupList.class.getSimpleName(), this);
        mSafeActionHandler.setSafeActionResultCallback(this);
        mSafeActionHandler.requestDoorModuleRight();
        super.onResume();
    }


    /**
     * A null or empty cache asks the handler, and the answer comes back through
     * onSafeSystemStatusChanged. Otherwise the cached action string is replayed as a GET_STATUS
     * result without any Bluetooth round trip.
     */
    private void getAlarySystemWorkingStatus() {
        if(txSafe.getStatus() == null || txSafe.getStatus().equals("")){
            mSafeActionHandler.requestSystemWorkingStatus();
        }else {
            String statusFlag = TXSafeMemoryChahe.getInstance().getStatus();
            this.onSafeSystemStatusChanged("action_home_safety_system_GET_STATUS",statusFlag);
        }

    }

    /**
     * 计算最近几天的日期并请求报警事件
     */
    private void initgGroupDates() {
        // Runs on a new thread, so everything it posts back must go through mHandler.
        new Thread(new Runnable() {
            public void run() {
                List<String> tempgroupData = new ArrayList<String>();
                //APP加载事件列表当天的
                Calendar cal = Calendar.getInstance();
                // Lenient mode lets DATE fall to zero or below and roll into the previous month.
                // On the 3rd, i = 5 sets DATE to -2, which resolves to two days before the last
                // day of the previous month.
                cal.setLenient(true);
                SimpleDateFormat myFmt1 = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                // Builds six stamps at the current time of day: today at index 0 back to five days
                // ago at index 5. The newest is passed as startDate and the oldest as endDate.
                for (int i = 0; i < 6; i++) {
                    //获取当前时间作为开始时间
                    cal.setTime(new Date());
                    //从当前时间往前推i天
                    int day = cal.get(Calendar.DATE) - i;
                    cal.set(Calendar.DATE, day);
                    tempgroupData.add(myFmt1.format(cal.getTime()));
                    ALog.i("myFmt1.format(cal.getTime())" + myFmt1.format(cal.getTime()));
                }
                //请求包含开始时间和结束时间
                doReqeustalarmEvents(-1, tempgroupData.get(0), tempgroupData.get(5));
            }
        }).start();
    }


    /**
     * 请求报警事件
     */
    private void doReqeustalarmEvents(final int length, String startDate, String endDate) {
        // Events are requested only while the device manager reports at least one device. stamp
        // "-1" and messageNum 20 describe the request sent with the current account.
        ALog.i("doReqeustalarmEventsstartDate" + startDate + "endDate" + endDate);
        DoorDevice doorInfo = new DoorDevice();
        if (UploadDoorDeviceInfoManager.getInstance().getDevicesCount() > 0) {
            doorInfo.stamp = "-1";
            doorInfo.messageNum = 20;
            CloudCommunicateManager.getInstance().downLoadDeviceDataByMessageNum(UserAccountManager.getInstance().getAccount(), doorInfo, new RemoteProcessListener() {
               @Override
               public void onProcessStatus(int syncType, int authenticationStat, int connectStat, Object result) {
                   // The three checks are independent, so one callback can post more than one
                   // no-records message. Each one leads to the same no-device panel.
                   if (authenticationStat == 0) {
                       mHandler.sendMessage(mHandler.obtainMessage(CMD_REFRESH_NO_ALARM_DETAIL_EVENTS, null));
                   }
                   if (connectStat == 4) {
                       mHandler.sendMessage(mHandler.obtainMessage(CMD_REFRESH_NO_ALARM_DETAIL_EVENTS, null));
                   }
                   if (connectStat == -1) {
                       Message msg = mHandler.obtainMessage(CMD_REFRESH_NO_ALARM_DETAIL_EVENTS);
                       msg.obj = result;
                       mHandler.sendMessage(msg);
                   }
               }
           });
        }
        // groupInfo is only replaced when doorInfo holds grouped events after the request call
        // returns. Otherwise the list keeps its earlier contents.
        if (doorInfo.getGroupInfo().size() > 0) {
            groupInfo.clear();
            groupInfo.putAll(doorInfo.getGroupInfo());
            mHandler.sendMessage(mHandler.obtainMessage(CMD_REFRESH_ALARM_DETAIL_EVENTS, doorInfo.getGroupInfo()));
        }
    }


    @Override
    public void onClick(View v) {
        // Each tile and its background share one action, so either view id leads to the same
        // screen.
        switch (v.getId()) {
            case R.id.door_sensor_back:
            case R.id.door_sensor_img:
                //跳转到门磁设备主界面
                jumpBluetoothDoor();
                break;
            case R.id.phone_camer_back:
            case R.id.phone_camer_img:
                // 手机摄像头
                jumpPhoneMonitor();
                break;
            case R.id.blue_lamp_back:
            case R.id.blue_lamp_img:
                //蓝牙灯
                jumpBluetoothLight();
                break;
            case R.id.gas_alarm_back:
            case R.id.gas_alarm_img:
                //煤气报警器
                Toast.makeText(getActivity(), "\u8be5\u6a21\u5757\u6b63\u5728\u5b8c\u5584,\u656c\u8bf7\u671f\u5f85", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

	/**
	 * 跳转到手机直播界面
	 */
	private void jumpPhoneMonitor(){
		// The camera screen needs a logged-in account, not a connected box. A null account only
		// shows a toast.
		Context mContext = getActivity();
        String account = CloudCommunicateManager.getInstance().currentLoginAccount();
    	if(account == null){
    		Toast.makeText(mContext, "\u8bf7\u5148\u767b\u5f55\u4e2a\u4eba\u8d26\u53f7", Toast.LENGTH_LONG).show();
    	}else{
        	Intent intent = new Intent(mContext,MobCamMainActivity.class);
        	mContext.startActivity(intent);
    	}
	}

	/**
	 * 跳转到蓝牙蓝灯界面
	 */
	private void jumpBluetoothLight(){
		// Without a target box, a showPopDiscover notification is posted for whichever listener
		// handles it, and no screen is opened.
		BoxInfo cbox = ConnectionManager.getInstance().getTarget();
        if (cbox == null) {
            EventNotification.getInstance().postNotification("showPopDiscover", null);
            return;
        }
        Intent intent = new Intent(getActivity(), BlueLightMainActivity.class);
        getActivity().startActivity(intent);
	}

	/**
	 * 跳转到蓝牙门磁
	 */
	private void jumpBluetoothDoor(){
		// Uses the same box check as the lamp screen before opening the door sensor manager.
		BoxInfo cbox = ConnectionManager.getInstance().getTarget();
        if (cbox == null) {
            EventNotification.getInstance().postNotification("showPopDiscover", null);
            return;
        }
        Intent intent = new Intent(getActivity(), BluetManageDoorSenorActivity.class);
        getActivity().startActivity(intent);
	}


    /**
     * Reply to the door sensor query from loadAllDevices. Only the action_query_all_doorsenors
     * action is handled, and status 0 means the authorization query failed.
     */
    @Override
    public void onSendStatus(String actionType, int status, String info, Map<String, DoorDevice> devices) {
        if (actionType.equals("action_query_all_doorsenors")) {
            if (status == 0) { //查询设备授权失败
                ALog.i("0-\u67e5\u8be2\u8bbe\u5907\u6388\u6743\u5931\u8d25");
                mHandler.sendMessage(mHandler.obtainMessage(ACTION_QUERY_AUTH_FAILD));
            } else {
                ALog.i("-onSendStatus+devices" + (devices == null ? 0 : devices.size()));
                if (null != devices && devices.size() > 0) {
                    ((UploadDoorDeviceInfoManager) deviceManager).setNeedLoad(true);
                    getAlarySystemWorkingStatus();//有设备的话去获取安防状态
                    mHandler.sendMessage(mHandler.obtainMessage(DISPLAY_FOUND_DEVICE));
                    initgGroupDates();
                } else {
                    // With no devices the gate is cleared, so the next switch change is not sent
                    // as a command.
                    EnableSetSystemALarm = false;
                    mHandler.sendMessage(mHandler.obtainMessage(DISPLAY_NO_DEVICE));//该账户下没有设备
                }
            }
        }
    }



    /**
     * Each key in groupInfo is one group with exactly one child row, and that row lists all of the
     * group's abnormal events. Positions index into a fresh keySet array on each call, so the
     * order stays consistent only while the map is unchanged.
     */
    private class SafeEventsDeviceAdapter extends BaseExpandableListAdapter {
        private class GroupHolder {
            private TextView groupDate;
            private LinearLayout safeEventDetail;
            private ImageView groupIndicater;
            private ImageView groupIcon;
        }

        private class ChildHolder {
            private LinearLayout safeEventDetail;
            private TextView groupDate;
            private RelativeLayout event_date_relay; //日期
            private RelativeLayout safe_moblecam_detail_lay;
            private LinearLayout eventsLayout;
            private ImageView goMoblCamBtn;
        }

        /**
         * Group and child rows inflate the same layout. Group rows hide the event detail part, and
         * child rows hide the date part.
         */
        @Override
        public int getGroupCount() {
            return groupInfo.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            Object[] key = groupInfo.keySet().toArray();
            return groupInfo.get(key[groupPosition].toString());
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object[] key = groupInfo.keySet().toArray();
            return groupInfo.get(key[groupPosition].toString()).get(childPosition);
        }


        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            ALog.i("onGroupExpanded groupPosition" + groupPosition);
        }

        /**
         * Shows the group key as the date text and swaps the up or down arrow image according to
         * isExpanded. This image replaces the default indicator removed in initSafeSystemData.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            final GroupHolder holder;
            if (view == null) {
                view = inflat.inflate(R.layout.safe_event_item, null);
                holder = new GroupHolder();
                holder.groupDate = (TextView) view.findViewById(R.id.event_doorsenor_date_txt);
                holder.groupIndicater = (ImageView) view.findViewById(R.id.safe_externTubiao);
                holder.groupIcon = (ImageView) view.findViewById(R.id.home_tab_safe_icon);
                holder.safeEventDetail = (LinearLayout) view.findViewById(R.id.safe_event_detail_relay);
                view.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            ALog.i("group");
            holder.safeEventDetail.setVisibility(View.GONE); //关闭日期

            Object[] key = groupInfo.keySet().toArray();
            if (groupInfo.get(key[groupPosition].toString()).size() > 0) {
                boolean hasAlarm = groupInfo.get(key[groupPosition].toString()).get(0).isAbNormal();
            }
            holder.groupDate.setText(key[groupPosition].toString());
            if (isExpanded) {
                holder.groupIndicater.setBackgroundResource(R.drawable.home_tab_indicator_up);
            } else {
                holder.groupIndicater.setBackgroundResource(R.drawable.home_tab_indicator_down);
            }
            return view;
        }

        /**
         * Rebuilds the event lines on every bind. A group with no events shows one green notice
         * and hides the camera area, and events not flagged abnormal add no line.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            Object[] key = groupInfo.keySet().toArray();

            final ChildHolder holder;
            if (view == null) {
                view = inflat.inflate(R.layout.safe_event_item, null);
                holder = new ChildHolder();
                holder.goMoblCamBtn = (ImageButton) view.findViewById(R.id.safe_moblecam_dvr_imgbtn);
                holder.safeEventDetail = (LinearLayout) view.findViewById(R.id.safe_event_detail_relay);
                holder.eventsLayout = (LinearLayout) view.findViewById(R.id.safe_event_detail_lay);
                holder.event_date_relay = (RelativeLayout) view.findViewById(R.id.event_date_lay);
                holder.safe_moblecam_detail_lay = (RelativeLayout) view.findViewById(R.id.safe_moblecam_detail_lay);
                view.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            holder.safeEventDetail.setVisibility(View.VISIBLE);
            holder.event_date_relay.setVisibility(View.GONE);   // 关闭日期
            // A recycled row still holds the lines from its last group, so they are cleared before
            // new lines are added.
            holder.eventsLayout.removeAllViews();
            int count = groupInfo.get(key[groupPosition].toString()).size();  //报警事件数量
            if (count > 0) {
                holder.safe_moblecam_detail_lay.setVisibility(View.VISIBLE);
                for (int j = 0; j < count; j++) {
                    SafeAlarmEvent safeEvent = groupInfo.get(key[groupPosition].toString()).get(j);

                    // For each abnormal event, the camera button gets the shared click listener
                    // and a 12sp black line reading the event date and the event text.
                    if (safeEvent != null && safeEvent.isAbNormal()) { //只显示异常事件
                        holder.goMoblCamBtn.setTag(this);
                        TextView abnormal_count_txt = (TextView) view.findViewById(R.id.abnormal_alarm_count_txt);
                        abnormal_count_txt.setText("\u5f02\u5e38\u62a5\u8b66");

                        holder.goMoblCamBtn.setOnClickListener(mobCamClickListener);
                        //添加事件时间和内容
                        TextView door_name_txt = new TextView(getActivity());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                        door_name_txt.setLayoutParams(params);
                        door_name_txt.setText(safeEvent.getEventDate() + " " + safeEvent.getEvent());
                        door_name_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        door_name_txt.setTextColor(getResources().getColor(android.R.color.black));
                        holder.eventsLayout.addView(door_name_txt);
                    }
                }
            } else {
                // The camera area is shown only for groups that contain events.
                holder.safe_moblecam_detail_lay.setVisibility(View.GONE);  //隐藏手机摄像头
                //没有事件时显示无异常提示
                TextView door_name_txt = new TextView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                door_name_txt.setLayoutParams(params);
                door_name_txt.setText("\u4eca\u5929\u65e0\u5f02\u5e38\u60c5\u51b5\u53d1\u751f");
                door_name_txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                door_name_txt.setTextColor(getResources().getColor(R.color.green));
                holder.eventsLayout.addView(door_name_txt);
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }


    /**
     * The camera button in event rows only posts CMD_SHOW_MOBLECAM_TOAST, so the toast is shown
     * from handleMessage.
     */
    private View.OnClickListener mobCamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mHandler.sendMessage(mHandler.obtainMessage(CMD_SHOW_MOBLECAM_TOAST));
        }
    };



    @Override
    public void onRequestModuleSuccess() {

    }

    @Override
    public void onActionResultFail(String action, String desc) {

    }

    /**
     * Handles both command results and status reads, and only posts to mHandler, so it can be
     * called from any thread. Open and close results carry action_success or another value, and
     * GET_STATUS carries the open or close action string or action_fail_no_connected_device.
     */
    @Override
    public void onSafeSystemStatusChanged(String action, String status) {
        ALog.i("onSafeSystemStatusChanged"+status);
        if (action
                .equals("action_home_safety_system_open")
                || action
                .equals("action_home_safety_system_close")) {

            // The Message is built by hand because obj and what depend on the branch. It is sent
            // on both paths.
            Message msg = new Message();
            if (status.equals("action_success")) {//操作成功
                // The cached value is the action string itself, such as
                // "action_home_safety_system_open". This matches what the GET_STATUS branch
                // expects as status when it is replayed.
                txSafe.setStatus(action);
                if (action.equals("action_home_safety_system_open")) {
                    msg.obj = "\u6ce8\u610f\uff1a\u5b89\u9632\u6a21\u5f0f\u5df2\u6253\u5f00";
                    msg.what = SET_SAFE_ALARM_SYSTEM_OPEN_SUCCESS;
                } else {
                    msg.obj = "\u6ce8\u610f\uff1a\u5b89\u9632\u6a21\u5f0f\u5df2\u5173\u95ed";
                    msg.what = SET_SAFE_ALARM_SYSTEM_CLOSE_SUCCESS;
                }
                mHandler.sendMessage(msg);
            } else {
                // Cleared before the failure message, because the handler flips the switch back.
                // That flip must only re-arm the flag, not send the opposite command.
                EnableSetSystemALarm = false;
                msg.obj = "\u6ca1\u6709\u8fde\u63a5\u84dd\u7259\u8bbe\u5907\uff01";
                msg.what = SET_SAFE_ALARM_SYSTEM_FAILED;
                mHandler.sendMessage(msg);
            }

        } else  if (action.equals("action_home_safety_system_GET_STATUS")){
                if (status.equals("action_home_safety_system_open")) {//开启
                    // Cleared so that the setChecked(true) made in the handler does not send a
                    // turn-on command. If the switch is already checked, the handler re-arms the
                    // flag itself.
                    EnableSetSystemALarm = false;
                    mHandler.sendMessage(mHandler.obtainMessage(GET_ALARM_SYSTEM_STATUS_OPEN));
                } else if(status.equals("action_home_safety_system_close")){//关闭
                    // Cleared so that the handler's setChecked(false) is not sent as a turn-off
                    // command.
                    EnableSetSystemALarm = false;
                    mHandler.sendMessage(mHandler.obtainMessage(GET_ALARM_SYSTEM_STATUS_CLOSE));

                }else if(status.equals("action_fail_no_connected_device")) {//没有获取到信息
                    // The switch is left as it is here, so the flag stays armed and the user's
                    // next switch change is sent.
                    EnableSetSystemALarm = true;
                    Message msg = new Message();
                    msg.obj = "\u6ca1\u6709\u8fde\u63a5\u84dd\u7259\u8bbe\u5907\uff01";
                    msg.what = GET_ALARM_SYSTEM_STATUS_FAILED;
                    mHandler.sendMessage(msg);
                }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the callbacks under the same key used in onResume and gives back the door module
        // right. Clearing the gate afterwards stops changes made while paused from being sent.
        mSafeActionHandler.removeSafeSystemChangedCallback(
                SafeFragmentGroupList.class.getSimpleName(), this);
        mSafeActionHandler.setSafeActionResultCallback(null);
        mSafeActionHandler.releaseDoorModuleRight();
        ALog.i("onPause");
        EnableSetSystemALarm = false;
    }



}
