/*
 * Drives a live-TV screen that plays a channel in a preview window above a paged, per-group
 * channel list, and slides sideways to a paged seven-day programme guide for one channel. Playback
 * starts from the intent's "play_param" bundle on every onResume and again from list taps;
 * LiveMediaController obtains the stream and calls back through ControllerListener, which may
 * first play a video advert with a countdown before the live view starts. Background callbacks for
 * logos, present/following events and schedules post Messages to mHandler, which then touches only
 * the rows currently laid out. One Scroller is shared by two animations, a horizontal pan of the
 * root layout and a vertical slide of the list, each run as a self-reposting handler message.
 * Orientation follows the sensor through an OrientationEventListener, and onConfigurationChanged
 * switches the preview between full screen and a fixed-height band.
 */
package com.galnovan.boxassistant.tv.live;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.CheckUIAvalible;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SessionInfo;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.view.TitleBarLayout;
import com.galnovan.boxassistant.player.TxPlayer;
import com.galnovan.boxassistant.statistic.StatisticManager;
import com.galnovan.boxassistant.tv.advertising.ADType;
import com.galnovan.boxassistant.tv.advertising.Advertising;
import com.galnovan.boxassistant.tv.advertising.NetADManager;
import com.galnovan.boxassistant.tv.advertising.NotifyMessageManager;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.bean.ProgramGroup;
import com.galnovan.boxassistant.tv.live.epg.EpgEvent;
import com.galnovan.boxassistant.tv.live.epg.EventListener;
import com.galnovan.boxassistant.tv.live.epg.NetEvent;
import com.galnovan.boxassistant.tv.live.epg.SIRequest;
import com.galnovan.boxassistant.tv.live.logo.NetLogoManager;
import com.galnovan.boxassistant.tv.live.logo.ProgramLogo;
import com.galnovan.boxassistant.tv.live.widget.BufferView;
import com.galnovan.boxassistant.tv.live.widget.LiveMediaController;
import com.galnovan.boxassistant.tv.live.widget.LiveVideoView;
import com.galnovan.boxassistant.healthy.scale.utils.DialogUtil;
import com.galnovan.widget.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import com.galnovan.p2p.IceNegoHelper;

public class TvProgramPlayActivity extends RootActivity {
	
	private BoxInfo boxInfo;
	
	/**
	 * When true, the orientation listener is switched back on at the end of each slide animation;
	 * the lock button flips this flag and enables or disables the listener at once.
	 */
	private boolean isAutoDetectedScreenOrientation;
	/**
	 * Values of the "play_type" entry read by playCurrentProgram, choosing between playing by
	 * group/program index and playing a 3D service by transport-stream and service id.
	 */
	public static final int PLAY_MODE_BY_INDEX = 101;
	public static final int PLAY_MODE_BY_3DPROGRAM = 102;
	private ProgramManager mProgManager;
	private Resources mResources;
	private MyPagerAdapter mProgPagerAdapter,mEpgPagerAdapter;
	/**
	 * The two pager indices mirror the current pages of the two ViewPagers and index into their
	 * adapters' page lists; selectedDay holds the DAY_OF_YEAR of the guide day on screen and is
	 * used to drop schedule replies for other days.
	 */
	private int selectedProgPagerIndex,selectedEpgPagerIndex,selectedDay;
	
	private final static int STATE_EPG_LIST = 0;
	private final static int STATE_PROG_LIST = 1;
	/**
	 * Which horizontal panel is showing; the back key and the end of the pan animation branch on
	 * it.
	 */
	private int mCurState;
	
	private LinearLayout mLiveTvLayout;
	private LinearLayout mEpgListLayout,mProgGroupLayout,mEpgDayLayout;
	private LinearLayout mRootLayout;
	private ViewPager mProgramListPager,mEpgListPager;
	private HorizontalScrollView mGroupScrollLayout, mEpgScrollView;
	private LinearLayout mProgListContentMainLayout;
	private RelativeLayout mEpgTitleBarLayout,mProgTitleBarLayout;
	private TextView epgTitleView,titleView;
	
	private FrameLayout mPreviewLayout;
	private RelativeLayout mPlayParamsBack;         //播放窗口参数显示父容器
	private LiveVideoView mAdVideoView,mVideoView;  //播放窗口
	private BufferView mBufferView;                 //播放窗口logo
	private ImageView mAudioBackgroud;
	
	private TextView mNoticeBox;
	private LinearLayout mAdAttentionLayout;         //广告窗口父容器布局
	private TextView mCountDownTextView;             //广告倒计时
	private LiveMediaController mMediaController;    //播放器控制器
	private NetLogoManager mLogoManager;             //台标管理器
	private FrameLayout mListLayout;                 //节目单布局
	
	private ImageButton mScreenOrientationButton;
	private ImageButton mAutoScreenSizeChangedButton; //全屏锁定按钮
	private ListView mCodeRateListView;
	private VideoCodeRateAdapter mCodeRateAdapter;
	private TextView mCodeRate;                       //全屏清晰度按钮
	
