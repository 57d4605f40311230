/*
 * Builds the home-screen "healthy" entry with four tiles and routes each tap to a screen or to an
 * external app. addInitialCellsView creates one cell per icon and tags it with its array position,
 * and onEntryItemClick maps that position back to a jump method through the ITEM_INDEX constants.
 * The install-or-download paths launch another app if it is present; if not, they start an APK
 * download once, guarded by a per-app flag kept on this view. The other paths open in-app
 * activities, and the bracelet and temperature paths first consult ConnectionManager.
 */
package com.galnovan.boxassistant.healthy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bracelet.SmartBraceletMainActivity;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.galnovan.boxassistant.healthy.tempcontrol.main.ActivityMainP2P;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.view.HomeContentItem;
import com.galnovan.boxassistant.home.view.HomeEntryView;
import com.galnovan.boxassistant.utils.DownLoadApk;
import com.galnovan.boxassistant.utils.EventNotification;
import com.galnovan.boxassistant.utils.Utils;

public class HealthyEntryView extends HomeEntryView {

    /**
     * Tile icons in display order; position i must match mTitles[i] and the ITEM_INDEX constant
     * that onEntryItemClick handles for it.
     */
    private static Integer[] mThumbIds = {
            R.drawable.home_entry_bletonometer_icon,
            R.drawable.home_entry_fat_icon,
            R.drawable.home_entry_bracelet_icon,
            R.drawable.home_entry_temp_icon,
    };
    /**
     * Title resources parallel to mThumbIds; the init loop indexes both arrays with the same i, so
     * this array must be at least as long.
     */
    private static int[] mTitles = {
            R.string.sphygmomanometer,
            R.string.fat_balance,
            R.string.smart_branceret,
            R.string.temperature_controller,
    };

    /**
     * File names handed to DownLoadApk both when downloading and when deleting each external APK.
     */
    private String mBPGName = "BPG.apk";
    private String mWeightName = "weight.apk";
    private String mAirClearName = "airClear.apk";
    /**
     * Set when a download starts and cleared once the app is found installed, so repeated taps
     * during a download only show a wait message. The flags live on this view instance, so a new
     * view starts with them false.
     */
    private boolean mBDownLoadBPGapk = false;
    private boolean mBDownLoadWeightapk = false;
    private boolean mBDownLoadAirClearapk = false;

    public HealthyEntryView(Context context) {
        super(context);
    }

    @Override
    protected View getCategoryView() {
        return new View(getContext());
    }

    @Override
    protected int getCategoryImageResource() {
        return R.drawable.home_category_healthy_icon;
    }

    @Override
    protected void addInitialCellsView() {
        // For example, the third pass (i = 2) creates the bracelet cell, tagged 2 and titled from
        // mTitles[2].
        for (int i = 0; i < mThumbIds.length; i++) {
            HomeContentItem item = createHomeContentItem();
            // The tag holds the tile position, the same number onEntryItemClick compares against
            // the ITEM_INDEX constants.
            item.setTag(new Integer(i));
            item.setImageResource(mThumbIds[i]);
            item.setTitle(getContext().getString(mTitles[i]));
            addCell(item);

        }
    }

    /**
     * Positions in mThumbIds and mTitles; reordering those arrays means updating these constants
     * too.
     */
    private final int ITEM_INDEX_BLETONOMETER = 0;
    private final int ITEM_INDEX_FAT_WEIGHT = 1;
    private final int ITEM_INDEX_BRACELET = 2;
    private final int ITEM_INDEX_TEMP_CONTROL = 3;

    @Override
    protected void onEntryItemClick(View view, int index) {
        if (index == ITEM_INDEX_BLETONOMETER) {
            jumpBletonometer();
        } else if (index == ITEM_INDEX_FAT_WEIGHT) {
            jumpFatWeightBalance();
        } else if (index == ITEM_INDEX_BRACELET) {
            jumpBracelet();
        } else if (index == ITEM_INDEX_TEMP_CONTROL) {
            jumpTempControl();
        } else {
            // Any index outside 0..3 only shows a generic message.
            Context c = getContext();
            Toast.makeText(c, c.getResources().getString(R.string.Come_join), Toast.LENGTH_LONG).show();
        }
    }

    private void jumpBletonometer() {

        Context mContext = getContext();
        // If installed, clear the pending flag and delete any downloaded APK, then open the app's
        // splash activity by explicit component name.
        if (Utils.isAppInstalled(mContext, "com.galnovan.sphygmomanometer_andphone")) {
            mBDownLoadBPGapk = false;
            DownLoadApk.getInstance().deleteApkfile(mBPGName);
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ComponentName comp = new ComponentName("com.galnovan.sphygmomanometer_andphone",
                    "com.galnovan.sphygmomanometer_andphone.SplashActivity");
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
            mContext.startActivity(intent);

        } else {
            // A download was already requested from this view, so only ask the user to wait.
            if (mBDownLoadBPGapk) {
                String info = mContext.getResources().getString(R.string.downloading_and_wait);
                Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
            } else {
                String mShowTip = mContext.getResources().getString(R.string.download_and_install);
                // The flag is set before the download call, so a second tap lands in the wait
                // branch.
                mBDownLoadBPGapk = true;
                Toast.makeText(mContext, mShowTip, Toast.LENGTH_LONG).show();
                DownLoadApk.getInstance().downLoadApkFromNet("http://apps.vendor.example:9999/app/downLoadAction.do?method=downAppByID&productID=117", mBPGName);
            }

        }
    }

    private void jumpFatWeightBalance() {
        Context mContext = getContext();
        Intent intent = new Intent();
        intent.setClass(mContext, ScaleMainFragActivity.class);
        mContext.startActivity(intent);
    }

    private void jumpBracelet() {
        ALog.i("jump to the bracelet !");
        // When not connected, the ongoing search is stopped before the bracelet screen opens; a
        // connected state is left untouched.
        if (!ConnectionManager.getInstance().isConnected()) {
            ConnectionManager.getInstance().searchStop();
        }

        Intent intent = new Intent(getContext(), SmartBraceletMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.getContext().startActivity(intent);

    }

    private void jumpAirCleaner() {

        Context mContext = getContext();
        // Same install-or-download flow as jumpBletonometer, except it launches through the
        // package manager's launch intent for the package.
        if (Utils.isAppInstalled(mContext, "com.song.airguard")) {
            mBDownLoadAirClearapk = false;
            DownLoadApk.getInstance().deleteApkfile(mAirClearName);
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("com.song.airguard");
            mContext.startActivity(intent);
        } else {
            if (mBDownLoadAirClearapk) {
                String info = mContext.getResources().getString(R.string.downloading_and_wait);
                Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
            } else {
                mBDownLoadAirClearapk = true;
                String mShowTip = mContext.getResources().getString(R.string.download_and_install);
                Toast.makeText(mContext, mShowTip, Toast.LENGTH_LONG).show();
                DownLoadApk.getInstance().downLoadApkFromNet("http://www.partner.example/app/cleaner.apk", mAirClearName);
            }

        }


    }

    private void jumpTempControl() {
        ALog.i("jump to the jumpTempControl !");
        BoxInfo cbox = ConnectionManager.getInstance().getTarget();
        // With no target box, a "showPopDiscover" notification is posted instead of opening the
        // temperature screen.
        if (cbox == null) {
            EventNotification.getInstance().postNotification("showPopDiscover", null);
        } else {
            Context mContext = getContext();
            Intent intent = new Intent(mContext, ActivityMainP2P.class);
            mContext.startActivity(intent);
        }
    }

}
