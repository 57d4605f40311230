/*
 * Builds the live-TV tab: a row of group buttons above a pager with one program list per group,
 * plus toolbar entries that open box-related screens once a box is connected. Program data comes
 * from the ProgramManager and ProgramsBuilder singletons. The builder's results and the EPG and
 * logo callbacks post messages to mHandler, which makes the view changes on its own looper thread.
 * initGroupItems rebuilds the buttons and pages from getPubGroups(), and setCurrentGroup and the
 * page-change listener keep selectedProgPagerIndex, the pager position and the button highlight in
 * step. List scroll states lock and unlock EPG and logo fetching, so rows are fetched for once
 * scrolling stops.
 */
package com.galnovan.boxassistant.mainmenu.entertainment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SessionInfo;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.view.EntryImageView;
import com.galnovan.boxassistant.mainmenu.my.MyBoxActivity;
import com.galnovan.boxassistant.statistic.StatisticManager;
import com.galnovan.boxassistant.tv.live.LiveCommandHandler;
import com.galnovan.boxassistant.tv.live.LiveKeyHandler;
import com.galnovan.boxassistant.tv.live.ProgManagerNotify;
import com.galnovan.boxassistant.tv.live.ProgManagerEvent;
import com.galnovan.boxassistant.tv.live.ProgramManager;
import com.galnovan.boxassistant.tv.live.ProgramUpdateListener;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.bean.ProgramGroup;
import com.galnovan.boxassistant.tv.live.build.ProgramsBuilder;
import com.galnovan.boxassistant.tv.live.epg.EpgEvent;
import com.galnovan.boxassistant.tv.live.epg.EventListener;
import com.galnovan.boxassistant.tv.live.epg.SIRequest;
import com.galnovan.boxassistant.tv.live.logo.NetLogoManager;
import com.galnovan.boxassistant.tv.live.logo.ProgramLogo;
import com.galnovan.boxassistant.tv.mediashare.FileFlyMailActivity;
import com.galnovan.boxassistant.tv.tvremote.TvRemoteActivity;
import com.galnovan.boxassistant.healthy.scale.utils.DialogUtil;
import com.galnovan.widget.BaseFragment;
import com.galnovan.widget.CustomViewPager;
import com.galnovan.widget.svprogresshud.SVProgressHUD;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.galnovan.p2p.IceNegoHelper;

/**
 * 娱乐栏目
 */
public class EntertainmentFragment extends BaseFragment implements View.OnClickListener {

    //----电视直播界面相关---------------
    private static final int CMD_SHOW_WAIT_BAR              = 0;
    /**
     * Message codes for mHandler.handleMessage, one branch each; the listeners and fetch callbacks
     * post these codes instead of changing views themselves.
     */
    private static final int CMD_DISMISS_WAIT_BAR           = 1;
    private static final int CMD_REFRESH_PROGS_DATA         = 2;
    private static final int CMD_CUREPG_UPDATE              = 4;
    private static final int CMD_NEXTEPG_UPDATE             = 5;
    private static final int CMD_REFRESH_PROG_LOGO          = 6;
    private static final int CMD_REFRESH_CURRENT_PROG_INFO = 7;
    private static final int CMD_UNMARK_CURRENT_PROG_IN_PAGER   = 8;
    private static final int CMD_SCROLL_LIST                    = 9;
    private static final int CMD_CLEAR_PROGS                    = 10;
    /**
     * Horizontal strip that wraps mProgGroupLayout; tryScrollGroupLayoutSuit scrolls it so the
     * selected group button is brought fully into view.
     */
    private HorizontalScrollView mGroupScrollLayout;
    private LinearLayout         mProgGroupLayout;
    /**
     * One page per program group, built in initGroupItems; page i, button i and
     * getPubGroups().get(i) always describe the same group.
     */
    private CustomViewPager      mProgramListPager;
    /**
     * Container whose top margin and height the CMD_SCROLL_LIST steps change while mScroller runs.
     */
    private FrameLayout           mListLayout;
    /**
     * Index of the highlighted group page; EPG and logo updates in mHandler look only at the list
     * on this page, and the item click and play handlers use it to pick the group.
     */
    private int                  selectedProgPagerIndex;
    private NetLogoManager       mLogoManager;
    /**
     * Drives the CMD_SCROLL_LIST loop: each message reads one step with computeScrollOffset and
     * posts itself again until the scroll has finished.
     */
    private Scroller             mScroller;

    /**
     * Pixel size of the display, read once in initTVProgramListView; screenWidth serves as the
     * visible width of the group strip.
     */
    private int     screenWidth, screenHeight;
    private Resources      mResources;
    /**
     * Pending SIRequest objects; clearRequest cancels each one and empties the set.
     */
    private Set<SIRequest> allEpgRequest = new HashSet<SIRequest>();
    /**
     * Set during touch scroll and fling so doRequestPFEpgForProg starts nothing; cleared when the
     * list goes idle. Read and written only inside synchronized methods.
     */
    private boolean epgRequestLock      = false;
    /**
     * Logo counterpart of epgRequestLock, checked by doReqeustProgramLogo and switched by the same
     * scroll states.
     */
    private boolean progLogoRequestLock = false;
    private boolean isFirstIn           = true;
    /**
     * On Back in landscape, onKeyUp clicks this button; the click listener set in startListener
     * switches between landscape and portrait.
     */
    private ImageButton mScreenOrientationButton;
    private ProgramManager     mProgManager;
    private ProgramsBuilder    mProgsBuilder;
    /**
     * Static; progItemClickListener sets it to the tapped program just before it starts
     * TvProgramPlayActivity.
     */
    public static Program     curEpgProg;
    /**
     * True from onResume until onPause or onDestroy; refreshPrograms uses it to choose between
     * building now and waiting for onResume.
     */
    private boolean            isResumed                = false;
    /**
     * Marks a program build that is owed; onResume starts it and clears the flag, so one pending
     * request leads to one build.
     */
    private boolean            updateProgramWhenResume = false;
    /**
     * Replaced on every initGroupItems; null until the first build, which
     * CMD_REFRESH_CURRENT_PROG_INFO checks before touching pages.
     */
    private MyPagerAdapter mProgPagerAdapter;
    /**
     * Cached target box, reread in onClick and initTVProgramListView; builderListener reads its
     * protocol version.
     */
    private BoxInfo boxInfo;
    private RelativeLayout remoteBack;
    private RelativeLayout vr3dBack;
    private RelativeLayout mediaShareBack;
    private RelativeLayout recordManagerBack;
    private EntryImageView remoteView;
    private EntryImageView vr3dView;
    private EntryImageView mediaShareView;
    private EntryImageView recordManagerView;
    private TextView headTitle;
    /**
     * Last state given to setConnectStatus. onResume passes it in again, so a state set while the
     * fragment was detached still reaches the title.
     */
    private int                mTitleState = BoxInfo.STB_NOT_CONNECTED;
    /**
     * Progress overlay created by CMD_SHOW_WAIT_BAR; null when none is showing, so repeated show
     * messages do not stack overlays.
     */
    private SVProgressHUD mShow;
    private View rootView;

