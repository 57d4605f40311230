/*
 * Feeds an expandable list of door events, where each group is a heading string and each child is
 * an event text. groupData and childData are parallel: childData.get(i) holds the children of
 * group i, so both setters need lists of matching shape, followed by refresh() to redraw. Group
 * and child rows inflate the same door_history_detailview layout. Group rows use text size 22 with
 * an up or down arrow for the expanded state. Child rows use size 13 with an icon picked from the
 * event text.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact.wadgeutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 门禁事件适配器
 */
public class DoorHistoryEventsAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private List<String> groupData = new ArrayList<String>();
	private List<List<String>> childData = new ArrayList<List<String>>();
	private LayoutInflater mInflater;

	public DoorHistoryEventsAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later edits to that list show up after
	 * refresh().
	 */
	public void setGroupData(List<String> groupData) {
		this.groupData = groupData;
	}

	public void setChildData(List<List<String>> childData) {
		this.childData = childData;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return (long) groupPosition;
	}

	@Override
	public String getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return (long) childPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition).toString();
	}

	/**
	 * Returns 0 for a negative position, an empty childData or a null inner list, so a group may
	 * have a null child list; e.g. childData=[[a,b]] gives 2 for group 0.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return (groupPosition >= 0 && childData.size() > 0 && childData
				.get(groupPosition) != null) ? childData.get(groupPosition)
				.size() : 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated without a parent, so the list's layout params are not applied to the root
			// at inflation time.
			view = mInflater.inflate(R.layout.door_history_detailview, null);
		}

		TextView datetitle = (TextView) view
				.findViewById(R.id.door_history_content);

		datetitle.setText(getGroup(groupPosition).toString());
		datetitle.setTextSize(22);
		ImageView image = (ImageView) view
				.findViewById(R.id.door_history_externTubiao);
		// The arrow follows the expanded state the list passes in, so it is set again on every
		// bind of a recycled view.
		if (isExpanded) {
			image.setBackgroundResource(R.drawable.home_tab_indicator_up);
		} else {
			image.setBackgroundResource(R.drawable.home_tab_indicator_down);
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view=convertView;
		if(view == null){
			view= LayoutInflater.from(mContext).inflate(R.layout.door_history_detailview, null);
		}

		ImageView img_event = (ImageView) view
				.findViewById(R.id.door_history_icon);
		String source_type = childData.get(groupPosition)
				.get(childPosition).toString();
		// The icon is chosen by substring match against localized strings, tried in the order
		// enter, open, leave, close, moved, and the first hit wins. A text holding both the enter
		// and open strings gets the enter icon, and a text matching none gets the door_lisen_voice
		// drawable.
		if (source_type.indexOf(mContext.getResources().getString(R.string.door_people_enter))>=0) {
			img_event.setImageDrawable(mContext.getResources().getDrawable(R.drawable.enter_home));
		} else if (source_type.indexOf(mContext.getResources().getString(R.string.door_open))>=0) {
			img_event.setImageDrawable(mContext.getResources().getDrawable(R.drawable.open_door));
		}  else if (source_type.indexOf(mContext.getResources().getString(R.string.door_people_leave))>=0) {
			img_event.setImageDrawable(mContext.getResources().getDrawable(R.drawable.leave_home));
		}  else if (source_type.indexOf(mContext.getResources().getString(R.string.door_close))>=0) {
			img_event.setImageDrawable(mContext.getResources().getDrawable(R.drawable.close_door));
		}  else if(source_type.indexOf(mContext.getResources().getString(R.string.door_moved))>=0){
			img_event.setImageDrawable(mContext.getResources().getDrawable(R.drawable.door_people_moved));
		} else {
			img_event.setImageDrawable(mContext.getResources().getDrawable(R.drawable.door_lisen_voice));
		}

		TextView text_event=(TextView)view.findViewById(R.id.door_history_content);
		text_event.setText(source_type);
		text_event.setTextSize(13);
		return view;
	}
}
