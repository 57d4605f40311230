/*
 * Lists the locally stored audio tracks in a draggable list and pushes a chosen track to a
 * media-share server for playback on the TV. A short click stores the position and posts
 * ON_MEDIA_FLY_EVENT to the activity's handler. The handler passes the track's path, type and
 * title, plus itself, to the server and shows a progress dialog. A successful AV_PLAY reply opens
 * the player activity with the track's position and the id array from initData. Public static
 * animation helpers use the static views that onDestroy clears.
 */
package com.galnovan.boxassistant.tv.mediashare.music;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.constants.MediaShareConstants;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.tv.mediashare.MediaShareServer;
import com.galnovan.boxassistant.tv.mediashare.adapter.MusicAdapter;
import com.galnovan.boxassistant.tv.mediashare.db.AudioDBManager;
import com.galnovan.boxassistant.tv.mediashare.model.MusicModel;
import com.galnovan.boxassistant.tv.mediashare.views.DragListView;

import java.util.List;

public class MusicListActivity extends RootActivity {
	private MediaShareServer server = MediaShareServer.getInstance();
	/**
	 * Static so it holds the last clicked position across instances; it is set on each click.
	 */
	public static int currentposition = 0;
	private DragListView listView;
	private List<MusicModel> musicModelList;
	private MusicAdapter adapter;

	private MusicModel musicModel;

	private int ids[];// 存放所有Audio中的_id的一个数组
	private static LinearLayout topNoticeLayout;
	private static AnimationDrawable draw;
	private ImageView animalImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list_act);
		listView = (DragListView) findViewById(R.id.music_list);
		topNoticeLayout = (LinearLayout) findViewById(R.id.music_animal);
		animalImage = (ImageView) findViewById(R.id.music_jt_iv);
		// Read once here; the adapter, ids and click positions all index into this same list.
		musicModelList = new AudioDBManager().getAllMusics(MusicListActivity.this);
		// 取得图片背景中的动画对象
		draw = (AnimationDrawable) animalImage.getBackground();
		topNoticeLayout.setVisibility(View.INVISIBLE);
		adapter = new MusicAdapter(MusicListActivity.this, musicModelList);
		initData();
		registListener();
		listView.setAdapter(adapter);
		listView.AddHandlerListener(handler);
	}

	/**
	 * 注册监听器
	 */
	private void registListener() {
		listView.setShortClickListener(new DragListView.ShortClickListener() {
			@Override
			public void click(int itemNo) {// 选中音乐，推送播放
				if (musicModelList.size() > 0) {
					currentposition = itemNo;
					// The clicked index travels in arg1 and is read back by the handler to pick
					// the model.
					handler.obtainMessage(MediaShareConstants.ON_MEDIA_FLY_EVENT, itemNo, 0)
							.sendToTarget();
				}

			}

		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Stops TV playback before the default back handling closes this screen.
			if (server != null) {
				server.avStop();
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	public static void showAnimal() {
		if (topNoticeLayout != null) {
			topNoticeLayout.setVisibility(View.VISIBLE);
		}
		if (draw != null) {
			draw.start();
		}
	}

	public static void hiddenAnimal() {
		if (draw != null) {
			draw.stop();
		}
		if (topNoticeLayout != null) {
			topNoticeLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Runs for every message, so a dialog left from an earlier request is always closed
			// first.
			dismissProcessBarWithExceotionCatch();
			// Code ON_MEDIA_FLY_EVENT comes only from the list click; AV_PLAY is sent by the server after
			// fileFly hands it this handler.
			if (msg.what == MediaShareConstants.ON_MEDIA_FLY_EVENT) {
				musicModel = musicModelList.get(msg.arg1);
				fileFly(musicModel);
				showDialog(MediaShareConstants.GET_PROGRESSBAR);
			} else if (msg.what == MediaShareConstants.AV_PLAY) {// tv开始播放
				dismissProcessBarWithExceotionCatch();
				if (msg.arg1 == MediaShareConstants.SUCCESS) {
					Intent intent = new Intent(MusicListActivity.this,
							MusicPlayerActivity.class);
					intent.putExtra("isTvShow", true);
					// musicModel was taken from this list, so this is its list index, which also
					// matches its slot in ids.
					intent.putExtra("position",
							musicModelList.indexOf(musicModel));
					intent.putExtra("_ids", ids);
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * 取消dialog
	 */
	private void dismissProcessBarWithExceotionCatch() {
		// dismissDialog throws if dialog GET_PROGRESSBAR was never shown; that case is ignored.
		try {
			dismissDialog(MediaShareConstants.GET_PROGRESSBAR);
		} catch (Exception e) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than GET_PROGRESSBAR fall through and return null, so no dialog is created for
		// them.
		ProgressDialog dialog = null;
		switch (id) {
		case MediaShareConstants.GET_PROGRESSBAR:
			dialog = new ProgressDialog(MusicListActivity.this);
			dialog.setMessage(getResources().getString(R.string.wait));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		default:
			break;
		}
		return dialog;

	}

	/**
	 * 将所选音乐的地址和信息交给服务端推送播放
	 * 
	 * @param audio
	 */
	private void fileFly(MusicModel audio) {
		if (draw != null) {
			draw.stop();
		}
		if (topNoticeLayout != null) {
			// GONE frees the banner's space, whereas hiddenAnimal uses INVISIBLE and keeps it.
			topNoticeLayout.setVisibility(View.GONE);
		}
		MediaShareServer.getInstance().setAvPlayUrlAndData(audio.getMusPath(),
				audio.getMusType(), audio.getMusTitle());
		// Registering this handler is what routes the server's AV_PLAY reply back to this
		// activity.
		MediaShareServer.getInstance().setHandler(handler);
	}

	private void initData() {
		int i = 0;
		// ids parallels musicModelList by index: tracks with musId 7, 3, 9 give ids {7, 3, 9}, so
		// position 1 maps to id 3.
		ids = new int[musicModelList.size()];
		for (MusicModel audio : musicModelList) {
			ids[i] = audio.musId;
			i++;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (draw != null) {
			// Clearing the statics turns showAnimal and hiddenAnimal into no-ops instead of
			// letting them touch views of a destroyed screen.
			draw = null;
		}
		if (topNoticeLayout != null) {
			topNoticeLayout = null;
		}
		listView.removeHandlerListener(handler);
		// The server outlives this screen, so drop its reference to this handler and any queued replies.
		MediaShareServer.getInstance().unSetHandler(handler);
		handler.removeCallbacksAndMessages(null);
	}

}
