/*
 * Full-screen pager over the database images that can push the current picture to the TV and then
 * run a slideshow there. The start index and the TV-show flag come from the intent. The share
 * button or a page change calls fileFly, which shows a progress dialog and asks MediaShareServer
 * to play. The server's reply on handler dismisses the dialog and, on success, schedules
 * MSG_PLAY_NEXT on myUIHandler after PIC_DELAY_TIME. That message moves the pager on, and
 * onPageSelected pushes the new page, closing the loop. A failure or AV_STOP turns TV-show mode
 * off and resets the share button.
 */
package com.galnovan.boxassistant.tv.mediashare.image;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.constants.MediaShareConstants;
import com.galnovan.boxassistant.tv.mediashare.MediaShareServer;
import com.galnovan.boxassistant.tv.mediashare.db.ImageDBManager;
import com.galnovan.boxassistant.tv.mediashare.model.ImageModel;
import com.galnovan.widget.MyDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ImageViewActivity extends FragmentActivity {
	/**
	 * 图片加载类初始化
	 */
	DisplayImageOptions options;
	private ImageViewHolder viewHolder;
    private MyDialogFragment mDialogFragment;

	private ImageModel model;

	/**
	 * Filled by setUpdata with one ImageView per image. myPageViewAdapter reads it by the same
	 * index as imageList, so both must have the same order and length.
	 */
	private List<ImageView> viewList;
	/**
	 * 当前加载图片的position
	 */
	private int filePosition = 0;
	/**
	 * True while pictures are being pushed. It gates automatic advancing and pushing on page
	 * change.
	 */
	private boolean isTvShow = false;
	private boolean noNeedShowAgain = false;
	private MediaShareServer server = MediaShareServer.getInstance();
	private ImageFragPagerAdapter adapter;
	/**
	 * 从数据库中获取图片列表
	 */
	private List<ImageModel> imageList;
	/**
	 * ImageLoader 图片加载
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Turned false when a page change starts a push and back to true on the AV_PLAY reply. While
	 * it is false, further page changes skip pushing.
	 */
	private boolean isPushingFinished = true;
	private boolean isInputByManual = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** 设置布局资源 */
		setContentView(R.layout.image_view_layout);

		// Views must be found before translateButtonStatusAfterPress touches the share button
		// below.
		viewHolder = new ImageViewHolder(ImageViewActivity.this);
		/** 初始化控件 */
		viewHolder.findViews();
		/** 数据库获取图片列表 */
		imageList = ImageDBManager.getAllImages(this);

		if (getIntent() != null) {
			// Missing extras fall back to the first image and to local viewing.
			filePosition = getIntent().getIntExtra("position", 0);
			isTvShow = getIntent().getBooleanExtra("isTvShow", false);
			noNeedShowAgain = getIntent().getBooleanExtra("noNeedShowAgain",
					false);
		}
		/** 设置图片初始化加载资源 */
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_picture)
				.showImageForEmptyUri(R.drawable.default_picture)
				.showImageOnFail(R.drawable.default_picture)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Sets the share button's icon to match the mode passed in the intent.
		translateButtonStatusAfterPress(isTvShow);

		adapter = new ImageFragPagerAdapter(getSupportFragmentManager(),
				imageList, ImageViewActivity.this);
		adapter.setPosition(filePosition);
		adapter.getItem(filePosition);
		/** 为PageView设置adapter */
		viewHolder.getViewPager().setAdapter(adapter);
		/** 设置ViewPage的位置到filePosition */
		viewHolder.getViewPager().setCurrentItem(filePosition);
		/** 设置监听 */
		registListener();
	}

	private Handler myUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			/** 轮播下一张图片 */
			case MediaShareConstants.MSG_PLAY_NEXT:
				// A leftover message after TV-show mode ends does nothing.
				if (!isTvShow)
					break;
				// Wraps at the end: with 5 images, index 4 advances to 0.
				filePosition++;
				if (filePosition >= imageList.size()) {
					filePosition = 0;
				}
				if (isTvShow)
					viewHolder.getViewPager().setCurrentItem(filePosition);
				break;
			default:
				break;
			}
		}
	};

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every server reply ends the wait begun in fileFly.
			dismissProcessBarWithExceotionCatch();
			ALog.i("receive  msg what :" + msg.what + "msg.arg1 is:" + msg.arg1);

			if (msg.what == MediaShareConstants.AV_PLAY) {
				dismissProcessBarWithExceotionCatch();
				if (msg.arg1 == MediaShareConstants.SUCCESS) {
					/** 播放成功 */
					dismissProcessBarWithExceotionCatch();
					// The pending advance is removed before a new one is scheduled, so at most one
					// is queued.
					myUIHandler.removeMessages(MediaShareConstants.MSG_PLAY_NEXT);
					myUIHandler.sendEmptyMessageDelayed(MediaShareConstants.MSG_PLAY_NEXT, MediaShareConstants.PIC_DELAY_TIME);
				} else {
					// A failed push ends TV-show mode and cancels the queued advance.
					isTvShow = false;
					translateButtonStatusAfterPress(isTvShow);
					myUIHandler.removeMessages(MediaShareConstants.MSG_PLAY_NEXT);
				}
				// Reset on success and on failure alike, so the next page change can push again.
				isPushingFinished = true;
			} else if (msg.what == MediaShareConstants.AV_STOP) {
				/** 停止播放 */
				myUIHandler.removeMessages(MediaShareConstants.MSG_PLAY_NEXT);
				ALog.i("receive av_stop command ");
				dismissProcessBarWithExceotionCatch();
				/** 播放结束（因为异常退出） */
				if (msg.arg1 == MediaShareConstants.EDGE_OUT) {
					// 被拔出
					ALog.i("receive edge out message ");
					isTvShow = false;
					dismissProcessBarWithExceotionCatch();
					sendToastInfo(R.string.stop_show_by_edge_out);
					translateButtonStatusAfterPress(isTvShow);
				} else if (msg.arg1 == MediaShareConstants.SUCCESS) {
					ALog.i("receive sucdess message");
					isTvShow = false;
					/** 播放结束*/
					translateButtonStatusAfterPress(isTvShow);
				}
			}
		}

	};

	@Override
	protected void onResume() {
		server.setHandler(handler);
		// Restarts the timer when the screen resumes in TV-show mode, for example when opened from
		// the list after a successful push.
		if (isTvShow) {
			myUIHandler.removeMessages(MediaShareConstants.MSG_PLAY_NEXT);
			myUIHandler.sendEmptyMessageDelayed(MediaShareConstants.MSG_PLAY_NEXT, MediaShareConstants.PIC_DELAY_TIME);
		}
		super.onResume();
	}

	/**
	 * 注册监听
	 */
	private void registListener() {
		viewHolder.getBackBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		viewHolder.getViewPager().setOnPageChangeListener(
				new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int arg0) {
						// Tracks both manual swipes and timer-driven moves.
						filePosition = arg0;
						if (isTvShow && isPushingFinished) {
							// The next advance is queued only after this push's AV_PLAY success.
							myUIHandler.removeMessages(MediaShareConstants.MSG_PLAY_NEXT);
							fileFly(imageList.get(arg0));
							isPushingFinished = false;
						}
						noNeedShowAgain = false;
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageScrollStateChanged(int arg0) {

					}
				});
		viewHolder.getShareBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Guards against a null list or an out-of-range index. With an empty list, size()
				// - 1 is -1, so every index returns here.
				if (imageList == null || filePosition < 0 || filePosition > imageList.size() -1 )
					return;
				// The button toggles: it either pushes the current image or shows the dialog and
				// asks the server to stop. The AV_STOP reply then dismisses that dialog.
				if (!isTvShow) {
					isTvShow = true;
					fileFly(imageList.get(filePosition));
					viewHolder.getShareBtn().setBackgroundResource(
							R.drawable.translating);
				} else {
					showProgressDialog();
					isTvShow = false;
					viewHolder.getShareBtn().setBackgroundResource(
							R.drawable.tv_icon_share);
					server.avStop();
				}
			}
		});
	}

	private void setUpdata() {
		viewList = new ArrayList<ImageView>();
		for (int i = 0; i < imageList.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundColor(Color.TRANSPARENT);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(8, 8, 8, 8);
			viewList.add(imageView);
		}
	}

	/**
	 * Pager adapter whose pages are the ImageViews from viewList. setUpdata must run first.
	 */
	private class myPageViewAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageList != null ? imageList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so identity is enough here.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			imageLoader.displayImage(
					"file://" + imageList.get(position).getImgPath(),
					viewList.get(position), options);
			container.addView(viewList.get(position), 0);
			return viewList.get(position);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops TV playback only if a show is still running.
		if (server != null && isTvShow)
			server.avStop();
		isTvShow = false;
		// The server outlives this screen, so drop its reference to this handler.
		if (server != null)
			server.unSetHandler(handler);
		super.onDestroy();
	}

	/**
	 * Any exception from dismissing is caught, so a failed dismiss never breaks message handling.
	 */
	private void dismissProcessBarWithExceotionCatch() {
		try {
			dismissProgressDialog();
		} catch (Exception e) {
		}
	}

    private void showProgressDialog() {
        // When show fails, mDialogFragment is cleared so dismissProgressDialog skips it.
        if (!isFinishing()) {
            try {
                mDialogFragment = new MyDialogFragment();
                mDialogFragment.show(getFragmentManager(), "progressDialog");
            } catch (Exception e) {
                mDialogFragment = null;
            }
        }
    }

    private void dismissProgressDialog() {
        if (mDialogFragment != null && !isFinishing()) {
            mDialogFragment.dismiss();
        }
    }

	private void fileFly(ImageModel model) {
		// The dialog stays up until a reply reaches handler.
		showProgressDialog();
		if (server != null) {
			server.setAvPlayUrlAndData(model.getImgPath(),
					model.getImgType(), model.getImgTitle());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return null;

	}

	/**
	 * The parameter shadows the field, so the icon follows the argument, not the field.
	 */
	void translateButtonStatusAfterPress(boolean isTvShow) {
			if (isTvShow) {
				viewHolder.getShareBtn().setBackgroundResource(
						R.drawable.translating);
			} else {
				viewHolder.getShareBtn().setBackgroundResource(
						R.drawable.tv_icon_share);
			}

    }

    void sendToastInfo(int rString) {
        Toast.makeText(this, rString, Toast.LENGTH_SHORT).show();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/**
		 * 用户点击back 按钮的时候，停止TV端的播放
		 */
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (server != null) {
				// Sent on back whether or not a show is running.
				server.avStop();
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
