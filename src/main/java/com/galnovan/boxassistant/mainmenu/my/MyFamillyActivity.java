/*
 * Shows the current account's family roles in a swipe-menu list and lets the user add, rename,
 * delete, bind and unbind them through CloudCommunicateManager calls. Each remote call answers
 * through a RemoteProcessListener, which packs auth and status into one int and posts it to the
 * Handler, so toasts and list rebuilds run on the UI thread. On a status of 1, callbacks also
 * change the shared Account objects and post a refresh, and the refresh rebuilds every row from
 * account.famillyList. The last row is always a synthetic add-member row. editIndex carries the
 * row picked by a swipe menu or long-press into the rename and delete flows.
 */
package com.galnovan.boxassistant.mainmenu.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.bracelet.module.AttributeInfo;
import com.galnovan.boxassistant.healthy.bracelet.user.AttributeInfoAdapter;
import com.galnovan.boxassistant.home.CloudCommunicateManager;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.my.Interface.RemoteProcessListener;
import com.galnovan.boxassistant.utils.BitmapTools;
import com.galnovan.widget.SystemBarTintManager;

import java.util.ArrayList;

public class MyFamillyActivity extends RootActivity implements View.OnClickListener,PopupMenu.OnMenuItemClickListener {

	/**
	 * Posted after a successful change; the handler rebuilds the rows with initData and notifies
	 * the new adapter.
	 */
	private static final int MSG_REFRESH_DATA = 1001;
	/**
	 * Carries the operation type in arg1 and the packed auth/status in arg2, and is posted by
	 * every remote callback whatever the status.
	 */
	private static final int MSG_PROCESS_RESULT = 1002;
	/**
	 * These two values serve both as swipe-menu button indexes and as PopupMenu item IDs, so both
	 * paths share one switch meaning.
	 */
	private static final int MENU_ITEM_RENAME = 0;
	private static final int MENU_ITEM_DELETE = 1;
	
	private SwipeMenuListView list;
	private AttributeInfoAdapter adapter;
	/**
	 * Holds one row per family Account followed by the add-member row; initData replaces it with a
	 * new list and a new adapter.
	 */
	private ArrayList<AttributeInfo> dataList;
	private AttributeInfo addItem;

	private ImageView back;
	
