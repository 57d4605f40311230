/*
 * Runs the app's home screen: a pager of five tab fragments that cannot be swiped and is driven by
 * an icon tab indicator, linked to the box connection layer. The activity registers with
 * ConnectionManager for connection and session-shutdown callbacks and with NetSourceUtil for
 * network changes. It forwards each state to the entertainment and safe fragments, mostly by
 * posting to the UI thread. Each time the network becomes valid it schedules an app version check,
 * whose results come back through VerHandler as toasts or dialogs. On the first resume with no
 * connected box it tries to connect and may open the box list after three seconds.
 */
package com.galnovan.boxassistant.mainmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.updateutil.CompareVersionThread;
import com.galnovan.boxassistant.home.updateutil.VersionConfig;
import com.galnovan.boxassistant.mainmenu.entertainment.EntertainmentFragment;
import com.galnovan.boxassistant.mainmenu.healthy.HealthyFragment;
import com.galnovan.boxassistant.mainmenu.my.MyBoxActivity;
import com.galnovan.boxassistant.mainmenu.my.MyFragment;
import com.galnovan.boxassistant.mainmenu.safe.SafeFragment;
import com.galnovan.boxassistant.mainmenu.shop.ShopFragment;
import com.galnovan.boxassistant.tv.advertising.NetADManager;
import com.galnovan.boxassistant.tv.live.LiveCommandHandler;
import com.galnovan.boxassistant.utils.CRunnable;
import com.galnovan.boxassistant.utils.CityUtil;
import com.galnovan.boxassistant.utils.EventNotification;
import com.galnovan.boxassistant.healthy.scale.utils.DialogUtil;
import com.galnovan.boxassistant.utils.NetSourceObserver;
import com.galnovan.boxassistant.utils.NetSourceUtil;
import com.galnovan.widget.BaseFragment;
import com.galnovan.widget.FragmentAdapter;
import com.galnovan.widget.IconTabPageIndicator;
import com.galnovan.widget.SystemBarTintManager;
import com.galnovan.widget.XViewPager;
import com.galnovan.widget.svprogresshud.SVProgressHUD;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

/**
 * @description APP首页,包含数个fragment
 */
