/*
 * Posts a stall moment as a user would. The path runs from the Find tab to the stall feed, through
 * its popup to the add screen, and through the photo picker. It then checks the stored moment and
 * the reloaded feed. A real JPEG is written to DCIM first, so the picker has a photo to list, and
 * its bytes are compared with the file the backend keeps. The second test starts the add screen
 * directly with from set to teaGirl. It checks the title variant, the empty-text check and the
 * denied-permission toast, and expects nothing to reach the store.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.brivavan.nvdaijia.find.MomentAddActivity;
import com.brivavan.nvdaijia.find.MomentAllActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;
import stubbackend.Store;

/** posting a stall with text and a picked photo; the feed reloads and shows it. */
@RunWith(RobolectricTestRunner.class)
public class MomentAddTest extends MomentTestBase {

    @Test
    public void postsAStallWithAPhotoAndTheFeedShowsIt() throws Exception {
        // Compressing an 8x8 bitmap as JPEG at quality 80 gives a small but genuine image file.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "melon.jpg");
        // Created first, because FileOutputStream fails when the folder does not exist.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        BaseTabActivity tabs = tabs();
        tap(tabs, R.id.three_layout);
        tap(tabs, R.id.rl_moment_all);
        MomentAllActivity feed = follow(tabs, MomentAllActivity.class);
        tap(feed, R.id.rb_more);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_add).performClick();
        MomentAddActivity add = follow(feed, MomentAddActivity.class);
        assertEquals("摆地摊", text(add.getWindow().getDecorView(), R.id.tv_title));

        // the + cell asks for the permissions, which the user grants; the picker opens
        ((BGASortableNinePhotoLayout) add.findViewById(R.id.snpl_moment_add_photos)).getChildAt(0).performClick();
        // Robolectric only records the permission request, so the test grants the permissions and
        // delivers the result itself. A new int array is all zeros, and zero is PERMISSION_GRANTED
        // for every entry.
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        Intent pick = shadowOf(add).getNextStartedActivity();
        // The picker is built from the intent the add screen started, since nothing launches it
        // automatically.
        Activity picker = Robolectric.buildActivity(BGAPhotoPickerActivity.class, pick).setup().get();
        GridView photos = first(picker.getWindow().getDecorView(), GridView.class);
        // Picks the first cell, the photo written above.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        // The first Button under the picker's decor view is pressed to confirm the choice.
        first(picker.getWindow().getDecorView(), Button.class).performClick();
        // Hands the picker's result back to the add screen, as the system would when the picker
        // finishes.
        shadowOf(add).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        type(add, R.id.et_moment_add_content, "新鲜西瓜");
        tap(add, R.id.btn_send);
        // The add screen finishes only after the post succeeds, so the test waits for that.
        idleUntil(add::isFinishing, 10000);
        // The store held no moments before this test, so index 0 is the new post.
        Store.Moment posted = backend.store().moments.get(0);
        assertEquals(me.userCode, posted.userCode);
        assertEquals("stall", posted.type);
        assertEquals("新鲜西瓜", posted.title);
        // The district comes from the poster's place, not from anything typed.
        assertEquals("西湖区", posted.area.district);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), backend.store().file(posted.imgs.get(0)));
        // The feed reloads after the add screen closes and lists the new post.
        idleUntil(() -> count(feed) == 1, 5000);
        assertEquals("新鲜西瓜", titles(feed).get(0));
    }

    @Test
    public void refusesAnEmptyPostAndReportsADeniedPermission() throws Exception {
        tabs();
        MomentAddActivity add = Robolectric.buildActivity(MomentAddActivity.class,
                new Intent().putExtra("from", "teaGirl")).setup().get();
        assertEquals("摆地摊(茶仙子)", text(add.getWindow().getDecorView(), R.id.tv_title));
        // Text made only of spaces counts as empty.
        type(add, R.id.et_moment_add_content, "   ");
        assertEquals("输入文字或选择图片", toastAfter(() -> tap(add, R.id.btn_send)));

        ((BGASortableNinePhotoLayout) add.findViewById(R.id.snpl_moment_add_photos)).getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        // Every entry is -1, PERMISSION_DENIED, so the screen toasts instead of opening the
        // picker.
        assertEquals("您拒绝了「图片选择」所需要的相关权限!", toastAfter(() -> add.onRequestPermissionsResult(asked.requestCode,
                asked.requestedPermissions, new int[]{-1, -1})));
        assertTrue(backend.store().moments.isEmpty());
    }

    /**
     * Depth-first search in which a view is checked before its children. It returns the first
     * match, or null when the tree has none.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
