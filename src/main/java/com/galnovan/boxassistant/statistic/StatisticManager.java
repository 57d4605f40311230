/*
 * Wraps the MTA StatService and StatConfig calls behind one lazily created singleton. init must
 * run first: it sets session timeout, sending strategy, install channel and crash capture by the
 * debug flag, then hooks native crash capture and activity lifecycle callbacks, starts the service
 * and registers a foreground/background listener that only logs. Most public methods forward
 * straight to StatService or StatConfig with the caller's Context. The named helpers build a
 * one-key Properties object and report it with AssistantApplication.appContext under one of the
 * four event ids. The watch-TV helpers pair begin and end events through one shared flag.
 */
package com.galnovan.boxassistant.statistic;

import android.app.Application;
import android.content.Context;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatActionListener;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;

import java.util.Properties;

/**
 * 统计接口
 */
public class StatisticManager {
    /* 观看的频道 */
    public static final String STATISTIC_CHANNEL_EVENT_ID = "program_stat";

    /* 点击的商品 */
    public static final String STATISTIC_PRODUCT_EVENT_ID = "products_click_stat";

    /* 点击的活动 */
    public static final String STATISTIC_SHOP_ACTIVITY_EVENT_ID = "activity_click_stat";

    /* 账号在线 */
    public static final String STATISTIC_ACCOUNT_EVENT_ID = "account_online_stat";

    /**
     * volatile so that a thread reading sSingleton outside the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile StatisticManager sSingleton;
    /**
     * Set after a begin event and cleared after the matching end event, so onEndWatchTV reports
     * nothing unless a begin was sent first.
     */
    private boolean isBeginWatchTV = false;

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner check stops two threads that both saw null from building two instances.
     */
    public static StatisticManager getInstance() {
        if (sSingleton == null) {
            synchronized (StatisticManager.class) {
                if (sSingleton == null) {
                    sSingleton = new StatisticManager();
                }
                return sSingleton;
            }
        }
        return sSingleton;

    }

    /*
     * mta的初始化启动统计服务
     */
    public void init(Application application, boolean isDebug) {
        // 30000 ms, so a session ends after 30 seconds without activity.
        StatConfig.setSessionTimoutMillis(30000);
        StatConfig.setDebugEnable(isDebug);
        // Debug builds send each event at once and leave crash capture off; release builds use
        // smart reporting and capture crashes. Each branch sets its own install channel so reports
        // from the two builds stay apart.
        if (isDebug) {
            // 设置发送策略为实时发送,测试版本
            StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);
            // 设置安装渠道, 用于统计sdk数据
            StatConfig.setInstallChannel("测试版本");
            // 关闭崩溃错误检测
            StatConfig.setAutoExceptionCaught(false);
        } else {
            StatConfig.setInstallChannel("正式版本");
            // 启用智能发送策略
            StatConfig.setEnableSmartReporting(true);
            // 启用崩溃错误捕获功能
            StatConfig.setAutoExceptionCaught(true);
        }

        // 开启本地错误日志抓取功能
        initNativeCrashReport(application, null);

        // 注册Activity生命周期事件
        StatService.registerActivityLifecycleCallbacks(application);

        // A start failure is only logged; init goes on and still registers the action listener.
        try {
            StatService.startStatService(application, "YOUR_MTA_APP_KEY", "2.2.0");
        } catch (MtaSDkException e) {
            e.printStackTrace();
            ALog.i("MTA start failed." + e);
        }

