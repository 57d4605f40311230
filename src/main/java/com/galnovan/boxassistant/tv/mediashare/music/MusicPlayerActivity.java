/*
 * Plays a list of audio files given by MediaStore ids, either locally through a MediaPlayer or on
 * a TV through the shared MediaShareServer. onCreate reads the list and start index from the
 * Intent, loads the current track, then setUpData builds the player, registers the accelerometer
 * and starts local play or TV position polling. mHandler is registered with the server and handles
 * its stop, play, pause and position replies, switching between TV and local playback. myUIHandler
 * drives the one-second local progress loop, the TV position poll and the delayed auto-advance.
 * The isTvShow, isTVPlaying and currentDuration fields are shared by all of these and carry the
 * play position across each hand-off.
 */
package com.galnovan.boxassistant.tv.mediashare.music;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.constants.MediaShareConstants;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.tv.live.LiveKeyHandler;
import com.galnovan.boxassistant.tv.mediashare.MediaShareServer;
import com.galnovan.boxassistant.tv.mediashare.db.AudioDBManager;
import com.galnovan.boxassistant.tv.mediashare.model.MusicModel;
import com.galnovan.widget.MyDialogFragment;
import com.galnovan.boxassistant.utils.Utils;

import java.io.IOException;
import java.util.List;

public class MusicPlayerActivity extends RootActivity {

	/**
	 * Built from the view holder in onCreate; its listeners are registered only after setUpData
	 * has prepared the player.
	 */
	private MusicPlayerListener listener;

	private MusicPlayerViewHolder viewHolder;

	/**
	 * Set to null once released, in onDestroy or when a TV track nears its end, so the handlers
	 * check it before use.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * 文件集合
	 */
	private List<MusicModel> musicList;
	/**
	 * 当前播放文件的下标
	 */
	private int filePosition = 0;

	/**
	 * MediaStore _id values of the playlist from the "_ids" extra; filePosition is an index into
	 * this array.
	 */
	private int[] ids;

	/**
	 * 是否为电视播放
	 */
	public boolean isTvShow = false;

	/**
	 * 歌曲总时间
	 */
	private int totalDuration = 0;
	/**
	 * 当前播放时间
	 */
	private int currentDuration = 0;

	private SensorManager sensorMgr;

	private float sensorX = 0.0f;

	/**
	 * Set by sensorListener before a shake changes the track.
	 */
	private boolean isThrowEventTrigger = false;

	/**
	 * 专辑图片
	 */
	private Bitmap albumBitmap;

	/**
	 * 当前播放文件
	 */
	public MusicModel currentMusicFile = null;

	/**
	 * 判断是电视在播还是本地在播放歌曲
	 */
	protected boolean isTVPlaying = false;

	/**
	 * 数据库管理类
	 */
	private AudioDBManager manager;

	/**
	 * 进度条对话框
	 */
	private MyDialogFragment mDialogFragment;

	/**
	 * 播放状态
	 */
	public boolean isRemotePlay = false;

	/**
	 * 保持屏幕常亮的唤醒锁
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Gates the repeating position poll in myUIHandler; set back to true whenever a position reply
	 * arrives.
	 */
	private boolean isGetPositioinSuccess = true;