    /**
     * setRetainInstance keeps this fragment object across activity re-creation, so fields such as
     * mTitleState survive while onCreateView builds fresh views.
     */
    public EntertainmentFragment() {
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Toolbar views are wired first, then the program list area, whose setup also registers
        // the reset and builder listeners that onDestroy removes.
        rootView = inflater.inflate(R.layout.home_tab_entertainment_layout, container, false);
        initToolBarView();
        initTVProgramListView();
        if (isFirstIn) {
            mProgManager.restoreInfo();
        }
        // With a box already connected, the program build waits for onResume, when the fragment is
        // resumed and builder results can reach the views.
        if (ConnectionManager.getInstance().getTarget() != null) {
            updateProgramWhenResume = true;
        }
        return rootView;
    }

    /**
     * Each of the four entries registers both its background layout and its image with onClick,
     * which maps the two ids of a pair to the same action.
     */
    private void initToolBarView() {
        headTitle = (TextView) rootView.findViewById(R.id.headTitle);
        headTitle.setOnClickListener(this);
        remoteBack = (RelativeLayout) rootView.findViewById(R.id.remote_back);
        remoteBack.setOnClickListener(this);
        remoteView = (EntryImageView) rootView.findViewById(R.id.remote_img);
        remoteView.setOnClickListener(this);
        remoteView.setbPressColorFiler(true);
        vr3dBack = (RelativeLayout) rootView.findViewById(R.id.vr_3d_back);
        vr3dBack.setOnClickListener(this);
        vr3dView = (EntryImageView) rootView.findViewById(R.id.vr_3d_img);
        vr3dView.setOnClickListener(this);
        vr3dView.setbPressColorFiler(true);
        mediaShareBack = (RelativeLayout) rootView.findViewById(R.id.media_share_back);
        mediaShareBack.setOnClickListener(this);
        mediaShareView = (EntryImageView) rootView.findViewById(R.id.media_share_img);
        mediaShareView.setOnClickListener(this);
        mediaShareView.setbPressColorFiler(true);
        recordManagerBack = (RelativeLayout) rootView.findViewById(R.id.record_manager_back);
        recordManagerBack.setOnClickListener(this);
        recordManagerView = (EntryImageView) rootView.findViewById(R.id.record_manager_img);
        recordManagerView.setOnClickListener(this);
        recordManagerView.setbPressColorFiler(true);
    }

