/*
 * Shows a live stream from a remote phone camera. On resume it shows a notice dialog, registers
 * with MobCamManager for camera lists and registers with MobCamProtocolHandler for the
 * media_src_url and notification replies. A camera list connects to the first camera over the
 * monitor link; a successful connect sends a live-source request tagged with playToken. A matching
 * reply forces landscape, and the landscape configuration change reveals the video view. A return
 * to portrait stops the stream and hides the view, and pause tears everything down.
 */
package com.galnovan.boxassistant.security.mobcam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.RemotePeerDevice;
import com.galnovan.boxassistant.security.mobcam.ui.ImageDialog;
import com.galnovan.boxassistant.security.mobcam.ui.NoticeDialog;
import com.galnovan.boxassistant.tv.live.widget.LiveVideoView;
import com.galnovan.widget.SystemBarTintManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机摄像头查看界面
 */
public class MobCamMainActivity extends Activity implements MobCamManager.MobCamListener, MobCamCmdParser
{
	/**
	 * Holds a millisecond-time string set for each live request and reset to "" by each stop;
	 * replies are acted on only when their action_token equals it, so a reply to an older or
	 * stopped request is ignored.
	 */
	private String playToken; //播放标记
	
	/**
	 * Shown when the account has no camera; a touch-down, a later empty list or onDestroy
	 * dismisses it.
	 */
	private ImageDialog mImageDialog;
	
	/**
	 * Rebuilt on every resume and set to null once dismissed, which is why every use below checks
	 * for null first.
	 */
	private NoticeDialog mNoticeDialog;
	
	/**
	 * Belong to the current connection attempt; offConnectedCam sets their isCancel flags so
	 * callbacks from a superseded link show nothing.
	 */
	private MobConnectListener mConnectListener;
	private MobCamSessionShutdownListener mShutdownListener;
	
	private LiveVideoView mVideoView;
	private FrameLayout mContentTopLayout;
	
