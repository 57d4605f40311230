/*
 * Lets the user pick pictures from the phone's DCIM folders to attach to a feedback report, with a
 * check mark on each selected picture. On every resume, initData reads all images from
 * ImageDBManager, keeps those whose path contains "dcim", and builds one PictureViewItem per
 * picture into the static hashMapList behind the grid. Each item starts checked if its path is
 * already in SendFeedbackManager's picPathList. Grid clicks only toggle the item and its icon.
 * saveDatatoManager then writes the checked paths back to the manager on pause, stop and destroy,
 * so the next resume reloads the same selection.
 */
package com.galnovan.boxassistant.feedback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.tv.mediashare.db.ImageDBManager;
import com.galnovan.boxassistant.tv.mediashare.model.ImageModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeedBackPicView extends RootActivity 
{		
	private String mUrl;
	
	private Bitmap mBitmap;
	private View mContainer;
	private SimpleImageLoadingListener mLoadingListener;
	public SendFeedbackManager mSendBackManager;
	private ArrayList<String> showPicPathList = new ArrayList<String>();
	
	/*use the gridview to show the different pic choose box*/
	
	GridView mGridView;
	
	/*define the different bmps */
	private int[] check_bmps = {
			R.drawable.check,
			R.drawable.un_check
	};
	
	private int[] bmp_info_paths = {
			R.drawable.phone_can_not_search_equipment,
			R.drawable.phone_can_not_require_program_list,
			R.drawable.phone_can_not_require_epg_info,
			R.drawable.phone_app_exit_abnormal,
			R.drawable.phone_video_play_block,
			R.drawable.phone_can_not_play_video,
			R.drawable.other_problem
	};
	
	//use the hashmap to show the different data
	public static ArrayList<String> attachPicList = new ArrayList<String>();
	/**
	 * Static, so the rows outlive this activity instance; each map holds one PictureViewItem under
	 * the key "item", the key that both the click handler and saveDatatoManager read back.
	 */
	public static  List<HashMap<String,PictureViewItem> > hashMapList = new ArrayList<HashMap<String,PictureViewItem> >();
	/**
	 * Refilled from ImageDBManager on every initData call, so it reflects the images present at
	 * the last resume.
	 */
	public static  List<ImageModel> allPicList;
	DisplayImageOptions mOptions;
	
	
	 protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Requesting the window feature has to happen before setContentView below, or Android
		// rejects it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		
		mSendBackManager = SendFeedbackManager.getInstance();
		
		((AssistantApplication)AssistantApplication.appContext).initImageLoader();
		// The placeholder drawable is shown while loading, for an empty URI and on failure. Images
		// are cached neither in memory nor on disk, and RGB_565 uses 2 bytes per pixel instead of
		// 4.
		mOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_picture)
		.showImageForEmptyUri(R.drawable.default_picture)
		.showImageOnFail(R.drawable.default_picture)
		.cacheInMemory(false)
		.cacheOnDisk(false)
		.considerExifParams(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		// Returning here skips setContentView, so the grid and its click handler are never set up.
		if (null == mSendBackManager) 
		{
			ALog.i("get SendFeedBackManager.instance error");
			return ;
		}
		
		setContentView(R.layout.feedback_attch_pic_layout);

		mGridView = (GridView)findViewById(R.id.pic_gridview);
		mGridView.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long id) 
					{
						// The position indexes hashMapList directly because the adapter was built
						// from that same list in initData.
						PictureViewItem temItem = FeedBackPicView.hashMapList.get(position).get("item");
						
						ImageView checkImageView = (ImageView)view.findViewById(R.id.check);
						if(null == temItem || null == checkImageView)
						{
							return ;
						}
						// The flip below changes only the in-memory item and the visible icon; the
						// manager sees the new state only when saveDatatoManager runs.
						ALog.i("the position check is :" + temItem.bChecked );
						
						//reverse the select 
						temItem.bChecked = !temItem.bChecked;
						//show the picture
						if(temItem.bChecked)
						{
							checkImageView.setImageBitmap(temItem.checkBitmap);
						}
						else
						{
							checkImageView.setImageBitmap(temItem.unCheckBitmap);
						}
						
					}
				});
		
		ALog.i("after initData");
	}
	
	@Override
	  protected void onResume() {
		// Rebuilding on every resume picks up selections saved to the manager in onPause and
		// images added while the activity was hidden.
		initData();
		super.onResume();
	}
	public void initData()
	{
		
		// Clearing first stops repeated resumes from appending duplicate rows to the static list.
		hashMapList.clear();
		allPicList = ImageDBManager.getAllImages(this);
		
		// With no images at all, the user gets a toast and the activity closes before any grid is
		// built.
		if(allPicList.size() <= 0)
		{
			ALog.i("can't find picture in your phone");
			String info = this.getResources().getString(R.string.can_not_find_picture);
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
			this.finish();
		}else
		{
		
		ALog.i("the pic size is :" + allPicList.size());
		
		// Both icons are decoded once and shared by every item instead of being decoded per
		// picture.
		Bitmap checkBitmap = BitmapFactory.decodeResource(getResources(), check_bmps[0]);
		Bitmap uncheckBitmap = BitmapFactory.decodeResource(getResources(), check_bmps[1]);
		
		
		int i;
		for(i = 0; i < allPicList.size(); i++ )
		{
			
			// The filter is case-insensitive, e.g. "/storage/emulated/0/DCIM/Camera/a.jpg" is
			// shown but "/sdcard/Download/b.png" is skipped.
			if(getBShowPic(allPicList.get(i).getImgPath()))
			{
				ALog.i("the image path is :" + allPicList.get(i).getImgPath());
			
				boolean bCheck;
				// A picture is pre-checked only if its exact path string was saved earlier in the
				// manager's list.
				if(CheckIfMarkTheSelectPicture(allPicList.get(i).getImgPath()))
				{
					bCheck = true;
				}
				else
					bCheck = false;
			
				PictureViewItem temItem = new PictureViewItem(null,checkBitmap,uncheckBitmap,bCheck);
			
				
				temItem.backPicPath = allPicList.get(i).getImgPath();
		
				HashMap<String,PictureViewItem> tempHashMap = new HashMap<String,PictureViewItem>();
				tempHashMap.put("item", temItem);
				hashMapList.add(tempHashMap);
			}	
		}
		PicViewAdapter adapter = new PicViewAdapter(this,hashMapList);
		mGridView.setAdapter(adapter);
		ALog.i("load pic data is :" + hashMapList.size());

		// Images may exist but none under DCIM; that case also ends with the toast and closes the
		// activity.
		if(hashMapList.size() <= 0)
		{
			ALog.i("can't find picture in your phone");
			String info = this.getResources().getString(R.string.can_not_find_picture);
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
			this.finish();
		}
		
		}
	}
	
	/*********************************************************************
     * @brief :Check the picture path belongs to the dcim,if it does 
     * belong to the dcim dir,than return true;otherwise return false.
     * @param :String filePath
     * @return : flase,if the path does not belongs to the dcim dir.
     ********************************************************************/
    public boolean getBShowPic(String path)
    {
    	// Matches "dcim" anywhere in the lowercased path, not only as a folder name.
    	if(path.toLowerCase().contains("dcim"))
    		return true;
    	return false;
    }
	
	/*
	 * ***********************************************************************************
	 * check if the picture has been marked
	 * picPath:the picture path;
	 * return true ,picture has been marked;false,picture has not been marked.
	 * 
	 * ***********************************************************************************
	 */
	public boolean CheckIfMarkTheSelectPicture(String picPath)
	{
		int i;
		// Linear scan with exact string equality, so initData costs about pictures × saved paths
		// comparisons.
		for(i = 0; i < mSendBackManager.picPathList.size(); i++)
		{
			if(picPath.equals( mSendBackManager.picPathList.get(i)))
				return true;
		}
		return false;
	}
	
	public boolean saveDatatoManager()
	{
		// The manager's list is emptied and refilled, so afterwards it holds exactly the checked
		// rows, in grid order; calling this repeatedly gives the same result.
		mSendBackManager.clearPicPathList();
		
		int i;
		for(i = 0;i <  hashMapList.size();i++)
		{
			PictureViewItem temItem = hashMapList.get(i).get("item");
			
			if(temItem.bChecked)
			{
				mSendBackManager.addPicPathList(temItem.backPicPath);
			}
		}
		return true;
	}
	
	
    @Override
    protected void onDestroy()
    {
    	// Saving in onPause, onStop and onDestroy all yields the same list, because each call
    	// rebuilds it from scratch.
    	saveDatatoManager();
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	saveDatatoManager();
    	super.onPause();
    }		
	
    @Override
    protected void onStart()
    {
         super.onStart();
    }    
    @Override
    protected void onStop()
    {
    	saveDatatoManager();
        super.onStop();
    }
}
