/*
 * Turns an array of per-group box lists and a parallel list of group titles into the rows of an
 * expandable list. getGroupView and getChildView inflate rows or reuse them through holder
 * objects. Child rows set their labels, colours and button visibility from two things: whether the
 * box is local, reached over P2P, or neither, and whether it equals the box ConnectionManager
 * currently targets. Both row buttons report clicks to onClick, which forwards the BoxInfo stored
 * in the button's tag to the OnButtonClickListener. Index i of dataList must match index i of
 * groupList.
 */
package com.galnovan.boxassistant.mainmenu.my;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.my.Interface.OnButtonClickListener;

import java.util.ArrayList;
import com.galnovan.p2p.IceNegoHelper;

public class MyBoxAdapter extends BaseExpandableListAdapter implements View.OnClickListener{
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Each element is cast to ArrayList<BoxInfo> wherever it is read, so a different element type
	 * fails with ClassCastException during binding.
	 */
	private Object[] dataList;   //每一项就是一个ArrayList<BoxInfo>
	private ArrayList<String> groupList;  //每一项就是一个String
	private OnButtonClickListener listener;
	/**
	 * Holds, per group index, the last header TextView bound by getGroupView, so updateGroupTitle
	 * can change a visible header without a full redraw.
	 */
	private ArrayList<TextView> groupTitle;  //每一项就是一个TextView，用于分组头显示，在更新数据时可用于更新脏区
	
	/*
	 * @param context  用于控件构造
	 * @param dataList  要显示的数据列表
	 * @param groupList  分组标头
	 * @param l  按钮监听接口
	 * */
	public MyBoxAdapter(Context context, Object[] dataList, ArrayList<String> groupList, OnButtonClickListener l){
		this.context = context;
		this.dataList = dataList;
		this.groupList = groupList; 
		this.groupTitle = new ArrayList<TextView>(groupList.size());
		this.inflater = LayoutInflater.from(context);
		this.listener = l;
		// Pre-fills one null per group so that getGroupView can call set(groupPosition, ...); set
		// on an ArrayList that only has reserved capacity throws IndexOutOfBoundsException.
		for(int i = 0; i < groupList.size(); i++){
			groupTitle.add(null);
		}
	}



	/**
	 * Only swaps the array reference; rows show the new data when the list next rebinds them, and
	 * the new array should still line up with groupList.
	 */
	public void setDataList(Object[] dataList){
		this.dataList = dataList;
	}

	/**
	 * Null or empty strings on either side count as different, so two unbound boxes whose accounts
	 * are both "" are not treated as sharing an account.
	 */
	private boolean sameAccount(String pCurAccount, String compareAccount){
		if(pCurAccount == null
				|| compareAccount == null 
				|| pCurAccount.equals("")
				|| compareAccount.equals("")){
			return false;
		}
		return pCurAccount.equals(compareAccount);
	}
	
	/**
	 * Writes text only for P2P boxes: relay, p2p or unknown, taken from natType. For other boxes,
	 * or when natype is null, the view keeps its current text.
	 */
	private void showNatType(TextView natype, BoxInfo item) {
		if (item.stbFrom == BoxInfo.STB_FROM_P2P && natype != null) {
			if (item.natType == IceNegoHelper.P2P_TYPE_RELAY) {
				natype.setText(context.getString(R.string.relay));
			} else if (item.natType == IceNegoHelper.P2P_TYPE_P2P) {
				natype.setText(context.getString(R.string.p2p));
			} else {
				natype.setText(context.getString(R.string.unknown));
			}

		}
	}

	/*更新相应组头名称为@title，并同步更新groupList
	 * @param groupPosition 特定组头的位置
	 * @param title  设置的标头
	 * */
	public void updateGroupTitle(int groupPosition, String title){
		TextView tv = groupTitle.get(groupPosition);
		// The tag check handles recycled headers. If the TextView cached for group 2 has since
		// been rebound to group 0, its tag is 0, so updating group 2 leaves it alone.
		if(tv != null && Integer.valueOf(groupPosition).equals(tv.getTag())){
			tv.setText(title);
		}
		// The list is updated even when no view matched, so the next getGroupView for this
		// position shows the new title.
		groupList.set(groupPosition, title);
	}

