/*
 * Checks the update path: the stub backend serves a newer version number and an APK file under the
 * app's image host, and after login the app must offer the update in a CustomDialog, ask for the
 * permission to install unknown apps, and then hand the downloaded file to the package installer.
 * The test answers the permission request itself through Robolectric, then reads the installer
 * intent's content back and compares it with the bytes the backend served.
 */
package com.brivavan.nvdaijia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.MyCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** a newer version on the backend is offered, downloaded and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {

    @Test
    public void offersANewerVersionAndInstallsTheDownloadedApk() throws Exception {
        // Only the bytes are compared at the end, so any content will do; it need not be a real
        // package.
        byte[] apk = "a newer build".getBytes(StandardCharsets.UTF_8);
        backend.store().files.put("upload/apk/nvdaijia-1.3.0.apk", apk);
        // The download URL is the app's own image host plus the path the file was stored under
        // above, so the app fetches exactly these bytes.
        backend.setAndroidVersion("1.3.0", MyCommon.getImgHost + "upload/apk/nvdaijia-1.3.0.apk");
        backend.addUser("driver01", "secret1", "小王");
        BaseTabActivity tabs = follow(logIn("driver01", "secret1"), BaseTabActivity.class);

        idleUntil(() -> SessionTest.shownCustomDialog() != null, 5000);
        CustomDialog dialog = SessionTest.shownCustomDialog();
        // The message must be the update offer, which tells this dialog apart from the
        // forced-logout one that also uses CustomDialog.
        assertEquals("发现新版本，是否更新？", ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
        dialog.findViewById(R.id.btn_dialog_ok).performClick();

        // the app may not install packages yet: it asks for that first
        idleUntil(() -> Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(
                shadowOf(tabs).peekNextStartedActivityForResult().intent.getAction()), 5000);
        // The request is taken off Robolectric's record and answered with RESULT_OK, as if the
        // user had granted the permission.
        ShadowActivity.IntentForResult ask = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.getAction());
        shadowOf(tabs).receiveResult(ask.intent, Activity.RESULT_OK, null);

        // Once the permission is granted, the app must start a view intent typed as an Android
        // package archive.
        Intent install = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's data URI is read through the content resolver and must hold exactly the
        // bytes the backend served.
        try (InputStream in = tabs.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }
}
