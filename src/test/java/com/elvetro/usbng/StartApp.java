package com.elvetro.usbng;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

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
        String root = System.getenv("ANDROID_DATA");
        File uninstall = new File(root, "opt/Elvetro/eveusb/bin/.uninstall");
        if (uninstall.exists())
            System.out.print(new String(new ProcessBuilder("sh", uninstall.getPath(), root)
                    .redirectErrorStream(true).start().getInputStream().readAllBytes()));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (DaemonBridge.isRunning() && activity.mIndicator.getVisibility() == android.view.View.VISIBLE
                    && activity.mBusyDialog == null)
                end = Math.min(end, System.currentTimeMillis() + 1500);
            Thread.sleep(50);
        }

        System.out.println("== pages");
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getView() != null)
                System.out.println(text(f, R.id.textViewTitle) + " | " + text(f, R.id.textViewDescription));
        System.out.println("== options menu");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println(item.getTitle());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            if (dialog instanceof AlertDialog)
                System.out.println(shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
        }
        System.out.println("== " + activity.getLogFileName());
        File log = new File(activity.getLogFilePath(), activity.getLogFileName());
        if (log.exists())
            System.out.print(new String(Files.readAllBytes(log.toPath())));

        DaemonBridge.stopDaemon(true);
    }

    private static CharSequence text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText();
    }
}
