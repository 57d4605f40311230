/*
 * Shows a settings screen whose list rows open playback preferences, check for updates, show a
 * placeholder help toast, open the account screen or exit the application. An update check runs
 * UpdateThread on a new thread and passes it the activity's Handler, whose what codes 1, 2 and 3
 * turn the progress HUD into a network error, a server error or a dismissal. Confirming the exit
 * dialog sets bExitApp and finishes, and onDestroy then kills the whole process. onPause dismisses
 * both HUDs and clears them, so messages arriving later change nothing.
 */
package com.galnovan.boxassistant.mainmenu.my;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galnovan.boxassistant.Preferences;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bracelet.module.AttributeInfo;
import com.galnovan.boxassistant.healthy.bracelet.user.AttributeInfoAdapter;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.UpdateThread;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.widget.SystemBarTintManager;
import com.galnovan.widget.svprogresshud.SVProgressHUD;

import java.util.ArrayList;

public class MySettingActivity extends RootActivity implements View.OnClickListener {
    private ImageView back;
    private ListView contentList;
    private ArrayList<AttributeInfo> dataList;
    private AttributeInfoAdapter adapter;
    /**
     * Row positions in dataList; each must match the order in which initData adds the rows, since
     * disposeItemClick switches on the clicked index.
     */
    private static final int ITEM_PLAY_PARAM = 0;
    private static final int ITEM_CHECK_UPDATE = 1;
    private static final int ITEM_HELP = 2;
    private static final int ITEM_ACCOUNT = 3;
    private static final int ITEM_EXIT_CURRENT_APP = 4;
    /**
     * Posted after a logout finishes so the HUD can show success on the thread that owns the
     * handler.
     */
    private static final int REFRESH_STATUS = 1001;
    private Handler handler;
    private SVProgressHUD mShow;
    private SVProgressHUD mVerCheckProgress;
    /**
     * Set only by the exit dialog's confirm button; onDestroy reads it to decide whether to end
     * the process.
     */
    private boolean bExitApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_tab_my_setting_layout);
        // The translucent status flag exists only from API 19 (KITKAT), which matches
        // @TargetApi(Build.VERSION_CODES.KITKAT) on setTranslucentStatus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            setTranslucentStatus(this, true);
        }
        // The status bar tint is applied on every API level, with the colour taken from
        // tab_head_back.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
