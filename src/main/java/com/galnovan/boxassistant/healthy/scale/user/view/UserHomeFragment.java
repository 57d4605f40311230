/*
 * Drives a body-fat scale home screen: it finds and connects a Bluetooth scale, turns incoming
 * readings into weight, BMI and body-composition panels, and stores each finished weighing for an
 * account. Scanner, discovery and device callbacks only post codes to myHandler, whose
 * handleMessage does the view updates and the connect, refresh and save steps. Temporary weights
 * restart a 5 s timer; if no fat packet arrives before it fires, the last weight is treated as
 * final, otherwise the fat packet's full result is shown. A final weight may be matched to another
 * family account by similar weight, which a dialog confirms before saving. isBusy, isVisible and
 * isPrepared gate when a new scan may start, and onPause tears down the scan and connection that
 * onResume sets up.
 */
package com.galnovan.boxassistant.healthy.scale.user.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.healthy.blebase.BTDeviceManager;
import com.galnovan.boxassistant.healthy.blebase.BleDeviceDiscoveredListener;
import com.galnovan.boxassistant.healthy.blebase.BleScanListener;
import com.galnovan.boxassistant.healthy.scale.BTCommunicateManager;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleDevice;
import com.galnovan.boxassistant.healthy.scale.ble.BTScaleManager;
import com.galnovan.boxassistant.healthy.scale.ble.ScaleResult;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.galnovan.boxassistant.healthy.scale.setting.ScaleParamReferenceActivity;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserInfo;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserResult;
import com.galnovan.boxassistant.healthy.scale.user.dao.DataBaseManager;
import com.galnovan.boxassistant.healthy.scale.utils.ScaleItemUtil;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.mainmenu.my.MyFamillyActivity;
import com.galnovan.boxassistant.shop.TxShopMainActivity;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.boxassistant.xmpp.XmppProtocolHandler;
import com.galnovan.boxassistant.xmpp.XmppSessionInfo;
import com.galnovan.widget.BaseFragment;
import com.galnovan.widget.CircleImageView;
import com.galnovan.widget.ColorfulRingProgressView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Main page of the welcome page is used to show detail information of the people
 * after and before weight. 
 */
