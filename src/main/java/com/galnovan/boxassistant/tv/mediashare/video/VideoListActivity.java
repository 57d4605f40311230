/*
 * Shows the stored videos in a four-column grid and sends a chosen video to the media share server
 * for playback. One handler receives events from both the grid and the server. A fly or local-play
 * event carrying a list position shows a waiting dialog and passes that video's path, type and
 * title to the server. An AV_PLAY reply dismisses the dialog and, on SUCCESS, opens the play
 * activity with the chosen position and all video ids. The handler is registered with the server
 * in onResume and removed in onDestroy.
 */
package com.galnovan.boxassistant.tv.mediashare.video;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.constants.MediaShareConstants;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.tv.mediashare.MediaShareServer;
import com.galnovan.boxassistant.tv.mediashare.adapter.VideoAdapter;
import com.galnovan.boxassistant.tv.mediashare.db.VideoDBManager;
import com.galnovan.boxassistant.tv.mediashare.model.VideoModel;
import com.galnovan.boxassistant.tv.mediashare.views.VideoDragGridView;

import java.text.SimpleDateFormat;
import java.util.List;

public class VideoListActivity extends RootActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
	
	private static final int DIALOG_WAITING = 1112;

	private VideoDragGridView mDragGridView;
	private List<VideoModel> list;
	private SimpleDateFormat format;
	private LinearLayout mainLin;
	private ImageView animalImage;
	private VideoModel model;

	/**
	 * These are static so that the static showAnimal and hiddenAnimal can toggle the indicator
	 * without an instance; onDestroy clears them.
	 */
	private static LinearLayout animLin;
	private MediaShareServer server;
	/**
	 * Video ids in list order, so an index into list is also an index into ids.
	 */
	private int[] ids;
	private static AnimationDrawable draw;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			// dismissDialog throws if the dialog was never shown, so every message first dismisses
			// through the helper that catches this.
			dismissProcessBarWithExceotionCatch();

			// 播放响应：成功时进入播放界面
			if(msg.what == MediaShareConstants.AV_PLAY) {
				dismissProcessBarWithExceotionCatch();

				if(msg.arg1 == MediaShareConstants.SUCCESS) {
					Intent intent=new Intent(VideoListActivity.this, FileFlyVideoPlayActivity.class);
					intent.putExtra("isTvShow", true);
					// indexOf finds the most recently chosen model. For example, the third video
					// gives position 2, and its id is ids[2].
					intent.putExtra("position", list.indexOf(model));
					intent.putExtra("_ids", ids);
					startActivity(intent);
				}

			} else if(msg.what == MediaShareConstants.ON_MEDIA_FLY_EVENT || 
					msg.what == MediaShareConstants.AV_LOCAL_PLAY) {
				// arg1 is used as an index into list, and the chosen entry is kept in model for
				// the later AV_PLAY reply.
				model = list.get(msg.arg1);
				fileFly(model);
			}
		} 
	}; 
	

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.image_list_act);
		
		// setUpData must run first, because setUpView hands list to the grid's adapter.
		setUpData();
		setUpView();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Back stops any playback on the server before the default back handling runs.
			if(server!=null){
				server.avStop();
			}
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		// Server events reach this handler from here until onDestroy unregisters it.
		server.setHandler(handler);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(draw!=null)
			draw = null;
		if(animLin!=null)
			animLin = null;
		server.unSetHandler(handler);
	}

	private void setUpData(){
		
		list = new VideoDBManager().getAllVideos(this);
		format = new SimpleDateFormat("yyyy/MM");
		
		server = MediaShareServer.getInstance();
		
		initData();
		
	}
	
	private void setUpView(){
		animLin = (LinearLayout)findViewById(R.id.music_animal);
		mainLin = (LinearLayout)findViewById(R.id.image_grid_liner);
		
		animalImage = ((ImageView)findViewById(R.id.music_jt_iv));
		draw = (AnimationDrawable) animalImage.getBackground(); 
		animLin.setVisibility(View.INVISIBLE);
		
		mDragGridView = new VideoDragGridView(this);
		mDragGridView.setAdapter(new VideoAdapter(this,list));
		mDragGridView.setNumColumns(4);
		mDragGridView.setHorizontalSpacing(4);
		mDragGridView.setHandler(handler);
		mDragGridView.setVerticalSpacing(8);
		mDragGridView.setOnItemClickListener(this);
		mDragGridView.setOnItemLongClickListener(this);
		mainLin.addView(mDragGridView);
		
	}
	
	private void dismissProcessBarWithExceotionCatch(){
		try{
			if(!isFinishing()){
				dismissDialog(DIALOG_WAITING);
			} 
		} catch (Exception e) {}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		return false;
	}
	
	private void initData(){
		// Sized from list, so list must already be loaded; an empty list gives an empty array.
		ids = new int[list.size()];
		int i = 0;
		for(VideoModel model:list){
			ids[i] = model.getVideoId();
			ALog.i("position", "the position is -------"+ids[i]);
			i++;
		}
	}

	protected Dialog onCreateDialog(int id){
		ProgressDialog waitingDialog = null;

		switch (id){
		case DIALOG_WAITING:
			waitingDialog = new ProgressDialog(this);

			waitingDialog.setMessage(getResources().getString(R.string.wait));
			waitingDialog.setIndeterminate(true);
			waitingDialog.setCancelable(true);
			break;
		}
		return waitingDialog;
	}
	
	/**
	 * Each step does nothing if the views were never set up or were cleared in onDestroy.
	 */
	public static void showAnimal(){
		if(animLin!=null){
			animLin.setVisibility(View.VISIBLE);
		}
		if(draw!=null)
			draw.start();
	}
	public static void hiddenAnimal(){
		if(draw!=null)
			draw.stop();
		if(animLin!=null)
			animLin.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Stops and hides the indicator (GONE), shows the waiting dialog, then asks the server to
	 * play. The AV_PLAY case in handler dismisses the dialog.
	 */
	private void fileFly(VideoModel model){
		if(draw!=null)
			draw.stop();
		if(animLin!=null)
			animLin.setVisibility(View.GONE);
		showDialog(DIALOG_WAITING);
		server.setAvPlayUrlAndData(model.getVideoPath(), model.getVideoType(),model.getVideoTitle());
	}
}
