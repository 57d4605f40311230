/*
 * Shows the health tab: four device tiles, a weather strip and an expandable list with one group
 * per account and four rows per group (blood pressure, scale, bracelet, sleep). groupList and
 * dataList are built together in initData, so index i in one matches index i in the other, and the
 * adapter and the click handler both rely on that. initData runs on view creation, on resume, in
 * lazyLoad and whenever the Bluetooth manager reports data through onNewDataCome, which posts
 * MSG_REFRESH_DATA to the handler. Weather flows from updateWeather, which resolves the city, to
 * getWeather on a background thread and back through MSG_REFRESH_ENVIRONMENT_PARAM. A failed city
 * lookup registers the fragment as a network observer, and netSourceValidChanged then retries.
 */
package com.galnovan.boxassistant.mainmenu.healthy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.blebase.BTDeviceManager;
import com.galnovan.boxassistant.healthy.bracelet.SmartBraceletMainActivity;
import com.galnovan.boxassistant.healthy.scale.BTCommunicateManager;
import com.galnovan.boxassistant.healthy.scale.ble.ScaleResult;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.galnovan.boxassistant.healthy.temphumi_control.main.TempHumiControlManagerActivity;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.home.view.EntryImageView;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.mainmenu.OnNewDatalistener;
import com.galnovan.boxassistant.statistic.StatisticManager;
import com.galnovan.boxassistant.utils.CityUtil;
import com.galnovan.boxassistant.utils.DownLoadApk;
import com.galnovan.boxassistant.utils.EventNotification;
import com.galnovan.boxassistant.utils.NetSourceObserver;
import com.galnovan.boxassistant.utils.NetSourceUtil;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.boxassistant.utils.WeatherUtil;
import com.galnovan.widget.BaseFragment;

import java.util.ArrayList;

/**
 * Implements the click listener for the tiles, the network observer used to retry a failed city
 * lookup, and the listener the Bluetooth manager calls when a device delivers data.
 */
public class HealthyFragment extends BaseFragment implements View.OnClickListener, NetSourceObserver,OnNewDatalistener {
    /**
     * Posted by onNewDataCome; the handler rebuilds the whole list when it arrives.
     */
    private static final int MSG_REFRESH_DATA = 1001;

    /**
     * Posted by getWeather with the WeatherDataInfo as obj, which may be null when the request
     * produced nothing.
     */
    private static final int MSG_REFRESH_ENVIRONMENT_PARAM = 1002;

    /**
     * Kept across calls so showInfo replaces the text of one toast instead of queueing a new one
     * per call.
     */
    private Toast mToast;

    private View rootView;

    private EntryImageView bpmView;

    private EntryImageView fatScale;

    private EntryImageView tempSensor;

    private EntryImageView bracelet;

    private ExpandableListView list;

    private HealthyInfoAdapter adapter;

    private RelativeLayout braceletBack;

    private RelativeLayout tempSensorBack;

    private RelativeLayout fatScaleBack;

    private RelativeLayout bpmBack;


    // 下部数据列表
    private ArrayList<ArrayList<HealthyData>> dataList;
    /**
     * Parallel to dataList: groupList.get(i) is the account whose rows are dataList.get(i).
     */
    private ArrayList<Account> groupList;

    private TextView cityView;

    private TextView airqualityText;

    private TextView humidyText;

    private TextView temperatureText;

    /**
     * Built with the no-argument constructor in onCreateView, so it is bound to the main thread's
     * looper and handleMessage runs there.
     */
    private Handler handler;

    /**
     * File names handed to DownLoadApk both for downloading and for deleting the apk once the app
     * is found installed.
     */
    private String mBPGName = "BPG.apk";
    private String mAirClearName = "airClear.apk";

    /**
     * Each flag is set when a download starts and cleared when the app is found installed, so a
     * second tap during a download shows a wait message instead of downloading again.
     */
    private boolean mBDownLoadBPGapk = false;
    private boolean mBDownLoadWeightapk = false;
    private boolean mBDownLoadAirClearapk = false;

