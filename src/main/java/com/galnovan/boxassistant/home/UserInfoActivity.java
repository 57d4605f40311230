/*
 * Shows the account line and two lists of box cards: boxes bound to the account, delivered by
 * MyBoxManager, and boxes found on the local network that are not in that list. Both listener
 * callbacks post messages to a Handler created in onCreate, so cards are built on the main thread.
 * A card's button either switches the connection to that box through ConnectionManager or offers
 * to unbind the connected box. Listening and searching start in onResume and stop in onPause,
 * which also removes every card so the next resume rebuilds them.
 */
package com.galnovan.boxassistant.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.AssistantApplication;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.SessionInfo;
import com.galnovan.boxassistant.discover.DiscoverListener;
import com.galnovan.boxassistant.home.view.PopConnectProgressView;
import com.galnovan.boxassistant.p2proxy.MyBoxListener;
import com.galnovan.boxassistant.p2proxy.MyBoxManager;
import com.galnovan.boxassistant.utils.CRunnable;
import com.galnovan.boxassistant.healthy.scale.utils.DialogUtil;
import com.galnovan.p2p.IceNegoHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class UserInfoActivity extends RootActivity implements MyBoxListener,
DiscoverListener {
	private Button backButton;
	private TextView nickName;
	private ImageView headPortrait;
	private TextView account;
	private TextView noBox;
	private LinearLayout boxesLayout;
	private LinearLayout localboxesLayout;	//局域网内搜索到的盒子
	/**
	 * Parallel to myboxes: the view at index i shows myboxes.get(i), and updateConnectionBoxView
	 * depends on that pairing.
	 */
	private ArrayList<View> boxviews;
	/**
	 * Parallel to localboxes, index for index, in the same way.
	 */
	private ArrayList<View> localboxviews; // 搜索到的盒子
	private TextView role;
	private View myinfo;
	
	/**
	 * Latest list from boxesChanged, or the manager's list if discovery results arrive first.
	 */
	private ArrayList<BoxInfo> myboxes;
	private static final int MSG_MYBOX_CHANGED = 1;
	private static final int MSG_LOCAL_BOX_DISCOVED = 2;
	private Handler handler;
	private PopConnectProgressView popConnect;
	private ArrayList<BoxInfo> localboxes;	//局域网内搜索到且不在绑定列表中的盒子
	
	@Override
	protected void onCreate(Bundle savedInstanceSate) {
		super.onCreate(savedInstanceSate);
		setContentView(R.layout.userinfo);
		backButton=(Button) findViewById(R.id.userinfo_backbtn);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		nickName=(TextView) findViewById(R.id.userinfo_nickname);
		headPortrait=(ImageView) findViewById(R.id.userinfo_headportrait);
		role=(TextView) findViewById(R.id.userinfo_role);
		account=(TextView) findViewById(R.id.userinfo_account);
		noBox = (TextView) findViewById(R.id.userinfo_noboxtip);
		boxesLayout=(LinearLayout) findViewById(R.id.userinfo_boxesll);
		localboxesLayout=(LinearLayout) findViewById(R.id.userinfo_boxeslocal);
		myinfo=findViewById(R.id.userinfo_myinfo);	//我的账户
		myinfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myinfoClicked();
			}
		});
		
		
		// Both callbacks funnel through this Handler, so view changes happen on the thread that
		// ran onCreate.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_MYBOX_CHANGED) {
					updateMyBoxes(msg);	//自己的盒子
				}else if(msg.what == MSG_LOCAL_BOX_DISCOVED){
					localBoxDiscovered(msg);	//局域网内的盒子
				}
			};
		};
	}
	
	

	 @Override 
	 public void onBackPressed() { 
		finish();
   }
	
	@Override
	protected void onResume() {
		super.onResume();
		AssistantApplication.currentActivity = UserInfoActivity.class.getName();
		updateUserInfo();
		//添加myboxlistener，获取myboxes
		MyBoxManager.getInstance().addBoxListener(this);
		// Starts the LAN search; results come back through DiscoveredBox.
		updateLocalBoxes();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MyBoxManager.getInstance().removeBoxListener(this);
		// Stops the search so no discovery results are handled while paused.
		ConnectionManager.getInstance().searchStop();
		// Clearing both view and data lists lets the next resume rebuild from scratch; clearing
		// localboxes also resets the duplicate check in localBoxDiscovered.
		if(boxviews!=null){
			for(View v:boxviews){
				boxesLayout.removeView(v);
			}
			boxviews.clear();
			myboxes.clear();
		}
		if(localboxviews!=null){
			for(View v:localboxviews){
				localboxesLayout.removeView(v);
			}
			localboxviews.clear();
			localboxes.clear();
		}
		
	}
	//盒子列表改变的回调
	@Override
	public void boxesChanged(ArrayList<BoxInfo> boxes,
			BoxInfo changedBox, boolean sizeChanged) {
		// changedBox and sizeChanged are ignored; every change triggers a full rebuild of the
		// bound list.
		handler.obtainMessage(MSG_MYBOX_CHANGED, boxes).sendToTarget();
	}
	
	//更新用户信息
	private void updateUserInfo(){
		CloudCommunicateManager loginHelper = CloudCommunicateManager.getInstance();
		String logedName=loginHelper.currentLoginAccount();
		// Priority: a logged-in account, then the last used account marked as not logged in, then
		// a login prompt with the bound list hidden.
		if(logedName!=null){
			account.setText(logedName+"(已登录)");
			boxesLayout.setVisibility(View.VISIBLE);
		}else{
			UserAccountManager accountManager=UserAccountManager.getInstance();
			String lastName=accountManager.lastAccount();
			if(lastName!=null){
				account.setText(lastName+"(未登录)");
				boxesLayout.setVisibility(View.VISIBLE);
			}else{
				account.setText("请点击登录,享受精彩内容");
				boxesLayout.setVisibility(View.GONE);
			}
		}
		nickName.setText("昵称未设置");
		role.setText("角色未设置");
		
	}
	//更新盒子
	 private void updateMyBoxes(Message msg) {
			// Old cards come off first; boxviews is replaced only when the new list has at least
			// one box.
			if(boxviews!=null){	//先移除所有的盒子，重新添加。
				for(View v:boxviews){
					boxesLayout.removeView(v);
				}
			}
			// The message object must be an ArrayList<BoxInfo>; the cast is unchecked.
			myboxes = (ArrayList<BoxInfo>) msg.obj;
			if (myboxes.size() == 0) {
				noBox.setVisibility(View.VISIBLE);
			} else {
				noBox.setVisibility(View.GONE);
				boxviews = new ArrayList<View>();
				// Cards are appended in list order, which keeps boxviews aligned with myboxes.
				for (BoxInfo tmp : myboxes) {
					View view = makeBoxInfoView(tmp);
					boxviews.add(view);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// These margins are raw pixels, unlike the dp2px values used in
					// makeBoxInfoView.
					lp.bottomMargin = 15;
					lp.topMargin = 15;
					boxesLayout.addView(view, lp);
				}
			}
	}
	 //更新盒子连接状态. 将盒子的信息绑定到布局上，并设置按钮点击事件
	 private void updateBoxStatus(View view,BoxInfo box){
			// Refreshes one card's status text and button. The button's tag tells mButtonClick
			// what to do: null means unbind, a BoxInfo means switch to that box.
			TextView status = (TextView) view.findViewById(R.id.boxinfo_status);
			BoxInfo cbox = ConnectionManager.getInstance().getTarget();
			Button button = (Button) view.findViewById(R.id.boxinfo_switchbox);
			button.setVisibility(View.GONE);
			// Boxes are matched to the connected target by stbId.
			if (cbox!=null && cbox.stbId.equals(box.stbId)) {
				status.setText("已连接");
				CloudCommunicateManager loginHelper = CloudCommunicateManager.getInstance();
				String logedName=loginHelper.currentLoginAccount();
				// Unbind is offered only when the box's bound account equals the logged-in
				// account, ignoring case.
				if(box.account!=null && logedName!=null && box.account.equalsIgnoreCase(logedName)){
					button.setVisibility(View.VISIBLE);
					button.setText("解除绑定");
					button.setTag(null);
					button.setOnClickListener(mButtonClick);
				}
				
			} else {
				if(box.stbFrom == BoxInfo.STB_FROM_LOCAL) {	//如果在本地，显示IP地址
					// Shows the address text with every slash character removed.
					status.setText(box.boxAddr.toString().replace("/", ""));
				}else{
					status.setText(box.stbFrom == BoxInfo.STB_FROM_P2P ? "在线"
							: "离线");
				}
				// Boxes reachable through P2P or the LAN get a switch button; any other source
				// leaves the button hidden.
				if(box.stbFrom == BoxInfo.STB_FROM_P2P || box.stbFrom == BoxInfo.STB_FROM_LOCAL) {	//如果在线或者在局域网				
					button.setVisibility(View.VISIBLE);
					button.setText("切换到此盒子");
					button.setTag(box);	//如果点击这个按钮，连接这个盒子
					button.setOnClickListener(mButtonClick);
				}
			}
			// Refreshing the status also refreshes the NAT label, so a re-run after a connection
			// change keeps it current.
			TextView natype = (TextView) view.findViewById(R.id.boxinfo_natype);		
			showNatType(natype, box);
		}
	 //显示网络类型
	 private void showNatType(TextView natype,BoxInfo box){		
			// Only P2P boxes carry a NAT type; for other boxes the label keeps its inflated text.
			if(box.stbFrom == BoxInfo.STB_FROM_P2P) {	//只有云端，盒子才告诉云端nat类型
				if(natype!=null){
					if(box.natType == IceNegoHelper.P2P_TYPE_RELAY) {
						natype.setText("中转");
					} else if(box.natType == IceNegoHelper.P2P_TYPE_P2P) {
						natype.setText("点对点");
					} else {
						natype.setText("未知");
					}
				}
				
			}
		}
	 
	 /**
	  * A non-null popConnect means an attempt is running: it is created at progress 0 and cleared
	  * on success or failure, so a second tap only shows a toast.
	  */
	 private View.OnClickListener mButtonClick = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 if (v.getTag() == null) {
				showUnbindDialog();
			 } else if (v.getTag() instanceof BoxInfo) {
				if (popConnect == null) {
					// Refreshes the current target's card, then registers the listener before
					// disconnect and connect so their callbacks reach mConnectListener.
					BoxInfo cbox = ConnectionManager.getInstance().getTarget();
					if (cbox != null) {
						updateConnectionBoxView(cbox);
					}
					BoxInfo box = (BoxInfo) v.getTag();
					ConnectionManager.getInstance().addOnConnectionListener(mConnectListener);
					ConnectionManager.getInstance().disconnect();
					ConnectionManager.getInstance().connect(box);
				} else {
					Toast.makeText(UserInfoActivity.this, "正在连接中,请稍候...", Toast.LENGTH_SHORT).show();
						}
				   }
			    }
		     };
	 private DialogInterface.OnClickListener dialogOkListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Removes the currently connected box from the bound boxes.
				MyBoxManager.getInstance().removeCurrentBox();
			}
		};
			
		private DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DialogUtil.dissMissDialog();
			}
		};
		/**
		 * Registered once per switch attempt and removed on success or failure; each callback
		 * moves its UI work onto the main thread.
		 */
		private ConnectionManager.OnConnectionListener mConnectListener = new ConnectionManager.OnConnectionListener() {
		@Override
		public void connectedSuccess(BoxInfo box) {
			ConnectionManager.getInstance().removeOnConnectionListener(this);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (popConnect != null) {
						popConnect.hide();
						popConnect = null;
					}
					BoxInfo cbox = ConnectionManager.getInstance().getTarget();
					// Reads the target again after success to refresh that box's card.
					updateConnectionBoxView(cbox);		
				}
			});
		}
		
		@Override
		public void connectedFailed(BoxInfo box, int errorcode) {
			ConnectionManager.getInstance().removeOnConnectionListener(this);
			//显示连接失败原因
			runOnUiThread(new CRunnable(errorcode){
				public void runIntParam1(int errorCode) {
					if (popConnect != null) {
						popConnect.hide();
						popConnect = null;
					}
			
					Resources res = getResources();
					String str = res.getString(R.string.con_failed);
					boolean showDialog = false;
					// Two codes add a specific reason and use a modal dialog; any other code shows
					// the generic failure text as a long toast. For example,
					// CONNECT_NET_UNREACHABLE gives con_failed plus connect_net_unreachable in a
					// dialog.
					switch (errorCode) {
						case SessionInfo.CONNECT_TURN_NOT_SUPPORT:
							str += res.getString(R.string.connect_turn_not_support);
							showDialog = true;
							break;
						case SessionInfo.CONNECT_NET_UNREACHABLE:
							str += res.getString(R.string.connect_net_unreachable);
							showDialog = true;			
							break;
						default:
							break;
					}
					if (showDialog) {
						// Any open dialog is dismissed first, and touches outside the new dialog
						// do not close it.
						runOnUiThread(new CRunnable(str, "") {
							@Override
							public void runStr1Str2(String str1, String str2) {
								DialogUtil.dissMissDialog();
								DialogUtil.popOkDialog(UserInfoActivity.this, str1, "连接失败", 
										new DialogInterface.OnClickListener() {
																	
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											DialogUtil.dissMissDialog();
										}
									}).setCanceledOnTouchOutside(false);
							}
						});						
					} else {
						Toast.makeText(UserInfoActivity.this, str,
								Toast.LENGTH_LONG).show();	
					}
				}
			});	
		}
		
		@Override
		public void connectProgress(BoxInfo box, int progress) {
			runOnUiThread(new CRunnable(box, progress) {
				@Override
				public void runObjParam1IntParam1(Object obj1, int int1) {
					int progress = int1; 
					BoxInfo box = (BoxInfo)obj1;				
					// Progress 0 creates the popup under the title bar; later values only update
					// it.
					if (progress == 0) {
						popConnect = new PopConnectProgressView(UserInfoActivity.this);
						popConnect.show(findViewById(R.id.userinfo_title), box);
						popConnect.setConnectingClickListener(null);
					}
					popConnect.setProgress(progress);
				}
			});
		}
		@Override
		public void disconnected(BoxInfo box) {
			// A null box is ignored; otherwise its card is refreshed so it no longer shows as
			// connected.
			if (box != null) {
				runOnUiThread(new CRunnable(box, 0) {

					@Override
					public void runObjParam1IntParam1(Object obj1,
							int int1) {
						BoxInfo box = (BoxInfo) obj1;
						updateConnectionBoxView(box);
					}
					
				});
			}
		}
	};
	private View makeBoxInfoView(BoxInfo box) {
		// The model text prefers platform and falls back to boxModel when platform is null or
		// empty.
		View view = getLayoutInflater().inflate(R.layout.boxinfo, null);
		TextView model = (TextView) view.findViewById(R.id.boxinfo_model);
		
		String strModel;
		if (box.platform != null && !box.platform.equals("")) {
			strModel = box.platform;
		} else {
			strModel = box.boxModel;
		}
		model.setText(strModel);
		TextView name = (TextView) view.findViewById(R.id.boxinfo_name);
		
		// A null name shows a placeholder.
		name.setText(box.stbName == null ? "未命名" : box.stbName);
		updateBoxStatus(view, box);	
		
		TextView boxnum = (TextView) view.findViewById(R.id.boxinfo_boxnum);
		boxnum.setText(box.boxNum);
		
		TextView natype = (TextView) view.findViewById(R.id.boxinfo_natype);		
		showNatType(natype, box);
		TextView accountDisp = (TextView) view.findViewById(R.id.boxinfo_account_disp);
		TextView account = (TextView) view.findViewById(R.id.boxinfo_account);
		//盒子在云端，显示绑定用户的账号,如果是局域网连接，connect中最有有连接的账号
		String straccount = UserAccountManager.getInstance().lastAccount();		
		// A LAN box whose bound account differs from the last used account (or either is empty)
		// shows the bound account. Otherwise the WiFi SSID is shown if present. If neither
		// applies, both rows are hidden and the switch button moves under the NAT label.
		if(box.stbFrom==BoxInfo.STB_FROM_LOCAL && !sameAccount(straccount, box.account)){
			//局域网，连接账号和注册机账号不一致，则显示注册机账号
			accountDisp.setText("绑定的帐号");
			if(box.account!=null && !box.account.equals("")){
				account.setText(box.account);
			}else{
				account.setText("(还没被绑定)");
			}
		}else if(box.ssid!=null && box.ssid.length()>0){
			accountDisp.setText("连接的WiFi");
			account.setText(box.ssid);
		}else{
			//账号和WiFi都不显示时，调整切换按钮的位置
			accountDisp.setVisibility(View.GONE);
			account.setVisibility(View.GONE);
			Button btn = (Button) view.findViewById(R.id.boxinfo_switchbox);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);			
			lp.addRule(RelativeLayout.BELOW,R.id.boxinfo_natype_disp);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			// With density 1.5, 20dp gives (int)(30 + 0.5) = 30px.
			lp.rightMargin = dp2px(20);
			lp.topMargin=dp2px(10);
			((RelativeLayout) view).updateViewLayout(btn, lp);
		}
		return view;
	}
	//返回两个字符串是否相同
	private boolean sameAccount(String account1,String account2){
		// A null or empty account on either side never matches. Unlike the unbind check, this
		// comparison is case-sensitive.
		if(account1==null || account2==null || account1.equals("") || account2.equals("")){
			return false;
		}
		
		return account1.equals(account2);
	}
	private int dp2px(float dp) {
		// Adding 0.5 before truncating rounds to nearest: 15dp at density 1.5 gives (int)(22.5 +
		// 0.5) = 23px.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		return (int)(dp*density+0.5f);
	}
		
	//我的信息，进入登录界面
	private void myinfoClicked() {
		// Finishing here means onPause runs and tears down the lists.
		Intent intent=new Intent(UserInfoActivity.this,LoginActivity.class);
		startActivity(intent);
		finish();
	}
	//更新局域网内的盒子
	private void updateLocalBoxes() {
		// Stays hidden until discovery yields at least one unbound LAN box.
		localboxesLayout.setVisibility(View.GONE);
		ConnectionManager.getInstance().searchForBox(this);
	}
	@Override
	public void DiscoveredBox(ArrayList<BoxInfo> lboxes) {	
		// The list is passed on as is; localBoxDiscovered removes entries from this same list.
		handler.obtainMessage(MSG_LOCAL_BOX_DISCOVED, lboxes).sendToTarget();
	}
	//从局域网中搜索到的盒子
	private void localBoxDiscovered(Message msg) {
		ArrayList<BoxInfo> lboxes = (ArrayList<BoxInfo>)msg.obj;
		if (lboxes != null) {
			// If discovery arrives before boxesChanged, the manager's current list is used so
			// bound boxes are still excluded.
			if (myboxes== null) {
				myboxes = MyBoxManager.getInstance().getBoxes();
			}
			// 过滤如不是BOX返回的信息
			Iterator<BoxInfo> iter = lboxes.iterator();
			while (iter.hasNext()) {
				BoxInfo box = iter.next();
				// 过滤掉非局域网的盒子
				if (box.stbFrom != BoxInfo.STB_FROM_LOCAL) {
					iter.remove();
					continue;
				}
				// 过滤掉已经在绑定列表的盒子
				if (myboxes.size() > 0) {
					for (BoxInfo mybox : myboxes) {
						if (box.stbId.equals(mybox.stbId)) {
							iter.remove();
							break;
						}
					}
				}
			}
			if (localboxes == null) {
				localboxes = new ArrayList<BoxInfo>();
			}
			if (localboxviews == null) {
				localboxviews = new ArrayList<View>();
			}

			// INVISIBLE keeps the section's space in the layout, unlike the GONE set in
			// updateLocalBoxes.
			if(lboxes.size()==0) {	//搜索不到盒子，隐藏
				localboxesLayout.setVisibility(View.INVISIBLE);
			}else {
				localboxesLayout.setVisibility(View.VISIBLE);
				for (BoxInfo localtmp : lboxes) {
					// A box already shown, matched by stbId, is skipped, so repeated results only
					// append new cards. Cards for boxes no longer found stay until onPause.
					boolean found = false;
					for (BoxInfo tmp : localboxes) {
						if (tmp.stbId.equals(localtmp.stbId)) {
							found = true;
							break;
						}
					}
		
					if (!found) {
						View view = makeBoxInfoView(localtmp);
						localboxviews.add(view);
						localboxes.add(localtmp);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.bottomMargin = 15;
						lp.topMargin = 15;
						localboxesLayout.addView(view, lp);
					}
				}
			}
		}
	}
	//更新盒子连接状态
	private void updateConnectionBoxView(BoxInfo cbox) {
		// Finds the card by stbId, first among bound boxes, then among LAN boxes, using the
		// parallel view lists. If nothing matches, nothing changes.
		if (myboxes != null) {
			for (int i = 0; i < myboxes.size(); i++) {
				BoxInfo tmp = myboxes.get(i);
				if (tmp.stbId.equals(cbox.stbId)) {
					updateBoxStatus(boxviews.get(i), tmp);
					return;
				}
			}
		}
		
		if (localboxes != null) {
			for (int i = 0; i < localboxes.size(); i++) {
				BoxInfo tmp = localboxes.get(i);
				if (tmp.stbId.equals(cbox.stbId)) {
					updateBoxStatus(localboxviews.get(i), tmp);
					return;
				}
			}
		}
	}
	//解除绑定弹窗
		private void showUnbindDialog() {
			// Names the current target in the prompt, falling back to stbId when the name is
			// empty; OK removes the box and Cancel dismisses.
			BoxInfo cbox = ConnectionManager.getInstance().getTarget();
			String name = cbox.stbName;
			if (name == null || name.equals("")) {
				name = cbox.stbId;
			}
			DialogUtil.popOkCancelDialog(UserInfoActivity.this, "是否解除与“" + name + "”的绑定?",dialogOkListener, 
					dialogCancelListener);			
		}
}
