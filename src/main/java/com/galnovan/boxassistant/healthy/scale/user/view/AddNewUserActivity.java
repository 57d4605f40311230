/*
 * Runs one screen in two modes, picked by the intent extra. In add mode the form is shown, and
 * save checks name, height, birthday format and duplicate names in that order, stopping at the
 * first failure. In choose mode the list holds the logged-in account and part of its family. The
 * current weighing member is pre-checked, and a tap replaces it and closes the screen.
 */
package com.galnovan.boxassistant.healthy.scale.user.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.scale.BTCommunicateManager;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserInfo;
import com.galnovan.boxassistant.healthy.scale.user.dao.DataBaseManager;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.boxassistant.home.UserAccountManager;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.utils.WindowUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Two uses. With the extra "add" true (UserListActivity) it adds a local scale user to
 * tx_scale.db. Without it (the photo on the scale page) it picks which family member is weighing:
 * the choice becomes BTCommunicateManager's account, which the scale page uses on resume.
 */
public class AddNewUserActivity extends RootActivity {

	/**
	 * Positions match the rows of the role list. The list is filled only in choose mode.
	 */
	private ArrayList<Account> mRoles = new ArrayList<Account>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scale_add_user_layout);
		WindowUtils.setImmserseHead(this);
		findViewById(R.id.add_user_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A missing extra means choose mode.
		boolean add = getIntent().getBooleanExtra("add", false);
		((TextView) findViewById(R.id.add_user_title)).setText(add ? R.string.scale_add_user
				: R.string.scale_choose_role);
		// Exactly one of the form and the role list is visible.
		findViewById(R.id.add_user_form).setVisibility(add ? View.VISIBLE : View.GONE);
		findViewById(R.id.add_user_role_list).setVisibility(add ? View.GONE : View.VISIBLE);
		if (add) {
			findViewById(R.id.add_user_save).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveNewUser();
				}
			});
		} else {
			initRoles();
		}
	}

	private void initRoles() {
		Account master = UserAccountManager.getInstance().getAccount();
		mRoles.add(master);
		for (Account cnt : master.famillyList) {
			// Family entries with bSameAsCurUser set are left out of the list.
			if (!cnt.bSameAsCurUser) {
				mRoles.add(cnt);
			}
		}
		Account cur = BTCommunicateManager.getInstance().getAccount();
		String[] names = new String[mRoles.size()];
		// The default is row 0, the logged-in account. A later row whose role equals the current
		// account's role overrides it.
		int checked = 0;
		for (int i = 0; i < names.length; i++) {
			Account a = mRoles.get(i);
			// A role without roleName shows its nickName instead.
			names[i] = a.roleName != null ? a.roleName : a.nickName;
			if (cur != null && cur.role == a.role) {
				checked = i;
			}
		}
		ListView list = (ListView) findViewById(R.id.add_user_role_list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, names));
		list.setItemChecked(checked, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the Account object itself, and the toast shows that row's text.
				BTCommunicateManager.getInstance().setAccount(mRoles.get(position));
				Toast.makeText(AddNewUserActivity.this, "当前称重成员: " + parent.getItemAtPosition(position),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	private void saveNewUser() {
		String name = text(R.id.add_user_name);
		String birthday = text(R.id.add_user_birthday);
		int height;
		try {
			// Empty or non-numeric input becomes 0, which then fails the range check.
			height = Integer.parseInt(text(R.id.add_user_height));
		} catch (NumberFormatException e) {
			height = 0;
		}
		if (name.length() == 0) {
			showInfo("请输入用户名");
			return;
		}
		// For example, 50 and 250 are accepted, while 49 is rejected.
		if (height < 50 || height > 250) {
			showInfo("请输入正确的身高(厘米)");
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing rejects "1985-13-01" instead of rolling it into the next year.
		format.setLenient(false);
		try {
			format.parse(birthday);
		} catch (ParseException e) {
			showInfo("生日格式: 1985-06-01");
			return;
		}
		DataBaseManager db = DataBaseManager.getInstance(this);
		for (UserInfo u : db.getAllUsers()) {
			// Names are compared exactly and case-sensitively against every stored user.
			if (name.equals(u.getUserNickName())) {
				showInfo("用户" + name + "已存在");
				return;
			}
		}
		UserInfo user = new UserInfo();
		user.setUserNickName(name);
		user.setUserHeight(height);
		user.setBirthday(birthday);
		// Gender is 1 only when the girl button is checked, and 0 otherwise.
		user.setUserGender((byte) (((RadioButton) findViewById(R.id.add_user_girl)).isChecked() ? 1 : 0));
		// Also makes the new user the current one.
		db.insertAnUser(user);
		showInfo("已添加用户" + name);
		finish();
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void showInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
}
