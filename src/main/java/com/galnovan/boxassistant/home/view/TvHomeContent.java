/*
 * Home page of the TV section. It shows a grid of entries drawn over a video area with a play
 * button, a title bar that reflects the connection state, and a bottom voice layout. Entries that
 * need a set-top box open the box-search popup when ConnectionManager has no target; otherwise
 * they start the matching activity. The popup is a PopDiscoverView created on first use and
 * reused. It can also be opened by a "showPopDiscover" event, which the constructor registers for
 * and finish() unregisters. The back key, onDetach and hidePopupView each close the popup.
 */
package com.galnovan.boxassistant.home.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.HomeContentIf;
import com.galnovan.boxassistant.shop.TxShopMainActivity;
import com.galnovan.boxassistant.tv.boxapp.AppRecommendActivity;
import com.galnovan.boxassistant.tv.live.TvProgramPlayActivity;
import com.galnovan.boxassistant.tv.mediashare.FileFlyMailActivity;
import com.galnovan.boxassistant.tv.tvremote.TvRemoteActivity;
import com.galnovan.boxassistant.tv.tvremote.widget.BottomLayout;
import com.galnovan.boxassistant.utils.EventNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TvHomeContent extends RelativeLayout implements HomeContentIf, EventNotification.ENListener {
	private Context mContext;
	private GridView mGridView;
	private TitleBarLayout mTitleBar;
	private ArrayList< HashMap<String, Object> > mItemMap = new ArrayList< HashMap<String,Object> >();
	private PopDiscoverView popDiscover;
	private ImageButton mFullscreenBtn;
	private BottomLayout mMatchLayout;
	private FrameLayout mSurfaceParent;

	/**
	 * Grid positions, matching the order of images and titles in initContentItem. The first three
	 * need a connected box; the shop entry does not.
	 */
	public static final int MODE_TOUCH_AND_KEY_PRESS = 0;
	public static final int MODE_SCREEN_SHARE = 1;
	public static final int APP_RECOMMENDATION = 2;
	public static final int GALNOVAN_SHOP = 3;

	public TvHomeContent(Context context) {
		super(context);
		init(context);
		EventNotification.getInstance().addListener("showPopDiscover" , this);	// 监听显示搜索框的通知
	}

	@Override
	public View getView() {
		return this;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 如果用户按了返回键，先判断搜索机顶盒的悬浮窗有没有显示，显示了就消失
		if(keyCode==KeyEvent.KEYCODE_BACK &&
				popDiscover!=null && popDiscover.isShowing()){
			popDiscover.hide();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void finish() {
		EventNotification.getInstance().removeListener("showPopDiscover" , this); //移除监听
	}

	@Override
	public void onEvent(Object event) {	//回调函数
		// The event payload is ignored; any "showPopDiscover" notification opens the popup.
		showPopupView();
	}

	/**
	 * 初始化界面
	 */
	private void init(final Context context){
		mContext = context;
		View.inflate(mContext, R.layout.tvhome_content_layout, this);
		mGridView = (GridView)findViewById(R.id.home_content_gridview);
		mTitleBar = (TitleBarLayout)findViewById(R.id.title_bar);
		mTitleBar.setTitle(R.string.no_connection);

		mSurfaceParent = new HomeContentSurface(mContext);
		mSurfaceParent.setBackgroundResource(R.drawable.videoview_background);//设置视频区背景
		((ViewGroup)mGridView.getParent()).addView(mSurfaceParent,0);	//插入到最底层，被后面的视图覆盖
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		mFullscreenBtn = new ImageButton(mContext);
		mFullscreenBtn.setBackgroundResource(0);	//设置背景
		int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.live_tag_button_padding);
		mFullscreenBtn.setPadding(padding, padding / 2, padding, padding / 2);	//设置填充
		mFullscreenBtn.setImageResource(R.drawable.live_play_selector);
		mSurfaceParent.addView(mFullscreenBtn, layoutParams);

		mFullscreenBtn.setOnClickListener(new OnClickListener() {	//已连接机顶盒时跳转到直播播放界面
			@Override
			public void onClick(View v) {
				if (ConnectionManager.getInstance().getTarget()!=null) {
					Intent intent = new Intent(mContext, TvProgramPlayActivity.class);
					mContext.startActivity(intent);
				}else{
					showPopupView();// 没有与机顶盒成功连接，就搜索机顶盒
				}
			}
		});

		mMatchLayout = (BottomLayout) findViewById(R.id.home_content_match_layout);
		mMatchLayout.setVoiceDialogStateListener(new BottomLayout.VoiceDialogStateListener() {    //被外部类调用
			// Holds the music volume saved in onShow so onHide can restore it, since the stream is
			// muted while the voice dialog is open. If onHide runs without an earlier onShow, the
			// volume is set to 0.
			int currentVolume = 0;
			@Override
			public void onShow() {
				AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}

			@Override
			public void onHide() {
				AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		});

		// The voice manager takes an Activity, so with any other context it is never initialised.
		if (mContext instanceof Activity) {
			mMatchLayout.initVoiceManager((Activity)mContext);
		}

		/**
		 * 监听主页上的条目
		 */
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Any tap first closes the search popup. Because the popup is then no longer
				// showing, a reopen below starts a fresh search.
				onDetach();//隐藏搜索悬浮窗
				final BoxInfo boxInfo =  ConnectionManager.getInstance().getTarget();
				if(boxInfo==null && (position==MODE_TOUCH_AND_KEY_PRESS || position==MODE_SCREEN_SHARE || position==APP_RECOMMENDATION)) {
					// 没有连接机顶盒，显示搜索机顶盒的悬浮窗
					showPopupView();
				}else{
					switch (position) {
						case MODE_TOUCH_AND_KEY_PRESS: {	//跳转到触屏和按键界面
							Intent intent = new Intent(context, TvRemoteActivity.class);
							context.startActivity(intent);
							break;
						}
						case MODE_SCREEN_SHARE:	//跳转到 媒体分享
							// Media sharing is started only for a box found locally; other
							// connections get a toast instead.
							if(boxInfo.stbFrom == BoxInfo.STB_FROM_LOCAL){
								Intent intent = new Intent(context, FileFlyMailActivity.class);
								context.startActivity(intent);
							}else {
								Toast.makeText(context, "远程连接模式下此功能暂不可用", Toast.LENGTH_SHORT).show();
							}
							break;
						case APP_RECOMMENDATION: {
							Intent intent = new Intent(context, AppRecommendActivity.class);
							context.startActivity(intent);
							break;
						}
						case GALNOVAN_SHOP: {
							Intent intent = new Intent(context, TxShopMainActivity.class);
							Uri uri = Uri.parse("https://www.shop.example/m/shop/index.aspx");
							intent.setData(uri);
							context.startActivity(intent);
							break;
						}
						default:
							break;
					}
				}
			}
		});
	}

	@Override
	public TitleBarLayout getTitleView(){
		return mTitleBar;
	}
	@Override
	public void onDetach(){
		if( popDiscover!=null && popDiscover.isShowing()){
			popDiscover.hide();
		}
	}
	@Override
	public void onAttach(){

	}

	/**
	 * 主页中分页的图片和文字
	 */
	@Override
	public void initContentItem(){
		String[] from = { "img", "title" };
		int[] to = { R.id.home_content_item_image, R.id.home_content_item_title };
		String[] title = getContext().getResources().getStringArray(R.array.main_list);
		int[] resId = {R.drawable.touch_and_press,
				R.drawable.screen_shared ,
				R.drawable.app_recommend,
				R.drawable.taixinshop};
		mItemMap.clear();
		// The number of entries is the smaller of the image and title counts. With 5 titles in
		// main_list, only 4 entries are made.
		for(int i=0; i<((resId.length<title.length)?resId.length:title.length); i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(from[0], resId[i]);
			map.put(from[1], title[i]);
			mItemMap.add(map);
		}
		GridViewAdapter adapter = new GridViewAdapter(
				mContext, mItemMap, R.layout.home_content_item, from, to
		);
		mGridView.setAdapter(adapter);
		mGridView.setOnTouchListener(new OnTouchListener() {	//按下时改变条目文字颜色
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY(); 	//pointToPosition：Maps a point to a position in the list.
				int position = mGridView.pointToPosition(x,y);
				// The touched position is turned into a child index relative to the first visible
				// item. A touch outside every item gives -1 from pointToPosition, then an
				// out-of-range index and a null child, so nothing is recoloured.
				TvHomeContentItem item = (TvHomeContentItem) mGridView.getChildAt(position-mGridView.getFirstVisiblePosition());
				if(item!=null){
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						item.setTextColor(mContext.getResources().getColor(R.color.item_selector_color));
					}else if(event.getAction()==MotionEvent.ACTION_MOVE){
						item.setTextColor(Color.WHITE);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						item.setTextColor(Color.WHITE);
					}
				}
				// Returning false leaves click handling to the grid, so the item click listener
				// still fires.
				return false;
			}
		});
	}
	public void setTitle(CharSequence title){
		mTitleBar.setTitle(title);
	}

	/**
	 * 显示搜索机顶盒的悬浮窗
	 */
	@Override
	public void showPopupView(){
		// A single popup instance is kept once created, so its result list and timer state carry
		// over between showings.
		if(popDiscover==null){
			popDiscover = new PopDiscoverView(getContext());	//搜索机顶盒
		}
		popDiscover.showAtLocation(this);
	}
	@Override
	public boolean hidePopupView(){
		if(popDiscover==null)return false;
		// Returns true only when a visible popup was hidden. It returns false when none exists or
		// it is already closed.
		boolean ret = popDiscover.isShowing();
		if(ret)popDiscover.hide();
		return ret;
	}
	/**
	 * 根据连接状态更新标题
	 */
	@Override
	public void setTvEntryConnectState(int connectState){
		// Local and remote states both show the box name, falling back to stbId only when stbName
		// is null, and remote adds a remote suffix. If there is no target, the title is left
		// unchanged.
		if(connectState==BoxInfo.STB_FROM_LOCAL){
			final BoxInfo box = ConnectionManager.getInstance().getTarget();
			if(box!=null)
				mTitleBar.setTitle((box.stbName==null?box.stbId:box.stbName));
		}else if(connectState==BoxInfo.STB_FROM_P2P){
			final BoxInfo box = ConnectionManager.getInstance().getTarget();
			if(box!=null){
				String title = (box.stbName==null?box.stbId:box.stbName)+"(远程)";
				mTitleBar.setTitle(title);
			}
		}else if (connectState==BoxInfo.STB_CONNECTING) {
			mTitleBar.setTitle("正在连接...");
		}else {
			mTitleBar.setTitle(R.string.no_connection);
		}
	}
	/**
	 * Builds every cell as a TvHomeContentItem rather than from the resource layout passed in, so
	 * each cell sizes itself from the screen.
	 */
	private class GridViewAdapter extends SimpleAdapter{
		private List<? extends Map<String, ?>> data;
		private String[] from;
		private int[] to;
		public GridViewAdapter(Context context,
							   List<? extends Map<String, ?>> data, int resource,
							   String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.data = data;
			this.from = from;
			this.to = to;

		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is cast to TvHomeContentItem, which holds because this adapter only
			// ever returns that type.
			TvHomeContentItem view = (TvHomeContentItem)convertView;
			if(view==null){
				view = new TvHomeContentItem(mContext);
			}
			Map<String, ?> map = data.get(position);
			for(int i=0;i<to.length;i++){
				View child = view.findViewById(to[i]);
				// Pairs to[i] with from[i] and stops at the shorter array. Text views get the
				// String value, and image views get the Integer drawable id.
				if(from.length<=i )break;
				if(child instanceof TextView){
					((TextView) child).setText((String) map.get(from[i]));
				}else if(child instanceof ImageView){
					((ImageView) child).setImageResource((Integer) map.get(from[i]));
				}
			}
			return view;
		}
	}
}