public class MainActivity extends FragmentActivity implements ConnectionManager.OnSessionShutdownListener,
        ConnectionManager.OnConnectionListener {

    /**
     * These are page indexes in the pager, so they must match the order in which initFragments
     * adds the fragments. onKeyDown switches on them, and onActivityResult treats matching request
     * codes as tabs to open.
     */
    public static final int INDICATOR_ENTERTAINMENT = 0;
    public static final int INDICATOR_HEALTHY = 1;
    public static final int INDICATOR_SHOP = 2;
    public static final int INDICATOR_MY = 3;
    public static final int INDICATOR_SAFE = 4;

    /**
     * Passed to CompareVersionThread as its path argument each time a version check starts.
     */
    public static final String SAVED_DOWNLOAD_PATH = "boxassistant";

    /**
     * Set in onCreate and never cleared, so it keeps pointing at the last created instance even
     * after that instance is destroyed.
     */
    public static MainActivity mainActivity;
    /**
     * Reset to false in onCreate and set to true in onDestroy. Posted UI callbacks test it so they
     * do nothing once the activity is gone.
     */
    public static boolean exitFlag = false;

    private IconTabPageIndicator indicator;
    private XViewPager viewPager;

    /**
     * Filled in tab order by initFragments, which appends to this same list and returns it.
     */
    private List<BaseFragment> fragments = new ArrayList<BaseFragment>();
    private EntertainmentFragment entertainmentFragment;
    private HealthyFragment healthyFragment;
    private ShopFragment shopFragment;
    private MyFragment myFragment;
    private SafeFragment safeFragment;
    private SVProgressHUD connectProgress;

    private RelativeLayout mainBack;

    /**
     * Saved from the pager in onPause, updated by setCurrentPager, and reapplied in onResume.
     */
    private int currentPageIndex = 0;

    /**
     * Makes sure the auto-jump to the box list is scheduled at most once per onCreate.
     */
    private boolean isFirstIn = true;
    /**
     * Set by any touch, any key press, or the install prompt. Once it is true, a pending auto-jump
     * does nothing when it fires.
     */
    private boolean autoJumpCanceled = false;
    private boolean mActivityIsShowing;//activity是否显示,用于是否打吐司
    /**
     * Registered in onResume and removed in onPause, so the "showPopDiscover" event opens
     * MyBoxActivity only while this screen is in the foreground.
     */
    private final EventNotification.ENListener popDiscoverListener = new EventNotification.ENListener() {
        public void onEvent(Object event) {
            startActivity(new Intent(MainActivity.this, MyBoxActivity.class));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tab_main_menu);

        initViews();
        // One toast is reused for every message: showTip changes its text and duration instead of
        // creating new toasts, and exitUI cancels it.
        mToast = Toast.makeText(MainActivity.this, "", Toast.LENGTH_SHORT);
        receive = new NetReceiver();
        NetSourceUtil.getInstance().init();
        // The observer added here is removed again in onDestroy.
        NetSourceUtil.getInstance().addNetSourceObserver(receive, 3);
        mainActivity = this;
        exitFlag = false;
        isFirstIn = true;
        autoJumpCanceled = false;

        // 丢弃保存的fragment状态, 避免恢复时使用未附加的fragment
        if (savedInstanceState != null) {
            // This is the key under which the support FragmentActivity stores saved fragments.
            // Removing it means the adapter's newly created instances, which the fields below
            // point to, are the ones shown.
            String FRAGMENTS_TAG = "android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch cancels the pending auto-jump; the event is still dispatched as usual.
        autoJumpCanceled = true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatService.onResume(this);
        mActivityIsShowing = true;
        EventNotification.getInstance().addListener("showPopDiscover", popDiscoverListener);

        AssistantApplication.currentActivity = MainActivity.class.getName();

        // Reapplies the tab saved in onPause, or the one chosen by onActivityResult.
        setCurrentPager(currentPageIndex);

        // The connection listener is removed only in onDestroy, not in onPause, so callbacks keep
        // arriving while the activity is in the background; most of them check exitFlag.
        ConnectionManager.getInstance().setOnSessionShutdownListener(this);
        ConnectionManager.getInstance().addOnConnectionListener(this);

        // There are three cases. With a network and a connected box, it shows a possible upgrade
        // tip and the box's source status. With a network but no box, it tries to connect and may
        // auto-jump. With no network, it shows the no-network status.
        if (isNetAvailable()) {
            BoxInfo box = ConnectionManager.getInstance().getTarget();
            if (box != null) { // 目标设备已连接
                tipUpgradeTargetSWIfNeeded(box);

                // 当有设备连接时, 设置连接状态信息
                if (entertainmentFragment != null) {
                    entertainmentFragment.setConnectStatus(box.stbFrom);
                }
            } else {
                ConnectionManager.getInstance().tryConnect(); // 尝试连接
                autoJumpToBoxesList();

                if (entertainmentFragment != null) {
                    entertainmentFragment.setConnectStatus(BoxInfo.STB_NOT_CONNECTED);
                }
            }
        } else {
            if (entertainmentFragment != null) {
                entertainmentFragment.setConnectStatus(BoxInfo.STB_NOT_CONNECTED_NO_NETWORK);
            }
        }
    }

    /**
     * 首次启动主页后, 如果没有连接的盒子则进入"我的盒子"
     */
    private void autoJumpToBoxesList() {
        // Example: the first resume with no box schedules the check; later resumes find isFirstIn
        // false and skip it.
        if (isFirstIn) {
            isFirstIn = false;
            // The Handler is created on the UI thread, so the Runnable runs there after 3000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BoxInfo boxInfo = ConnectionManager.getInstance().getTarget();
                    boolean isConnecting = ConnectionManager.getInstance().isConnecting();

                    // Everything is rechecked when the timer fires. A box that connected or is
                    // still connecting in the meantime, or any touch or key press, stops the jump.
                    if (boxInfo == null && !isConnecting && !autoJumpCanceled) {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, MyBoxActivity.class);
                        startActivity(intent);
                    }
                }
            }, 3000);
        }
    }

    private boolean isNetAvailable() {
        return NetSourceUtil.getInstance().isNetSourceValid();
    }

    /**
     * 如果连接的目标设备软件版本号过低, 则提示用户升级
     * @param box
     */
    private void tipUpgradeTargetSWIfNeeded(BoxInfo box) {
        // A tip is shown only if all of these hold: protocolVersion is below 2000001, boxNum is
        // present and does not start with "YTJ", and platform contains "T6". Example: version
        // 2000000, boxNum "AB12", platform "T6x" shows the tip; the same box with boxNum "YTJ1"
        // does not.
        if (2000001 > box.protocolVersion) {
            if (box.boxNum != null) {
                boolean isYTJ = (box.boxNum.startsWith("YTJ"));
                if (!isYTJ && box.platform != null && box.platform.contains("T6")) {
                    showTip("检测到您盒子软件版本过低, 可能导致手机端有些功能不可用, 请通过DTVOS升级更新盒子软件.");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        mActivityIsShowing = false;
        EventNotification.getInstance().removeListener("showPopDiscover", popDiscoverListener);
        // Saves the visible tab so onResume can restore it.
        currentPageIndex = viewPager.getCurrentItem();
    }

    private Toast mToast;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set first, so that Runnables already posted to the UI thread see the activity as gone.
        exitFlag = true;

        CityUtil.getInstance().stopGPSmanager();
        NetSourceUtil.getInstance().removeNetSourceObserver(receive);
        ConnectionManager.getInstance().removeOnConnectionListener(this);
        NetADManager.getInstance().destroy();
    }

    /**
     * Moves the pager only when the index differs, but always records the index so that onResume
     * reapplies it.
     */
    public void setCurrentPager(int pagerIndex) {
        if (viewPager.getCurrentItem() != pagerIndex) {
            viewPager.setCurrentItem(pagerIndex);
        }
        currentPageIndex = pagerIndex;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        autoJumpCanceled = true;

        // Back always ends the activity through exitUI. Every other key goes to the fragment on
        // the current page, and returning true reports every key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 退出系统
            exitUI();
        } else {
            int index = viewPager.getCurrentItem();
            switch (index) {
                case INDICATOR_ENTERTAINMENT:
                    entertainmentFragment.onKeyDown(keyCode, event);
                    break;

                case INDICATOR_HEALTHY:
                    healthyFragment.onKeyDown(keyCode, event);
                    break;

                case INDICATOR_SHOP:
                    shopFragment.onKeyDown(keyCode, event);
                    break;

                case INDICATOR_MY:
                    myFragment.onKeyDown(keyCode, event);
                    break;

                case INDICATOR_SAFE:
                    safeFragment.onKeyDown(keyCode, event);
                    break;

                default:
                    break;
            }
        }
        return true;
    }

    private void initViews() {
        // FLAG_TRANSLUCENT_STATUS exists only from API 19. On older versions only the tint manager
        // below is configured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(this, true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // 使用颜色资源
        tintManager.setStatusBarTintResource(R.color.tab_head_back);

        mainBack = (RelativeLayout) findViewById(R.id.main_back);
        viewPager = (XViewPager) findViewById(R.id.view_pager);
        // Swiping is off, so pages change only through the indicator or setCurrentPager.
        viewPager.setCanScroll(false);
        indicator = (IconTabPageIndicator) findViewById(R.id.indicator);

        FragmentAdapter adapter = null;
        fragments = initFragments();
        adapter = new FragmentAdapter(fragments, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        viewPager.requestFocus();

        // With five pages, a limit of 5 keeps every fragment alive, so the fragment fields stay
        // attached while tabs change.
        viewPager.setOffscreenPageLimit(5);

    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS on the window attributes and writes them back, since
     * changing the LayoutParams copy alone does nothing. This class only calls it with on set to
     * true.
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
     * 用于初始化Fragment和指示器的标题等.
     */
    private List<BaseFragment> initFragments() {
        // 娱乐
        entertainmentFragment = new EntertainmentFragment();
        // Each title and icon is shown by the indicator. The order of the adds sets the page
        // index; for example, shop is added third, so it sits at index 2, which is INDICATOR_SHOP.
        entertainmentFragment.setTitle(this.getString(R.string.boxapp_entmnt));
        entertainmentFragment.setIconId(R.drawable.home_tab_entertainment_selector);
        fragments.add(entertainmentFragment);

        // 健康
        healthyFragment = new HealthyFragment();
        healthyFragment.setTitle(getString(R.string.healthy));
        healthyFragment.setIconId(R.drawable.home_tab_healthy_selector);
        fragments.add(healthyFragment);

        // 商城
        shopFragment = new ShopFragment();
        shopFragment.setTitle(getString(R.string.shop));
        shopFragment.setIconId(R.drawable.home_tab_shop_selector);
        fragments.add(shopFragment);

        // 我的
        myFragment = new MyFragment();
        myFragment.setTitle(this.getString(R.string.my));
        myFragment.setIconId(R.drawable.home_tab_my_selector);
        fragments.add(myFragment);

        // 安防
        safeFragment = new SafeFragment();
        safeFragment.setTitle(getString(R.string.safe));
        safeFragment.setIconId(R.drawable.home_category_security_icon);
        fragments.add(safeFragment);

        // Returns the field list it appended to, so a second call would add every tab twice.
        return fragments;
    }


    private NetReceiver receive;
    /**
     * Created by checkoutUpdate. VerHandler and the dialogs call methods on it, so they rely on a
     * check having been started first.
     */
    private CompareVersionThread verThread;
    private VerHandler versionHandler;

    /**
     * Each call creates a new handler, then after 2500 ms starts a new CompareVersionThread on a
     * background thread that reports back through versionHandler. It runs on every NET_VALID
     * notification, so each time the network comes back another check starts.
     */
    private void checkoutUpdate() {
        // Bound to the main looper, so handleMessage runs on the UI thread even when the
        // background thread sends the message.
        versionHandler = new VerHandler(Looper.getMainLooper());
        versionHandler.postDelayed(new Runnable() {//2.5秒後开始检测版本
            public void run() {
                verThread = new CompareVersionThread(versionHandler, SAVED_DOWNLOAD_PATH);
                Thread th = new Thread(verThread);
                th.start();
            }
        }, 2500);
    }

    /**
     * Turns CompareVersionThread's result codes into UI: an update dialog, a success or failure
     * toast, or an install prompt.
     */
    public class VerHandler extends Handler {

        public VerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // isDestroyed exists only from API 17. Below that, messages are handled without the
            // check.
            if (Build.VERSION.SDK_INT < 17 || !isDestroyed()) {
                switch (msg.what) {
                    case VersionConfig.RESULT_HAVE_NEW_VERSION: // 显示更新对话框
                        verThread.showUpdateDialog(MainActivity.this);
                        break;
                    case VersionConfig.DOWNLOAD_RESULT_SUCCESS:
                        Toast.makeText(getApplicationContext(), "新版本星澜助手下载成功", Toast.LENGTH_SHORT).show();
                        break;
                    case VersionConfig.DOWNLOAD_RESULT_FAILED:
                        Toast.makeText(getApplicationContext(), "新版星澜助手下载失败", Toast.LENGTH_SHORT).show();
                        break;
                    case VersionConfig.DOWNLOAD_RESULT_FILE_EXISTS: // 下载完成, 询问是否安装
                        // Stops the three-second auto-jump from opening the box list over the
                        // install prompt.
                        autoJumpCanceled = true;
                        String alertMsg = "是否安装新版本?";
                        AlertDialog builder = DialogUtil.popOkCancelDialog(MainActivity.this, alertMsg, "", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The downloaded APK path is read from SaveInstance under
                                // CompareVersionThread's key. If it is missing, confirming does
                                // nothing.
                                String filePath = SaveInstance.getInstance().getString(CompareVersionThread.DOWN_LOAD_APK_PATH, null);
                                if (filePath != null) {
                                    verThread.downComplete(filePath);
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DialogUtil.dissMissDialog();
                            }
                        }, null);

                        // An outside touch cannot close the prompt. Back closes it through
                        // DialogUtil and consumes the key.
                        builder.setCanceledOnTouchOutside(false);
                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    DialogUtil.dissMissDialog();
                                    return true;
                                }
                                return false;
                            }
                        });
                        break;
                }
            }
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy. It reacts only to changes reported as
     * NET_VALID.
     */
    class NetReceiver implements NetSourceObserver {
        @Override
        public void netSourceValidChanged(int status) {
            // Only NET_VALID starts the update check and clears the "no network" status; other
            // statuses are ignored.
            if (status == NetSourceUtil.NET_VALID) {
                checkoutUpdate();

                // The fragment is updated inside runOnUiThread, and the exitFlag check skips the
                // update once the activity is destroyed.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!exitFlag) {
                            BoxInfo boxInfo = ConnectionManager.getInstance().getTarget();
                            boolean isConnecting = ConnectionManager.getInstance().isConnecting();

                            // The status is reset to "not connected" only when no box is connected
                            // and the current status text equals the no_network string. Any other
                            // status, such as connecting, is left as it is.
                            if (boxInfo == null) {
                                if (entertainmentFragment != null) {
                                    String str = entertainmentFragment.getConnectStatusString();
                                    if (str != null && str.equals(getResources().getString(R.string.no_network))) {
                                        entertainmentFragment.setConnectStatus(BoxInfo.STB_NOT_CONNECTED);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Warns that the connection is not WiFi. Confirm starts the download through verThread and
     * closes the dialog; cancel or Back only close it.
     */
    private void showDownloadDialogForMobileType() {
        AlertDialog builder = DialogUtil.popOkCancelDialog(MainActivity.this, "当前网络模式不是WiFi,下载新版本大约需要20M流量.", "是否下载新版本?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                verThread.downLatestVersion();//下载安装包
                DialogUtil.dissMissDialog();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtil.dissMissDialog();
            }
        }, null);

        builder.setCanceledOnTouchOutside(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    DialogUtil.dissMissDialog();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 退出
     */
    private void exitUI() {
        // Cancels the shared toast so it does not stay on screen after finishing. It also stops
        // live playback and clears the current-activity marker.
        mToast.cancel();
        LiveCommandHandler.getInstance().stopLive();
        finish();
        AssistantApplication.currentActivity = null;
    }

    /**
     * Callable from any thread because the work is posted to the UI thread. The text is dropped
     * unless the activity is resumed. Example: a 12-character message gets LENGTH_SHORT and a
     * 40-character one gets LENGTH_LONG, since the limit is more than 15.
     */
    private void showTip(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivityIsShowing) {
                    mToast.setDuration(Toast.LENGTH_SHORT);
                    if (str.length() > 15) {
                        mToast.setDuration(Toast.LENGTH_LONG);
                    }
                    mToast.setText(str);
                    mToast.show();
                }
            }
        });
    }

    @Override
    public void sessionShutdown(int reason) {
        showTip(getResources().getString(R.string.con_lost));

        if (safeFragment != null) {
            // The safe fragment is updated directly on the calling thread; only the entertainment
            // fragment update is posted to the UI thread.
            safeFragment.setConnectStatus(false);
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (entertainmentFragment != null) {
                    entertainmentFragment.setConnectStatus(BoxInfo.STB_NOT_CONNECTED);
                }
            }
        });
    }

    @Override
    public void connectedSuccess(BoxInfo box) {
        // stbFrom is read when the callback arrives and handed to the CRunnable. The overridden
        // runIntParam1 uses its int parameter as the status to show.
        runOnUiThread(new CRunnable(box.stbFrom) {
            @Override
            public void runIntParam1(int stbFrom) {
                if (!exitFlag) {

                    // Closes the progress HUD opened by connectProgress and drops the reference,
                    // so the next attempt creates a new one.
                    if (connectProgress != null) {
                        connectProgress.dismissImmediately();
                        connectProgress = null;
                    }

                    if (entertainmentFragment != null) {
                        entertainmentFragment.refreshPrograms();
                        entertainmentFragment.setConnectStatus(stbFrom);
                    }
                }
            }
        });

        if (safeFragment != null) {
            safeFragment.setConnectStatus(true);
        }

        // After the UI work is posted, this stops live playback, checks whether the box's software
        // is too old, and starts the ad manager, which onDestroy destroys.
        LiveCommandHandler.getInstance().stopLive();
        tipUpgradeTargetSWIfNeeded(box);
        NetADManager.getInstance().init(new int[]{4, 5, 9, 10, 11});
    }

    @Override
    public void connectedFailed(BoxInfo box, final int errorcode) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The error appears only if a progress HUD exists. Code 2 maps to the
                // connect_net_unreachable string; any other code is shown as a number, for example
                // 5 gives "连接失败: 5". The HUD is kept so a later progress update can replace it.
                if (connectProgress != null) {
                    String fe;
                    if (errorcode == 2) {
                        fe = MainActivity.this.getResources().getString(R.string.connect_net_unreachable);
                    } else {
                        fe = "" + errorcode;
                    }
                    connectProgress.displayErrorWithStatus("连接失败: " + fe, SVProgressHUD.SVProgressHUDMaskType.ClearCancel);
                }

                if (entertainmentFragment != null) {
                    entertainmentFragment.setConnectStatus(BoxInfo.STB_NOT_CONNECTED);
                }
            }
        });
    }

    @Override
    public void connectProgress(BoxInfo boxId, int progress) {

        runOnUiThread(new CRunnable(boxId, progress) {
            @Override
            public void runObjParam1IntParam1(Object obj1, int int1) {
                if (!exitFlag) {
                    int progress = int1;
                    BoxInfo box = (BoxInfo) obj1;
                    // Shows the box name if it has one, and otherwise its id.
                    String stbId = box.stbName == null ? box.stbId : box.stbName;

                    // A progress of 0 marks a new attempt. A visible HUD, such as one still
                    // showing an earlier error, is closed so a fresh one is created below.
                    if (progress == 0 && connectProgress != null && connectProgress.isShowing()) {
                        connectProgress.dismissImmediately();
                        connectProgress = null;
                    }

                    if (connectProgress == null) {
                        connectProgress = new SVProgressHUD(MainActivity.this);
                        connectProgress.getProgressBar().setMax(100);
                        connectProgress.showWithProgress("正在连接:" + stbId, SVProgressHUD.SVProgressHUDMaskType.None);
                    }

                    // Example: progress 40 for a box named "Box" shows "正在连接:(40%)Box" with the
                    // bar at 40 of 100.
                    connectProgress.setText("正在连接:(" + progress + "%)" + stbId);
                    connectProgress.getProgressBar().setProgress(progress);

                    if (entertainmentFragment != null) {
                        entertainmentFragment.setConnectStatus(BoxInfo.STB_CONNECTING);
                    }
                }
            }
        });
    }

    @Override
    public void disconnected(BoxInfo box) {
        // Posted to the UI thread and skipped after onDestroy. The safe fragment is updated below
        // directly on the calling thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!exitFlag) {

                    if (entertainmentFragment != null) {
                        entertainmentFragment.setConnectStatus(BoxInfo.STB_NOT_CONNECTED);
                    }
                }
            }
        });

        if (safeFragment != null) {
            safeFragment.setConnectStatus(false);
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // The request code is treated as a page index. Codes 0 to 4 switch to that tab after 300
        // ms on the UI thread; any other code, resultCode and data are ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (requestCode) {
                    case MainActivity.INDICATOR_ENTERTAINMENT:
                    case MainActivity.INDICATOR_HEALTHY:
                    case MainActivity.INDICATOR_SHOP:
                    case MainActivity.INDICATOR_MY:
                    case MainActivity.INDICATOR_SAFE:
                        setCurrentPager(requestCode);
                        break;
                    default:
                        break;
                }
            }
        }, 300);
    }

    /**
     * Nothing is written to outState and super is not called, so no view or fragment state is
     * saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存实例状态
    }
}
