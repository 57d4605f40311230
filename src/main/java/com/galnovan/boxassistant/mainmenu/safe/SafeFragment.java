/*
 * Drives the home-security screen: four entry tiles open the door-sensor, phone-camera and lamp
 * screens (the gas tile only shows a toast), a switch turns security mode on and off, and a list
 * shows recent alarm events. loadAllDevices either reuses the cached door-sensor count for the
 * connected box or queries the sensors, and onSendStatus then asks for the mode status and the
 * event history. Worker callbacks and the bound DoorAlarmService write into mChangeGroupInfos and
 * post codes to mHandler, which changes the views and copies that list into the one the adapter
 * reads. Callbacks and the service binding are set up in onResume and removed in onPause.
 */
package com.galnovan.boxassistant.mainmenu.safe;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.LoginActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.home.view.EntryImageView;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.BluetoothSafeSystemActionHandler;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.BluetoothSafeSystemActionHandler.SafeActionResultCallback;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.BluetoothSafeSystemActionHandler.SafeSystemStatusChangedCallback;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SafeAlarmEvent;
import com.galnovan.boxassistant.mainmenu.safe.doorsenor.SmartSafetyEventsManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BLuetDoorListActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BluetManageDoorSenorActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.DoorAlarmService;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.DoorHistoryEventsActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.OnDoorEventCommingListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.DoorDevice;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.TXSafeMemoryChahe;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.IDeviceOperateManagerListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorDeviceInfoManager;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorInfoManager;
import com.galnovan.boxassistant.security.bledevice.bluetoothlamp.BlueLightMainActivity;
import com.galnovan.boxassistant.security.mobcam.MobCamMainActivity;
import com.galnovan.boxassistant.shop.TxShopMainActivity;
import com.galnovan.boxassistant.statistic.StatisticManager;
import com.galnovan.boxassistant.utils.EventNotification;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.widget.BaseFragment;
import com.galnovan.widget.SwitchButton;

import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as the click listener for the tiles, the listener for the door-sensor query (onSendStatus),
 * and the receiver of security-mode status and action results from
 * BluetoothSafeSystemActionHandler.
 */
public class SafeFragment extends BaseFragment implements OnClickListener, IDeviceOperateManagerListener, SafeSystemStatusChangedCallback, SafeActionResultCallback{

	/**
	 * Each tile is a pair of an image and its background layout; both views of a pair share one
	 * case in onClick.
	 */
	private EntryImageView mDoorSensor;//门磁设置

	private EntryImageView mMobelCam;//手机摄像头

	private EntryImageView mBlueLamp;//蓝牙灯

	private EntryImageView mGasAlarm;//燃气报警

    private RelativeLayout mDoorSensorBack;//背景

    private RelativeLayout mMobelCamBack;

    private RelativeLayout mBlueLampBack;

    private RelativeLayout mGasAlarmBack;

    /**
     * Set true only as the last step of onCreateView. loadAllDevices and setConnectStatus check it
     * so they never touch views or mSafeActionHandler before these are assigned.
     */
    private boolean isPrepared;

    private SwitchButton safeSwitch;

    private BluetoothSafeSystemActionHandler mSafeActionHandler;

    /**
     * Holds the UploadDoorDeviceInfoManager singleton under its base type, so it is cast back
     * wherever getDevicesCount or setNeedLoad is needed.
     */
    private UploadDoorInfoManager deviceManager = null;

    /**
     * The security-mode state last confirmed, or set on purpose by this code. The switch listener
     * sends a command only when the new checked value differs from it. So every programmatic
     * setChecked is preceded by setting this flag to the same value, which keeps it from sending a
     * command.
     */
    private boolean EnableSetSystemALarm = false;

    private DoorAlarmService doorService;

    private TXSafeMemoryChahe txSafe;

    private long TIME_OUT = 8000;

    private TextView login;

    private ListView dEventsList;

    private SafeEventAdapter eventAdpter;

    /**
     * Three panels: showPromptText shows the no-device/prompt panel and initSafeSystemData shows
     * the event list. Both hide the loading panel, so at most one of the first two is visible
     * after either call.
     */
    private RelativeLayout safe_no_device_rel, safe_event_detail_rel, safe_loading_device_proess_rel;

    private LayoutInflater inflat;

    private View rootView;

    private ShowToastUtils showUtils;

    /**
     * Receiving list, newest event first. It is filled by the service listener (capped at 30) and
     * replaced by the history request. The adapter never reads it directly.
     */
    private ArrayList<SafeAlarmEvent> mChangeGroupInfos = new ArrayList<SafeAlarmEvent>();

