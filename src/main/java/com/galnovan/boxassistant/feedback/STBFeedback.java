/*
 * Shows the eight set-top box problem types as a grid of tiles that can be checked, and copies the
 * checked positions into the stb list held by SendFeedbackManager. onCreate loads the titles and
 * sets up the click handler. onResume rebuilds every tile from the manager's list through initData
 * and getGridViewItem. Each click, onPause and onDestroy write the checked positions back through
 * SaveData. It uses the same layout as the phone page, and the titles must be loaded before the
 * first initData call.
 */
package com.galnovan.boxassistant.feedback;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class STBFeedback extends RootActivity{

	/**
	 * Number of tiles. It must equal the lengths of bmp_info_paths and showTitles, because
	 * getGridViewItem indexes both with 0..7.
	 */
	private int MAX_PROBLEM_NUM = 8;
	/**
	 * Holds one single-entry map per tile, keyed "item", in grid order. A tile's position in this
	 * list is the index stored in the manager's stb list.
	 */
	public List<HashMap<String,FeedbackGridviewItem>> hashMapList = new ArrayList<HashMap<String,FeedbackGridviewItem>>();
	
	GridView mGridView;
	
	private SendFeedbackManager mSendFeedbackManager;
	/**
	 * Tile images, in the same order as the titles added in onCreate; the last one is the
	 * other-problem tile.
	 */
	private int[] bmp_info_paths = {
			R.drawable.stb_video_play_abnormal,
			R.drawable.stb_net_video_play_abnormal,
			R.drawable.stb_app_crash,
			R.drawable.stb_auto_reboot,
			R.drawable.stb_can_not_link_net,
			R.drawable.stb_can_not_search_program,
			R.drawable.stb_record_error,
			R.drawable.other_problem
	};
	
	/**
	 * Index 0 is the checked mark and index 1 the unchecked mark.
	 */
	private int[] check_bmps = {
			R.drawable.check,
			R.drawable.un_check
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE) ;
		setContentView(R.layout.feedback_phone_layout);
		
		mSendFeedbackManager = SendFeedbackManager.getInstance();
		
		mGridView = (GridView)findViewById(R.id.feedback_gridview);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the last cell opens the free-text "other problem" page
				if (position == (MAX_PROBLEM_NUM-1) ) 
				{
					GotoOtherProblemView();
				}else
				{
					// Flips the tile's flag and swaps the mark on the clicked cell view, so the
					// grid updates without a new adapter.
					FeedbackGridviewItem   temItem = hashMapList.get(position).get("item");
					ImageView checkImageView = (ImageView)view.findViewById(R.id.img_checked);
					
					if (temItem != null) {
						temItem.bChecked = !temItem.bChecked;

						if (temItem.bChecked) {
							checkImageView.setImageBitmap(temItem.checkBitmap);
						}else
						{
							checkImageView.setImageBitmap(temItem.unCheckBitmap);
						}
					}
				}
				
				// Saves after every click, including one on the other-problem tile, so the manager
				// never lags behind the grid.
				SaveData();
			}
			
		});
		Resources res = getResources();
		// The order must match bmp_info_paths. For example, index 7 is other_problem, the position
		// the click handler sends to OtherFeedBack.
		showTitles.add(res.getString(R.string.living_video_play_abnormal));
		showTitles.add(res.getString(R.string.net_video_play_abnormal));
		showTitles.add(res.getString(R.string.stb_crash));
		showTitles.add(res.getString(R.string.stb_auto_reboot));
		showTitles.add(res.getString(R.string.can_not_link_network));
		showTitles.add(res.getString(R.string.can_not_search_program));
		showTitles.add(res.getString(R.string.record_abnormal));
		showTitles.add(res.getString(R.string.other_problem));
		
		
	}
	
	public void GotoOtherProblemView()
	{
		Intent intent = new Intent(this, OtherFeedBack.class);
		startActivity(intent);
	}
	
	
	/**
	 * Replaces all eight tiles and sets a new adapter with the "Stb:" description prefix. Each
	 * call decodes three bitmaps per tile, which is 24 decodes on every resume.
	 */
	public void initData()
	{
		hashMapList.clear();
		ALog.i("clear hash Map list");
		for (int i = 0; i < MAX_PROBLEM_NUM; i++) {
			HashMap<String,FeedbackGridviewItem> tempHashMap = new HashMap<String,FeedbackGridviewItem>();
			
			tempHashMap.put("item", getGridViewItem(i));
			
			hashMapList.add(tempHashMap);
		}
		ALog.i("initialize Map list");
		FeedBackItemAdapter myAdapter = new FeedBackItemAdapter(this, hashMapList);
		myAdapter.descriptionPrefix = "Stb:";
		mGridView.setAdapter(myAdapter);	
		ALog.i("set adapterto gridview ");
	}
	
	private ArrayList<String> showTitles = new ArrayList<String>();
	
	/**
	 * Builds the tile at index from its image, the two shared mark bitmaps and its title. It
	 * starts checked only if the manager's stb list already contains index.
	 */
	public FeedbackGridviewItem getGridViewItem(int index)
	{
		Bitmap mainBitmap = BitmapFactory.decodeResource(getResources(), bmp_info_paths[index]);
		Bitmap checkBitmap = BitmapFactory.decodeResource(getResources(), check_bmps[0]);
		Bitmap uncheckBitmap = BitmapFactory.decodeResource(getResources(), check_bmps[1]);
		
		boolean bCheck = CheckBSelect(index);
		
		return new FeedbackGridviewItem(mainBitmap, checkBitmap, uncheckBitmap, showTitles.get(index), bCheck);
	}
	

	/**
	 * Clears the manager's stb list and fills it with the positions of the checked tiles, in
	 * ascending order. For example, if tiles 1, 4 and 6 are checked, the list becomes [1, 4, 6].
	 */
	public void SaveData()
	{
		mSendFeedbackManager.stbInfoList.clear();
		for (int i = 0; i < hashMapList.size(); i++) {
			
			FeedbackGridviewItem tempItem = hashMapList.get(i).get("item");
	
			if (tempItem.bChecked) {
				mSendFeedbackManager.stbInfoList.add(i);
			}

		}
	}
	
	/**
	 * Scans the stb list one entry at a time and returns true on the first entry equal to index,
	 * otherwise false.
	 */
	public boolean CheckBSelect(int index)
	{
		for (int i = 0; i < mSendFeedbackManager.stbInfoList.size(); i++) {
			if (index == mSendFeedbackManager.stbInfoList.get(i)) {
				
				return  true;
			}
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		SaveData();
		super.onDestroy();
	}
	

	@Override
	protected void onPause() {
		// Saves before the page is hidden so that the next onResume can restore the same checks.
		SaveData();
		super.onPause();

	}

	@Override
	protected void onResume() {
		ALog.i("pass here");
		// Rebuilds the tiles from the saved list every time the page comes back to the front.
		initData();
		super.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	
	
}
