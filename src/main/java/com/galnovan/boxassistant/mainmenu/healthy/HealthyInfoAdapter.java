/*
 * Shows an expandable list in which each group row is one Account from groupList. The children of
 * each group are the HealthyData rows at the same index of dataList, so the two lists are read in
 * parallel by position. Group rows show a circular portrait loaded from the app's Portrait folder,
 * a nickname, and age and height text. Child rows show a device icon or portrait, an optional
 * badge, a title, content and an indicator image. Both kinds of row reuse inflated views through a
 * Holder kept in the view's tag.
 */
package com.galnovan.boxassistant.mainmenu.healthy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.Device;
import com.galnovan.boxassistant.utils.BitmapTools;
import com.galnovan.boxassistant.utils.Utils;
import com.galnovan.widget.BadgeView;
import com.galnovan.widget.CircleImageView;

import java.util.ArrayList;

public class HealthyInfoAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	/**
	 * The outer index is the group position and matches the same index in groupList; the inner
	 * list holds that group's child rows.
	 */
	private ArrayList<ArrayList<HealthyData>> dataList;
	private Activity context;
	private ArrayList<Account> groupList;

	private String savePath;//头像的存储路径

	public HealthyInfoAdapter(ArrayList<ArrayList<HealthyData>> dataList, ArrayList<Account> groupList, Activity context) {
		this.dataList = dataList;
		this.groupList=groupList;
		this.context = context;
		this.inflater = this.context.getLayoutInflater();

		// Portrait files are found as savePath + "/" + file name, so portraitName "a.png" resolves
		// to the files dir plus "/Portrait/a.png".
		savePath = AssistantApplication.appContext.getFilesDir().getAbsolutePath() + "/Portrait";
	}

	/**
	 * Leaves every field unset; getGroupCount and getChildrenCount then report 0 because dataList
	 * is null.
	 */
	public HealthyInfoAdapter() {
	}

	/**根据设备类型返回对应的图标资源，未知类型返回0*/
	private int getResourceId(int device){
		// 0 doubles as the "no icon" value, which getChildView checks before it sets the image.
		int resId=0;
		switch(device){
			case Device.DEVICE_TYPE_INT_BPM:
				resId=R.drawable.home_tab_flag_bpm;
				break;
			case Device.DEVICE_TYPE_INT_FAT_SCALE:
				resId=R.drawable.home_tab_flag_fat_scale;
				break;
			case Device.DEVICE_TYPE_INT_BRACELET:
				resId=R.drawable.home_tab_flag_bracelet;
				break;
			case Device.DEVICE_TYPE_INT_TEMPERATURE:
				resId=R.drawable.home_tab_flag_temperature;
				break;
			case Device.DEVICE_TYPE_INT_SLEEP_SENSOR:
				resId=R.drawable.home_tab_flag_sleep_quality;
				break;
		}
		return resId;
	}

	@Override
	public int getGroupCount() {
		// The size check only folds an empty list into 0, so the result equals dataList.size()
		// whenever dataList is non-null.
		return dataList!=null&&dataList.size()>0?dataList.size():0;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		// A group position past the end of dataList gives 0 children instead of an index error.
		return dataList!=null&&dataList.size()>groupPosition?dataList.get(groupPosition).size():0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns the group's HealthyData list, not its Account; the index bound is taken from
		// groupList's size.
		return dataList!=null&&groupList.size()>groupPosition?dataList.get(groupPosition):null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return dataList!=null&&dataList.size()>groupPosition&&dataList.get(groupPosition).size()>childPosition?dataList.get(groupPosition).get(childPosition):null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The position itself serves as the id, and getChildId does the same with childPosition.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return dataList!=null&&dataList.size()>groupPosition&&dataList.get(groupPosition).size()>childPosition?childPosition:0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view=null;
		// Positions beyond groupList, or a null groupList, return a null view.
		if(groupList!=null&&groupList.size()>groupPosition){
			// Inflating only when convertView is null lets the list recycle header rows, and the
			// Holder stored as the tag avoids repeated findViewById lookups.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.home_tab_healthy_adapter_head_layout, null);
				Holder holder=new Holder();
				holder.portrait=(CircleImageView) convertView.findViewById(R.id.portrait);
				holder.title=(TextView) convertView.findViewById(R.id.title);
				holder.content=(TextView) convertView.findViewById(R.id.content);
				holder.indicate=(ImageView) convertView.findViewById(R.id.indicate);
				convertView.setTag(holder);
			}
			Holder holder=(Holder) convertView.getTag();
			Account account=groupList.get(groupPosition);
			// A null Account yields a null view for this row.
			if(account==null){
				return  view;
			}

			// A null or empty portraitName shows the default portrait.
			if (account.portraitName == null || account.portraitName.isEmpty()) {
				holder.portrait.setImageResource(R.drawable.home_tab_my_default_portrait);
			} else if (account.portraitName != null && !account.portraitName.isEmpty()) {
				// Only reached with a non-empty name; a file that cannot be decoded falls back to
				// the default portrait.
				Bitmap bmp = BitmapTools.getLocalBitmap(savePath+"/"+account.portraitName);
				if (bmp != null) {
					holder.portrait.setImageBitmap(bmp);
				} else {
					holder.portrait.setImageResource(R.drawable.home_tab_my_default_portrait);
				}
			}

			if(account.nickName!=null&&!account.nickName.isEmpty())
				holder.title.setText(account.nickName);
			else
				holder.title.setText("昵称未设置");

			String info;
			String ageInfo;
			String heightInfo;
			// getAgeByBirthday returns 0 both for a missing birthday and for one in the current
			// year, and either case shows the "not set" text.
			if(getAgeByBirthday(account.birthday)==0) {
				ageInfo = "出生日期未设置";
			}else{
				ageInfo=getAgeByBirthday(account.birthday)+"岁";
			}
			// A height of 0 means unset; otherwise 170, for example, is shown as "170厘米".
			if(account.height==0){
				heightInfo="身高未设置";
			}else{
				heightInfo=account.height+"厘米";
			}
			// Age and height are joined with a space, for example "30岁 170厘米".
			info=ageInfo+" "+heightInfo;
			holder.content.setText(info);

			// The arrow is updated only for groups that have children, so for an empty group a
			// recycled view keeps whatever arrow it last showed.
			if(dataList.get(groupPosition)!=null&&dataList.get(groupPosition).size()!=0){
				if(isExpanded){
					holder.indicate.setImageResource(R.drawable.home_tab_indicator_up);
				}else{
					holder.indicate.setImageResource(R.drawable.home_tab_indicator_down);
				}
			}
			view=convertView;
		}
		return view;
	}

	/**
	 * Age is Utils.getCurYear() minus the first four characters of birthday read as a year:
	 * "1990-05-01" with a current year Y gives Y - 1990. A null or shorter string gives 0, and
	 * non-digit leading characters make Integer.valueOf throw NumberFormatException.
	 */
	private int getAgeByBirthday(String birthday){
		int age=0;
		int curYear=Utils.getCurYear();
		if(birthday!=null&&birthday.length()>=4){
			int year=Integer.valueOf(birthday.substring(0, 4));
			age=curYear-year;
		}
		return age;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Child rows use their own layout, and the view with id portrait is held here as a plain
		// ImageView in flagView.
		if(convertView==null){
			convertView=inflater.inflate(R.layout.home_tab_healthy_adapter_layout, null);
			Holder holder=new Holder();
			holder.badge=(BadgeView) convertView.findViewById(R.id.badge_content);

			holder.flagView=(ImageView) convertView.findViewById(R.id.portrait);

			holder.title=(TextView) convertView.findViewById(R.id.title);
			holder.content=(TextView) convertView.findViewById(R.id.content);
			holder.indicate=(ImageView) convertView.findViewById(R.id.indicate);
			convertView.setTag(holder);
		}
		Holder holder=(Holder) convertView.getTag();
		// dataList is indexed directly, without bounds checks, for positions the list passes in
		// within getChildrenCount.
		HealthyData healData=dataList.get(groupPosition).get(childPosition);
		// A null entry makes this row return a null view.
		if(healData==null){
			convertView=null;
		}else{

			// deviceType 0 marks a row that shows a portrait read from savePath; any other type
			// shows a device flag icon.
			if(healData.deviceType==0) {
				if (healData.portraitPath == null) {
					holder.flagView.setImageResource(R.drawable.default_album);
				} else {
					Bitmap bmp = BitmapTools.getLocalBitmap(savePath+"/"+healData.portraitPath);
					if (bmp != null) {
						holder.flagView.setImageBitmap(bmp);
					} else {
						holder.flagView.setImageResource(R.drawable.default_album);
					}
				}
			}else{
				int resId=getResourceId(healData.deviceType);
				// Types unknown to getResourceId keep whatever icon the recycled view already had.
				if(resId!=0){
					holder.flagView.setImageResource(resId);
				}
			}

			
			// When badgeContent is null or empty the badge is set to GONE, so it takes no space.
			if(healData.badgeContent!=null&&!healData.badgeContent.isEmpty()){
				holder.badge.setVisibility(View.VISIBLE);
				holder.badge.setText(healData.badgeContent);
			}else{
				holder.badge.setVisibility(View.GONE);
			}
			
			holder.title.setText(healData.title);
			holder.content.setText(healData.content);
			// An indicateId of 0 leaves the indicator image unchanged.
			if(healData.indicateId!=0){
				holder.indicate.setImageResource(healData.indicateId);
			}
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Caches each row's subviews: group rows fill portrait, child rows fill flagView and badge,
	 * and both fill title, content and indicate.
	 */
	class Holder{
		ImageView flagView;
		CircleImageView portrait;
		TextView title;
		TextView content;
		BadgeView badge;
		ImageView indicate;
	}
	
}