	SystemBarTintManager tintManager;
	private OrientationEventListener mOrientationListener;

/********************************************************************************************/
	private Scroller mScroller;
	private int screenWidth,screenHeight;
    /**
     * Message codes handled by mHandler; CMD_SCROLL_SCREEN and CMD_SCROLL_LIST re-post themselves
     * each step until mScroller finishes.
     */
    private static final int CMD_SCROLL_SCREEN = 8, CMD_REFRESH_PROG_LOGO = 6,
    		CMD_REFRESH_DAYS_EPG = 7,CMD_CUREPG_UPDATE = 4, CMD_NEXTEPG_UPDATE = 5,
    		CMD_REFRESH_CURRENT_PROG_INFO = 9, CMD_UNMARK_CURRENT_PROG_IN_PAGER = 10,
    		CMD_SCROLL_LIST = 11,CMD_DISAPPEAR_PLAY_PARAMS_BAR=12,
    		CMD_PLAY_CURRENT_PROGRAM=13;
	/**
	 * Created on the thread that constructs the activity, so every background callback that posts
	 * here has its view changes run on that thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case CMD_SCROLL_SCREEN:
					// Each pass advances the animation one step and re-posts itself, so the pan
					// runs as a loop of messages until computeScrollOffset returns false; only
					// then is sensor orientation switched back on, and only if the list panel is
					// the one in view.
					if(mScroller.computeScrollOffset()){//返回true为移动未结束
						mRootLayout.scrollTo(mScroller.getCurrX(), 0);
						sendEmptyMessage(CMD_SCROLL_SCREEN);
					}else{
						if(mCurState == STATE_PROG_LIST && isAutoDetectedScreenOrientation){
							mOrientationListener.enable();	
						}
					}
					break;
				case CMD_REFRESH_PROG_LOGO: // 刷新节目单中节目的logo
					// Only the page of the selected group is searched, and only its laid-out
					// children; rows scrolled into view later get their logo from the adapter's
					// getView instead.
					FrameLayout pagerMain = (FrameLayout) 
							mProgPagerAdapter.mListViews.get(selectedProgPagerIndex);
					ListView vlvProgList = (ListView) pagerMain.findViewById(R.id.prog_list_view);
					int arg1 = msg.arg1;
					int serviceId = msg.arg2;
					Bitmap bitmap = (Bitmap) msg.obj;
					int count = vlvProgList.getChildCount();
					for(int i=0; i<count; i++) {
						View view = vlvProgList.getChildAt(i);
						ProgItemViewHolder holder = (ProgItemViewHolder) view.getTag();	
						if(holder != null) {
							// Rows are matched on service id, so every visible row of that service
							// gets the bitmap; arg1 carries the transport-stream id but is not
							// consulted.
							if(serviceId == holder.prog.getServiceId()) {
								holder.imageView.setImageBitmap(bitmap);
							}
						}
					}
					break;
				// Present-event names arrive here from doRequestPFEpgForProg and go to the row's
				// upper text, while following events in the next case go to scontentText; matching
				// is by service id over visible rows as for logos.
				case CMD_CUREPG_UPDATE://刷新当前节目
					FrameLayout pagerView = (FrameLayout) 
							mProgPagerAdapter.mListViews.get(selectedProgPagerIndex);
					ListView vlvPropList = (ListView) pagerView.findViewById(R.id.prog_list_view);
					int curVisableItem = vlvPropList.getChildCount();
					for(int i=0; i<curVisableItem; i++) {
						View view = vlvPropList.getChildAt(i);
						ProgItemViewHolder holder = (ProgItemViewHolder) view.getTag();	
						if(holder != null) {
							EpgEvent event = (EpgEvent) msg.obj;
							if(event.getServiceId() == holder.prog.getServiceId()) {
								holder.contentText.setText(event.getName_zh());
							}
						}
					}
					break;
				case CMD_NEXTEPG_UPDATE://刷新接下来的节目
					FrameLayout pagerNextView = (FrameLayout) 
							mProgPagerAdapter.mListViews.get(selectedProgPagerIndex);
					ListView vlvPropNextList = (ListView) pagerNextView.findViewById(R.id.prog_list_view);
					int curNextVisableItem = vlvPropNextList.getChildCount();
					for(int i=0; i<curNextVisableItem; i++) {
						View view = vlvPropNextList.getChildAt(i);
						ProgItemViewHolder holder = (ProgItemViewHolder) view.getTag();	
						if(holder != null) {
							EpgEvent event = (EpgEvent) msg.obj;
							if(event.getServiceId() == holder.prog.getServiceId()) {
								holder.scontentText.setText(event.getName_zh());
							}
						}
					}
					break;
				case CMD_REFRESH_DAYS_EPG://指定时间的EPG
					EpgEvent[] epgs = (EpgEvent[]) msg.obj;
					// A non-empty schedule is shown only if its first event starts on selectedDay,
					// so a reply for a day already left is dropped. Example: the guide is on
					// tomorrow, day 101, and a late reply for today, day 100, arrives; the break
					// skips it.
					if(epgs != null && epgs.length > 0) {
						Date startDate = new Date(epgs[0].getStartTime());
						Calendar c = Calendar.getInstance();
						c.setTime(startDate);
						if(selectedDay != c.get(Calendar.DAY_OF_YEAR)) {
							break;
						}
					} else {
						// An empty or null reply becomes one placeholder event with service id -1,
						// which EpgItemAdapter renders without time or reminder button and which
						// onPageSelected treats as no data.
						NetEvent event = new NetEvent();
						event.setServiceId(-1);
						event.setName_zh("暂无预告信息");
						epgs = new EpgEvent[] {event};
					}
					FrameLayout mainView = (FrameLayout)mEpgPagerAdapter
							.mListViews.get(selectedEpgPagerIndex);
					ListView listView = (ListView) mainView.findViewById(R.id.prog_list_view);
					// The placeholder path also lands here, so the waiting bar gives way to the
					// list on either outcome.
					mainView.findViewById(R.id.waitbar_layout).setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					EpgItemAdapter adapter = (EpgItemAdapter) listView.getAdapter();
					adapter.epgEvents = epgs;
					adapter.notifyDataSetChanged();
					break;
				case CMD_REFRESH_CURRENT_PROG_INFO://更新当前播放节目信息
					// Re-selects the current group's page with its current row scrolled into view,
					// then highlights the current program in every group page that lists it.
					if(mProgManager.getPubGroups().size() > 0){
						setCurrentGroup(
								mProgManager.getCurrentPubGroupIndex(),true);
						ProgramGroup group = mProgManager.getCurrentPubGroup();
						if(group != null){
							markCurProgBackgroudInAllPager(group.getCurrentProgram(),true);
						}					
					}
					break;
				case CMD_UNMARK_CURRENT_PROG_IN_PAGER://顾名思义	
					ProgramGroup group = mProgManager.getCurrentPubGroup();
					if(group != null){
						markCurProgBackgroudInAllPager(group.getCurrentProgram(),false);
					}
				case CMD_SCROLL_LIST: //滚动列表
					if(mScroller.computeScrollOffset()){//返回true为移动未结束
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mListLayout.getLayoutParams();
						ViewGroup mParent = (ViewGroup)mListLayout.getParent();
						// Example: with a preview height of 600 and a parent height of 1800, a
						// half-finished slide has currY -300, giving topMargin 300 and height
						// 1500; at the end it is 600 and 1200.
						lp.topMargin = Math.abs(mScroller.getCurrY());
						lp.height = mParent.getHeight()-Math.abs(mScroller.getCurrY());
						mListLayout.setLayoutParams(lp);
						sendEmptyMessage(CMD_SCROLL_LIST);
					}else{
						if(mPreviewLayout.getVisibility() == View.VISIBLE && isAutoDetectedScreenOrientation){
							mOrientationListener.enable();	
						}
					}
					break;
				case CMD_DISAPPEAR_PLAY_PARAMS_BAR:
					mPlayParamsBack.setVisibility(View.INVISIBLE);
					break;
				case CMD_PLAY_CURRENT_PROGRAM:
					playCurrentProgram();
					break;
			}
		}
	};
	/**
	 * Targets are absolute, and the delta is taken from where the previous animation was set to
	 * end, not from where it currently is. Example: after a pan to screenWidth 1080,
	 * startSmoothTo(0,0,...) gives dx -1080.
	 */
	private void startSmoothTo(int fx,int fy,int flag){
		int dx = fx-mScroller.getFinalX();
    	int dy = fy-mScroller.getFinalY();
    	smoothScrollBy(dx,dy,flag);
	}
	private void smoothScrollBy(int dx, int dy,int flag) {
        // A zero delta starts nothing and posts no message, so the scroll-end branch that
        // re-enables the orientation listener does not run either.
        if (dx != 0 || dy != 0) {
            // Each animation lasts 800 ms from the scroller's previous final position; flag picks
            // which handler loop applies it, the horizontal pan or the list slide.
            mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(),
                    dx, dy, 800);
            Message msg = mHandler.obtainMessage();
            msg.what = flag;
            mHandler.sendMessage(msg);
        }
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_list_main_layout);
		// Read once here; ControllerListener checks its isSupportTvPreparedStatus flag to decide
		// which callback starts playback.
		boxInfo = ConnectionManager.getInstance().getTarget();
		mRootLayout = (LinearLayout) findViewById(R.id.layout_root);
		mPreviewLayout = (FrameLayout) findViewById(R.id.livetv_preview_root); //视频区域
		mListLayout = (FrameLayout) findViewById(R.id.livetv_list_root); //节目单区域
		
		mResources = this.getResources();
		mProgManager = ProgramManager.getInstance();
		mLogoManager = NetLogoManager.getInstance();
		mLogoManager.init();
		
		// On KitKat and later the status bar is made translucent and SystemBarTintManager paints a
		// colour behind it; onConfigurationChanged later swaps that colour for transparent and
		// back.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			setTranslucentStatus(this,true);
		}
		tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);
		
		// The order matters: initVideoContent creates mMediaController, mControllerListener and
		// mOrientationListener, and initProgListContent sets titleView before initGroupItems calls
		// setCurrentGroup, which uses both titleView and mMediaController.
		initVideoContent();   //视频部分
		initProgListContent();//节目单部分
		initEpgListContent(); //节目单背部EPG部分
		mCurState = STATE_PROG_LIST;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		mScroller = new Scroller(this);

		// The guide panel is appended beside the list panel at exactly one screen width, so
		// panning mRootLayout to screenWidth shows the guide and panning back to 0 shows the list.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		mRootLayout.addView(mEpgListLayout, lp);//横向布局，添加节目单背部EPG部分		
		mProgListContentMainLayout.setVisibility(View.VISIBLE);
		
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setTranslucentStatus(Activity activity,boolean on) {
		// Sets or clears only the translucent-status bit, leaving the window's other flags
		// unchanged.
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
	@Override
	public void onResume() {
		super.onResume();
		// Resets to the list panel and replays from the intent on every resume, so coming back
		// restarts the stream rather than continuing it.
		mCurState = STATE_PROG_LIST;
		mMediaController.onActive();
		NotifyMessageManager.getInstance().init(this);
		NotifyMessageManager.getInstance().setForbidden(false);
		NotifyMessageManager.getInstance().start();
		playCurrentProgram();
	}
	
	@Override
	protected void onStop() {
		// Cancels pending guide requests, stops sensor tracking, notifications and both players,
		// then finishes, so the activity does not outlive going to the background.
		clearRequest();
		mOrientationListener.disable();
		mMediaController.onInactive();
		NotifyMessageManager.getInstance().stop();
		mAdVideoView.stop();
		mVideoView.stop();
		finish();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Reports the end of viewing for whatever program is current, pairing with the
		// onBeginWatchTV calls made when playback starts.
		mLogoManager.destroy();
		ProgramGroup group = mProgManager.getCurrentPubGroup();
		if(group != null){
			Program prog = group.getCurrentProgram();
			if(prog != null){
				StatisticManager.getInstance().onEndWatchTV(prog.getName());
			}
		}
		super.onDestroy();
	}
	
	private ControllerListener mControllerListener;
	private ImageView backView;
	/**
	 * Builds both player views in code: the advert view goes into the preview at index 0 now,
	 * while the live view is only added later by tryPlayAdOrVideo or afterAdStartVideo; both start
	 * out GONE.
	 */
	private void initVideoContent() {
		// 1.添加视频控制器
		mControllerListener = new ControllerListener();

		//直播窗口
		mVideoView = new LiveVideoView(this);
		mBufferView = (BufferView) findViewById(R.id.live_buffer_view);
		mNoticeBox = (TextView) findViewById(R.id.live_notice_box);
		mAdAttentionLayout = (LinearLayout) findViewById(R.id.ad_video_attention_layout);
		mCountDownTextView = (TextView) findViewById(R.id.ad_content_countdown);
		
		mMediaController = (LiveMediaController) findViewById(R.id.live_media_controller_view);
		mMediaController.setOnMediaPlayerControll(mVideoView);
		mMediaController.registerLiveMediaControllerListener(mControllerListener);

		//广告窗口
		mAdVideoView = new LiveVideoView(this);
		// Only the advert player gets the error, prepared and completion listeners, which run the
		// countdown and the switch to live video.
		mAdVideoView.forceSoftSolution(true);
		mAdVideoView.setOnErrorListener(mErrorListener);
		mAdVideoView.setVideoLayout(1);
		mAdVideoView.setOnCompletionListener(mCompletionListener);
		mAdVideoView.setOnPreparedListener(mPreparedListener);
		mAdVideoView.setVisibility(View.GONE);
		mPlayParamsBack = (RelativeLayout)findViewById(R.id.play_params_back);
		ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mPreviewLayout.addView(mAdVideoView,0,lp);//添加广告窗口

		mVideoView.setMediaBufferingIndicator(mBufferView);
		mVideoView.setVideoLayout(1);
		mVideoView.setMediaController(mMediaController);
		mVideoView.setVisibility(View.GONE);
		// A tap on the video shows the parameter bar and restarts its 8300 ms hide timer;
		// returning false leaves the touch unconsumed.
		mVideoView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN && 
						v.equals(mVideoView) && mPlayParamsBack.getVisibility() == View.INVISIBLE){
					mPlayParamsBack.setVisibility(View.VISIBLE);
					// Removing the earlier hide message first means only the latest tap's timer
					// can hide the bar.
					mHandler.removeMessages(CMD_DISAPPEAR_PLAY_PARAMS_BAR);
					mHandler.sendMessageDelayed(mHandler.obtainMessage(CMD_DISAPPEAR_PLAY_PARAMS_BAR), 8300);
				}
				return false;
			}
		});
		//直播垫图
		mAudioBackgroud = new ImageView(this);
		mAudioBackgroud.setScaleType(ImageView.ScaleType.FIT_XY);
		mScreenOrientationButton = (ImageButton) findViewById(R.id.video_fullscreen_btn);
		mAutoScreenSizeChangedButton = (ImageButton) findViewById(R.id.auto_change_screen_btn);
		
		mCodeRateListView = (ListView) findViewById(R.id.code_rate_list);
		mCodeRateAdapter = new VideoCodeRateAdapter();
		mCodeRateListView.setAdapter(mCodeRateAdapter);
		mCodeRateListView.setOnItemClickListener(onCodeRateItemClick);
		
		mCodeRate = (TextView) findViewById(R.id.video_code_rate);
		mCodeRate.setVisibility(View.GONE);
		mCodeRate.setOnClickListener(videoCodeRateClickListener);
		
		isAutoDetectedScreenOrientation = true;
		mAutoScreenSizeChangedButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				if(isAutoDetectedScreenOrientation) {
					isAutoDetectedScreenOrientation = false;
					mOrientationListener.disable();
					mAutoScreenSizeChangedButton.setImageResource(R.drawable.fullscreen_btn_lock_locked);
				} else {
					isAutoDetectedScreenOrientation = true;
					mOrientationListener.enable();
					mAutoScreenSizeChangedButton.setImageResource(R.drawable.fullscreen_btn_lock_not_lock);
				}
			}
		});
		startListener();
	}

	/**
	 * Scrolls a strip of equal-width buttons so the selected one is not at or past either edge of
	 * a screen-wide window; itemLen must be non-zero because it divides. firstKeepOff and
	 * lastKeepOff are the buttons under the left and right edges, and the offsets are how far
	 * those buttons stick out.
	 */
	private void tryScrollGroupLayoutSuit(HorizontalScrollView scrollView, int itemLen, int itemCount,int selectIndex) {
		int curX = scrollView.getScrollX();
		int layoutLen = screenWidth;
		int firstKeepOff  = curX / itemLen;
		int fisrtKeepOffOffset = curX - firstKeepOff * itemLen;
		int lastKeepOff = (curX + layoutLen) / itemLen;
		// When the right edge falls exactly on a button boundary, the edge button is the one
		// before it, with an offset of 0.
		lastKeepOff -= (curX + layoutLen) % itemLen == 0 ? 1: 0;
		int lastKeepOffOffset = (lastKeepOff + 1) * itemLen - (curX + layoutLen);
		// Example with itemLen 200, a 1080 screen and scroll 300: button 1 sticks out 100 on the
		// left, button 6 sticks out 20 on the right. Selecting 1 scrolls by -300 to 0, also
		// revealing button 0; selecting 6 scrolls by 220, leaving buttons 6 and 7 fully visible.
		if(selectIndex <= firstKeepOff) {
			scrollView.smoothScrollBy(-((firstKeepOff - selectIndex + 1) * itemLen + fisrtKeepOffOffset), 0);
		} else if(selectIndex >= lastKeepOff) {
			scrollView.smoothScrollBy((selectIndex - lastKeepOff + 1) * itemLen + lastKeepOffOffset, 0);
		}
	}

	/**
	 * Requires the launching intent to carry a "play_param" bundle; a play_type other than the two
	 * constants plays nothing.
	 */
	private void playCurrentProgram(){
		Bundle bundle = getIntent().getBundleExtra("play_param");
		
		int type = bundle.getInt("play_type");
		// Index mode marks the chosen program current in its group, shows that group's page and,
		// for a non-3D group, hands the stored code rate (0 replaced by 3) to the controller
		// before playing.
		if(type == PLAY_MODE_BY_INDEX){
			int groupIndex = bundle.getInt("group_index");
			int progIndex = bundle.getInt("prog_index");
			ProgramGroup curGroup = mProgManager.getPubGroups().get(groupIndex);
			curGroup.setCurrent(progIndex);
			setCurrentGroup(groupIndex,true);
			mProgManager.setCurrentPubGroup(curGroup);
			markCurProgBackgroudInAllPager(curGroup.getCurrentProgram(),true);
			mControllerListener.enable();
			if(is3DGroup(curGroup)){
				mVideoView.set3DMode(true);
			}else{
				if(RuntimingConfig.getCodeRate() == 0){
					RuntimingConfig.setCodeRate(3);
				}
				mVideoView.set3DMode(false);
				mMediaController.setCodeRateBefore3D(RuntimingConfig.getCodeRate());
			}
			mMediaController.playLiveStream(groupIndex, progIndex, false);
			Program prog = curGroup.getCurrentProgram();
			titleView.setText(prog.getName());
			StatisticManager.getInstance().onBeginWatchTV(prog.getName());
		}else if(type == PLAY_MODE_BY_3DPROGRAM){
			int tsId = bundle.getInt("ts_id");
			int serviceId = bundle.getInt("service_id");
			String name = bundle.getString("program_name");
			mControllerListener.enable();
			mVideoView.set3DMode(true);
			titleView.setText(name);
			codeRateSavedBefore3D = RuntimingConfig.getCodeRate();
			if(codeRateSavedBefore3D == 0){
				codeRateSavedBefore3D = 3;
			}
			RuntimingConfig.setCodeRate(0);
			mMediaController.setCodeRateBefore3D(codeRateSavedBefore3D);
			mMediaController.playLiveStreamByService(tsId, serviceId,false);
			StatisticManager.getInstance().onBeginWatchTV(name);
		}
	}
	
	/**
	 * A program can sit in several groups, so every group containing it is checked; page i of
	 * mProgPagerAdapter must belong to group i, which initGroupItems ensures by building both in
	 * one loop. Only rows currently laid out are repainted; the rest take their background from
	 * getView.
	 */
	private void markCurProgBackgroudInAllPager(Program prog,boolean selected){
		List<ProgramGroup> groups = mProgManager.getPubGroups();
		Program curProg = prog;
		int i = -1;
		for (ProgramGroup group : groups) {
			i += 1;
			if(group.getPrograms().contains(curProg)){
				View pagerMain = mProgPagerAdapter.mListViews.get(i);
				ListView vlvProgList = (ListView) pagerMain.findViewById(R.id.prog_list_view);
				int firstVisibleIndex = vlvProgList.getFirstVisiblePosition();
				int lastVisibleIndex = vlvProgList.getLastVisiblePosition();
				int currentIndex = group.getPrograms().indexOf(curProg);
				if(currentIndex >= firstVisibleIndex && currentIndex <= lastVisibleIndex){
					 for(int j=0;j<vlvProgList.getChildCount();j++){
						 View childView = vlvProgList.getChildAt(j);
						 ProgItemViewHolder holder = (ProgItemViewHolder) childView.getTag();
						 if(holder.prog == curProg){
							 // Selecting also makes that program current in each group that
							 // contains it, not only in the group being played.
							 if(selected){
								 group.setCurrent(curProg);
								 childView.setBackgroundResource(R.drawable.tv_list_prog_item_selected_background);
								 break;
							 }else{
								 childView.setBackgroundResource(R.drawable.tv_list_prog_item_status_background);
								 break;
							 }
						 }
					 }
				}
			}
		}
	}
	
	private View.OnClickListener groupItemBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ProgramGroup group = (ProgramGroup) v.getTag();
			// Clicking the group already selected does nothing; otherwise the page switches
			// without scrolling to the current program row.
			int selectIndex = mProgManager.getPubGroups().indexOf(group);
			if(selectIndex != selectedProgPagerIndex) {
				setCurrentGroup(selectIndex,false);
			}
		}
	};
	
	/**
	 * Brings page index into view, gives its list an adapter or refreshes it, swaps the waiting
	 * bar for the list and, when selectCurProg is set, scrolls to the group's current row and
	 * titles the screen with it.
	 */
	private void setCurrentGroup(int index,boolean selectCurProg){
		int curGroupIndex = index;
		if(index == mProgramListPager.getCurrentItem()){ //已在当前页时setCurrentItem不会触发onPageSelected函数,需手动更新分组状态
			mProgGroupLayout.getChildAt(index).setBackgroundResource(
					R.drawable.group_item_select);
			selectedProgPagerIndex = index;
			int count = mProgManager.getPubGroups().size();
			int itemLen = mResources.getDimensionPixelOffset(R.dimen.GroupItemLayoutWidth);
			tryScrollGroupLayoutSuit(mGroupScrollLayout, itemLen, count, selectedProgPagerIndex);
		}else{
			mProgramListPager.setCurrentItem(index,false);
		}
		FrameLayout pagerMain = (FrameLayout) mProgPagerAdapter.mListViews.get(curGroupIndex);
		ListView selectListView = (ListView) pagerMain.findViewById(R.id.prog_list_view);
		ProgramListAdapter adapter = (ProgramListAdapter) selectListView.getAdapter();
		if(adapter == null){
			selectListView.setAdapter(new ProgramListAdapter(curGroupIndex));
		}else{
			adapter.notifyDataSetChanged();
		}
		pagerMain.findViewById(R.id.waitbar_layout).setVisibility(View.INVISIBLE);
		selectListView.setVisibility(View.VISIBLE);
		ProgramGroup group = mProgManager.getPubGroups().get(curGroupIndex);
		if(selectCurProg){
			selectListView.setSelection(group.getCurrentIndex());
			titleView.setText(group.getCurrentProgram().getName());
		}
		// Code rate bookkeeping around 3D groups: entering one saves the stored rate (0 saved as
		// 3) and sets 0; entering a non-3D group restores the saved rate and resets the save to
		// -1. Example: rate 2, select a 3D group gives saved 2 and rate 0; select another group
		// gives rate 2 and saved -1.
		if(!is3DGroup(group)){
			if(codeRateSavedBefore3D != -1){
				RuntimingConfig.setCodeRate(codeRateSavedBefore3D);
				codeRateSavedBefore3D = -1;
			}
		}else{
			codeRateSavedBefore3D = RuntimingConfig.getCodeRate();
			if(codeRateSavedBefore3D == 0){
				codeRateSavedBefore3D = 3;
			}
			RuntimingConfig.setCodeRate(0);
			mMediaController.setCodeRateBefore3D(codeRateSavedBefore3D);
		}
	}
	private ViewPager.OnPageChangeListener progPagerChangerListener = new ViewPager.OnPageChangeListener() {
		// When a swipe settles, the page now selected gets its adapter or a refresh; adapters are
		// created lazily, so group pages never visited build no rows and send no logo or guide
		// requests.
		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE: // 切换完成时
				FrameLayout pagerMain = (FrameLayout) mProgPagerAdapter.mListViews
				.get(selectedProgPagerIndex);
				ListView selectListView = (ListView) pagerMain.findViewById(R.id.prog_list_view);
				ProgramListAdapter adapter = (ProgramListAdapter) selectListView.getAdapter();
				if(adapter == null) {
					selectListView.setAdapter(new ProgramListAdapter(selectedProgPagerIndex));
				} else {
					adapter.notifyDataSetChanged();
				}
				pagerMain.findViewById(R.id.waitbar_layout).setVisibility(View.INVISIBLE);
				selectListView.setVisibility(View.VISIBLE);
				break;
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Moves the highlight from the previous group button to the new one and scrolls the
			// strip so the new one stays in view; setCurrentGroup's setCurrentItem call also lands
			// here.
			mProgGroupLayout.getChildAt(selectedProgPagerIndex).
					setBackgroundResource(R.drawable.group_item_selector);
			selectedProgPagerIndex = position;
			mProgGroupLayout.getChildAt(selectedProgPagerIndex).
					setBackgroundResource(R.drawable.group_item_select);
			
			// tryScrollSuit
			int count = mProgManager.getPubGroups().size();
			int itemLen = mResources.getDimensionPixelOffset(R.dimen.GroupItemLayoutWidth);
			tryScrollGroupLayoutSuit(mGroupScrollLayout, itemLen, count, selectedProgPagerIndex);
		}
		
	};
	
	/**
	 * Holds network work back while the list moves: a drag cancels pending guide requests and
	 * locks both request paths, a fling keeps them locked, and on settling each visible row asks
	 * for its present and following events and its logo.
	 */
	public AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				clearRequest();
				requestProgLogoLock();
				requestEpgLock();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				requestProgLogoLock();
				requestEpgLock();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				requestProgLogoUnlock();
				requestEpgUnlock();
				ProgramListAdapter adapter = (ProgramListAdapter) view.getAdapter();
				int start = view.getFirstVisiblePosition();
				int end = view.getLastVisiblePosition();
				
				// doRequestPFEpgForProg posts cached events without a request, while
				// doReqeustProgramLogo always asks the logo manager.
				for(int i=start; i<=end; i++) {
					doRequestPFEpgForProg(adapter.group.get(i));
					doReqeustProgramLogo(adapter.group.get(i));
				}
				break;
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private AdapterView.OnItemClickListener progItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The relay check can only block a P2P connection, since isPlayP2PNotSupported returns
			// false otherwise.
			if(CheckUIAvalible.isUIAvalible()){
				CheckUIAvalible.startAvalibleLock();
				if(ConnectionManager.getInstance().isConnectedByP2P() || mPreviewLayout.getVisibility() == View.VISIBLE) {
					if(isPlayP2PNotSupported()){
						popLivePlayNotSupportedDialog();
					} else {
						playProgramOnListItemSelected(view);
					}
				} else {
					playProgramOnListItemSelected(view);
				}
			}
		}
	};
	
	private View.OnClickListener progItemTitleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isPlayP2PNotSupported()){
				popLivePlayNotSupportedDialog();
			}else{
				playProgramOnListItemSelected(v);
			}
		}
	};
	
	/**
	 * Opens the guide for the row's program: orientation tracking stops and the root pans one
	 * screen width right, and because mCurState is no longer the list, the end of the pan leaves
	 * the listener off.
	 */
	private View.OnClickListener epgClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ProgItemViewHolder holder = (ProgItemViewHolder)v.getTag();
			epgLayoutShown(holder.prog);
			mOrientationListener.disable();
			mCurState = STATE_EPG_LIST;
			startSmoothTo(screenWidth,0,CMD_SCROLL_SCREEN);
		}
	};
	
	/**
	 * Advertising space ids passed to NetADManager.getAdvertising: 11 for the audio background
	 * picture, 10 for the video advert shown before the live stream.
	 */
	private final static int AUDIO_BACKGROUD_AD_SPACE_ID = 11, VIDEO_AD_SPACE_ID = 10;
	
	/**
	 * Cancels and forgets every request in allEpgRequest; run before list refreshes, on drags and
	 * in onStop.
	 */
	private void clearRequest() {
		if(allEpgRequest.size() > 0) {
			Iterator<SIRequest> iterator = allEpgRequest.iterator();
			while(iterator.hasNext()) {
				SIRequest request = iterator.next();
				request.cancelRequest();
			}
			allEpgRequest.clear();
		}
	}
	
	private void initProgListContent() {
		mProgGroupLayout = (LinearLayout) findViewById(R.id.program_group_layout);
		mGroupScrollLayout = (HorizontalScrollView) findViewById(R.id.group_scroll_layout);
		mLiveTvLayout = (LinearLayout) findViewById(R.id.livetv_layout_root);
		mProgramListPager = (ViewPager) findViewById(R.id.prog_list_pager);
		mProgListContentMainLayout = (LinearLayout) findViewById(R.id.prog_list_main_layout);
		mProgTitleBarLayout = (RelativeLayout) findViewById(R.id.head_back);
		mProgTitleBarLayout.setVisibility(View.VISIBLE);
		titleView = (TextView) findViewById(R.id.headTitle);
		backView = (ImageView) findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initGroupItems();
		mProgGroupLayout.setVisibility(View.VISIBLE);
		mGroupScrollLayout.setVisibility(View.VISIBLE);
		mLiveTvLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * Rebuilds the group button strip and one list page per group from scratch and in group order,
	 * so button i, page i and group i line up; runs from onCreate and again on each return to
	 * portrait with the preview showing. Removing old views first stops repeated calls from
	 * duplicating buttons.
	 */
	private void initGroupItems() {
		int curGroupIndex = mProgManager.getCurrentPubGroupIndex();
		int groupCount = mProgManager.getPubGroups().size();
		mProgGroupLayout.removeAllViews();
		mProgramListPager.removeAllViews();

		View pagerView = null; // 节目单ListView
		ArrayList<View> listViews = new ArrayList<View>();
		// 遍历组列表,子项由分组名和节目单页面组成
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < groupCount; i++) {
			// 界面创建
			Button vbGroup = new Button(this);
			ProgramGroup groupTemp = mProgManager.getPubGroups().get(i);
			vbGroup.setTextSize(TypedValue.COMPLEX_UNIT_PX,mResources.getDimensionPixelOffset(R.dimen.GroupBtnTextSize));
			vbGroup.setTextColor(mResources.getColor(R.color.black));

			vbGroup.setBackgroundResource(R.drawable.group_item_selector);
			vbGroup.setTag(mProgManager.getPubGroups().get(i));
			vbGroup.setOnClickListener(groupItemBtnClickListener);
			vbGroup.setText(groupTemp.getName());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mResources.getDimensionPixelOffset(R.dimen.GroupItemLayoutWidth), mResources.getDimensionPixelOffset(R.dimen.GroupItemLayoutHeight));
			mProgGroupLayout.addView(vbGroup, lp);

			// The current group's button starts highlighted; onPageSelected later moves the
			// highlight by index.
			if (i == curGroupIndex) {
				vbGroup.setBackgroundResource(R.drawable.group_item_select);
			}

			// 节目单页面实例化
			pagerView = inflater.inflate(R.layout.tv_list_pager_item_layout, null);
			ListView vlvProgList = (ListView) pagerView.findViewById(R.id.prog_list_view);
			vlvProgList.setOnScrollListener(onScrollListener); // 滚动停止时加载LOGO和EPG
			vlvProgList.setOnItemClickListener(progItemClickListener);
			listViews.add(pagerView);
		}
		// 添加适配器
		mProgPagerAdapter = new MyPagerAdapter(listViews);
		mProgramListPager.setAdapter(mProgPagerAdapter);
		mProgramListPager.setOnPageChangeListener(progPagerChangerListener); // 更新分组背景色
		// With no groups there is no page to select, and setCurrentGroup would index an empty
		// list.
		if(groupCount > 0) {
			setCurrentGroup(curGroupIndex,true);
		}
	}
	/**
	 * These lock flags and the request methods are synchronized on the activity; the flags are set
	 * and cleared from the list's scroll callbacks.
	 */
	private synchronized void requestProgLogoLock() {
		progLogoRequestLock = true;
	}
	private synchronized void requestProgLogoUnlock() {
		progLogoRequestLock = false;
	}
	/**
	 * Logo replies are decoded on the callback's thread and handed to mHandler with the service id
	 * in arg2 for row matching; an empty or null reply is ignored. Nothing is requested while the
	 * lock is held.
	 */
	private synchronized void doReqeustProgramLogo(Program prog) {
		if(!progLogoRequestLock) {
			mLogoManager.requestProgramLogo(prog.getServiceId(), 
					new NetLogoManager.RequestProgramLogoListener() {
				@Override
				public void onProgramLogoPrepared(ProgramLogo[] progLogo) {
					if(progLogo == null || progLogo.length <= 0) {
						return;
					}
					Bitmap bitmap = BitmapFactory.decodeFile(mLogoManager.getFullPathForName(
													progLogo[0].getName()));
					mHandler.sendMessage(mHandler.obtainMessage(CMD_REFRESH_PROG_LOGO, 
							progLogo[0].getTsId(), progLogo[0].getServiceId(), bitmap));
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
	// 请求节目的当前及下一个EPG
	private synchronized void doRequestPFEpgForProg(Program prog) {
		// Cached present and following events are posted straight to mHandler; a missing one is
		// fetched, and only the first event of a non-empty reply is used. With the lock held
		// nothing is posted or requested.
		if(!epgRequestLock) {
			EpgEvent epg = prog.getPresentEvent();
			if(epg != null) {
				mHandler.sendMessage(mHandler.obtainMessage(CMD_CUREPG_UPDATE, epg));
			}else{
				prog.retrievePresentEvent(new EventListener() {
					@Override
					public void postEvent(EpgEvent[] event) {
						if(event != null && event.length > 0) {
							mHandler.sendMessage(mHandler.obtainMessage(
									CMD_CUREPG_UPDATE, event[0]));
						}
					}
				},5000);
			}
			epg = prog.getFollowingEvent();
			if(epg != null){
				mHandler.sendMessage(mHandler.obtainMessage(CMD_NEXTEPG_UPDATE, epg));
			}else{
				prog.retrieveFollowingEvent(new EventListener() {
					
					@Override
					public void postEvent(EpgEvent[] event) {
						if(event != null && event.length > 0) {
							mHandler.sendMessage(mHandler.obtainMessage(
									CMD_NEXTEPG_UPDATE, event[0]));
						}
					}
				},5000);
			}
		}
	}
	/**
	 * Pending guide requests that clearRequest cancels.
	 */
	private Set<SIRequest> allEpgRequest = new HashSet<SIRequest>();
	private boolean epgRequestLock = false;
	private boolean progLogoRequestLock = false;
	
	/**
	 * 节目单 CELL
	 * 
	 */
	public class ProgItemViewHolder {
		/**
		 * Holds one list row's views and the Program it currently shows; the holder is the tag of
		 * the row and of its buttons, so click listeners and mHandler can get from a view back to
		 * its program.
		 */
		public Button playButton;
		public Button epgButton;
		public TextView contentText,scontentText;
		public TextView titleText;
		public RelativeLayout nameAndLogoLayout;
		public ImageView imageView;
		Program prog;
		private View parent;
		
		public ProgItemViewHolder(View view) {
			parent = view;
			epgButton = (Button) parent.findViewById(R.id.progepg_btn);
			contentText = (TextView) parent.findViewById(R.id.progepgcur_text);
			titleText = (TextView) parent.findViewById(R.id.progname_text);
			scontentText = (TextView) parent.findViewById(R.id.progepgnext_text);
			imageView = (ImageView) parent.findViewById(R.id.proglogo_img);
			nameAndLogoLayout = (RelativeLayout) parent.findViewById(R.id.progTitle_root);
			playButton = (Button) parent.findViewById(R.id.progplay_btn);
			
			playButton.setTag(this);
            playButton.setOnClickListener(playClickListener);
            // The per-row play button stays hidden; rows are played through the list's item click
            // instead.
            playButton.setVisibility(View.GONE);
			
			epgButton.setTag(this);
            epgButton.setOnClickListener(epgClickListener);
            
			nameAndLogoLayout.setTag(this);
			nameAndLogoLayout.setOnClickListener(progItemTitleClickListener);
		}
	}
	/**
	 * -1 means no rate is saved; otherwise it is the rate to restore on leaving 3D.
	 */
	private int codeRateSavedBefore3D = -1;
	/**
	 * 节目单ADAPTER
	 */
	private class ProgramListAdapter extends BaseAdapter {
		/**
		 * The group whose programs this page lists.
		 */
		ProgramGroup group;
		/**
		 * An index past the end leaves group null and the list empty.
		 */
		public ProgramListAdapter(int index) { // 初始化绑定 index == 组号
			List<ProgramGroup> groups = mProgManager.getPubGroups();
			if(groups.size() > index) {
				group = groups.get(index);
			}
		}

		@Override
		public int getCount() {
			return group == null ? 0 : group.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public void notifyDataSetChanged() {
			// Each refresh first cancels outstanding guide requests, so replies for rows about to
			// be rebound are not waited on.
			clearRequest();
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProgItemViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(TvProgramPlayActivity.this)
						.inflate(R.layout.tv_list_prog_item, null);
				holder = new ProgItemViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ProgItemViewHolder) convertView.getTag();
			}
			Program prog = group.get(position);
			holder.titleText.setText(prog.getName());
			holder.prog = prog;
			EpgEvent curEvent = prog.getPresentEvent();
			EpgEvent nextEvent = prog.getFollowingEvent();
			// Cached text is used only when both events are known; otherwise both lines are
			// blanked and a fresh request fills them through mHandler.
			if(curEvent != null && nextEvent != null) {
				holder.contentText.setText(curEvent.getName_zh());
				holder.scontentText.setText(nextEvent.getName_zh());
			} else {
				holder.contentText.setText("");
				holder.scontentText.setText("");
				doRequestPFEpgForProg(prog);
			}
			// 台标
			ProgramLogo logo = mLogoManager.getProgramLogo(prog.getServiceId());
			File logoFile = null;
			if(logo != null){
				logoFile = new File(mLogoManager.getFullPathForName(logo.getName()));
			}
			// A logo is drawn from its cached file when that file exists; otherwise the default
			// image shows and a request is sent, whose reply updates the row if it is still
			// visible.
			if(logoFile != null && logoFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(
						mLogoManager.getFullPathForName(logo.getName()));
				holder.imageView.setImageBitmap(bitmap);
			} else {
				holder.imageView.setImageResource(R.drawable.tv_list_prog_item_default_chlogo);
				doReqeustProgramLogo(prog);
			}
			// The background follows identity with the current group's current program, so
			// recycled rows never keep an old highlight.
			ProgramGroup curGroup = mProgManager.getCurrentPubGroup();
			if(curGroup.getCurrentProgram() == prog){
				convertView.setBackgroundResource(R.drawable.tv_list_prog_item_selected_background);
			}else{
				convertView.setBackgroundResource(R.drawable.tv_list_prog_item_status_background);
			}
			return convertView;
		}
	}
	
	/**
	 * Passes the program's ids to LiveCommandHandler, with the HD flag set when the name contains
	 * "高清" or "+".
	 */
	private void startLiveStream(int groupIndex, int progIndex, Program prog){
		int tsId = prog.getTsId();
		int serviceId = prog.getServiceId();
		String serviceName = prog.getName();
		boolean isHd = serviceName.contains("高清") || serviceName.contains("+");
		LiveCommandHandler.getInstance().startLive(groupIndex, progIndex, serviceId, tsId, isHd);
	}
	
	/**
	 * A group counts as 3D purely by its name equalling "3D", ignoring case.
	 */
	private boolean is3DGroup(ProgramGroup group){
		return group.getName().equalsIgnoreCase("3D");
	}
	
	/**
	 * Tapping the program already playing while the preview is open goes no further. Otherwise the
	 * old highlight is cleared, the group of the visible page becomes current with the tapped
	 * program, and playback starts by the new indices.
	 */
	private void playProgramOnListItemSelected(View view){
		ProgItemViewHolder holder = (ProgItemViewHolder) view.getTag();
		ProgramGroup curGroup = mProgManager.getCurrentPubGroup();
		if(curGroup != null){
			Program prog = curGroup.getCurrentProgram();
			StatisticManager.getInstance().onEndWatchTV(prog.getName());
			if(holder.prog == prog && mPreviewLayout.getVisibility() == View.VISIBLE){
				return;
			}
		}
		markCurProgBackgroudInAllPager(curGroup.getCurrentProgram(),false);
		ProgramGroup group = mProgManager.
				getPubGroups().get(selectedProgPagerIndex);
		mProgManager.setCurrentPubGroup(group);
		group.setCurrent(holder.prog);
		markCurProgBackgroudInAllPager(group.getCurrentProgram(),true);
		int curGroupIndex = mProgManager.getCurrentPubGroupIndex();
		int progIndex = group.getCurrentIndex();
		
		mControllerListener.enable();
		mVideoView.set3DMode(is3DGroup(group));
		mMediaController.playLiveStream(curGroupIndex, progIndex,false);
		Program prog = group.getCurrentProgram();
		titleView.setText(prog.getName());
		StatisticManager.getInstance().onBeginWatchTV(prog.getName());
	}
	/**
	 * Only a P2P connection can be refused, and only when the target box's or the session's NAT
	 * type is the relay type.
	 */
	private boolean isPlayP2PNotSupported(){
		boolean p2p = ConnectionManager.getInstance().isConnectedByP2P();
		if(p2p){
			BoxInfo box = ConnectionManager.getInstance().getTarget();
			if(box.natType == IceNegoHelper.P2P_TYPE_RELAY){
				return true;
			}
			SessionInfo session	= ProtocolHub.getInstance().getSessionInfo();
			if(session.getNatType() == IceNegoHelper.P2P_TYPE_RELAY){
				return true;
			}
		}
		return false;
	}
	/**
	 * Any open dialog is dismissed first so only this notice shows; it cannot be closed by
	 * touching outside, only through its button.
	 */
	private void popLivePlayNotSupportedDialog(){
		DialogUtil.dissMissDialog();
		DialogUtil.popOkDialog(
				this,
				"当前网络不支持远程模式看直播,请切换手机或盒子网络再试",
				"抱歉",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DialogUtil.dissMissDialog();
					}
				}).setCanceledOnTouchOutside(false);
	}

/*************************************************节目预告******************************************************/
	private void initEpgListContent(){
		// Inflates the guide panel on its own (onCreate adds it to the root) with one day button
		// and one list page per entry of epg_tag_list; the first is labelled today and each later
		// one with the weekday of the next date.
		LayoutInflater inflater = getLayoutInflater();
		View view =inflater.inflate(R.layout.tv_list_epg_layout,null);
		mEpgListLayout = (LinearLayout) view.findViewById(R.id.epg_layout_root);
		mEpgTitleBarLayout = (RelativeLayout) view.findViewById(R.id.head_back);
		epgbackView = (ImageView) view.findViewById(R.id.back);
		epgTitleView = (TextView) view.findViewById(R.id.headTitle);
		epgbackView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				epgLayoutHide();
				mCurState = STATE_PROG_LIST;
				startSmoothTo(0,0, CMD_SCROLL_SCREEN);
			}
		});
		mEpgScrollView = (HorizontalScrollView) view.findViewById(R.id.epg_scrolllayout);
		mEpgDayLayout = (LinearLayout) view.findViewById(R.id.epg_days_layout);
		mEpgListPager = (ViewPager) view.findViewById(R.id.epg_list_pager);
		
		String[] daysStr = mResources.getStringArray(R.array.epg_tag_list);
		
		mEpgDayLayout.removeAllViews();
		mEpgListPager.removeAllViews();
		
		View pagerView = null;
		ArrayList<View> listViews = new ArrayList<View>();
		
		Button vbGroup = null;
		LinearLayout.LayoutParams lp = null;
		
		Date now = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		for(int i=0;i<daysStr.length;i++){
			vbGroup = new Button(this);
			vbGroup.setTextSize(TypedValue.COMPLEX_UNIT_PX,mResources.getDimensionPixelOffset(R.dimen.GroupBtnTextSize));
			vbGroup.setTextColor(mResources.getColor(R.color.black));
			vbGroup.setBackgroundResource(R.drawable.group_item_selector);
			vbGroup.setOnClickListener(epgDayItemBtnClickListener);
			
			if(i==0){
				vbGroup.setText(R.string.epg_today);
			}else{
				c.add(Calendar.DAY_OF_MONTH, 1);
				// daysStr is indexed Sunday-first, so it needs at least 7 entries; epgLayoutHide
				// and the strip scroll also assume 7 pages. Example: today is Friday, i=1 moves to
				// Saturday, DAY_OF_WEEK 7, label daysStr[6].
				int weekDay = c.get(Calendar.DAY_OF_WEEK)-1;             //Calendar.DAY_OF_WEEK值域为[1-7],故自减1
				vbGroup.setText(daysStr[weekDay]);
			}
			vbGroup.setTag(i);
			lp = new LinearLayout.LayoutParams(
					mResources.getDimensionPixelOffset(R.dimen.GroupItemLayoutWidth), 
					mResources.getDimensionPixelOffset(R.dimen.GroupItemLayoutHeight));
			mEpgDayLayout.addView(vbGroup,lp);
			
			pagerView = inflater.inflate(R.layout.tv_list_pager_item_layout, null);
			ListView epgListView = (ListView) pagerView.findViewById(R.id.prog_list_view);
			epgListView.setAdapter(new EpgItemAdapter());
			listViews.add(pagerView);
		}
		mEpgPagerAdapter = new MyPagerAdapter(listViews);
		mEpgListPager.setAdapter(mEpgPagerAdapter);
		mEpgListPager.setOnPageChangeListener(epgPagerChangerListener);
	}

	private View.OnClickListener epgDayItemBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// The tag is the page index set when the button was built.
			int index = (Integer)view.getTag();
			if(index != selectedEpgPagerIndex){
				mEpgListPager.setCurrentItem(index,false);
			}
		}
	};
	private ViewPager.OnPageChangeListener epgPagerChangerListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageScrollStateChanged(int state) {
		
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		}
		
		// Moves the day highlight, shows the waiting bar when this page holds no real data, and
		// requests the schedule for today plus position for curEpgProg; selectedDay is set to that
		// same day so the handler keeps only the matching reply.
		@Override
		public void onPageSelected(int position) {
			Button btn = (Button)mEpgDayLayout.getChildAt(selectedEpgPagerIndex);
			btn.setBackgroundResource(R.drawable.group_item_selector);
			selectedEpgPagerIndex = position;
			btn = (Button)mEpgDayLayout.getChildAt(selectedEpgPagerIndex);
			btn.setBackgroundResource(R.drawable.group_item_select);
			
			View  mainView = mEpgPagerAdapter.mListViews.get(selectedEpgPagerIndex);
			ListView listView = (ListView) mainView.findViewById(R.id.prog_list_view);
			EpgItemAdapter adapter = (EpgItemAdapter) listView.getAdapter();
			// Real data already on the page stays visible while the new request runs and is
			// replaced when the reply arrives.
			if(adapter.epgEvents == null || (adapter.epgEvents != null && adapter.epgEvents.length>0 
					&& adapter.epgEvents[0].getServiceId() == -1)){  // 没数据
				mainView.findViewById(R.id.waitbar_layout).setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
			}
			
			Calendar c = Calendar.getInstance();
			Date now = new Date();
			c.setTime(now);
			c.add(Calendar.DAY_OF_MONTH, position);
			Date requestDate = c.getTime();
			doRequestScheduleEpg(curEpgProg,requestDate);
			selectedDay = c.get(Calendar.DAY_OF_YEAR);
			
			// tryScrollSuit
			int itemLen = mResources.getDimensionPixelOffset(R.dimen.GroupItemLayoutWidth);
			tryScrollGroupLayoutSuit(mEpgScrollView, itemLen, 7, selectedEpgPagerIndex);
		}
	};
	
	private TitleBarLayout.OnTitleClickListener epgBackClickListener = new TitleBarLayout.OnTitleClickListener() {
		@Override
		public void onItemClick(View v) {
			// Only clicks on a title bar element other than the title itself go back to the list.
			if(v.getId() != R.id.title){
				epgLayoutHide();
				mCurState = STATE_PROG_LIST;
				startSmoothTo(0,0, CMD_SCROLL_SCREEN);
			}
		}
	};
	
	/**
	 * epgEvents is replaced whole by the CMD_REFRESH_DAYS_EPG handler; null shows no rows.
	 */
	private class EpgItemAdapter extends BaseAdapter{
		EpgEvent[] epgEvents;
		@Override
		public int getCount() {
			return epgEvents == null ? 0 : epgEvents.length;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EpgItemViewHolder holder;
			if(convertView == null) {
				convertView = LayoutInflater.from(TvProgramPlayActivity.this).
									inflate(R.layout.tv_list_epg_item, null);
				holder = new EpgItemViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (EpgItemViewHolder) convertView.getTag();
			}
			// Service id -1 marks the placeholder: no start time, and the reminder button hidden
			// but still taking its space. Times print as two-digit local hours and minutes, for
			// example 07:05.
			if(epgEvents[position].getServiceId() != -1 ){
				Date startTime = new Date(epgEvents[position].getStartTime());
				holder.epgTimeText.setText(String.format("%02d:%02d",startTime.getHours(),startTime.getMinutes()));
				holder.bookingBtn.setVisibility(View.VISIBLE);
			}else{
				holder.epgTimeText.setText("");
				holder.bookingBtn.setVisibility(View.INVISIBLE);
			}
			
			holder.epgContentText.setText(epgEvents[position].getName_zh());
			
			return convertView;
		}
		
	}
	private class EpgItemViewHolder {
		private TextView epgTimeText;
		private TextView epgContentText;
		private Button bookingBtn;
		public EpgItemViewHolder(View view) {
			epgTimeText = (TextView) view.findViewById(R.id.epg_time_text);
			epgContentText = (TextView) view.findViewById(R.id.epg_content);
			bookingBtn = (Button) view.findViewById(R.id.epg_remind_btn);
		}
	}
    /**
     * The program whose schedule the guide shows; set by epgLayoutShown and used on every day
     * change.
     */
    private Program curEpgProg;
    private ImageView epgbackView;
	/**
	 * The one outstanding schedule request, cancelled when replaced or when the guide closes.
	 */
	private SIRequest schRequest;
	
	/**
	 * Binds the guide to relateProg and resets it to today.
	 */
	private void epgLayoutShown(Program relateProg){
		mEpgListLayout.setVisibility(View.VISIBLE);
		curEpgProg = relateProg;
		epgTitleView.setText(relateProg.getName());
		Date now = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		selectedDay = c.get(Calendar.DAY_OF_YEAR);
		selectedEpgPagerIndex = mEpgListPager.getCurrentItem();
		if (selectedEpgPagerIndex == 0) {  //ViewPager 还在第0页，不会触发onPageSelected函数；
			doRequestScheduleEpg(relateProg, new Date());
			Button btn = (Button)mEpgDayLayout.getChildAt(0);
			btn.setBackgroundResource(R.drawable.group_item_select);
		} else {
			mEpgListPager.setCurrentItem(0,false); //防止第0页不进入onPageSelected函数体内，刷新进度条
		}
	}
	/**
	 * Cancels the schedule request and puts all seven pages back into the waiting state, so
	 * reopening the guide never first shows another channel's schedule.
	 */
	private void epgLayoutHide(){
		if(schRequest != null){
			schRequest.cancelRequest();
		}
		for(int i=0;i<7;i++){
			View mainView = mEpgPagerAdapter.mListViews.get(i);
			mainView.findViewById(R.id.prog_list_view).setVisibility(View.INVISIBLE);
			mainView.findViewById(R.id.waitbar_layout).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Only one schedule request is outstanding at a time, since a new one cancels the last. The
	 * reply, null or not, goes to mHandler, which applies the day filter and the placeholder.
	 */
	private synchronized void doRequestScheduleEpg(Program prog,Date date){
		if(schRequest != null){
			schRequest.cancelRequest();
		}
		schRequest = prog.retrieveSchedEvents(new EventListener() {
			@Override
			public void postEvent(EpgEvent[] event) {
				mHandler.sendMessage(mHandler.obtainMessage(CMD_REFRESH_DAYS_EPG, event));
			}
		}, date, 5000);
	}

	/**
	 * Orientation state for the sensor listener: the first four record which orientation was last
	 * requested, mClick marks a pending button-driven change and mClickLand whether the button
	 * last chose landscape.
	 */
	private boolean mIsLand = false;
	private boolean mIsPortrait = false;
	private boolean mIsReversePortrait = false;
	private boolean mIsReverseLand = false;
	private boolean mClick = false;
	private boolean mClickLand = false;

	private final void startListener() {
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button alternates between landscape and portrait; mClick makes the sensor
				// listener ignore reverse orientations until the device is turned to match.
				mClick = true;
				if(!mClickLand) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					mClickLand = true;
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mClickLand = false;
				} 
			}
		};

		mOrientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int rotation) {
				// Rotation is in degrees with 0 upright; -1 for an unknown angle matches no
				// branch. Ranges: 0-45 and 315 up portrait, 46-134 reverse landscape, 135-225
				// reverse portrait, 226-314 landscape.
				if (((rotation >= 0) && (rotation <= 45)) || (rotation >= 315)) {
					// After a click to portrait, reaching the upright range only records it;
					// otherwise portrait is requested once, until another orientation clears
					// mIsPortrait.
					if(mClick && !mClickLand) {
						mClick = false;
						mIsLand = false;
						mIsPortrait = true;
						mIsReversePortrait = false;
						mIsReverseLand = false;
					} else if(!mIsPortrait) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mIsLand = false;
						mIsReversePortrait = false;
						mIsReverseLand = false;
						mIsPortrait = true;
						mClickLand = false;
					}
				} else if (rotation >= 135 && rotation <= 225) {
					// Reverse orientations are ignored while a button-driven change is pending.
					if(!mClick && !mIsReversePortrait) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						mIsLand = false;
						mIsReversePortrait = true;
						mIsReverseLand = false;
						mIsPortrait = false;
						mClickLand = false;
					}
				} else if (rotation > 225 && rotation < 315) {
					// After a click to landscape, turning the device to landscape only confirms
					// the state without a new request.
					if(mClick && mClickLand) {
						mClick = false;
						mIsLand = true;
						mIsPortrait = false;
						mIsReversePortrait = false;
						mIsReverseLand = false;
					} else if(!mIsLand) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						mIsLand = true;
						mIsReversePortrait = false;
						mIsReverseLand = false;
						mIsPortrait = false;
						mClickLand = true;
					}
				} else if (rotation > 45 && rotation < 135) {
					if(!mClick && !mIsReverseLand) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						mIsLand = false;
						mIsReversePortrait = false;
						mIsReverseLand = true;
						mIsPortrait = false;
						mClickLand = true;
					}
				}
			}
		};
		mScreenOrientationButton.setOnClickListener(onClickListener);
	}
	
	private boolean isScreenOrientationPortrait() {
		return mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * 因为使用了sensor控制屏幕方向，所以当前的canvas的宽高，取决于physical orientation
	 * 即要拿设备根据重力感应而得出的方向来分析
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Layout changes apply only while the preview is visible. Landscape hides the code rate
		// list, title bar and channel list, clears the status bar tint, goes full screen and
		// stretches the preview; portrait undoes these, restores the fixed preview height and
		// rebuilds the group pages, which also reselects the current group.
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏    
			if(mPreviewLayout.getVisibility() == View.VISIBLE) {
				mCodeRateListView.setVisibility(View.INVISIBLE);
				mProgTitleBarLayout.setVisibility(View.GONE);
				tintManager.setStatusBarTintResource(R.color.transparent);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		        mScreenOrientationButton.setImageResource(R.drawable.play_gosmall);
		        if(mMediaController != null) {
		        	mMediaController.setVisibility(View.GONE);
		        }
		        ViewGroup.LayoutParams lp = mPreviewLayout.getLayoutParams();
		        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		        mPreviewLayout.setLayoutParams(lp);
		        mMediaController.reloadControllerData();
		        mListLayout.setVisibility(View.GONE);
		        mAdVideoView.changePlayMode(2);
		        mVideoView.changePlayMode(2);
			}
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {                             
        	if(mPreviewLayout.getVisibility() == View.VISIBLE) {
        		mCodeRateListView.setVisibility(View.INVISIBLE);
        		mProgTitleBarLayout.setVisibility(View.VISIBLE);
        		tintManager.setStatusBarTintResource(R.color.tab_head_back);
        		// With FLAG_FULLSCREEN as the mask only that bit changes;
        		// FLAG_FORCE_NOT_FULLSCREEN lies outside the mask, so this call just clears full
        		// screen.
        		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        		mScreenOrientationButton.setImageResource(R.drawable.play_gofull);
        		if(mMediaController != null) {
        			mMediaController.setVisibility(View.GONE);
        		}
        		ViewGroup.LayoutParams lp = mPreviewLayout.getLayoutParams();
        		lp.height = mResources.getDimensionPixelOffset( R.dimen.tv_list_video_preview_height);
        		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        		mPreviewLayout.setLayoutParams(lp);
        		initGroupItems();
        		mListLayout.setVisibility(View.VISIBLE);
        		mAdVideoView.changePlayMode(1);
        		mVideoView.changePlayMode(1);
        	}
        }
	}
	/**********************************************视频部分******************************************************/
	private Uri mCurAdUri;
	/**
	 * Seconds left on the advert countdown; 0 or less means none, and stopAdCountDown sets -1 so a
	 * later onPrepared does not start one.
	 */
	private int mAdTotalCount = 0;
	/**
	 * mIsAdPlaying keeps the live player from starting by itself; mIsAdNeedPlay allows one advert
	 * per stream request, and mIsChangeCodeRate, set by the code rate list, makes the next request
	 * skip it.
	 */
	private boolean mIsAdPlaying = false;  //广告是否正在播放
	private boolean mIsAdEnable = true;    //广告可播播放
	private boolean mIsAdNeedPlay = true;  //每一次的请求只播放一次广告
	private boolean mIsChangeCodeRate = false;
	
	/**
	 * Ticks once a second on mHandler. Example: duration 5 shows 5 on prepare, then 4, 3, 2, 1,
	 * and on the fifth tick the count reaches 0 and live video starts.
	 */
	private Runnable AdCountDownRunnable = new Runnable() {
		@Override
		public void run() {
			mAdTotalCount -= 1;
			if (mAdTotalCount <= 0) {
				afterAdStartVideo();
			} else {
				mCountDownTextView.setText(""+mAdTotalCount);
				mHandler.postDelayed(AdCountDownRunnable,1000);
			}
		}
	};
	/**
	 * Receives LiveMediaController's playback steps; while an advert plays, the URI callbacks keep
	 * the live player from starting, leaving afterAdStartVideo to start it.
	 */
	private class ControllerListener extends LiveMediaController.LiveMediaControllerListener {
		@Override
		public void replayCurProg(Program prog) {
			if(!mIsAdPlaying) {
				showMediaBufferingIndicator();
			}
		}

		@Override
		public void replayCurUri(Uri uri) {
			if(!mIsAdPlaying) {
				mVideoView.setPlayWhenReady(true);
				showMediaBufferingIndicator();
			} else {
				mVideoView.setPlayWhenReady(false);
			}
		}

		@Override
		public void prepareSetPlayUri(Uri uri) {
			if(mIsAdPlaying) {
				mVideoView.setPlayWhenReady(false);
			} else {
				mVideoView.setPlayWhenReady(true);
			}
		}

		@Override
		public void prepareGetPlayUri(LiveMediaController mediaController) {
			// A request caused by a code rate change plays no advert; any other request allows
			// one.
			if(mIsChangeCodeRate) {
				mIsChangeCodeRate = false;
				mIsAdNeedPlay = false;  //切码流时不再播放广告
			} else {
				mIsAdNeedPlay = true;  //每一次的请求只播放一次广告
			}
			// If the box reports a prepared status, showing the view and choosing advert or video
			// waits for resourcePreparedForGetPlayUri; otherwise it happens here.
			if(boxInfo != null && boxInfo.isSupportTvPreparedStatus){
				
			}else{
				preparePlayView();
				tryPlayAdOrVideo();
			}
		}
		
		@Override
		public void noticeOccurred(int flag, String msg) {
			if(flag == 1) {
				hideNoticeBox();
			} else {
				showNoticeBox(msg);
			}
		}

		@Override
		public void resourcePreparedForGetPlayUri() {
			if(boxInfo != null && boxInfo.isSupportTvPreparedStatus){
				preparePlayView();
				tryPlayAdOrVideo();
			}
		}

		@Override
		public void codeRateListPrepared(SparseArray<String> codeRates, int defaultIndex) {
			// -1 stands for no stored rate, in which case the controller's default index is
			// adopted. The label shows only when the stored rate is a key in the list, and the
			// parameter bar hides 2 s later.
			if(RuntimingConfig.getCodeRate() == -1){
				RuntimingConfig.setCodeRate(defaultIndex);
			}
			int codeRateIndex = RuntimingConfig.getCodeRate();
			String currentCodeRate = codeRates.get(codeRateIndex);
			if(currentCodeRate != null) {
				mCodeRate.setText(currentCodeRate);
				mCodeRate.setVisibility(View.VISIBLE);
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						mPlayParamsBack.setVisibility(View.INVISIBLE);
					}
				}, 2000);
			} else {
				mCodeRate.setVisibility(View.GONE);
			}
			mCodeRateAdapter.codeRates = codeRates;
		}
	}
	TxPlayer.OnErrorListener mErrorListener = new TxPlayer.OnErrorListener() {
		@Override
		public boolean onError(TxPlayer tp, int framework_err, int impl_err) {
			// An advert playback error skips straight to live video.
			afterAdStartVideo();
			return true;
		}
	};
	TxPlayer.OnPreparedListener mPreparedListener = new TxPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(TxPlayer tp) {
			startAdCountDown();
		}
	};
	TxPlayer.OnCompletionListener mCompletionListener = new TxPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(TxPlayer tp) {
			// While a countdown runs it decides when live video starts, so completion only acts
			// without one, for example when the advert had no duration.
			if (mAdAttentionLayout.getVisibility() != View.VISIBLE) {
				afterAdStartVideo();
			}
		}
	};
	private void startAdCountDown() {
		if (mAdTotalCount > 0) {
			mCountDownTextView.setText(""+mAdTotalCount);
			mAdAttentionLayout.setVisibility(View.VISIBLE);
			mHandler.postDelayed(AdCountDownRunnable, 1000);
		}
	}
	/**
	 * The same advert teardown as the start of afterAdStartVideo, without bringing up the live
	 * view.
	 */
	private void clearAdVideoView() {
		this.mIsAdPlaying = false;
		stopAdCountDown();
		mAdVideoView.stop();
		mAdVideoView.setVisibility(View.GONE);
		if (mAdVideoView.getParent() != null) {
			mPreviewLayout.removeView(mAdVideoView);
		}
	}
	private void stopAdCountDown() {
		mAdTotalCount = -1;
		mAdAttentionLayout.setVisibility(View.GONE);
		mHandler.removeCallbacks(AdCountDownRunnable);
	}
	
	private void showMediaBufferingIndicator() {
		hideNoticeBox();
		mBufferView.setVisibility(View.VISIBLE);
	}
	
	private void hideNoticeBox() {
		 mNoticeBox.setVisibility(View.GONE);
	}
	
	/**
	 * The notice replaces the buffering indicator; while it is visible afterAdStartVideo does not
	 * start live playback.
	 */
	private void showNoticeBox(String message) {
		mBufferView.setVisibility(View.INVISIBLE);
		mNoticeBox.setText(message);
		mNoticeBox.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Accepts only video adverts. The countdown comes from the "duration" key of the param JSON
	 * (-1 if absent) and the file name from mparam; the URI is set only when that file exists in
	 * the advert's directory, otherwise a refresh is asked for and false returned. Malformed JSON
	 * also returns false.
	 */
	private boolean parseAdvertisingParam(Advertising advertising) {
		boolean result = false;
		int mMType = advertising.getMType();
		mCurAdUri = null;
		mAdTotalCount = 0;
		if(mMType == ADType.VIDEO) {
			String adParam = advertising.getParam();
			String mParam = advertising.getMparam();
			try {
				if(adParam != null) {
					mAdTotalCount = new JSONObject(adParam).optInt("duration", -1);  //广告时长
				}
				if(mParam != null) {
					String filename = new JSONObject(mParam).optString("filename");
					String realName = NetADManager.getInstance().getCurrentADAbsoluteDir(advertising.getId()) + filename;
					File file = new File(realName);
					if(file.exists()) {
						mCurAdUri = Uri.parse(realName);
					} else {
						NetADManager.getInstance().tryRefreshAD();
						return result;
					}
				}
				result = true;
			} catch (JSONException e) {
			}		
		}
		return result;
	}
	
	/**
	 * Gives the full path of a picture advert's file, or null for a non-picture advert, missing
	 * mparam, malformed JSON, or a missing file after asking for a refresh.
	 */
	private String parseAudioBackgroudAd(Advertising advertising) {
		String audioBackgroudAdUri = null;
		int mMType = advertising.getMType();
		if(mMType == ADType.PIC) {
			String mParam = advertising.getMparam();
			if(mParam != null) {
				try {
					String filename = new JSONObject(mParam).optString("filename");
					audioBackgroudAdUri = NetADManager.getInstance().getCurrentADAbsoluteDir(
							advertising.getId()) + filename;
					File file = new File(audioBackgroudAdUri);
					if(!file.exists()) {
						NetADManager.getInstance().tryRefreshAD();
						return null;
					}
				} catch (JSONException e) {}
			}
		}

		return audioBackgroudAdUri;
	}
	
	/**
	 * An eligible advert with a usable file starts the advert path and returns; otherwise the live
	 * view is set up with the buffering indicator and the audio background. The live view is
	 * removed and re-added at index 0 so it sits beneath the other preview children.
	 */
	private void tryPlayAdOrVideo() {
		hideNoticeBox();
		stopAdCountDown();
		if(mIsAdEnable && mIsAdNeedPlay) {
			Advertising ad = NetADManager.getInstance().getAdvertising(VIDEO_AD_SPACE_ID);
			if(ad != null && parseAdvertisingParam(ad)) {
				startAdVideo();
				return;
			}
		}
		prepareAudioBackgroud();
		mAdAttentionLayout.setVisibility(View.GONE);
		showMediaBufferingIndicator();
		if(mAdVideoView.getParent() != null) {
			mPreviewLayout.removeView(mAdVideoView);
		}
		if(mVideoView.getParent() != null) {
			mPreviewLayout.removeView(mVideoView);
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if(mVideoView.getParent() == null) {
			mPreviewLayout.addView(mVideoView,0,lp);
		}
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.setFocusable(true);
		mVideoView.setFocusableInTouchMode(true);
	}
	/**
	 * With rate 255 the background view is kept but blanked and hidden, otherwise it is removed.
	 */
	private void preparePlayView(){
		if(RuntimingConfig.getCodeRate() == 255) { // 仅音频
			if(mAudioBackgroud.getParent() != null) {
				mAudioBackgroud.setImageDrawable(null);
				mAudioBackgroud.setVisibility(View.GONE);
			}
		} else {
			if(mAudioBackgroud.getParent() != null) {
				mAudioBackgroud.setImageDrawable(null);
				mPreviewLayout.removeView(mAudioBackgroud);
			}
		}
		
		// The first time the preview appears, the scroller is reset to 0,0 and the list slides
		// down by the preview height: currY runs from 0 to minus that height.
		if(mPreviewLayout.getVisibility() == View.GONE) {
			mPreviewLayout.setVisibility(View.VISIBLE);
			mMediaController.setPlayWindowVisible(true);
			int previewHeight = mResources.getDimensionPixelOffset(R.dimen.tv_list_video_preview_height);
            mScroller.setFinalX(0);
            mScroller.setFinalY(0);
			startSmoothTo(0,- previewHeight,CMD_SCROLL_LIST);
		}
	}
	private void prepareAudioBackgroud() {
		if(RuntimingConfig.getCodeRate() == 255) { // 仅音频
			if(mAudioBackgroud.getParent() == null) {
				FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				mPreviewLayout.addView(mAudioBackgroud,1,vlp);
			}
			mAudioBackgroud.setVisibility(View.VISIBLE);
			setAudioBackgroud();
		} else {
			if(mAudioBackgroud.getParent() != null) {
				mPreviewLayout.removeView(mAudioBackgroud);
			}			
		}
	}
	/**
	 * Decodes the picture off the main thread: the advert picture for space 11 when present and
	 * decodable, else the default background. The result is applied through mHandler only if the
	 * background view is still visible by then.
	 */
	private void setAudioBackgroud() { //设置默认背景或者广告背景
		// createBitmap
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bitmap decodeBitmap;
				Advertising ad = NetADManager.getInstance().getAdvertising(AUDIO_BACKGROUD_AD_SPACE_ID);
				if(ad != null) {
					String backgroud = parseAudioBackgroudAd(ad);
					if(backgroud == null){
						decodeBitmap = BitmapFactory.decodeResource(mResources, R.drawable.videoview_background);
					}else{
						decodeBitmap = BitmapFactory.decodeFile(backgroud);
						if(decodeBitmap == null) {
							decodeBitmap = BitmapFactory.decodeResource(mResources, R.drawable.videoview_background);
						}
					}
				} else {
					decodeBitmap = BitmapFactory.decodeResource(mResources, R.drawable.videoview_background);
				}
				final Bitmap backgroudBitmap = decodeBitmap;
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(mAudioBackgroud.getVisibility() == View.VISIBLE) {
							mAudioBackgroud.setImageBitmap(backgroudBitmap);
						}
					}
				});
			}
		}).start();
	}
	/**
	 * Ends any advert (state, countdown, view) and shows the live view with the audio background;
	 * live playback starts unless a notice is showing.
	 */
	private void afterAdStartVideo(){
		this.mIsAdPlaying = false;
		stopAdCountDown();
		mAdVideoView.stop();
		mAdVideoView.setVisibility(View.GONE);
		if (mAdVideoView.getParent() != null) {
			mPreviewLayout.removeView(mAdVideoView);
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if(mVideoView.getParent() == null) {
			mPreviewLayout.addView(mVideoView, 0, lp);
		}
		prepareAudioBackgroud();
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.setFocusable(true);
		mVideoView.setFocusableInTouchMode(true);
	    if (mNoticeBox.getVisibility() != View.VISIBLE) {
			mVideoView.setPlayWhenReady(true);
			mVideoView.start();
		}
	}
	/**
	 * Stops and removes the live view, then re-adds the advert view at index 0 and plays
	 * mCurAdUri; its onPrepared starts the countdown.
	 */
	private void startAdVideo() {
		this.mIsAdPlaying = true;
		mVideoView.stop();
		mVideoView.setVisibility(View.GONE);
		if (mVideoView.getParent() != null) {
			mPreviewLayout.removeView(mVideoView);
		}
		if (mIsAdPlaying) {
			mAdVideoView.setVisibility(View.GONE);
			mAdVideoView.stop();
			if(mAdVideoView.getParent() != null) {
				mPreviewLayout.removeView(mAdVideoView);
			}	
		}
		mBufferView.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if(mAdVideoView.getParent() == null) {
			mPreviewLayout.addView(mAdVideoView, 0, lp);
		}
		mAdVideoView.setPlayWhenReady(true);
		mAdVideoView.setUri(mCurAdUri);
		mAdVideoView.setVisibility(View.VISIBLE);
	}
	
	private View.OnClickListener videoCodeRateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A second tap on the rate label closes the list.
			if(mCodeRateListView.getVisibility() == View.VISIBLE) {
				mCodeRateListView.setVisibility(View.INVISIBLE);
			} else {
				int[] location = new int[2];
				v.getLocationInWindow(location);
				int x = location[0];
				int width = mCodeRateListView.getWidth();
				// Centres the list under the label: x = labelX - (listWidth - labelWidth) / 2.
				// Example: a label at 600 and 100 wide with a 300-wide list gives x 500, so both
				// centre on 650.
				x -= (width - v.getWidth()) / 2;
				mCodeRateListView.setX(x);
				mCodeRateAdapter.notifyDataSetInvalidated();
				mCodeRateListView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**********************************************************************************************************/

	private class VideoCodeRateAdapter extends BaseAdapter {
		/**
		 * Keys are the values written to RuntimingConfig when a row is chosen, values are their
		 * labels; positions follow SparseArray key order.
		 */
		SparseArray<String> codeRates = new SparseArray<String>();

		@Override
		public int getCount() {
			return codeRates.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return codeRates.keyAt(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = LayoutInflater.from(TvProgramPlayActivity.this).
									inflate(R.layout.tv_list_code_rate_item, null);
				VideoCodeRateItemHolder holder = new VideoCodeRateItemHolder();
				holder.codeRateName = (TextView) convertView.findViewById(R.id.code_rate_txt);
				convertView.setTag(holder);
			}
			VideoCodeRateItemHolder holder = (VideoCodeRateItemHolder) convertView.getTag();
			holder.codeRateName.setText(codeRates.valueAt(position));
			holder.codeRateName.setTextColor(Color.WHITE);
			// The row whose key equals the stored rate is red and the rest white; the colour is
			// reset on every bind because row views are recycled.
			if(codeRates.keyAt(position) == RuntimingConfig.getCodeRate()) {
				holder.codeRateName.setTextColor(Color.RED);
			}
			return convertView;
		}
	}
	
	private class VideoCodeRateItemHolder {
		TextView codeRateName;
	}
	
	private AdapterView.OnItemClickListener onCodeRateItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int codeRate = mCodeRateAdapter.codeRates.keyAt(position);
			// Choosing the rate already in use does nothing. Otherwise the same program is
			// replayed with mIsChangeCodeRate set, so that request skips the advert.
			if(codeRate != RuntimingConfig.getCodeRate()) {
				RuntimingConfig.setCodeRate(codeRate);
				ProgramGroup group = mProgManager.getCurrentPubGroup();
				mVideoView.set3DMode(is3DGroup(group));
				int curGroupIndex = mProgManager.getCurrentPubGroupIndex();
				int progIndex = group.getCurrentIndex();
				mCodeRateListView.setVisibility(View.INVISIBLE);
				if(mCodeRateAdapter.codeRates != null && 
						position < mCodeRateAdapter.codeRates.size()) {
					mCodeRate.setText(mCodeRateAdapter.codeRates.valueAt(position));
				}
				mControllerListener.enable();
				mIsChangeCodeRate = true;
				mMediaController.playLiveStream(curGroupIndex, progIndex,false);
			}
		}
	
	};
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch going down outside the open code rate list closes it and is consumed, so it does
		// not also reach the view underneath.
		if(ev.getAction() == MotionEvent.ACTION_DOWN && mCodeRateListView.getVisibility() == View.VISIBLE) {
			float x = ev.getRawX();
			float y = ev.getRawY();
			Rect r = new Rect();
			mCodeRateListView.getGlobalVisibleRect(r);
			if(!r.contains((int)x, (int)y)) {
				mCodeRateListView.setVisibility(View.INVISIBLE);
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back goes out one level at a time: from the guide it returns to the list panel, in
		// landscape it presses the orientation button, and only in portrait does it stop both
		// players and finish. Other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(mCurState == STATE_EPG_LIST){
				epgLayoutHide();
				mCurState = STATE_PROG_LIST;
				mMediaController.setPlayWindowVisible(false);
				startSmoothTo(0,0, CMD_SCROLL_SCREEN);
			}else{
				if(!isScreenOrientationPortrait()) {
					mScreenOrientationButton.performClick();
	        	} else {
	        		if(mMediaController != null){
	        			mMediaController.onInactive();
	        		}
					mAdVideoView.stop();
					if (mVideoView != null) {
						mVideoView.stop();
					}
					finish();
	        	}
			}
		}else{
			 handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}
	/**
	 * Serves a fixed list of pre-inflated pages that are added to and removed from the ViewPager
	 * but never recreated, so list views and their adapters survive paging; each page object is
	 * the view itself, hence the identity test.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(mListViews.get((position)));
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}
	}
}
