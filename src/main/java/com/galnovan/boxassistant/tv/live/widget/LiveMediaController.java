/*
 * Drives the live-TV overlay that sits over a video view: a sliding top menu of program groups
 * plus recorded and ordered entries, a channel list for the focused group, an EPG pane and an edit
 * pane. Picking a channel sends a request through LiveCommandHandler.startLive. The box answers
 * later through OnProtocolCome, which parses the JSON and posts messages to mUIHandler, so
 * playback, notices and toasts run on the handler's thread. mCurrentTsId and mCurrentServiceId
 * hold the channel last requested, and where the code compares ids, replies for other channels are
 * dropped. onActive must run first, because mUIHandler ignores every message while isActive is
 * false.
 */
package com.galnovan.boxassistant.tv.live.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.tv.live.LiveCmdParser;
import com.galnovan.boxassistant.tv.live.LiveCommandHandler;
import com.galnovan.boxassistant.tv.live.LiveProtocolHandler;
import com.galnovan.boxassistant.tv.live.ProgramManager;
import com.galnovan.boxassistant.tv.live.RuntimingConfig;
import com.galnovan.boxassistant.tv.live.adapter.ChannelAdapter;
import com.galnovan.boxassistant.tv.live.adapter.GroupAdapter;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.bean.ProgramGroup;
import com.galnovan.boxassistant.tv.live.build.ProgramsBuilder;
import com.galnovan.boxassistant.tv.record.RecordController;
import com.galnovan.boxassistant.healthy.scale.utils.DialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the MediaController superclass for show(int), hide() and the mMediaPlayerControl
 * field. Implements LiveCmdParser so that LiveProtocolHandler can pass it the commands registered
 * in onActive.
 */
public class LiveMediaController extends MediaController implements LiveCmdParser {

    private static String TAG = "LiveMainLayout";

    /**
     * Outer slide layout taken from the inflated live_main view. The top menu list is its drawer.
     * Its content is the channel slide layout, or the edition layout while editing.
     */
    private SlideLayout mRootSlideLayout;

    /**
     * Visible only while the EPG pane is open, where it works as the pane's close button through
     * mOnClickListener.
     */
    private ImageView mTopMenuShrinkView;

    /**
     * Holds the channel list as its drawer and the EPG layout as its content. It is added to the
     * root layout at mSecondListWidth.
     */
    private SlideLayout mChannelSlideLayout;

    private ListViewCompat mChannelListView;

    /**
     * Shared pane: show(0) displays the program guide, show(1) the recorded list and show(2) the
     * ordered list, as called by showEpgList, showRecordedList and showOrderedList.
     */
    private EpgLayout mEpgLayout;

    private ListView mTopMenuListView;

    /**
     * Values shared by mCurrentState and mCurrentMode. mCurrentMode names the pane the user is in.
     * mCurrentState may also hold MODE_ON_TOUCH or MODE_ON_SLIDE while a list scrolls or a row is
     * slid open, and goes back to mCurrentMode when that ends.
     */
    public static final int MODE_GROUP = 0x01;
    public static final int MODE_EDITION = 0x02;
    public static final int MODE_EPG = 0x03;
    public static final int MODE_RECORDED = 0x04;
    public static final int MODE_ORDERED = 0x05;
    public static final int MODE_ON_TOUCH = 0x06;
    public static final int MODE_ON_SLIDE = 0x07;
    public static final int MODE_IDLE = 0x00;

    /**
     * Top menu positions of the two entries appended after the groups. initData sets RECORDED_TAG
     * to the group count and ORDERED_TAG one past it, so with 4 groups, positions 4 and 5 open the
     * recorded and ordered lists.
     */
    private int RECORDED_TAG = 0x00;
    private int ORDERED_TAG = 0x01; // initData中随组数更新

    private ChannelAdapter mChannelAdapter;
    
    private GroupAdapter mTopMenuAdapter;

    /**
     * hideMain puts this back to MODE_IDLE every time the controller closes.
     */
    private int mCurrentState = MODE_IDLE;

    private int mCurrentMode = MODE_GROUP;

    /**
     * Pixel widths of the top menu and the channel list, read from dimension resources. Every
     * later layout size (default, EPG, recorded, ordered) is a sum or multiple of these two.
     */
    private int mFirstListWidth;
    private int mSecondListWidth;

    /**
     * Gates both the UI handler and the protocol registrations. Only onActive and onInactive
     * change it.
     */
    private boolean isActive = false;
    private Activity activity = null;

    /**
     * Row maps for the GroupAdapter: one TITLE/IMG map per group, then the two record entries. The
     * adapter is built on this same list object, so refreshes clear and refill it in place.
     */
    private ArrayList<HashMap<String, Object>> mTopMenuMapList = new ArrayList<HashMap<String, Object>>();

    /**
     * One map per program of the focused group. Its positions match the channel list positions,
     * which is how row clicks, the EPG button and startLiveStream find ts and service ids.
     */
    private ArrayList<HashMap<String, Object>> mChannelMapList = new ArrayList<HashMap<String, Object>>();

    /**
     * Snapshot of ProgramManager's public groups taken in initData. An index into this list equals
     * a top menu position.
     */
    private ArrayList<ProgramGroup> mProgGroups = new ArrayList<ProgramGroup>();

    /**
     * Position of the playing channel within its group, used for highlighting and by
     * replayCurProg.
     */
    private int mCurChannelIndex = 0x00;

    /**
     * Row index of the last EPG detail button pressed. It is kept when the pressed view is not a
     * ChannelButton.
     */
    private int current_view_channel_Index = 0;

    /**
     * Top menu position whose channels are currently listed.
     */
    private int mTopMenuFocusIndex = 0x00;

    // 当前播放的tsId与serviceId
    private int mCurrentTsId = 0, mCurrentServiceId = 0;

    /**
     * Set from outside. It decides whether a play error appears in the listener's notice box
     * (true) or as a toast (false), and it gates the replay after a dtv_is_exit notification.
     */
    private boolean isPlayWindowVisible = false;

    private EditionLayout mEditionLayout;

    private EditionController mEditController;

    private Context mContext;

    /**
     * Code rate to restore when leaving the 3D group. Starts at -1. setCodeRateBefore3D and
     * fixCodeRate both store 3 instead of 0.
     */
    private int codeRateBefore3D = -1;

    /**
     * Message codes for mUIHandler. OnProtocolCome only posts these, and the handler does the view
     * work on the thread it was created on.
     */
    private static final int MSG_FRESH_MENU_LIST = 0x01;
    private static final int MSG_FRESH_LISTS = 0x02;

    private static final int MSG_PLAY_URL = 0x04;
    private static final int MSG_PLAY_ERROR = 0x05;
    private static final int MSG_HIDE_LAYOUT = 0x06;
    private static final int MSG_NODTV_INFO = 0x07;
    private static final int MSG_STB_EXIT = 0x09;
    
    private static final int MSG_SHOW_PLAY_ERROR_NOTICE_BOX = 0x0a;
    private static final int MSG_TRY_REPLAY_CUR_URI = 0x0b;
    private static final int MSG_TRY_REPLAY_CUR_PROG = 0x0c;
    private static final int MSG_SHOW_TOAST_TIP = 0x0d;
    private static final int MSG_SHOW_NOTICE_BOX = 0x0e;
    private static final int MSG_P2P_DATA_CHANNEL_RECOVERED = 0x0f;

    /**
     * Keys of the channel row maps in mChannelMapList. TITLE and IMG key the top menu maps
     * instead.
     */
    private final String LOGIC_NUM = "channel_logic_num";
    private final String CHANNEL_NAME = "channel_name";
    private final String CHANNEL_EPG = "channel_epg";
    private final String TS_ID = "ts_id";
    private final String SERVICE_ID = "service_id";
    private final String TITLE = "title";
    private final String IMG = "img";