	/**
	 * Adapter-level codes handed to the listener instead of the raw view ids, so the listener
	 * tells the two actions apart without reading R ids.
	 */
	public static final int RENAME_BUTTON = 1001;
	public static final int LINK_BUTTON = 1002;

	//按钮监听，@param v 按钮 每个按钮都设了setTag(boxInfo)
	@Override
	public void onClick(View v) {
		if(listener != null){
			// The tag is refreshed on every getChildView call, so after row recycling it still
			// holds the BoxInfo the row currently displays.
			switch(v.getId()){
			case R.id.rename_btn:{  //具体行为由监听者定义
				BoxInfo boxInfo = (BoxInfo) v.getTag();
				listener.onBtnClick(v, RENAME_BUTTON, boxInfo);
				break;
			}
			case R.id.link_btn:{
				BoxInfo boxInfo = (BoxInfo) v.getTag();
				listener.onBtnClick(v, LINK_BUTTON, boxInfo);
				break;
			}
			}
		}
	}

	@Override
	public int getGroupCount() {
		return (groupList == null)? 0: groupList.size();
	}


	@Override
	public int getChildrenCount(int groupPosition) {
		//每一组的子项数量
		return (dataList != null && dataList.length > groupPosition)? 
				((ArrayList<BoxInfo>)dataList[groupPosition]).size(): 0;
	}


	@Override
	public Object getGroup(int groupPosition) {
		//某一组的组头数据（标头）
		return (groupList != null && groupList.size() > groupPosition)? 
				groupList.get(groupPosition): null;
	}


	@Override
	public Object getChild(int groupPosition, int childPosition) {
		//每一组下面的子项数据
		return (dataList != null && dataList.length > groupPosition
				&& ((ArrayList<BoxInfo>)dataList[groupPosition]).size() > childPosition )?
						(((ArrayList<BoxInfo>) dataList[groupPosition]).get(childPosition)): null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		//组头只需用到groupId
		return (long) groupPosition;
	}