public class UserHomeFragment extends BaseFragment implements BleScanListener, BleDeviceDiscoveredListener, BTScaleDevice.IScaleDeviceStatusChangedListener,
        View.OnClickListener, XmppProtocolHandler {

    /**
     * Message codes for myHandler; each callback below posts one of them so the UI work runs in
     * handleMessage rather than in the callback itself.
     */
    private static final int MSG_SCALE_DEVICES_FOUND = 1;
    private static final int MSG_START_SCAN = 2;
    private static final int MSG_STOP_SCAN = 3;
    private static final int MSG_CONNECT = 4;
    private static final int MSG_DISCONNECT = 5;
    private static final int MSG_REFRESH_TEMP_WEIGHT = 6;
    private static final int MSG_NO_OTHER_SCALE_DATA = 7;
    private static final int MSG_REFRESH_OTHER_DATA=8;
    private static final int MSG_REFRESH_LATEST_RESULT = 9;
    private static final int MSG_FIGURE_OUT_FINAL_WEIGHT=12; //sent 5s after the last temporary weight, deals with the weight result
    private static final int MSG_WEIGHT_FOR_REGIST = 11;  //weight for registed another
    private ImageView bleStatusImg;
    private TextView mShowTime;
    private TextView mWeight;
    private TextView mDataBmi;
    private TextView mResultGrade;
    private TextView mResultReference; //参考值
    private TextView bodyHealtyStatus;
    private ColorfulRingProgressView weightDataView;   //custom view to show process bar.
    /**
     * Built from the current account's birthday and gender when a full body reading arrives, so
     * the classification calls can use age and gender; null until then.
     */
    private UserInfo currentUnserInfo;
    private BTDeviceManager mBleManager;
    private BTScaleManager mBTScaleManager;
    private BTScaleDevice mScaleDevice;
    /**
     * Created with the no-argument constructor inside onCreate, so it runs its messages on the
     * looper of the thread that created the fragment.
     */
    private Handler myHandler;
    /**
     * Index 0 is the default display unit and the one whose values are shown unconverted;
     * getResultByUinit compares the saved "scale_unit" text against these entries.
     */
    String[] unit = {"千克", "磅", "英石"};
    //name & photo of current user
    private TextView mUserName;
    private CircleImageView currentUserPhoto;
    /**
     * Kept so onDestroy can recycle the decoded portrait; replaced on every updateUserInfo call
     * that decodes a file.
     */
    private Bitmap currentBitmap;

    private LinearLayout mUserBack;
    private LinearLayout mFat;
    private LinearLayout mCalorie;
    private LinearLayout mWater;
    private LinearLayout mBone;
    private LinearLayout mMuscle;
    private LinearLayout mVmuscle; //visceralFat

    private TextView bleStausLable;
    private ImageView mSharedScaleResult;

    private Toast mToast;
    /**
     * Cached display unit; getResultByUinit only reloads it from SaveInstance while it is null or
     * empty, while lazyLoad reloads it every time.
     */
    private String initUnit;
    /**
     * Set once the views exist; lazyLoad and MSG_DISCONNECT check it so a search never touches
     * views before onCreateView has run.
     */
    private boolean isPrepared=false;
    private Account mCurAccount = null; // current account info at every time.
    private Account mSaveAccount = null; //account whoever want to save data
    /**
     * Filled by getRoleNames; entry i matches item i of the name array it returns.
     */
    private ArrayList<Account> mSaveWeightRoleList = null;

    private UserResult currentUserWeight = null;
    /**
     * True while a scan started here is running; it blocks a second scan from onResume, lazyLoad,
     * reconnects and the ring click. Cleared by scan stop, connect status changes, onPause and
     * onInvisible.
     */
    private boolean isBusy = false;
    private float bmiCalc = 0.0f;
    private Context context;
    private boolean mBHaveFinalData = false; //set once the fat data of a weighing has arrived

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.scale_home_framgment, null, false);
        initOtherViews(view);
        // The status area always starts in the not-connected state; MSG_CONNECT or searchScale
        // switches it once a connected scale is known.
        invalidateBleConnect(false);
        isPrepared = true;
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored once and used for resources and starting activities in the setters below.
        context = getActivity();

        mBleManager = BTDeviceManager.getInstance();
        mBTScaleManager = BTScaleManager.getInstance();

        myHandler = new Handler() {
            public void handleMessage(Message msg) {
                ALog.i("msg.what" + msg.what);

                switch (msg.what) {
                    case MSG_START_SCAN:
                        bleStausLable.setText("努力搜索中...");
                        break;
                    case MSG_STOP_SCAN:


                        // Reports "not connected" only when no connected scale is held, so a scan
                        // stop while a connection is up leaves the connected label in place.
                        if (mScaleDevice == null || (mScaleDevice != null && !mScaleDevice.isConnected())) {
                            bleStausLable.setText("未连接，请点击下面图标开始搜索");
                        }

                        break;
                    case MSG_SCALE_DEVICES_FOUND:
                        // Scanning stops before connecting; the status listener is attached before
                        // connect() so the connection callback reaches this fragment, and the MAC
                        // is saved under "scaleDevice".
                        mBleManager.stopLeScan();
                        mScaleDevice.setmScaleStatusChangedListener(UserHomeFragment.this);
                        SaveInstance.getInstance().putString("scaleDevice", mScaleDevice.getMac());
                        mScaleDevice.connect();
                        break;

                    case MSG_CONNECT:
                        invalidateBleConnect(true);
                        break;

                    case MSG_DISCONNECT:
                        invalidateBleConnect(false);
                        // A lost connection triggers a fresh search only while the page is
                        // showing, the views exist and no scan is running; onPause detaches the
                        // listener first, so its own disconnect does not arrive here.
                        if(isVisible && isPrepared && !isBusy)
                        {
                            //try to reconnect
                            searchScale();
                        }
                        break;

                    case MSG_REFRESH_TEMP_WEIGHT:

                        // obj was boxed to Float by obtainMessage in parseScaleData, so this cast
                        // unboxes it.
                        float weight=(float)msg.obj;
                        mWeight.setText(getResultByUinit(weight));
                        break;

                    case MSG_NO_OTHER_SCALE_DATA:

                        ScaleResult bmiResult=(ScaleResult)msg.obj;
                        setSingleScaleData(bmiResult);
                        break;

                    case MSG_REFRESH_OTHER_DATA:

                        ALog.i("MSG_REFRESH_OTHER_DATA");
                        ScaleResult result=(ScaleResult)msg.obj;
                        // A new UserInfo is built for each full result, so age and gender follow
                        // mCurAccount at the time of the reading, including after the role dialog
                        // has switched accounts.
                        currentUnserInfo = new UserInfo();
                        currentUnserInfo.setBirthday(mCurAccount.birthday);
                        currentUnserInfo.setUserGender((byte) mCurAccount.gender);

                        float fat=result.getFat();
                        float bone=result.getBone();
                        float muscle=result.getMuscle();
                        float vmuscle=result.getVisceralFat();
                        float water=result.getWater();
                        float mcalorie=result.getCalorie();
                        float bmi=result.getBmi();
                        float scaleWeight=result.getWeight();

                        mWeight.setText(getResultByUinit(scaleWeight));

                        setBmiResult(bodyHealtyStatus,result.getBmi());
                        mDataBmi.setText(String.valueOf(bmi));
                        mShowTime.setText(Utils.getCurrentTime());

                        // This case is only posted for a non-zero fat value, so the panels are
                        // filled here; water, muscle and visceral fat show "--" when not positive,
                        // while bone and calorie are always classified.
                        if(fat>0.0f)
                        {

                            String scaleResult="--";
                            if(fat>0.0f)
                            {
                                scaleResult=ScaleItemUtil.scaleFatResult(fat,currentUnserInfo.getUserAge(),currentUnserInfo.getUserGender());
                            }
                            ALog.i("fat"+fat);
                            setTextView(mFat,scaleResult,fat,ScaleItemUtil.fatDrawable);


                            if(water>0.0f)
                            {
                                scaleResult=ScaleItemUtil.scaleWaterResult(water,currentUnserInfo.getUserAge(),currentUnserInfo.getUserGender());
                            }
                            else
                            {
                                scaleResult="--";
                            }
                            ALog.i("water::::"+water+scaleResult);
                            setTextView(mWater,scaleResult,water,ScaleItemUtil.waterDrawable);

                            scaleResult=ScaleItemUtil.scaleBoneResult(bone,currentUnserInfo.getUserAge(),currentUnserInfo.getUserGender());
                            ALog.i("bone"+bone+scaleResult);
                            setTextView(mBone,scaleResult,bone,ScaleItemUtil.boneDrawable);
                            ALog.i("bone"+bone+scaleResult);

                            if(muscle>0.0f)
                            {
                                scaleResult=ScaleItemUtil.scaleMuscleResult(muscle,currentUnserInfo.getUserGender());
                            }
                            else
                            {
                                scaleResult="--";
                            }

                            ALog.i("muscle"+muscle+scaleResult);
                            setTextView(mMuscle,scaleResult,muscle,ScaleItemUtil.muscleDrawable);

                            if(vmuscle>0.0f)
                            {
                                scaleResult=ScaleItemUtil.scalevMuscleResult(vmuscle);
                            }
                            else
                            {
                                scaleResult="--";
                            }
                            ALog.i("vmuscle"+vmuscle+scaleResult);
                            setTextView(mVmuscle,scaleResult,vmuscle, ScaleItemUtil.vMuscleDrawable);
                            scaleResult=ScaleItemUtil.scaleCarResult(mcalorie,currentUnserInfo.getUserAge(),currentUnserInfo.getUserGender());
                            ALog.i("mcalorie"+mcalorie+scaleResult);
                            setTextView(mCalorie,scaleResult,mcalorie,ScaleItemUtil.calorDrawable);
                        }
                        // Saved straight to mCurAccount, without the similar-weight account check
                        // that setSingleScaleData applies.
                        saveData(result);

                        break;


                    case MSG_REFRESH_LATEST_RESULT:

                        // The size check keeps freshLastScaleResult from reading index 0 of an
                        // empty list when the load returned no results.
                        if (mScaleDevice.getmScaleResultList().size() > 0) {
                            freshLastScaleResult();
                        }

                        break;

                    case MSG_FIGURE_OUT_FINAL_WEIGHT:

                        // The flag is set when a fat packet arrives, so a delayed final-weight
                        // message still queued after a full result is dropped instead of
                        // overwriting it. Example: temporary 70.2 at 0 s, fat packet at 3 s, this
                        // message at 5 s does nothing.
                        if(!mBHaveFinalData)
                        {
                            ScaleResult result1=(ScaleResult)msg.obj;
                            float weight1=result1.getWeight();

                            // BMI is filled here because a temporary reading carries only weight;
                            // setSingleScaleData recomputes it from the same weight before saving.
                            result1.setBmi(getBMI(weight1));
                            setSingleScaleData(result1);
                        }
                        break;
                }
            }

        };
    }

    /**
     * Asks whether the weight belongs to another account with a similar weight.
     *
     * @param resultx weight result to check
     * @return the other account, or null if there is none
     */
    private Account findTheRightAccount(ScaleResult resultx)
    {
        float weight = resultx.getWeight();
        // A match whose role equals mCurAccount's counts as no match, so a weighing is only
        // questioned when it resembles someone else's.
        Account account = BTCommunicateManager.getInstance().findAccountByWeight(weight);
        if(account != null && account.role != mCurAccount.role)
        {

            ALog.e(" the new account is :" + account.roleName);
            // The dialog does not block: this method returns the account at once, and the weighing
            // is saved later only if the user confirms.
            showSelectRoleDialog(account, resultx);
        }
        else
        {
            account=null;
        }

        return account;
    }

    /**
     *
     * @param bmiResult handle the weight result which only one people use.
     *
     */
    private void setSingleScaleData(ScaleResult bmiResult)
    {
        // Panels are reset with value 0 and drawable 0, so setTextView shows the placeholder text
        // and the no-data background.
        setTextView(mWater,"-",0f,0);
        setTextView(mFat,"-",0f,0);
        setTextView(mMuscle,"-",0f,0);
        setTextView(mVmuscle,"-",0f,0);
        setTextView(mBone,"-",0f,0);
        String info=getResultByUinit(bmiResult.getWeight());
        mShowTime.setText(Utils.getCurrentTime());
        mWeight.setText(info);//single weight
        // Short-circuit: an account with no stored weights never reaches the similar-weight
        // dialog; when a match is found, saving is left to showSelectRoleDialog and nothing is
        // saved here.
        if(mCurAccount.weightDataList.size() <= 0 || findTheRightAccount(bmiResult) == null) {
            bmiResult.setBmi(getBMI(bmiResult.getWeight()));

            // getBMI returns 0 when the account has no height, so the user is asked to add it and
            // the BMI field is blanked; the weighing is still saved.
            if (bmiResult.getBmi() == 0) {
                showInfo("点击上方头像,进入后请填一下身高信息,以计算您的BMI(身体质量指数)");
                mDataBmi.setText("  ");
            } else {
                setBmiResult(bodyHealtyStatus, bmiResult.getBmi());
                mDataBmi.setText("  " + String.valueOf(bmiResult.getBmi()));
            }

            saveData(bmiResult);
            // Refreshes the name and photo after the save.
            updateUserInfo();
        }
    }


    /**
     * dp转 像素
     */
    private int dp2px(int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating; at density 1.5, 3 dp gives
        // 4.5 + 0.5 = 5 px.
        float scale = getActivity().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Collects the accounts a weighing could be reassigned to, leaving out the one already
     * proposed and the current one; returns null, not an empty array, when nobody qualifies.
     */
    private String[] getRoleNames(Account account)
    {
        String[] items = null;

        mSaveWeightRoleList = new ArrayList<Account>();
        Account masterAccount = UserAccountManager.getInstance().getAccount();
        if(masterAccount.role != account.role && masterAccount.role != mCurAccount.role) {
            mSaveWeightRoleList.add(masterAccount);
        }
        for(Account cnt : masterAccount.famillyList)
        {
            // Family entries flagged bSameAsCurUser are skipped as well.
            if(!cnt.bSameAsCurUser)
            {
               if(cnt.role != account.role && cnt.role != mCurAccount.role) {
                   mSaveWeightRoleList.add(cnt);
               }
            }
        }

        if(mSaveWeightRoleList.size() > 0) {
            // Names follow the list order, so a chosen index i maps back to
            // mSaveWeightRoleList.get(i).
            items = new String[mSaveWeightRoleList.size()];
            int i = 0;
            for(Account cnt : mSaveWeightRoleList) {
                items[i++] = cnt.roleName;
                ALog.e("the name is :" + cnt.roleName);
            }
        }

        return items;
    }

    // set weight same to one  of the people not current user
    private void showSelectRoleDialog(final Account account, final ScaleResult result) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("友情提示");
        builder.setMessage("这是" + account.roleName + "的体重么?");

        builder.setPositiveButton(getActivity().getString(R.string.sure), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Confirming makes the matched account current for this fragment; onResume later
                // reloads mCurAccount from BTCommunicateManager, which this dialog does not
                // update.
                mCurAccount = account;

                // BMI uses the new account's height because mCurAccount was switched first;
                // saveData likewise records under that account's role.
                result.setBmi(getBMI(result.getWeight()));

                if(result.getBmi()==0) {
                    showInfo("点击上方头像,进入后请填一下身高信息,以计算您的BMI(身体质量指数)");
                    mDataBmi.setText("  ");
                }
                else {
                    setBmiResult(bodyHealtyStatus, result.getBmi());
                    mDataBmi.setText("  " + String.valueOf(result.getBmi()));
                }
                updateUserInfo();
                saveData(result);
                dialog.dismiss();
            }
        });
        // Cancelling drops the weighing: nothing is saved for either account.
        builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void buyDoorDevice(String url) {
        // Opens the shop screen with the URL as the intent's data.
        Intent intent = new Intent(getActivity(),TxShopMainActivity.class);
        intent.setData(Uri.parse(url));
        getActivity().startActivity(intent);

    }

    private float getBMI(float _weight) {
        float resultBmi;
        // Zero height means no height is known and yields BMI 0, which callers treat as "ask for
        // height" and setBmiResult places in the lowest band.
        if (mCurAccount.height == 0) {
            resultBmi = 0;
        } else {
            // Example: height 170 becomes 1.7, and 65 / (1.7 × 1.7) ≈ 22.49, which is formatted to
            // "22.5" and parsed back as 22.5.
            float height = (float) (mCurAccount.height / 100.0);
            float bmi = _weight / (height * height);

            // DecimalFormat rounds half-even and uses US symbols, so its output always has a '.'
            // decimal separator that Float.valueOf can parse back.
            DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
            resultBmi = Float.valueOf(df.format(bmi));

        }
        return resultBmi;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers for scan start/stop, scale discovery and found-device callbacks; onPause
        // undoes each of these.
        mBleManager.SetBleScanListener(this);
        mBTScaleManager.listen(mBleManager.getmBleDisoverManager());
        mBTScaleManager.addOnDeviceDiscoverListener(this);

       // The search is skipped while a scan started earlier is still running.
       if(isVisible && !isBusy)
       {
            searchScale();
       }

        // Keeps a device already found in an earlier pass; otherwise takes the manager's current
        // scale.
        if(mScaleDevice == null) {
            mScaleDevice = BTScaleManager.getInstance().getmCurrentScale();
        }

        if(mScaleDevice != null) {

            // Before loading, the device's id is set to the master account's role and messageNum
            // to 1; the load receives these values only through the device.
            mScaleDevice.id=UserAccountManager.getInstance().getAccount().role;    //default;
            mScaleDevice.messageNum=1;
            BTCommunicateManager.getInstance().loadData(mScaleDevice, new RemoteProcessListener() {
                @Override
                public void onProcessStatus(int type, int auth, int status, Object result) {

                    // The callback posts to myHandler instead of touching views, so the refresh
                    // runs on the handler's thread.
                    if (status == 1) {

                        myHandler.sendEmptyMessage(MSG_REFRESH_LATEST_RESULT);
                    }
                }
            });

            BTCommunicateManager.getInstance().loadEveryAccountLastWeight(mScaleDevice);
        }

        // The account already held by BTCommunicateManager wins; the master account is used, and
        // stored there, only when none is set.
        mCurAccount = BTCommunicateManager.getInstance().getAccount();
        if(mCurAccount == null)
        {
            mCurAccount = UserAccountManager.getInstance().getAccount();
            BTCommunicateManager.getInstance().setAccount(mCurAccount);
        }
        updateUserInfo();    //fresh user info
    }

    //apeared page will search blue scale
    private void searchScale() {
        //begin to connect the equipment
        mScaleDevice = BTScaleManager.getInstance().getmCurrentScale();
        // Always re-reads the manager's current scale, replacing any device held here.
        if (mScaleDevice != null) {
            if (mScaleDevice.isConnected()) {
                // Already connected: no scan, only the connected state is shown.
                isBusy=false;
                invalidateBleConnect(true);
            } else {

                // isBusy is raised before startLeScan so clicks and resumes during the scan are
                // turned away; onStopScan or a connect status change clears it.
                isBusy=true;
                if (mBleManager == null) {
                    mBleManager = BTDeviceManager.getInstance();
                }
                mBleManager.startLeScan();
                showInfo("正在搜索脂肪秤...");
            }
        } else {
            isBusy=true;
            if (mBleManager == null) {
                mBleManager = BTDeviceManager.getInstance();
            }
            mBleManager.startLeScan();
            showInfo("正在搜索脂肪秤...");
        }
    }

    private void updateUserInfo() {

        // With no current account the previous name and photo stay on screen.
        if (mCurAccount != null) {
            if(mCurAccount.portraitName != null && !mCurAccount.portraitName.isEmpty()) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inSampleSize 2 decodes at half the width and height, a quarter of the pixels.
                opts.inSampleSize = 2;
                currentBitmap = BitmapFactory.decodeFile(mCurAccount.getPortraitDirectory()+"/"+mCurAccount.portraitName, opts);
                if(currentBitmap != null)
                {
                    currentUserPhoto.setImageBitmap(currentBitmap);
                }
                else
                {
                    // A missing or undecodable file falls back to the default portrait.
                    currentUserPhoto.setImageResource(R.drawable.home_tab_my_default_portrait);
                }
            }
            else
            {
                currentUserPhoto.setImageResource(R.drawable.home_tab_my_default_portrait);
            }
            mUserName.setText(mCurAccount.nickName);
        }

    }

    //shows the latest result loaded for the scale
    private void freshLastScaleResult() {
        // Shows the entry at index 0 of the scale's result list, with its stored time rather than
        // the current time.
        if (mScaleDevice.getmScaleResultList().size() > 0) {
            setBmiResult(bodyHealtyStatus, mScaleDevice.getmScaleResultList().get(0).getBmi());
            mDataBmi.setText(String.valueOf(mScaleDevice.getmScaleResultList().get(0).getBmi()));
            mShowTime.setText(mScaleDevice.getmScaleResultList().get(0).getScaleTime());
            mWeight.setText(getResultByUinit(mScaleDevice.getmScaleResultList().get(0).getWeight()));
            mDataBmi.setTextColor(context.getResources().getColor(R.color.dark_blue));
            mWeight.setTextColor(context.getResources().getColor(R.color.dark_blue));

        }

    }

    //show current user healthy staus lable
    private void resumeUserHealtyStatus() {

        // Does nothing until a full reading has created currentUnserInfo; the stored result is
        // looked up by that object's nickname.
        if (currentUnserInfo != null) {

            currentUserWeight = DataBaseManager.getInstance(getActivity()).getLastResultsbyName(currentUnserInfo.getUserNickName());
            if (currentUnserInfo != null) {
                if (currentUserWeight != null) {
                    setBmiResult(bodyHealtyStatus, Float.valueOf(currentUserWeight.getBmi()));
                    mDataBmi.setText(String.valueOf(currentUserWeight.getBmi()));
                    mWeight.setText(getResultByUinit(Float.valueOf(currentUserWeight.getUserWeight())));
                    mDataBmi.setTextColor(context.getResources().getColor(R.color.dark_blue));
                    mWeight.setTextColor(context.getResources().getColor(R.color.dark_blue));
                }
                else {
                    // With no stored result, the status line asks the user to step on the scale.
                    bodyHealtyStatus.setText("主人,赶紧上秤吧(^O^)");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The portrait bitmap is recycled and its reference cleared before the fragment is torn
        // down.
        if (currentBitmap != null) {
            if (!currentBitmap.isRecycled()) {
                currentBitmap.recycle();
                currentBitmap = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // isBusy is cleared so the next onResume or lazyLoad may scan again.
        isBusy=false;
        if(mBleManager != null) {
            mBleManager.stopLeScan ();
        }

        if(mScaleDevice != null) {
            // The listener is removed before disconnect() so the resulting status change does not
            // post MSG_DISCONNECT and restart a search while paused.
            mScaleDevice.setmScaleStatusChangedListener (null);
            mScaleDevice.disconnect();
        }

        if(mBleManager != null) {
            mBleManager.SetBleScanListener (null);
        }
        // Ends the discovery listening that onResume started with listen().
        BTScaleManager.getInstance().removeDeviceDisconverListener (this);
        BTScaleManager.getInstance().stopListen();

    }

    // set data
    void setTextView(LinearLayout obj, String status, float value, int drawable) {

        // Every panel uses the same child ids, so lookups are scoped to the given LinearLayout.
        TextView mvalue = ((TextView) obj.findViewById(R.id.pointer_value));
        TextView description = ((TextView) obj.findViewById(R.id.pointer_description));
        // Zero or negative values show the "空数据" placeholder instead of a number.
        mvalue.setText(value > 0 ? String.valueOf(value) : "空数据");
        description.setText(status);
        description.setTextColor(context.getResources().getColor(R.color.white));
        // drawable 0 means no classification colour, so the no-data shape is used.
        if (drawable != 0) {
            description.setBackground(context.getResources().getDrawable(drawable));
        } else {
            description.setBackground(context.getResources().getDrawable(R.drawable.shapenodatapointer));
        }

    }

    private void initOtherViews( View parentView) {
        //初始化界面
        mUserBack = (LinearLayout) parentView.findViewById(R.id.user_photo_back);
        mUserBack.setOnClickListener(this);

        mUserName = (TextView) parentView.findViewById(R.id.role_name); //current people's account.
        mShowTime = (TextView) parentView.findViewById(R.id.show_time);
        mResultGrade = (TextView) parentView.findViewById(R.id.result_grade);
        mResultReference = (TextView) parentView.findViewById(R.id.result_reference);
        mResultReference.setOnClickListener(this);
        bodyHealtyStatus = (TextView) parentView.findViewById(R.id.scale_body_status_txt);
        weightDataView = (ColorfulRingProgressView) parentView.findViewById(R.id.user_health_status_img);//weight circle
        mWeight = (TextView) parentView.findViewById(R.id.scale_weight_txt);
        mDataBmi = (TextView) parentView.findViewById(R.id.scale_bmi_txt);
        mFat = (LinearLayout) parentView.findViewById(R.id.fat);
        mCalorie = (LinearLayout) parentView.findViewById(R.id.calorie);
        mWater = (LinearLayout) parentView.findViewById(R.id.water);
        mMuscle = (LinearLayout) parentView.findViewById(R.id.muscle);
        mVmuscle = (LinearLayout) parentView.findViewById(R.id.visceral);
        mBone = (LinearLayout) parentView.findViewById(R.id.bone);

        ((TextView)mFat.findViewById(R.id.pointer_item_name)).setText(getResources().getString(R.string.fat));
        ((TextView)mCalorie.findViewById(R.id.pointer_item_name)).setText(getResources().getString(R.string.calorie));
        ((TextView)mWater.findViewById(R.id.pointer_item_name)).setText(getResources().getString(R.string.waterContent));
        ((TextView)mMuscle.findViewById(R.id.pointer_item_name)).setText(getResources().getString(R.string.muscleContent));
        ((TextView)mVmuscle.findViewById(R.id.pointer_item_name)).setText(getResources().getString(R.string.mVmuscleContent));
        ((TextView)mBone.findViewById(R.id.pointer_item_name)).setText(getResources().getString(R.string.bone));

        // Tapping the weight ring starts a search through onClick.
        weightDataView.setOnClickListener(this);

        bleStausLable = (TextView) parentView.findViewById(R.id.ble_status_lable);
        bleStatusImg = (ImageView) parentView.findViewById(R.id.ble_status_image_view);
        mSharedScaleResult = (ImageView) parentView.findViewById(R.id.shared_scale_result_img);

        currentUserPhoto = (CircleImageView) parentView.findViewById(R.id.home_user_photo);
        currentUserPhoto.setOnClickListener(this);
        mSharedScaleResult.setOnClickListener(this);

    }

    private void invalidateBleConnect(boolean status) {

        // true shows the connected string and icon, false the not-connected text and icon.
        if (status) {
            bleStausLable.setText(context.getResources().getString(R.string.ble_connected));
            bleStatusImg.setImageResource(R.drawable.ble_connected);

        } else {
            bleStausLable.setText("未连接，请点击下面圆圈开始搜索设备");
            bleStatusImg.setImageResource(R.drawable.ble_unconnected);
        }

    }

    public void speakVoiceInfo(String info) {
        // Hands the text to the static speech object held by ScaleMainFragActivity.
        ScaleMainFragActivity.mSpeech.speech(info);
    }

    //set result about bodyHealtySatus
    void setBmiResult(TextView textView, float bmi) {
        String result = "";
        // Bands include their upper bound: up to 18.5, 25, 30, 35, then above 35. For example,
        // 22.5 and 25.0 are normal and green, while 25.1 is over weight; a BMI of 0 falls in the
        // first band.
        if (bmi <= 18.5) {
            result = context.getResources().getString(R.string.healthy_status_under_weight);
            weightDataView.setmBgColor(context.getResources().getColor(R.color.yellow_green));
            mResultGrade.setText(R.string.under_weight);
            mResultGrade.setTextColor(context.getResources().getColor(R.color.yellow_green));

        } else if (bmi > 18.5 && bmi <= 25.0) {
            result = context.getResources().getString(R.string.healthy_status_normal);
            weightDataView.setmBgColor(context.getResources().getColor(R.color.green));
            mResultGrade.setText(R.string.Normal);
            mResultGrade.setTextColor(context.getResources().getColor(R.color.green));

        } else if (bmi > 25.0 && bmi <= 30.0) {
            result = context.getResources().getString(R.string.healthy_status_over_weight);
            weightDataView.setmBgColor(context.getResources().getColor(R.color.gold));
            mResultGrade.setText(R.string.over_weight);
            mResultGrade.setTextColor(context.getResources().getColor(R.color.gold));

        } else if (bmi > 30.0 && bmi <= 35.0) {
            result = context.getResources().getString(R.string.healthy_status_obese);
            weightDataView.setmBgColor(context.getResources().getColor(R.color.orange_red));
            mResultGrade.setText(R.string.Obese);
            mResultGrade.setTextColor(context.getResources().getColor(R.color.orange_red));

        } else if (bmi > 35.0) {
            result = context.getResources().getString(R.string.healthy_status_severely_obese);
            weightDataView.setmBgColor(context.getResources().getColor(R.color.red));
            mResultGrade.setText(R.string.severely_obese);
            mResultGrade.setTextColor(context.getResources().getColor(R.color.red));
        }
        // The colour and text are set on every call, even when no band matched and result stays
        // empty.
        textView.setTextColor(context.getResources().getColor(R.color.dark_blue));

        textView.setText(result);
        textView.invalidate();
    }

    private String getResultByUinit(float data) {

        // The first call loads the saved unit, defaulting to unit[0].
        if (initUnit == null || initUnit.equals("")) {

            initUnit = SaveInstance.getInstance().getString("scale_unit", unit[0]);
        }

        String result = "";
        if (initUnit.equals(unit[2])) { //英石
            // Stone and pound values are rounded to whole numbers: 70 kg shows as 11 (70 × 0.16 =
            // 11.2) or 154 (70 × 2.2).
            result = Math.round((float) (data * 0.16)) + " " + initUnit;
        } else if (initUnit.equals(unit[1])) {//磅
            result = Math.round((float) (data * 2.2)) + " " + initUnit;
        } else { //千克
            // Any other saved unit text shows the raw value with that text, e.g. "70.0 千克".
            result = data + " " + initUnit;
        }

        return result;
    }

    // equipment found
    @Override
    public void onDeviceDiscovered(Device device) {
        // The device is stored here but connected in MSG_SCALE_DEVICES_FOUND; the cast throws
        // ClassCastException for any other Device type.
        mScaleDevice=(BTScaleDevice) device;
        Message msg = new Message();
        msg.what = MSG_SCALE_DEVICES_FOUND;
        myHandler.sendMessage(msg);
    }

    @Override
    public void onStartScan() {
        //ui need to change
        myHandler.sendEmptyMessage(MSG_START_SCAN);

    }

    @Override
    public void onStopScan() {
        // Clearing isBusy first lets later clicks and reconnects start a new scan.
        isBusy=false;
        myHandler.sendEmptyMessage(MSG_STOP_SCAN);
    }


    @Override
    public void onScaleConnectStatusChanged(boolean isConnected) {
        ALog.i("onScaleConnectStatusChanged");
        isBusy=false;
        int what = MSG_CONNECT;
        if (!isConnected) {
            what = MSG_DISCONNECT;
            // On disconnect the listener is detached, so that device sends no further data or
            // status here until MSG_SCALE_DEVICES_FOUND sets it again.
            mScaleDevice.setmScaleStatusChangedListener(null);
        }
        myHandler.sendEmptyMessage(what);
    }

    void parseScaleData(ScaleResult result,byte recvDataType) {

        if(result!=null) {
            float weight = result.getWeight();

            if(recvDataType == BTScaleDevice.TEMP_WEIGHT) {

                // A new temporary weight starts a new weighing, so an earlier fat packet no longer
                // blocks the final-weight step.
                mBHaveFinalData = false;
                myHandler.obtainMessage(MSG_REFRESH_TEMP_WEIGHT,weight).sendToTarget();
                // Removing the pending message before posting a new one restarts the 5 s timer on
                // every temporary weight, so only the last reading of a burst becomes final.
                // Example: temporary readings at 0, 1 and 2 s fire once, at 7 s.
                myHandler.removeMessages(MSG_FIGURE_OUT_FINAL_WEIGHT);
                Message msg=myHandler.obtainMessage(MSG_FIGURE_OUT_FINAL_WEIGHT, result);
                myHandler.sendMessageDelayed(msg, 5000);
            }
            else if(recvDataType == BTScaleDevice.LOCKED_WEIGHT){
                // Locked weight and the user-info acknowledgement are only logged.
                ALog.e("recvDataType is :BTScaleDevice.LOCKED_WEIGHT");
            }
            else if(recvDataType == BTScaleDevice.ONSURE_RECEIVE_USERINFO){
                ALog.i("发送个人信息成功");
            }
            else if(recvDataType == BTScaleDevice.FAT_DATAS)
            {
                float fat = result.getFat();
                weight = result.getWeight();
                ALog.e("recv the fat DATAS weight :" + weight);
                // Marked final before posting, so a queued final-weight message is ignored.
                mBHaveFinalData = true;
                // Zero fat means the packet carried weight only, so it takes the single-weight
                // route with the account check.
                if(fat == 0){
                    myHandler.obtainMessage(MSG_NO_OTHER_SCALE_DATA,result).sendToTarget();
                }
                else
                {
                    Message msg=new Message();
                    msg.what = MSG_REFRESH_OTHER_DATA;
                    msg.obj = result;
                    myHandler.sendMessage(msg);
                }
            }

        }

    }

    /**
     *
     * @param result  weight result to save for the current account
     */
    private void saveData(final ScaleResult result) {

        // The object returned by result.copy() goes in at index 0 of the account's history, ahead
        // of older entries.
        ScaleResult saveResult = result.copy();
        // Adding here means later weighings of this account pass the weightDataList size check
        // and go through the similar-weight match.
        mCurAccount.weightDataList.add(0, saveResult);
        ALog.e("the " + mCurAccount.roleName + "weight : " + result.getWeight() + "size is " + mCurAccount.weightDataList.size());

        ALog.i("send resut to friends role is " + mCurAccount.role);
        // Both calls below take only the device, so its id is set to the owning role first;
        // otherwise the data would go out under the role set by onResume or lazyLoad.
        mScaleDevice.id = mCurAccount.role;
        BTCommunicateManager.getInstance().SendDataToFriends(mScaleDevice);

        //save data to cloud
        ALog.i("send  result to cloud");
        // The upload outcome is only logged; a failure does not remove the history entry added
        // above.
        BTCommunicateManager.getInstance().saveData(mScaleDevice, new RemoteProcessListener() {
            @Override
            public void onProcessStatus(int type, int auth, int status, Object result) {
                ALog.i("脂肪秤数据上传结果:"+type+"auth "+auth+" status: "+status);
            }
        });
    }

    @Override
    public void onScaleDataCome(ScaleResult result,byte recvDataType) {
        // Null results are dropped here, before parseScaleData.
        if (result != null) {
            ALog.i("onScaleDataCome"+result.toString());
            parseScaleData(result,recvDataType);
        }
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();

        // Hiding the page stops scanning but, unlike onPause, leaves any connection open.
        isBusy=false;
        if(mBleManager != null)
        {
            mBleManager.stopLeScan();
        }

    }

    @Override
    protected void lazyLoad() {
        // Re-reads the unit on every call so a change saved elsewhere shows here.
        initUnit = SaveInstance.getInstance().getString("scale_unit", unit[0]);

       // isPrepared keeps the search from running before the views exist.
       if(isVisible && isPrepared && !isBusy)
       {
            searchScale();
       }

        // The rest repeats onResume's load: device id set to the master role, messageNum 1,
        // refresh posted on status 1.
        if(mScaleDevice == null) {
        mScaleDevice = BTScaleManager.getInstance().getmCurrentScale();
        }

        if(mScaleDevice != null) {

            mScaleDevice.id=UserAccountManager.getInstance().getAccount().role;    //default;
            mScaleDevice.messageNum=1;
            BTCommunicateManager.getInstance().loadData(mScaleDevice, new RemoteProcessListener() {
                @Override
                public void onProcessStatus(int type, int auth, int status, Object result) {

                    if (status == 1) {

                        myHandler.sendEmptyMessage(MSG_REFRESH_LATEST_RESULT);
                    }
                }
            });

            BTCommunicateManager.getInstance().loadEveryAccountLastWeight(mScaleDevice);
        }
        else
        {
            ALog.i("layzyLoad null###");
        }

    }

    private void showInfo(String info){
        // One Toast is reused, so a new message replaces the shown text instead of queueing behind
        // it.
        if(mToast==null){
            mToast = Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        }else {
            mToast.setText(info);
        }
        mToast.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_photo_back:
            case R.id.home_user_photo:
            {
                // Editing users needs the master account to be online.
                if(!UserAccountManager.getInstance().getAccount().mBOnLine)
                {
                    showInfo("请先登录账号");
                    return;
                }
                else
                {
                    // With at least one family member the user screen opens; otherwise the family
                    // screen opens so one can be added.
                    if(UserAccountManager.getInstance().getAccount().famillyList.size()>0)
                    {
                        Intent intent = new Intent(getActivity(), AddNewUserActivity.class);
                        context.startActivity(intent);
                    }
                    else {
                        showInfo("请先添加角色");
                        Intent famillyIntent=new Intent(getActivity(), MyFamillyActivity.class);
                        getActivity().startActivity(famillyIntent);
                    }
                }
            }
            break;

            case R.id.shared_scale_result_img:
                showInfo("分享");
                break;
            case R.id.user_health_status_img:
                // The ring starts a search only when no scale is connected and no scan is running.
                if (mScaleDevice != null && mScaleDevice.isConnected()) {
                    showInfo("别点了，已经连接了");
                } else if(isBusy){
                    showInfo("先别点了，正拼命搜着呢...");
                }else{
                    searchScale();
                }

                break;

            case R.id.result_reference:
                Intent infoIntent = new Intent(getActivity(), ScaleParamReferenceActivity.class);
                getActivity().startActivity(infoIntent);
                break;

            default:
                break;
        }
    }

    @Override
    public void OnProtocolCome(XmppSessionInfo session, String cmdAndData) {

        // Incoming XMPP commands are only logged.
        ALog.i("the cmd And data is :"+cmdAndData);
    }

    private class MyURLSpan extends ClickableSpan {
        /**
         * URL opened through buyDoorDevice when the span is tapped.
         */
        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            buyDoorDevice(mUrl);
        }
    }


}
