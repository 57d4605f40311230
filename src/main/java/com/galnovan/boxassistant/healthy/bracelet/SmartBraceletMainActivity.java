/*
 * Drives a smart-bracelet home screen: it binds to the BLE service, receives bracelet callbacks,
 * and shows steps, distance, calories, battery, weather and an hourly steps bar chart. Every
 * bluetooth callback posts a message or a Runnable to mHandler, so all view updates and follow-up
 * reads happen inside the handler. The hourly history sync is a chain of requests.
 * autoSynDetailStepData sets a week/hour cursor and beginSyncDaySteps sends one chunk request.
 * Each onReadStepsByHour reply posts the next beginSyncDaySteps call until the cursor reaches the
 * current hour. When the chain ends, the chart is rebuilt from StepsDataCollection and a
 * system-time read clears the service's sync flag.
 */
package com.galnovan.boxassistant.healthy.bracelet;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.LargeValueFormatter;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bracelet.ble.BLEServer;
import com.galnovan.boxassistant.healthy.bracelet.ble.BraceletConstant;
import com.galnovan.boxassistant.healthy.bracelet.ble.BleListener;
import com.galnovan.boxassistant.healthy.bracelet.ble.CollectUnit;
import com.galnovan.boxassistant.healthy.bracelet.ble.StepsDataCollection;
import com.galnovan.boxassistant.healthy.bracelet.device.DeviceMatchActivity;
import com.galnovan.boxassistant.healthy.bracelet.user.UserInfo;
import com.galnovan.boxassistant.healthy.bracelet.user.UserInfoSetActivity;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.utils.CityUtil;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.boxassistant.utils.WeatherUtil;
import com.galnovan.widget.ColorfulRingProgressView;
import com.galnovan.widget.MyMarkerView;
import com.galnovan.widget.SystemBarTintManager;
import com.galnovan.widget.svprogresshud.SVProgressHUD;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the listener for BLE callbacks, for clicks, for popup and context menu items, for chart
 * selection and for city lookups, so every event source reports back into this one activity.
 */