        StatService.addActionListener(new StatActionListener() {
            @Override
            public void onBecameForeground() {
                ALog.i(" application in forground");
            }

            @Override
            public void onBecameBackground() {
                ALog.i(" application in background");

            }
        });
    }

    public void onResume(Context context) {
        StatService.onResume(context);
    }

    public void trackBeginPage(Context context, String pageName) {
        StatService.trackBeginPage(context, pageName);
    }

    public void onPause(Context context) {
        StatService.onPause(context);
    }

    public void trackEndPage(Context context, String pageName) {
        StatService.trackEndPage(context, pageName);
    }

    public void startNewSession(Context context) {
        StatService.startNewSession(context);
    }

    public void reportError(Context context, String errorMsg) {
        StatService.reportError(context, errorMsg);
    }

    public void reportException(Context context, Throwable err) {
        StatService.reportException(context, err);
    }

    public void setAutoExceptionCaught(boolean isAutoExceptionCaught) {
        StatConfig.setAutoExceptionCaught(isAutoExceptionCaught);
    }

    /**
     * init passes null for the tombstones directory.
     */
    private void initNativeCrashReport(Context context, String tombstones_dir) {
        StatConfig.initNativeCrashReport(context, tombstones_dir);
    }

    public void trackCustomKVEvent(Context context, String event_id, Properties properties) {
        StatService.trackCustomKVEvent(context, event_id, properties);
    }

    public void trackCustomEvent(Context context, String event_id, String... args) {
        StatService.trackCustomEvent(context, event_id, args);
    }

    public void trackCustomBeginKVEvent(Context context, String event_id, Properties properties) {
        StatService.trackCustomBeginKVEvent(context, event_id, properties);
    }

    public void trackCustomEndKVEvent(Context context, String event_id, Properties properties) {
        StatService.trackCustomEndKVEvent(context, event_id, properties);
    }

    public void trackCustomBeginEvent(Context context, String event_id, String... args) {
        StatService.trackCustomBeginEvent(context, event_id, args);
    }

    public void trackCustomEndEvent(Context context, String event_id, String... args) {
        StatService.trackCustomEndEvent(context, event_id, args);
    }

    public String getMID(Context context) {
        return StatConfig.getMid(context);
    }

    // 观看频道统计
    public void onWatchTV(String channelName) {
        // Sends a single KV event, not a begin/end pair, so it carries no viewing duration.
        Properties properties = new Properties();
        properties.setProperty("channel_name", channelName);
        StatService.trackCustomKVEvent(AssistantApplication.appContext, STATISTIC_CHANNEL_EVENT_ID,
                properties);

    }

    // 开始看电视统计
    public void onBeginWatchTV(String channelName) {
        Properties properties = new Properties();
        properties.setProperty("channel_name", channelName);
        ALog.i("begin the channel name is :" + channelName);
        StatService.trackCustomBeginKVEvent(AssistantApplication.appContext,
                STATISTIC_CHANNEL_EVENT_ID, properties);
        // Set only after the begin event is sent. A second begin before any end leaves the flag
        // true, and one end then clears it.
        isBeginWatchTV = true;

    }

    // 结束看电视统计
    public void onEndWatchTV(String channelName) {
        // The channel name is not kept from onBeginWatchTV, so the caller passes it again. A
        // second end call after the first does nothing because the flag is already false.
        if (isBeginWatchTV) {
            Properties properties = new Properties();
            properties.setProperty("channel_name", channelName);
            ALog.i("end the channel name is :" + channelName);
            StatService.trackCustomEndKVEvent(AssistantApplication.appContext,
                    STATISTIC_CHANNEL_EVENT_ID, properties);
            isBeginWatchTV = false;
        }

    }

    // 点击商品事件统计
    public void onClickProduct(String productName) {
        // Each click helper builds a fresh Properties object, so no values carry over between
        // events.
        Properties properties = new Properties();
        properties.setProperty("product_name", productName);
        ALog.i("click the product name is :" + productName);
        StatService.trackCustomKVEvent(AssistantApplication.appContext,
                STATISTIC_PRODUCT_EVENT_ID, properties);
    }

    // 点击活动事件统计
    public void onClickActivity(String activityName) {
        Properties properties = new Properties();
        properties.setProperty("activity_name", activityName);
        ALog.i("click the activity name is :" + activityName);
        StatService.trackCustomKVEvent(AssistantApplication.appContext,
                STATISTIC_SHOP_ACTIVITY_EVENT_ID, properties);

    }

    // 账号在线
    public void onAccountOnLine(String accountName) {
        // A null accountName makes Properties.setProperty throw, because Properties does not
        // accept null values. The same holds for every helper that sets a name.
        Properties properties = new Properties();
        properties.setProperty("account_name", accountName);
        ALog.i("click the account name is :" + accountName);
        StatService.trackCustomKVEvent(AssistantApplication.appContext,
                STATISTIC_ACCOUNT_EVENT_ID, properties);

    }
}
