/*
 * Checks the driver's serve status on the Home tab. Tapping the status opens a dialog whose OK
 * sets 休息 (2) and whose cancel sets 空闲 (0). Each change must reach both the backend's user and the
 * FrontUser preferences of the session. A driver whom the backend holds as busy is refused with a
 * toast, and in a new session cannot open the dialog at all. An applicant approved while logged in
 * sees the status row only after logging in again.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.Store;

/** a driver switches between idle and rest on the Home tab; the status is kept in the session. */
@RunWith(RobolectricTestRunner.class)
public class HelpDriveServeStatusTest extends HelpDriveTestBase {

    @Test
    public void theDriverRestsAndIsIdleAgain() throws Exception {
        Store.User driver = driver("driver01", "小芳", "女", 39, 5, 5, 100);
        View home = tabsAs(driver).findViewById(R.id.fragement_one);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_serve_status).getVisibility());
        assertEquals("代驾状态：空闲", text(home, R.id.tv_serve_status));

        choose(home, R.id.btn_dialog_ok);   // 休息
        idleUntil(() -> text(home, R.id.tv_serve_status).equals("代驾状态：休息"), 5000);
        assertEquals(2, driver.helpDriveServeStatus);
        // The session keeps the status as a string in shared preferences.
        assertEquals("2", MyCommon.get_sp(home.getContext(), "FrontUser", "helpDriveServeStatus"));

        choose(home, R.id.btn_dialog_cancel);   // 空闲
        idleUntil(() -> text(home, R.id.tv_serve_status).equals("代驾状态：空闲"), 5000);
        assertEquals(0, driver.helpDriveServeStatus);
        assertEquals("0", MyCommon.get_sp(home.getContext(), "FrontUser", "helpDriveServeStatus"));
    }

    @Test
    public void aBusyDriverCannotRest() throws Exception {
        Store.User driver = driver("driver01", "小芳", "女", 39, 5, 5, 100);
        View home = tabsAs(driver).findViewById(R.id.fragement_one);
        // The backend marks the driver busy behind the session's back, while the session's
        // preferences still say 0.
        synchronized (backend.store()) {   // meanwhile an order is accepted
            order(driver, 12);
            driver.helpDriveServeStatus = 1;
        }
        assertEquals("服务中，不能修改状态", toastAfter(() -> choose(home, R.id.btn_dialog_ok)));
        assertEquals(1, driver.helpDriveServeStatus);
        // The refusal leaves the session's stored status unchanged.
        assertEquals("0", MyCommon.get_sp(home.getContext(), "FrontUser", "helpDriveServeStatus"));

        View again = tabsAs(driver).findViewById(R.id.fragement_one);   // the next session starts busy
        assertEquals("代驾状态：忙碌", text(again, R.id.tv_serve_status));
        // Clears earlier dialogs, so a null latest dialog proves that the tap opened none.
        ShadowDialog.reset();
        again.findViewById(R.id.ll_serve_status).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anApprovedApplicantSeesTheStatusFromTheNextLogin() throws Exception {
        customer.helpDrive = new JSONObject().put("auditStatus", 0);
        View home = tabs().findViewById(R.id.fragement_one);
        assertEquals(View.GONE, home.findViewById(R.id.ll_help_drive_status).getVisibility());
        // The approval is made in the backend only, and the row is checked again on a fresh login.
        backend.store().auditHelpDrive(customer.userCode, 1, "");
        View next = tabs().findViewById(R.id.fragement_one);
        assertEquals(View.VISIBLE, next.findViewById(R.id.ll_help_drive_status).getVisibility());
        assertEquals("代驾状态：空闲", text(next, R.id.tv_serve_status));
    }

    /** Taps the status and one of the dialog's answers. */
    private static void choose(View home, int answer) {
        home.findViewById(R.id.ll_serve_status).performClick();
        // In the status dialog, btn_dialog_ok chooses 休息 and btn_dialog_cancel chooses 空闲, as the
        // tests use it.
        ShadowDialog.getLatestDialog().findViewById(answer).performClick();
    }
}