public class SmartBraceletMainActivity extends RootActivity implements BleListener,
        View.OnClickListener, PopupMenu.OnMenuItemClickListener,
        OnChartValueSelectedListener, CityUtil.CityListener {

    private TextView mShowSteps;
    private ImageView mMenu;
    private SVProgressHUD mShow;
    private TextView mShowBattery;
    private TextView mShowAllDistance;
    private TextView mBurnCalorie;
    private TextView mLastSteps;

    /**
     * Cached so onResume can redraw the battery label before the bracelet reports again.
     */
    private int mBatteryData;
    private int mAllSteps;
    /**
     * Zero means the bracelet sent no calorie figure, and refreshStepData then computes one from
     * the step count.
     */
    private int mCalories;
    private BarChart mStepsChart;
    /**
     * Built by initStepsData and handed to the chart by initChartView; it is replaced only when
     * the labels and the bar entries have the same size, so otherwise the previous data stays.
     */
    protected ChartData<?> mStepsChartData;

    private ServiceConnection mServiceConn;
    private TextView mShowCurTime;
    private TextView mShowGoal;
    private TextView mWeather;

    private UserInfo mUserInfo;
    private BLEServer mService;
    private ColorfulRingProgressView mRing;
    private TextView mShowSyncInfo;
    /**
     * Remembered so a tap on the ring can replay its fill animation up to the last computed value.
     */
    private float mPercent;
    private Typeface mTf;
    /**
     * Hourly units from StepsDataCollection; the list index is both a bar's x index and the index
     * of its label.
     */
    private List<CollectUnit> mDataList = new ArrayList<CollectUnit>();

    private Handler mHandler;
    /**
     * Message codes that mHandler dispatches on; their values only need to be distinct from each
     * other.
     */
    private final int MSG_SYSTEM_TIME = 1001;
    private final int MSG_CONNECT_DEVICE = 1003;
    private final int MSG_SET_SYSTEM_TIME = 1002;
    private final int MSG_SET_PERSONAL_INFO = 1004;
    private final int MSG_READ_STEPS = 1005;
    private final int MSG_READ_STEPS_BY_WEEK = 1006;
    private final int MSG_READ_BATTERY = 1007;
    private final int MSG_READ_DETAIL_STEPS_DATA = 1008;
    private final int MSG_REFRESH_DETAIL_STEPS_DATA = 1009;
    private final int MSG_UPDATE_AIR_QUALITY = 1010;
    private final int MSG_AUTO_SYN_DETAIL_STEPS_DATA = 1011;
    private final int MSG_DISCONNECT_DEVICE = 1012;

    /**
     * Sync cursor. The week index runs 1..7 and wraps from 8 back to 1; the hour runs from 0
     * upward and is reset once it reaches 24.
     */
    private int mCurReadWeek = 1; // 1---7
    private int mCurReadHour = 0; // 0-23
    /**
     * Number of hours asked for in one request, never above BraceletConstant.READ_HOURS_ONCE.
     */
    private int mReadHours = BraceletConstant.READ_HOURS_ONCE;
    /**
     * Set once the cursor has caught up with the current hour; beginSyncDaySteps issues nothing
     * while it is true.
     */
    private boolean mSynFinished = false;
    /**
     * Guards against starting the automatic sync twice, whether from a service connection or from
     * the first steps report.
     */
    private boolean mBAutoSynData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smartbracelet_main_layout);
        mSynFinished = false;
        mShow = new SVProgressHUD(this);
        // startServices only creates mServiceConn; binding waits for onResume, so mHandler already
        // exists when onServiceConnected runs.
        startServices();
        initViews();
        handleMessage();
        // The collection needs its context before it loads saved data, and the user info is read
        // only after that load.
        StepsDataCollection.SetContext(this);
        StepsDataCollection.getInstance().loadDataFromLocal();
        ALog.i("-----on create");

        mUserInfo = StepsDataCollection.getInstance().getUserInfo();
    }

    /**
     * Starts the service explicitly, so it keeps running between the bind in onResume and the
     * unbind in onPause; onDestroy stops it.
     */
    private void startServices() {
        Intent intent = new Intent(this, BLEServer.class);
        startService(intent);
        mServiceConn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Attaches this activity as the BLE listener each time the service connects,
                // because onPause detaches it.
                mService = ((BLEServer.LocalBinder) service).getService();
                mService.getBleCallback().setBleListener(
                        SmartBraceletMainActivity.this);
                // If the bracelet is already linked when binding completes, the sync starts after
                // 3000 ms; otherwise the first onReadSteps report starts it.
                if (!mBAutoSynData) {
                    if (mService.getBleCallback().getBConnected()) {
                        ALog.i("connect service begin syn data");
                        mHandler.sendEmptyMessageDelayed(
                                MSG_AUTO_SYN_DETAIL_STEPS_DATA, 3000);
                        mBAutoSynData = true;
                    }
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Detaches the listener so no callbacks reach this activity while it has no
                // service.
                mService.getBleCallback().setBleListener(null);
                ALog.i("on disconnect ");
            }
        };
    }

    private void initViews() {

        // The translucent status flag only exists from KitKat on; the tint manager then colours
        // the area behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(this, true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);

        // 使用颜色资源
        tintManager.setStatusBarTintResource(R.color.head_back_color);

        mMenu = (ImageView) findViewById(R.id.menu);
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ALog.i("on click menu");
                showPopup(v);

            }
        });
        registerForContextMenu(mMenu);
        mRing = (ColorfulRingProgressView) findViewById(R.id.ring);
        mRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays the fill: ObjectAnimator drives the view's "percent" property from 0 up
                // to the stored value over 1000 ms at a constant rate.
                mRing.setPercent(mPercent);
                final ObjectAnimator anim = ObjectAnimator.ofFloat(v, "percent",
                        0,
                        ((ColorfulRingProgressView) v).getPercent());
                anim.setInterpolator(new LinearInterpolator());
                anim.setDuration(1000);
                anim.start();
            }
        });

        mTf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        mStepsChart = (BarChart) findViewById(R.id.steps_chart);
        mShowSteps = (TextView) findViewById(R.id.show_steps);
        mShowBattery = (TextView) findViewById(R.id.show_battery);
        mShowSyncInfo = (TextView) findViewById(R.id.sync_info);
        mShowSyncInfo.setOnClickListener(this);

        mShowAllDistance = (TextView) findViewById(R.id.all_distance_data);
        mBurnCalorie = (TextView) findViewById(R.id.burn_calories_data);
        mLastSteps = (TextView) findViewById(R.id.last_steps_data);
        mShowCurTime = (TextView) findViewById(R.id.show_time);
        mShowGoal = (TextView) findViewById(R.id.show_goal);
        mWeather = (TextView) findViewById(R.id.weather);
    }

    /**
     * Fills every step-related label from one step count; the goal, distance, calorie,
     * remaining-step and ring values are updated only when user info exists.
     */
    private void refreshStepData(int steps) {
        mShowSteps.setText(String.valueOf(steps)
                + getResources().getString(R.string.step));

        Calendar ca = Calendar.getInstance();
        String time = String.format("%02d:%02d", ca.get(Calendar.HOUR_OF_DAY),
                ca.get(Calendar.MINUTE));
        mShowCurTime.setText(getResources().getString(R.string.from_now) + time
                + getResources().getString(R.string.have_walked));
        if (mUserInfo != null) {
            mShowGoal.setText(String.valueOf(mUserInfo.goalSteps)
                    + getResources().getString(R.string.step));

            // Integer arithmetic: a stride of 70 and 10000 steps gives 70 * 10000 / 100 = 7000 for
            // the meter label, and any remainder is dropped.
            int distance = mUserInfo.stride * steps / 100;
            mShowAllDistance.setText(String.valueOf(distance)
                    + getResources().getString(R.string.meter));

            float calorie = (float) 0.0;
            // Without a calorie figure from the bracelet, the value is computed locally and
            // rounded to one decimal with BigDecimal.ROUND_UP.
            if (mCalories == 0) {
                calorie = Utils
                        .round(StepsDataCollection.getInstance()
                                        .computeCalorie(steps), 1,
                                BigDecimal.ROUND_UP);
            } else {
                calorie = mCalories;
            }

            mBurnCalorie.setText(String.valueOf(calorie)
                    + getResources().getString(R.string.calorie));

            // Stays at 0 once the goal is reached or passed, so the label never shows a negative
            // count.
            int last_steps = 0;
            if (mUserInfo.goalSteps > steps) {
                last_steps = mUserInfo.goalSteps - steps;
            }

            mLastSteps.setText(String.valueOf(last_steps)
                    + getResources().getString(R.string.step));

            // Float division avoids truncation; 5000 steps against a 10000 goal gives 50.0, and
            // going past the goal gives over 100.
            float percent = (float) ((float) steps / (float) mUserInfo.goalSteps * 100.0);
            ALog.i("the percent is :" + percent);
            mRing.setPercent(percent);
            mPercent = percent;
        }
    }

    private void handleMessage() {
        // Runs the UI side of every callback; handler messages are processed one at a time, so the
        // sync cursor fields are only advanced here.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int battery;
                switch (msg.what) {
                    case MSG_SYSTEM_TIME:
                        // Asks the bracelet for its total steps; the reply arrives through
                        // onReadSteps.
                        mService.getBleCallback().readDeviceData(BraceletConstant.READ_TOTAL_STEPS);
                        break;
                    case MSG_CONNECT_DEVICE:
                        mShow.showSuccessWithStatus(
                                SmartBraceletMainActivity.this
                                        .getString(R.string.connect_device_success));
                        break;
                    case MSG_READ_STEPS:
                        // arg1 carries the steps and arg2 the calories, as packed by onReadSteps.
                        mAllSteps = msg.arg1;
                        mCalories = msg.arg2;
                        refreshStepData(mAllSteps);
                        break;
                    case MSG_READ_BATTERY:
                        battery = msg.arg1;
                        mShowBattery.setText(getResources().getString(
                                R.string.battery) + battery + "%");
                        break;
                    case MSG_READ_DETAIL_STEPS_DATA:
                        // obj holds the day string built in onReadStepsByHour and arg2 the first
                        // hour of the chunk being read.
                        String date = (String) msg.obj;
                        int beginHour = msg.arg2;
                        mShowSyncInfo.setText(getResources().getString(
                                R.string.syn_data)
                                + date + " " + beginHour + ":00");
                        break;
                    case MSG_REFRESH_DETAIL_STEPS_DATA:
                        mShow.showSuccessWithStatus(SmartBraceletMainActivity.this
                                .getString(R.string.syn_data_finished));
                        // The chart is rebuilt only after the whole chain has finished; the
                        // system-time read then ends the sync through onReadSystemTime.
                        initStepsData();
                        initChartView();
                        mService.getBleCallback().readDeviceSystemTime();
                        break;
                    case MSG_UPDATE_AIR_QUALITY:
                        WeatherUtil.WeatherDataInfo info = (WeatherUtil.WeatherDataInfo) msg.obj;
                        String air_quality = "";
                        // The quality text falls back to an empty string when no PM2.5 block came
                        // back.
                        if (info != null && info.pm25 != null) {
                            air_quality = info.pm25.quality;
                        }
                        mWeather.setText(info.realTimeWeather.weather.info
                                + " "
                                + getResources().getString(
                                R.string.air_quality)
                                + ":"
                                + air_quality);
                        break;
                    case MSG_AUTO_SYN_DETAIL_STEPS_DATA:
                        autoSynDetailStepData();
                        break;
                    case MSG_DISCONNECT_DEVICE:
                        mShow.showErrorWithStatus(SmartBraceletMainActivity.this.getString(R.string.disconnect_device));
                        break;
                }

            }
        };
    }

    /**
     * Only the translucent-status bit is set or cleared; all other window flags are kept as they
     * are.
     */
    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Builds one label per hourly unit as zero-padded month-day and hour, in mDataList order, so
     * label i belongs to bar i.
     */
    private ArrayList<String> getHourLabels() {
        ArrayList<String> dateList = new ArrayList<String>();
        for (int i = 0; i < mDataList.size(); i++) {
            dateList.add(String.format("%02d-%02d %02d:00", mDataList.get(i).month, mDataList.get(i).day, mDataList.get(i).hour));
        }
        return dateList;
    }

    /**
     * Both value axes and the legend are hidden, so the bars, the bottom x labels and the marker
     * view on selection carry all the information.
     */
    public void initChartView() {
        mStepsChart.setDescription("");
        mStepsChart.setDrawGridBackground(true);
        mStepsChart.setBackgroundColor(0xAAAAAA);
        mStepsChart.setOnChartValueSelectedListener(this);
        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        MyMarkerView mv = new MyMarkerView(this,
                R.layout.bracelet_custom_marker_view);
        // set the marker to the chart
        mStepsChart.setMarkerView(mv);
        mStepsChart.setPinchZoom(false);
        mStepsChart.setDrawBarShadow(false);
        Legend l = mStepsChart.getLegend();
        l.setEnabled(false);
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART_INSIDE);
        l.setTypeface(mTf);

        XAxis xAxis = mStepsChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(mTf);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);

        YAxis leftAxis = mStepsChart.getAxisLeft();
        leftAxis.setTypeface(mTf);
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(25f);

        mStepsChart.getAxisLeft().setEnabled(false);
        mStepsChart.getAxisRight().setEnabled(false);

        // Uses whatever initStepsData last built, so this call must follow initStepsData to show
        // fresh data.
        mStepsChart.setData((BarData) mStepsChartData);
        mStepsChart.animateX(750);
    }

    private void initStepsData() {
        // A null list leaves both mDataList and the chart data untouched, so the chart keeps its
        // previous state.
        mDataList = StepsDataCollection.getInstance().getStepsByHour();
        if (mDataList == null) {
            ALog.i(" get data list is null");
        } else {
            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
            int steps = 0;
            for (int i = 0; i < mDataList.size(); i++) {
                steps += mDataList.get(i).steps;
                // The x index is the position in mDataList, which matches the label at the same
                // position from getHourLabels.
                entries.add(new BarEntry(mDataList.get(i).steps, i));
            }
            ALog.i("the all steps is :" + steps);

            BarDataSet dataSet = new BarDataSet(entries, null);
            dataSet.setLabel(null);
            dataSet.setBarShadowColor(0x1ACFC);
            dataSet.setHighLightColor(Color.rgb(0, 142, 208));
            dataSet.setDrawValues(false);
            ArrayList<BarDataSet> sets = new ArrayList<BarDataSet>();
            sets.add(dataSet);

            ArrayList<String> dateList = getHourLabels();
            // Both lists come from the same mDataList, and the check keeps BarData from being
            // built with labels and entries out of step.
            if (dateList.size() == dataSet.getYVals().size()) {
                mStepsChartData = new BarData(dateList, sets);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 捕捉返回事件按钮
        // Back finishes the activity and Menu opens the same popup as the menu icon; in both cases
        // the event still goes on to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            case KeyEvent.KEYCODE_MENU:
                showPopup(mMenu);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Icons in menus are off by default, so the method calls the internal MenuBuilder's
     * setOptionalIconsVisible through reflection. If the class or the method can't be found, or
     * the menu is another type, the exception is printed and the menu shows without icons.
     */
    private void setIconEnable(Menu menu, boolean enable) {
        try {
            Class<?> clazz = Class
                    .forName("com.android.internal.view.menu.MenuBuilder");
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible",
                    boolean.class);
            m.setAccessible(true);
            m.invoke(menu, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item ids 0 and 1 are the ones onMenuItemClick switches on to open device matching or user
     * settings.
     */
    private void showPopup(View v) {
        PopupMenu popMenu = new PopupMenu(this, v);
        Menu menu = popMenu.getMenu();
        setIconEnable(menu, true);
        menu.add(0, 0, 1, getString(R.string.device_match)).setIcon(
                R.drawable.device_match);
        menu.add(0, 1, 2, getString(R.string.setting)).setIcon(
                R.drawable.setting);
        popMenu.setOnMenuItemClickListener(this);
        popMenu.show();
    }

    /**
     * Offers the same two items as the popup, so a long press on the menu icon works like a tap.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        setIconEnable(menu, true);
        menu.add(0, 0, 1, getString(R.string.device_match)).setIcon(
                R.drawable.device_match);
        menu.add(0, 1, 2, getString(R.string.setting)).setIcon(
                R.drawable.setting);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Shares the popup's handler so both menus open the same screens.
        onMenuItemClick(item);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ALog.i("on resume ");
        Intent intent = new Intent(this, BLEServer.class);
        bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        // Default cursor: the index after the current week index, wrapping 8 to 1.
        // autoSynDetailStepData overwrites it with the saved position when one exists.
        mCurReadWeek = Utils.getCurWeek() + 1;
        if (mCurReadWeek == 8) {
            mCurReadWeek = 1;
        }
        mCurReadHour = 0;

        ALog.i("the begin syn week is :" + mCurReadWeek);

        refreshStepData(mAllSteps);
        mShowBattery.setText(getResources().getString(R.string.battery)
                + mBatteryData + "%");
        // A cached city goes straight to the weather request; otherwise CityUtil is asked and
        // answers through onGetCityName.
        String cityName = StepsDataCollection.getInstance().getCityName();
        if (cityName == null) {
            CityUtil.getInstance().getCityName(this);
        } else {
            getWeather(cityName);
        }
        initStepsData();
        initChartView();
    }

    /**
     * The weather request runs on a new thread, and only a non-null result is passed to mHandler,
     * which updates the label.
     */
    private void getWeather(final String cityName) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                WeatherUtil.WeatherDataInfo dataInfo = WeatherUtil.getRequest(cityName);
                if (dataInfo != null) {
                    mHandler.obtainMessage(MSG_UPDATE_AIR_QUALITY,
                            dataInfo).sendToTarget();
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinds and detaches the listener, so while paused the BLE callbacks don't post work to
        // this activity.
        unbindService(mServiceConn);
        if (mService != null) {
            mService.getBleCallback().setBleListener(null);
        }
    }

    @Override
    public void onGattConnected() {
        ALog.i("connect the device");
        // Callbacks only post to mHandler; the toast is shown when the message is handled.
        mHandler.obtainMessage(MSG_CONNECT_DEVICE).sendToTarget();
    }

    @Override
    public void onGattDisconnected() {
        ALog.i("disconnect the device");
        mHandler.obtainMessage(MSG_DISCONNECT_DEVICE).sendToTarget();
    }

    @Override
    public void onReadSystemTime(String value) {
        // This read is the last step of a sync chain, and clearing the flag tells the service that
        // syncing is over.
        mService.getBleCallback().setBSynData(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sync_info) {
            autoSynDetailStepData();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen drops the bracelet link and stops the service that startServices
        // started.
        super.onDestroy();
        if (mService != null) {
            mService.getBleCallback().disConnectDevice();
            mService.stopSelf();
        }
        ALog.i("-----------Smart Bracelet on destroy");
    }

    @Override
    public void onSetSystemTime(int status) {
        mService.getBleCallback().setBSynData(false);
        mHandler.obtainMessage(MSG_SET_SYSTEM_TIME).sendToTarget();
    }

    @Override
    public void onDiscoverService() {

    }

    @Override
    public void onClearData(int status) {

    }

    @Override
    public void onReadBTMatchPassword(int status, byte[] passwordByte) {

    }

    @Override
    public void onReadSteps(int steps, int calories) {// 读取总步数
        if (!mBAutoSynData) {
            mBAutoSynData = true;
            mHandler.sendEmptyMessage(MSG_AUTO_SYN_DETAIL_STEPS_DATA);
        }

        if (steps != 0) {
            mHandler.obtainMessage(MSG_READ_STEPS, steps, calories)
                    .sendToTarget();
        }
    }

    @Override
    public void onSetPersonalInfo(int status) {
        mHandler.obtainMessage(MSG_SET_PERSONAL_INFO, status, 0).sendToTarget();
    }

    @Override
    public void onReadStepsByWeek(int steps) {
        mHandler.obtainMessage(MSG_READ_STEPS_BY_WEEK, steps, 0).sendToTarget();
    }

    @Override
    public void onBattery(byte val) {
        // Cached for onResume, then forwarded so the label is updated in mHandler.
        mBatteryData = val;
        mHandler.obtainMessage(MSG_READ_BATTERY, val, 0).sendToTarget();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Ids 0 and 1 match the items added by showPopup and onCreateContextMenu; returning false
        // reports the click as not consumed.
        switch (item.getItemId()) {
            case 0:// 点击设备信息
                ALog.i("click device info");
                Intent intent = new Intent(this,
                        DeviceMatchActivity.class);
                startActivity(intent);
                break;
            case 1:
                ALog.i("click personal match");
                Intent intent1 = new Intent(this,
                        UserInfoSetActivity.class);
                startActivity(intent1);
                break;
            case 2:
                ALog.i("click device match");
                break;
            case 3:
                ALog.i("click about");
                break;
        }
        return false;
    }

    @Override
    public void onReadStepsByHour(int year, byte month, byte day, byte beginHour) {
        ALog.i("read the " + year + "-" + month + "-" + day + " hour "
                + beginHour);
        String info = year + "-" + month + "-" + day;
        mHandler.obtainMessage(
                MSG_READ_DETAIL_STEPS_DATA, 0,
                beginHour, info).sendToTarget();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                beginSyncDaySteps();
            }
        });
    }

    @Override
    public void onGetCityName(int role, String cityName) {
        // Only a non-null name is saved, so a failed lookup is tried again on the next resume.
        if (cityName != null) {
            StepsDataCollection.getInstance().SetCityName(cityName);
            getWeather(cityName);
        }
    }

    /**
     * Resumes from the position saved in StepsDataCollection, where -1 means none was saved: the
     * hour then falls back to 0 and the week to the index after the current one.
     */
    private void autoSynDetailStepData() {
        if (mService != null && mService.getBleCallback().getBConnected()) {
            mCurReadHour = StepsDataCollection.getInstance().getLastLoadHour();
            mCurReadWeek = StepsDataCollection.getInstance().getLastLoadWeek();
            if (mCurReadHour == -1) {
                mCurReadHour = 0;
                ALog.i("can't find the saved curReadHour default:0");
            }
            if (mCurReadWeek == -1) {
                mCurReadWeek = Utils.getCurWeek() + 1;
                if (mCurReadWeek == 8) {
                    mCurReadWeek = 1;
                }
                ALog.i("can't find the saved curReadweek default is:"
                        + mCurReadWeek);
            }
            mBAutoSynData = true;

            // On the current week index with no hours passed since the saved hour, nothing is
            // requested.
            mReadHours = Utils.getCurHour() - mCurReadHour;
            if (mCurReadWeek == Utils.getCurWeek() && mReadHours == 0) {
                ALog.i("needn't syn the data the curReadHour is :"
                        + mCurReadHour + "curweek:" + mCurReadWeek);
            } else {
                // Any other day is read from hour 0, so a partly read past day is read again in
                // full.
                if (mCurReadWeek != Utils.getCurWeek()) {
                    mCurReadHour = 0;
                }
                ALog.i("begin syn data-read houris :" + mReadHours
                        + "cur week :" + mCurReadWeek + "begin hour:"
                        + mCurReadHour);
                mSynFinished = false;
                mShow.showWithStatus(getString(R.string.syn_data_begin));
                // The service is told a sync is running before the first request; the flag is
                // cleared again in onReadSystemTime or onSetSystemTime.
                mService.getBleCallback().setBSynData(true);
                beginSyncDaySteps();
            }
        } else {
            // onReadSteps set the flag for this run; with no link there is none, so a later
            // report may start one.
            mBAutoSynData = false;
        }
    }

    /**
     * Sends one chunk request and moves the cursor forward. It returns true when it sent a request
     * or finished the chain, and false when there is no service or the chain already finished.
     */
    private boolean beginSyncDaySteps() {
        boolean result = false;
        if (mService == null) {
            ALog.i("service is null");
        } else if (!mSynFinished) {
            if (mCurReadWeek == Utils.getCurWeek()) {
                // On the current day the chunk is the hours left up to now: with the cursor at 10
                // and the current hour 15 that is 5, cut down to READ_HOURS_ONCE if larger.
                mReadHours = Utils.getCurHour() - mCurReadHour;
                if (mReadHours <= 0) {
                    // Zero or negative means caught up, and the refresh message rebuilds the chart
                    // and ends the chain.
                    mSynFinished = true;
                    ALog.i("syn finished ");
                    mHandler.obtainMessage(
                            MSG_REFRESH_DETAIL_STEPS_DATA)
                            .sendToTarget();
                    return true;
                } else {
                    if (mReadHours > BraceletConstant.READ_HOURS_ONCE) {
                        mReadHours = BraceletConstant.READ_HOURS_ONCE;
                    }
                    mService.getBleCallback().readStepsOrSleepingMovement(
                            (byte) mCurReadWeek, (byte) mCurReadHour,
                            (byte) mReadHours);
                    // The cursor moves by the hours actually asked for, so the next call starts
                    // where this chunk ended.
                    mCurReadHour += mReadHours;
                }
            } else {
                // Past days are read in full fixed-size chunks until the hour reaches 24.
                mReadHours = BraceletConstant.READ_HOURS_ONCE;
                // Past the end of a day the cursor moves to the next week index (7 wraps to 1) and
                // starts that day at hour 0.
                if (mCurReadHour >= 24) {
                    mCurReadWeek++;
                    if (mCurReadWeek == 8) {
                        mCurReadWeek = 1;
                    }
                    mCurReadHour = 0;

                    mService.getBleCallback().readStepsOrSleepingMovement(
                            (byte) mCurReadWeek, (byte) mCurReadHour,
                            (byte) mReadHours);
                    mCurReadHour += BraceletConstant.READ_HOURS_ONCE;

                } else {
                    mService.getBleCallback().readStepsOrSleepingMovement(
                            (byte) mCurReadWeek, (byte) mCurReadHour,
                            (byte) mReadHours);
                    mCurReadHour += BraceletConstant.READ_HOURS_ONCE;
                }

            }
            result = true;
        }
        return result;
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }
}
