/*
 * Shows a list of air-conditioner brands for a remote-matching step, with a side index bar. When
 * the view is created, an AsyncTask turns a string-array resource into items, each tagged with its
 * pinyin and its position in the array. The task then sorts the items and sets the adapter on the
 * UI thread. Clicking an item swaps in FragmentTempAirRemoteMatchOneFirst with the brand's index,
 * type, pair_mac and name, and keeps this list on the back stack. Between onStart and onStop, a
 * broadcast receiver listens for one action and, when it arrives, goes back to
 * FragmentTempAirRemoteMatchOne.
 */
package com.galnovan.boxassistant.healthy.temphumi_control.main;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.tempcontrol.face.IBack;
import com.galnovan.boxassistant.healthy.tempcontrol.main.AdapterBrandList;
import com.galnovan.boxassistant.healthy.tempcontrol.main.AdapterPYinItem;
import com.galnovan.boxassistant.healthy.tempcontrol.main.PingYinUtil;
import com.galnovan.boxassistant.healthy.tempcontrol.main.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class FragmentTempAirRemoteMatchTwo extends SherlockListFragment implements IBack{

	private TempHumiControlManagerActivity mActivity;
	private static final  String TAG = "FragmentTempAirRemoteMatchTwo";
	private String mPairMac;
	private ListView mListView = null;
	private MatchTwoBrandTask mBrandTask = null;
	private FragmentSideBar mIndexBar = null;
	private ProgressDialog mProgressDialog = null;
	private AdapterBrandList mAdapter = null;
	/**
	 * Sent unchanged as "type" in every item click's arguments; nothing here changes it.
	 */
	private int mType = 0xC000;
	private RecvReceiver mReceiver;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host activity to be TempHumiControlManagerActivity, or it throws
		// ClassCastException.
		mActivity = (TempHumiControlManagerActivity)this.getActivity();
		mActivity.HideButton();
		mActivity.setTextTitle(this.getResources().getString(R.string.remote_match_info_2));
		Bundle args = getArguments();
		// The creator must set arguments holding "pair_mac"; without arguments this call throws a
		// NullPointerException. The value is passed on when an item is clicked.
		mPairMac = args.getString("pair_mac");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contextView = inflater.inflate(
				R.layout.fragment_temp_air_remote_match_two_layout, container, false);
		mListView = (ListView) contextView.findViewById(android.R.id.list);
		mIndexBar = (FragmentSideBar) contextView.findViewById(R.id.match_two_sideBar);
		mIndexBar.setListView(mListView);
		TextView dialogText = (TextView) contextView.findViewById(R.id.match_two_text_az);
		mIndexBar.setTextView(dialogText);
		
		mProgressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		mProgressDialog.setMessage(getResources().getString(R.string.str_loading));
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		// An AsyncTask can run only once, so a finished task is replaced. A task still running is
		// kept, so recreating the view during a load does not start a second one.
		if ((mBrandTask == null) || (mBrandTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
			mBrandTask = new MatchTwoBrandTask();
			mBrandTask.execute();
		}

		return contextView;
	}
   
	public void onStart() {
		super.onStart();
		ALog.i(TAG,"two onCreateView55");
		mReceiver = new RecvReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ET.SONG.BROADCAST.APP.HXD.RSBACK");
		mActivity.registerReceiver(mReceiver, intentFilter);
		// Restarts a load that onStop cancelled, for example when the fragment becomes visible
		// again.
		if (mBrandTask != null && mBrandTask.isCancelled()) {
			mBrandTask = new MatchTwoBrandTask();
			mBrandTask.execute();
		}
	}
	
	public void onStop() {
		super.onStop();
		// Cancels only a task still pending or running. The dialog is closed here because a
		// cancelled AsyncTask does not call onPostExecute.
		if(!mBrandTask.isCancelled() && mBrandTask.getStatus() != AsyncTask.Status.FINISHED) {
			mBrandTask.cancel(true);
			mProgressDialog.cancel();
		}
		
		// Matches the registration in onStart, so the receiver is active only while the fragment
		// is started.
		mActivity.unregisterReceiver(mReceiver);
	}
    
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	// getPos is the brand's index from the loading loop, not its row in the sorted list.
    	AdapterPYinItem item = (AdapterPYinItem) l.getItemAtPosition(position);
    	FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();  
        Bundle args = new Bundle();  
        ALog.i(TAG, "pos:"+item.getPos());
        args.putInt("index", item.getPos());  
        args.putInt("type", mType); 
        args.putString("pair_mac", mPairMac);
        args.putString("name", item.getBrand());
        FragmentTempAirRemoteMatchOneFirst fragmentMatchFnish = new FragmentTempAirRemoteMatchOneFirst();  
        fragmentMatchFnish.setArguments(args);  
        fragmentTransaction.replace(R.id.temp_fragment_container, fragmentMatchFnish);  
        // Back returns to this brand list.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
	}
    
    public class RecvReceiver extends BroadcastReceiver {  
    	@Override  
    	public void onReceive(Context context, Intent intent) {  
    		if (intent.getAction().equals("ET.SONG.BROADCAST.APP.HXD.RSBACK")) {  
    			Back();
    		} 
    	} 
    } 
    
	class MatchTwoBrandTask extends AsyncTask<String, Void, Void> {
		
		/**
		 * Filled on the background thread and read in onPostExecute, which runs after
		 * doInBackground has returned.
		 */
		ArrayList<AdapterPYinItem> items=new ArrayList<AdapterPYinItem>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			String[] air = getResources().getStringArray(R.array.strs_air_type);
			
			int iAIR = 0;
			// iAIR grows only when an item is added. If getPingYin throws for the third brand,
			// that brand is skipped and the fourth brand gets index 2.
			for (String brand : air) {
				try {
					String strFirstPinyin = PingYinUtil.getPingYin(brand);
					
					// Pinyin containing "zhanghong" is listed as "changhong"
					if (strFirstPinyin.toLowerCase(Locale.getDefault()).contains("zhanghong")){
						strFirstPinyin = "changhong";
					}
					
					ALog.i(TAG, strFirstPinyin);
					items.add(new AdapterPYinItem(brand, strFirstPinyin, iAIR));
					iAIR ++;
				}catch (Exception e){
					e.printStackTrace();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgressDialog.cancel();
			
			// With no items, no adapter is set and the list stays empty.
			if (!items.isEmpty()) {
				// Sorting changes only the display order; each item keeps the index it was given
				// while loading.
				Collections.sort(items, new PinyinComparator());
				mAdapter = new AdapterBrandList(mActivity, items);
				mListView.setAdapter(mAdapter);
			}
			
		}

	}

	@Override
	public void Back() {
		// Unlike an item click, this replacement is not added to the back stack, and it passes an
		// empty argument bundle.
		FragmentTempAirRemoteMatchOne newFragment = new FragmentTempAirRemoteMatchOne();
		FragmentManager fm = mActivity.getSupportFragmentManager();  
		FragmentTransaction fragmentTransaction = fm.beginTransaction();  
		Bundle args = new Bundle();   
		newFragment.setArguments(args);
		fragmentTransaction.replace(R.id.temp_fragment_container, newFragment);  
		fragmentTransaction.commit();
	}
	
}
