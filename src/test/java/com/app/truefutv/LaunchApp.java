/*
 * Advances fake time in 50 ms steps and builds and sets up each activity this package starts in
 * turn. The screen counts as settled once its description stays the same for 200 steps in a row;
 * the description covers the activity class, the finishing flag and any showing dialog's title.
 * The loop gives up after 60 s of wall time. The screenshot is drawn from the activity's decor
 * view, with a showing dialog on top.
 */
package com.app.truefutv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command's Robolectric part (run on demand only: the name keeps it out of the normal test run):
 * starts the backend stand-in, launches the launcher activity from its launcher intent, runs the main looper
 * until the screen settles, prints which screen shows and writes it to screenshots/start.png in the build folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchApp {

    /**
     * Fake time advanced per loop step.
     */
    private static final long STEP_MS = 50;
    /**
     * Unchanged steps needed to call the screen settled: 200 steps of 50 ms is 10 s of fake time.
     */
    private static final int STABLE_STEPS = 200;
    /**
     * Wall-clock cap, so a screen that keeps changing still ends the run.
     */
    private static final long MAX_WAIT_MS = 60_000;

    @BeforeClass
    public static void startBackend() {
        System.out.println("Backend stand-in: " + TestBackend.start());
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the activity the manifest declares for the launcher, the same intent a home
        // screen sends.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("The manifest declares no launcher activity");
        }

        Activity activity = start(intent);
        String state = "";
        int stableSteps = 0;
        long deadline = System.currentTimeMillis() + MAX_WAIT_MS;
        while (stableSteps < STABLE_STEPS && System.currentTimeMillis() < deadline) {
            // Fake time moves on so delayed posts run; the real sleep lets replies from the stand-in arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(10);
            // Each step consumes one started intent at most. Starts aimed at other packages are
            // dropped, and the current activity stays.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && context.getPackageName().equals(next.getComponent().getPackageName())) {
                activity = start(next);
            }
            String current = describe(activity);
            // Any change resets the count; for example, a dialog appearing after 150 quiet steps
            // starts the count again at 0.
            stableSteps = current.equals(state) ? stableSteps + 1 : 0;
            state = current;
        }

        System.out.println("Screen: " + state);
        File png = new File(buildDir(), "screenshots/start.png");
        writeScreenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Loads the class named in the component and takes it through setup's lifecycle steps. A class
     * that is not an Activity subclass throws ClassCastException.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        return controller.setup().get();
    }

    /**
     * Builds the string compared between steps. For example, an untitled dialog over a finishing
     * activity gives the class name, then " (finishing), dialog: (no title)".
     */
    private static String describe(Activity activity) {
        String screen = activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : "");
        Dialog dialog = showingDialog();
        if (dialog == null) {
            return screen;
        }
        String title = dialogTitle(dialog);
        return screen + ", dialog: " + (title.isEmpty() ? "(no title)" : "\"" + title + "\"");
    }

    private static Dialog showingDialog() {
        // Only the latest dialog is looked at, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String dialogTitle(Dialog dialog) {
        // Platform AlertDialogs give their title through the shadow. Other dialogs are searched
        // for the appcompat alertTitle view, and an empty string means no title was found.
        if (dialog instanceof android.app.AlertDialog) {
            CharSequence title = shadowOf((android.app.AlertDialog) dialog).getTitle();
            return title == null ? "" : title.toString();
        }
        View titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        if (titleView instanceof TextView) {
            return ((TextView) titleView).getText().toString();
        }
        return "";
    }

    private static File buildDir() throws Exception {
        // This class file sits in test-classes/com/app/truefutv/, in the build folder (target/ unless the build
        // names another).
        File classFile = new File(LaunchApp.class.getResource("LaunchApp.class").toURI());
        // Each getParentFile climbs one level: truefutv, app, com, test-classes, then the build
        // folder.
        return classFile.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
    }

    /**
     * Draws the activity's window, then a showing dialog's window centred on top of it behind its dim.
     */
    private static void writeScreenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // At least 1 px each way, because Bitmap.createBitmap rejects a zero width or height if
        // the decor has not been laid out.
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // NATIVE graphics mode makes this draw real pixels. The qualifiers ask for 411 x 891 dp at
        // xxhdpi, which is 1233 x 2673 px at 3x density.
        decor.draw(canvas);

        Dialog dialog = showingDialog();
        if (dialog != null && dialog.getWindow() != null) {
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // The dim is black with alpha dimAmount times 255, painted over the whole activity
                // image; a dimAmount of 0.6, for example, gives alpha 153.
                canvas.drawColor(Color.argb(Math.round(attributes.dimAmount * 255), 0, 0, 0));
            }
            View dialogDecor = dialog.getWindow().getDecorView();
            // A dialog window with no size yet is measured with the activity image as its upper
            // bound, then laid out at its measured size so it has something to draw.
            if (dialogDecor.getWidth() == 0 || dialogDecor.getHeight() == 0) {
                dialogDecor.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                dialogDecor.layout(0, 0, dialogDecor.getMeasuredWidth(), dialogDecor.getMeasuredHeight());
            }
            canvas.save();
            // Centres the dialog; for example, with a 1233 px wide image and a 1000 px dialog, the
            // left edge moves to 116.5 px.
            canvas.translate((width - dialogDecor.getWidth()) / 2f, (height - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }

        // Creates the screenshots folder under the build folder when it is not there yet.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