    @Override
    public void onClick(View v) {
        // The target is read fresh on every click, because the connection can change while the tab
        // is showing. Only the title works without a box; every other entry shows a toast and
        // stops.
        boxInfo = ConnectionManager.getInstance().getTarget();
        if (boxInfo == null && v.getId() != R.id.headTitle) {
            Toast.makeText(getActivity(),"请先连接盒子",Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.headTitle:
                intent.setClass(getActivity(), MyBoxActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.remote_back:
            case R.id.remote_img:
                intent.setClass(getActivity(), TvRemoteActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.vr_3d_back:
            case R.id.vr_3d_img:
                intent.setClass(getActivity(), ThreeDimenVirtualReality.class);
                getActivity().startActivity(intent);
                break;
            case R.id.media_share_back:
            case R.id.media_share_img:
                // Media share opens only for a box found on the local network; P2P or any other
                // source gets an information dialog instead.
                if (boxInfo.stbFrom == BoxInfo.STB_FROM_LOCAL) {
                    intent.setClass(getActivity(), FileFlyMailActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle("温馨提示").setCancelable(true)
                            .setMessage("远程连接模式下此功能暂不可用!")
                            .setPositiveButton("确定", null).create();
                    dialog.show();

                }
                break;
            case R.id.record_manager_back:
            case R.id.record_manager_img:
                // The record manager entry always answers with an information dialog and opens no
                // screen.
                AlertDialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle("温馨提示").setCancelable(true)
                        .setMessage("录像管理模块正在内部研发测试,敬请期待!")
                        .setPositiveButton("确定", null).create();
                dialog.show();
                break;
        }
    }

    private void initTVProgramListView() {
        // Must run first: it finds the group strip and pager in rootView, which the rest of the
        // setup and later handler messages use.
        initProgListContent();
        boxInfo = ConnectionManager.getInstance().getTarget();
        mListLayout = (FrameLayout) rootView.findViewById(R.id.livetv_list_root);
        mResources = getResources();
        mProgManager = ProgramManager.getInstance();
        mProgManager.restoreInfo();
        // The PROGRAM_MANAGER_RESET mask matches the event mProgResetListener reacts to. Both
        // listeners registered here are removed in onDestroy.
        mProgManager.addUpdateListener(ProgManagerNotify.PROGRAM_MANAGER_RESET, mProgResetListener);
        mLogoManager = NetLogoManager.getInstance();
        mLogoManager.init();
        mProgsBuilder = ProgramsBuilder.getInstance();
        mProgsBuilder.addBuilderListener(builderListener);
        // Display metrics are read here only, so screenWidth keeps this value until the views are
        // created again.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        mScroller = new Scroller(getActivity());
        ALog.i("######################## screen width:" + screenWidth + "  height:" + screenHeight + " denti:" + dm.density + " scaleDensity:" + dm.scaledDensity);
    }

    /**
     * Public entry for reloading programs. restoreInfo runs at once, but
     * receiveAllProgramsWithGroups, whose results come back through builderListener, runs only
     * while resumed; otherwise onResume starts it.
     */
    public void refreshPrograms() {
        // mProgManager is still null if this is called before onCreateView has run.
        if (mProgManager == null)
            mProgManager = ProgramManager.getInstance();
        mProgManager.restoreInfo();
        if (isResumed) {
            mProgsBuilder.receiveAllProgramsWithGroups();
        } else {
            updateProgramWhenResume = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        if (updateProgramWhenResume) {
            mProgsBuilder.receiveAllProgramsWithGroups();
            updateProgramWhenResume = false;
        }
        // Rebuilds the title from the stored state now that headTitle exists.
        setConnectStatus(mTitleState);
        StatisticManager.getInstance().trackBeginPage(getActivity(), this.getClass().getName());
    }

    /**
     * 取盒子名称(无名称时取盒子ID), 超出宽度限制时截断.
     */
    private String getTargetName(int charset) {
        // charset is a width budget in units where ASCII counts 1 and other characters 2. maxBytes
        // limits the mixed count and maxBytesEn the ASCII count. For charset 12, maxBytes is 23
        // and maxBytesEn is 22; for charset 10, they are 19 and 18.
        int maxBytes = charset * 2 - 1;
        int maxBytesEn = charset * 2 - 2;
        String box = "";
        BoxInfo info = ConnectionManager.getInstance().getTarget();
        if (info != null) {
            // A null or empty name falls back to stbId.
            if (info.stbName != null && info.stbName.length() > 0) {
                box = info.stbName;
            } else {
                box = info.stbId;
            }
            int len = box.length();
            int bytes = 0;
            int bytesEn = 0;
            // Trace for charset 10: twenty ASCII characters make bytesEn 19 at i = 18, which
            // exceeds 18, so 19 characters are kept. Ten or more two-unit characters make bytes 20
            // at i = 9, which exceeds 19, so 10 are kept.
            for (int i = 0; i < len; i++) {
                // Characters below 127 add one unit to both counts; any other char, such as a CJK
                // character, adds two units to bytes only.
                if (box.charAt(i) < 127) {
                    bytes++;
                    bytesEn++;
                } else {
                    bytes += 2;
                }
                if (bytes > maxBytes || bytesEn > maxBytesEn) {
                    try {
                        // The end index i + 1 keeps the character that crossed the limit.
                        box = box.substring(0, i + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        return box;
    }

    public void setConnectStatus(int target) {
        // The state is stored before the activity check, so onResume can still apply a state set
        // while detached.
        mTitleState = target;
        if (getActivity() == null)
            return;
        Resources res = getActivity().getResources();
        if (target == BoxInfo.STB_FROM_LOCAL) {
            // Local connections get a name budget of 12; P2P gets 10 and has a suffix appended
            // after the name.
            headTitle.setText(res.getString(R.string.tx_live) + "-" + getTargetName(12));
        } else if (target == BoxInfo.STB_FROM_P2P) {
            headTitle.setText(res.getString(R.string.tx_live) + "-" + getTargetName(10) + "(远程)");
        } else if (target == BoxInfo.STB_CONNECTING) {
            headTitle.setText(res.getString(R.string.tx_live) + "-正在连接");
        } else if (target == BoxInfo.STB_NOT_CONNECTED_NO_NETWORK) {
            headTitle.setText(res.getString(R.string.no_network));
        } else {
            headTitle.setText(res.getString(R.string.tx_live) + "-未连接盒子");
        }
    }

    public String getConnectStatusString() {
        // Gives an empty string before the views are created.
        return headTitle != null ? headTitle.getText().toString() : "";
    }

    @Override
    public void onStop() {
        // Pending EPG requests are cancelled whenever the fragment stops.
        clearRequest();
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        // The overlay is dropped here and the field nulled, so the next CMD_SHOW_WAIT_BAR after
        // resuming creates a new one.
        if (mShow != null) {
            mShow.dismissImmediately();
            mShow = null;
        }
        StatisticManager.getInstance().trackEndPage(getActivity(), this.getClass().getName());
    }

    @Override
    public void onDestroy() {
        isResumed = false;
        // Tears down the logo manager and unregisters both listeners added in
        // initTVProgramListView, so later callbacks no longer reach this fragment.
        mLogoManager.destroy();
        mProgManager.removeUpdateListener(mProgResetListener);
        mProgsBuilder.removeBuilderListener(builderListener);
        super.onDestroy();
    }

    // end 电视直播界面相关------------------

    private void tryScrollGroupLayoutSuit(HorizontalScrollView scroll, int itemLen, int itemCount, int selectIndex) {
        // Scrolls the strip so the selected button and one neighbour are fully shown. Example with
        // itemLen 100, width 350, curX 130: item 1 spans 100–200 and is cut 30 px on the left;
        // item 4 spans 400–500 and is cut 20 px on the right.
        int curX = scroll.getScrollX();
        int layoutLen = screenWidth;
        // 寻找当前滚动区域包含完整的评道选项的最前和最后标号.
        int firstKeepOff = curX / itemLen;
        // Pixels of item firstKeepOff hidden past the left edge; 30 in the example.
        int fisrtKeepOffOffset = curX - firstKeepOff * itemLen;
        int lastKeepOff = (curX + layoutLen) / itemLen;
        // When the right edge lands exactly on an item boundary, the item ending there is the last
        // one touched, so the index steps back. With curX 0, width 300 and itemLen 100, 300/100 is
        // 3, but the last item shown is 2.
        lastKeepOff -= ((curX + layoutLen) % itemLen == 0 ? 1 : 0);
        // Pixels of item lastKeepOff hidden past the right edge; 20 in the example, where
        // (4+1)*100 - 480 = 20.
        int lastKeepOffOffset = (lastKeepOff + 1) * itemLen - (curX + layoutLen);
        // Selecting at or left of the first cut item scrolls left by one extra item plus the
        // hidden part. In the example, selecting 1 scrolls by -130 to x 0, showing items 0 and 1
        // whole. smoothScrollBy does not pass the content edges.
        if (selectIndex <= firstKeepOff) {
            scroll.smoothScrollBy(-((firstKeepOff - selectIndex + 1) * itemLen + fisrtKeepOffOffset), 0);
        } else if (selectIndex >= lastKeepOff) {
            // Selecting at or right of the last cut item scrolls right the same way. In the
            // example, selecting 4 scrolls 120 px to x 250, so items 4 and 5 (400–600) lie inside
            // the window.
            scroll.smoothScrollBy((selectIndex - lastKeepOff + 1) * itemLen + lastKeepOffOffset, 0);
        }
    }

    /**
     * 选择播放节目时, 更新列表页面中的节目选中效果
     */
    private void markCurProgBackgroudInAllPager(Program curProg, boolean isSelected) {
        // Walks the groups in order. For each group that contains curProg and whose row is on
        // screen, it sets that row's background. The walk stops at the first group without a page.
        // Rows off screen are left to getView when they are bound.
        int i = 0;
        // gpIdx follows the group position because pages are stored in the same order as
        // getPubGroups().
        int gpIdx = -1;
        List<ProgramGroup> groups = mProgManager.getPubGroups();
        for (ProgramGroup gp : groups) {
            gpIdx++;
            if (!gp.getPrograms().contains(curProg)) {
                continue;
            }
            // Pages exist only for groups present at the last initGroupItems; a position past them
            // ends the walk.
            if (gpIdx < mProgPagerAdapter.mListViews.size()) {
                ListView lv = (ListView) mProgPagerAdapter.mListViews.get(gpIdx).findViewById(R.id.prog_list_view);
                int firstIndex = lv.getFirstVisiblePosition();
                int lastIndex = lv.getLastVisiblePosition();
                int idx = gp.getPrograms().indexOf(curProg);
                // List positions equal program indexes in the group, because ProgramListAdapter
                // binds position n to group.get(n).
                if (idx >= firstIndex && idx <= lastIndex) {
                    for (i = 0; i < lv.getChildCount(); i++) {
                        View view = lv.getChildAt(i);
                        // Children are recycled, so the holder's prog, set in getView, tells which
                        // program each child currently shows.
                        ProgItemViewHolder holder = (ProgItemViewHolder) view.getTag();
                        if (holder.prog == curProg) {
                            if (isSelected) {
                                // Selecting also makes curProg that group's current program, which
                                // later calls to getView and setCurrentGroup read.
                                gp.setCurrent(curProg);
                                view.setBackgroundResource(R.drawable.tv_list_prog_item_selected_background);
                            } else {
                                view.setBackgroundResource(R.drawable.tv_list_prog_item_status_background);
                            }
                            break;
                        }
                    }//end for(i = 0; i < lv.getChildCount(); i++)
                }
            } else {
                break;
            }
        }//end for (ProgramGroup gp : groups)
    }

    private void setCurrentGroup(int index, boolean requestFocus) {
        // If the pager already shows index, setCurrentItem would not fire onPageSelected, so this
        // branch applies the highlight, the index and the strip scroll itself. Otherwise
        // setCurrentItem triggers progPagerChangerListener, which does them.
        if (index == mProgramListPager.getCurrentItem()) {
            // No button exists for index, for example after CMD_CLEAR_PROGS emptied the strip.
            if (mProgGroupLayout.getChildAt(index) == null) {
                return;
            }
            mProgGroupLayout.getChildAt(index)
                    .setBackgroundResource(R.drawable.group_item_select);
            selectedProgPagerIndex = index;
            int count = mProgManager.getPubGroups().size();
            int itemLen = mResources.getDimensionPixelOffset(R.dimen.GroupItemLayoutWidth);
            tryScrollGroupLayoutSuit(mGroupScrollLayout, itemLen, count, selectedProgPagerIndex);
        } else {
            // false makes the pager jump to the page without animation.
            mProgramListPager.setCurrentItem(index, false);
        }

        // No page exists for index yet, so there is no list to bind.
        if (mProgPagerAdapter.mListViews.size() == 0 || mProgPagerAdapter.mListViews.size() <= index) {
            return;
        }

        FrameLayout mainLayout = (FrameLayout) mProgPagerAdapter.mListViews.get(index);
        ListView mProgList = (ListView) mainLayout.findViewById(R.id.prog_list_view);
        // Pages are built without adapters. The first visit attaches one for this group, and later
        // visits only refresh it, which also cancels pending EPG requests through the overridden
        // notifyDataSetChanged.
        ProgramListAdapter adapter = (ProgramListAdapter) mProgList.getAdapter();
        if (adapter == null) {
            mProgList.setAdapter(new ProgramListAdapter(index));
        } else {
            adapter.notifyDataSetChanged();
        }
        // The page's wait bar is hidden and the list shown once it has an adapter.
        mainLayout.findViewById(R.id.waitbar_layout).setVisibility(View.INVISIBLE);
        mProgList.setVisibility(View.VISIBLE);
        // requestFocus scrolls the list to the group's current program.
        if (requestFocus) {
            ProgramGroup group = mProgManager.getPubGroups().get(index);
            mProgList.setSelection(group.getCurrentIndex());
        }
    }

    /**
     * Pager adapter over a fixed list of prebuilt page views. The object for each position is the
     * view itself, which is why isViewFromObject compares by identity.
     */
    public class MyPagerAdapter extends PagerAdapter {

        /**
         * Also read directly by the fragment: setCurrentGroup, mHandler,
         * markCurProgBackgroudInAllPager and the page listener index it by group position.
         */
        List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Removes the page from the pager but keeps it in mListViews, so instantiateItem can add
         * the same view again later.
         */
        @Override
        public void destroyItem(View container, int position, Object arg2) {
            ((ViewPager) container).removeView(mListViews.get(position));

        }

        /**
         * 这个方法用来实例化页卡
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListViews.get(position));
            // Returns the page view as the key object that isViewFromObject matches.
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true on every path. Volume keys become remote key presses only for a box on a
     * non-P2P connection; with no box or with P2P, nothing is sent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = true;
        BoxInfo box = ConnectionManager.getInstance().getTarget();
        if (box == null || box.stbFrom == BoxInfo.STB_FROM_P2P) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                LiveKeyHandler.getInstance().keyPress("volume_up");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                LiveKeyHandler.getInstance().keyPress("volume_down");
                break;
            default:
        }
        return handle;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handle = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isScreenOrientationPortrait()) {//横屏下后退时，还原竖屏
                mScreenOrientationButton.performClick();
            }
        } else {
            handle = super.onKeyUp(keyCode, event);
        }
        return handle;
    }

    /**
     * Binds one group's programs. The group object is fetched once at construction, so an adapter
     * keeps showing that object until initGroupItems builds new pages.
     */
    private class ProgramListAdapter extends BaseAdapter {
        ProgramGroup group;

        public ProgramListAdapter(int index) {
            List<ProgramGroup> groups = mProgManager.getPubGroups();
            // An index past the end leaves group null, so getCount reports 0 and the list is
            // empty.
            if (groups.size() > index)
                this.group = groups.get(index);
        }

        @Override
        public int getCount() {
            return group == null ? 0 : group.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Rows are reached through group directly; getItem and getItemId are not used for
            // lookups here.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public void notifyDataSetChanged() {
            clearRequest();
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProgItemViewHolder holder;
            // New rows get a ProgItemViewHolder as their tag; recycled rows read it back. mHandler
            // and the click handlers find rows through the same tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.tv_list_prog_item, null);
                holder = new ProgItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ProgItemViewHolder) convertView.getTag();
            }
            Program prog = group.get(position);
            holder.titleText.setText(prog.getName());
            holder.prog = prog;
            // </EPG--------------------
            EpgEvent curEvent = prog.getPresentEvent();
            EpgEvent nextEvent = prog.getFollowingEvent();
            // Text shows only when both present and following events are cached. Otherwise both
            // lines are cleared and a fetch starts, and its results come back as CMD_CUREPG_UPDATE
            // and CMD_NEXTEPG_UPDATE.
            if (curEvent != null && nextEvent != null) {
                holder.contentText.setText(curEvent.getName_zh());
                holder.scontentText.setText(nextEvent.getName_zh());
            } else {
                holder.contentText.setText("");
                holder.scontentText.setText("");
                doRequestPFEpgForProg(prog);

            }
            // EPG--------------------/>

            // <Logo--------------------
            ProgramLogo logo = mLogoManager.getProgramLogo(prog.getServiceId());
            // A logo is used only when the manager has one for the service id and its file exists.
            // Otherwise the default image shows until CMD_REFRESH_PROG_LOGO delivers a fetched
            // bitmap.
            File logoFile = null;
            if (logo != null) {
                logoFile = new File(mLogoManager.getFullPathForName(logo.getName()));
            }
            if (logoFile == null || !logoFile.exists()) {
                holder.imageView.setImageResource(R.drawable.tv_list_prog_item_default_chlogo);
                doReqeustProgramLogo(prog);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(mLogoManager.getFullPathForName(logo.getName()));
                holder.imageView.setImageBitmap(bitmap);
            }
            // Logo--------------------/>
            ProgramGroup curGroup = mProgManager.getCurrentPubGroup();
            // The highlight follows the current program of the current pub group, not of this
            // adapter's group.
            if (curGroup.getCurrentProgram() == prog) {
                convertView.setBackgroundResource(R.drawable.tv_list_prog_item_selected_background);
            } else {
                convertView.setBackgroundResource(R.drawable.tv_list_prog_item_status_background);
            }
            // On P2P connections the play button is hidden, so playClickListener fires only for
            // other connection types.
            if (ConnectionManager.getInstance().isConnectedByP2P()) {
                holder.playButton.setVisibility(View.GONE);
            } else {
                holder.playButton.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Row holder. The same object is the tag of the row, its play button and its title layout, so
     * handlers reach prog from any of them.
     */
    public class ProgItemViewHolder {
        public Program prog;
        private View                parent;
        public Button               epgButton;
        public TextView             contentText;
        public TextView             titleText;
        public TextView             scontentText;
        public ImageView            imageView;
        public RelativeLayout       nameAndLogoLayout;
        public Button               playButton;
        public ProgItemViewHolder(View view) {
            parent = view;
            epgButton = (Button) parent.findViewById(R.id.progepg_btn);
            contentText = (TextView) parent.findViewById(R.id.progepgcur_text);
            titleText = (TextView) parent.findViewById(R.id.progname_text);
            scontentText = (TextView) parent.findViewById(R.id.progepgnext_text);
            imageView = (ImageView) parent.findViewById(R.id.proglogo_img);
            nameAndLogoLayout = (RelativeLayout) parent.findViewById(R.id.progTitle_root);
            playButton = (Button) parent.findViewById(R.id.progplay_btn);
            // playClickListener reads this tag to learn which program to play.
            playButton.setTag(this);
            playButton.setOnClickListener(playClickListener);
            epgButton.setTag(this);
            // The EPG button is hidden on every row.
            epgButton.setVisibility(View.GONE);
            nameAndLogoLayout.setTag(this);
        }
    }

    // 代码逐个加入各种事件响应-----------------------------------------

    private Handler mHandler = new Handler() {
        // Bound to the looper of the thread that creates the fragment. Fetch and builder callbacks
        // post here rather than changing views from their own threads.
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while the fragment is detached are dropped.
            if (getActivity() == null) {
                ALog.e("the mainActivity is null");
                return;
            }
            switch (msg.what) {
                case CMD_SHOW_WAIT_BAR:
                    // A second show request does nothing while an overlay exists.
                    if (mShow == null) {
                        mShow = new SVProgressHUD(getActivity());
                        mShow.showWithStatus("正在更新节目数据,请稍后...", SVProgressHUD.SVProgressHUDMaskType.None);
                    }
                    break;
                case CMD_DISMISS_WAIT_BAR: {

                    if (mShow != null) {
                        mShow.dismissImmediately();
                        mShow = null;
                    }

                    break;
                }
                case CMD_CLEAR_PROGS:
                    clearPrograms();
                    break;
                case CMD_REFRESH_PROGS_DATA: {
                    // Rebuilds all buttons and pages from the program manager.
                    initGroupItems();
                }
                break;
                case CMD_CUREPG_UPDATE: {
                    // Only rows on the selected page are checked; events for programs on other
                    // pages change nothing here.
                    ListView mProgList = (ListView) mProgPagerAdapter.mListViews.get(selectedProgPagerIndex).findViewById(R.id.prog_list_view);
                    int len = mProgList.getChildCount();
                    for (int i = 0; i < len; i++) {
                        View view = mProgList.getChildAt(i);
                        ProgItemViewHolder holder = (ProgItemViewHolder) view.getTag();
                        if (holder == null)
                            continue;
                        EpgEvent event = (EpgEvent) msg.obj;
                        // Rows are matched by service id alone, so every visible row with that id
                        // gets the text.
                        if (event.getServiceId() == holder.prog.getServiceId()) {
                            holder.contentText.setText(event.getName_zh());
                        }
                    }
                }
                break;
                case CMD_NEXTEPG_UPDATE: {
                    ListView mProgList = (ListView) mProgPagerAdapter.mListViews.get(selectedProgPagerIndex).findViewById(R.id.prog_list_view);
                    int len = mProgList.getChildCount();
                    for (int i = 0; i < len; i++) {
                        View view = mProgList.getChildAt(i);
                        ProgItemViewHolder holder = (ProgItemViewHolder) view.getTag();
                        if (holder == null)
                            continue;
                        EpgEvent event = (EpgEvent) msg.obj;
                        if (event.getServiceId() == holder.prog.getServiceId()) {
                            holder.scontentText.setText(event.getName_zh());
                        }
                    }
                }
                break;
                case CMD_REFRESH_PROG_LOGO: {
                    ListView mProgList = (ListView) mProgPagerAdapter.mListViews.get(selectedProgPagerIndex).findViewById(R.id.prog_list_view);
                    // Unpacks what doReqeustProgramLogo posted: arg1 ts id, arg2 service id, obj
                    // the decoded bitmap. Rows are matched by service id.
                    int tsId = msg.arg1;
                    int serviceId = msg.arg2;
                    Bitmap bitmap = (Bitmap) msg.obj;
                    int len = mProgList.getChildCount();
                    for (int i = 0; i < len; i++) {
                        View view = mProgList.getChildAt(i);
                        ProgItemViewHolder holder = (ProgItemViewHolder) view.getTag();
                        if (holder == null)
                            continue;
                        if (serviceId == holder.prog.getServiceId()) {
                            holder.imageView.setImageBitmap(bitmap);
                        }
                    }
                }
                break;
                case CMD_REFRESH_CURRENT_PROG_INFO: {
                    // Needs built pages and at least one group. setCurrentGroup with requestFocus
                    // scrolls to the current program, and then its row is highlighted.
                    if (mProgPagerAdapter != null && mProgManager.getPubGroups().size() > 0) {
                        setCurrentGroup(mProgManager.getCurrentPubGroupIndex(), true);
                        ProgramGroup curGroup = mProgManager.getCurrentPubGroup();
                        if (curGroup != null) {
                            markCurProgBackgroudInAllPager(curGroup.getCurrentProgram(), true);
                        }
                    }
                }
                break;
                case CMD_UNMARK_CURRENT_PROG_IN_PAGER: {
                    // Clears the highlight of the current program, then falls through into the
                    // scroll step.
                    ProgramGroup curGroup = mProgManager.getCurrentPubGroup();
                    if (curGroup != null) {
                        markCurProgBackgroudInAllPager(curGroup.getCurrentProgram(), false);
                    }
                }
                // 继续执行列表滚动处理
                case CMD_SCROLL_LIST: {
                    // computeScrollOffset returns false once the scroll has ended, which stops the
                    // repost loop. Each step sets topMargin to the current y without its sign and
                    // shrinks height by the same amount: with parent height 800 and y -200,
                    // topMargin is 200 and height 600.
                    if (mScroller.computeScrollOffset()) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mListLayout
                                .getLayoutParams();
                        ViewGroup mainLayout = (ViewGroup) mListLayout.getParent();
                        params.topMargin = Math.abs(mScroller.getCurrY());
                        params.height = mainLayout.getHeight() - Math.abs(mScroller.getCurrY());
                        mListLayout.setLayoutParams(params);
                        mHandler.sendEmptyMessage(CMD_SCROLL_LIST);
                    }
                }
                break;
            }
        }

        ;
    };
    /**
     * Posts to mHandler, so clearPrograms runs on the handler's thread rather than the notifier's.
     */
    private ProgramUpdateListener mProgResetListener = new ProgramUpdateListener() {

        @Override
        public void onProgramUpdate(ProgManagerEvent evt) {
            // The listener is registered with the PROGRAM_MANAGER_RESET mask and also checks the
            // event, so only that event clears the group bar and pages.
            if (evt.getEvent() == ProgManagerNotify.PROGRAM_MANAGER_RESET) {
                mHandler.sendEmptyMessage(CMD_CLEAR_PROGS);
            }
        }
    };
    /**
     * Turns builder results into handler messages. The need-update results only show the overlay,
     * and a later success, failure or updated-info result removes it.
     */
    private ProgramsBuilder.ProgsBuilderListener builderListener = new ProgramsBuilder.ProgsBuilderListener() {
        @Override
        public void notifyBuildResult(int result) {
            // NOTIFY_NEW_VERSION_NO_NEED_UPDATE and NOTIFY_BUILDED_SUCCESS both rebuild the group
            // pages before dismissing the wait bar. Both messages go through the same queue, so
            // they run in that order. Only NOTIFY_NEW_VERSION_NO_NEED_UPDATE then asks the box for
            // its current service, and only when the protocol version is at least 2000001.
            if (result == ProgramsBuilder.NOTIFY_NEW_VERSION_NO_NEED_UPDATE) {
                mHandler.sendEmptyMessage(CMD_REFRESH_PROGS_DATA);
                mHandler.sendEmptyMessage(CMD_DISMISS_WAIT_BAR);
                if (boxInfo != null && boxInfo.protocolVersion >= 2000001) {// 新系统获取当前播放节目ID
                    mProgsBuilder.requestCurrentService();
                }
            } else if (result == ProgramsBuilder.NOTIFY_BUILDED_SUCCESS) {
                mHandler.sendEmptyMessage(CMD_REFRESH_PROGS_DATA);
                mHandler.sendEmptyMessage(CMD_DISMISS_WAIT_BAR);
            } else if (result == ProgramsBuilder.NOTIFY_BUILDED_FAILED) {
                // A failed build only removes the overlay; the pages stay as they were.
                mHandler.sendEmptyMessage(CMD_DISMISS_WAIT_BAR);
            } else if (result == ProgramsBuilder.NOTIFY_NEW_VERSION_NEED_UPDATE) {
                // The overlay stays up until a finishing result posts CMD_DISMISS_WAIT_BAR.
                mHandler.sendEmptyMessage(CMD_SHOW_WAIT_BAR);
            } else if (result == ProgramsBuilder.NOTIFY_CURRENT_PROG_INFO_NEED_UPDATE) {
                mHandler.sendEmptyMessage(CMD_SHOW_WAIT_BAR);
            }// 直播中当前播放的节目
            else if (result == ProgramsBuilder.NOTIFY_CURRENT_PROG_INFO_UPDATED) {
                // Highlights the program the box reports as current, then removes the overlay.
                mHandler.sendEmptyMessage(CMD_REFRESH_CURRENT_PROG_INFO);
                mHandler.sendEmptyMessage(CMD_DISMISS_WAIT_BAR);
            }
        }
    };
    /**
     * Button tags hold the ProgramGroup, and its index comes from indexOf on getPubGroups(). A
     * group no longer listed gives -1 and is ignored, and the already selected group does nothing.
     */
    private View.OnClickListener groupItemBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            ProgramGroup gpTemp = (ProgramGroup) arg0.getTag();
            int selectIndex = mProgManager.getPubGroups().indexOf(gpTemp);
            if (selectIndex < 0 || selectIndex == selectedProgPagerIndex) {
                return;
            }
            // false leaves the list's scroll position alone instead of jumping to the current
            // program.
            setCurrentGroup(selectIndex, false);
        }
    };
    /**
     * onPageSelected moves the highlight and the index as soon as a page is chosen; the list is
     * bound only once the pager settles.
     */
    private ViewPager.OnPageChangeListener progPagerChangerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // Binding waits for SCROLL_STATE_IDLE and uses the index onPageSelected stored,
                // with the same lazy adapter rule as setCurrentGroup.
                FrameLayout mainLayout = (FrameLayout) mProgPagerAdapter.mListViews.get(selectedProgPagerIndex);
                ListView mProgList = (ListView) mainLayout.findViewById(R.id.prog_list_view);
                ProgramListAdapter adapter = (ProgramListAdapter) mProgList.getAdapter();
                if (adapter == null) {
                    mProgList.setAdapter(new ProgramListAdapter(selectedProgPagerIndex));
                } else {
                    adapter.notifyDataSetChanged();
                }
                mainLayout.findViewById(R.id.waitbar_layout).setVisibility(View.INVISIBLE);
                mProgList.setVisibility(View.VISIBLE);
                break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // The old button returns to the selector background before the index moves.
            mProgGroupLayout.getChildAt(selectedProgPagerIndex)
                    .setBackgroundResource(R.drawable.group_item_selector);
            selectedProgPagerIndex = arg0;
            mProgGroupLayout.getChildAt(selectedProgPagerIndex)
                    .setBackgroundResource(R.drawable.group_item_select);
            int count = mProgManager.getPubGroups().size();
            int itemLen = mResources.getDimensionPixelOffset(R.dimen.GroupItemLayoutWidth);
            tryScrollGroupLayoutSuit(mGroupScrollLayout, itemLen, count, selectedProgPagerIndex);
        }
    };

    private void clearPrograms() {
        // Empties the strip and pager views only. mProgPagerAdapter keeps its page list until the
        // next initGroupItems replaces it.
        mProgGroupLayout.removeAllViews();
        mProgramListPager.removeAllViews();
    }

    private void initGroupItems() {
        // Makes one fixed-size button and one page per group, in list order, so index i means the
        // same group everywhere. Pages get scroll and item listeners but no adapter; one is
        // attached when a page is shown.
        int index = mProgManager.getCurrentPubGroupIndex();
        int count = mProgManager.getPubGroups().size();
        mProgGroupLayout.removeAllViews();
        mProgramListPager.removeAllViews();
        List<View> listViews = new ArrayList<View>();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int i = 0; i < count; i++) {
            Button vbGroup = new Button(getActivity());
            final ProgramGroup gpTemp = mProgManager.getPubGroups().get(i);
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension is applied as raw pixels.
            vbGroup.setTextSize(0,
                    mResources.getDimensionPixelOffset(R.dimen.GroupBtnTextSize));
            vbGroup.setTextColor(mResources.getColor(R.color.black));
            vbGroup.setBackgroundResource(R.drawable.group_item_selector);
            vbGroup.setTag(mProgManager.getPubGroups().get(i));
            vbGroup.setOnClickListener(groupItemBtnClickListener);
            vbGroup.setText(gpTemp.getName());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    mResources.getDimensionPixelOffset(R.dimen.GroupItemLayoutWidth),
                    mResources.getDimensionPixelOffset(R.dimen.GroupItemLayoutHeight));
            mProgGroupLayout.addView(vbGroup, lp);

            // The current group's button starts highlighted, and setCurrentGroup below opens its
            // page.
            if (i == index) {
                vbGroup.setBackgroundResource(R.drawable.group_item_select);
            }
            View view = inflater.inflate(R.layout.tv_list_pager_item_layout, null);
            ListView mProgList = (ListView) view.findViewById(R.id.prog_list_view);
            mProgList.setOnScrollListener(onScrollListener);
            mProgList.setOnItemClickListener(progItemClickListener);
            listViews.add(view);
        }
        // Each rebuild makes a new adapter over the new page list.
        mProgPagerAdapter = new MyPagerAdapter(listViews);
        mProgramListPager.setAdapter(mProgPagerAdapter);
        mProgramListPager.setOnPageChangeListener(progPagerChangerListener);

        // With no groups, the pager stays empty and no page is selected.
        if (count > 0) {
            setCurrentGroup(index, true);
        }
    }

    private void initProgListContent() {

        // Must run after rootView is inflated, because all lookups go through it.
        mProgGroupLayout = (LinearLayout) rootView.findViewById(R.id.program_group_layout);
        mGroupScrollLayout = (HorizontalScrollView) rootView.findViewById(R.id.group_scroll_layout);
        mProgramListPager = (CustomViewPager) rootView.findViewById(R.id.prog_list_pager);
        mProgramListPager.setBScanScroll(false);
        mProgGroupLayout.setVisibility(View.VISIBLE);
        mGroupScrollLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Touch scrolling cancels pending EPG requests and blocks new EPG and logo fetches, and a
     * fling keeps the block. When the list goes idle, the block is lifted and every row from the
     * first to the last visible position is fetched.
     */
    public AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView arg0, int arg1) {

            switch (arg1) {
                case SCROLL_STATE_TOUCH_SCROLL:
                    clearRequest();//马上清掉请求, 防止新的请求启动
                    requestProgLogoLock();
                    requestEpgLock();
                    break;
                case SCROLL_STATE_FLING:
                    requestProgLogoLock();
                    requestEpgLock();
                    break;
                case SCROLL_STATE_IDLE:
                    requestProgLogoUnlock();
                    requestEpgUnlock();
                    ProgramListAdapter adapter = (ProgramListAdapter) arg0.getAdapter();
                    int start = arg0.getFirstVisiblePosition();
                    int end = arg0.getLastVisiblePosition();
                    // Positions are group indexes, as in getView. An empty list reports a last
                    // position below the first, so the loop does not run.
                    for (int i = start; i <= end; i++) {
                        doRequestPFEpgForProg(adapter.group.get(i));
                        doReqeustProgramLogo(adapter.group.get(i));
                    }
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
        }
    };
    /**
     * Opens the player for the tapped row of the selected group. A connection is required, and on
     * P2P so is a non-relay path. The group and program indexes travel to TvProgramPlayActivity in
     * a bundle under play_param.
     */
    private AdapterView.OnItemClickListener progItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
            if (ConnectionManager.getInstance().isConnected() == false) {
                Toast.makeText(getActivity(), "请先连接盒子", Toast.LENGTH_SHORT).show();
                return;
            }
            if (ConnectionManager.getInstance().isConnectedByP2P()) {
                if (isPlayP2PNotSupported()) {
                    popLivePlayNotSupportedDialog();
                    return;
                }
            }
            int curGroupIndex = selectedProgPagerIndex;
            ProgramGroup group = mProgManager.getPubGroups().get(curGroupIndex);
            setCurrentGroup(curGroupIndex, true);
            // arg2 is the row position, which equals the program's index in the group.
            group.setCurrent(arg2);
            curEpgProg = group.getCurrentProgram();
            int progIndex = group.getCurrentIndex();
            Intent intent = new Intent(getActivity(), TvProgramPlayActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("group_index", curGroupIndex);
            bundle.putInt("prog_index", progIndex);
            bundle.putInt("play_type", TvProgramPlayActivity.PLAY_MODE_BY_INDEX);
            intent.putExtra("play_param", bundle);
            getActivity().startActivity(intent);
        }
    };

    private void clearRequest() {
        // Cancels each pending request, then empties the set so later calls start with none.
        if (allEpgRequest.size() > 0) {
            
            Iterator<SIRequest> it = allEpgRequest.iterator();
            while (it.hasNext()) {
                SIRequest ir = it.next();
                ir.cancelRequest();
            }
            allEpgRequest.clear();
        }
    }

    /**
     * The locks and the request methods are synchronized on the fragment, so a flag set by a
     * scroll event is seen by the next request check.
     */
    private synchronized void requestProgLogoLock() {
        progLogoRequestLock = true;
    }

    private synchronized void requestProgLogoUnlock() {
        progLogoRequestLock = false;
    }

    /**
     * Skipped while locked. Otherwise it asks for the service's logo; when files are reported,
     * only the first is decoded, inside the callback, and posted with its ts id and service id as
     * CMD_REFRESH_PROG_LOGO.
     */
    private synchronized void doReqeustProgramLogo(Program prog) {
        if (progLogoRequestLock == false) {
            mLogoManager.requestProgramLogo(prog.getServiceId(), new NetLogoManager.RequestProgramLogoListener() {

                @Override
                public void onProgramLogoPrepared(ProgramLogo[] progLogo) {
                    if (progLogo != null && progLogo.length > 0) { // 只使用第一个logo
                        Bitmap bitmap = BitmapFactory.decodeFile(mLogoManager
                                .getFullPathForName(progLogo[0].getName()));
                        mHandler.sendMessage(mHandler.obtainMessage(CMD_REFRESH_PROG_LOGO,
                                progLogo[0].getTsId(), progLogo[0].getServiceId(), bitmap));
                    }
                }
            });
        }
    }

    private synchronized void requestEpgLock() {
        epgRequestLock = true;
    }

    private synchronized void requestEpgUnlock() {
        epgRequestLock = false;
    }

    /**
     * Skipped while locked. A cached present or following event is posted at once, and a missing
     * one is fetched with 5000L passed and its first result posted. The two halves are
     * independent, so one can be cached while the other is fetched.
     */
    private synchronized void doRequestPFEpgForProg(Program prog) {
        if (epgRequestLock == false) {
            EpgEvent epg = prog.getPresentEvent();
            if (epg != null) {
                mHandler.sendMessage(mHandler.obtainMessage(CMD_CUREPG_UPDATE, epg));
            } else {
                prog.retrievePresentEvent(new EventListener() {
                    @Override
                    public void postEvent(EpgEvent[] event) {
                        // A null or empty result posts nothing, and the row keeps its blank text.
                        if (event != null && event.length > 0) {
                            mHandler.sendMessage(mHandler.obtainMessage(CMD_CUREPG_UPDATE, event[0]));
                        }
                    }
                }, 5000L);
            }
            epg = prog.getFollowingEvent();
            if (epg != null) {
                mHandler.sendMessage(mHandler.obtainMessage(CMD_NEXTEPG_UPDATE, epg));
            } else {
                prog.retrieveFollowingEvent(new EventListener() {
                    @Override
                    public void postEvent(EpgEvent[] event) {
                        if (event != null && event.length > 0) {
                            mHandler.sendMessage(mHandler.obtainMessage(CMD_NEXTEPG_UPDATE, event[0]));
                        }
                    }
                }, 5000L);

            }
        }
    }

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            playProgramOnStbOnListItemSelected(view);
        }
    };

    private void playProgramOnStbOnListItemSelected(View view) {
        // The old current program is unmarked before setCurrentPubGroup replaces the group it is
        // read from. Then the tapped program becomes current, it is highlighted, and the play
        // command goes to the box with the page index and program.
        ProgramGroup curGroup = mProgManager.getCurrentPubGroup();
        this.markCurProgBackgroudInAllPager(curGroup.getCurrentProgram(), false);
        ProgramGroup group = mProgManager.getPubGroups().get(selectedProgPagerIndex);
        mProgManager.setCurrentPubGroup(group);
        final ProgItemViewHolder holder = (ProgItemViewHolder) view.getTag();
        // Without a holder, the group's existing current program is played.
        if (holder != null) {
            group.setCurrent(holder.prog);
        }
        this.markCurProgBackgroudInAllPager(group.getCurrentProgram(), true);
        LiveCommandHandler.getInstance().playProgOnStb(selectedProgPagerIndex, group.getCurrentProgram());
    }

    private boolean isPlayP2PNotSupported() {
        // True when a P2P connection runs through a relay, judged by the box's natType first and
        // then the session's. False for a direct P2P path and for every non-P2P connection.
        boolean playNotSupport = true;
        boolean isp2p = ConnectionManager.getInstance().isConnectedByP2P();
        if (isp2p) {
            BoxInfo info = ConnectionManager.getInstance().getTarget();
            if (info.natType == IceNegoHelper.P2P_TYPE_RELAY) {
                return playNotSupport;
            } else {
                SessionInfo sess = ProtocolHub.getInstance().getSessionInfo();
                if (sess.getNatType() == IceNegoHelper.P2P_TYPE_RELAY) {
                    return playNotSupport;
                }
            }
        }
        return false;

    }

    private void popLivePlayNotSupportedDialog() {
        // Closes any dialog DialogUtil is showing before the notice. The OK button closes it
        // again, and taps outside do not.
        DialogUtil.dissMissDialog();
        DialogUtil.popOkDialog(getActivity(), "当前网络不支持远程模式看直播,请切换手机或盒子网络再试", "抱歉", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtil.dissMissDialog();
            }
        }).setCanceledOnTouchOutside(false);

    }

    private OrientationEventListener mOrientationListener;
    /**
     * Orientation state for the sensor listener. Every branch that acts leaves exactly one of the
     * four flags set; mClick marks a pending button press, and mClickLand records whether it asked
     * for landscape.
     */
    private boolean mIsLand = false, mIsPortrait = false, mIsReversePortrait = false, mIsReverseLand = false;
    private boolean mClick = false, mClickLand = false;

    private final void startListener() {
        // Angle ranges: 0–45 and 315 up are portrait, 46–134 reverse landscape, 135–225 reverse
        // portrait, 226–314 landscape. ORIENTATION_UNKNOWN (-1) falls in no range and is ignored.
        // After a button press, the first reading in the requested range clears mClick without a
        // new request, so the sensor does not undo the press; reverse orientations apply only with
        // no press pending.
        mOrientationListener = new OrientationEventListener(getActivity()) {

            @Override
            public void onOrientationChanged(int rotation) {
                if (((rotation >= 0) && (rotation <= 45)) || (rotation >= 315)) {// <Portrait，竖屏可重置为横屏
                    // A pending press that asked for portrait is acknowledged here; otherwise
                    // portrait is requested unless it is already set.
                    if (mClick && !mClickLand) {
                        mClick = false;
                        mIsLand = false;
                        mIsPortrait = true;
                        mIsReversePortrait = false;
                        mIsReverseLand = false;
                    } else if (!mIsPortrait) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mIsLand = false;
                        mIsReversePortrait = false;
                        mIsReverseLand = false;
                        mIsPortrait = true;
                        mClickLand = false;
                    }
                } else if (((rotation >= 135) && (rotation <= 225))) {// <ReversePortrait 反向竖屏不可重置为横屏或反向横屏
                    if (!mClick && !mIsReversePortrait) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        mIsLand = false;
                        mIsReversePortrait = true;
                        mIsReverseLand = false;
                        mIsPortrait = false;
                        mClickLand = false;
                    }
                } else if (rotation > 225 && rotation < 315) {// <横屏 可重置竖屏
                    // A pending press that asked for landscape is acknowledged; otherwise
                    // landscape is requested unless it is already set.
                    if (mClick && mClickLand) {
                        mClick = false;
                        mIsLand = true;
                        mIsPortrait = false;
                        mIsReversePortrait = false;
                        mIsReverseLand = false;
                    } else if (!mIsLand) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        mIsLand = true;
                        mIsReversePortrait = false;
                        mIsReverseLand = false;
                        mIsPortrait = false;
                        // mClickLand true makes the next button press switch to portrait.
                        mClickLand = true;
                    }
                }//<反向横屏不可重置 竖屏、横屏
                else if (rotation > 45 && rotation < 135) {
                    if (!mClick && !mIsReverseLand) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        mIsLand = false;
                        mIsReversePortrait = false;
                        mIsReverseLand = true;
                        mIsPortrait = false;
                        mClickLand = true;
                    }
                }
            }
        };
        //<-点击切换横竖屏按钮，必须可以操作成功
        mScreenOrientationButton.setOnClickListener(new View.OnClickListener() {
            // Alternates landscape and portrait by mClickLand alone, whatever the sensor state,
            // and marks the press as pending for the sensor listener.
            @Override
            public void onClick(View v) {
                mClick = true;
                if (!mClickLand) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mClickLand = true;
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mClickLand = false;
                }
            }
        });
    }

    private boolean isScreenOrientationPortrait() {
        // Reads the configuration in force, so it reflects the orientation actually applied rather
        // than the flags above.
        return mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Empty; this class loads its lists through refreshPrograms, onResume and the builder
     * callbacks.
     */
    @Override
    protected void lazyLoad() {

    }
}
