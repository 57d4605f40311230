/*
 * Covers who is weighing. With no family member, tapping the photo only shows a toast and starts
 * the family page. Once a member is added, the tap starts a role chooser with two entries, and
 * picking the second makes role 2 the weighing account and closes the chooser. A local user is
 * then added through the user list, where height 30 is refused and 165 accepted, picked as
 * current, and deleted through the database manager.
 */
package com.galnovan.boxassistant.healthy.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.healthy.HealthyTestBase;
import com.galnovan.boxassistant.healthy.scale.home.ScaleMainFragActivity;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserInfo;
import com.galnovan.boxassistant.healthy.scale.user.dao.DataBaseManager;
import com.galnovan.boxassistant.healthy.scale.user.services.UserSessionFactory;
import com.galnovan.boxassistant.healthy.scale.user.view.AddNewUserActivity;
import com.galnovan.boxassistant.healthy.scale.user.view.UserListActivity;
import com.galnovan.boxassistant.mainmenu.Account;
import com.galnovan.boxassistant.mainmenu.my.MyFamillyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The weighing member is chosen from the family (or the family page opens first); local users are added, picked and deleted. */
public class ScaleUsersTest extends HealthyTestBase {

    @Test
    public void chooseTheWeighingMemberAndManageLocalUsers() throws Exception {
        Activity scale = Robolectric.buildActivity(ScaleMainFragActivity.class).setup().get();
        scale.findViewById(R.id.home_user_photo).performClick();
        // With no member yet, a toast is shown and the family page is started instead of the
        // chooser.
        assertEquals("请先添加角色", ShadowToast.getTextOfLatestToast());
        assertEquals(MyFamillyActivity.class.getName(), shadowOf(scale).getNextStartedActivity().getComponent().getClassName());

        Account bob = new Account();
        bob.role = 2;
        bob.roleName = "bob";
        alice.famillyList.add(bob);
        scale.findViewById(R.id.home_user_photo).performClick();
        Intent choose = shadowOf(scale).getNextStartedActivity();
        Activity roles = Robolectric.buildActivity(AddNewUserActivity.class, choose).setup().get();
        ListView list = (ListView) roles.findViewById(R.id.add_user_role_list);
        // Two rows once one member has been added; row 1 belongs to the member, whose role 2
        // becomes BTCommunicateManager's account.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        assertEquals(2, BTCommunicateManager.getInstance().getAccount().role);
        assertTrue(roles.isFinishing());

        ActivityController<UserListActivity> users = Robolectric.buildActivity(UserListActivity.class).setup();
        users.get().findViewById(R.id.user_list_add_btn).performClick();
        // The add button only records a start request, so its intent is replayed into a real
        // AddNewUserActivity.
        Activity add = Robolectric.buildActivity(AddNewUserActivity.class, shadowOf(users.get()).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.add_user_name)).setText("Carol");
        ((EditText) add.findViewById(R.id.add_user_height)).setText("30");
        ((EditText) add.findViewById(R.id.add_user_birthday)).setText("1992-02-03");
        add.findViewById(R.id.add_user_save).performClick();
        // Height 30 is refused with this toast, and the form stays open for the retry below.
        assertEquals("请输入正确的身高(厘米)", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.add_user_height)).setText("165");
        ((RadioButton) add.findViewById(R.id.add_user_girl)).setChecked(true);
        add.findViewById(R.id.add_user_save).performClick();
        assertTrue(add.isFinishing());
        // Pausing and resuming lets the list screen re-read its users, so the new one appears.
        users.pause().resume();
        ListView userList = (ListView) users.get().findViewById(R.id.user_selected_list);
        assertEquals(1, userList.getCount());
        userList.performItemClick(null, 0, 0);
        UserInfo carol = UserSessionFactory.getInstance().getCurrentUser();
        assertEquals("Carol", carol.getUserNickName());
        assertEquals(165, carol.getUserHeight());
        // Gender 1 follows from checking the girl button before saving.
        assertEquals(1, carol.getUserGender());
        DataBaseManager.getInstance(add).deleteAnUserAndResult(carol, true);
        users.pause().resume();
        // The same ListView reference reports zero rows after the next resume, so the reload
        // updates the existing view.
        assertEquals(0, userList.getCount());
    }
}