	private Handler handler;
	private Account account;
	private Button btn;
	/**
	 * Set by the swipe-menu and long-press handlers before any rename or delete, and read later by
	 * modifyItem, its callback and onMenuItemClick.
	 */
	private int editIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_tab_my_familly_layout);
		// FLAG_TRANSLUCENT_STATUS exists only from API 19, so older devices keep the default
		// status bar and get only the tint.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(this,true);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.tab_head_back);
		account = UserAccountManager.getInstance().getAccount();
		initViews();
		
		// Created in onCreate on the main thread, so the no-argument Handler binds to the UI
		// looper; remote callbacks post here instead of touching views directly.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_REFRESH_DATA:
					initData();
					adapter.notifyDataSetChanged();
					break;
				case MSG_PROCESS_RESULT:
					int temInt = msg.arg2;
					int type = msg.arg1;
					// Unpacks the value built by the callbacks: the high half is auth and the low
					// half is status, and the short casts restore negative values. For example,
					// auth 1 and status -1 arrive as 0x1FFFF, which unpacks to 1 and -1.
					int auth = (short) ((temInt & 0xffff0000) >> 16);
					int status = (short) (temInt & 0xffff);
					// Only auth equal to 1 reaches handleProcessResult; any other auth shows one
					// fixed toast and skips the type handling.
					if(auth == 1){
						handleProcessResult(type, status, msg.obj);
					}else{
						showInfo("\u7528\u6237\u9274\u6743\u5931\u8d25!,\u8bf7\u7528\u6709\u6548\u7528\u6237\u8d26\u53f7\u767b\u5f55!");
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Shows a long toast centred on screen; it must run on the UI thread, which is why the
	 * worker-thread path goes through showNetErrorMessage.
	 */
	private void showInfo(String info){
		Toast toast = Toast.makeText(this, info, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Sets or clears the translucent-status bit in a copy of the window attributes, then writes
	 * them back with setAttributes so the change takes effect.
	 */
	private static void setTranslucentStatus(Activity activity,boolean on) {
	    Window win = activity.getWindow();
	    WindowManager.LayoutParams winParams = win.getAttributes();
	    final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	    if (on) {
	        winParams.flags |= bits;
	    } else {
	        winParams.flags &= ~bits;
	    }
	    win.setAttributes(winParams);
	}
	
	/**
	 * 功能描述：处理各种操作的结果.
 	 * @param type 操作类型.
	 * @param status  操作的状态结果.
	 * @param result 操作的结果的内容:进行一些数据处理时会采用到的对象
	 */
	private void handleProcessResult(int type, int status,Object result) {
		// The type codes come unchanged from the listener's type argument. For most types, status
		// 1 picks one message and every other status picks another.
		switch (type) {
		case 1005:
			if(status == 1){
				showInfo("\u6dfb\u52a0\u6210\u529f!");
			}else{
				showInfo("\u6dfb\u52a0\u5931\u8d25!");
			}
			break;
		case 1006:
			if(status == 1){
				showInfo("\u4fee\u6539\u6210\u529f!");
			}else{
				showInfo("\u4fee\u6539\u5931\u8d25!");
			}
			break;
		case 1007:
			if(status == 1){
				showInfo("\u5220\u9664\u6210\u529f!");
			}else{
				showInfo("\u5220\u9664\u64cd\u4f5c\u5931\u8d25!");
			}
			break;
		case 1008:
			// Runs regardless of status: it marks the account as loaded from the cloud and
			// rebuilds the rows, and shows no toast.
			account.bLoadMemberShipFromCloud = true;
			initData();
			break;
		case 1010:
			if(status==1){
				showInfo("\u89d2\u8272\u7ed1\u5b9a\u6210\u529f");
				ALog.i("bind success");
			}else if(status==2){
				showInfo("\u89d2\u8272\u7ed1\u5b9a\u5931\u8d25\uff1a\u8be5\u8bbe\u5907\u65e0\u6cd5\u7ed1\u5b9a");
				ALog.i("bind failed");
			}else if(status==3){
				// Statuses 3 and 4 build their messages from the names held on account when the
				// message is shown.
				showInfo("\u89d2\u8272\u7ed1\u5b9a\u5931\u8d25\uff1a\u8be5\u89d2\u8272\u5df2\u88ab\u5176\u4ed6\u8bbe\u5907" + account.mOtherBindStampName +"\u7ed1\u5b9a\uff0c\u8bf7\u5148\u5728\u5176\u4ed6\u8bbe\u5907\u89e3\u7ed1\u540e\u518d\u91cd\u8bd5");
				ALog.i("bind failed");
			}else if(status==4){
				showInfo("\u89d2\u8272\u7ed1\u5b9a\u5931\u8d25\uff1a\u8be5\u8bbe\u5907\u5df2\u88ab\u5176\u4ed6\u8d26\u6237+" + account.mOtherBindAccount +"\u4e0b\u7684"+account.mOtherBindStampName+"\u7ed1\u5b9a");
				ALog.i("bind failed");
			}else{
				// Any status not listed above is shown with its numeric value appended.
				showInfo("\u89d2\u8272\u7ed1\u5b9a\u5931\u8d25\uff1a\u72b6\u6001\u7801\u4e3a"+status);
				ALog.i("bind failed");
			}
			break;
		case 1011:
			if(status==1){
				showInfo("\u89e3\u7ed1\u6210\u529f");
				ALog.i("unbind success");
			}else if(status==2){
				showInfo("\u89e3\u7ed1\u5931\u8d25\uff1a\u5f53\u524d\u89d2\u8272\u672a\u88ab\u4efb\u4f55\u8bbe\u5907\u7ed1\u5b9a");
				ALog.i("unbind failed");
			}else{
				showInfo("\u89d2\u8272\u7ed1\u5b9a\u5931\u8d25\uff1a\u72b6\u6001\u7801\u4e3a"+status);
				ALog.i("unbind failed");
			}
			break;
		case 1012:
			if(status==1){// 发送成功
				// The phone number was copied onto account by the disposeRoleChange callback just
				// before this message was posted.
				String smsInfo = account.mRegisterPhoneNum;
				showInfo("\u9a8c\u8bc1\u77ed\u4fe1\u5df2\u53d1\u9001\u5230" + smsInfo);
				startActivity(new Intent(this, InputSmsActivity.class));
			}else if(status==0){
				showInfo("\u53d1\u9001\u9a8c\u8bc1\u7801\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
			}else if(status==-1){
				showInfo("\u53d1\u9001\u9a8c\u8bc1\u7801\u5931\u8d25\uff0c\u60a8\u7684\u8d26\u53f7\u672a\u8bbe\u7f6e\u624b\u673a\u53f7\uff0c\u8bf7\u5148\u8bbe\u7f6e\u540e\u91cd\u8bd5");
				// Status -1 also opens MyAccount, and status 1 opens InputSmsActivity. Statuses 0
				// and -2 only show a toast, and any other status shows nothing.
				startActivity(new Intent(this, MyAccount.class));
			}else if(status==-2){
				showInfo("2\u5206\u949f\u4e4b\u5185\u4e0d\u5141\u8bb8\u91cd\u590d\u53d1\u9001");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 功能描述：初始化UI.
	 */
	private void initViews() {
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.role_change_dispose);
		// Administrators get the release text but the button is hidden; others see the take-over
		// text. onResume repeats this so a role change made elsewhere shows on return.
		if(account.isAdministrator){
			btn.setText(getString(R.string.release_administrator_role));
			btn.setVisibility(View.GONE);
		}else{
			btn.setText(getString(R.string.take_over_administrator_role));
		}
		btn.setOnClickListener(this);
		
		list = (SwipeMenuListView) findViewById(R.id.content_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				disposeOnItemClick(position);
			}
		});
		
        // The creator adds Edit first and Delete second, so their swipe indexes are 0 and 1 and
        // match MENU_ITEM_RENAME and MENU_ITEM_DELETE; reordering them would swap the actions.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                        0xCE)));
                // Both buttons are 80 dp wide, converted to pixels for the current screen density.
                openItem.setWidth(BitmapTools.dip2px(MyFamillyActivity.this, 80));
                openItem.setHeight(0);
                openItem.setTitle(getString(R.string.edit));
                openItem.setTitleSize(18);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
                
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                deleteItem.setWidth(BitmapTools.dip2px(MyFamillyActivity.this, 80));
                deleteItem.setHeight(0);
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        list.setMenuCreator(creator);
        
        list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
				// Recorded before either branch runs, because the rename runs later from a dialog
				// and its callback reads editIndex.
				editIndex = position;
				switch (index) {
	                case MENU_ITEM_RENAME:
	                	String oldName = dataList.get(position).sTitle;
	                	modifyRoleName(oldName);
	                    break;
	                case MENU_ITEM_DELETE:
	                    deleteItem(position);
	                    break;
                }
            }
        });
        
		// Returning true consumes the long press, so the row's normal click handler (bind, unbind
		// or add) does not also fire.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				editIndex = position;
				showPopup(view);
				return true;
			}
		});
	}
	
	/**
	 * 功能描述：初始化数据.
	 */
	private void initData(){
		// Clears the previous rows before building a fresh list, since the current dataList may
		// still be held by the old adapter.
		if(dataList!=null && dataList.size()>0){
			dataList.clear();
			dataList = null;
		}
		dataList = new ArrayList<AttributeInfo>();
		// ArrayList.clone is shallow, so rows hold the same Account objects as famillyList, and
		// flag changes made in callbacks land directly in the account's members.
		ArrayList<Account> accountList = (ArrayList<Account>) account.famillyList.clone();
		for(Account cnt:accountList){
			AttributeInfo item = new AttributeInfo();
			// A role bound to the current user gets the checked flag and stays enabled; one bound
			// elsewhere is gray and disabled; an unbound role is unchecked and enabled.
			if(cnt.bBinded){
				if(cnt.bSameAsCurUser){
					item.nFlagResID = R.drawable.home_tab_flag_checked;
					item.bEnable = true;
				}else{
					item.nFlagResID = R.drawable.home_tab_flag_checked_gray;
					item.bEnable = false;
				}
			}
			else{
				item.nFlagResID = R.drawable.home_tab_flag_unchecked;
				item.bEnable = true;
			}
			item.setObj(cnt);
			item.nIconResID = R.drawable.home_tab_my_default_portrait;
			item.sTitle = cnt.roleName;
			item.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
			dataList.add(item);
		}
		
		// Appended last on purpose: disposeOnItemClick treats the last position as add-member, and
		// both duplicate-name loops stop before it.
		addItem = new AttributeInfo();
		addItem.nIconResID = R.drawable.home_tab_my_default_portrait;
		addItem.sTitle = getString(R.string.add_menber);
		addItem.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
		dataList.add(addItem);
		
		// A new adapter is set on every rebuild, so the refresh handler's notifyDataSetChanged
		// acts on the list just built.
		adapter = new AttributeInfoAdapter(this, dataList);
		list.setAdapter(adapter);
	}
	
	/**
	 * 功能描述：添加角色名字.
	 */
	private void addRoleName(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getResources().getString(R.string.please_input_name));
		final EditText edit = new EditText(this); 
		edit.setSingleLine();
		edit.requestFocus();
		builder.setView(edit);
		builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name is passed on untrimmed: addItem trims only for its duplicate check and
				// stores the raw text.
				String name = edit.getText().toString();
				addItem(name);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		
		// Clearing these flags lets the dialog's EditText take the soft keyboard, and the visible
		// input mode opens the keyboard when the dialog shows.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
	
	/**
	 * 功能描述：修改角色名字
	 * @param name 旧名称.
	 */
	private void modifyRoleName(String name){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getResources().getString(R.string.please_input_name));
		final EditText edit = new EditText(this); 
		edit.setSingleLine();
		// Pre-filled with the current title; the confirmed text is trimmed before it reaches
		// modifyItem.
		edit.setText(name);
		edit.requestFocus();
		builder.setView(edit);
		builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = edit.getText().toString().trim();
				modifyItem(name);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
	
	/**
	 * 功能描述：显示弹出菜单.
	 * @param v
	 */
	private void showPopup(View v) {
		// Builds the same two actions as the swipe menu, using the same IDs, and sends clicks to
		// this activity's onMenuItemClick.
		PopupMenu popMenu = new PopupMenu(this, v);
		Menu menu = popMenu.getMenu();
		menu.add(0, MENU_ITEM_RENAME, 1, getString(R.string.edit));
		menu.add(0, MENU_ITEM_DELETE, 2, getString(R.string.delete));
		popMenu.setOnMenuItemClickListener(this);
	    popMenu.show();
	 }
	 
	/**
	 * 功能描述：删除项MemberInfo.
	 * @param position
	 */
	private void deleteItem(final int position){
		// Rows without an attached Account do nothing. A bound role is refused with a toast, so
		// only unbound roles reach deleteMember.
		final Account cnt = (Account) dataList.get(position).getObj();
		if(cnt == null){
			return;
		}
		if(cnt.bBinded){
			showInfo("\u5148\u89e3\u9664\u7ed1\u5b9a\u7684\u8bbe\u5907\u518d\u8fdb\u884c\u5220\u9664");
		}else{
			int role = cnt.role;
			CloudCommunicateManager.getInstance().deleteMember(account, role, new RemoteProcessListener() {
				@Override
				public void onProcessStatus(int type, int auth, int status, Object result) {
					// On success, removes the role from the account and the row from dataList; the
					// refresh then rebuilds the rows from famillyList anyway.
					if(status == 1){
						account.removeRole(cnt);
						dataList.remove(position);
						handler.obtainMessage(MSG_REFRESH_DATA).sendToTarget();
					}
					// Packs auth into the high 16 bits and status into the low 16, for example
					// auth 1 and status 1 give 0x10001. The handler reverses this.
					int tempResult = ((auth & 0x0000ffff)<<16) + (status & 0x0000ffff);
					handler.obtainMessage(MSG_PROCESS_RESULT,type,tempResult,result).sendToTarget();
				}
			});
		}
	}
	
	/**
	 * 功能描述：修改MemberInfo.
	 * @param name
	 */
	private void modifyItem(final String name){
		// Checks against every member row except the add row and the row being edited. With rows
		// [A, B, add] and editIndex 0, entering "B" is rejected, while "A" is allowed because row
		// 0 is skipped.
		for(int i = 0;i < dataList.size()-1;i++){
			if(i!=editIndex){
				if(name.trim().equals(dataList.get(i).sTitle)){
					showInfo("\u540d\u5b57\u91cd\u590d\u4e86,\u8bf7\u91cd\u65b0\u586b\u5199!");
					return;
				}
			}
		}
		Account modifyAccount = (Account) dataList.get(editIndex).obj;
		if(modifyAccount == null){
			return;
		}
		final Account temAccount = modifyAccount;
		int role = modifyAccount.role;
		// The request is sent with a copy of the account, while the success path writes the new
		// name into the row's own Account object.
		Account temAccount2 = account.copy();
		CloudCommunicateManager.getInstance().modifyMember(temAccount2, name, role, new RemoteProcessListener() {
			@Override
			public void onProcessStatus(int type, int auth, int status, Object result) {
				if(status == 1){
					// Both the row title and the Account's roleName are updated, because the
					// refresh rebuilds titles from famillyList and only roleName survives it.
					dataList.get(editIndex).sTitle = name;
					temAccount.roleName = name;
					if(handler!=null){
						handler.obtainMessage(MSG_REFRESH_DATA).sendToTarget();
					}
				}
				int tempResult = ((auth & 0x0000ffff)<<16) + (status & 0x0000ffff);
				handler.obtainMessage(MSG_PROCESS_RESULT,type,tempResult,result).sendToTarget();
			}
		});
	}
	
	/**
	 * 功能描述：添加MemberInfo.
	 * @param name
	 */
	private void addItem(String name){
		// Compares the trimmed name with every member title but skips the add row; empty names are
		// not rejected here.
		for(int i = 0;i < dataList.size()-1;i++){
			if(name.trim().equals(dataList.get(i).sTitle)){
				showInfo("\u540d\u5b57\u91cd\u590d\u4e86,\u8bf7\u91cd\u65b0\u586b\u5199!");
				return;
			}
		}
		
		final AttributeInfo item = new AttributeInfo();
		item.sTitle = name;
		item.nIconResID = R.drawable.home_tab_my_default_portrait;
		item.nType = AttributeInfo.ATTRIBUTE_TYPE_CONTENT_WITHOUT_VALUE;
		item.nFlagResID = R.drawable.home_tab_flag_unchecked;
		// The new role is added to the account before the remote call and removed again in the
		// callback on any status other than 1.
		final Account newRole = new Account();
		newRole.roleName = name;
		account.addMember(newRole);

		ArrayList<String> newNameList = new ArrayList<String>();
		newNameList.add(name);
		CloudCommunicateManager.getInstance().addMember(account, newNameList, new RemoteProcessListener() {
			@Override
			public void onProcessStatus(int type, int auth, int status, Object result) {
				if(status == 1){
					// Inserted just before the add row so that row stays last.
					dataList.add(dataList.size()-1, item);
					adapter.setDataList(dataList);
					handler.obtainMessage(MSG_REFRESH_DATA).sendToTarget();
				}else{
					account.removeRole(newRole);
				}
				int tempResult = ((auth & 0x0000ffff)<<16) + (status & 0x0000ffff);
				handler.obtainMessage(MSG_PROCESS_RESULT,type,tempResult,result).sendToTarget();
			}
		});
	}
	
	/**
	 * 功能描述：处理条目的单击事件
	 * @param position  所点击的条目的位置.
	 */
	private void disposeOnItemClick(int position){
		// The last position is the add-member row and opens the name dialog. Any other row toggles
		// its binding, and unbinding is allowed only for the current user's own role or for an
		// administrator.
		if(dataList==null || dataList.size()<=0){
			return;
		}
		if(position + 1 == dataList.size()){// 最后一项为添加成员
			addRoleName();
		}else{
			final Account cnt = (Account) dataList.get(position).getObj();
			if(cnt==null){
				return;
			}
			if(!cnt.bBinded){
				CloudCommunicateManager.getInstance().memberBindDevice(account, cnt.role, new RemoteProcessListener() {
					@Override
					public void onProcessStatus(int type, int auth, int status, Object result) {
						if(status == 1){
							// On a successful bind, the previously selected role is revoked first,
							// then this role becomes the account's role and name, so only one role
							// is marked as the current user.
							account.revokeOldRoleSelect();
							cnt.bBinded = true;
							cnt.bSameAsCurUser = true;
							account.role = cnt.role;
							account.roleName = cnt.roleName;
							adapter.setDataList(dataList);
							handler.obtainMessage(MSG_REFRESH_DATA).sendToTarget();
						}
						int tempResult = ((auth & 0x0000ffff)<<16) + (status & 0x0000ffff);
						handler.obtainMessage(MSG_PROCESS_RESULT,type,tempResult,result).sendToTarget();
					}
				});
			}else if(cnt.bSameAsCurUser || account.isAdministrator){//目前要求只允许相同角色或者管理员进行解绑操作
				CloudCommunicateManager.getInstance().memberUnBindDevice(account, cnt.role, new RemoteProcessListener() {
					@Override
					public void onProcessStatus(int type, int auth, int status, Object result) {
						if(status == 1){
							// A successful unbind clears only bBinded; bSameAsCurUser keeps its
							// value.
							cnt.bBinded = false;
							adapter.setDataList(dataList);
							handler.obtainMessage(MSG_REFRESH_DATA).sendToTarget();
						}
						int tempResult = ((auth & 0x0000ffff)<<16) + (status & 0x0000ffff);
						handler.obtainMessage(MSG_PROCESS_RESULT,type,tempResult,result).sendToTarget();
					}
				});
			}
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns result code 3 like the back button, and the key event still goes on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	setResult(3);
        	finish();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the button setup from initViews each time the screen returns.
		if(account.isAdministrator){
			btn.setText(getString(R.string.release_administrator_role));
			btn.setVisibility(View.GONE);
		}else{
			btn.setText(getString(R.string.take_over_administrator_role));
		}
		//初始化数据
		CloudCommunicateManager.getInstance().getMembers(account, 0, new RemoteProcessListener() {
			// The callback only forwards the packed result; any list rebuild happens in
			// handleProcessResult for the type it receives.
			@Override
			public void onProcessStatus(int type, int auth,int status, Object result) {
				int tempResult = ((auth & 0x0000ffff)<<16) + (status & 0x0000ffff);
				handler.obtainMessage(MSG_PROCESS_RESULT,type,tempResult,result).sendToTarget();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			setResult(3);
			finish();
			break;
		case R.id.role_change_dispose:
			disposeRoleChange();
			break;
		default:
			break;
		}
	}

	/**
	 * 功能描述：处理角色交换事件
	 */
	private void disposeRoleChange() {
		// Administrators get only a toast. Others send the SMS request from a worker thread, using
		// a copy of the account.
		if(account.isAdministrator){
			showInfo("\u89e3\u9664\u7ba1\u7406\u5458\u8eab\u4efd");
		}else{
			final Account cnt = account.copy();
			// 另启线程发送验证短信请求
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
						CloudCommunicateManager.getInstance().sendTakeOverAdminSms(cnt, new RemoteProcessListener() {
							@Override
							public void onProcessStatus(int type, int auth, int status, Object result) {
								int tempResult = ((auth & 0x0000ffff)<<16) + (status & 0x0000ffff);
								// The phone number is copied back from the worker's copy before
								// posting, so the handler's SMS case can show it.
								account.mRegisterPhoneNum = cnt.mRegisterPhoneNum;
								handler.obtainMessage(MSG_PROCESS_RESULT,type,tempResult,result).sendToTarget();
							}
						});
					}catch (Exception e) {
						// Exceptions thrown by the request on the worker thread are reported
						// through runOnUiThread, since showInfo needs the UI thread.
						showNetErrorMessage();
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// This path relies on editIndex having been set by the long-press handler that opened the
		// popup.
		switch (item.getItemId()) {
	        case MENU_ITEM_RENAME:
	        	String oldName = dataList.get(editIndex).sTitle;
	        	modifyRoleName(oldName);
	            break;
	        case MENU_ITEM_DELETE:
	            deleteItem(editIndex);
	            break;
	    }
		return false;
	}
	
	private void showNetErrorMessage(){
		// Posts to the UI thread because it is called from the worker thread in disposeRoleChange.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				showInfo("\u7f51\u7edc\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u8bbe\u5907\u7684\u7f51\u7edc\u662f\u5426\u6b63\u5e38\u7136\u540e\u518d\u91cd\u8bd5");
			}
		});
	}
}