	/**
	 * Process-wide server instance; mHandler is attached to it in onCreate and detached in
	 * onDestroy.
	 */
	public MediaShareServer server;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_player_layout);
		Utils.muteAudioFocus(this, true);

		viewHolder = new MusicPlayerViewHolder(this);
		viewHolder.findViews();

		listener = new MusicPlayerListener(this, viewHolder);

		// The extras read are "position" (start index), "_ids" (MediaStore ids) and "isTvShow"
		// (start on the TV).
		Intent intent = getIntent();
		if (intent != null) {
			filePosition = intent.getIntExtra("position", 0);
			ids = intent.getExtras().getIntArray("_ids");
			isTvShow = intent.getBooleanExtra("isTvShow", false);
		}

		server = MediaShareServer.getInstance();
		server.setHandler(mHandler);

		if (isTvShow) {
			this.isTVPlaying = true;
		}
		// Starting in TV mode shows the translating icon on the share button from the first frame.
		this.translateButtonStatusAfterPress(isTvShow);
		// Clamps the start index: a negative value becomes 0, and an index past the end becomes
		// the last one, so position 7 with 5 ids plays index 4.
		if (filePosition <= -1) {
			filePosition = 0;
		} else if (ids.length > 0 && filePosition >= ids.length) {
			filePosition = ids.length - 1;
		}
		getSingleModel(filePosition);
		// If no MediaStore row was found, the screen closes before any player, sensor or wake lock
		// is created.
		if (currentMusicFile == null) {
			finish();
			return;
		}
		setUpData();

		listener.registerListener();

		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on, dimmed, while music plays; onDestroy releases it.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "");
		wakeLock.acquire();
	}

	/**
	 * Called from every reply branch of mHandler, so a dismiss that throws cannot break reply
	 * handling.
	 */
	private void dismissProcessBarWithExceotionCatch() {
		try {
			dismissProgressDialog();
		} catch (Exception e) {
		}
	}

	/**
	 * Local mode starts playback at once, while TV mode only shows the track info and starts
	 * polling the TV for its position.
	 */
	private void setUpData() {
		mediaPlayer = new MediaPlayer();
		createMediaPlayer();
		initSensorMg();
		if (!isTvShow) {
			viewHolder.getPlayBtn()
					.setBackgroundResource(R.drawable.player_pause);
			localPlay();
			isRemotePlay = false;
		} else {
			setMusicInfoText();
			myUIHandler.sendEmptyMessage(MediaShareConstants.FILE_FLY_SEEK);
			viewHolder.getPlayBtn()
					.setBackgroundResource(R.drawable.player_pause);
			isRemotePlay = true;
		}
	}

	/**
	 * Hooks the player's prepare and completion events.
	 */
	private void createMediaPlayer() {
		mediaPlayer
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// 准备完成，更新总时长并定位播放位置
						totalDuration = mediaPlayer.getDuration();
						// Durations are in milliseconds, so the seek bar max is in ms and the
						// label uses whole seconds.
						viewHolder.getTotalTV().setText(
								MusicPlayerActivity.formatTime(totalDuration / 1000));
						viewHolder.getSeekBar().setMax(totalDuration);
						myUIHandler
								.sendEmptyMessage(MediaShareConstants.LOCAL_SEEK);
						// Seeks to currentDuration so playback resumes where the TV or the
						// previous session left off.
						setPlayPosition();
					}
				});
		mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// A finished local track advances by one, wrapping from the last track to
						// the first.
						moveToNextOrPrevious(1);
					}
				});
	}

	/**
	 * 初始化传感器
	 */
	private void initSensorMg() {
		// Reports at SENSOR_DELAY_GAME; without an accelerometer only a toast is shown and shaking
		// has no effect.
		sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sensorMgr.registerListener(sensorListener, sensor,
					SensorManager.SENSOR_DELAY_GAME);
		} else {
			sendToastInfo(R.string.sensor_mode_not_supported);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 转到前/后一首.
	 */
	void moveToNextOrPrevious(int next) {
		isTVPlaying = false;
		// Zeroing the position makes the new track start from the beginning, both locally and on
		// the TV.
		currentDuration = 0;
		reset();
		if (ids.length == 0) {
			return;
		}

		// Wraps around the list: with 3 ids, -1 from index 0 gives 2 and +1 from index 2 gives 0.
		filePosition += next;
		if (filePosition <= -1) {
			filePosition = ids.length - 1;
		} else if (filePosition >= ids.length) {
			filePosition = 0;
		}
		getSingleModel(filePosition);
		setMusicInfoText();
		// In TV mode the new track is sent to the TV; otherwise it restarts the local player.
		if (isTvShow) {
			fileFly();
		} else {
			mediaPlayer.reset();
			localPlay();
		}
	}

	/**
	 * 暂停本地播放
	 */
	void localPause() {
		mediaPlayer.pause();
		viewHolder.getPlayBtn().setBackgroundResource(R.drawable.player_buttom_2);
	}

	private void localStop() {
		mediaPlayer.stop();
		reset();
		viewHolder.getPlayBtn().setBackgroundResource(R.drawable.player_buttom_2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	/**
	 * 继续本地播放
	 */
	void localResume() {
		// Restarts the progress loop, which stops rescheduling itself whenever the player is not
		// playing.
		mediaPlayer.start();
		this.myUIHandler.sendEmptyMessage(MediaShareConstants.LOCAL_SEEK);
		viewHolder.getPlayBtn().setBackgroundResource(R.drawable.player_pause);
	}

	/**
	 * Resets only the button, time label and seek bar; the player itself is left untouched.
	 */
	void reset() {
		viewHolder.getPlayBtn().setBackgroundResource(R.drawable.player_buttom_2);
		viewHolder.getCurrentTV().setText(formatTime(0));
		viewHolder.getSeekBar().setProgress(0);
	}

	/**
	 * 显示进度条对话框
	 */
	private void showProgressDialog() {
		// No dialog is shown once the activity is finishing.
		if (this.isFinishing()) {
			return;
		}
		mDialogFragment = new MyDialogFragment();
		mDialogFragment.show(this.getFragmentManager(), "progressDialog");
	}

	/**
	 * 关闭进度条对话框
	 */
	private void dismissProgressDialog() {
		if (mDialogFragment != null && !this.isFinishing()) {
			mDialogFragment.dismiss();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MediaShareConstants.AV_STOP:
				// A stop cancels any pending auto-advance scheduled by a FINISHED reply.
				myUIHandler.removeMessages(MediaShareConstants.MSG_PLAY_NEXT);
				if (msg.arg1 == MediaShareConstants.SUCCESS) {
					dismissProcessBarWithExceotionCatch();
					viewHolder.getPlayBtn().setBackgroundResource(R.drawable.player_buttom_2);
					isTVPlaying = false;
					if(mediaPlayer != null){
						// Falls back to local playback, resumed at currentDuration, the last
						// position the TV reported.
						localPlay();
						setPlayPosition();
					}
				} else if (msg.arg1 == MediaShareConstants.EDGE_OUT) {
					dismissProcessBarWithExceotionCatch();
					viewHolder.getPlayBtn().setBackgroundResource(R.drawable.player_buttom_2);
					isTVPlaying = false;
					if(mediaPlayer != null){
						sendToastInfo(R.string.stop_by_edge_out);
						localPlay();
						setPlayPosition();
					}
				}
				break;
			case MediaShareConstants.AV_PLAY:
				if (msg.arg1 == MediaShareConstants.SUCCESS) {
					dismissProcessBarWithExceotionCatch();
					isThrowEventTrigger = false;
					// Restarts the TV position poll that fileFly stopped.
					myUIHandler.sendEmptyMessage(MediaShareConstants.FILE_FLY_SEEK);
					// Moves the TV to the current position, so a song playing locally at 45000 ms
					// continues at 00:00:45 on the TV.
					server.seek(currentDuration);
					viewHolder.getPlayBtn().setBackgroundResource(R.drawable.player_pause);
					isTVPlaying = true;
				} else if (msg.arg1 == MediaShareConstants.FINISHED) {
					// 3秒后切换到下一首
					myUIHandler.sendEmptyMessageDelayed(MediaShareConstants.MSG_PLAY_NEXT, MediaShareConstants.DELAY_TIME);
				} else {
					// Any other play result means the TV could not play the track, so playback
					// falls back to the local player.
					ALog.i("music play failed");
					dismissProcessBarWithExceotionCatch();
					viewHolder.getPlayBtn().setBackgroundResource(R.drawable.player_buttom_2);
					isTVPlaying = false;
					if(mediaPlayer != null){
						sendToastInfo(R.string.remote_play_failed);
						localPlay();
					}
				}
				break;
			case MediaShareConstants.AV_PAUSE:
				if (msg.arg1 == MediaShareConstants.SUCCESS) {
					dismissProcessBarWithExceotionCatch();
					viewHolder.getPlayBtn().setBackgroundResource(R.drawable.player_buttom_2);
					isTVPlaying = false;
				} else if (msg.arg1 == MediaShareConstants.FAILED) {
					ALog.i("music play failed");
					dismissProcessBarWithExceotionCatch();
				}
				break;
			// Position reply: arg1 is the TV track's total length and arg2 its current position,
			// both in milliseconds.
			case 268435461:
				dismissProcessBarWithExceotionCatch();
				isGetPositioinSuccess = true;
				// Replies are dropped and polling stops once the TV is not in use.
				if (!isTvShow || !isTVPlaying) {
					myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);
					return;
				}
				// 更新totalDuration
				if (msg.arg1 > 0
						&& totalDuration != msg.arg1
						&& (totalDuration == 0 || (totalDuration != 0 && Math
								.abs(totalDuration - msg.arg1) > 0))) {
					// Any new positive length replaces the old one, for example 215000 ms shows as
					// 00:03:35.
					totalDuration = msg.arg1;
					viewHolder.getSeekBar().setMax(msg.arg1);
					viewHolder.getTotalTV().setText(formatTime(totalDuration / 1000) + "");
				}
				if (msg.arg2 > 0) {
					currentDuration = msg.arg2;
					viewHolder.getSeekBar().setProgress(currentDuration);
					viewHolder.getCurrentTV().setText(formatTime(currentDuration / 1000));
					// 当播放时间与总时间相差不超过2秒时释放本地播放器并重置界面
					if (totalDuration > 0
							&& Math.abs(totalDuration - currentDuration) <= 2000
							&& isTvShow) {
						// The TV is within 2000 ms of the end, e.g. total 215000 and current
						// 213500, so the local player is released and the UI is reset.
						if (mediaPlayer != null) {
							mediaPlayer.reset();
							mediaPlayer.release();
							mediaPlayer = null;
						}
						myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);
						reset();
					}
				}
				break;
			default:
				break;

			}
		}
	};

	/**
	 * 向电视端发送播放请求
	 */
	public void fileFly() {
		// Polling pauses while the TV loads the new track and resumes on a successful play reply.
		this.myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);
		setUrlAndPlay();
	}

	private void setUrlAndPlay() {
		if (server != null) {
			// Marks remote play and shows the progress dialog, which stays until a reply case in
			// mHandler dismisses it.
			this.isRemotePlay = true;
			try{
				this.showProgressDialog();
			}catch(Exception e){}
			// The TV receives the track's file path, MIME type and title.
			server.setAvPlayUrlAndData(currentMusicFile.musPath,
					currentMusicFile.musType, currentMusicFile.getMusTitle());
		} else {
			sendToastInfo(R.string.no_connection);
		}
	}

	private void setMusicInfoText() {
		// 获取音乐作者
		String singer = currentMusicFile.getArtists();
		String music_name = currentMusicFile.getMusName();
		// A null artist or name falls back to the music_unkown string.
		if (singer == null) {
			viewHolder.getMusicAuthor().setText(R.string.music_unkown);
		} else {
			viewHolder.getMusicAuthor().setText(singer);
		}
		viewHolder.getTitleMusicName().setText(currentMusicFile.getMusTitle());
		if (music_name == null) {
			viewHolder.getMusicName().setText(R.string.music_unkown);
		} else {
			viewHolder.getMusicName().setText(music_name);
		}

		// 获取音乐图片
		Bitmap bm = MusicUtil.getArtwork(this, currentMusicFile.getMusId(),
				currentMusicFile.getAlbumId(), true,false);
		// Without album art for the track, the default artwork is used, and a reflection image is
		// built either way.
		if (bm != null) {
			ALog.i("set the album pic ");
			viewHolder.getAlbumImg().setImageBitmap(bm);
			viewHolder.getAlbumImgRef().setImageBitmap(
					MusicUtil.createReflectionBitmapForSingle(bm));
		} else {
			ALog.i("set the default pic ");
			bm = MusicUtil.getDefaultArtwork(this, false);
			viewHolder.getAlbumImg().setImageBitmap(bm);
			viewHolder.getAlbumImgRef().setImageBitmap(
					MusicUtil.createReflectionBitmapForSingle(bm));
		}
		viewHolder.getAlbumImg().setImageBitmap(bm);
		viewHolder.getAlbumImgRef().setImageBitmap(MusicUtil.createReflectionBitmapForSingle(bm));
	}

	/**
	 * 设置播放位置.
	 */
	public void setPlayPosition() {
		if (mediaPlayer != null) {
			// currentDuration is in milliseconds, as the player's seekTo expects.
			mediaPlayer.seekTo(currentDuration);
		}
	}

	/**
	 * 播放本地音乐.
	 */
	public void localPlay() {
		if (mediaPlayer != null) {
			setMusicInfoText();

			try {
				// Reset, set the source, prepare and start must run in this order; a failure is
				// only printed, and the UI still switches to local mode.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(currentMusicFile.musPath);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			this.translateButtonStatusAfterPress(true);
			// Clearing TV mode makes later track changes play locally and stops the position poll
			// from rescheduling.
			isTvShow = false;
			myUIHandler.sendEmptyMessage(MediaShareConstants.LOCAL_SEEK);
			viewHolder.getPlayBtn().setBackgroundResource(R.drawable.player_pause);
			viewHolder.getShareBtn().setBackgroundResource(R.drawable.tv_icon_share);
		}
	}

	void sendToastInfo(int rString) {
		Toast.makeText(this, rString, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 获取音频文件，并设为当前播放文件.
	 * 
	 * @param id
	 *            音频在 ids 中的下标.
	 */
	private void getSingleModel(int id) {
		MusicModel audioModel = new MusicModel();
		// Looks up one row by the MediaStore _id at that index and reads the first row of the
		// result. id must lie within ids. A row that is gone leaves the current file unchanged.
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_id=?",
				new String[] { "" + ids[id] }, null);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return;
		}
		// Columns are looked up by name; getColumnIndexOrThrow, used for ALBUM and ARTIST, throws
		// IllegalArgumentException when the column is absent.
		audioModel.musId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
		audioModel.musPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		audioModel.musName = cursor.getString(cursor
				.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
		audioModel.musSize = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
		audioModel.musType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
		audioModel.musTitle = cursor.getString(cursor
				.getColumnIndex(MediaStore.Audio.Media.TITLE));
		audioModel.duration = cursor.getLong(cursor
				.getColumnIndex(MediaStore.Audio.Media.DURATION));
		audioModel.album = cursor.getString(cursor
				.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
		audioModel.artists = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
		audioModel.albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
		cursor.close();
		this.currentMusicFile = audioModel;
	}

	/**
	 * 设置分享按钮的外观.
	 * 
	 * @param isTVPlaying
	 *            是否为电视播放
	 */
	void translateButtonStatusAfterPress(boolean isTVPlaying) {
		if (isTVPlaying) {
			viewHolder.getShareBtn().setBackgroundResource(R.drawable.translating);
		} else {
			viewHolder.getShareBtn().setBackgroundResource(R.drawable.tv_icon_share);
		}
	}

	private Handler myUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 发送命令获取播放进度
			case MediaShareConstants.FILE_FLY_SEEK:
				// In TV mode the poll repeats every SEEK_GAP; otherwise it asks for the position
				// once without rescheduling.
				if (isTvShow && isGetPositioinSuccess) {
					server.getPositionInfo();
					myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);
					myUIHandler.sendEmptyMessageDelayed(
							MediaShareConstants.FILE_FLY_SEEK, MediaShareConstants.SEEK_GAP);
				} else {
					server.getPositionInfo();
				}
				break;
			// 更新时间文字
			case MediaShareConstants.LOCAL_SEEK:
				if (mediaPlayer != null) {
					// Samples the position once a second while playing; after a pause
					// currentDuration keeps the last sample for a hand-off to the TV.
					currentDuration = mediaPlayer.getCurrentPosition();
					viewHolder.getSeekBar().setProgress(currentDuration);
					if (mediaPlayer.isPlaying()) {
						viewHolder.getCurrentTV()
								.setText(
										MusicPlayerActivity.formatTime(currentDuration / 1000));
						myUIHandler
								.sendEmptyMessageDelayed(MediaShareConstants.LOCAL_SEEK, 1000);
					}
				}
				break;
			// 播放下一首
			case MediaShareConstants.MSG_PLAY_NEXT:
				// Fires DELAY_TIME after the TV reports the track finished.
				moveToNextOrPrevious(1);
				break;
			}
		}
	};

	private SensorEventListener sensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// This latch allows one throw gesture at a time. It is cleared only when the AV_PLAY
			// message arrives with arg1 SUCCESS, so further shakes are ignored until then.
			if (isThrowEventTrigger) {
				return;
			}
			sensorX = event.values[0];
			// values[0] is acceleration on the x axis in m/s²; beyond 19, about twice gravity, a
			// positive jolt moves to the next track and a negative one to the previous track.
			if (sensorX > 19) {
				if (isTvShow) {
					isThrowEventTrigger = true;
					moveToNextOrPrevious(1);
				} else {
					sendToastInfo(R.string.press_translate_bt_first);
				}
			}
			if (sensorX < -19) {
				if (isTvShow) {
					isThrowEventTrigger = true;
					moveToNextOrPrevious(-1);
				} else {
					sendToastInfo(R.string.press_translate_bt_first);
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen, volume keys are sent to the TV in TV mode and otherwise left to
		// the system, and any other key is consumed with no effect.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (isTvShow) {
				LiveKeyHandler.getInstance().keyPress("volume_up");
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (isTvShow) {
				LiveKeyHandler.getInstance().keyPress("volume_down");
				return true;
			}
			break;
		default:
			return true;
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends it, so the cleanup in onDestroy runs.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.muteAudioFocus(this, false);
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// 停止重力感应，去除重力感应监听回调
		if (sensorListener != null && sensorMgr != null) {
			sensorMgr.unregisterListener(sensorListener);
		}
		myUIHandler.removeMessages(MediaShareConstants.LOCAL_SEEK);
		myUIHandler.removeMessages(MediaShareConstants.FILE_FLY_SEEK);

		if (server != null && isTvShow) {
			// Playback on the TV is stopped only when the TV was in use.
			server.avStop();
		}
		// The server outlives this screen, so drop its reference to this handler.
		if (server != null) {
			server.unSetHandler(mHandler);
		}
		// This releases the wake lock acquired in onCreate, unless onCreate finished before it.
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	/**
	 * Converts whole seconds to HH:MM:SS, for example 3725 gives 01:02:05; hours do not wrap at
	 * 24.
	 */
	public static String formatTime(int second) {
		int hour = second / 60 / 60;
		int minute = second / 60 % 60;
		second = second % 60;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}
}