// 状态栏设置颜色,
        tintManager.setStatusBarTintResource(R.color.tab_head_back);

        // initViews must run first because initData sets the adapter on contentList.
        initViews();
        initData();
        // Made in onCreate, so it handles messages on the UI thread; worker threads post to it
        // instead of touching the HUDs directly.
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 1:
                        if (mVerCheckProgress != null) {
                            // Shown only if a check is still in progress; after onPause or a
                            // dismissal the field is null and the message is ignored.
                            mVerCheckProgress.displayErrorWithStatus("网络通信错误,没有连网?",
                                    SVProgressHUD.SVProgressHUDMaskType.ClearCancel);
                        }
                        break;

                    case 2:
                        if (mVerCheckProgress != null) {
                            mVerCheckProgress.displayErrorWithStatus("服务器异常",
                                    SVProgressHUD.SVProgressHUDMaskType.ClearCancel);
                        }
                        break;
                    case 3:
                        if (mVerCheckProgress != null) {
                            mVerCheckProgress.dismissImmediately();
                            // Cleared so a later error message for the same check cannot redisplay
                            // a dismissed HUD.
                            mVerCheckProgress = null;
                        }
                        break;
                    case REFRESH_STATUS:
                        if (mShow != null) {
                            mShow.showSuccessWithStatus("退出成功!");
                        }
                        break;

                    default:
                        break;
                }

            }

            ;

        };
    }

    /**
     * 用于透明状态栏
     *
     * @param activity
     * @param on
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // Sets or clears only the translucent-status bit and leaves the other window flags as
            // they were.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    private void initViews() {
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);

        contentList = (ListView) findViewById(R.id.content_list);
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                disposeItemClick(pos);
            }
        });
    }

    private void showToastInCenter(String strInfo) {
        Toast toast = Toast.makeText(this, strInfo, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void disposeItemClick(int position) {
        switch (position) {
            case ITEM_PLAY_PARAM:
                Intent preferencesIntent = new Intent(this, Preferences.class);
                startActivity(preferencesIntent);
                break;

            case ITEM_CHECK_UPDATE:
                // The flag true and the handler are passed so the thread can report its outcome
                // back through the message codes above.
                UpdateThread mUpdateThread = new UpdateThread(this,
                        "http://update.example:9999/app/appAction.do?method=queryVersion&packageName="
                                + getPackageName(), true, handler);
                // The worker thread and its progress HUD start only if the activity is not
                // finishing.
                if (!isFinishing()) {
                    Thread thread = new Thread(mUpdateThread);
                    thread.start();
                    mVerCheckProgress = new SVProgressHUD(this);
                    mVerCheckProgress.showWithStatus("版本检查中,请稍后...",
                            SVProgressHUD.SVProgressHUDMaskType.ClearCancel);
                }
                break;

            case ITEM_HELP:
                showToastInCenter("敬请期待");
                break;

            case ITEM_ACCOUNT:

                Account account = UserAccountManager.getInstance()
                        .getAccount();
                // Offline accounts get an error HUD stored in mShow, which onPause later
                // dismisses.
                if (!account.mBOnLine) {
                    mShow = new SVProgressHUD(this);
                    mShow.showErrorWithStatus("请先登陆账号");
                } else {
                    Intent intent = new Intent(MySettingActivity.this, MyAccount.class);
                    startActivity(intent);
                }
                break;
            case ITEM_EXIT_CURRENT_APP://退出应用
                exitCurrentApp();
                break;
            default:
                break;
        }
    }

    private void exitCurrentApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        // Cancelling, pressing outside or choosing the negative button just closes the dialog and
        // leaves bExitApp false.
        builder.setIcon(R.drawable.ic_launcher).setTitle("温馨提示")
                .setCancelable(true)
                .setMessage("关闭智能家居后,门窗卫士和温控器等功能都将停止工作,不能实时接收信息!")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Set before finish so onDestroy sees it and ends the process.
                        bExitApp = true;
                        finish();
                    }

                }).setNegativeButton("取消", null).create().show();
    }

    private void exitfromCurrentAccount() {
        if (CloudCommunicateManager.getInstance().currentLoginAccount() == null) {
            showToastInCenter("您还没登录或当前网络不可用");
            return;
        }
        // A non-null mShow skips the logout, so a second call while one is still shown starts no
        // extra thread.
        if (mShow == null) {
            mShow = new SVProgressHUD(this);
            mShow.showWithStatus("正在退出登录...");
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Logout runs off the UI thread; only the handler message returns to it to
                    // update the HUD.
                    CloudCommunicateManager.getInstance().logout();
                    handler.obtainMessage(REFRESH_STATUS).sendToTarget();
                }
            }).start();
        }
    }

    private void initData() {
        //菜单1
        dataList = new ArrayList<AttributeInfo>();
        AttributeInfo attributeInfo = new AttributeInfo();
        //播放参数
        attributeInfo.nIconResID = R.drawable.home_tab_my_play_setting;
        attributeInfo.sTitle = getString(R.string.play_param);
        attributeInfo.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        dataList.add(attributeInfo);

        //检查更新
        AttributeInfo attributeInfo2 = new AttributeInfo();
        //检查更新
        attributeInfo2.nIconResID = R.drawable.home_tab_my_update;
        attributeInfo2.sTitle = getString(R.string.check_update);
        attributeInfo2.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        dataList.add(attributeInfo2);

        //帮助
        AttributeInfo attributeInfo4 = new AttributeInfo();
        //帮助
        attributeInfo4.nIconResID = R.drawable.home_tab_my_help;
        attributeInfo4.sTitle = getString(R.string.help);
        attributeInfo4.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        dataList.add(attributeInfo4);
        //账号及安全
        AttributeInfo attributeInfo5 = new AttributeInfo();
        //账号及安全
        attributeInfo5.nIconResID = R.drawable.home_tab_my_account_safe;
        attributeInfo5.sTitle = getString(R.string.account_and_safe);
        attributeInfo5.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        dataList.add(attributeInfo5);
        //退出应用
        AttributeInfo attributeInfo6 = new AttributeInfo();
        //退出应用
        attributeInfo6.nIconResID = R.drawable.home_tab_my_app_exit;
        attributeInfo6.sTitle = getString(R.string.exit_app);
        attributeInfo6.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        dataList.add(attributeInfo6);
        //菜单数据适配
        adapter = new AttributeInfoAdapter(this, dataList);
        contentList.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity and then still passes the event to the default handling.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause and nulling both fields means messages that arrive later, such as a
        // finished update check, find no HUD to update.
        if (mShow != null) {
            mShow.dismissImmediately();
            mShow = null;
        }
        if (mVerCheckProgress != null) {
            mVerCheckProgress.dismissImmediately();
            mVerCheckProgress = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bExitApp) {
            // Ends the whole app process, not just this screen, so everything running in it stops.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;


        }
    }

}
