/*
 * Builds the TV section of the home screen as five cells and sends each click to a screen.
 * addInitialCellsView makes one cell for each icon, takes the title at the same position and tags
 * the cell with that position. The base class is expected to pass this index back to
 * onEntryItemClick. Every click first checks for a connected box. If there is none, it posts
 * "showPopDiscover" and no item runs. The push and recording-management items go on only when the
 * box's stbFrom is local; otherwise they show a toast.
 */
package com.galnovan.boxassistant.tv;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.view.HomeContentItem;
import com.galnovan.boxassistant.home.view.HomeEntryView;
import com.galnovan.boxassistant.tv.boxapp.AppRecommendActivity;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;
import com.galnovan.boxassistant.tv.mediashare.FileFlyMailActivity;
import com.galnovan.boxassistant.tv.tvremote.TvRemoteActivity;
import com.galnovan.boxassistant.utils.EventNotification;

public class TvEntryView extends HomeEntryView {
       
    // 选项的顺序
    private final int ITEM_INDEX_TV = 0;
    /**
     * These values must match the positions of the icons and titles in mThumbIds and mTitles,
     * because each cell's tag and click index come from that position.
     */
    private final int ITEM_INDEX_CONTROL = 1;
    private final int ITEM_INDEX_PUSH = 2;
    private final int ITEM_INDEX_PVR_MANAGER = 3;
    private final int ITEM_INDEX_BOXAPP = 4;

    public TvEntryView(Context context) {
        super(context);
    }

    /**
     * Parallel to mTitles: the loop bound is this array's length, so mTitles must have at least as
     * many entries or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static Integer[] mThumbIds = {
            R.drawable.home_entry_tv_icon, R.drawable.home_entry_control_icon,
            R.drawable.home_entry_push_icon, R.drawable.home_entry_pvrmanager_icon,
            R.drawable.home_entry_boxapp_icon,
    };

    private static String[] mTitles = {
            "看电视", "手机遥控", "大屏播放", "录像管理", "应用推荐", 
    };

    @Override
    protected View getCategoryView() {
        // The category view is an empty plain View with nothing drawn.
        return new View(getContext());
    }
    
    @Override
    protected int getCategoryImageResource(){
        return R.drawable.home_category_tv_icon;
    }

    @Override
    protected void addInitialCellsView() {
        for (int i = 0; i < mThumbIds.length; i++) {
            HomeContentItem item = createHomeContentItem();
            // The tag holds the cell's position, which is the index that onEntryItemClick switches
            // on.
            item.setTag(new Integer(i));
            item.setImageResource(mThumbIds[i]);
            item.setTitle(mTitles[i]);
            addCell(item);
        }
    }

    @Override
    protected void onEntryItemClick(View view, int index) {
        // The target is read again on each click, so a box that disconnected after the screen
        // opened is caught here.
        BoxInfo cbox = ConnectionManager.getInstance().getTarget();
        if(cbox == null) {
            // With no target box, the notification is posted instead of opening a screen,
            // whichever item was clicked.
            EventNotification.getInstance().postNotification("showPopDiscover", null);  
        } else {
            // An index outside 0 to 4 matches no case, and the click does nothing.
            switch (index) {
            case ITEM_INDEX_TV:
                startLiveActivity();
                break;
            case ITEM_INDEX_CONTROL:
                startRemoteControlActivity();
                break;
            case ITEM_INDEX_PUSH:
                // Media push needs a box reached from the local side. Any other stbFrom value gets
                // a short toast.
                if(cbox.stbFrom == BoxInfo.STB_FROM_LOCAL) {
                     startMediaPushActivity();
                } else {
                    Toast.makeText(getContext(), "远程模式下暂不支持大屏播放", Toast.LENGTH_SHORT).show();
                }
                break;
            case ITEM_INDEX_PVR_MANAGER:
                // Only a local box reaches startPvrManagerActivity, and that method itself only
                // shows a toast.
                if(cbox.stbFrom == BoxInfo.STB_FROM_LOCAL) {
                    startPvrManagerActivity();
               } else {
                   Toast.makeText(getContext(), "远程模式下暂不支持录像管理", Toast.LENGTH_SHORT).show();
               }
                break;
            case ITEM_INDEX_BOXAPP:
                startAppRecommendActivity();
                break;
            }
        }
    }

    private void startLiveActivity() {
        Intent intent = new Intent(getContext(), TvProgramPlayActivity.class);
        getContext().startActivity(intent);
    }

    private void startRemoteControlActivity(){
        Intent intent = new Intent(getContext(), TvRemoteActivity.class);
        getContext().startActivity(intent);
    }

    private void startMediaPushActivity() {
        Intent intent;
        intent = new Intent(getContext(), FileFlyMailActivity.class);
        getContext().startActivity(intent);
    }

    private void startPvrManagerActivity() {
        // 录像管理暂未开放，仅给出提示
        Context c = getContext();
        // LENGTH_LONG, unlike the short toasts in onEntryItemClick. The message text is read from
        // resources.
        Toast.makeText(c, c.getResources().getString(R.string.Come_join), Toast.LENGTH_LONG).show();
    }

    private void startAppRecommendActivity() {
        Intent intent = new Intent(getContext(), AppRecommendActivity.class);
        getContext().startActivity(intent);
    }
}
