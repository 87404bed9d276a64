package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivavan.nvdaijia.home.GroupChatActivity;
import com.brivavan.nvdaijia.home.GroupChatSetupActivity;

import java.util.Arrays;

import stubbackend.Store;

/** What the group tests share: 小波's group 车友群 with 安安 and 卡尔, who are all contacts of each other. */
public abstract class GroupTestBase extends MessageTestBase {

    protected Store.User ann, bob, carl;
    protected Store.Group group;
    protected BaseTabActivity tabs;

    /** The three users and the group, with 小波's messages in it. */
    protected void seed(String... messages) throws Exception {
        ann = backend.addUser("ann01", "secret1", "安安");
        bob = backend.addUser("bob01", "secret1", "小波");
        carl = backend.addUser("carl01", "secret1", "卡尔");
        backend.store().befriend(ann.userCode, bob.userCode);
        backend.store().befriend(ann.userCode, carl.userCode);
        backend.store().befriend(bob.userCode, carl.userCode);
        group = backend.store().addGroup(bob.userCode, Arrays.asList(ann.userCode, carl.userCode), "车友群");
        for (String message : messages) {
            sendToGroup(bob, message);
        }
    }

    /** from's client posts a text to the group. */
    protected void sendToGroup(Store.User from, String text) throws Exception {
        post("MessageGroup/Add", "userCode", from.userCode, "groupCode", group.groupCode, "message", text, "messageType", "text");
    }

    /** From the launcher: id logs in and opens the group, the only row on Home, showing rows messages. */
    protected GroupChatActivity groupChat(String id, int rows) throws Exception {
        tabs = home(id, 1);
        row(homeList(tabs), 0).performClick();
        GroupChatActivity chat = open(tabs, GroupChatActivity.class);
        idleUntil(() -> chatRows(chat).getCount() == rows && !text(chat, R.id.tv_title).isEmpty(), 5000);
        assertEquals(rows, chatRows(chat).getCount());
        return chat;
    }

    /** The group chat's settings (its ib_set), once Group/Info has answered. */
    protected GroupChatSetupActivity settings(GroupChatActivity chat) throws Exception {
        tap(chat, R.id.ib_set);
        GroupChatSetupActivity setup = open(chat, GroupChatSetupActivity.class);
        idleUntil(() -> members(setup) != null, 5000);
        return setup;
    }

    /** The member grid (MYFlowLayoutQunZiLiao): a tile per member, then the add tile. */
    protected static ViewGroup members(GroupChatSetupActivity setup) {
        return (ViewGroup) ((ViewGroup) setup.findViewById(R.id.ll_users)).getChildAt(0);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
