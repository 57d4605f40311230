/*
 * Drives the account tab: a header with portrait and login name, an app version line, and a
 * seven-row menu whose clicks open other screens. When a login name exists but the Account has no
 * portraitName, onResume and lazyLoad ask CloudCommunicateManager for user info, the house list
 * and the members. Their callbacks post messages to a Handler made in onCreateView, and that
 * Handler refreshes the header or shows a toast when the house list fails. refreshDataInfo reads
 * the shared Account from UserAccountManager and decodes the saved portrait file until one decode
 * succeeds after each resume, guarded by bLoadPortrait.
 */
package com.galnovan.boxassistant.mainmenu.my;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.feedback.FeedBackTabActivity;
import com.galnovan.boxassistant.healthy.bracelet.module.AttributeInfo;
import com.galnovan.boxassistant.healthy.bracelet.user.AttributeInfoAdapter;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.LoginActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.statistic.StatisticManager;
import com.galnovan.boxassistant.sweep.view.CaptureActivity;
import com.galnovan.boxassistant.tv.boxapp.AppRecommendActivity;
import com.galnovan.widget.BaseFragment;
import com.galnovan.widget.CircleImageView;

import java.util.ArrayList;

public class MyFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private CircleImageView portrait;//个人头像
    private RelativeLayout portraitBack;
    private TextView loginUser;//当前登录用户
    private TextView version;
    //菜单选项列表
    private ListView list;
    private Account account;
    private AttributeInfoAdapter adapter;
    private ArrayList<AttributeInfo> contentList;
    /**
     * Row positions in contentList. Each value must equal the index at which initDataList adds
     * that row, because disposeItemClick switches on the clicked position; ITEM_SCALE also doubles
     * as the request code for most launched screens.
     */
    private static final int ITEM_MY_BOX = 0;
    private static final int ITEM_MY_FAMILLY = 1;
    private static final int ITEM_FEEDBACK = 2;
    private static final int ITEM_SCALE = 3;
    private static final int ITEM_BOX_APP_INSTALL = 4;
    private static final int ITEM_SHARE = 5;
    private static final int ITEM_SETTING = 6;
    /**
     * True once the portrait bitmap has been decoded and shown; onResume resets it so the file is
     * read again on each return to the tab.
     */
    private boolean bLoadPortrait = false;
    /**
     * Set by the house-list callback when a usable reply arrives, so later calls skip the request;
     * it survives configuration changes because the instance is retained.
     */
    private boolean bLoadHouseList = false;
    private static final int MSG_REFRESH_USER_PORTRAIT = 1001;
    private static final int MSG_LOAD_HOUSE_LIST = 1002;
    /**
     * Created in onCreateView, so it must exist before loadHouseList runs there; remote callbacks
     * hand their results to it.
     */
    private Handler handler;

    //禁止销毁fragment
    public MyFragment() {
        // Retained instances keep their fields, including the load flags, across configuration
        // changes instead of being rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * 获取房子信息
     */
    private void loadHouseList() {
        // Requests only while no usable reply has come back and the account has no house yet
        // (house.id 0). account must already be set, since account.house is read here.
        if (!bLoadHouseList && account.house.id == 0) {
            CloudCommunicateManager.getInstance().gethouseList(UserAccountManager.getInstance().getAccount(), 1, new RemoteProcessListener() {
                @Override
                public void onProcessStatus(int type, int auth, int status, Object result) {
                    // A reply where both auth and status differ from 1 is dropped and leaves the
                    // flag false, so the next call retries; otherwise the handler decides which
                    // toast to show.
                    if (auth == 1 || status == 1) {
                        bLoadHouseList = true;
                        // 鉴权结果放高16位,状态放低16位
                        int tempResult = ((auth & 0xFFFF) << 16) + (status & 0xFFFF);
                        // Type travels in arg1 and the packed word in arg2; for example auth 1,
                        // status 0 gives (1 << 16) + 0 = 65536.
                        handler.obtainMessage(MSG_LOAD_HOUSE_LIST, type, tempResult, result).sendToTarget();
                    }

                }
            });
        } else {
            ALog.i("已经获取房子信息");
        }
    }

    /**
     * 获取用户的信息和头像信息
     */
    private void loadUserInfo() {
        // Runs only while the account is flagged online; a reply with auth and status both 1
        // triggers a header refresh through the handler.
        if (account.mBOnLine) {
            CloudCommunicateManager.getInstance().getUserInfoAndPortrait(account, new RemoteProcessListener() {
                @Override
                public void onProcessStatus(int type, int auth, int status, Object result) {
                    if (auth == 1 && status == 1) {
                        handler.obtainMessage(MSG_REFRESH_USER_PORTRAIT).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * 加载家庭成员的信息
     */
    private void loadMemberInfo() {
        if (CloudCommunicateManager.getInstance().currentLoginAccount() != null) {
            // This local shadows the field and is fetched fresh from UserAccountManager at the
            // moment of the call.
            Account account = UserAccountManager.getInstance().getAccount();
            CloudCommunicateManager.getInstance().getMembers(account, 0, new RemoteProcessListener() {
                @Override
                public void onProcessStatus(int type, int auth, int status, Object result) {
                    // The members reply is only logged here; nothing in this class reads its
                    // result.
                    ALog.i("load members  = " + auth + "result " + status);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.home_tab_my_layout, container, false);
        // Must precede loadHouseList below, which dereferences account.house.
        account = UserAccountManager.getInstance().getAccount();
        // The no-argument Handler binds to the looper of the thread running onCreateView, so
        // handleMessage runs there and may touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Messages arriving while the fragment is detached are dropped without being
                // handled.
                if (getActivity() != null) {
                    switch (msg.what) {
                        case MSG_REFRESH_USER_PORTRAIT:
                            refreshDataInfo();
                            break;
                        case MSG_LOAD_HOUSE_LIST:
                            int temInt = msg.arg2;
                            int type = msg.arg1;
                            // Unpacks the word built in loadHouseList: for 65536, masking keeps
                            // 65536 and the shift yields auth 1, while the low half yields status
                            // 0.
                            short auth = (short) ((temInt & 0xFFFF0000) >> 16);
                            short status = (short) (temInt & 0xFFFF);

                            // Auth and status are checked separately, so one reply can show both
                            // toasts in turn.
                            if (auth != 1) {
                                showInfo("获取房子信息时,鉴权失败!");
                            }

                            if (status != 1) {
                                showInfo("获取房子信息失败!");
                            }

                            break;
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            }
        };
        // Only logged-in users have a house list to fetch.
        if (CloudCommunicateManager.getInstance().currentLoginAccount() != null) {
            loadHouseList();
        }
        // initViews must run first so list exists, and initDataList must run before the adapter is
        // built from contentList.
        initViews();
        initDataList();
        adapter = new AttributeInfoAdapter(getActivity(), contentList);
        list.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initViews() {
        portrait = (CircleImageView) rootView.findViewById(R.id.portrait);
        portraitBack = (RelativeLayout) rootView.findViewById(R.id.portrait_back);
        portraitBack.setOnClickListener(this);
        loginUser = (TextView) rootView.findViewById(R.id.login_user);
        list = (ListView) rootView.findViewById(R.id.content_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The clicked position is passed through unchanged and matched against the ITEM_*
                // row indexes.
                disposeItemClick(position);
            }
        });
        //version
        version = (TextView) rootView.findViewById(R.id.version);
        // If the package lookup fails, getVersionName returns an empty string and only the label
        // is shown.
        String info = getString(R.string.version) + getVersionName();
        version.setText(info);
    }

    //获取版本号
    private String getVersionName() {
        String versionName = "";
        try {
            // Reads versionName from the app's own package info through the host activity.
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag makes refreshDataInfo decode the portrait file again on this resume.
        bLoadPortrait = false;
        account = UserAccountManager.getInstance().getAccount();
        String userName = CloudCommunicateManager.getInstance().currentLoginAccount();
        //是否已经加载过头像
        if (userName != null && account.portraitName == null) {
            loadUserInfo();
            loadHouseList();
            loadMemberInfo();
        }
        // Runs immediately with whatever the account holds now; the user-info callback refreshes
        // the header again when it succeeds.
        refreshDataInfo();
        // Paired with trackEndPage in onPause, both keyed by this class name.
        StatisticManager.getInstance().trackBeginPage(getActivity(), getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticManager.getInstance().trackEndPage(getActivity(), getClass().getName());
    }


    private void initDataList() {
        // Rows must be added in the order of the ITEM_* constants, and every row uses the same
        // content-without-value type.
        contentList = new ArrayList<AttributeInfo>();
        AttributeInfo attributeInfo = new AttributeInfo();
        attributeInfo.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        //我的盒子
        attributeInfo.nIconResID = R.drawable.home_tab_my_box;
        attributeInfo.sTitle = getString(R.string.my_box);
        contentList.add(attributeInfo);

        //成员列表
        AttributeInfo info1 = new AttributeInfo();
        info1.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        //我的成员
        info1.nIconResID = R.drawable.home_tab_my_account;
        info1.sTitle = getString(R.string.my_familly);
        contentList.add(info1);

        //意见反馈
        info1 = new AttributeInfo();
        info1.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        //意见反馈
        info1.nIconResID = R.drawable.home_tab_my_feedback;
        info1.sTitle = getString(R.string.feedback);
        contentList.add(info1);

        //二维码扫描
        info1 = new AttributeInfo();
        info1.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        //二维码扫描
        info1.nIconResID = R.drawable.home_tab_my_scan;
        info1.sTitle = getString(R.string.sweep);
        contentList.add(info1);
        //install box app
        info1 = new AttributeInfo();
        info1.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        //install box app
        info1.nIconResID = R.drawable.home_tab_my_install_box_app;
        info1.sTitle = getActivity().getString(R.string.boxapp_recommend);
        contentList.add(info1);
        //share
        info1 = new AttributeInfo();
        info1.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        //share
        info1.nIconResID = R.drawable.home_tab_my_share;
        info1.sTitle = getString(R.string.share);
        contentList.add(info1);

        //设置
        info1 = new AttributeInfo();
        info1.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
        //设置
        info1.nIconResID = R.drawable.home_tab_my_setting;
        info1.sTitle = getString(R.string.setting);
        contentList.add(info1);
    }

    private void disposeItemClick(int pos) {
        switch (pos) {
            case ITEM_MY_BOX:
                Intent intent0 = new Intent(getActivity(), MyBoxActivity.class);
                // Started through the host activity, so any result goes to that activity's
                // onActivityResult rather than to this fragment.
                getActivity().startActivityForResult(intent0, ITEM_MY_BOX);
                break;
            case ITEM_MY_FAMILLY:
                // Without a login name the family screen is replaced by the login screen, after a
                // toast.
                if (CloudCommunicateManager.getInstance().currentLoginAccount() == null) {
                    String strInfo = getActivity().getString(R.string.login_account_first);
                    showInfo(strInfo);
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivityForResult(intent, ITEM_SCALE);
                    return;
                }
                Intent intent = new Intent(getActivity(), MyFamillyActivity.class);
                getActivity().startActivityForResult(intent, ITEM_SCALE);
                break;

            case ITEM_FEEDBACK:
                Intent feedbackIntent = new Intent(getActivity(), FeedBackTabActivity.class);
                getActivity().startActivityForResult(feedbackIntent, ITEM_SCALE);
                break;
            case ITEM_SCALE:
                Intent sweepintent = new Intent(getActivity(), CaptureActivity.class);
                getActivity().startActivityForResult(sweepintent, ITEM_SCALE);
                break;
            case ITEM_BOX_APP_INSTALL:
                // The app recommendations need a connected box, and only a locally connected one
                // (stbFrom equal to STB_FROM_LOCAL) opens the screen; any other source only shows
                // a toast.
                BoxInfo box = ConnectionManager.getInstance().getTarget();
                if (box == null) {
                    showInfo("请先连接盒子");
                    return;
                }
                if (box.stbFrom == BoxInfo.STB_FROM_LOCAL) {
                    Intent appIntent = new Intent(getActivity(), AppRecommendActivity.class);
                    getActivity().startActivity(appIntent);
                } else {
                    showInfo("远程连接模式下此功能暂不可用");
                }
                break;
            case ITEM_SHARE:
                Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
                getActivity().startActivityForResult(shareIntent, ITEM_SCALE);
                break;

            case ITEM_SETTING:
                Intent setIntent = new Intent(getActivity(), MySettingActivity.class);
                getActivity().startActivityForResult(setIntent, ITEM_SCALE);
                break;
        }
    }

    private void showInfo(String string) {
        // LENGTH_LONG toast, centred on screen, shown through the host activity's context.
        Toast toast = Toast.makeText(getActivity(), string, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.portrait_back:
                Intent intent = new Intent();
                // Re-reads the account so the role check below uses the current value.
                account = UserAccountManager.getInstance().getAccount();
                String loginName = CloudCommunicateManager.getInstance().currentLoginAccount();
                // Logged-out users go to login; the break leaves the switch without reaching the
                // later screens.
                if (loginName == null) {
                    //登录界面
                    intent.setClass(getActivity(), LoginActivity.class);
                    getActivity().startActivityForResult(intent, ITEM_SCALE);
                    break;
                }
                // A role of -1 sends the user to the family screen to choose a role before
                // personal settings can open.
                if (account.role == -1) {
                    showInfo("请先选择您的角色!");
                    intent.setClass(getActivity(), MyFamillyActivity.class);
                    getActivity().startActivityForResult(intent, ITEM_SCALE);
                    break;
                }
                intent.setClass(getActivity(), PersonalSettingActivity.class);
                getActivity().startActivityForResult(intent, ITEM_SCALE);
                break;

            default:
                break;
        }
    }

    /**
     * 刷新页面信息
     */
    private void refreshDataInfo() {
        // Skips the refresh when the fragment is not attached, since getString and getActivity
        // need a host.
        if (isAdded()) {
            String nameInfo = account.userName;
            // A missing user name shows as an empty string before the logged-in suffix.
            if (nameInfo == null) {
                nameInfo = "";
            }
            if (CloudCommunicateManager.getInstance().currentLoginAccount() == null) {
                loginUser.setText(R.string.click_login_enjoy_more);
                portrait.setImageResource(R.drawable.home_tab_my_default_portrait);
            } else {
                loginUser.setText(nameInfo + "(" + getString(R.string.logined) + ")");
                //加载头像
                if (!bLoadPortrait) {
                    account = UserAccountManager.getInstance().getAccount();
                    if (account != null) {
                        // Portraits are read from the Portrait folder under the app's internal
                        // files directory, named by account.portraitName.
                        String pathDirectory = getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/Portrait";
                        if (account.portraitName != null && !account.portraitName.isEmpty()) {
                            Bitmap bmp = BitmapFactory.decodeFile(pathDirectory + "/" + account.portraitName);
                            // A failed decode leaves the current image and the flag false, so a
                            // later refresh tries the file again.
                            if (bmp != null) {
                                portrait.setImageBitmap(bmp);
                                bLoadPortrait = true;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void lazyLoad() {
        // Same loading steps as onResume, but without resetting bLoadPortrait or recording page
        // statistics.
        account = UserAccountManager.getInstance().getAccount();
        String userName = CloudCommunicateManager.getInstance().currentLoginAccount();
        //是否已经加载过头像
        if (userName != null && account.portraitName == null) {
            loadUserInfo();
            loadHouseList();
            loadMemberInfo();
        }
        refreshDataInfo();
    }

}
