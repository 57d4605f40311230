/*
 * Shows the seven phone problem types as a grid of tiles that can be checked, and copies the
 * checked positions into the phone list held by SendFeedbackManager. onCreate loads the titles and
 * sets up the click handler. onResume then rebuilds every tile from the manager's list through
 * initData and getGridViewItem. Each click, onPause and onDestroy write the checked positions back
 * through SaveData, so choices are kept when the user opens the other-problem page and comes back.
 * The titles must be loaded before initData runs, and onCreate always runs before onResume.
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

public class PhoneFeedback extends RootActivity{
	/**
	 * Number of tiles. It must equal the lengths of bmp_info_paths and showTitles, because
	 * getGridViewItem indexes both with 0..6.
	 */
	private int MAX_PROBLEM_NUM = 7;
	/**
	 * Holds one map per tile, each with the single key "item", in grid order. A tile's position in
	 * this list is the problem index saved to the manager.
	 */
	public List<HashMap<String,FeedbackGridviewItem>> hashMapList = new ArrayList<HashMap<String,FeedbackGridviewItem>>();
		
	GridView mGridView;
	private SendFeedbackManager mSendFeedbackManager;
	/**
	 * Tile images, in the same order as the titles added in onCreate.
	 */
	private int[] bmp_info_paths = {
												R.drawable.phone_can_not_search_equipment, 
												R.drawable.phone_can_not_require_program_list,
												R.drawable.phone_can_not_require_epg_info,
												R.drawable.phone_app_exit_abnormal,
												R.drawable.phone_video_play_block,
												R.drawable.phone_can_not_play_video,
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
				if (position == (MAX_PROBLEM_NUM - 1) ) {
					GotoOtherProblemView();
				}else
				{
					// Flips the tile's flag and swaps the mark image on the clicked cell view
					// itself, so the adapter does not have to be rebuilt.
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
				
				// Runs after every click, including one on the other-problem tile, so the manager
				// always holds the current selection.
				SaveData();
			}
			
		});
		Resources res = getResources();
		// The order must match bmp_info_paths. For example, index 6 here is the other-problem tile
		// that the click handler treats specially.
		showTitles.add(res.getString(R.string.can_not_find_equipment));
		showTitles.add(res.getString(R.string.can_not_request_program_list));
		showTitles.add(res.getString(R.string.can_not_update_epg));
		showTitles.add(res.getString(R.string.app_exit_abnormal));
		showTitles.add(res.getString(R.string.video_play_block));
		showTitles.add(res.getString(R.string.living_program_can_not_play));
		showTitles.add(res.getString(R.string.other_problem));
	}

	public void GotoOtherProblemView()
	{
		Intent intent = new Intent(this, OtherFeedBack.class);
		startActivity(intent);
	}
	
	

	/**
	 * Throws away the old tiles and builds all seven again, then sets a new adapter with the
	 * "Phone:" description prefix. Each call decodes three bitmaps per tile, which is 21 decodes
	 * on every resume.
	 */
	public void initData()
	{
		hashMapList.clear();
		for (int i = 0; i < MAX_PROBLEM_NUM; i++) {
			HashMap<String,FeedbackGridviewItem> tempHashMap = new HashMap<String,FeedbackGridviewItem>();
			
			tempHashMap.put("item", getGridViewItem(i));
			
			hashMapList.add(tempHashMap);
		}
		
		FeedBackItemAdapter myAdapter = new FeedBackItemAdapter(this, hashMapList);
		myAdapter.descriptionPrefix = "Phone:";
		mGridView.setAdapter(myAdapter);	
	}
	
	private ArrayList<String> showTitles = new ArrayList<String>();

	/**
	 * Builds the tile at index from its image, the two shared mark images and its title. The tile
	 * starts checked if the manager's list already contains index.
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
	 * Replaces the manager's phone list with the positions of the checked tiles, in ascending
	 * order. For example, if tiles 0 and 3 are checked, the list becomes [0, 3].
	 */
	public void SaveData()
	{
		mSendFeedbackManager.phoneInfoList.clear();
		for (int i = 0; i < hashMapList.size(); i++) {
			
			FeedbackGridviewItem tempItem = hashMapList.get(i).get("item");
	
			if (tempItem.bChecked) {
				mSendFeedbackManager.phoneInfoList.add(i);
			}

		}
	}
	
	/**
	 * Scans the manager's phone list one entry at a time and returns true as soon as an entry
	 * equals index.
	 */
	public boolean CheckBSelect(int index)
	{
		for (int i = 0; i < mSendFeedbackManager.phoneInfoList.size(); i++) {
			if (index == mSendFeedbackManager.phoneInfoList.get(i)) {
				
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
		// Saves the selection before the page is hidden, for example when the other-problem page
		// opens; onResume reads it back.
		SaveData();
		super.onPause();

	}

	@Override
	protected void onResume() {
		ALog.i("pass here");
		// Rebuilding on every resume brings back what onPause saved.
		initData();
		super.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	

}