	/**
	 * Ids are plain child positions, and 0 when the position is out of range.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		//子项只需要用到childId
		return (dataList != null && dataList.length > groupPosition
				&& ((ArrayList<BoxInfo>)dataList[groupPosition]).size() > childPosition)?
						(long) childPosition: 0;
	}


	@Override
	public boolean hasStableIds() {
		return true;
	}


	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// Stays null when groupPosition lies outside groupList.
		View view = null;
		if(groupList != null && groupList.size() > groupPosition){
			HeadHolder holder;
			if(convertView == null){
				holder = new HeadHolder();
				convertView = inflater.inflate(R.layout.home_tab_my_box_adapter_group_layout, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.indicatorView = (ImageView) convertView.findViewById(R.id.extend_flag);//标头下拉指示图标
				convertView.setTag(holder);
			} else {
				holder = (HeadHolder) convertView.getTag();
			}
			String info = groupList.get(groupPosition);  //目前使用String
			holder.titleView.setText(info);
			// Records this TextView as group groupPosition's header and tags it with the position,
			// which updateGroupTitle compares against.
			groupTitle.set(groupPosition, holder.titleView);
			holder.titleView.setTag(groupPosition);
			//只有组内有数据时才更新指示图标
			if((ArrayList<BoxInfo>)dataList[groupPosition] != null
					&& ((ArrayList<BoxInfo>)dataList[groupPosition]).size() != 0){
				if(isExpanded){
					holder.indicatorView.setImageResource(R.drawable.home_tab_indicator_up); //展开时为向上图标
				} else {
					holder.indicatorView.setImageResource(R.drawable.home_tab_indicator_down);  //未展开时为向下图标
				}
			}
			view = convertView;
		}
		return view;
	}


	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View view = null;
		if(dataList != null && dataList.length > groupPosition ){
			Holder holder;
			if(convertView == null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.home_tab_my_box_adapter_layout, null);
				holder.deviceTypeText = (TextView) convertView.findViewById(R.id.device_type);//盒子类型或平台类型
				holder.nameText = (TextView) convertView.findViewById(R.id.name);//机顶盒名称
				holder.ipTitle = (TextView) convertView.findViewById(R.id.ip_title);//局域网信息，或互联网状态：IP：  or  状态：
				holder.natView = convertView.findViewById(R.id.nat_back);//这个view包括状态信息和连接方式
				holder.ipText = (TextView) convertView.findViewById(R.id.ip_value);//机顶盒IP值
				holder.serialNumText = (TextView) convertView.findViewById(R.id.number_value);//序列号值
				holder.natText = (TextView) convertView.findViewById(R.id.nat_value);//连接方式值
				holder.accountTitle = (TextView) convertView.findViewById(R.id.account_title);//账号标头
				holder.accountText = (TextView) convertView.findViewById(R.id.account_value);//账号值
				holder.renameBtn = (Button) convertView.findViewById(R.id.rename_btn); //重命名按钮
				holder.linkBtn = (Button) convertView.findViewById(R.id.link_btn);//连接按钮
				holder.resetTip = (TextView) convertView.findViewById(R.id.reset_tip);
				// Listeners are attached once, at inflation; the adapter itself dispatches the
				// clicks through onClick.
				holder.renameBtn.setOnClickListener(this);
				holder.linkBtn.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// childPosition is not range-checked here; it relies on getChildrenCount having
			// bounded the positions the list asks for.
			BoxInfo item = ((ArrayList<BoxInfo>) dataList[groupPosition]).get(childPosition);
			holder.linkBtn.setTag(item);
			holder.renameBtn.setTag(item);
			
			// The row counts as linked only if BoxInfo.equals matches it against this target, so
			// BoxInfo's equals defines the highlighted row.
			BoxInfo curLinkedBox = ConnectionManager.getInstance().getTarget();  //当前连接的盒子，null表示未连接
			String strModel;
			// A non-empty platform string wins; otherwise boxModel is shown, even when it is null.
			if(item.platform != null && !item.platform.equals("")){
				strModel = item.platform;  //平台类型
			}else{
				strModel = item.boxModel; //盒子类型
			}
			holder.deviceTypeText.setText(strModel);
			holder.serialNumText.setText(item.stbId);

			if(item.stbName == null){
				holder.nameText.setText("");
			} else {
				holder.nameText.setText(item.stbName);
			}
			
			// A linked row gets blue IP text and a rename button relabelled for box management;
			// every other row resets both, because recycled views may carry the linked styling.
			boolean linked = false;
			if(curLinkedBox != null && item.equals(curLinkedBox)){   //当前连接的就是此盒子
				linked = true;
				holder.ipText.setTextColor(Color.BLUE);
				holder.renameBtn.setText(R.string.boxmanager);//机顶盒管理
			} else {  //此盒子未连接
				linked = false;
				holder.ipText.setTextColor(Color.BLACK);
				holder.renameBtn.setText(R.string.rename);  //重命名
			}
			
			// Hidden on every bind; only the linked P2P branch shows it again.
			holder.resetTip.setVisibility(View.GONE);
			
			//局域网内的盒子
			if(item.stbFrom == BoxInfo.STB_FROM_LOCAL){
				holder.natView.setVisibility(View.GONE);
				holder.renameBtn.setVisibility(View.VISIBLE);
				holder.renameBtn.setEnabled(true);
				if(linked){
					holder.ipTitle.setText(context.getString(R.string.label_state));
					holder.ipText.setText(context.getString(R.string.connected));
					// The unbind button appears only when the box has an account that equals the
					// logged-in user's name; unbound boxes and boxes bound to other accounts hide
					// it.
					if(item.account == null || item.account.equals("")){
						holder.linkBtn.setVisibility(View.GONE);
					}else {
						String myAccount = UserAccountManager.getInstance().getAccount().userName;
						//盒子绑定的是当前账号时才可解绑
						if(myAccount != null && myAccount.equals(item.account)){
							holder.linkBtn.setVisibility(View.VISIBLE);
							holder.linkBtn.setText(context.getString(R.string.unbind_this_box));
						}else{
							holder.linkBtn.setVisibility(View.GONE);
						}
					}
				} else {
					holder.ipTitle.setText("IP:");
					holder.ipText.setText(item.boxAddr.toString().replace("/", ""));
					holder.linkBtn.setVisibility(View.VISIBLE);
					holder.linkBtn.setText(context.getString(R.string.link_this_box));//连接此盒子
				}
				//第二组显示绑定账号
				if(groupPosition == 1){
					holder.accountTitle.setVisibility(View.VISIBLE);
					holder.accountText.setVisibility(View.VISIBLE);
					holder.accountTitle.setText(context.getString(R.string.bind_account));
					if(item.account != null && !item.account.isEmpty()){
						holder.accountText.setText(item.account);
					}else {
						holder.accountText.setText(context.getString(R.string.unbinded_account));
					}
				}else {
					holder.accountTitle.setVisibility(View.GONE);
					holder.accountText.setVisibility(View.GONE);
				}
			}else if(item.stbFrom == BoxInfo.STB_FROM_P2P){
				// Starts from both buttons hidden, then shows them per connection state: a linked
				// box gets reboot, the reset tip and a re-enabled rename button, while an unlinked
				// box gets only the link button.
				holder.natView.setVisibility(View.VISIBLE);
				holder.linkBtn.setVisibility(View.GONE);
				holder.renameBtn.setVisibility(View.GONE);
				holder.renameBtn.setEnabled(false);
				holder.ipTitle.setText(context.getString(R.string.label_state));
				holder.accountTitle.setVisibility(View.GONE);
				holder.accountTitle.setEnabled(false);
				holder.accountText.setVisibility(View.GONE);
				holder.accountText.setEnabled(false);
				if(linked){
					holder.ipText.setText(context.getString(R.string.connected));
					holder.linkBtn.setVisibility(View.VISIBLE);
					holder.linkBtn.setText(context.getString(R.string.reboot_this_box));//重启此盒子
					holder.resetTip.setVisibility(View.VISIBLE);
					holder.renameBtn.setVisibility(View.VISIBLE);
					holder.renameBtn.setEnabled(true);
				} else {
					holder.ipText.setText(context.getString(R.string.on_line));
					holder.linkBtn.setVisibility(View.VISIBLE);
					holder.linkBtn.setText(context.getString(R.string.link_this_box));
				}
				showNatType(holder.natText, item);
			}else {
				holder.ipTitle.setText(context.getString(R.string.label_state));
				holder.ipText.setText(context.getString(R.string.off_line));
				holder.accountText.setVisibility(View.GONE);
				holder.accountTitle.setVisibility(View.GONE);
				holder.natView.setVisibility(View.GONE);
				holder.renameBtn.setVisibility(View.GONE);
				holder.linkBtn.setVisibility(View.GONE);
			}
			view = convertView;
		}
		return view;
	}


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Stored as the tag of each header view, so recycled headers skip the findViewById lookups.
	 */
	class HeadHolder{
		TextView titleView;
		ImageView indicatorView;
	}
	
	/**
	 * Stored as the tag of each child row. Because rows are reused, every bind must set each
	 * field's visibility and text again.
	 */
	class Holder{
		TextView deviceTypeText;  //盒子类型或平台类型
		TextView nameText;  //盒子名字
		TextView ipTitle;  //局域网信息，或互联网状态：IP：  or  状态：
		TextView ipText;  //机顶盒IP值
		TextView serialNumText;  //序列号值
		TextView accountTitle;  //账号标头
		TextView accountText;  //账号值
		TextView natText;  //连接方式值
		TextView resetTip;
		Button renameBtn;
		Button linkBtn;
		View natView;
	}
}
