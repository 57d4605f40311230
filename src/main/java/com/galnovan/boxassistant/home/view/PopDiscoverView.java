/*
 * Shows a popup list of set-top boxes found by a network search and connects to the one the user
 * taps. Showing the popup starts a search through ConnectionManager with this object as listener.
 * Results reach DiscoveredBox, are posted to the main thread, and UpdateBoxList rebuilds mBoxMap,
 * the adapter's backing list. A delayed check dismisses the popup about seven seconds after the
 * latest show call. hide() stops that check by zeroing showTime.
 */
package com.galnovan.boxassistant.home.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.discover.DiscoverListener;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.adapter.BoxInfoAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 搜素机顶盒列表
 *
 */
public class PopDiscoverView implements DiscoverListener {
	private PopupWindow pop;
	private ProgressBar progress;
	private TextView tiptext;
	private ListView list;
	private BoxInfoAdapter adapter;
	
	/**
	 * Adapter rows. Each map holds display strings under "platform", "name" and "ip", plus the
	 * BoxInfo under "box" for the tap handler.
	 */
	private ArrayList< HashMap<String, Object> > mBoxMap= new ArrayList< HashMap<String,Object> >();
	
	/**
	 * Time of the latest show call in milliseconds, which the auto-dismiss check measures from. 0
	 * means hide() was called and the pending check should stop.
	 */
	private long showTime;
	private static PopDiscoverView discoverView;
	public PopDiscoverView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
		        Context.LAYOUT_INFLATER_SERVICE);
		View discover=inflater.inflate(R.layout.search_box_layout, null);
		
		progress=(ProgressBar)discover.findViewById(R.id.search_progressbar);
		tiptext=(TextView)discover.findViewById(R.id.show_progress_info);
		list=(ListView)discover.findViewById(R.id.box_list);
		pop=new PopupWindow(discover,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pop.setOutsideTouchable(true);
		pop.setFocusable(false);
		
		String[] from = { "platform", "name", "ip" };
		adapter = new BoxInfoAdapter(context, mBoxMap,
				R.layout.device_item, from, new int[] {R.id.device_platform, R.id.device_name,R.id.device_ip });
		list.setAdapter(adapter);
		list.setBackgroundColor(Color.TRANSPARENT);
		list.setSelector(R.drawable.holder_bg); 
		list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		list.setClickable(true);
		list.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Taps are resolved by hand on ACTION_UP. pointToPosition maps the touch to a row,
				// and a miss (negative position) or a row without a BoxInfo is consumed with no
				// action.
				if (event.getAction() == MotionEvent.ACTION_UP ) {
					int pos=list.pointToPosition(x, y);
					if(pos<0)return true;
					HashMap<String, Object> map=mBoxMap.get(pos);
					BoxInfo box = (BoxInfo) map.get("box");
					if(box==null)return true;
					
					//connect to the selected box
					connectTo(box);
					pop.dismiss();
				}
				// Returning false, including after a connect, leaves the ListView its own touch
				// handling.
				return false;
			}
		});
	}
	
	public boolean isShowing(){
		return pop.isShowing();
	}
	public void showAsDropDown(View parent){
		showMode(parent,false);
	}
	public void showAtLocation(View parent){
		showMode(parent,true);
	}
	private void showMode(View parent,boolean isLocation){
		// Set even when the popup is already visible, which pushes dismissal back. Example: shown
		// at 0 ms and again at 3000 ms. The check at 7000 ms sees 4000 ms elapsed and waits
		// 3000+7000-7000 = 3000 ms more. The next check, at 10000 ms, sees 7000 ms and dismisses.
		showTime=System.currentTimeMillis();
		if(!pop.isShowing()){
			if(isLocation)
				pop.showAtLocation(parent, Gravity.CENTER,0,0);
			else
				pop.showAsDropDown(parent);
			//search for boxes only when the pop window be displayed
			progress.setVisibility(View.VISIBLE);
			tiptext.setText(R.string.searching_device);
			ConnectionManager.getInstance().searchForBox(this);
			//dismiss pop window about 7 seconds after it was last shown
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
				@Override
				public void run() {
					if(showTime==0)return;
					if(System.currentTimeMillis()-showTime>=6500)pop.dismiss();
					else {
						long delay=showTime+7000-System.currentTimeMillis();
						// A floor of 500 ms keeps the check from rescheduling with a tiny or
						// negative delay.
						if(delay<500)delay=500;
						new Handler(Looper.getMainLooper()).postDelayed(this,delay);
					}
				}
			},7000);
		}
	}
	public void hide(){
		pop.dismiss();
		showTime=0;
	}
	/**
	 * after search for box success,change the listview content
	 */
	@Override
	public void DiscoveredBox(ArrayList<BoxInfo> boxes) {
		//change view content on the main thread
		new Handler(Looper.getMainLooper()).post(new UpdateBoxList(boxes));
	}
	private class UpdateBoxList implements Runnable{
		private ArrayList<BoxInfo> boxes;
		public UpdateBoxList(ArrayList<BoxInfo> boxes) {
			this.boxes = boxes;
		}

		@Override
		public void run() {
			mBoxMap.clear();
			final BoxInfo cbox = ConnectionManager.getInstance().getTarget();
			final String cId = (cbox != null) ? cbox.stbId : "";
			for(BoxInfo box : boxes) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				if(box.platform != null && box.platform.length() > 0) {
					map.put("platform", box.platform);
				}else {
					map.put("platform", box.boxModel);
				}
				final String status = box.stbId.equals(cId) ? "(" + "已连接" + ")" : "";
				if(box.boxAddr != null) {
					String ipList[] = box.boxAddr.toString().split("/");
					if(ipList.length > 1){
						map.put("ip", ipList[1] + status);
					}else{
						map.put("ip", ipList[0] + status);
					}
				} else {
					// A box with no address is labelled remote, with the connected mark added when
					// its stbId matches the current target.
					if(status.length() > 0)
						map.put("ip", "(" + "远程" + "," + "已连接" + ")");
					else
						map.put("ip", "(" + "远程" + ")");
				}
				map.put("name", (box.stbName != null && !box.stbName.equals("")) ? box.stbName : box.stbId);
				map.put("box", box);
				mBoxMap.add(map);
			}
			adapter.notifyDataSetChanged();
			// An empty result leaves the spinner and the searching text in place.
			if(boxes.size()>0) {
				progress.setVisibility(View.INVISIBLE);
				tiptext.setText(R.string.searched_device);
			}
		}
	}
	/**
	 * connect to the box tapped
	 * @param box
	 */
	private void connectTo(BoxInfo box){
		BoxInfo cbox = ConnectionManager.getInstance().getTarget();
		// Tapping the box that is already the target only shows a toast with its name, or its
		// stbId if the name is null or empty, instead of connecting again.
		if(cbox != null && cbox.stbId.equals(box.stbId)) {
			String s = (box.stbName != null && !box.stbName.equals("")) ? box.stbName : box.stbId;
			Toast.makeText(list.getContext(), s + ", 已连接", Toast.LENGTH_SHORT).show();
			return;
		}
		ConnectionManager.getInstance().connect(box);
	}
}
