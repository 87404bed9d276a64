/*
 * Tests applying to be a driver from Mine › 技能. The application is sent only with an ID number, a
 * phone and four pictures, which are checked in a fixed order. The stored audit status then
 * decides what 技能 shows and opens: 0 shows 审核中 and a view screen, 1 shows 已开启 and the driver main
 * screen, and 2 shows 未通过 and an edit screen that sends the application back to audit. Results are
 * read from the customer's helpDrive JSON and the store's files.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brivavan.nvdaijia.mine.skill.EditHelpDriveActivity;
import com.brivavan.nvdaijia.mine.skill.HelpDriveMainActivity;
import com.brivavan.nvdaijia.mine.skill.OpenHelpDriveActivity;
import com.brivavan.nvdaijia.mine.skill.SkillCenterActivity;
import com.brivavan.nvdaijia.mine.skill.ViewHelpDriveActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubbackend.Store;

/** applying to drive from Mine › 技能 with four pictures; the audit decides what 技能 opens next. */
@RunWith(RobolectricTestRunner.class)
public class HelpDriveApplyTest extends HelpDriveTestBase {

    /**
     * Each pair is the tile to tap and the image view that shows the picked picture, in the order
     * the form asks for them: ID front and back, then licence front and back.
     */
    private static final int[][] TILES = {{R.id.ll_idcard_front, R.id.iv_idcard_front}, {R.id.ll_idcard_back, R.id.iv_idcard_back},
            {R.id.ll_driverimg_front, R.id.iv_driverimg_front}, {R.id.ll_driverimg_back, R.id.iv_driverimg_back}};

    @Test
    public void appliesWithFourPicturesAndIsApprovedByTheAudit() throws Exception {
        BaseTabActivity tabs = tabs();
        SkillCenterActivity skill = skillCenter(tabs);
        tap(skill, R.id.rl_help_drive_request);
        OpenHelpDriveActivity open = follow(skill, OpenHelpDriveActivity.class);
        // The address field is filled but not checked later; only the ID number and phone are
        // asserted.
        type(open, R.id.et_idcard, "110101199001011234");
        type(open, R.id.et_phone, "13800000000");
        type(open, R.id.et_address, "北京市东城区");
        for (int[] tile : TILES) {
            pickPicture(open, tile[0], tile[1]);
        }
        // The toast comes once the form is sent, and the screen closes itself.
        assertEquals("申请成功", toastAfter(() -> tap(open, R.id.btn_apply)));
        assertTrue(open.isFinishing());
        JSONObject application = customer.helpDrive;
        // A new application is stored with auditStatus 0, which 技能 shows as 审核中.
        assertEquals(0, application.getInt("auditStatus"));
        assertEquals("110101199001011234", application.getString("idCard"));
        assertEquals("13800000000", application.getString("phone"));
        // The four pictures are uploaded as separate files, and each stored field names one of
        // them.
        assertEquals(4, backend.store().files.size());
        for (String picture : new String[]{"idCardImgFront", "idCardImgBack", "driverImgFront", "driverImgBack"}) {
            assertNotNull(backend.store().file(application.getString(picture)));
        }
        assertEquals("审核中", text(skillCenter(tabs), R.id.tv_help_drive_request));

        // Approving in the store (status 1) takes effect once 技能 is reopened.
        backend.store().auditHelpDrive(customer.userCode, 1, "");
        skill = skillCenter(tabs);
        assertEquals("已开启", text(skill, R.id.tv_help_drive_request));
        // ll_help_drive becomes visible only once the application is approved.
        assertEquals(View.VISIBLE, skill.findViewById(R.id.ll_help_drive).getVisibility());
        tap(skill, R.id.rl_help_drive_request);
        // Once approved, the same row opens the driver main screen, not the application.
        follow(skill, HelpDriveMainActivity.class);
    }

    @Test
    public void theApplicationAsksForEachPictureBeforeItIsSent() throws Exception {
        SkillCenterActivity skill = skillCenter(tabs());
        tap(skill, R.id.rl_help_drive_request);
        OpenHelpDriveActivity open = follow(skill, OpenHelpDriveActivity.class);
        // Worked order: with nothing filled in, the ID number is asked for first. Once it is
        // typed, the front ID picture is asked for, and after that picture, the back one.
        assertEquals("身份证不能为空", toastAfter(() -> tap(open, R.id.btn_apply)));
        type(open, R.id.et_idcard, "110101199001011234");
        assertEquals("上传身份证正面照片", toastAfter(() -> tap(open, R.id.btn_apply)));
        pickPicture(open, R.id.ll_idcard_front, R.id.iv_idcard_front);
        assertEquals("上传身份证反面照片", toastAfter(() -> tap(open, R.id.btn_apply)));
        // No application reaches the store while the checks are failing.
        assertEquals(null, customer.helpDrive);
    }

    @Test
    public void aRejectedApplicationIsCorrectedAndGoesBackToAudit() throws Exception {
        // The stored application has no auditStatus until the store audit below sets it to 2 with
        // a reason.
        customer.helpDrive = new JSONObject().put("idCard", "110101199001011234").put("phone", "13800000000")
                .put("address", "北京市东城区").put("idCardImgFront", "upload/img/a.jpg").put("idCardImgBack", "upload/img/b.jpg")
                .put("driverImgFront", "upload/img/c.jpg").put("driverImgBack", "upload/img/d.jpg");
        backend.store().auditHelpDrive(customer.userCode, 2, "驾驶证照片不清楚");
        BaseTabActivity tabs = tabs();
        SkillCenterActivity skill = skillCenter(tabs);
        // A rejected application shows 未通过, and its row opens the edit screen.
        assertEquals("未通过", text(skill, R.id.tv_help_drive_request));
        tap(skill, R.id.rl_help_drive_request);
        EditHelpDriveActivity edit = follow(skill, EditHelpDriveActivity.class);
        // Waits until the edit screen has loaded the stored application.
        idleUntil(() -> answered(edit), 5000);
        // The rejection reason follows 未通过： in the status line.
        assertEquals("未通过：驾驶证照片不清楚", text(edit, R.id.tv_status));
        assertEquals("北京市东城区", text(edit, R.id.et_address));

        type(edit, R.id.et_phone, "");   // the stored pictures count: the phone is the first thing missing
        assertEquals("手机号不能为空", toastAfter(() -> tap(edit, R.id.btn_apply)));
        type(edit, R.id.et_phone, "13900000000");
        tap(edit, R.id.btn_apply);
        // A corrected application is sent and closes the edit screen.
        idleUntil(edit::isFinishing, 5000);
        // Resending returns the status to 0 and stores the new phone.
        assertEquals(0, customer.helpDrive.getInt("auditStatus"));
        assertEquals("13900000000", customer.helpDrive.getString("phone"));

        skill = skillCenter(tabs);
        assertEquals("审核中", text(skill, R.id.tv_help_drive_request));
        tap(skill, R.id.rl_help_drive_request);
        // While pending again, the row opens the read-only view, which shows the corrected phone.
        ViewHelpDriveActivity view = follow(skill, ViewHelpDriveActivity.class);
        idleUntil(() -> answered(view), 5000);
        assertEquals("13900000000", text(view, R.id.et_phone));
    }
}
