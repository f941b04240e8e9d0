/*
 * Runs the app's start under Robolectric: the host is prepared, the activity the manifest marks as
 * launcher is set up, and 2.5 s of main-looper time pass while one stub device can answer. Then
 * the visible texts of the window and of any showing dialog are printed, and both are drawn into
 * one bitmap that is written as a PNG.
 */
package com.quarinix.tool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinix.tool.stub.MeasuringDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start (README: mvn -B test -Dtest=AppStart), not a test. Robolectric is the host: it
 * does the phone's part, launches the launcher activity the manifest names, lets the splash run,
 * then prints the screen's texts and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Host.start comes before the launch, so the first activity already finds Bluetooth LE on,
        // the permissions granted and the service bound.
        Host.start();
        MeasuringDevice device = new MeasuringDevice("QH-01", "00:11:22:33:44:55", "QH-01 湿度计", "1.5,2.5");
        // Resolving a MAIN/LAUNCHER intent limited to this package picks the class from the
        // manifest, so nothing here names the start screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
                .setup().get();
        // Host.run steps in 100 ms slices while t < millis, so 2500 gives 25 slices, with the
        // device answering after each one.
        Host.run(2500, device);

        System.out.println("Shown: " + activity.getClass().getName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap takes the laid-out size of the decor view; a width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // The latest dialog can be one that is already gone, so it is drawn only while isShowing
        // is true.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("Dialog:");
            printTexts(window);
            // Centres the dialog on the screen, e.g. screen 320x470 and dialog 280x200 give a
            // shift of (20, 135).
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory, and try-with-resources closes the file
        // even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/start-screen.png");
    }

    /**
     * Depth-first walk: a TextView is printed only when it and all its ancestors are visible and
     * its text is not empty.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
