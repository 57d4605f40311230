/*
 * Shows every image from the image database in a four-column grid with sticky day headers, and
 * pushes a chosen image to the TV through the shared MediaShareServer singleton. setUpData must
 * run before setUpView, because the ImageAdapter built there needs the loaded list and the
 * titleList computed from it. Results come back on handler, which is registered with the server in
 * onResume, removed in onDestroy and also given to the grid. A fly or local-play message pushes
 * the image at msg.arg1. A successful AV_PLAY then opens ImageViewActivity at that image in
 * TV-show mode.
 */
package com.galnovan.boxassistant.tv.mediashare.image;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.constants.MediaShareConstants;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.tv.mediashare.MediaShareServer;
import com.galnovan.boxassistant.tv.mediashare.adapter.ImageAdapter;
import com.galnovan.boxassistant.tv.mediashare.db.ImageDBManager;
import com.galnovan.boxassistant.tv.mediashare.model.ImageModel;
import com.galnovan.boxassistant.tv.mediashare.views.StickyGridHeadersGridView;
import com.galnovan.boxassistant.tv.mediashare.views.StickyGridHeadersSimpleAdapterWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageListActivity extends RootActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private SimpleDateFormat format;
	private List<ImageModel> list;
	private Map<Date, List<ImageModel>> picts;

	/**
	 * Static so the static showAnimal and hiddenAnimal can reach them. onDestroy nulls them so the
	 * finished screen's views are no longer referenced.
	 */
	private static AnimationDrawable draw;
	private static LinearLayout animLin;
	private ImageView animalImage;

	StickyGridHeadersGridView mDragGridView;
	private LinearLayout mainLin;
	/**
	 * Index in list of the image last pushed. It stays -1 until the handler records one, and it is
	 * forwarded to ImageViewActivity once the push succeeds.
	 */
	private int currentPosition = -1;
	private MediaShareServer server = MediaShareServer.getInstance();

    /**
     * Maps a yyyy-MM-dd day string to the list index of the first image of that day.
     */
    private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
    /**
     * Parallel to list: entry i is the index of the first image sharing image i's day, and it is
     * handed to ImageAdapter together with list.
     */
    private List<Integer> titleList = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_list_act);
		setUpData();
		setUpView();
	}

	@Override
	protected void onResume() {
		// Registered again on every resume, not only in onCreate, so it is in place whenever the
		// screen comes back to the foreground.
		server.setHandler(handler);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (draw != null)
			draw = null;
		if (animLin != null)
			animLin = null;
		// The singleton outlives this screen, so it must not keep a handler that points into a
		// destroyed activity.
		server.unSetHandler(handler);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back stops TV playback before the default back handling, which still runs because
			// super is returned.
			if (server != null) {
				server.avStop();
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setUpData() {
		list = ImageDBManager.getAllImages(this);
		format = new SimpleDateFormat("yyyy/MM");
		picts = new HashMap<Date, List<ImageModel>>();

        // Group images by day: each entry points to the first index of its day
        for (int i = 0; i < list.size(); i++) {
            ImageModel mGridItem = list.get(i);
            // Formatted in the device's default time zone, which decides where one day ends and
            // the next begins.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // getImgAddDate is read as seconds, hence the multiplication by 1000L, which is done
            // in long arithmetic. Example: images 0, 1 and 2 on days A, A and B give sectionMap
            // {A:0, B:2} and titleList [0, 0, 2].
            String day = format.format(new Date(mGridItem.getImgAddDate() * 1000L));
            // The first image seen for a day records its own index; later images on that day reuse
            // it.
            if (!sectionMap.containsKey(day)) {
                titleList.add(i);
                sectionMap.put(day, i);
            } else {
                titleList.add(sectionMap.get(day));
            }
        }
	}

	private void setUpView() {
        animLin = (LinearLayout) findViewById(R.id.music_animal);
        mainLin = (LinearLayout) findViewById(R.id.image_grid_liner);

        animalImage = (ImageView) findViewById(R.id.music_jt_iv);
		// The view's background in the layout must be an AnimationDrawable, or this cast throws.
		ImageListActivity.draw = (AnimationDrawable) animalImage.getBackground();
		ImageListActivity.animLin.setVisibility(LinearLayout.INVISIBLE);

        // Built in code and added to mainLin rather than inflated from the layout.
        mDragGridView = new StickyGridHeadersGridView(this);
        ImageAdapter adapter = new ImageAdapter(this,list,titleList);

        mDragGridView.setAdapter(new StickyGridHeadersSimpleAdapterWrapper(adapter));
        mDragGridView.setNumColumns(4);
        mDragGridView.setHorizontalSpacing(4);
        mDragGridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Messages the grid posts go through the same handleMessage as the server's replies.
        mDragGridView.setHandler(handler);
        mDragGridView.setVerticalSpacing(8);
        mDragGridView.setOnItemClickListener(this);
        mDragGridView.setOnItemLongClickListener(this);
        mainLin.addView(mDragGridView);
	}

	/**
	 * dismissDialog throws if dialog GET_PROGRESSBAR was never shown. The handler calls this on every
	 * message, so the exception is swallowed.
	 */
	private void dismissProcessBarWithExceotionCatch() {
		try {
			ImageListActivity.this.dismissDialog(MediaShareConstants.GET_PROGRESSBAR);
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Any message ends the wait that fileFly began with showDialog, so the dialog is
			// dismissed first.
			dismissProcessBarWithExceotionCatch();
			if (msg.what == MediaShareConstants.ON_MEDIA_FLY_EVENT || msg.what == MediaShareConstants.AV_LOCAL_PLAY) {
				// arg1 must be a valid index into list. It is kept in currentPosition so that a
				// later AV_PLAY success opens the viewer on the same image.
				String path = list.get(msg.arg1).getImgPath();
				currentPosition = msg.arg1;
				fileFly(path);
			} else if (msg.what == MediaShareConstants.AV_PLAY) {
				if (msg.arg1 == MediaShareConstants.SUCCESS) {
					// isTvShow true makes the viewer start in TV-show mode, which schedules
					// automatic advancing in its onResume.
					Intent intent = new Intent(ImageListActivity.this,
							ImageViewActivity.class);
					intent.putExtra("position", currentPosition);
					intent.putExtra("isTvShow", true);
					intent.putExtra("noNeedShowAgain", true);
					startActivity(intent);
				}
			}
		}
	};

	protected Dialog onCreateDialog(int id) {
		// Only GET_PROGRESSBAR is built here; any other id returns null. The dialog is cancelable
		// so the user can leave the wait.
		switch (id) {
		case MediaShareConstants.GET_PROGRESSBAR:
			ProgressDialog pro = new ProgressDialog(this);
			pro.setMessage(getResources().getString(R.string.wait));
			pro.setIndeterminate(true);
			pro.setCancelable(true);
			return pro;
		default:
			break;
		}
		return null;
	}

	/**
	 * Both fields are null before setUpView and after onDestroy, so each use is checked.
	 */
	public static void showAnimal() {
		if (animLin != null) {
			animLin.setVisibility(LinearLayout.VISIBLE);
		}
		if (draw != null)
			draw.start();

	}

	public static void hiddenAnimal() {
		if (draw != null)
			draw.stop();
		if (animLin != null) {
			animLin.setVisibility(LinearLayout.INVISIBLE);
		}
	}

	/**
	 * Stops and hides the animation, shows the wait dialog, then asks the server to play. The
	 * outcome arrives later on handler as an AV_PLAY message.
	 */
	private void fileFly(String path) {
		if (draw != null)
			draw.stop();
		if (animLin != null) {
			// Unlike hiddenAnimal, which uses INVISIBLE, this also frees the layout space.
			animLin.setVisibility(View.GONE);
		}
		showDialog(MediaShareConstants.GET_PROGRESSBAR);
		// The file name is what follows the last slash: "/sdcard/a/b.jpg" gives "b.jpg". A path
		// with no slash gives -1 here, so the whole path is used as the name.
		int positionOfName = path.lastIndexOf("/");
		String name = path.substring(positionOfName + 1, path.length());
		server.setAvPlayUrlAndData(path, "image/*", name);
	}

}
