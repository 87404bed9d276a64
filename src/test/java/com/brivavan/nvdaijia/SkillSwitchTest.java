/*
 * Checks the skill center screen against the stub backend: tapping switches must change the
 * backend user's flags, and reopening the screen must show them again. A second test sets the
 * user's help-drive application to each audit status and checks the row's label, the visibility of
 * the help-drive center row and which screen a tap starts. Every reopening goes through openRow
 * from the Mine tab, so each check reads state the new screen loaded from the backend, not the
 * earlier screen's views. The backend keeps a switch as 1 when on and 2 when off.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Switch;

import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveCenterActivity;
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

/** the skill switches are kept by the backend and shown again when the screen is reopened. */
@RunWith(RobolectricTestRunner.class)
public class SkillSwitchTest extends MineTestBase {

    @Test
    public void switchesAreKeptAndShownOnReturn() throws Exception {
        Store.User me = backend.addUser("driver01", "secret1", "小王");
        BaseTabActivity tabs = openMine("driver01", "secret1");
        SkillCenterActivity skills = openRow(tabs, R.id.rl_skill, SkillCenterActivity.class);
        tap(skills, R.id.s_tea_girl);
        tap(skills, R.id.s_wine_guid);
        // Each tap sends its own request; waiting on both flags keeps the back tap from closing
        // the screen before the second answer arrives.
        idleUntil(() -> me.isTeaGirl == 1 && me.isWineGuid == 1, 5000);
        tap(skills, R.id.ib_back);
        assertTrue(skills.isFinishing());

        SkillCenterActivity again = openRow(tabs, R.id.rl_skill, SkillCenterActivity.class);
        Switch teaGirl = again.findViewById(R.id.s_tea_girl);
        // The new screen loads its state asynchronously, so the first switch is awaited before the
        // others are read directly; s_help_bad was never tapped and must stay off.
        idleUntil(teaGirl::isChecked, 5000);
        assertTrue(((Switch) again.findViewById(R.id.s_wine_guid)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.s_help_bad)).isChecked());

        tap(again, R.id.s_tea_girl);
        // Turning a switch off stores 2, not 0.
        idleUntil(() -> me.isTeaGirl == 2, 5000);
        assertEquals(2, me.isTeaGirl);
        // A third screen shows that the off state also survives reopening while the other switch
        // stays on.
        SkillCenterActivity third = openRow(tabs, R.id.rl_skill, SkillCenterActivity.class);
        idleUntil(((Switch) third.findViewById(R.id.s_wine_guid))::isChecked, 5000);
        assertFalse(((Switch) third.findViewById(R.id.s_tea_girl)).isChecked());
    }

    @Test
    public void helpDriveRowRoutesByTheApplicationsAuditStatus() throws Exception {
        Store.User me = backend.addUser("driver01", "secret1", "小王");
        BaseTabActivity tabs = openMine("driver01", "secret1");
        // Each row holds the backend auditStatus (null for no application), the row label
        // expected, and the screen a tap must start; for example 2 must read 未通过 and lead to
        // EditHelpDriveActivity.
        Object[][] cases = {
                {null, "申请代驾", OpenHelpDriveActivity.class},
                {0, "审核中", ViewHelpDriveActivity.class},
                {2, "未通过", EditHelpDriveActivity.class},
                {1, "已开启", HelpDriveMainActivity.class},
        };
        SkillCenterActivity skills = null;
        for (Object[] c : cases) {
            // The record is changed while holding the store's lock, since the backend answers the
            // app's requests while the test runs.
            synchronized (backend.store()) {
                me.helpDrive = c[0] == null ? null : new JSONObject().put("auditStatus", c[0]);
            }
            skills = openRow(tabs, R.id.rl_skill, SkillCenterActivity.class);
            SkillCenterActivity s = skills;
            // clickEnable is taken as the sign that the screen has its data before the label is
            // read.
            idleUntil(() -> s.clickEnable, 5000);
            assertEquals(c[1], text(s.getWindow().getDecorView(), R.id.tv_help_drive_request));
            // The help-drive center row must be visible only for status 1; c[0] is tested for null
            // before it is unboxed.
            assertEquals(c[0] != null && (int) c[0] == 1, s.findViewById(R.id.ll_help_drive).getVisibility() == View.VISIBLE);
            tap(s, R.id.rl_help_drive_request);
            // Robolectric records started intents instead of launching them, so this reads which
            // screen the row chose while the test stays on this one.
            assertEquals(((Class<?>) c[2]).getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
        // After the loop, skills is the screen opened with status 1, the only case where this row
        // shows.
        tap(skills, R.id.rl_help_drive);
        assertEquals(HelpDriveCenterActivity.class.getName(),
                shadowOf(skills).getNextStartedActivity().getComponent().getClassName());
    }
}
