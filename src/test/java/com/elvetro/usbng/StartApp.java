/*
 * Runs once with no assertions: the activity is set up, the main looper is pumped until the daemon
 * runs, the indicator shows and no busy dialog remains, and the screen is then printed through the
 * anonymous Harness, which only lends its readers.
 */
package com.elvetro.usbng;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, run by the README's start command; the test run skips it (its name is no test's).
 * It does the host's part only: a fresh device (no daemon package under the data root), MainActivity
 * set up through the manifest's App, the main looper kept going while the background work runs;
 * then it prints the screen and the log file, and stops the daemon. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.print(Harness.uninstall());

        Harness screen = new Harness() {}; // reads the screen back; its @Before would wipe the sample devices
        // Setting screen.activity points the Harness readers at this activity.
        MainActivity activity = screen.activity = Robolectric.setupActivity(MainActivity.class);
        // The 20 s deadline only shrinks: on the first ready poll it becomes 1.5 s from then, and
        // Math.min keeps later polls from pushing it on, so if the app is ready at 4 s the loop
        // ends near 5.5 s.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (DaemonBridge.isRunning() && activity.mIndicator.getVisibility() == android.view.View.VISIBLE
                    && activity.mBusyDialog == null)
                end = Math.min(end, System.currentTimeMillis() + 1500);
            Thread.sleep(50);
        }

        System.out.println("== pages");
        for (String page : screen.pages())
            System.out.println(page);
        System.out.println("== options menu");
        for (String item : screen.menu())
            System.out.println(item);
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            if (dialog instanceof AlertDialog)
                System.out.println(shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
        }
        System.out.println("== " + activity.getLogFileName());
        System.out.print(screen.log());

        DaemonBridge.stopDaemon(true);
    }
}
