/*
 * Drives the helper application screens under Robolectric and checks the customer's helpInsure
 * record in the backend store after each submit. One test fills the open form and both ID picture
 * tiles, then submits. It then approves the record through the store and checks that the view
 * screen and the helper picker both show it. A second test taps submit after each field to see
 * which requirement the form reports next. The third seeds a rejected record and sends it again
 * through the edit screen.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.brivavan.nvdaijia.find.SelectUserForHelpInsureActivity;
import com.brivavan.nvdaijia.mine.skill.EditHelpInsureActivity;
import com.brivavan.nvdaijia.mine.skill.OpenHelpInsureActivity;
import com.brivavan.nvdaijia.mine.skill.ViewHelpInsureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * applying to help with insurance (OpenHelpInsureActivity), the application seen
 * (ViewHelpInsureActivity) and corrected after a rejection (EditHelpInsureActivity); nothing in the
 * app opens them and they read no extras.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpInsureApplyTest extends HelpInsureTestBase {

    @Test
    public void appliesWithTwoPicturesAndIsListedOnceApproved() throws Exception {
        // tabs() logs the customer in before any screen is built; the open screen reads no extras,
        // so a plain build is enough.
        tabs();
        OpenHelpInsureActivity open = Robolectric.buildActivity(OpenHelpInsureActivity.class).setup().get();
        type(open, R.id.et_idcard, "110101199001011234");
        type(open, R.id.et_phone, "13800000000");
        type(open, R.id.et_address, "北京市东城区");
        pickPicture(open, R.id.ll_idcard_front, R.id.iv_idcard_front);
        pickPicture(open, R.id.ll_idcard_back, R.id.iv_idcard_back);
        // The toast is read right after the tap, and the form closes itself once the ID number,
        // phone, address and both ID pictures are set.
        assertEquals("申请成功", toastAfter(() -> tap(open, R.id.btn_apply)));
        assertTrue(open.isFinishing());
        // customer.helpInsure is the record the backend holds for this user; a new application
        // starts at auditStatus 0, and the stored back-picture path must resolve to an uploaded
        // file.
        JSONObject application = customer.helpInsure;
        assertEquals(0, application.getInt("auditStatus"));
        assertEquals("北京市东城区", application.getString("address"));
        assertNotNull(backend.store().file(application.getString("idCardImgBack")));

        // Status 1 with an empty message approves the application; the view screen loads the
        // record in the background, hence idleUntil with a five second limit before reading the
        // phone.
        backend.store().auditHelpInsure(customer.userCode, 1, "");
        ViewHelpInsureActivity view = Robolectric.buildActivity(ViewHelpInsureActivity.class).setup().get();
        idleUntil(() -> answered(view), 5000);
        assertEquals("13800000000", text(view, R.id.et_phone));
        // Once approved, the customer appears in the helper picker under their own name as its
        // first row.
        ListView helpers = Robolectric.buildActivity(SelectUserForHelpInsureActivity.class).setup().get().findViewById(R.id.lv_main);
        idleUntil(() -> rowCount(helpers) > 0, 5000);
        assertEquals("小李", text(row(helpers, 0), R.id.tv_title));
    }

    @Test
    public void theApplicationAsksForEachFieldBeforeItIsSent() throws Exception {
        tabs();
        OpenHelpInsureActivity open = Robolectric.buildActivity(OpenHelpInsureActivity.class).setup().get();
        // Each tap reports the first missing requirement in form order: ID number, then front
        // picture, then phone once both pictures are set.
        assertEquals("身份证不能为空", toastAfter(() -> tap(open, R.id.btn_apply)));
        type(open, R.id.et_idcard, "110101199001011234");
        assertEquals("上传身份证正面照片", toastAfter(() -> tap(open, R.id.btn_apply)));
        pickPicture(open, R.id.ll_idcard_front, R.id.iv_idcard_front);
        pickPicture(open, R.id.ll_idcard_back, R.id.iv_idcard_back);
        assertEquals("手机号不能为空", toastAfter(() -> tap(open, R.id.btn_apply)));
        // None of the refused submits wrote a record.
        assertNull(customer.helpInsure);
    }

    @Test
    public void aRejectedApplicationIsCorrectedAndGoesBackToAudit() throws Exception {
        // The record is seeded without auditStatus; auditHelpInsure then sets rejection status 2
        // and its message, which the edit screen shows after its rejection prefix.
        customer.helpInsure = new JSONObject().put("idCard", "110101199001011234").put("phone", "13800000000")
                .put("address", "北京市东城区").put("idCardImgFront", "upload/img/a.jpg").put("idCardImgBack", "upload/img/b.jpg");
        backend.store().auditHelpInsure(customer.userCode, 2, "身份证照片不清楚");
        tabs();
        EditHelpInsureActivity edit = Robolectric.buildActivity(EditHelpInsureActivity.class).setup().get();
        idleUntil(() -> answered(edit), 5000);
        assertEquals("未通过：身份证照片不清楚", text(edit, R.id.tv_status));
        assertEquals("北京市东城区", text(edit, R.id.et_address));

        type(edit, R.id.et_phone, "");   // the stored pictures count: the phone is the first thing missing
        assertEquals("手机号不能为空", toastAfter(() -> tap(edit, R.id.btn_apply)));
        type(edit, R.id.et_phone, "13900000000");
        // A valid resubmit makes a backend request, and the screen finishes only when it answers,
        // so the test waits for isFinishing rather than reading a toast.
        tap(edit, R.id.btn_apply);
        idleUntil(edit::isFinishing, 5000);
        // A corrected application goes back to auditStatus 0 and carries the new phone.
        assertEquals(0, customer.helpInsure.getInt("auditStatus"));
        assertEquals("13900000000", customer.helpInsure.getString("phone"));
    }
}
