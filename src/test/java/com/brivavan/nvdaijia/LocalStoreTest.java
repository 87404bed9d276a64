/*
 * Checks the row the app's content provider keeps for the logged-in user. Login writes the user
 * code there, and the background service uses that code to poll the backend. After a logout and a
 * second login, one row remains and it holds the second user's code.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.service.ServiceMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** the local provider's row, written at login and read back by ServiceMain. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest extends AppTestBase {

    /**
     * Counts every row in the provider's table through the content resolver, closing the cursor
     * before returning.
     */
    private static int rowCount(Context context) {
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void theLoginRowLetsTheServiceConnectAsThatUser() throws Exception {
        String userCode = backend.addUser("driver01", "secret1", "小王").userCode;
        logIn("driver01", "secret1");
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(userCode, MyCommon.get_db_col_value(app, MyCommon.db_tag, new String[]{"UserCode"}, "UserCode"));

        // The service is built with no intent, so the user it polls for comes from the stored row;
        // the check after destroy confirms a poll for that user happened.
        ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class).create();
        idleUntil(() -> backend.notifyPolled(userCode), 10000);
        service.destroy();
        assertTrue(backend.notifyPolled(userCode));
    }

    @Test
    public void aLaterLoginRewritesTheOneRow() throws Exception {
        backend.addUser("driver01", "secret1", "小王");
        String second = backend.addUser("driver02", "secret2", "小李").userCode;
        logIn("driver01", "secret1");
        Context app = RuntimeEnvironment.getApplication();
        // what a logout does
        MyCommon.clear_sp(app, "FrontUser");
        MyCommon.set_db_col_empty(app, MyCommon.db_tag);

        logIn("driver02", "secret2");
        // Only one row remains, holding the second user's code rather than the first.
        assertEquals(1, rowCount(app));
        assertEquals(second, MyCommon.get_db_col_value(app, MyCommon.db_tag, new String[]{"UserCode"}, "UserCode"));
    }
}
