/*
 * Shows the list of alarm notification accounts and opens DoorAlarmNotifyAddNewUserActivity to add
 * or edit one, using the shared UploadDoorAlarmPhoneManager singleton both to fetch the list and
 * to pass the chosen account. Each onResume queries all accounts. The callback replaces
 * allUserLists on the UI thread and refreshes the inner adapter, which reads that outer field
 * directly. Tapping a row stores the entry in the manager with setCurrentAccount before launching
 * the editor in update mode. The add button launches it in add mode unless nine entries already
 * exist. Because the query runs in onResume, returning from the editor reloads the list.
 */
package com.galnovan.boxassistant.security.bledevice.bluedoorcontact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.bean.MAccount;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.ISendToServerResponseListener;
import com.galnovan.boxassistant.security.bledevice.bluedoorcontact.imanager.UploadDoorAlarmPhoneManager;

import java.util.ArrayList;

/**
 * 修改或添加报警电话列表界面
 */
public class DoorAlarmNofityUserListActivity extends Activity {
	private ListView myListView;
	UserListViewAdpter listViewAdapter;
	/**
	 * Shared singleton that loads the list and also hands the tapped account to the editor screen.
	 */
	private UploadDoorAlarmPhoneManager AccountManager = null;
	private ImageView addNewUser;
	private ImageView back_btn;
	private static final int REQUESTCODE = 1;
	/**
	 * Elements are cast to MAccount in getView. The query callback replaces this list as a whole
	 * rather than changing it in place. It starts empty, so getCount returns 0 until the first
	 * reply arrives.
	 */
	ArrayList<Object> allUserLists = new ArrayList<Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		setContentView(R.layout.door_alarmnotify_userlist_layout);
		AccountManager = UploadDoorAlarmPhoneManager.getInstance();

		addNewUser = (ImageView) findViewById(R.id.door_user_list_add_btn);
		addNewUser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With 9 entries the toast shows and no editor opens; with 8 entries one more can
				// still be added.
				if (allUserLists != null && allUserLists.size() >= 9) {
					Toast.makeText(DoorAlarmNofityUserListActivity.this,
							"您当前权限最大只能添加9个用户", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(DoorAlarmNofityUserListActivity.this,
						DoorAlarmNotifyAddNewUserActivity.class);
				// The editor compares this extra with the add action to choose add mode; any other
				// value puts it in edit mode.
				intent.putExtra("isAddOrEdit", "action_add_alarm_notify_user");
				startActivity(intent);
			}
		});
		back_btn = (ImageView) findViewById(R.id.door_addnotify_head_back_img);
		back_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listViewAdapter = new UserListViewAdpter(this);
		myListView = (ListView) findViewById(R.id.door_user_selected_list);
		myListView.setAdapter(listViewAdapter);

		myListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// This must run before startActivity, because the editor reads getCurrentAccount
				// in its onResume. The position indexes allUserLists directly, since each adapter
				// row maps to one list element.
				AccountManager
						.setCurrentAccount(allUserLists.get(position));
				Intent intent = new Intent(DoorAlarmNofityUserListActivity.this,
						DoorAlarmNotifyAddNewUserActivity.class);
				intent.putExtra("isAddOrEdit",
						"action_update_alarm_notify_user");
				startActivity(intent);
			}

		});

		myListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Returning true consumes the long press, so the ordinary item click listener does
				// not also fire.
				Toast.makeText(DoorAlarmNofityUserListActivity.this,
						position + "您选择了用户", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 获取所有用户
		ALog.i("allUserLists size" + allUserLists.size());
		// Runs on every resume, including the return from the editor, so adds, edits and deletions
		// made there appear here. The account argument is null because a query targets no single
		// account.
		AccountManager.operateAccount(
				"action_query_all_alarm_notify_user", null,
				new ISendToServerResponseListener() {
					@Override
					public void onSendStatus(int status, final ArrayList<Object> args) {
						// The adapter reads this field on each call, so swapping the reference is
						// enough. The swap and the change notice must be posted to the UI thread
						// because the callback may arrive on another thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A null reply keeps the previous list on screen, but the adapter
								// is still told to redraw.
								if (args != null)
									allUserLists = args;
								listViewAdapter.notifyDataSetChanged();
								
							}

						});
					}
				});

	}

	// 报警电话列表
	public class UserListViewAdpter extends BaseAdapter {
		/**
		 * Set only by the context constructor, which is the one onCreate uses; getView inflates
		 * every new row with it.
		 */
		private LayoutInflater listContainer; // 视图容器

		public UserListViewAdpter(Context context) {
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文

		}

		public UserListViewAdpter() {

		}

		@Override
		public int getCount() {
			// Reads the outer field on each call, so the count follows whichever list the query
			// callback assigned last.
			return DoorAlarmNofityUserListActivity.this.allUserLists.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemView listItemView = null;
			// The first inflation stores the two TextViews in a ListItemView tag, so recycled rows
			// skip the findViewById lookups.
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(
						R.layout.door_alarmnifity_userlist_item, null);
				listItemView.mname = (TextView) convertView
						.findViewById(R.id.door_user_list_item_name);
				listItemView.mPhone = (TextView) convertView
						.findViewById(R.id.door_user_list_item_phone);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			// Each element must be an MAccount; any other type would throw a ClassCastException
			// here.
			listItemView.mname.setText(((MAccount)allUserLists.get(position)).getMemberName());
			listItemView.mPhone.setText(((MAccount)allUserLists.get(position)).getPhone());
			return convertView;
		}

		public final class ListItemView { // 自定义控件集合
			public TextView mPhone;
			public TextView mname;
		}
	}

}
