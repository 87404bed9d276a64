/*
 * Checks that the fees a driver saves are what price a customer's order. The fee screen first
 * shows the seeded fees, and its edit dialog rejects an empty start price and stays open. The
 * saved values replace the shown ones once the backend answers. The customer then places an order
 * through the UI, the stored price is checked, and the order is cancelled so that the waiting
 * screen ends before the test does.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.brivavan.nvdaijia.find.WaitReceiptHelpDriveActivity;
import com.brivavan.nvdaijia.mine.skill.HelpDriveFeeActivity;
import com.brivavan.nvdaijia.mine.skill.HelpDriveMainActivity;
import com.brivavan.nvdaijia.mine.skill.SkillCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.Store;

/** an approved driver sets the fees, Mine › 技能 › 代驾技能 › 代驾费用设置; orders are priced with them. */
@RunWith(RobolectricTestRunner.class)
public class HelpDriveFeeTest extends HelpDriveTestBase {

    @Test
    public void theDriverSetsTheFeesThatPriceTheOrders() throws Exception {
        Store.User driver = driver("driver01", "小芳", "女", 39, 5, 5, 100);
        SkillCenterActivity skill = skillCenter(tabsAs(driver));
        tap(skill, R.id.rl_help_drive_request);
        HelpDriveMainActivity main = follow(skill, HelpDriveMainActivity.class);
        tap(main, R.id.rl_drive_fee);
        HelpDriveFeeActivity fee = follow(main, HelpDriveFeeActivity.class);
        // Waits for the fee request's answer; the screen shows the seeded start price of 39 only
        // after loading.
        idleUntil(() -> text(fee, R.id.tv_start_price).equals("39元"), 5000);
        assertEquals("起步价(5公里以内)", text(fee, R.id.tv_start));

        tap(fee, R.id.rl_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("5", text(dialog.getWindow().getDecorView(), R.id.et_addPrice));
        ((EditText) dialog.findViewById(R.id.et_startPrice)).setText("");
        // An empty start price must be refused with a toast, while the dialog stays open for
        // correction.
        assertEquals("请输入有效的数字", toastAfter(() -> dialog.findViewById(R.id.btn_dialog_ok).performClick()));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_startPrice)).setText("49");
        ((EditText) dialog.findViewById(R.id.et_freeKilometre)).setText("2");
        ((EditText) dialog.findViewById(R.id.et_addPrice)).setText("10");
        ((EditText) dialog.findViewById(R.id.et_mostPrice)).setText("120");
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(() -> text(fee, R.id.tv_start_price).equals("49元"), 5000);
        assertEquals("起步价(2公里以内)", text(fee, R.id.tv_start));
        assertEquals("10元", text(fee, R.id.tv_add_price));
        assertEquals("120元", text(fee, R.id.tv_most_price));

        // the customer's quote for 天安门 › 北京西站 (6.7 km): 49 + 5 started kilometres × 10
        WaitReceiptHelpDriveActivity wait = placeOrder();
        // Only one order exists here, the one just placed; the 5 started kilometres are 6.7 − 2
        // free = 4.7 rounded up, and a delta of 0 demands the exact double.
        assertEquals(99, backend.store().orders.get(0).price, 0);
        tap(wait, R.id.ib_back);   // cancelled, which also ends the waiting screen's polling
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(wait::isFinishing, 5000);
    }
}