    /**
     * The snapshot the adapter reads. initSafeSystemData replaces it with a shallow clone of
     * mChangeGroupInfos, so changes to the receiving list show only after a
     * CMD_REFRESH_ALARM_DETAIL_EVENTS message.
     */
    private ArrayList<SafeAlarmEvent> mRefreshGroupInfos = new ArrayList<SafeAlarmEvent>();

    /**
     * Logs the two flags and calls loadAllDevices, which does nothing unless both isPrepared and
     * the inherited isVisible are true.
     */
    @Override
    protected void lazyLoad() {
        ALog.i("isvisible"+(isVisible?"yes":"no"));
        ALog.i("isPrepared"+(isPrepared?"yes":"no"));
                loadAllDevices();
    }


    @Override
    protected void onVisible() {
        ALog.i("isvisible"+(isVisible?"yes":"no"));
        super.onVisible();
    }

    @Override
    protected void onInvisible() {
        ALog.i("onInvisible"+(isVisible?"yes":"no"));
        super.onInvisible();
    }

    /**
     * Ignored while detached. On a new connection it reloads devices and, once views exist, asks
     * again for the door module right. On either value it marks the device manager as needing a
     * reload.
     */
    public void setConnectStatus(boolean connect) {
        if (getActivity() != null) {
            if (connect) {
                loadAllDevices();
                if( isPrepared)
                   mSafeActionHandler.requestDoorModuleRight();
            }
            UploadDoorDeviceInfoManager.getInstance().setNeedLoad(true);
        }
    }

