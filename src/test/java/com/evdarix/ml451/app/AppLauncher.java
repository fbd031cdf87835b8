package com.evdarix.ml451.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import kioskserver.KioskServer;

/**
 * The start command (README): runs the class Android launches, AppActivity, in Robolectric as its
 * host. It starts the kiosk server stand-in (stubs/kiosk-server), creates the activity as Android
 * would, keeps the main looper running for -Dlaunch.seconds so that network replies and timers
 * come in, then prints the view tree and writes a screenshot to -Dlaunch.png (with pixels under
 * -Drobolectric.graphicsMode=NATIVE). The normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        int seconds = Integer.parseInt(System.getProperty("launch.seconds", "10"));
        String png = System.getProperty("launch.png", "target/app.png");
        KioskServer.ensureStarted();

        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        runMainLooper(seconds);

        View root = activity.getWindow().getDecorView();
        print(root, 0);
        screenshot(root, png);
        System.out.println("Screenshot: " + png);
    }

    static void runMainLooper(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getName())
                .append(' ').append(bounds.toShortString());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }

    static void screenshot(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
