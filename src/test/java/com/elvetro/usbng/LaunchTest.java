/*
 * Drives whole launches of MainActivity against the real daemon package and fake sysfs devices. It
 * checks pages, menu, dialogs, log and preferences. Without a firstRun flag, a launch installs and
 * starts the daemon on its own. laterLaunch turns that off, so the test decides what is installed.
 */
package com.elvetro.usbng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * The launches and the screen: first and later launches, the options menu, the status page, the
 * many-devices hint, the log panel, su refused and the test pages.
 */
public class LaunchTest extends Harness {

    @Test
    public void firstLaunchInstallsStartsAndShowsAPagePerDevice() throws Exception {
        // With two devices, the first launch must end with one page each, titled by product and
        // described by device class.
        plug("1-1", 0x0E, "Webcam");
        plug("1-2", 0xE0, "Radio");
        launch();

        // pages() is sorted, so the expected list is alphabetical by title, not in plug order.
        waitFor(() -> pages().equals(Arrays.asList("Radio | Wireless controller", "Webcam | Video")));
        assertEquals(View.VISIBLE, activity.mIndicator.getVisibility());
        assertTrue(DAEMON.canExecute());
        // The busy dialog may already be closed by now, so every dialog shown is searched rather
        // than the current one.
        boolean busyShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            busyShown |= dialog instanceof ProgressDialog;
        assertTrue(busyShown);
        waitFor(() -> !prefs().getBoolean("firstRun", true));
    }

    @Test
    public void laterLaunchStartsTheDaemonAndReturningReconnects() throws Exception {
        plug("1-1", 0x08, "Stick");
        unpack();
        laterLaunch();
        launch();
        waitFor(() -> pages().equals(Collections.singletonList("Stick | Mass storage")));
        assertTrue(log().contains("STARTING THE DAEMON"));

        // The daemon is stopped and its socket is gone before it is started again from the shell.
        // The activity's connection is therefore lost and must be made again.
        DaemonBridge.stopDaemon(true);
        waitFor(() -> !SOCKET.exists());
        sh("'" + DAEMON + "'");
        // Pause and resume stand for leaving the app and returning; the wait requires resume to
        // reconnect and refill the pages.
        controller.pause().resume();
        waitFor(() -> DaemonBridge.isRunning() && pages().equals(Collections.singletonList("Stick | Mass storage")));
    }

    @Test
    public void optionsMenuFollowsTheDaemonState() throws Exception {
        laterLaunch();
        launch();
        // Nothing is installed, so only Install is offered. Unpacking adds Start and Uninstall,
        // and a connected daemon turns Start into Stop.
        assertEquals(Arrays.asList("Install", "Send logs"), menu());
        unpack();
        assertEquals(Arrays.asList("Start", "Uninstall", "Send logs"), menu());
        sh("'" + DAEMON + "'");
        // Connects directly, so the menu sees a running daemon without the Start action.
        assertTrue(Installer.connectToDaemon(false));
        assertEquals(Arrays.asList("Stop", "Uninstall", "Send logs"), menu());
        // not debuggable: no log panel
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonShowLog).getVisibility());
    }

    @Test
    public void statusPageShowsNotInstalledNotStartedNoDevice() throws Exception {
        laterLaunch();
        launch();
        // The status page passes through three states: not installed, installed but not running,
        // and running with no device. Calling App.onDaemonInstalled directly makes it re-read the
        // state after each change.
        waitFor(() -> pages().equals(Collections.singletonList(
                "Service not installed | Choose Install in the menu to install the USB sharing service.")));
        unpack();
        App.onDaemonInstalled();
        waitFor(() -> pages().equals(Collections.singletonList(
                "Service not started | Choose Start in the menu to start the USB sharing service.")));
        sh("'" + DAEMON + "'");
        Installer.connectToDaemon(false);
        App.onDaemonInstalled();
        waitFor(() -> pages().equals(Collections.singletonList("No USB device | Plug in a USB device to share it over the network.")));
    }

    @Test
    public void manyDevicesHintUntilNeverShowAgain() throws Exception {
        plug("1-1", 0x08, "Stick");
        plug("1-2", 0x07, "Printer");
        firstLaunch();
        // With two devices the hint appears once the pages are shown. Its positive button only
        // dismisses it, so the next refresh shows it again. The negative button stores
        // manyDevicesHint as false, and later refreshes stay silent.
        waitFor(() -> pages().size() == 2 && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Several USB devices", shadowOf(hint).getTitle());
        tap(hint.getButton(DialogInterface.BUTTON_POSITIVE));

        // reset forgets earlier dialogs, so getLatestAlertDialog reports only what the next
        // refresh shows.
        ShadowAlertDialog.reset();
        DaemonBridge.getInstance().refreshDeviceList();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(prefs().getBoolean("manyDevicesHint", true));

        ShadowAlertDialog.reset();
        DaemonBridge.getInstance().refreshDeviceList();
        waitFor(() -> pages().size() == 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void logHoldsDaemonTrafficAndSuCommandsAndDebugBuildsShowIt() throws Exception {
        // Set before launch; without this flag the log panel button stays INVISIBLE.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        unpack();
        laterLaunch();
        launch();
        waitFor(() -> log().contains("IN tree-end"));
        // Each log line starts with a timestamp of digits and a colon; (?s) lets .* match across
        // lines.
        String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: ";
        assertTrue(log().matches("(?s).*" + stamp + "echo STARTING THE DAEMON\n.*"));
        // OUT marks a line sent to the daemon and IN a line received, and the license request must
        // come before its reply.
        assertTrue(log().matches("(?s).*" + stamp + "OUT get-license\n.*" + stamp + "IN license\ttrial.*"));

        EditText panel = activity.findViewById(R.id.logOutput);
        waitFor(() -> panel.getText().toString().contains("OUT get-license"));
        tap(activity.findViewById(R.id.buttonShowLog));
        assertEquals(View.VISIBLE, panel.getVisibility());
        tap(activity.findViewById(R.id.buttonClearLog));
        assertEquals("", panel.getText().toString());
    }

    @Test
    public void suRefusedShowsTheErrorDialog() throws Exception {
        // Refuses su through a system property that Harness clears before every test.
        System.setProperty("eveusb.su", "false");
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot install the USB sharing service", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Root access was not granted"));
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Tapping OK must end the busy state, and nothing may be installed.
        waitFor(() -> activity.mBusyDialog == null);
        assertFalse(DAEMON.exists());
    }

    @Test
    public void installThatCannotCopyItsFilesEndsTheBusyState() throws Exception {
        // a file where the temp folder goes
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp").createNewFile();
        launch();
        waitFor(() -> activity.mBusyDialog == null);
        assertFalse(DAEMON.exists());
    }

    @Test
    public void nullMenuItemFillsThePagerWithTestPages() throws Exception {
        laterLaunch();
        launch();
        activity.onOptionsItemSelected(null);
        waitFor(() -> !pages().isEmpty() && pages().get(0).startsWith("USB Device | Device info"));
        // The number of test pages varies from 1 to 5, and the first is always titled 0-1.
        int count = activity.mAdapter.getCount();
        assertTrue(count >= 1 && count <= 5);
        assertEquals("0-1", activity.mAdapter.getPageTitle(0));
        assertEquals(View.VISIBLE, activity.mIndicator.getVisibility());
    }
}