    /**
     * Null means the city is not known yet; updateWeather resolves it first, and
     * netSourceValidChanged resets it to force a new lookup.
     */
    private String cityName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A retained instance keeps fields such as cityName and the download flags across
        // configuration changes, while the views are recreated in onCreateView.
        this.setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.home_tab_healthy_layout, container, false);
        // Registers this fragment for new-data callbacks; onDestroyView clears the registration
        // only while it still points here.
        BTCommunicateManager.getInstance().setOnNewDataListener(this);
        // Runs before the handler exists; initViews calls initData, which needs list but not the
        // handler.
        initViews();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REFRESH_DATA:
                        // initData already installs a fresh adapter, so the notify call that
                        // follows acts on that new adapter.
                        initData();
                        adapter.notifyDataSetChanged();
                        break;
                    case MSG_REFRESH_ENVIRONMENT_PARAM:
                        // A weather result can arrive after the fragment is detached, and every
                        // getString below goes through the activity.
                        if (HealthyFragment.this.getActivity() != null) {
                            WeatherUtil.WeatherDataInfo info = (WeatherUtil.WeatherDataInfo) msg.obj;
                            if (info != null) {
                                // Each missing piece falls back to "未知" on its own, so partial
                                // weather data still fills the fields it has.
                                String pm2_5Info = "未知";
                                if (info.pm25 != null) {
                                    pm2_5Info = info.pm25.quality;
                                }

                                String humidity = "未知";
                                String temperature = "未知";
                                String weather = "未知";

                                if (info.realTimeWeather != null && info.realTimeWeather.weather != null) {
                                    humidity = info.realTimeWeather.weather.humidity;
                                    temperature = info.realTimeWeather.weather.temperature;
                                    weather = info.realTimeWeather.weather.info;
                                }
                                // The weather text and the PM2.5 quality are joined with a space,
                                // for example "sunny" and "good" become "sunny good".
                                airqualityText.setText(weather + " " + pm2_5Info);
                                // The humidity value gets a "%" suffix and the temperature below
                                // gets "℃"; the values themselves are shown as the request
                                // returned them.
                                humidyText.setText(HealthyFragment.this.getActivity().getString(R.string.humidity) + ":" + humidity + "%");
                                temperatureText.setText(HealthyFragment.this.getActivity().getString(R.string.str_other_temp) + ":" + temperature + "℃");
                                cityView.setText(HealthyFragment.this.getActivity().getString(R.string.today) + cityName);
                            } else {
                                airqualityText.setText("未知");
                                humidyText.setText("未知");
                                temperatureText.setText("未知");
                            }
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        return rootView;
    }

    /**
     * Initialises the shared Bluetooth device manager; the tiles in this fragment do not go
     * through this method.
     */
    public void startBPM() {
        BTDeviceManager.getInstance().init();
    }

    /**
     * Each tile has a background layout and an image, and both are routed to onClick, where they
     * map to the same action.
     */
    private void initViews() {
        bpmBack = (RelativeLayout) rootView.findViewById(R.id.bpm_back);
        bpmBack.setOnClickListener(this);
        bpmView = (EntryImageView) rootView.findViewById(R.id.bpm_img);
        bpmView.setOnClickListener(this);
        bpmView.setbPressColorFiler(true);

        fatScaleBack = (RelativeLayout) rootView.findViewById(R.id.fat_scale_back);
        fatScaleBack.setOnClickListener(this);
        fatScale = (EntryImageView) rootView.findViewById(R.id.fat_scale_img);
        fatScale.setOnClickListener(this);
        fatScale.setbPressColorFiler(true);

        braceletBack = (RelativeLayout) rootView.findViewById(R.id.bracelet_back);
        braceletBack.setOnClickListener(this);
        bracelet = (EntryImageView) rootView.findViewById(R.id.bracelet_img);
        bracelet.setOnClickListener(this);
        bracelet.setbPressColorFiler(true);

        tempSensorBack = (RelativeLayout) rootView.findViewById(R.id.temperature_sensor_back);
        tempSensorBack.setOnClickListener(this);
        tempSensor = (EntryImageView) rootView.findViewById(R.id.temperature_sensor_img);
        tempSensor.setOnClickListener(this);
        tempSensor.setbPressColorFiler(true);

        cityView = (TextView) rootView.findViewById(R.id.city_name);
        airqualityText = (TextView) rootView.findViewById(R.id.air_quality);
        humidyText = (TextView) rootView.findViewById(R.id.humidity);
        temperatureText = (TextView) rootView.findViewById(R.id.temperature);

        list = (ExpandableListView) rootView.findViewById(R.id.info_list);
        // A null indicator hides the default expand and collapse arrow of the groups.
        list.setGroupIndicator(null);
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning false leaves the list's default child-click handling in place.
                gotoHistoryList(groupPosition, childPosition);
                return false;
            }
        });
        // Fills the list once when the views are created; onResume rebuilds it again afterwards.
        initData();
        loadListData();
    }

    /**
     * 进入历史
     * @param groupIndex 组号，针对哪个用户
     * @param position  子位置，针对哪个设备
     */
    private void gotoHistoryList(long groupIndex, int position) {


        // The group index is valid for groupList and dataList alike because initData appends to
        // both in step.
        Account account = groupList.get((int)groupIndex);
        BTCommunicateManager.getInstance().setAccount(account);

        HealthyData item = dataList.get((int)groupIndex).get(position);

        // Clears the badge on the displayed row object; the next initData creates new rows from
        // ScaleResult.badgeContent, so this alone does not survive a rebuild.
        item.badgeContent = null;
        // initData creates rows only for the blood pressure, scale, bracelet and sleep types.
        switch (item.deviceType){
            case Device.DEVICE_TYPE_INT_BPM:
                //血压计历史数据
                Toast.makeText(getActivity(),"进入血压计历史数据", Toast.LENGTH_SHORT).show();
                break;
            case Device.DEVICE_TYPE_INT_FAT_SCALE:
                //设置标志
                if(account.weightDataList.size() > 0){
                    account.weightDataList.get(0).badgeContent = null;
                }
                //体脂秤历史数据
                jumpFatWeightBalance(true);
                break;
            case Device.DEVICE_TYPE_INT_BRACELET:
                //手环历史数据
                Toast.makeText(getActivity(),"进入手环历史数据", Toast.LENGTH_SHORT).show();
                break;
            case Device.DEVICE_TYPE_INT_TEMPERATURE:
                //温控器历史数据
                Toast.makeText(getActivity(),"进入温控器历史数据", Toast.LENGTH_SHORT).show();
                break;
            case Device.DEVICE_TYPE_INT_SLEEP_SENSOR:
                //睡眠质量器历史数据
                Toast.makeText(getActivity(),"进入睡眠质量历史数据", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    // 初始化数据
    private void initData() {
        // Everything is rebuilt from scratch each call, with new lists and new row objects.
        dataList = new ArrayList<ArrayList<HealthyData>>();
        Account account = UserAccountManager.getInstance().getAccount();
        groupList = new ArrayList<Account>();
        // The logged-in account is always group 0.
        groupList.add(account);
        ArrayList<HealthyData> tempHealthyList = new ArrayList<HealthyData>();

        HealthyData bpm = new HealthyData();
        bpm.title = "暂无数据 ";
        bpm.content  = "";
        bpm.indicateId = R.drawable.right_arror_image;
        bpm.deviceType =Device.DEVICE_TYPE_INT_BPM;
        tempHealthyList.add(bpm);

        // 体脂秤，获得最新一次数据展示
        HealthyData weight = new HealthyData();
        // Element 0 of weightDataList is taken as the newest measurement.
        if(account.weightDataList.size() > 0){
            ScaleResult scaleResult = account.weightDataList.get(0);
            weight.title = scaleResult.getScaleTime();
            // Any existing weight record sets mBHaveNewData, which makes this group expand in the
            // loop at the end of the method.
            account.mBHaveNewData = true;
            weight.badgeContent = scaleResult.badgeContent;
            // The weight is doubled to jin, for example getWeight() 60.5 gives "体重:121.0斤" through
            // float concatenation.
            weight.content = "体重:" + scaleResult.getWeight()*2.0F + "斤";
        }else{
            weight.title = "暂无数据";
            weight.content = "";
        }
        weight.deviceType = Device.DEVICE_TYPE_INT_FAT_SCALE;
        weight.indicateId = R.drawable.right_arror_image;
        tempHealthyList.add(weight);

        HealthyData sport = new HealthyData();
        sport.title = "暂无数据";
        sport.content = "";
        sport.deviceType = Device.DEVICE_TYPE_INT_BRACELET;
        sport.indicateId = R.drawable.right_arror_image;
        tempHealthyList.add(sport);

        HealthyData sleepData = new HealthyData();
        sleepData.title = "暂无数据";
        sleepData.content = "";
        sleepData.deviceType = Device.DEVICE_TYPE_INT_SLEEP_SENSOR;
        sleepData.indicateId = R.drawable.right_arror_image;
        tempHealthyList.add(sleepData);

        dataList.add(tempHealthyList);


        // Iterates a shallow copy of the family list, so changes to the account's own list during
        // the loop do not affect it.
        ArrayList<Account> accountList = (ArrayList)account.famillyList.clone();
        if (accountList != null && accountList.size() > 0) {
            for (Account cnt : accountList) {
                // Only bound members that are not the current user get a group; each is added to
                // groupList just before its rows are added to dataList, keeping the two aligned.
                if(cnt.bBinded && !cnt.bSameAsCurUser) {
                    ArrayList<HealthyData> tempHealthyList1 = new ArrayList<HealthyData>();
                    groupList.add(cnt);

                    HealthyData bpm1 = new HealthyData();
                    bpm1.title = "暂无数据 ";
                    bpm1.content = "";
                    bpm1.indicateId = R.drawable.right_arror_image;
                    bpm1.deviceType = Device.DEVICE_TYPE_INT_BPM;
                    tempHealthyList1.add(bpm1);

                    // A new object is assigned to the reused variable, so the current user's
                    // weight row already in the list is untouched.
                    weight = new HealthyData();
                    if (cnt.weightDataList.size() > 0) {
                        ScaleResult scaleResult = cnt.weightDataList.get(0);
                        weight.title = scaleResult.getScaleTime();
                        weight.badgeContent = scaleResult.badgeContent;
                        cnt.mBHaveNewData = true;
                        weight.content = "体重:" + scaleResult.getWeight() * 2.0F + "斤";
                    } else {
                        weight.title = "暂无数据";
                        weight.content = "";
                    }
                    weight.deviceType = Device.DEVICE_TYPE_INT_FAT_SCALE;
                    weight.indicateId = R.drawable.right_arror_image;
                    tempHealthyList1.add(weight);

                    HealthyData sport1 = new HealthyData();
                    sport1.title = "暂无数据";
                    sport1.content = "";
                    sport1.deviceType = Device.DEVICE_TYPE_INT_BRACELET;
                    sport1.indicateId = R.drawable.right_arror_image;
                    tempHealthyList1.add(sport1);

                    HealthyData sleepData1 = new HealthyData();
                    sleepData1.title = "暂无数据";
                    sleepData1.content = "";
                    sleepData1.deviceType = Device.DEVICE_TYPE_INT_SLEEP_SENSOR;
                    sleepData1.indicateId = R.drawable.right_arror_image;
                    tempHealthyList1.add(sleepData1);

                    dataList.add(tempHealthyList1);
                }
            }
        }

        // A new adapter is set on every call, which resets the expansion state; that is why groups
        // are expanded again below.
        adapter = new HealthyInfoAdapter(dataList,groupList, getActivity());
        list.setAdapter(adapter);

        // 展开有新数据的
        if(groupList.size() > 0)
        {
            // Groups whose account has mBHaveNewData set are expanded; the flag is not cleared
            // here, so they expand again on every rebuild.
            for( int i = 0 ; i < groupList.size(); i++)
            {
                if(groupList.get(i).mBHaveNewData)
                {
                    list.expandGroup(i);
                }
            }

        }
    }

    private void loadListData() {
    }

    @Override
    public void onClick(View v) {
        // The background layout and the image of each tile share one case, so either area triggers
        // the same action.
        switch (v.getId()) {
            case R.id.temperature_sensor_back:
            case R.id.temperature_sensor_img:
                jumpTempControl();
                break;
            case R.id.fat_scale_back:
            case R.id.fat_scale_img:
                jumpFatWeightBalance(false);
                break;
            case R.id.bpm_back:
            case R.id.bpm_img:
                // The blood pressure and bracelet tiles open the notice dialog rather than a
                // device screen.
                showDevelopDialog();
                break;
            case R.id.bracelet_back:
            case R.id.bracelet_img:
                showDevelopDialog();
                break;
            default:
                break;
        }
    }

    private void showDevelopDialog() {
        // The positive button has no listener, so pressing it just dismisses the dialog, as does a
        // cancel.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(),
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setIcon(R.drawable.ic_launcher)
                .setTitle("温馨提示").setCancelable(true).setMessage("此模块正在内部研发测试,敬请期待!")
                .setPositiveButton("确定", null).create();
        dialog.show();
    }

    /**
     * 跳转到血压计
     */
    private void jumpBletonometer() {
        // 如果已经安装打开应用
        if (Utils.isAppInstalled(getActivity(), "com.galnovan.sphygmomanometer_andphone")) {
            // When the app is installed, the flag is reset and the downloaded apk is deleted, then
            // the app's splash activity is started by explicit component in a new task.
            mBDownLoadBPGapk = false;
            DownLoadApk.getInstance().deleteApkfile(mBPGName);
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.galnovan.sphygmomanometer_andphone",
                    "com.galnovan.sphygmomanometer_andphone.SplashActivity");
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
            getActivity().startActivity(intent);
        } else {
            // When not installed, the first tap starts the download and sets the flag; later taps
            // only show the wait message.
            if (mBDownLoadBPGapk) {
                String info = getActivity().getResources().getString(R.string.downloading_and_wait);
                Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
            } else {
                String mShowTip = getActivity().getResources().getString(R.string.download_and_install);
                mBDownLoadBPGapk = true;
                Toast.makeText(getActivity(), mShowTip, Toast.LENGTH_LONG).show();
                DownLoadApk.getInstance().downLoadApkFromNet(
                        "http://shop.vendor.example:9999/app/downLoadAction.do?method=downAppByID&productID=117",
                        mBPGName);
            }
        }
    }

    /**
     * The first call creates a centred long toast; later calls update its text and show it again.
     */
    private void showInfo(String info) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), info, Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setText(info);
        }
        mToast.show();
    }

    /**
     * 跳转到体脂秤界面
     */
    private void jumpFatWeightBalance(boolean bJumpInScaleHistory) {
        // 判断是否登录了用户，
        if (!UserAccountManager.getInstance().getAccount().mBOnLine) {
            showInfo("请先登录账号!");
        } else {
            // The extra tells the scale screen whether to open in history mode: true from a list
            // row, false from the tile.
            Intent intent = new Intent(getActivity(), ScaleMainFragActivity.class);
            intent.putExtra("jumpInScaleHistory", bJumpInScaleHistory);
            getActivity().startActivity(intent);
        }
    }

    /**
     * 跳转到智能手环
     */
    private void jumpBracelet() {
        // Stops any running search for the box when no connection is established before opening
        // the bracelet screen.
        if (!ConnectionManager.getInstance().isConnected()) {
            ConnectionManager.getInstance().searchStop();
        }
        Intent intent = new Intent(getActivity(), SmartBraceletMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    /**
     * 跳转到空气净化器
     */
    private void jumpAirCleaner() {
        // When installed, the flag is reset and the apk deleted, then the app is launched through
        // its package's launch intent.
        if (Utils.isAppInstalled(getActivity(), "com.song.airguard")) {
            mBDownLoadAirClearapk = false;
            DownLoadApk.getInstance().deleteApkfile(mAirClearName);
            Intent intent = getActivity().getPackageManager()
                    .getLaunchIntentForPackage("com.song.airguard");
            getActivity().startActivity(intent);
        } else {
            // Mirrors the blood pressure case: one download at a time, guarded by the flag.
            if (mBDownLoadAirClearapk) {
                String info = getActivity().getResources().getString(R.string.downloading_and_wait);
                Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
            } else {
                mBDownLoadAirClearapk = true;
                String mShowTip = getActivity().getResources().getString(R.string.download_and_install);
                Toast.makeText(getActivity(), mShowTip, Toast.LENGTH_LONG).show();
                DownLoadApk.getInstance().downLoadApkFromNet("http://www.partner.example/app/aircleaner.apk",
                        mAirClearName);
            }
        }
    }

    /**
     * 跳转到温度控制器
     */
    private void jumpTempControl() {
        // 判断登录了用户 以及 有盒子在线
        String account = CloudCommunicateManager.getInstance().currentLoginAccount();
        // A null current login account from the cloud manager means no user is logged in, so the
        // screen is not opened.
        if (account == null) {
            Toast.makeText(getActivity(), "请先登录个人账号", Toast.LENGTH_LONG).show();
        } else {

            BoxInfo cbox = ConnectionManager.getInstance().getTarget();
            // Without a target box the user is told to connect, and the showPopDiscover event is
            // posted through EventNotification for whoever listens to it.
            if (cbox == null) {
                Toast.makeText(getActivity(), "请先连接Acme盒子", Toast.LENGTH_SHORT).show();
                EventNotification.getInstance().postNotification("showPopDiscover", null);
            } else {
                Intent intent = new Intent(getActivity(), TempHumiControlManagerActivity.class);
                getActivity().startActivity(intent);
            }
        }
    }

    private void updateWeather() {
        // With no cached city, the weather fetch waits for the asynchronous city lookup.
        if (cityName == null) {
            cityView.setText("正在查询所在城市...");
            CityUtil.getInstance().getCityName(new CityUtil.CityListener() {
                @Override
                public void onGetCityName(final int status, final String name) {
                    // Stored before posting so the runnable reads the result, and so later calls
                    // skip the lookup.
                    cityName = name;
                    // Posting to cityView runs the view updates on the main thread, whichever
                    // thread delivers the callback.
                    cityView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cityName != null) {
                                cityView.setText(cityView.getContext().getString(R.string.today) + cityName);
                                airqualityText.setText("查询中");
                                humidyText.setText("查询中");
                                temperatureText.setText("查询中");
                            } else {
                                // Any other status leaves the "正在查询" text in place.
                                if (status == CityUtil.STATUS_NET_FAILED) {
                                    cityView.setText("网络异常,查询所在城市失败");
                                } else if (status == CityUtil.STATUS_GPS_FAILED) {
                                    cityView.setText("GPS定位异常,查询所在城市失败");
                                }
                                // 查询城市失败，等待网络变化后重试
                                NetSourceUtil.getInstance().addNetSourceObserver(HealthyFragment.this, NetSourceUtil.NET_CHANGED);
                            }
                        }
                    });
                    // The weather request starts alongside the posted UI update and only when a
                    // city name came back.
                    if (name != null) {
                        getWeather(name);
                    }
                }
            });
        } else {
            // A cached city goes straight to the weather request.
            getWeather(cityName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the list and refreshes the weather.
        initData();
        updateWeather();
        StatisticManager.getInstance().trackBeginPage(getActivity(), this.getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops a pending city retry while the fragment is not visible.
        NetSourceUtil.getInstance().removeNetSourceObserver(this);
        StatisticManager.getInstance().trackEndPage(getActivity(), this.getClass().getName());
    }

    @Override
    public void onDestroyView() {
        // Cleared only if still registered to this instance, so a listener set by another object
        // is left alone.
        if (BTCommunicateManager.getInstance().getOnNewDataListener() == this)
            BTCommunicateManager.getInstance().setOnNewDataListener(null);
        // Drops pending list refreshes; weather messages may still arrive and are guarded by the
        // activity check in handleMessage.
        handler.removeMessages(MSG_REFRESH_DATA);
        super.onDestroyView();
    }

    @Override
    public void netSourceValidChanged(int status) {
        // The observer is one-shot: it unregisters on the first change before retrying.
        NetSourceUtil.getInstance().removeNetSourceObserver(this);
        Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing cityName makes updateWeather start a new city lookup rather than
                    // reuse the old name.
                    cityName = null;
                    updateWeather();
                }
            });
        }
    }

    @Override
    protected void lazyLoad() {
        // Rebuilds the list when the base fragment requests its lazy load.
        initData();
    }

    //获取室外天气数据
    private void getWeather(final String cityName) {
        // Each call starts a new thread so the request does not run on the main thread; the
        // result, possibly null, goes back through the handler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                WeatherUtil.WeatherDataInfo dataInfo = WeatherUtil.getRequest(cityName);
                // No message is posted once the fragment is detached.
                if (HealthyFragment.this.getActivity() != null) {
                    handler.obtainMessage(MSG_REFRESH_ENVIRONMENT_PARAM, dataInfo).sendToTarget();
                }
            }
        });
        thread.start();
    }

    @Override
    public void onNewDataCome(String module,Object result) {
        // The module and result arguments are ignored: any new data triggers a full rebuild, moved
        // to the main thread by the handler.
        handler.obtainMessage(MSG_REFRESH_DATA).sendToTarget();
    }
}
