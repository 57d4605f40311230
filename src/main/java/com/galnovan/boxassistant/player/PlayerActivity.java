/*
 * Plays a fixed transport-stream file from external storage on a full-screen SurfaceView. The
 * player is created only once the surface exists, through the SurfaceHolder callback registered in
 * onResume. A new surface replaces any earlier player, and onDestroy stops and releases the
 * current one. Most player callbacks are empty.
 */
package com.galnovan.boxassistant.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.galnovan.boxassistant.R;

public class PlayerActivity extends Activity implements SurfaceHolder.Callback, TxPlayer.OnBufferingUpdateListener, TxPlayer.OnCompletionListener,
TxPlayer.OnErrorListener, TxPlayer.OnPreparedListener, TxPlayer.OnSeekCompleteListener,TxPlayer.OnVideoSizeChangedListener,TxPlayer.OnInfoListener{

	private TxPlayer player;
	private SurfaceHolder holder;
	private SurfaceView sv;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.player_test);
		sv = (SurfaceView) findViewById(R.id.video_surface);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The holder is fetched here rather than in onCreate; surfaceCreated depends on this field
		// already being set when it passes the holder to the player.
		holder = sv.getHolder();
		holder.addCallback(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is null if the surface was never created, so the check avoids calling stop on
		// nothing.
		if (player != null) {
			player.stop();
			player.release();
		}
		
	}

	@Override
	public void onBufferingUpdate(TxPlayer tp, int percent) {
		
	}

	@Override
	public void onCompletion(TxPlayer tp) {
		
	}

	@Override
	public boolean onError(TxPlayer tp, int framework_err, int impl_err) {
		return true;
	}

	@Override
	public void onPrepared(TxPlayer tp) {
		
	}

	@Override
	public void onSeekComplete(TxPlayer tp) {
		
	}

	@Override
	public void onVideoSizeChanged(TxPlayer tp,int width, int height, int sar_num, int sar_den) {
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		// Releases any player from an earlier surface before building a new one, so at most one
		// player holds the display.
		if (player != null) {
			player.stop();
			player.release();
		}
		// The activity itself serves as all seven listeners.
		player = TxPlayer.Factory.createPlayer(this, this, this, this,this, this, this,
				0, 0);
		player.setDisplay(holder);
		player.setPlayWhenReady(true);
		// The path is the external storage root plus "aa.ts". Playback starts on its own because
		// play-when-ready was set first.
		player.setDataSource(Environment.getExternalStorageDirectory() + "/aa.ts");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		
	}

	@Override
	public boolean onInfo(TxPlayer tp, int what, int extra) {
		return true;
	}

}
