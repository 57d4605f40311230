/*
 * Shows the stored users in a list, lets the person pick one as the current session user, and
 * opens the add-user screen. onCreate loads users from DataBaseManager into allUserLists. The
 * inner adapter reads that field directly for its row count and row contents. onResume reloads the
 * field and notifies the adapter, so users added elsewhere appear on return. Tapping a row hands
 * the matching entry to UserSessionFactory, which informs its listeners. The window also gets a
 * translucent status bar tinted from a color resource.
 */
package com.galnovan.boxassistant.healthy.scale.user.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserInfo;
import com.galnovan.boxassistant.healthy.scale.user.dao.DataBaseManager;
import com.galnovan.boxassistant.healthy.scale.user.services.UserSessionFactory;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.widget.CircleImageView;
import com.galnovan.widget.SystemBarTintManager;

import java.util.ArrayList;

public class UserListActivity extends RootActivity {
    
    private ImageView back_btn;
    ArrayList<UserInfo> allUserLists;
    UserListViewAdpter listViewAdapter;
    private DataBaseManager baseManager = null;
    private Bitmap currentBitmap = null;
    private Button addNewUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.scale_userlist_layout);
        setImmserseHead();
        baseManager = DataBaseManager.getInstance(this);
        addNewUser = (Button) findViewById(R.id.user_list_add_btn);
        addNewUser.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // The cap is nine users. With nine or more loaded, a toast is shown and the add
                // screen is not opened. A null list falls through to the add screen.
                if(allUserLists != null && allUserLists.size() >= 9)
                {
                    Toast toast = Toast.makeText(UserListActivity.this, "您当前权限最大只能添加9个用户", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else
                {
                    Intent intent=new Intent(UserListActivity.this,AddNewUserActivity.class);
                    intent.putExtra("add", true);
                    startActivity(intent);
                }
                
            }
        });
        back_btn = (ImageView) findViewById(R.id.userlist_back_btn);
        back_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View paramView) {
                UserListActivity.this.finish();
            }
        });
        // getCount and getView read this field, so it must be assigned before the adapter is
        // attached to the list.
        allUserLists = baseManager.getAllUsers();
        listViewAdapter = new UserListViewAdpter(this);
        myListView = (ListView) findViewById(R.id.user_selected_list);
        myListView.setAdapter(listViewAdapter);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                int arg2, long arg3) {
                // arg2 is the row position, which equals the index in allUserLists because the
                // adapter draws that list in order. Session listeners are notified before the
                // toast reads the user back.
                UserSessionFactory.getInstance().setCurrentUser(allUserLists.get(arg2));
                Toast toast = Toast.makeText(UserListActivity.this, "您选择了用户" + UserSessionFactory.getInstance().getCurrentUser().getUserNickName(), Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                int arg2, long arg3) {
                // A long press only shows the position. Returning true marks the event as
                // consumed, so no ordinary click follows.
                Toast toast = Toast.makeText(UserListActivity.this, arg2 + "您选择了用户", Toast.LENGTH_SHORT);
                toast.show();
                return true;
            }
        });
    }
    private void setImmserseHead(){
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat onward, so the flag is set only there.
        // The tint manager then paints the area behind the status bar with tab_head_back.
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
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public class UserListViewAdpter extends BaseAdapter {
        private LayoutInflater listContainer;
        public UserListViewAdpter() {
            
        }
        public UserListViewAdpter(Context context) {  
            listContainer = LayoutInflater.from(context);
        }

        public int getCount() {
            // Reads the field at call time, so replacing allUserLists and then calling
            // notifyDataSetChanged is enough to refresh the list.
            return allUserLists.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) { 
            ListItemView  listItemView = null;
            // Rows are recycled. A new row is inflated and its widgets are cached in a
            // ListItemView tag only when no view is offered; otherwise the cached holder is
            // reused.
            if (convertView == null) {
                listItemView = new ListItemView();
                convertView = listContainer.inflate(R.layout.scale_userlist_item, null); 
                listItemView.image = (CircleImageView) convertView.findViewById(R.id.user_list_imgv);
                listItemView.title = (TextView) convertView.findViewById(R.id.user_list_name);
                convertView.setTag(listItemView);
            }else {
              listItemView = (ListItemView)convertView.getTag();
            }
            // Users with an image path get that file decoded as their avatar, and the rest get the
            // bundled default icon. decodeFile yields null when the file cannot be decoded, which
            // leaves the image empty. Each call overwrites currentBitmap, so that field holds only
            // the last row drawn.
            if(allUserLists.get(position).getUserImgPath() != null)
            {
                    ALog.i(allUserLists.get(position).getUserImgPath());
                    currentBitmap = BitmapFactory.decodeFile(allUserLists.get(position).getUserImgPath());
                    listItemView.image.setImageBitmap(currentBitmap);  

            }
            else
            {
              
                currentBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.user_default_icon);
              listItemView.image.setImageBitmap(currentBitmap);     
            }
                              
            listItemView.title.setText(allUserLists.get(position).getUserNickName());
            return convertView;
        }
        public final class ListItemView{
            public CircleImageView image;
            public TextView title;
            public Button detail;
         }
    }
    
    
    private ListView myListView;
    private TextView textView1;
    private final static int REQUESTCODE = 1;
    @Override
    protected void onResume() {
            super.onResume();
            // The size is logged before the reload, so it reports the count from the previous
            // load.
            ALog.i("allUserLists size" + allUserLists.size());
            // Users are reloaded every time the screen returns, so users added in
            // AddNewUserActivity appear without recreating this activity.
            allUserLists = baseManager.getAllUsers();
            listViewAdapter.notifyDataSetChanged();
    }
}
