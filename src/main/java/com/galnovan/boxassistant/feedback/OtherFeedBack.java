/*
 * Form for an "other" feedback report: a title, a description and a horizontal strip of attached
 * picture thumbnails followed by an add button. All of it lives in the SendFeedbackManager
 * singleton; saveData copies both text fields into it. onResume refills the fields and rebuilds
 * the strip from the stored picture paths. Tapping the add button saves the text and opens
 * FeedBackPicView. Returning from there triggers onResume, so the strip shows the new selection
 * and the typed text survives.
 */
package com.galnovan.boxassistant.feedback;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.widget.SystemBarTintManager;

import java.util.ArrayList;

public class OtherFeedBack extends RootActivity 
{
	private EditText edt_feedback_title;
	private EditText edt_feedback_desc;

	private ImageView backButton;
	private TextView submitView;
	
	/*add the picture view */
	private LinearLayout mListParent;  
	private ImageView addPicView;
	private LayoutInflater layoutInflater;
	
	private String feedback_title;
	private String feedback_desc;
	
	private SendFeedbackManager mSendFeedbackManager;
	
	/**
	 * Fallback thumbnail size in pixels, used when the strip's height cannot be read.
	 */
	private int PIC_WIDTH = 300;
	private int PIC_HEIGHT = 300;
	
	ArrayList<Integer> viewIdList = new ArrayList<Integer>();
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.other_feedback_layout);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);

	    edt_feedback_title = (EditText) findViewById(R.id.edit_feedback);
	    edt_feedback_desc  = (EditText) findViewById(R.id.edit_des);
	    
	    backButton  = (ImageView) findViewById(R.id.img_back);
	    
	    
	    submitView = (TextView) findViewById(R.id.submit);
	    
	    // Submit only stores the text in the manager and closes; it does not send anything.
	    submitView.setOnClickListener(new View.OnClickListener()
	    {

			@Override
			public void onClick(View v) {
				saveData();
				OtherFeedBack.this.finish();
			}});
	    
	    // Back closes without calling saveData, so text typed since the last save is not stored.
	    backButton.setOnClickListener(new View.OnClickListener()
	    {

			@Override
			public void onClick(View v) {
				OtherFeedBack.this.finish();
			}});
	    
	    
	    mSendFeedbackManager = SendFeedbackManager.getInstance();
	    if(null != mSendFeedbackManager)
	    {
	    	
	    	layoutInflater = LayoutInflater.from(this); 
    	    mListParent = (LinearLayout)findViewById(R.id.attach_pic_list_root);
    	    // In onCreate the layout has usually not been measured yet, so getHeight() often
    	    // returns 0 and the 300 fallback applies.
    	    PIC_WIDTH = mListParent.getHeight();
    	
    	    if(PIC_WIDTH <= 0)
    	    	PIC_WIDTH = 300;
    	
	    	// Thumbnails are square, with the height equal to the chosen width.
	    	PIC_HEIGHT = PIC_WIDTH;
	    	addPicView = (ImageView) findViewById(R.id.add_pic);
	    	addPicView.setOnClickListener(
		    		new View.OnClickListener()
	    	   		{
						@Override
						public void onClick(View v) {
							// Saving before opening the picker matters because onResume overwrites
							// both fields from the manager when the user comes back.
							saveData();
							GotoPicView();
						
						}});
	    }
	 }

	public void addAddPicView()
	{
		if(null != mListParent)
			mListParent.addView(addPicView);
		else
			ALog.i("get list view parent is null");
	}
	
	public void AddCommonPicView(String picPath)
	{
		ImageView view = new ImageView(this);
    	view.setLayoutParams(new LinearLayout.LayoutParams(PIC_WIDTH, PIC_HEIGHT));
    	// The picture is drawn as the view's background through a PhotoDrawable built from the
    	// path and the thumbnail size.
    	view.setBackground(new PhotoDrawable(picPath,PIC_WIDTH,PIC_HEIGHT,view));
		if(null != mListParent)
			mListParent.addView(view);

	}
	
	
	public void GotoPicView()
	{
		Intent intent = new Intent(this,FeedBackPicView.class);
		
		startActivity(intent);
	}
	
	
	
	public void saveData() {
		/*问题标题*/
		mSendFeedbackManager.setProblemTitle(edt_feedback_title.getText().toString());
		/*问题描述*/
		mSendFeedbackManager.setProblemContent(edt_feedback_desc.getText().toString());
	}
	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		/*读出数据*/
		edt_feedback_title.setText(mSendFeedbackManager.getProblemTitle());
		edt_feedback_desc.setText(mSendFeedbackManager.getProblemContent());
		
		
		// The strip is cleared and rebuilt on every resume, so changes made in FeedBackPicView
		// appear and no thumbnail is added twice.
		mListParent.removeAllViews();
		for(int i = 0; i < mSendFeedbackManager.getPicPathListCount();i++)
		{
			AddCommonPicView(mSendFeedbackManager.getPicPathByIndex(i));
		}
		// The add button is re-added after the thumbnails, so it always stays at the end of the
		// strip.
		addAddPicView();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

}