    /**
     * Connection to DoorAlarmService. Each live door event is pushed to the front of
     * mChangeGroupInfos and the oldest one is dropped past 30 entries. For example, with 30 stored
     * the list grows to 31 and index 30 is removed. A refresh message then moves the list to the
     * adapter.
     */
    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            doorService = ((DoorAlarmService.LocalBinder) service).getService();
            doorService.setDoorEventListener(new OnDoorEventCommingListener() {

                @Override
                public void onDoorEventComming(SafeAlarmEvent event) {
                    mChangeGroupInfos.add(0, event);
                    if (mChangeGroupInfos.size() > 30) {
                        mChangeGroupInfos.remove(mChangeGroupInfos.size() - 1);
                    }
                    mHandler.obtainMessage(CMD_REFRESH_ALARM_DETAIL_EVENTS).sendToTarget();
                }
            });
        }

        // Clears the listener so the service stops calling into this fragment after it
        // disconnects.
        public void onServiceDisconnected(ComponentName className) {
            if (doorService != null) {
                doorService.setDoorEventListener(null);
            }
            doorService = null;
        }
    };

    /**
     * Result of bindService in onResume. onPause unbinds only when this is true.
     */
    private boolean isBindService = false;

    /**
     * Retaining the instance keeps fields such as mChangeGroupInfos and EnableSetSystemALarm
     * across configuration changes, while onCreateView rebuilds the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Asks for all door sensors of the current account's house (kind 2, type "doors"). The answer
     * comes back in onSendStatus under the same action string, which is why that method checks for
     * it.
     */
    private void queryDoorDevice() {
        DoorDevice device = new DoorDevice();
        device.kind = 2;// 查询所有
        device.id = UserAccountManager.getInstance().getAccount().house.id;
        device.eqptType = "doors";
        UploadDoorDeviceInfoManager.getInstance().operateDevice(
                "action_query_all_doorsenors",
                device, this);
    }

    /**
     * Fetches the shared managers first, because loadAllDevices and the click handlers use them.
     * It then inflates and wires the views. isPrepared is raised only at the end.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        txSafe = TXSafeMemoryChahe.getInstance();
        inflat = inflater;
        deviceManager = UploadDoorDeviceInfoManager.getInstance();
        mSafeActionHandler = BluetoothSafeSystemActionHandler.getInstance();
        rootView = inflater.inflate(R.layout.safe_home_framgment, container, false);
        safe_no_device_rel = (RelativeLayout) rootView.findViewById(R.id.safe_no_device_rel);
        safe_event_detail_rel = (RelativeLayout) rootView.findViewById(R.id.safe_event_detail_rel);
        safe_loading_device_proess_rel = (RelativeLayout) rootView
                .findViewById(R.id.safe_loading_device_proess_rel);

        mDoorSensorBack = (RelativeLayout) rootView
                .findViewById(R.id.door_sensor_back);

        mDoorSensor = (EntryImageView) rootView
                .findViewById(R.id.door_sensor_img);

        mDoorSensorBack.setOnClickListener(this);

        mDoorSensor.setOnClickListener(this);
        mDoorSensor.setbPressColorFiler(true);
        // 手机监控
        mMobelCamBack = (RelativeLayout) rootView
                .findViewById(R.id.phone_camer_back);

        mMobelCam = (EntryImageView) rootView.findViewById(R.id.phone_camer_img);

        mMobelCamBack.setOnClickListener(this);

        mMobelCam.setOnClickListener(this);

        mMobelCam.setbPressColorFiler(true);

        // 蓝牙灯

        mBlueLampBack = (RelativeLayout) rootView
                .findViewById(R.id.blue_lamp_back);

        mBlueLamp = (EntryImageView) rootView.findViewById(R.id.blue_lamp_img);

        mBlueLampBack.setOnClickListener(this);

        mBlueLamp.setOnClickListener(this);

        mBlueLamp.setbPressColorFiler(true);

        // 燃气报警

        mGasAlarmBack = (RelativeLayout) rootView
                .findViewById(R.id.gas_alarm_back);

        mGasAlarm = (EntryImageView) rootView.findViewById(R.id.gas_alarm_img);

        mGasAlarmBack.setOnClickListener(this);

        mGasAlarm.setOnClickListener(this);

        mGasAlarm.setbPressColorFiler(true);

        safeSwitch = (SwitchButton) rootView.findViewById(R.id.safe_home_alarm_system_swtich);

        login = (TextView) rootView.findViewById(R.id.safe_login_btn);

        // Opens the login screen. The button is made visible only by showPromptText with showLogin
        // true, which the auth-failure message uses.
        login.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
        // Fires both for user taps and for setChecked calls made by the handler. The comparison
        // with EnableSetSystemALarm tells them apart.
        safeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                ALog.i("EnableSetSystemALarm"
                        + (EnableSetSystemALarm ? "yes" : "no"));
                // For example, on a user tap from off to on, arg1 is true and the flag is false,
                // so turnOnSafeSystem runs. The confirmed result later arrives in
                // onSafeSystemStatusChanged. When the handler sets the flag true and then checks
                // the switch, nothing is sent.
                if (arg1 != EnableSetSystemALarm) {
                    if (arg1) {
                        mSafeActionHandler.turnOnSafeSystem();
                        showMessage("正在开启安防模式，请稍等...", ShowToastUtils.INFO);
                    } else {
                        mSafeActionHandler.turnOffSafeSystem();
                        showMessage("正在关闭安防模式，请稍等...", ShowToastUtils.INFO);
                    }
                    ALog.i("sendMessage");
                }
            }
        });
        dEventsList = (ListView) rootView.findViewById(R.id.safe_event_list);
        eventAdpter = new SafeEventAdapter();
        dEventsList.setAdapter(eventAdpter);
        // Opens the history screen. It passes the row's event mac when the tapped row carries a
        // holder with an event, and otherwise starts the screen with no mac extra.
        dEventsList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                Intent intent = new Intent(getActivity(),
                        DoorHistoryEventsActivity.class);
                DoorItemHolder holder = (DoorItemHolder) arg1.getTag();

                if (holder != null && holder.devent != null) {
                    intent.putExtra("mac", holder.devent.getMac());
                }
                startActivity(intent);
            }
        });
        showUtils = new ShowToastUtils(getActivity());
        isPrepared = true;
        return rootView;
    }

    /**
     * Skips the message once the fragment is detached. showUtils keeps the activity it was built
     * with in onCreateView.
     */
    protected void showMessage(String msg, int status) {
        if (getActivity() != null)
            showUtils.showMessage(msg, status);
    }

    /**
     * Values of msg.what for mHandler. Worker callbacks post these codes so that view changes run
     * on the handler's Looper, the one of the thread that built the fragment.
     */
    private static final int CMD_REFRESH_ALARM_DETAIL_EVENTS = 1;
    private static final int CMD_GET_ALARM_DETAIL_EVENTS_ERROR = 2;
    private static final int CMD_SHOW_MOBLECAM_TOAST = 3;
    private static final int DISPLAY_NO_DEVICE = 4;
    private static final int DISPLAY_FOUND_DEVICE = 5;
    private static final int MSG_NO_CONNECTED_STB = 7;
    private static final int SET_SAFE_ALARM_SYSTEM_OPEN_SUCCESS = 8;
    private static final int SET_SAFE_ALARM_SYSTEM_CLOSE_SUCCESS = 9;
    private static final int SET_SAFE_ALARM_SYSTEM_FAILED = 10;
    private static final int GET_ALARM_SYSTEM_STATUS_OPEN = 11;
    private static final int GET_ALARM_SYSTEM_STATUS_CLOSE = 12;
    private static final int GET_ALARM_SYSTEM_STATUS_FAILED = 13;
    private static final int CMD_REFRESH_NO_ALARM_DETAIL_EVENTS = 14;
    private static final int ACTION_QUERY_AUTH_FAILD = 0;

    /**
     * Executes every view change requested by the device, event and status callbacks. Cases that
     * read msg.obj.toString() need the sender to supply a non-null obj.
     */
    private Handler mHandler = new Handler() {

        @SuppressLint("ShowToast")
        public void handleMessage(android.os.Message msg) {


            switch (msg.what) {
                // Moves the receiving list into the adapter and shows the event panel.
                case CMD_REFRESH_ALARM_DETAIL_EVENTS: {// 刷新安防事件信息
                    initSafeSystemData();
                }
                break;
                case CMD_GET_ALARM_DETAIL_EVENTS_ERROR: {
                    String promtText = msg.obj.toString();
                    showPromptText(promtText, false);
                }
                break;
                case CMD_SHOW_MOBLECAM_TOAST: {
                    Toast.makeText(getActivity(), "马上进入视频监控界面", Toast.LENGTH_LONG);
                }
                break;
                // Locks the switch off and disabled. Because the flag is set false first, the
                // setChecked(false) inside enableSwitch sends no command. The HTML link in the
                // prompt is rewritten by showPromptText to open the in-app shop.
                case DISPLAY_NO_DEVICE: {
                    EnableSetSystemALarm = false;
                    enableSwitch(false, false);
                    String reason = "没有查找到可用门窗卫士,如果您已有门窗卫士请点击上面的图标搜索并连接,如果还没有可以到示例商城<a href=\"https://shop.example/m/shop/showproduct.aspx?id=41\">购买</a>.";
                    showPromptText(reason, false);
                }
                break;
                // Same lock as the no-device case, but the prompt comes from the query's info text
                // and the login button is shown.
                case ACTION_QUERY_AUTH_FAILD: {
                    EnableSetSystemALarm = false;
                    enableSwitch(false, false);
                    String reason = msg.obj.toString();
                    showPromptText(reason, true);
                }
                break;
                // Only enables the switch. Its checked state comes from the
                // GET_ALARM_SYSTEM_STATUS messages.
                case DISPLAY_FOUND_DEVICE: {
                    safeSwitch.setEnabled(true);
                }
                break;
                case MSG_NO_CONNECTED_STB: {
                    if (msg.obj != null) {
                        showPromptText(msg.obj.toString(), false);
                    } else {
                        showPromptText("您当前没有连接机顶盒", false);
                    }
                    EnableSetSystemALarm = false;
                    enableSwitch(false, false);
                }
                break;
                // The switch already shows the new state from the user's tap, so reading it back
                // records that state as confirmed.
                case SET_SAFE_ALARM_SYSTEM_OPEN_SUCCESS://设置安防模式成功
                {
                    String Text = msg.obj.toString();
                    EnableSetSystemALarm = safeSwitch.isChecked();
                    showMessage(Text, ShowToastUtils.SUCCESSINFO);
                }
                break;
                case SET_SAFE_ALARM_SYSTEM_CLOSE_SUCCESS://设置安防模式成功
                {
                    String Text = msg.obj.toString();
                    EnableSetSystemALarm = safeSwitch.isChecked();
                    showMessage(Text, ShowToastUtils.SUCCESSINFO);
                }
                break;
                // Undoes the user's tap. The flag is set to the opposite of the current state
                // before the switch is flipped, so the flip matches the flag and sends no second
                // command. For example, a failed turn-on leaves the switch checked; the flag
                // becomes false and the switch is then unchecked.
                case SET_SAFE_ALARM_SYSTEM_FAILED:
                    String Text = msg.obj.toString();
                    showMessage("设定安防模式失败，" + Text, ShowToastUtils.ERRORINFO);
                    EnableSetSystemALarm = !safeSwitch.isChecked();
                    safeSwitch.setChecked(!safeSwitch.isChecked());
                    break;
                // The flag is set before setChecked so the listener sees no difference and sends
                // nothing. The two cases below follow the same order.
                case GET_ALARM_SYSTEM_STATUS_OPEN://获取当前状态为打开状态
                {
                    EnableSetSystemALarm = true;
                    safeSwitch.setChecked(EnableSetSystemALarm);
                }
                break;
                case GET_ALARM_SYSTEM_STATUS_CLOSE: {
                    EnableSetSystemALarm = false;
                    safeSwitch.setChecked(EnableSetSystemALarm);
                }
                break;
                case GET_ALARM_SYSTEM_STATUS_FAILED: {
                    EnableSetSystemALarm = false;
                    safeSwitch.setChecked(EnableSetSystemALarm);
                    showMessage("获取安防模式失败", ShowToastUtils.ERRORINFO);
                }
                break;
                // Reached when the history has no events or the request reports status 4. Without
                // an obj, a fixed prompt is shown.
                case CMD_REFRESH_NO_ALARM_DETAIL_EVENTS: {// 刷新安防事件信息
                    if (msg.obj != null) {
                        showPromptText(msg.obj.toString(), false);
                    } else
                        showPromptText("最近7天无相关记录", false);
                }
                break;
            }
        }

    };


    /**
     * Shows the prompt panel with msg parsed as HTML. The URLSpans are swapped for MyURLSpan, so a
     * tap opens the in-app shop instead of the default link handling. clearSpans also drops any
     * other HTML styling, so only link ranges keep a span.
     */
    void showPromptText(String msg, boolean showLogin) {
        safe_event_detail_rel.setVisibility(View.GONE);
        safe_loading_device_proess_rel.setVisibility(View.GONE);
        safe_no_device_rel.setVisibility(View.VISIBLE);
        TextView tv = (TextView) rootView
                .findViewById(R.id.safe_no_events_txt);


        tv.setText(Html.fromHtml(msg));
        // Without a movement method the TextView does not deliver taps to ClickableSpan.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        CharSequence text = tv.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) tv.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();//should clear old spans
            // Each new span covers exactly the range of the URLSpan it replaces, read from the
            // original Spannable before the copy's spans were cleared.
            for (URLSpan url : urls) {
                MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                style.setSpan(myURLSpan, sp.getSpanStart(url),
                        sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tv.setText(style);
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout whether or not it
        // shows.
        if (showLogin)
            login.setVisibility(View.VISIBLE);
        else
            login.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens TxShopMainActivity with the link as the intent data Uri. Needs an attached activity.
     */
    private void buyDoorDevice(String url) {
        Intent intent = new Intent(getActivity(), TxShopMainActivity.class);
        intent.setData(Uri.parse(url));
        getActivity().startActivity(intent);
    }

    /**
     * Link span that sends its stored URL to buyDoorDevice instead of opening it directly.
     */
    private class MyURLSpan extends ClickableSpan {

        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            buyDoorDevice(mUrl);
        }
    }
    /**
     * setChecked triggers the switch listener. Callers set EnableSetSystemALarm to bOn beforehand
     * so no mode command goes out.
     */
    private void enableSwitch(boolean bOn, boolean enable) {
        safeSwitch.setChecked(bOn);
        safeSwitch.setEnabled(enable);
    }

    /**
     * Only the list reference changes. The events are shared with mChangeGroupInfos, but later
     * adds or clears on that list do not reach the adapter until the next call.
     */
    void initSafeSystemData() {
        safe_no_device_rel.setVisibility(View.GONE);
        safe_loading_device_proess_rel.setVisibility(View.GONE);
        safe_event_detail_rel.setVisibility(View.VISIBLE);

        mRefreshGroupInfos = (ArrayList<SafeAlarmEvent>) mChangeGroupInfos
                .clone();
        eventAdpter.notifyDataSetChanged();
    }

    /**
     * Row views cached on the row's tag. devent is the event last bound to the row, and the item
     * click reads its mac.
     */
    private class DoorItemHolder {
        SafeAlarmEvent devent;

        TextView eventDesc, eventName, eventTime, eventMac;

        ImageView safe_event_icon;
    }

    private class SafeEventAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null snapshot counts as empty, so the ListView asks for no rows.
            return mRefreshGroupInfos != null ? mRefreshGroupInfos.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mRefreshGroupInfos != null
                    && mRefreshGroupInfos.size() > position ? mRefreshGroupInfos
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;

            // With a count of 0 the list asks for no views, so the null return for an empty list
            // is not reached in normal use.
            if (mRefreshGroupInfos != null && mRefreshGroupInfos.size() > 0) {

                if (convertView == null) {
                    convertView = inflat.inflate(
                            R.layout.safe_fragment_history_detail, null);
                    DoorItemHolder holder = new DoorItemHolder();
                    convertView.setTag(holder);
                    holder.eventDesc = (TextView) convertView
                            .findViewById(R.id.event_desc);
                    holder.eventName = (TextView) convertView
                            .findViewById(R.id.event_door_name);
                    holder.eventTime = (TextView) convertView
                            .findViewById(R.id.event_time);
                    holder.eventMac = (TextView) convertView
                            .findViewById(R.id.event_mac);
                    holder.safe_event_icon = (ImageView) convertView.findViewById(R.id.safe_event_icon);

                }
                // Reached both for a freshly inflated row and for a recycled one, so each bind
                // overwrites every field and the icon.
                DoorItemHolder holder = (DoorItemHolder) convertView.getTag();
                holder.devent = mRefreshGroupInfos.get(position);
                if (holder.devent != null) {
                    String event = holder.devent.getEvent();
                    // The icon comes from the first resource string found inside the event text,
                    // checked in the order enter, open, leave, close, moved. Text containing both
                    // the enter and the open string gets the enter icon. Text with no match clears
                    // the icon, so a recycled row keeps no stale image.
                    if (event.indexOf(getResources().getString(R.string.door_people_enter)) >= 0) {
                        holder.safe_event_icon.setImageDrawable(getResources().getDrawable(R.drawable.enter_home));
                    } else if (event.indexOf(getResources().getString(R.string.door_open)) >= 0) {
                        holder.safe_event_icon.setImageDrawable(getResources().getDrawable(R.drawable.open_door));
                    } else if (event.indexOf(getResources().getString(R.string.door_people_leave)) >= 0) {
                        holder.safe_event_icon.setImageDrawable(getResources().getDrawable(R.drawable.leave_home));
                    } else if (event.indexOf(getResources().getString(R.string.door_close)) >= 0) {
                        holder.safe_event_icon.setImageDrawable(getResources().getDrawable(R.drawable.close_door));
                    } else if (event.indexOf(getResources().getString(R.string.door_moved)) >= 0) {
                        holder.safe_event_icon.setImageDrawable(getResources().getDrawable(R.drawable.door_people_moved));
                    } else {
                        holder.safe_event_icon.setImageDrawable(null);
                    }
                    holder.eventDesc.setText(event);
                    holder.eventTime.setText(holder.devent.getEventDate());
                    holder.eventMac.setText("(" + Utils.getStringMac(holder.devent.getMac()) + ")");
                    holder.eventName.setText(holder.devent.getName());
                }
                v = convertView;
            }

            return v;
        }
    }

    /**
     * Runs only when prepared and visible. Without a target box it shows the no-box prompt. With
     * one it compares the box number saved in SaveInstance with the current box and saves the
     * current one. For example, saved A and current B forces queryDoorDevice, and a later call
     * with B and a cached device count skips the query. The number is saved before the query
     * finishes.
     */
    private void loadAllDevices() {
        if (isPrepared && isVisible) {
            BoxInfo boxInfo = ConnectionManager.getInstance().getTarget();
            if (boxInfo == null) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_NO_CONNECTED_STB));
            } else {
                //如果是不同的机顶盒,需要重新加载
                boolean needload = false;
                String boxID = SaveInstance.getInstance().getString("boxNum", null);
                if (boxID == null) {
                    needload = true;
                } else if (!boxID.equals(boxInfo.boxNum))
                    needload = true;
                SaveInstance.getInstance().putString("boxNum", boxInfo.boxNum);

                ALog.i("loadAllDevices.getDevicesCount()" + ((UploadDoorDeviceInfoManager) deviceManager).getDevicesCount());
                // Known devices for the same box: enable the switch and fetch events and mode
                // status without querying the sensors again.
                if (((UploadDoorDeviceInfoManager) deviceManager).getDevicesCount() > 0 && !needload) {
                    mHandler.sendMessage(mHandler.obtainMessage(DISPLAY_FOUND_DEVICE));
                    doReqeustalarmEvents();
                    //查询门窗卫士完成后进行查询是否开启安防
                    getAlarySystemWorkingStatus();
                } else {
                    queryDoorDevice();
                }
            }
        }
    }

    /**
     * Binds with flags 0, which binds to DoorAlarmService without creating it. The status callback
     * is registered under the class's simple name, the same key onPause removes. The door module
     * right is requested on every resume and released on every pause.
     */
    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(getActivity(), DoorAlarmService.class);

        isBindService = getActivity().bindService(intent, connection, 0);

        mSafeActionHandler.addSafeSystemStatusChangedCallback(SafeFragment.class.getSimpleName(), this);
        mSafeActionHandler.setSafeActionResultCallback(this);
        mSafeActionHandler.requestDoorModuleRight();
        if (isPrepared && isVisible) {
            loadAllDevices();
            StatisticManager.getInstance().trackBeginPage(getActivity(), getClass().getName());
        }
    }

    /**
     * Uses the status cached in TXSafeMemoryChahe when one exists and asks the device only when it
     * is null or empty. The cached value is the action string stored by onSafeSystemStatusChanged
     * on success, so replaying it as GET_STATUS hits the matching open or close branch there.
     */
    private void getAlarySystemWorkingStatus() {

        if (txSafe.getStatus() == null || txSafe.getStatus().equals(""))
            mSafeActionHandler.requestSystemWorkingStatus();
        else
            onSafeSystemStatusChanged("action_home_safety_system_GET_STATUS", TXSafeMemoryChahe.getInstance().getStatus());
    }

    /**
     * Requests the house's event history with stamp "-1" and messageNum 16. auth 0 or status -1
     * shows the error from obj. Status 1 replaces the receiving list and shows it, or shows the
     * no-events prompt when the list is empty. Status 4 shows the no-events prompt without
     * clearing the list. Any other status changes nothing.
     */
    private void doReqeustalarmEvents() {
        DoorDevice doorDevice = new DoorDevice();
        doorDevice.stamp = "-1";
        doorDevice.id = UserAccountManager.getInstance().getAccount().house.id;
        doorDevice.messageNum = 16;
        SmartSafetyEventsManager.getInstance().tryRequestSafeALarmEvents(doorDevice, new RemoteProcessListener() {

            @Override
            public void onProcessStatus(int process, int auth, int status, Object obj) {
                if (auth == 0) {
                    mHandler.sendMessage(mHandler.obtainMessage(CMD_GET_ALARM_DETAIL_EVENTS_ERROR, obj));
                } else if (status == 1) {
                    ArrayList<SafeAlarmEvent> eventlist = (ArrayList<SafeAlarmEvent>) obj;
                    if (eventlist.size() > 0) {
                        mChangeGroupInfos.clear();
                        mChangeGroupInfos.addAll(eventlist);
                        mHandler.sendMessage(mHandler.obtainMessage(CMD_REFRESH_ALARM_DETAIL_EVENTS, mChangeGroupInfos));
                    } else {
                        mChangeGroupInfos.clear();
                        mHandler.sendMessage(mHandler.obtainMessage(CMD_REFRESH_NO_ALARM_DETAIL_EVENTS, null));
                    }
                } else if (status == 4) {
                    //进行显示
                    mHandler.sendMessage(mHandler.obtainMessage(CMD_REFRESH_NO_ALARM_DETAIL_EVENTS, null));

                } else if (status == -1) {
                    mHandler.sendMessage(mHandler.obtainMessage(CMD_GET_ALARM_DETAIL_EVENTS_ERROR, obj));
                }
            }
        });

    }

    /**
     * Both the image and the background of a tile lead to the same action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.door_sensor_back:
            case R.id.door_sensor_img:
                jumpBluetoothDoor();
                break;
            case R.id.phone_camer_back:
            case R.id.phone_camer_img:
                jumpPhoneMonitor();
                break;
            case R.id.blue_lamp_back:
            case R.id.blue_lamp_img:
                jumpBluetoothLight();
                break;
            case R.id.gas_alarm_back:
            case R.id.gas_alarm_img:
                Toast.makeText(getActivity(), "该模块正在完善,敬请期待", Toast.LENGTH_SHORT).show();
                break;
        }
    }
    /**
     * Needs a logged-in cloud account. Without one it only shows a toast.
     */
    private void jumpPhoneMonitor() {
        Context mContext = getActivity();
        String account = CloudCommunicateManager.getInstance().currentLoginAccount();
        if (account == null) {
            Toast.makeText(mContext, "请先登录个人账号", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(mContext,
                    MobCamMainActivity.class);
            mContext.startActivity(intent);
        }
    }
    /**
     * Without a target box it posts the "showPopDiscover" notification instead of opening the lamp
     * screen.
     */
    private void jumpBluetoothLight(){
        BoxInfo cbox = ConnectionManager.getInstance().getTarget();
        if (cbox == null) {
            EventNotification.getInstance().postNotification("showPopDiscover", null);
        } else {
            Intent intent = new Intent(getActivity(), BlueLightMainActivity.class);
            getActivity().startActivity(intent);
        }
    }
    /**
     * Needs a logged-in account. With no known door sensors it needs a connected box and opens the
     * sensor list screen. With known sensors it opens the management screen and does not check the
     * box.
     */
    private void jumpBluetoothDoor(){
        String account = CloudCommunicateManager.getInstance().currentLoginAccount();
        if (account == null) {
            Toast.makeText(getActivity(), "请先登录个人账号", Toast.LENGTH_LONG).show();
        } else if (UploadDoorDeviceInfoManager.getInstance().getDevicesCount() <= 0) {

            BoxInfo cbox = ConnectionManager.getInstance().getTarget();
            if (cbox == null) {
                Toast.makeText(getActivity(), "您目前未连接机顶盒", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(getActivity(), BLuetDoorListActivity.class);
                getActivity().startActivity(intent);
            }
        } else {
            Intent intent = new Intent(getActivity(), BluetManageDoorSenorActivity.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onSendStatus(String action, int status, String info, Map<String, DoorDevice> data) {
        if (action.equals("action_query_all_doorsenors")) {
            // RESPONSE_FAILED_AUTH shows the message with the login button.
            // RESPONSE_FAILED_CONNECT_STB is handled as no connected box. RESPONSE_FAILED_NET_ERROR
            // and RESPONSE_FAILED_PARSE_ERROR show the message and lock the switch off. Any other
            // status is read as a result carrying the device map.
            if (status == UploadDoorInfoManager.RESPONSE_FAILED_AUTH) {
                mHandler.sendMessage(mHandler.obtainMessage(ACTION_QUERY_AUTH_FAILD, info));

            } else if (status == UploadDoorInfoManager.RESPONSE_FAILED_CONNECT_STB) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_NO_CONNECTED_STB, info));
            } else if (status == UploadDoorInfoManager.RESPONSE_FAILED_NET_ERROR || status == UploadDoorInfoManager.RESPONSE_FAILED_PARSE_ERROR) {
                // Unlike the other branches, this one runs its view changes through runOnUiThread
                // and is skipped when detached.
                android.app.Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPromptText(info, false);
                            EnableSetSystemALarm = false;
                            enableSwitch(false, false);
                        }
                    });
                }

            } else {
                ALog.i("-onSendStatus+devices" + (data != null ? data.size() : 0));
                // An empty or null device map counts as no devices. Otherwise the mode status is
                // requested first, then the switch is enabled and the events are fetched.
                if (data != null && data.size() > 0) {
                    ((UploadDoorDeviceInfoManager) deviceManager).setNeedLoad(true);
                    //获取当前安防模式
                    getAlarySystemWorkingStatus();
                    mHandler.sendMessage(mHandler.obtainMessage(DISPLAY_FOUND_DEVICE));
                    doReqeustalarmEvents();
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(DISPLAY_NO_DEVICE));
                }
            }
        }
    }

    /**
     * Registered through setSafeActionResultCallback, but neither result callback changes anything
     * here.
     */
    @Override
    public void onRequestModuleSuccess() {

    }

    @Override
    public void onActionResultFail(String action, String response) {

    }

    /**
     * For open and close actions, success caches the action in txSafe for
     * getAlarySystemWorkingStatus and reports it. Any other status makes the handler undo the
     * switch. For GET_STATUS, the open and close values set the switch and
     * "action_fail_no_connected_device" resets it with an error. Other status values are ignored.
     */
    @Override
    public void onSafeSystemStatusChanged(String action, String status) {
        ALog.i("onSafeSystemStatusChanged" + status);
        if (action.equals("action_home_safety_system_open") || action.equals("action_home_safety_system_close")) {
            Message msg = new Message();
            if (status.equals("action_success")) {
                txSafe.setStatus(action);
                if (action.equals("action_home_safety_system_open")) {
                    msg.obj = "注意：安防模式已打开";
                    msg.what = SET_SAFE_ALARM_SYSTEM_OPEN_SUCCESS;
                } else {
                    msg.obj = "注意：安防模式已关闭";
                    msg.what = SET_SAFE_ALARM_SYSTEM_CLOSE_SUCCESS;
                }
                mHandler.sendMessage(msg);
            } else {
                msg.obj = "没有连接安防相关设备！";
                msg.what = SET_SAFE_ALARM_SYSTEM_FAILED;
                mHandler.sendMessage(msg);
            }
        } else if (action.equals("action_home_safety_system_GET_STATUS")) {

            if (status.equals("action_home_safety_system_open")) {
                mHandler.sendMessage(mHandler.obtainMessage(GET_ALARM_SYSTEM_STATUS_OPEN));
            } else if (status.equals("action_home_safety_system_close")) {
                mHandler.sendMessage(mHandler.obtainMessage(GET_ALARM_SYSTEM_STATUS_CLOSE));
            } else if (status.equals("action_fail_no_connected_device")) {
                Message msg = new Message();
                msg.obj = "没有连接蓝牙设备！";
                msg.what = GET_ALARM_SYSTEM_STATUS_FAILED;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Mirrors onResume: unbinds if the bind succeeded, removes the callback under the same key,
     * clears the result callback, releases the door module right and ends page tracking.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isBindService)
            getActivity().unbindService(connection);
        mSafeActionHandler.removeSafeSystemChangedCallback(SafeFragment.class.getSimpleName(), this);

        mSafeActionHandler.setSafeActionResultCallback(null);

        mSafeActionHandler.releaseDoorModuleRight();
        StatisticManager.getInstance().trackEndPage(getActivity(), getClass().getName());
    }

}
