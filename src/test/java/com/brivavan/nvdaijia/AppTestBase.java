package com.brivavan.nvdaijia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.registerLogin.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubbackend.StubBackend;

/** Starts the backend replacement on free ports and points the app's MyCommon fields at it. */
public abstract class AppTestBase {

    protected StubBackend backend;

    @Before
    public void startBackend() {
        backend = StubBackend.start(0, 0, 0);
        MyCommon.getHttpHost = "http://127.0.0.1:" + backend.httpPort() + "/";
        MyCommon.getImgHost = MyCommon.getHttpHost;
        MyCommon.getServerPort = backend.notifyPort();
        MyCommon.getChatPort = backend.chatPort();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Sounds play as on a device (Robolectric's MediaPlayer plays only sources it is told of). */
    @Before
    public void soundsPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Ends the ring loops that a notice started, as tapping its notification does ("1-0" in the
     * flag file under files/nvdaijia), so that none outlives its test. Written twice, a little
     * apart, in case a loop was between its reading and its writing of the file.
     */
    @After
    public void stopRinging() throws Exception {
        File[] flags = new File(RuntimeEnvironment.getApplication().getFilesDir(), "nvdaijia").listFiles();
        for (int i = 0; flags != null && i < 2; i++) {
            for (File flag : flags) {
                Files.write(flag.toPath(), "1-0".getBytes(StandardCharsets.UTF_8));
            }
            Thread.sleep(100);
        }
    }

    /** Lets Volley's answers arrive: idles the main looper until done or the timeout. */
    protected static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toastAfter(Runnable action) throws InterruptedException {
        ShadowToast.reset();
        action.run();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in from the launcher as a user would; returns the login screen once the session is stored. */
    protected static LoginActivity logIn(String id, String pwd) throws InterruptedException {
        xj_SplashActivity splash = Robolectric.buildActivity(xj_SplashActivity.class).setup().get();
        LoginActivity login = follow(splash, LoginActivity.class);
        type(login, R.id.et_id, id);
        type(login, R.id.et_pwd, pwd);
        tap(login, R.id.btn_dl);
        idleUntil(() -> !MyCommon.get_sp(login, "FrontUser", "userCode").equals(""), 5000);
        return login;
    }

    /** Starts the activity the given one started, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Waits (letting answers arrive) until the given activity has started the expected one, then starts it as follow does. */
    protected static <T extends Activity> T followWhenStarted(Activity from, Class<T> expected) throws InterruptedException {
        idleUntil(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName());
        }, 5000);
        return follow(from, expected);
    }
}
