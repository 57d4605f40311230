/*
 * Builds the security panel of the home screen as six tappable cells and routes each tap to a
 * screen or a notice. addInitialCellsView pairs icons and titles by position and tags each cell
 * with that position, and onEntryItemClick switches on that index. The mobile-camera screen opens
 * directly, while the Bluetooth jumps first ask ConnectionManager for a target box and post a
 * "showPopDiscover" notification when there is none. A separate popup path toggles an on/off badge
 * on a view through an MSweetDialog and one shared BadgeView.
 */
package com.galnovan.boxassistant.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.galnovan.widget.BadgeView;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.view.HomeContentItem;
import com.galnovan.boxassistant.home.view.HomeEntryView;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BlueDoorMainActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.BluetManageDoorSenorActivity;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.MPopOneKeyAlarmWindows;
import com.galnovan.boxassistant.security.bledevice.bluetoothlamp.BlueLightMainActivity;
import com.galnovan.boxassistant.security.bledevice.wadgeutis.MSweetDialog;
import com.galnovan.boxassistant.security.mobcam.MobCamMainActivity;
import com.galnovan.boxassistant.utils.EventNotification;

public class SecurityEntryView extends HomeEntryView {

    @Override
    protected View getCategoryView() {
        return new View(getContext());
    }

    @Override
    protected int getCategoryImageResource() {
        return R.drawable.home_category_security_icon;
    }

    /**
     * Parallel to mArrayTitles: entry i takes icon mThumbIds[i] and title mArrayTitles[i], and
     * that i is the index onEntryItemClick switches on, so reordering one array means reordering
     * the other and the click branches too.
     */
    private Integer[] mThumbIds = {R.drawable.home_entry_myhome_icon,
            R.drawable.home_entry_man_icon, R.drawable.home_entry_add_icon, R.drawable.home_entry_bluedoor_icon, R.drawable.home_entry_mobcam_icon,R.drawable.home_entry_bluelight_icon};

    private String[] mArrayTitles = new String[]{"在家", "在北京", "添加成员", "智能门磁", "手机监控",  "智能灯泡"};

    @Override
    protected void addInitialCellsView() {
        // The loop runs to mThumbIds.length, so mArrayTitles must hold at least as many entries or
        // the title lookup throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < mThumbIds.length; i++) {
            HomeContentItem item = createHomeContentItem();
            // The tag records the cell's position; for example, the cell built at i = 3 carries
            // Integer 3, and a tap there goes to jumpBluetoothDoor.
            item.setTag(new Integer(i));
            item.setImageResource(mThumbIds[i]);
            item.setTitle(mArrayTitles[i]);
            addCell(item);
        }
    }

    @Override
    protected void onEntryItemClick(View view, int index) {

        // Indices 0 and 1 match no branch, so tapping those two cells does nothing here.
        if (index == 5) {
            jumpBluetoothLight();
        } else if (index == 3) {
            jumpBluetoothDoor(view);
        } else if (index == 4) {
            jumpPhoneMonitor();
        } else if (index == 2) {
            // Position 2 opens no screen and only shows a long toast.
            Toast.makeText(getContext(), "功能开发中,敬请期待", Toast.LENGTH_LONG).show();
        } else if (index == 6) {
            jumpBluetoothSetting();
        }
    }

    private MPopOneKeyAlarmWindows popWinMore;

    /**
     * Field initializers run after super(context) in the constructor, so getContext() already
     * returns the constructor's context here; badgeView on the next line depends on that order.
     */
    private Context mContext = getContext();
    private BadgeView badgeView = new BadgeView(mContext);

    private String msg;

    /**
     * Unlike the Bluetooth jumps below, this opens its activity without checking for a connected
     * box.
     */
    private void jumpPhoneMonitor() {
        Context context = getContext();
        Intent intent = new Intent(context, MobCamMainActivity.class);
        context.startActivity(intent);
    }

    /**
     * The light, door and settings jumps share one guard: with no target box from
     * ConnectionManager they post "showPopDiscover" with a null payload instead of starting their
     * activity.
     */
    private void jumpBluetoothLight() {
        BoxInfo cbox = ConnectionManager.getInstance().getTarget();
        if (cbox == null) {
            EventNotification.getInstance().postNotification("showPopDiscover", null);
        } else {

            Intent intent = new Intent(mContext, BlueLightMainActivity.class);
            mContext.startActivity(intent);
        }
    }

    private void jumpBluetoothDoor(View view) {
        BoxInfo cbox = ConnectionManager.getInstance().getTarget();
        if (cbox == null) {
            EventNotification.getInstance().postNotification("showPopDiscover", null);
        } else {

            Intent intent = new Intent(mContext, BlueDoorMainActivity.class);
            mContext.startActivity(intent);
        }
    }

    private void jumpBluetoothSetting() {
        BoxInfo cbox = ConnectionManager.getInstance().getTarget();
        if (cbox == null) {
            EventNotification.getInstance().postNotification("showPopDiscover", null);
        } else {

            Intent intent = new Intent(mContext, BluetManageDoorSenorActivity.class);
            mContext.startActivity(intent);
        }
    }

    private void showPopup(final View view) {
        // The dialog field is set from showDialog's return value, and the listeners read it at
        // click time rather than at creation, so they dismiss whichever dialog was stored last.
        dialog = new MSweetDialog(mContext).showDialog(msg, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showStatu(view);
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Starts false, so the first confirm in the popup shows the red " 开 " badge, the next the gray
     * " 关 " one, and so on alternately.
     */
    private boolean statusOn;
    private Dialog dialog;

    private void showStatu(final View view) {
        if (!statusOn) {
            showStatus(view, " 开 ", Color.RED);
            statusOn = true;
        } else {
            statusOn = false;
            showStatus(view, " 关 ", Color.GRAY);
        }
    }

    /**
     * Requires mContext to be an Activity, because the cast throws ClassCastException otherwise;
     * the badge is reconfigured on the UI thread, and the popup dialog is dismissed there after
     * the update.
     */
    private void showStatus(final View v, final String text, final int bgColor) {

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                badgeView.setTargetView(v);
                badgeView.setBadgeMargin(0, 0, 0, 0);
                badgeView.setBackground(1, bgColor);
                badgeView.setTextSize(18);
                badgeView.setText(text);
                badgeView.setBadgeGravity(Gravity.LEFT | Gravity.BOTTOM);
                dialog.dismiss();

            }
        });
    }

    public SecurityEntryView(Context context) {
        super(context);
    }

}
