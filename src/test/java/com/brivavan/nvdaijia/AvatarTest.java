/*
 * Drives an avatar change from start to finish against the stub backend: sign in, open the profile
 * card from the Mine tab, choose the camera in the picker dialog, answer the camera and crop
 * requests with made-up bitmaps, then check the upload, the stored preference and both image
 * views. The camera answer is a blue JPEG written to the URI the app asked for, while the crop
 * answer is an inline red 250x250 bitmap, so a red centre pixel tells the cropped upload apart
 * from the raw shot. Native graphics mode gives the bitmaps real pixels that compress and read
 * back.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.data.DataMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;

import stubbackend.Store;

/** a camera shot, cropped, becomes the avatar on the backend, the profile card and the Mine tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest extends MineTestBase {

    /**
     * Glide keeps one instance for the whole process, so tearing it down after each test stops its
     * loaded bitmaps and threads from carrying into the next test.
     */
    @After
    public void tearDownGlide() {
        Glide.tearDown();
    }

    /**
     * Looks only at the centre pixel of a bitmap drawable: red above 200 with green and blue below
     * 60 counts as red, which leaves room for colour shifts from re-encoding or scaling. A
     * placeholder or any other non-bitmap drawable gives false, so idleUntil keeps waiting while
     * Glide is still loading.
     */
    private static boolean showsRed(ImageView view) {
        Drawable d = view.getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60;
    }

    @Test
    public void cameraShotIsCroppedUploadedAndShown() throws Exception {
        Store.User me = backend.addUser("driver01", "secret1", "小王");
        BaseTabActivity tabs = openMine("driver01", "secret1");
        DataMainActivity card = openRow(tabs, R.id.rl_head, DataMainActivity.class);
        ShadowActivity system = shadowOf(card);

        tap(card, R.id.rl_headimg);
        // The picker is taken as the most recent AlertDialog, so no other dialog may appear
        // between the tap and this lookup.
        AlertDialog from = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(from).clickOnItem(1);   // 拍照

        // the camera writes its shot where the app asked, then answers OK
        ShadowActivity.IntentForResult camera = system.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result below carries no data intent (null), so the app can find the shot only
        // at this EXTRA_OUTPUT URI.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(960, 720, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        try (OutputStream out = card.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering the result for the matching request is what makes the app start the crop
        // request read next.
        system.receiveResult(camera.intent, Activity.RESULT_OK, null);

        // the cropper gets the shot and hands back its 250x250 square inline
        ShadowActivity.IntentForResult crop = system.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // 250 matches the inline bitmap handed back below.
        assertEquals(250, crop.intent.getIntExtra("outputX", 0));
        Bitmap cropped = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        // toastAfter waits up to five seconds for the toast that follows the upload's answer.
        String saved = toastAfter(() -> system.receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", cropped)));
        assertEquals("保存成功！", saved);

        // The backend's user record, the file it stores and the FrontUser preference must all name
        // the same new image path.
        assertNotNull(me.headImg);
        assertNotNull(backend.store().file(me.headImg));
        assertEquals(me.headImg, MyCommon.get_sp(card, "FrontUser", "headImg"));
        ImageView onCard = card.findViewById(R.id.iv_headimg);
        ImageView onTab = mine(tabs).findViewById(R.id.iv_headimg);
        // Ten seconds, longer than the other waits, because both views load the new image
        // asynchronously through Glide.
        idleUntil(() -> showsRed(onCard) && showsRed(onTab), 10000);
        assertTrue("the card shows the new avatar", showsRed(onCard));
        assertTrue("the Mine tab shows the new avatar", showsRed(onTab));
    }
}
