/*
 * Runs the app the way a launcher would, against a DoorbellStandIn device listening in-process,
 * then prints the visible texts and saves target/screen.png. It picks or writes a clip, starts the
 * device and publishes its port as the doorbell.port system property. It then launches whichever
 * activity the launcher intent names, idles the main looper, prints and draws the decor view, and
 * closes the device.
 */
package com.privavio.xinl.doorbell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.p2p.pppp_api.DoorbellStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): the doorbell stand-in runs in-process, the launcher's intent opens the
 * app, and what the screen shows is printed and saved as target/screen.png. Not part of the tests:
 * mvn -B test -Dtest=AppStart [-Ddoorbell.did=..] [-Ddoorbell.video=file.h264] [-Ddoorbell.sd=folder]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File video = new File(System.getProperty("doorbell.video", "target/clip.h264"));
        // A clip is written only when doorbell.video is not set; a given file is used as it is.
        if (!System.getProperties().containsKey("doorbell.video")) {
            TestDevice.writeClip(video, 30);
        }
        String sd = System.getProperty("doorbell.sd");
        // The DID defaults to TestDevice.DID, and the SD folder is null unless doorbell.sd is set.
        DoorbellStandIn device = new DoorbellStandIn(System.getProperty("doorbell.did", TestDevice.DID), 0, video,
                null, sd == null ? null : new File(sd), null);
        device.start();
        // Set after start(), once the device's port is known.
        System.setProperty("doorbell.port", String.valueOf(device.getPort()));

        // The package's launcher intent names the entry activity, so it is not hard-coded here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Runs pending main-looper tasks so the printed and drawn screen includes their effects.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(screen);
        // Sized to the decor view's laid-out size; createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
        device.close();
    }

    /**
     * Prints depth-first the non-empty text of visible TextViews, with buttons in brackets; a view
     * that is not VISIBLE skips its whole subtree. Button extends TextView, so the bracket check
     * sits inside the TextView check.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