    /**
     * Last URI given to the player, kept so replayCurUri can set it again. onInactive clears it.
     */
    private Uri mCurrentPlayUri = null;
    
    /**
     * Optional hook set by registerLiveMediaControllerListener. Every call into it is guarded by a
     * null check and isEnable.
     */
    private LiveMediaControllerListener mMediaControllerListener;    

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that builds the controller. Messages that arrive while inactive are dropped, so anything
     * sent before onActive or after onInactive has no effect.
     */
    private Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isActive) {
                return;
            }

            switch (msg.what) {

                // obj carries the tip text, shown as a long toast.
                case MSG_SHOW_TOAST_TIP: {
                    String toastTip = (String) msg.obj;
                    Toast mToast = Toast.makeText(mContext, toastTip, Toast.LENGTH_LONG);
                    mToast.show();
                } break;

                // Rebuilds the top menu from fresh ProgramManager data. initData resets focus and
                // ids from the current public group and moves the record tags. The group rows are
                // listed again, and the two record rows are appended so their positions match the
                // new RECORDED_TAG and ORDERED_TAG. An open EPG pane is closed before the lists
                // change.
                case MSG_FRESH_MENU_LIST: {
                    // top菜单更新时应该重新刷新频道列表
                    mTopMenuMapList.clear();
                    initData();
                    for (ProgramGroup group : mProgGroups) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put(TITLE, group.getName());
                        map.put(IMG, 0);
                        mTopMenuMapList.add(map);
                    }
                    addRecordMenuItems();

                    if (mCurrentState == MODE_EPG) {
                        hideEpgList();

                    }

                    // Focus the playing group, refill its channels and scroll to the playing
                    // channel, all from the values initData just set.
                    mTopMenuAdapter.setCurrentGroupItemFocus(mTopMenuFocusIndex);
                    updateChannelListView(mTopMenuFocusIndex);
                    mChannelListView.setSelection(mCurChannelIndex);

                } break;
                case MSG_FRESH_LISTS: {
                    // Only redraws both lists from their current data; no maps are rebuilt.
                    mTopMenuAdapter.notifyDataSetChanged();
                    mChannelAdapter.notifyDataSetChanged();
                } break;

                // arg1 and arg2 carry the ts and service ids from the reply; obj carries the URL
                // string.
                case MSG_PLAY_URL: {
                    int tsId = msg.arg1;
                    int serviceId = msg.arg2;
                    BoxInfo boxInfo = ConnectionManager.getInstance().getTarget();
                    // 新协议版本下只播放与当前节目一致的地址
                    boolean needCheckId = boxInfo != null && boxInfo.protocolVersion >= 2000001L;
                    // When the target box reports protocol version 2000001 or higher, a URL plays
                    // only if its ids still match the channel last requested, so a late reply for
                    // a channel the user has left is ignored. With an older box, or no target, any
                    // URL plays.
                    if (needCheckId == false || (tsId == mCurrentTsId && serviceId == mCurrentServiceId)) {
                        Uri uri = Uri.parse((String) msg.obj);

                        // The running stream is stopped before the new URI is set, and the
                        // listener sees the URI before the player gets it.
                        if (mMediaPlayerControl != null) {
                            if (mMediaPlayerControl.isPlaying()) {
                                mMediaPlayerControl.stop();
                            }
                            if (uri != null) {
                                if (mMediaControllerListener != null && mMediaControllerListener.isEnable()) {
                                    mMediaControllerListener.prepareSetPlayUri(uri);
                                }
                                
                                mMediaPlayerControl.setUri(uri);
                                // Remembered for replayCurUri after a descrambling recovery.
                                mCurrentPlayUri = uri;
                            }

                        }
                    }
                }
                    break;

                // Only makes the controller visible again.
                case MSG_PLAY_ERROR: {
                    // 此处无法区分用户切台的错误和其它
                    setVisibility(View.VISIBLE);
                } break;

                // Queued by the builder listener when a build finishes with no groups.
                case MSG_NODTV_INFO:
                    showErrorDialog();
                    break;
                    
                // Shown only if the failed reply's ids match the channel last requested, so errors
                // for a channel the user has left stay silent.
                case MSG_SHOW_PLAY_ERROR_NOTICE_BOX:
                {
                    int tsId = msg.arg1;
                    int serviceId = msg.arg2;
                    if (tsId == mCurrentTsId && serviceId == mCurrentServiceId) {
                        String notice = (String) msg.obj;
                        showNoticeBox(notice);
                    }
                    
                } break;

                case MSG_SHOW_NOTICE_BOX:
                {
                    String notice = (String) msg.obj;
                    showNoticeBox(notice);
                    
                } break;
                    
                // Clears the notice only when the recovered stream is the current channel.
                case MSG_P2P_DATA_CHANNEL_RECOVERED:
                {
                    int tsId = msg.arg1;
                    int serviceId = msg.arg2;
                    if (tsId == mCurrentTsId && serviceId == mCurrentServiceId) {
                        hideNoticeBox();
                    }

                } break;
                    
                // Sent by OnProtocolCome just before a toast and a replay request, so any old
                // occupancy notice goes away first.
                case MSG_STB_EXIT:
                {
                    hideNoticeBox();
                    
                } break;

                case MSG_TRY_REPLAY_CUR_PROG: {
                    replayCurProg();
                    
                } break;
                    
                case MSG_TRY_REPLAY_CUR_URI: {
                    replayCurUri();
                    
                } break;
                    
                default:
                    break;
            }
        }
    };

    /**
     * inflate with this view as root attaches the layout to the controller and returns the
     * controller itself. initMainView then finds the slide layout and shrink view inside it.
     */
    @Override
    protected View makeControllerView() {
        return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.live_main, this);
    }
    
    /**
     * Type 1 asks the listener to clear its notice and type 0 to show one. Without an enabled
     * listener, no notice is shown.
     */
    private void hideNoticeBox() {
        if (mMediaControllerListener != null && mMediaControllerListener.isEnable()) {
            // 1: 清除提示
            mMediaControllerListener.noticeOccurred(1, null);
        }
    }
    
    private void showNoticeBox(String message) {
        if (mMediaControllerListener != null && mMediaControllerListener.isEnable()) {
            // 0: 显示提示
            mMediaControllerListener.noticeOccurred(0, message);
        }
    }
    
    /**
     * Same as the String overload, but takes a string resource id.
     */
    private void showNoticeBox(int msgResId) {
        if (mMediaControllerListener != null && mMediaControllerListener.isEnable()) {
            mMediaControllerListener.noticeOccurred(0, mContext.getString(msgResId));
        }
    }

    /**
     * Resets top menu focus, channel index and the current ts and service ids to 0, then fills
     * them from ProgramManager's current public group and its current program when those exist. It
     * also retakes the group snapshot and moves both record tags past it. Does nothing at all
     * while isInEditMode is true.
     */
    private void initData() {
        if (!isInEditMode()) {
            ProgramGroup group = ProgramManager.getInstance().getCurrentPubGroup();
            mTopMenuFocusIndex = 0x00;
            mCurChannelIndex = 0;
            mCurrentServiceId = 0x00;
            mCurrentTsId = 0x00;
            if (group != null) {
                mTopMenuFocusIndex = ProgramManager.getInstance().getCurrentPubGroupIndex();
                mCurChannelIndex = group.getCurrentIndex();
                Program prog = group.getCurrentProgram();
                if (prog != null) {
                    mCurrentServiceId = prog.getServiceId();
                    mCurrentTsId = prog.getTsId();
                }
            }

            mProgGroups.clear();
            mProgGroups.addAll(ProgramManager.getInstance().getPubGroups());

            // For example, with 3 groups, positions 0 to 2 are groups, 3 is recorded and 4 is
            // ordered.
            RECORDED_TAG = mProgGroups.size();
            ORDERED_TAG = RECORDED_TAG + 1;

        }
    }

    /**
     * Builds the channel list in code and adds it as the full-width drawer of a new channel slide
     * layout. This must run before initEpgLayout, which adds content to that slide layout.
     */
    private void initChannelContent(View v) {
        mChannelSlideLayout = new SlideLayout(mContext);

        mChannelListView = new ListViewCompat(mContext);
        
        
        // Top and bottom padding both equal the list_item_margin dimension.
        mChannelListView.setPadding(0, getContext().getResources().getDimensionPixelOffset(R.dimen.list_item_margin), 0,
                getContext().getResources().getDimensionPixelOffset(R.dimen.list_item_margin));


        // The adapter receives this controller's click listener. The row buttons it handles (EPG
        // detail, move and epg views) come from the rows, and whole-row taps go to
        // mOnItemClickListener.
        mChannelAdapter = new ChannelAdapter(getContext(), mChannelListView);
        mChannelAdapter.setItemHighLight(mCurChannelIndex);
        // mOnItemClickListener switches on this id to tell channel taps from top menu taps.
        mChannelListView.setId(R.id.channel_list);
        // 去焦点
        mChannelListView.setFocusable(false);
        // Neither list takes focus in touch or key mode.
        mChannelListView.setFocusableInTouchMode(false);
        mChannelAdapter.setOnClickListener(mOnClickListener);
        mChannelListView.setAdapter(mChannelAdapter);
        mChannelListView.setCacheColorHint(0);
        mChannelListView.setDivider(new ColorDrawable(0));
        mChannelListView.setOnItemClickListener(mOnItemClickListener);
        mChannelListView.setSelector(R.drawable.channel_item_selector);

        mChannelListView.setBackgroundColor(Color.TRANSPARENT);
        mChannelSlideLayout.addDrawer(mChannelListView, FrameLayout.LayoutParams.MATCH_PARENT);

        // 标记滚动操作状态
        mChannelListView.setOnScrollListener(mOnScrollListener);
    }

    /** The entries after the groups: recorded (RECORDED_TAG) and ordered (ORDERED_TAG). */
    private void addRecordMenuItems() {
        // Must follow the group rows, because the click handler compares positions with
        // RECORDED_TAG and ORDERED_TAG, which equal the group count and one more.
        for (String title : new String[] { "已录制", "已预约" }) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(TITLE, title);
            map.put(IMG, 0);
            mTopMenuMapList.add(map);
        }
    }

    /**
     * Builds the top menu list in code and fills mTopMenuMapList from the groups, so initData must
     * have run first, as initMainView ensures.
     */
    private void initTopMenuList() {
        mTopMenuListView = new ListView(getContext());
        mTopMenuListView.setId(R.id.top_menu_list);
        mTopMenuListView.setSelector(R.drawable.list_focus_bind);
        mTopMenuListView.setFocusable(false);
        mTopMenuListView.setFocusableInTouchMode(false);

        for (ProgramGroup group : mProgGroups) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(TITLE, group.getName());
            map.put(IMG, 0);
            mTopMenuMapList.add(map);
        }
        addRecordMenuItems();

        // GroupAdapter binds TITLE to top_menu_text and IMG to top_menu_tag in each top_menu_item
        // row.
        mTopMenuAdapter = new GroupAdapter(mContext, mTopMenuMapList, R.layout.top_menu_item, new String[] { TITLE,
                IMG }, new int[] { R.id.top_menu_text, R.id.top_menu_tag });

        mTopMenuAdapter.setCurrentGroupItemFocus(mTopMenuFocusIndex);

        mTopMenuListView.setAdapter(mTopMenuAdapter);
        mTopMenuListView.setCacheColorHint(0);
        mTopMenuListView.setDivider(new ColorDrawable(0));

        // Shares the item click listener with the channel list, which tells them apart by view id.
        // The scroll listener treats both lists alike.
        mTopMenuListView.setOnItemClickListener(mOnItemClickListener);

        mTopMenuListView.setOnScrollListener(mOnScrollListener);
    }

    /**
     * Adds the hidden EPG layout as content of the channel slide layout, then adds that whole
     * slide layout to the root at channel list width. It needs mChannelSlideLayout from
     * initChannelContent and mRootSlideLayout from initMainView.
     */
    private void initEpgLayout(View v) {
        mEpgLayout = new EpgLayout(mContext);
        mEpgLayout.setAppMode(RecordController.MODE_NATIVE);
        mChannelSlideLayout.addContent(mEpgLayout, FrameLayout.LayoutParams.MATCH_PARENT);
        mEpgLayout.setVisibility(GONE);
        mRootSlideLayout.addContent(mChannelSlideLayout, mSecondListWidth);
    }

    /**
     * Finds the edit controller in the inflated layout and routes its completion to
     * hideEditionLayout. The edition layout gets full-size params but is not attached;
     * showEditionLayout swaps it into the root.
     */
    private void initEditionLayout() {
        mEditController = (EditionController) findViewById(R.id.edit_controller);
        mEditController.setOnCompletionListener(mOnCompletionListener);

        mEditionLayout = new EditionLayout(mContext);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mEditionLayout.setLayoutParams(params);

    }

    /**
     * Each constructor stores the context and builds the full view tree at once, so the listeners'
     * fields exist before the first show.
     */
    public LiveMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initMainView(makeControllerView());
    }

    public LiveMediaController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initMainView(makeControllerView());
    }

    public LiveMediaController(Context c) {
        super(c);
        mContext = c;
        initMainView(makeControllerView());
    }

    /**
     * Left empty; initMainView does the setup instead.
     */
    @Override
    void initControllerView(View v) {
    }

    @Override
    void setFileName(String name) {
        // no mp models support on the controller
    }

    /**
     * Order matters. initData fills the groups and tags, and the widths are read before
     * initEpgLayout uses mSecondListWidth. The channel slide layout must exist before the EPG
     * layout joins it, and the top menu becomes the root's drawer last.
     */
    void initMainView(View v) {
        initData();

        mFirstListWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.top_menu_list_width);
        mSecondListWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.channel_list_width);

        mRootSlideLayout = (SlideLayout) v.findViewById(R.id.slide_layout_root);
        mTopMenuShrinkView = (ImageView) v.findViewById(R.id.top_menu_shrink_view);
        mTopMenuShrinkView.setOnClickListener(mOnClickListener);

        initTopMenuList();
        initChannelContent(v);
        initEpgLayout(v);
        initEditionLayout();

        mRootSlideLayout.addDrawer(mTopMenuListView, mFirstListWidth);
    }

    /**
     * Every touch while shown calls show(8000) again before normal dispatch continues.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isShown()) {
            show(8000);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Consumes touches that reach the controller itself rather than a child. Releasing the touch
     * hides it and returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hide();
            result = false;
        }
        return result;
    }

    @Override
    public void setOnMediaPlayerControll(MediaPlayerControl ctrl) {
        mMediaPlayerControl = ctrl;
    }

    /**
     * Only when the listed group is the playing group: highlights the playing channel and scrolls
     * to it. setSelection is posted to the list, so it runs later rather than during the current
     * call.
     */
    private void resetCurrentTopMenuItemChannelFocus() {
        // 仅焦点的顶层菜单项为播放组时更新数据为播放数据
        if (mTopMenuFocusIndex == ProgramManager.getInstance().getCurrentPubGroupIndex()) {
            mChannelAdapter.setItemHighLight(mCurChannelIndex);
            // Reads mCurChannelIndex when the runnable runs, not when it is posted.
            mChannelListView.post(new Runnable() {

                @Override
                public void run() {
                    mChannelListView.setSelection(mCurChannelIndex);
                }
            });
        }
    }

    /**
     * Always sets state to MODE_GROUP. Positions at or past the group count (the record entries)
     * do nothing more. For a group, any slid-open row is closed, and the channel list is refilled
     * only if focus actually changes, so reselecting the same group keeps its scroll position.
     */
    private void setTopMenuItemFocus(int index) {
        // 此处应该不受editmode限制
        mCurrentState = MODE_GROUP;

        if (index < mProgGroups.size()) {
            if (mLastSlideViewWithStatusOn != null) {
                mLastSlideViewWithStatusOn.close();
            }

            if (mTopMenuFocusIndex != index) {
                mTopMenuFocusIndex = index;
                updateChannelListView(mTopMenuFocusIndex);
            }
        }
    }

    /**
     * Rebuilds mChannelMapList from the group at the given position. Rows are numbered from 1, so
     * the first program gets LOGIC_NUM "1", and the EPG text starts empty. In edit mode the new
     * rows go to the edition layout; otherwise the adapter gets the programs and the playing
     * program's index among them.
     */
    private void updateChannelListView(int topMenuItemIndex) {
        if (mTopMenuFocusIndex < mProgGroups.size() && mTopMenuFocusIndex >= 0) {
            ProgramGroup focusGroup = mProgGroups.get(topMenuItemIndex);
            List<Program> channelList = focusGroup.getPrograms();
            mChannelMapList.clear();
            int i = 0;
            for (Program channel : channelList) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(LOGIC_NUM, "" + (i + 1));
                map.put(CHANNEL_NAME, channel.getName());
                map.put(CHANNEL_EPG, "");
                map.put(TS_ID, channel.getTsId());
                map.put(SERVICE_ID, channel.getServiceId());
                mChannelMapList.add(map);
                i++;
            }

            if (mCurrentMode == MODE_EDITION) {
                mEditionLayout.changeData(mChannelMapList, mTopMenuFocusIndex);
            } else {

                // 高亮当前播放节目在焦点组中的位置
                ProgramGroup curGroup = ProgramManager.getInstance().getCurrentPubGroup();
                Program curProg = curGroup.getCurrentProgram();
                // List.indexOf gives -1 when the playing program belongs to another group, so no
                // row is marked as playing.
                int progIndexInFocusGroup = channelList.indexOf(curProg);
                mChannelAdapter.setAdapterData(progIndexInFocusGroup, channelList);
                mCurrentMode = MODE_GROUP;
            }

        }
    }

    /**
     * On the first show, clears leftover animations, slides in with push_left_in, hides the shrink
     * view unless the EPG pane is open, and restores the playing channel's highlight. The
     * superclass show runs every time.
     */
    @Override
    public void show() {

        if (!isShown()) {

            clearAnimation();
            mEditionLayout.clearAnimation();
            mChannelSlideLayout.clearAnimation();

            Animation animLeftIn = AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
            startAnimation(animLeftIn);

            setVisibility(LiveMediaController.VISIBLE);

            if (mTopMenuShrinkView.isShown() && mCurrentState != MODE_EPG) {
                mTopMenuShrinkView.setVisibility(GONE);
            }
            
            resetCurrentTopMenuItemChannelFocus();

        }

        super.show();
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public int getCurrentMode() {
        return mCurrentMode;
    }

    /**
     * Works as a back step. In edit mode it hides the edit controller; in EPG mode it closes the
     * EPG pane; both cases then call super.show(8000) so the controller stays up. Any other state
     * hides the whole controller through hideMain.
     */
    @Override
    public void hide() {

        if (mCurrentState == MODE_EDITION) {
            mEditController.hide();
        } else if (mCurrentState != MODE_EPG) {

            hideMain();
            return;

        } else {

            hideEpgList();
        }

        super.show(8000);
    }

    // 仅供hide调用
    private void hideMain() {

        // Resets state and mode so the next show starts at the group list, then slides out and
        // becomes INVISIBLE. The superclass hide runs even when the controller was not shown.
        if (isShown()) {
            // 退出时状态初始化
            mCurrentState = MODE_IDLE;
            mCurrentMode = MODE_GROUP;

            clearAnimation();
            Animation animLeftOut = AnimationUtils.loadAnimation(mContext, R.anim.smooth_left_out);
            startAnimation(animLeftOut);
            setVisibility(LiveMediaController.INVISIBLE);
        }

        super.hide();

    }

    /**
     * Handles taps on both lists, told apart by the parent's id.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.top_menu_list:
                    // Tapping the group already listed does nothing. A group position switches the
                    // listed group. The two positions after the groups open the recorded or
                    // ordered list, but while editing they show an on_edition_now toast instead.
                    if (position != mTopMenuFocusIndex) {
                        if (position < mProgGroups.size()) {
                            if (mCurrentState == MODE_EPG) {
                                hideEpgList();
                            }
                            mCurrentMode = MODE_GROUP;
                            mCurrentState = MODE_GROUP;
                            // Runs on every group switch. Entering the 3D group saves and zeroes
                            // the code rate; switching to any other group writes the saved rate
                            // back.
                            fixCodeRate(position);
                            setTopMenuItemFocus(position);
                        } else if (position == RECORDED_TAG) {
                            if (mCurrentMode == MODE_EDITION) {
                                String showTip = mContext.getResources().getString(R.string.on_edition_now);
                                mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_SHOW_TOAST_TIP, showTip));
                            } else {
                                // 菜单还原为默认长
                                setMainLayout();
                                showRecordedList();
                            }
                        } else if (position == ORDERED_TAG) {
                            if (mCurrentMode == MODE_EDITION) {
                                String showTip = mContext.getResources().getString(R.string.on_edition_now);
                                mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_SHOW_TOAST_TIP, showTip));
                            } else {
                                // 菜单还原为默认长
                                setMainLayout();
                                showOrderedList();
                            }
                        }
                    }
                    break;

                case R.id.channel_list:
                    // Rows are SlideView instances. A tap that ended a slide gesture
                    // (ismIsMoveClick) is ignored.
                    SlideView slideView = (SlideView) view;
                    if (slideView != null && !slideView.ismIsMoveClick()) {
                        // 仅在所有滑动项都已收回时响应点击
                        if (slideView.close() && slideView.getScrollX() == 0
                                && (mLastSlideViewWithStatusOn == null || mLastSlideViewWithStatusOn.getScrollX() == 0)) {

                            // Playing a channel: the focused group becomes the current public
                            // group with the tapped position as current, the player stops, and the
                            // 3D flag is set from the group name (3D, case ignored) before the
                            // stream is requested.
                            ProgramGroup focusGroup = mProgGroups.get(mTopMenuFocusIndex);
                            focusGroup.setCurrent(position);

                            ProgramManager.getInstance().setCurrentPubGroup(focusGroup);
                            mMediaPlayerControl.stop();

                            // 特殊处理3D编码
                            if (focusGroup.getName().equalsIgnoreCase("3D")) {
                                ((LiveVideoView) mMediaPlayerControl).set3DMode(true);
                            } else {
                                ((LiveVideoView) mMediaPlayerControl).set3DMode(false);
                            }

                            // startLiveStream reads ids from mChannelMapList at this position.
                            // That list was built from focusGroup, so the two must stay in step.
                            startLiveStream(position);

                            mTopMenuAdapter.setCurrentGroupItemFocus(mTopMenuFocusIndex);
                            mChannelAdapter.setItemHighLight(position);

                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Outside the EPG and edit panes, sets mCurrentState to MODE_ON_TOUCH while either list is
     * dragged or flung, and back to mCurrentMode when scrolling stops.
     */
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            ALog.i("scrollState = " + scrollState + "mCurrentState" + mCurrentState);

            if (mCurrentState != MODE_EPG && mCurrentState != MODE_EDITION) {

                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        mCurrentState = mCurrentMode;
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mCurrentState = MODE_ON_TOUCH;
                        break;
                    default:
                        break;

                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Handles the shrink view plus the buttons inside channel rows, matched by view id.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.top_menu_shrink_view:

                    // The shrink view acts as the EPG close button.
                    hideEpgList();
                    break;

                // EPG button in a row. The row index comes from the ChannelButton, or stays at the
                // last stored index for another view type. mEpgLayout.hide() runs first: if it
                // returns false, showSingleDayEPG runs; otherwise showEpgList opens the guide for
                // that row. Either way the row gets the EPG highlight style.
                case R.id.btn_epg_detail:
                    ALog.i("btn_epg_detail" + mCurrentState + "mEpgLayout");
                    if (v instanceof ChannelButton)
                        current_view_channel_Index = ((ChannelButton) v).getIndex();
                    if (!mEpgLayout.hide()) {
                        showSingleDayEPG(current_view_channel_Index);
                    } else {

                        showEpgList(current_view_channel_Index);
                    }
                    mChannelAdapter.setItemHighLightWithEpgStyle(current_view_channel_Index);
                    break;

                // 弹出编辑界面
                case R.id.move_view:
                // Both slide-out buttons of a row open the edit pane. The row is highlighted, the
                // slid row is closed, the EPG pane is left, and then the edition layout is shown.
                case R.id.epg_view:
                    mChannelAdapter.setItemHighLight(v);
                    if (mLastSlideViewWithStatusOn != null) {
                        mLastSlideViewWithStatusOn.close();
                    }
                    if (mCurrentState == MODE_EPG) {
                        hideEpgList();
                    }
                    showEditionLayout();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Fired by the edit controller when editing finishes; hideEditionLayout returns to the channel
     * list.
     */
    private EditionController.OnCompletionListener mOnCompletionListener = new EditionController.OnCompletionListener() {

        @Override
        public void onCompletion() {

            hideEditionLayout();
        }
    };

    /**
     * When a different row reports a slide, the previously opened row is shrunk and state returns
     * to mCurrentMode. Status 2 records this row as the open one and sets MODE_ON_SLIDE.
     */
    private SlideView.OnSlideListener mOnSlideListener = new SlideView.OnSlideListener() {

        @Override
        public void onSlide(View view, int status) {
            // 收回之前展开的滑动项
            if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
                mLastSlideViewWithStatusOn.shrink();
                ALog.i("mCurrentState", "" + mCurrentState);
                mCurrentState = mCurrentMode;
            }

            if (status == 2) {
                mLastSlideViewWithStatusOn = (SlideView) view;
                mCurrentState = MODE_ON_SLIDE;
            }
        }
    };

    /**
     * Restores the default group layout. The channel list and its slide layout get
     * mSecondListWidth, and the root gets both widths added; widths of 200 and 300 px give a 500
     * px root.
     */
    private void setMainLayout() {
        mCurrentState = MODE_GROUP;
        mCurrentMode = MODE_GROUP;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mSecondListWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mChannelListView.setLayoutParams(params);
        mChannelSlideLayout.setLayoutParams(params);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(mFirstListWidth + mSecondListWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mRootSlideLayout.setLayoutParams(params2);

    }

    /**
     * Passes the current channel rows and group index to the edition layout, swaps it in as the
     * root's content with a push_right_in animation, links the edit controller and shows it.
     * hideEditionLayout reverses the swap.
     */
    private void showEditionLayout() {
        // 状态切换EDITMODE
        mCurrentState = MODE_EDITION;
        mCurrentMode = MODE_EDITION;
        mEditionLayout.changeData(mChannelMapList, mTopMenuFocusIndex);

        mRootSlideLayout.addContent(mEditionLayout, FrameLayout.LayoutParams.MATCH_PARENT);

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_right_in);
        mEditionLayout.startAnimation(animation);

        mEditionLayout.setEditionController(mEditController);

        mEditController.show();
    }

    /**
     * Leaves edit mode and calls addContent with the channel slide layout again to bring it back,
     * sliding it in with smooth_right_in.
     */
    private void hideEditionLayout() {
        mCurrentState = MODE_GROUP;
        mCurrentMode = MODE_GROUP;

        mRootSlideLayout.addContent(mChannelSlideLayout);
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.smooth_right_in);
        mChannelSlideLayout.startAnimation(animation);
    }

    /**
     * Sets the channel slide layout to twice the channel list width (600 px for a 300 px list),
     * collapses it, and shows the EPG layout in recorded mode 1. showOrderedList does the same
     * with mode 2.
     */
    private void showRecordedList() {
        mCurrentState = MODE_RECORDED;
        mCurrentMode = MODE_RECORDED;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mSecondListWidth + mSecondListWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mChannelSlideLayout.setLayoutParams(params);
        mChannelSlideLayout.shrink();
        mEpgLayout.show(1);
    }

    private void showOrderedList() {
        mCurrentState = MODE_ORDERED;
        mCurrentMode = MODE_ORDERED;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mSecondListWidth + mSecondListWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mChannelSlideLayout.setLayoutParams(params);
        mChannelSlideLayout.shrink();
        mEpgLayout.show(2);
    }

    /**
     * State and mode become MODE_EPG even for an out-of-range row, which otherwise does nothing. A
     * valid row loads that channel's guide by ids and name, closes any slid row and shows the
     * guide. The shrink view appears as a close button, and the root and channel slide layout are
     * set to 2.5 channel widths before the root collapses.
     */
    private void showEpgList(int channelListItemIndex) {

        mCurrentState = MODE_EPG;
        mCurrentMode = MODE_EPG;

        int tmpTsid = 0, tmpServiceid = 0;
        String tmpServiceName = null;
        if (channelListItemIndex >= 0 && channelListItemIndex < mChannelMapList.size()) {
            // updateChannelListView stored these as Integer, so the casts unbox them.
            tmpTsid = (int) mChannelMapList.get(channelListItemIndex).get(TS_ID);
            tmpServiceid = (int) mChannelMapList.get(channelListItemIndex).get(SERVICE_ID);
            tmpServiceName = (String) mChannelMapList.get(channelListItemIndex).get(CHANNEL_NAME);
            if (mEpgLayout != null) {
                mEpgLayout.loadingData(tmpTsid, tmpServiceid, tmpServiceName);
            }

            if (mLastSlideViewWithStatusOn != null) {
                mLastSlideViewWithStatusOn.close();
            }
            if (mEpgLayout != null) {
                mEpgLayout.show(0);
            }


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mSecondListWidth,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            mChannelListView.setLayoutParams(params);
            mTopMenuShrinkView.setVisibility(VISIBLE);

            // 根布局与子区永远一样
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(mSecondListWidth * 5 / 2,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // With a 300 px channel list, 300 * 5 / 2 gives 750 px; integer division drops any
            // half pixel.
            mRootSlideLayout.setLayoutParams(params2);
            mChannelSlideLayout.setLayoutParams(params2);

            mRootSlideLayout.shrink();

        }
    }

    /**
     * Reverses showEpgList: hides the shrink view, drops the EPG highlight, recovers both slide
     * layouts, hides the pane, and restores the default widths and MODE_GROUP through
     * setMainLayout. Also called before group switches and before the edit pane opens.
     */
    private void hideEpgList() {
        if (mTopMenuShrinkView.isShown()) {
            mTopMenuShrinkView.setVisibility(GONE);
        }
        clearViewChannelColor();
        mRootSlideLayout.recovery();
        mChannelSlideLayout.recovery();
        if (mEpgLayout != null) {
            mEpgLayout.hide();
        }
        setMainLayout();
    }

    /**
     * Stores 3 instead of 0 or -1.
     */
    public void setCodeRateBefore3D(int codeRate) {
        codeRateBefore3D = codeRate;
        if (codeRateBefore3D == 0 || codeRateBefore3D == -1) {
            codeRateBefore3D = 3;
        }
    }
    
    /**
     * Entering the 3D group (name compared ignoring case) saves the current rate, storing 3
     * instead of 0, and sets the rate to 0. Any other group writes the saved rate back. For
     * example, rate 2 is saved on entering 3D, the rate is 0 there, and it becomes 2 again on
     * leaving.
     */
    private void fixCodeRate(int groupIndex) {
        ProgramGroup group = mProgGroups.get(groupIndex);
        if (group != null) {
            // 若切换到3D或者从3D切走，则将特殊处理打开或关闭
            if (group.getName().equalsIgnoreCase("3D")) {
                codeRateBefore3D = RuntimingConfig.getCodeRate();
                if (codeRateBefore3D == 0) {
                    codeRateBefore3D = 3;
                }

                RuntimingConfig.setCodeRate(0);

            } else {
                RuntimingConfig.setCodeRate(codeRateBefore3D);
            }
        }

    }
    
    /**
     * An empty list or a negative index returns early. An index past the end wraps with modulo, so
     * 7 in a 5-row list becomes 2. The guide reloads only while the EPG pane is open.
     */
    private void showSingleDayEPG(int channelListItemIndex) {

        int tmpTsid = 0, tmpServiceid = 0;
        String tmpServiceName = null;

        if (mChannelMapList.size() == 0) {
            return;
        }

        if (channelListItemIndex >= mChannelMapList.size()) {
            channelListItemIndex = channelListItemIndex % mChannelMapList.size();
        }

        if (channelListItemIndex < 0) {
            return;
        }

        tmpTsid = (int) mChannelMapList.get(channelListItemIndex).get(TS_ID);
        tmpServiceid = (int) mChannelMapList.get(channelListItemIndex).get(SERVICE_ID);
        tmpServiceName = mChannelMapList.get(channelListItemIndex).get(CHANNEL_NAME).toString();

        if (mCurrentState == MODE_EPG) {
            mEpgLayout.loadingData(tmpTsid, tmpServiceid, tmpServiceName);
        }

    }

    /**
     * Uses the same empty-list check, negative check and modulo wrapping as showSingleDayEPG. The
     * listener is told before startLive sends the request. The guide follows along when open, and
     * the requested ids and position become current so the later play_url reply matches them.
     */
    private void startLiveStream(int channelListItemIndex) {

        int tmpTsid = 0, tmpServiceid = 0;
        String tmpServiceName = null;

        if (mChannelMapList.size() == 0) {
            return;
        }

        if (channelListItemIndex >= mChannelMapList.size()) {
            channelListItemIndex = channelListItemIndex % mChannelMapList.size();
        }

        if (channelListItemIndex < 0) {
            return;
        }

        tmpTsid = (int) mChannelMapList.get(channelListItemIndex).get(TS_ID);
        tmpServiceid = (int) mChannelMapList.get(channelListItemIndex).get(SERVICE_ID);
        tmpServiceName = mChannelMapList.get(channelListItemIndex).get(CHANNEL_NAME).toString();

        // The is1080p flag is true when the channel name contains 高清 or a plus sign.
        boolean is1080p = tmpServiceName.contains("高清") || tmpServiceName.contains("+");
        
        if (mMediaControllerListener != null && mMediaControllerListener.isEnable()) {
            mMediaControllerListener.prepareGetPlayUri(this);
        }

        LiveCommandHandler.getInstance().startLive(mTopMenuFocusIndex, channelListItemIndex, tmpServiceid, tmpTsid, is1080p);

        if (mCurrentState == MODE_EPG) {
            mEpgLayout.loadingData(tmpTsid, tmpServiceid, tmpServiceName);
        }

        mCurrentTsId = tmpTsid;
        mCurrentServiceId = tmpServiceid;

        mCurChannelIndex = channelListItemIndex;

    }

    // 停止播放并通知服务端结束直播
    public void stopLiveStream() {
        mMediaPlayerControl.stop();
        LiveCommandHandler.getInstance().stopLive();
    }

    /**
     * Requests the playing channel again using ProgramManager's current group index and the stored
     * channel position and ids, after letting the listener see the program. is1080p is false here.
     */
    private void replayCurProg() {
        // 获取当前播放节目对象，以及组对象，重新起播
        int mCurGroupIndex = ProgramManager.getInstance().getCurrentPubGroupIndex();
        ProgramGroup group = ProgramManager.getInstance().getCurrentPubGroup();
        Program prog = group.getCurrentProgram();
        
        // 做一道处理，以便第三方根据prog信息了解即将播放的节目并处理
        if (mMediaControllerListener != null && mMediaControllerListener.isEnable()) {
            mMediaControllerListener.replayCurProg(prog);
        }

        LiveCommandHandler.getInstance().startLive(mCurGroupIndex, mCurChannelIndex, mCurrentServiceId, mCurrentTsId, false);
    }

    private void replayCurUri() {
        // 判断当前是否在播放，然后播放当前的uri
        if (mMediaPlayerControl != null) {
            if (mMediaPlayerControl.isPlaying()) {
                mMediaPlayerControl.stop();
            }

            // Nothing is replayed before the first URL arrives or after onInactive has cleared it.
            if (mCurrentPlayUri != null) {
                
                // 做一道处理，以便第三方根据uri信息了解即将播放的节目并处理
                if (mMediaControllerListener != null && mMediaControllerListener.isEnable()) {
                    mMediaControllerListener.replayCurUri(mCurrentPlayUri);
                }
                
                mMediaPlayerControl.setUri(mCurrentPlayUri);
            }
        }
    }

    public void setPlayWindowVisible(boolean isVisible) {
        isPlayWindowVisible = isVisible;
    }

    /**
     * Plays by ids alone: startLive gets -1 for both the group and program position, and the ids
     * become current so the reply is accepted. mCurChannelIndex and the list highlight are not
     * changed. Closes the EPG pane if it is open.
     */
    public void playLiveStreamByService(int tsId, int serviceId, boolean is1080p) {
        // 提供外部组件直接通过serviceId和tsid播放的接口
        mMediaPlayerControl.stop();
        
        if (mMediaControllerListener != null && mMediaControllerListener.isEnable()) {
            mMediaControllerListener.prepareGetPlayUri(this);
        }

        mCurrentTsId = tsId;
        mCurrentServiceId = serviceId;
        LiveCommandHandler.getInstance().startLive(-1, -1, serviceId, tsId, is1080p);
        
        if (mCurrentState == MODE_EPG) {
            hideEpgList();
        }
    }

    /**
     * Stops playback first, then returns without sending a request if either index is out of
     * range, so the player stays stopped. After a request, the stored ids and position are updated
     * for reply matching.
     */
    public void playLiveStream(int groupIndex, int progIndex, boolean is1080p) {
        // 提供外部组件直接通过index播放的接口
        mMediaPlayerControl.stop();
        List<ProgramGroup> groups = ProgramManager.getInstance().getPubGroups();
        if (groupIndex < 0 || groupIndex >= groups.size()) {
            return;
        }
        ProgramGroup group = groups.get(groupIndex);
        if (progIndex < 0 || progIndex >= group.size()) {
            return;
        }
        Program prog = group.get(progIndex);
        int serviceId = prog.getServiceId();
        int tsId = prog.getTsId();

        if (mMediaControllerListener != null && mMediaControllerListener.isEnable()) {
            mMediaControllerListener.prepareGetPlayUri(this);
        }

        LiveCommandHandler.getInstance().startLive(groupIndex, progIndex, serviceId, tsId, is1080p);

        // 更新内部指示项，切台与显示组件自动切焦点
        mCurrentTsId = tsId;
        mCurrentServiceId = serviceId;
        mCurChannelIndex = progIndex;
        
        // Same listed group: the playing row is highlighted again. Another group: the EPG pane is
        // closed and the listed group switches.
        if (groupIndex == mTopMenuFocusIndex) {
            resetCurrentTopMenuItemChannelFocus();
        } else {
            if (mCurrentState == MODE_EPG) {
                hideEpgList();
            }
            setTopMenuItemFocus(groupIndex);
        }
    }

    // 刷新页面数据的对外接口
    public void reloadControllerData() {
        // Posted rather than run directly, so the rebuild happens on the handler's thread and only
        // while active.
        mUIHandler.sendEmptyMessage(MSG_FRESH_MENU_LIST);

    }

    @Override
    protected void disableUnsupportedButtons() {

    }

    /**
     * OK dialog with no_dtv_info text under the warntitle title; its button listener is empty.
     */
    protected void showErrorDialog() {

        DialogUtil.popOkDialog(mContext, mContext.getResources().getString(R.string.no_dtv_info), mContext
                .getResources().getString(R.string.warntitle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Same dialog form as showErrorDialog, but with the caller's text.
     */
    protected void showPlayingDialog(String msg) {
        DialogUtil.popOkDialog(mContext, msg, mContext.getResources().getString(R.string.warntitle),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    public void next() {
        // 下台
    }

    public void pre() {
        // 上台
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected long setProgress() {
        // 暂没有进度提供
        return 0;
    }

    @Override
    protected void updatePausePlay() {
        // 无功能
    }

    /**
     * Returns false for an empty code or 086000000, and true for anything else.
     */
    private boolean isLegalAreaCode(String areaCode) {

        boolean isLegal = true;
        if (areaCode.equals("") || areaCode.equals("086000000")) {
            isLegal = false;
        }

        return isLegal;
    }

    /**
     * Removes the EPG-style highlight that the EPG button sets.
     */
    private void clearViewChannelColor() {
        mChannelAdapter.cancelItemHighLightWithEpgStyle();
    }

    /**
     * Runs once per activation: it registers for the play_url, stop_live_play_result and
     * notification commands, listens for program build results, and queues a menu rebuild.
     */
    @Override
    public void onActive() {
        // 注册用于接收服务端广播信息json信息并识别后处理
        if (!isActive) {
            isActive = true;
            LiveProtocolHandler.getInstance().registerCmdParser("play_url", this);
            LiveProtocolHandler.getInstance().registerCmdParser("stop_live_play_result", this);
            LiveProtocolHandler.getInstance().registerCmdParser("notification", this);
            ProgramsBuilder.getInstance().addBuilderListener(builderListener);

            // isActive is set before this send, because the handler drops messages while inactive.
            mUIHandler.sendEmptyMessage(MSG_FRESH_MENU_LIST);
        }
    }

    /**
     * Resets the position, ids and URI so that after a restart, replies and replays cannot match
     * an old channel. Then it stops live on the box and removes both the parser and the builder
     * listener.
     */
    @Override
    public void onInactive() {
        // 注销广播接收
        if (isActive) {
            isActive = false;
            // 恢复默认值，以便重新启动时正确识别
            mCurChannelIndex = 0;
            mCurrentTsId = 0;
            mCurrentServiceId = 0;
            mCurrentPlayUri = null;
            LiveCommandHandler.getInstance().stopLive();
            LiveProtocolHandler.getInstance().removeCmdParser(this);
            ProgramsBuilder.getInstance().removeBuilderListener(builderListener);
        }
    }

    /** 当收到上一级的build状态改变，在此处执行ui响应 */
    private ProgramsBuilder.ProgsBuilderListener builderListener = new ProgramsBuilder.ProgsBuilderListener() {

        // Status 0 rebuilds the menu. Other statuses are ignored.
        @Override
        public void notifyBuildResult(int status) {
            if (status == 0) {
                // 重刷top菜单
                mUIHandler.sendEmptyMessage(MSG_FRESH_MENU_LIST);

                // 没有节目数据时提示
                if (ProgramManager.getInstance().getPubGroups().size() == 0) {
                    // Any pending no-DTV message is removed first, so repeated builds with no
                    // groups queue only one dialog.
                    mUIHandler.removeMessages(MSG_NODTV_INFO);
                    mUIHandler.sendEmptyMessage(MSG_NODTV_INFO);
                }

            }
        }

    };
    /**
     * Row that was slid open last. Because it is static, every instance of this class shares it.
     * It is closed before group switches and before the EPG and edit panes open, and checked
     * before channel row taps.
     */
    public static SlideView mLastSlideViewWithStatusOn;

    /**
     * Parses the play_url and notification payloads as JSON and turns them into handler messages
     * or posted runnables, touching views only through mUIHandler. errorReason and preNotice carry
     * the last failure reason and notice between calls. JSON errors are printed and the payload is
     * skipped.
     */
    @Override
    public void OnProtocolCome(String command, String data) {

        if (command.equals("play_url")) {
            try {
                JSONObject jObject = new JSONObject(data);
                // result is required, and getString throws a JSONException that is caught below.
                // optInt gives 0 for a missing ts_id or service_id, and reason defaults to empty.
                String success = jObject.getString("result");
                final int tsId = jObject.optInt("ts_id");
                final int serviceId = jObject.optInt("service_id");
                String reason = jObject.optString("reason", "");

                // Tuner-busy case: failed with dtv_is_init or bind_tuner_failed. The reason is
                // stored so a later dtv_is_exit notice can trigger a replay. If reason_belong is
                // given, it is quoted and inserted into the stb_playing format.
                if (success.trim().equals("failed")
                    && (reason.trim().equals("dtv_is_init") || reason.trim().equals("bind_tuner_failed"))) {
                    // 收到占用反馈信息
                    errorReason = reason;
                    String reasonBelong = jObject.optString("reason_belong", "");

                    String descriptor = mContext.getResources().getString(R.string.stb_playing);
                    if (reasonBelong != null && !reasonBelong.trim().equals("")) {
                        reasonBelong = "\"" + reasonBelong + "\"";
                    }

                    // An empty reason_belong is passed to the format as it is.
                    String tip = String.format(descriptor, reasonBelong);
                    if (isPlayWindowVisible) {
                        mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_SHOW_NOTICE_BOX, tip));
                    } else {
                        mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_SHOW_TOAST_TIP, tip));
                    }

                }

                else if (success != null) {
                    // Success replies are told apart by reason: descrambling recovered, resources
                    // ready, p2p recovered, or a plain URL reply.
                    if (success.trim().equals("success")) {

                        // 先前因解扰失败而无法播放时，收到解扰成功后重播
                        if (reason.trim().equals("start_descrambling_success")) {
                            // Replays the stored URI only if the last failure was
                            // start_descrambling_failed. errorReason becomes success first, so a
                            // repeated notice does not replay again.
                            if (errorReason.equals("start_descrambling_failed")) {
                                errorReason = "success";
                                mUIHandler.sendEmptyMessage(MSG_TRY_REPLAY_CUR_URI);
                            }

                        } else
                        // 预留给上层调用的接口
                        if (reason.trim().equals("resource_prepared_for_get_url")) {
                            // The id check runs when the runnable runs, against the ids current at
                            // that moment.
                            mUIHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (tsId == mCurrentTsId && serviceId == mCurrentServiceId
                                            && mMediaControllerListener != null && mMediaControllerListener.isEnable()) {
                                        mMediaControllerListener.resourcePreparedForGetPlayUri();                                        
                                    }
                                }
                            });
                        
                        } else if (reason.trim().equals("p2p_data_channel_recovered")) {
                            // arg1 and arg2 let the handler compare the recovered stream with the
                            // current channel.
                            Message msg = mUIHandler.obtainMessage();
                            msg.arg1 = tsId;
                            msg.arg2 = serviceId;
                            msg.what = MSG_P2P_DATA_CHANNEL_RECOVERED;
                            mUIHandler.sendMessage(msg);
                        
                        } else {

                            // Only when the box supports several rates: builds a map from rate
                            // index to name out of support_code_rates, skipping entries with index
                            // -1 or an empty name, then puts index 0 as 3D, which replaces any
                            // index 0 sent by the box. Entries 1 SD and 2 HD give 0 3D, 1 SD, 2
                            // HD.
                            BoxInfo boxInfo = ConnectionManager.getInstance().getTarget();
                            if (boxInfo != null && boxInfo.isSupportMutiRate) {
                                final int defaultIndex = jObject.optInt("default_code_rate");
                                jObject.optInt("code_rate_count");

                                // getJSONArray throws when support_code_rates is missing, which
                                // also skips the URL handling below.
                                JSONArray codeArray = jObject.getJSONArray("support_code_rates");
                                
                                final SparseArray<String> codeRates = new SparseArray<String>();
                                if (codeArray != null) {
                                    for (int i = 0; i < codeArray.length(); ++i) {
                                        JSONObject codeRateObject = codeArray.getJSONObject(i);
                                        if (codeRateObject != null) {
                                            int index = codeRateObject.optInt("code_rate_index", -1);
                                            String name = codeRateObject.optString("code_rate_name");
                                            if (index == -1 || name == null || name.equals("")) {
                                                continue;
                                            }
                                            codeRates.put(index, name);
                                            
                                        }
                                        
                                    }
                                    
                                    // 添加3D选项
                                    codeRates.put(0, "3D");
                                    
                                }
                                
                                // 通知第三方码率列表已到位
                                mUIHandler.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        // defaultIndex is the box's default_code_rate, or 0 when
                                        // absent.
                                        if (mMediaControllerListener != null && mMediaControllerListener.isEnable()) {
                                            mMediaControllerListener.codeRateListPrepared(codeRates, defaultIndex);
                                        }
                                    }
                                });
                            }

                            // url is required. The play message carries the reply's ids so the
                            // handler can drop a stale one, and errorReason is reset to success.
                            String url = jObject.getString("url");
                            if (url != null) {
                                Message msg = mUIHandler.obtainMessage();
                                msg.obj = url;
                                msg.arg1 = tsId;
                                msg.arg2 = serviceId;
                                msg.what = MSG_PLAY_URL;
                                mUIHandler.sendMessage(msg);
                                errorReason = "success";
                            }
                        }

                    } else if (success.trim().equals("failed")) {
                        
                        // Stores the reason for the descrambling and dtv_is_exit checks, then maps
                        // it to a tip resource; a reason mapped to 0 shows nothing.
                        errorReason = reason;
                        
                        // 播放器显示时用提示框，否则用toast提醒
                        int resourceId = PlayerErrorTranslate.getPlayErrorTipResource(reason);
                        if (resourceId != 0) {
                            String tip = mContext.getResources().getString(resourceId);
                            
                            // With the play window visible, the error goes to the notice box, and
                            // only if the ids still match. Otherwise a toast is shown with no id
                            // check.
                            if (isPlayWindowVisible) {
                                Message msg = mUIHandler.obtainMessage();
                                msg.obj = tip;
                                msg.arg1 = tsId;
                                msg.arg2 = serviceId;
                                msg.what = MSG_SHOW_PLAY_ERROR_NOTICE_BOX;
                                mUIHandler.sendMessage(msg);
                            } else {
                                mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_SHOW_TOAST_TIP, tip));
                            }
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (command.equals("notification")) {
            // 收到电视启动或退出的消息时触发
            // 如果从占用情况下收到退出的消息，则表明状态转换
            try {
                // resolve the data by json parser
                JSONObject json = new JSONObject(data);
                String notice = json.getString("notification");
                // dtv_is_init shows the stb_prepare_play notice and asks the box to stop live.
                if (notice.trim().equals("dtv_is_init")) {
                    String tip = mContext.getResources().getString(R.string.stb_prepare_play);
                    
                    mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_SHOW_NOTICE_BOX, tip));
                    LiveCommandHandler.getInstance().stopLive();
                    
                } else if (notice.trim().equals("dtv_is_exit")
                        && (errorReason.trim().equals("dtv_is_init") || preNotice.trim().equals("dtv_is_init"))
                        && isPlayWindowVisible) {
                    // A replay needs an earlier busy tuner (last failure or previous notice
                    // dtv_is_init) and a visible play window. The handler then clears the notice,
                    // shows the stb_exit toast and requests the current program again, in message
                    // order.
                    String tip = mContext.getResources().getString(R.string.stb_exit);

                    mUIHandler.sendEmptyMessage(MSG_STB_EXIT);
                    mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_SHOW_TOAST_TIP, tip));

                    mUIHandler.sendEmptyMessage(MSG_TRY_REPLAY_CUR_PROG);

                } 

                // Stored after handling, so the dtv_is_exit check above sees the previous notice
                // and not this one.
                preNotice = notice;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both start empty, which matches none of the reasons compared against them.
     */
    private String preNotice = "";
    private String errorReason = "";

    /**
     * Replaces any earlier listener; the controller holds only one.
     */
    public void registerLiveMediaControllerListener(LiveMediaControllerListener mediaControllerListener) {
        mMediaControllerListener = mediaControllerListener;
    }
    
    /**
     * Callback surface for an embedding component. The controller checks isEnable before every
     * call, so disable() silences all callbacks without unregistering.
     */
    public static abstract class LiveMediaControllerListener {
        
        /**
         * Starts enabled, so a newly registered listener receives callbacks at once.
         */
        private boolean isEnable = true;
        
        public void enable() {
            isEnable = true;
        }

        public void disable() {
            isEnable = false;
        }
        
        public boolean isEnable() {
            return isEnable;
        }
        
        /** 获取播放地址时触发，即直播切台的流程触发
         * @param mainController
         */
        public abstract void prepareGetPlayUri(LiveMediaController mainController);
        /** 获取到播放地址时触发，设置给播放器之前调用
         * @param uri
         */
        public abstract void prepareSetPlayUri(Uri uri);
        
        /** 服务端资源准备好获取播放地址时触发
         */
        public abstract void resourcePreparedForGetPlayUri();
        
        /** 提示事件，type为0时显示提示，为1时清除提示
         * @param type 提示类型
         * @param notice 提示内容
         */
        public abstract void noticeOccurred(int type, String notice);

        /** 码率列表更新时调用，多码率支持时有效
         * @param codeRates 编码率的具体描述
         * @param defaultRate 默认码率值
         */
        public abstract void codeRateListPrepared(SparseArray<String> codeRates, int defaultRate);
        
        /** 重播当前节目时触发
         * @param prog 即将播放的节目信息
         */
        public abstract void replayCurProg(Program prog);
        
        /** 
         * 重新设置当前播放地址时调用
         * @param uri 即将播放的地址
         */
        public abstract void replayCurUri(Uri uri);
    }

}
