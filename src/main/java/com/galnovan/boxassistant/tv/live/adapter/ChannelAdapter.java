/*
 * Adapter for a list of channels, shown as Program rows inside SlideView items with a name, a row
 * number and the current EPG event name. It tracks two indices, the focused row and the
 * EPG-focused row. getView recolors each row from them on every bind, while the highlight methods
 * repaint only the rows currently visible in mAdapterView. When a program lacks cached present and
 * following events, getView asks for the present event. The answer travels through mHandler, which
 * updates any visible row showing the same service id. setAdapterData replaces the list and resets
 * both indices together.
 */
package com.galnovan.boxassistant.tv.live.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.epg.EpgEvent;
import com.galnovan.boxassistant.tv.live.epg.EventListener;
import com.galnovan.boxassistant.tv.live.widget.ChannelButton;
import com.galnovan.boxassistant.tv.live.widget.FocusMarqueeTextView;
import com.galnovan.boxassistant.tv.live.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter {
	private static final int CMD_CUREPG_UPDATE = 1;
	private Context mContext;
	/**
	 * Scanned child by child to find visible rows; each child must carry the ViewHolder tag set in
	 * getView.
	 */
	private AdapterView mAdapterView;
	/**
	 * -1 means no row is focused; clearing at -1 finds no holder, because holder positions are
	 * never negative, so it does nothing.
	 */
	private int mCurrentFocusIndex = -1;
	private Resources mResources;
	private SlideView.OnSlideListener mSlideListener;
	private View.OnClickListener mOnClickListener;
	/**
	 * Set equal to mCurrentFocusIndex whenever focus moves or data is replaced, and differs only
	 * after setItemHighLightWithEpgStyle.
	 */
	private int mChanneIndexWithEpgFocused = -1;
	/**
	 * While true, doRequestPFEpgForProg skips both the cached post and the retrieval; it is
	 * changed only by the synchronized lock methods.
	 */
	private boolean epgRequestLock;
	

	private List<Program> mAdapterData = new ArrayList<Program>();
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the adapter, so EPG
	 * results from the retrieve callback update views on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_CUREPG_UPDATE:
				// Rows scrolled off screen are not touched; they pick up their EPG text on their
				// next getView.
				int count = mAdapterView.getChildCount();
				for (int i = 0; i < count; i++) {
					View view = mAdapterView.getChildAt(i);
					ViewHolder holder = (ViewHolder) view.getTag();
					if (holder != null) {
						EpgEvent e = (EpgEvent) msg.obj;
						if (e.getServiceId() == holder.prog.getServiceId()) {
							holder.mChannelEpg.setText(e.getName_zh());
						}
					}
				}
				break;
			}
		};
	};

	/**
	 * Tagged on the row and on the fav, epg, move and drag views, so a click listener can recover
	 * the row's position and program from whichever view was clicked. The position and prog fields
	 * are rewritten on every bind.
	 */
	private class ViewHolder {
		TextView mChannelName;
		TextView mChannelEpg;
		TextView mChannelLogicNum;
		View mFavView;
		View mEpgView;
		View mMoveView;
		View mDragView;
		ChannelButton epg_detail;
		Program prog;
		int position;
	}

	public ChannelAdapter(Context context, AdapterView listView) {
		mContext = context;
		mAdapterView = listView;
		mResources = mContext.getResources();
	}

	public void setOnSlideListenter(SlideView.OnSlideListener listener) {
		mSlideListener = listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}

	private synchronized void requestEpgLock(){
		epgRequestLock = true;
	}

	private synchronized void requestEpgUnlock(){
		epgRequestLock = false;
	}

	/**
	 * If a present event is already cached it is posted at once. Otherwise the program is asked to
	 * retrieve it, and only the first element of a non-empty result is posted; a null or empty
	 * array is ignored.
	 */
	private synchronized void doRequestPFEpgForProg(Program prog){
		if(!epgRequestLock){
			EpgEvent epg = prog.getPresentEvent();
			if (epg != null) {	
				mHandler.sendMessage(mHandler.obtainMessage(CMD_CUREPG_UPDATE, epg));
			} else {
				prog.retrievePresentEvent(new EventListener(){
					@Override
					public void postEvent(EpgEvent[] EpgEvents) {
						if(EpgEvents != null && EpgEvents.length > 0){
							mHandler.sendMessage(mHandler.obtainMessage(CMD_CUREPG_UPDATE, EpgEvents[0]));
						}
					}

				}, 5000);
			}
		}
		
	}
	@Override
	public int getCount() {
		return mAdapterData.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null and 0, so callers must take row data from their own copy of the list rather
		// than from the adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cast is valid only because this adapter alone supplies SlideView rows.
		SlideView view = (SlideView) convertView;
		if (view == null) {
			view = new SlideView(mContext);
			View viewContent = LayoutInflater.from(mContext).inflate(
					R.layout.channel_item, null, true);
			view.setContentView(viewContent);
			view.setOnSlideListener(mSlideListener);
		}
		// Listeners are bound only when a holder is first created, using mOnClickListener and
		// mSlideListener as they are at that moment. Both setters must therefore be called before
		// the list creates rows.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.mFavView = view.findViewById(R.id.fav_view);
			holder.mEpgView = view.findViewById(R.id.epg_view);
			holder.mMoveView = view.findViewById(R.id.move_view);
			holder.mDragView = view.findViewById(R.id.drag_view);
			holder.epg_detail = (ChannelButton) view
					.findViewById(R.id.btn_epg_detail);
			holder.mChannelEpg = (TextView) view
					.findViewById(R.id.channel_epg);
			holder.mChannelLogicNum = (TextView)view.findViewById(R.id.channel_logicnum);
			holder.mChannelName = (TextView) view
					.findViewById(R.id.channel_name);
			holder.mFavView.setOnClickListener(mOnClickListener);
			holder.mEpgView.setOnClickListener(mOnClickListener);
			holder.mMoveView.setOnClickListener(mOnClickListener);
			holder.mDragView.setOnClickListener(mOnClickListener);
			holder.epg_detail.setOnClickListener(mOnClickListener);
			view.setTag(holder);
			holder.mFavView.setTag(holder);
			holder.mEpgView.setTag(holder);
			holder.mMoveView.setTag(holder);
			holder.mDragView.setTag(holder);
			holder.mMoveView.setVisibility(View.GONE);
		}
		holder.position = position;
		holder.epg_detail.setIndex(position);
		Program prog = mAdapterData.get(position);
		holder.mChannelName.setText(prog.getName());
		// Shows the list position plus one, not a number from the Program: row 0 shows "1".
		holder.mChannelLogicNum.setText(""+(position +1));
		holder.prog = prog;

		EpgEvent curEvent = prog.getPresentEvent();
		EpgEvent nextEvent = prog.getFollowingEvent();
		// Cached text is used only when both events are known. If only the following event is
		// missing, the text is cleared and then the request re-posts the cached present event
		// through the handler.
		if (curEvent != null && nextEvent != null) {	
			holder.mChannelEpg.setText(curEvent.getName_zh());
		} else {
			holder.mChannelEpg.setText("");
			doRequestPFEpgForProg(prog);
		}

		// Focus wins over EPG focus. Every branch sets all three colours because recycled rows
		// keep old ones.
		if (mCurrentFocusIndex == position) {
			holder.mChannelLogicNum.setTextColor(mResources.getColor(R.color.item_selector_color));
			((FocusMarqueeTextView) holder.mChannelEpg).start();
			holder.mChannelEpg.setTextColor(mResources.getColor(R.color.item_selector_color));
			holder.mChannelName.setTextColor(mResources.getColor(R.color.item_selector_color));
		} else if(mChanneIndexWithEpgFocused == position){
			holder.mChannelLogicNum.setTextColor(Color.rgb(153, 51, 250));
			((FocusMarqueeTextView) holder.mChannelEpg).stop();
			holder.mChannelEpg.setTextColor(Color.rgb(153, 51, 250));
			holder.mChannelName.setTextColor(Color.rgb(153, 51, 250));
		}else {
			holder.mChannelLogicNum.setTextColor(Color.WHITE);
			((FocusMarqueeTextView) holder.mChannelEpg).stop();
			holder.mChannelEpg.setTextColor(Color.WHITE);
			holder.mChannelName.setTextColor(Color.WHITE);
		}
		return view;
	}

	
	/**
	 * Affects only a visible row; an off-screen row gets its colour from getView when it is
	 * rebound.
	 */
	private void cancelItemHighLightInPosition(int position){
		ViewHolder holder = getViewHolderWithPosition(position);
		if (holder != null) {
			holder.mChannelLogicNum.setTextColor(Color.WHITE);
			((FocusMarqueeTextView) holder.mChannelEpg).stop();
			holder.mChannelEpg.setTextColor(Color.WHITE);
			holder.mChannelName.setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * Clears the old focused row, and the EPG-focused row if that is a different row. Then, when
	 * the view carries a ViewHolder, it moves both indices to that row and paints it. With no tag,
	 * the indices keep their old values.
	 */
	public void setItemHighLight(View view) {
		cancelItemHighLightInPosition(mCurrentFocusIndex);
		if(mChanneIndexWithEpgFocused != mCurrentFocusIndex){
			cancelItemHighLightInPosition(mChanneIndexWithEpgFocused);
		}

		if (view.getTag() != null) {
			ViewHolder holder = (ViewHolder) view.getTag();
			mCurrentFocusIndex = holder.position;
			mChanneIndexWithEpgFocused = mCurrentFocusIndex;
			holder.mChannelLogicNum.setTextColor(mResources.getColor(R.color.item_selector_color));
			((FocusMarqueeTextView) holder.mChannelEpg).start();
			holder.mChannelEpg.setTextColor(mResources.getColor(R.color.item_selector_color));
			holder.mChannelName.setTextColor(mResources.getColor(R.color.item_selector_color));
		}
	}

	
	/**
	 * Linear search over the visible children; returns null when the row is off screen.
	 */
	private ViewHolder getViewHolderWithPosition(int position){
		int count = mAdapterView.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = mAdapterView.getChildAt(i);
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder != null && holder.position == position) {
				return holder;
			}
		}
		return null;
	}

	/**
	 * Leaves mChanneIndexWithEpgFocused unchanged, so a rebind in getView still paints that row in
	 * the EPG colour.
	 */
	public void cancelItemHighLightWithEpgStyle() {
		if(mChanneIndexWithEpgFocused != mCurrentFocusIndex){
			cancelItemHighLightInPosition(mChanneIndexWithEpgFocused);
		}else{
			setItemHighLight(mCurrentFocusIndex);
		}
	}
	
	/**
	 * With focus 2 and EPG focus 2, a call with 5 re-applies the highlight on row 2 and then
	 * paints row 5 purple. If index equals the focused row, that row turns purple here, but
	 * getView gives it the focus colour on rebind.
	 */
	public void setItemHighLightWithEpgStyle(int index) {
		if(mChanneIndexWithEpgFocused != mCurrentFocusIndex){
			cancelItemHighLightInPosition(mChanneIndexWithEpgFocused);
		}else{
			setItemHighLight(mCurrentFocusIndex);
		}
		mChanneIndexWithEpgFocused = index;
		ViewHolder holder = getViewHolderWithPosition(index);
		if(holder != null){
			holder.mChannelLogicNum.setTextColor(Color.rgb(153, 51, 250));
			((FocusMarqueeTextView) holder.mChannelEpg).stop();
			holder.mChannelEpg.setTextColor(Color.rgb(153, 51, 250));
			holder.mChannelName.setTextColor(Color.rgb(153, 51, 250));
		}
	}
	
	
	   public void setItemHighLight(int position) {	   
		 // The old row is cleared only when focus actually moves, so re-selecting the same row
		 // just repaints it.
		 if (position != mCurrentFocusIndex) {
		        cancelItemHighLightInPosition(mCurrentFocusIndex);
		 }
		 
		 if(mChanneIndexWithEpgFocused != mCurrentFocusIndex){
				cancelItemHighLightInPosition(mChanneIndexWithEpgFocused);
			}
			
		  mCurrentFocusIndex = position;
		  mChanneIndexWithEpgFocused = mCurrentFocusIndex;
		  ViewHolder holder =  getViewHolderWithPosition(position);
		  if(holder != null){
			  holder.mChannelLogicNum.setTextColor(mResources.getColor(R.color.item_selector_color));
		      ((FocusMarqueeTextView) holder.mChannelEpg).start();
		      holder.mChannelEpg.setTextColor(mResources.getColor(R.color.item_selector_color));
		      holder.mChannelName.setTextColor(mResources.getColor(R.color.item_selector_color));
		  }
	   }
	 

	/**
	 * Copies the elements into the adapter's own list, so later changes to the caller's list do
	 * not show until this is called again. An empty list gives zero rows.
	 */
	public void setAdapterData(int focusIndex, List<Program> adapterData) {
		mCurrentFocusIndex = focusIndex;
		mChanneIndexWithEpgFocused = mCurrentFocusIndex;
		mAdapterData.clear();
		mAdapterData.addAll(adapterData);
		notifyDataSetChanged();
	}
}
