/*
 * Walks the app screen by screen. Each activity is built with the intent that started it, given
 * time to settle and captured to a PNG, then replaced by whatever activity it started next. The
 * walk ends when a screen starts nothing with an explicit component.
 */
package com.brivavan.nvdaijia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app at its launcher against a backend already running on this machine (MyCommon's
 * defaults), follows the screens it opens and saves each as target/screens/N-Name.png. Not part of
 * the test run: `mvn -B test -Dtest=AppRunner` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(xj_SplashActivity.class).setup().visible().get();
        for (int n = 1; activity != null; n++) {
            // 300 idles, each followed by a 10 ms sleep, give every screen at least about 3 s of
            // real time for network replies to land.
            for (int i = 0; i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            save(activity, n);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component, such as implicit ones, cannot be built as activities
            // and are skipped.
            while (next != null && next.getComponent() == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            // Passing next along keeps the extras the previous screen put on it.
            activity = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().visible().get();
        }
    }

    private static void save(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has width 0 and cannot be drawn; that screen gets no
        // file but still uses up its number.
        if (root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are named by step and class, e.g. 2-LoginActivity.png for the second screen.
        File file = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + n + ": " + activity.getClass().getName() + " -> " + file);
    }
}
