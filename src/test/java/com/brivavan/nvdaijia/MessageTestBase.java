package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.home.ChatActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubbackend.Store;

/** What the message tests share: the other side's requests, screens that are closed after each test. */
public abstract class MessageTestBase extends AppTestBase {

    protected final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        Collections.reverse(screens);
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();   // the chat screens stop their socket threads here
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        screens.clear();
    }

    /** Like follow, keeping the screen so that it is closed after the test. */
    protected <T extends Activity> T open(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        return open(next, expected);
    }

    protected <T extends Activity> T open(Intent intent, Class<T> expected) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(expected, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** A signed POST as another client would send it; returns the reply's data. */
    protected JSONObject post(String path, Object... kv) throws Exception {
        String timeStr = MyCommon.getTimestr();
        JSONObject body = new JSONObject().put("timeStr", timeStr).put("sign", MyCommon.getSign(timeStr));
        for (int i = 0; i < kv.length; i += 2) {
            body.put((String) kv[i], kv[i + 1]);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(MyCommon.getHttpUrl(path)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject reply = new JSONObject(new String(get(c), StandardCharsets.UTF_8));
        assertEquals(reply.optString("message"), 0, reply.getInt("error"));
        return reply.getJSONObject("data");
    }

    /** from sends to a text message. */
    protected void send(Store.User from, Store.User to, String text) throws Exception {
        post("Message/Add", "userCodeSend", from.userCode, "userCodeReceive", to.userCode,
                "message", text, "messageType", "text");
    }

    /** The bytes the backend serves at imgHost + path. */
    protected static byte[] served(String path) throws Exception {
        return get((HttpURLConnection) new URL(MyCommon.getImgHost + path).openConnection());
    }

    private static byte[] get(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Logs in as id (password "secret1") and waits for the Home tab to list at least rows conversations. */
    protected BaseTabActivity home(String id, int rows) throws Exception {
        BaseTabActivity tabs = follow(logIn(id, "secret1"), BaseTabActivity.class);
        ListView list = homeList(tabs);
        idleUntil(() -> list.getAdapter().getCount() >= rows, 5000);
        assertEquals(rows, list.getAdapter().getCount());
        return tabs;
    }

    protected static ListView homeList(BaseTabActivity tabs) {
        return tabs.findViewById(R.id.fragement_one).findViewById(R.id.lv_main);
    }

    /** The row the list shows for an item of its adapter (headers not counted). */
    protected static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
    }

    /** From the launcher: id logs in and opens the first conversation on Home, showing rows messages. */
    protected ChatActivity chat(String id, int rows) throws Exception {
        BaseTabActivity tabs = home(id, 1);
        row(homeList(tabs), 0).performClick();
        ChatActivity chat = open(tabs, ChatActivity.class);
        idleUntil(() -> chatRows(chat).getCount() == rows, 5000);
        assertEquals(rows, chatRows(chat).getCount());
        return chat;
    }

    protected static ListView chatList(Activity chat) {
        return ((PullToRefreshListView) chat.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** The chat's own adapter, one-to-one or group (the list wraps it with the pull-to-refresh header and footer). */
    protected static Adapter chatRows(Activity chat) {
        return ((HeaderViewListAdapter) chatList(chat).getAdapter()).getWrappedAdapter();
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> chatRow(Activity chat, int position) {
        return (Map<String, Object>) chatRows(chat).getItem(position);
    }

    protected static View chatView(Activity chat, int position) {
        return row(chatList(chat), position);
    }

    /** Opens a chat's "more" panel, unless it is open, and picks one of its functions. */
    protected static void function(Activity chat, int index) {
        View panel = chat.findViewById(R.id.toolbox_layout_face);
        if (panel.getVisibility() != View.VISIBLE) {
            tap(chat, R.id.btn_more);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        GridView functions = find(panel, GridView.class, null);
        functions.performItemClick(functions.getChildAt(index), index, index);
    }

    /** The first view of the type under root (showing text, when text is given). */
    protected static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