	private RelativeLayout head_back;
	/**
	 * The back arrow closes the notice before finishing, so the dialog is not left showing as the
	 * activity goes.
	 */
	private View.OnClickListener backBtnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            disapNoticeDialog();
            finish();
        }
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//remove title bar
		setContentView(R.layout.mobcam_main);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(this, true);
        } 
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.tab_head_back);//通知栏所需颜色
		head_back = (RelativeLayout) this.findViewById(R.id.head_back);
		ImageView back = (ImageView)this.findViewById(R.id.back);
		back.setOnClickListener(backBtnClickListener);
		mContentTopLayout = (FrameLayout) this.findViewById(R.id.mobcam_content_toplayout);
		// The video view is built in code with buffering off and autoplay on, and stays hidden
		// until a landscape change shows it.
		mVideoView = new LiveVideoView(this);
		mVideoView.setPlayerBuffer(0, 0); //关掉缓冲模式
		mVideoView.setPlayWhenReady(true);
		mVideoView.setVisibility(View.GONE);	
		
		mContentTopLayout.addView(mVideoView);
	}
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setTranslucentStatus(Activity activity, boolean on) {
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
	private void initView()
	{
		// A fresh notice, which an outside touch cannot close, appears on every resume; its button
		// drops the link and the stream and then closes it.
		mNoticeDialog = new NoticeDialog(this);
		mNoticeDialog.setCanceledOnTouchOutside(false);
		mNoticeDialog.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				offConnectedCam();
				stopMobCamLiveMedia();
				disapNoticeDialog();
			}
		});
		mNoticeDialog.show();
	}
	
	/**
	 * Acts only on a showing dialog; a dialog that exists but is hidden keeps its reference.
	 */
	private void disapNoticeDialog()
	{
		if(mNoticeDialog != null && mNoticeDialog.isShowing())
		{
			mNoticeDialog.dismiss();
			mNoticeDialog = null;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The dialog is built before the listener is added because adding it makes the manager
		// report at once, which may dismiss the dialog or start a connect.
		initView();
		MobCamManager.getInstance().addMobCamListener(this);
		// Registering replaces any earlier parser for the same command; both commands arrive at
		// OnProtocolCome.
		MobCamProtocolHandler.getInstance().registerCmdParser("media_src_url", this);
		MobCamProtocolHandler.getInstance().registerCmdParser("notification", this);
	}
	
	@Override
	public void noticeMobCamStatusChanged(final ArrayList<MobCamInfo> infos)
	{
		// The manager may call from any thread, so the work moves to the UI thread.
		runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				// The runnable works on its own copy of the list it was handed.
				ArrayList<MobCamInfo> camInfos = new ArrayList<MobCamInfo>();
				camInfos.addAll(infos);
				// An empty list means no camera for the account: the notice gives way to the image
				// dialog, and an older image dialog is closed first so only one shows.
				if(camInfos.size() == 0)
				{
					disapNoticeDialog();
					if(mImageDialog != null)
						mImageDialog.dismiss();
					mImageDialog = new ImageDialog(MobCamMainActivity.this);
					mImageDialog.show();
				}
				else
				{
					// The loop returns after the first element, so only the first listed camera is
					// connected and the rest are skipped.
					Iterator<MobCamInfo> iterator = camInfos.iterator();
					while(iterator.hasNext())
					{
						MobCamInfo info = iterator.next();
						remoteConnect(info);
						return;
					}
				}
			}
		});
	}
	
	private void remoteConnect(MobCamInfo info)
	{
		// Posted as a separate UI task, so the connect runs after the current runnable has
		// returned.
		ConnectRunnable runnable = new ConnectRunnable();
		runnable.camInfo = info;
		runOnUiThread(runnable);
	}
	
	private class ConnectRunnable implements Runnable
	{
		MobCamInfo camInfo;
		@Override
		public void run()
		{
			ALog.i("------ ConnectRunnable ----------");
			//连接之前先断开
        	offConnectedCam();
        	//创建连接
        	tryConnectCam(this.camInfo);
		}
	}
	
	/**
	 * The flags are set before disconnect so that any finish or shutdown callback the disconnect
	 * causes sees the cancel and stays silent.
	 */
	private void offConnectedCam()
	{
		if(mConnectListener != null)
			mConnectListener.isCancel.set(true);
		if(mShutdownListener != null)
			mShutdownListener.isCancel.set(true);
		ProtocolHub.getInstance(ProtocolHub.PROTOCOL_LINK_TYPE_MONITOR).disconnect();
	}
	
	private void tryConnectCam(MobCamInfo camInfo)
	{
		// A new listener pair for each attempt keeps flags set on the old pair from muting this
		// one; the shutdown listener is installed before connect is called.
		mConnectListener = new MobConnectListener();
		mShutdownListener = new MobCamSessionShutdownListener();
		ProtocolHub.getInstance(ProtocolHub.PROTOCOL_LINK_TYPE_MONITOR).setSessionShutdownListener(mShutdownListener);
		ProtocolHub.getInstance(ProtocolHub.PROTOCOL_LINK_TYPE_MONITOR).connect(camInfo.remoteDevice, mConnectListener);
	}
	
	private boolean isScreenOrientationPortrait()
    {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
	
	private class MobConnectListener implements ProtocolHub.ConnectListener
	{
		AtomicBoolean isCancel = new AtomicBoolean(false);
		@Override
		public void OnProgress(RemotePeerDevice device, int progress)
		{
		}
		
		@Override
		public void OnConnectFinish(int errorcode)
		{
			disapNoticeDialog();
			// Error code 0 with a remote device present starts the live request; a nonzero code
			// shows a toast only when the attempt was not cancelled.
			if(errorcode == 0)
			{
				RemotePeerDevice rd = ProtocolHub.getInstance(ProtocolHub.PROTOCOL_LINK_TYPE_MONITOR).getRemoteDevice();
				if(rd != null)
				{
					requestMobCamLiveMedia();
				}
			}
			else
			{
				if(!isCancel.get())
				{
					disapNoticeDialog();
					showCenterToast("远程连接失败");
				}
			}
		}
	}
	
	private class MobCamSessionShutdownListener implements ProtocolHub.SessionShutdownListener
	{
		AtomicBoolean isCancel = new AtomicBoolean(false);
		@Override
		public void sessionShutdown(int errorcode)
		{
			// An uncancelled shutdown returns to portrait, and that orientation change stops the
			// stream and hides the video.
			MobCamMainActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(!isCancel.get())
					{
						showCenterToast("连接断开");
						if(!isScreenOrientationPortrait())
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
			});
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		ALog.i("--------- onConfigurationChanged 1 ------------");
		// Landscape hides the header and shows the video; portrait sends the stop message first
		// and then hides and stops the player.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			ALog.i("--------- onConfigurationChanged ORIENTATION_LANDSCAPE ------------");
			head_back.setVisibility(View.GONE);
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.changePlayMode(2);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			ALog.i("--------- onConfigurationChanged ORIENTATION_PORTRAIT ------------");
			head_back.setVisibility(View.VISIBLE);
			stopMobCamLiveMedia();
			mVideoView.setVisibility(View.GONE);
			mVideoView.stop();
		}
	}
	
	private void requestMobCamLiveMedia()
	{
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("request_media_src_type", "media_src_type_live");
		// For example, a request made at time 12345 ms sends action_token "12345", and only a
		// reply that carries "12345" is played.
		playToken = "" + new Date().getTime();
		data.put("action_token", playToken);
		
		MobCamProtocolHandler.getInstance().send("request_media_src_url", data);
	}
	
	private void stopMobCamLiveMedia()
	{
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("request_media_src_type", "media_src_type_live");
		// Sends the current token so the peer can match the stop; the reset to "" makes any late
		// reply fail the token match.
		data.put("action_token", playToken);
		
		MobCamProtocolHandler.getInstance().send("stop_media_stream", data);
		this.playToken = "";
	}
	
	@Override
	protected void onPause()
	{
		// Returning to portrait here keeps the next resume in the header layout. The stream is
		// stopped before the link goes, as the later portrait change would find no session. The
		// command parsers stay registered; only the camera listener is removed.
		super.onPause();
		if(!isScreenOrientationPortrait())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		stopMobCamLiveMedia();
		offConnectedCam();
		disapNoticeDialog();
		MobCamManager.getInstance().removeMobCamListener(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		// The image dialog is closed here because onPause leaves it open.
		if(mImageDialog != null)
		{
			mImageDialog.dismiss();
			mImageDialog = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void OnProtocolCome(String command, String data)
	{
		// The protocol handler calls this on its own thread while holding its lock, so the helpers
		// below move UI work to runOnUiThread.
		if("media_src_url".equals(command))
		{
			ALog.i("-------- OnProtocolCome 1 ----------");
			tryPlayMediaByUrl(data);
		}
		else if("notification".equals(command))
		{
			ALog.i("-------- OnProtocolCome 2 ----------");
			parseNotification(data);
		}
	}
	
	private void tryPlayMediaByUrl(String data)
	{
		try
		{
			// optString turns missing fields into "", so a reply without a known result does
			// nothing.
			JSONObject jsonObject = new JSONObject(data);
			String result = jsonObject.optString("action_result");
			String url = jsonObject.optString("media_url");
			final String token = jsonObject.optString("action_token");
			if(result.equals("action_success"))
			{
				ALog.i("--------- tryPlayMediaByUrl ACTION_SUCCESS ------------");
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(token.equals(playToken))
						{
							disapNoticeDialog();
							// Forcing landscape triggers the configuration change that makes the
							// view visible; setting the URI then starts playback, because
							// play-when-ready is on.
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //强制横屏
							mVideoView.setUri(Uri.parse("udp://127.0.0.1:8765"));
						}
					}
				});
			}
			else if(result.equals("action_fail"))
			{
				ALog.i("--------- tryPlayMediaByUrl ACTION_FAIL ------------");
				String reason = jsonObject.optString("reason");
				// Only the not-initialised reason produces a toast; other failure reasons are only
				// logged.
				if(reason.equals("action_fail_resource_not_inited"))
				{
					//采集端未打开
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(token.equals(playToken))
							{
								disapNoticeDialog();
								showCenterToast("采集端未打开...");
							}
						}
					});
				}
			}
		}
		catch(JSONException e)
		{
			ALog.i(e.toString());
		}
	}	

	private void parseNotification(String data)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(data);
		    String content = jsonObject.optString("notification_content");
			String extraData = jsonObject.optString("notification_extra_data");
			if("notification_content_camera_close".equals(content))
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The toast appears only while the video is visible; returning to portrait
						// then stops the stream.
						if(mVideoView.getVisibility() == View.VISIBLE)
							showCenterToast("远端摄像头已经被关闭...");
						
						if(!isScreenOrientationPortrait())
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				});
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch-down that reaches the activity closes the image dialog; returning false leaves
		// the event unconsumed.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if(mImageDialog != null)
				{
					mImageDialog.dismiss();
					mImageDialog = null;
				}
				break;

			default:
				break;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes directly and menu only closes the notice; the superclass handler is never
		// called, and false is returned for every key.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			disapNoticeDialog();
			finish();
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			disapNoticeDialog();
		}
		return false;
	}
	
	private void showCenterToast(String text)
	{
		// The toast is long and centred on the screen.
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
