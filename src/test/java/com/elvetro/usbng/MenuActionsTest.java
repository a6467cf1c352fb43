/*
 * Runs each menu action by calling onOptionsItemSelected with its id. The test then waits for
 * files, socket, preferences, pages or dialogs to show the effect. Most tests use laterLaunch so
 * nothing installs by itself. Stop and uninstall start from a completed firstLaunch.
 */
package com.elvetro.usbng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The options menu's actions: Install, Start, Stop, Uninstall and Send logs.
 */
public class MenuActionsTest extends Harness {

    @Test
    public void installAndThenAlreadyInstalled() throws Exception {
        plug("1-1", 0x08, "Stick");
        laterLaunch();
        launch();
        select(R.id.action_install);
        waitFor(() -> pages().equals(Collections.singletonList("Stick | Mass storage")));
        assertTrue(DAEMON.canExecute());

        // Install is selected again from code even though the menu no longer lists it. The app
        // must answer with a dialog rather than reinstall.
        select(R.id.action_install);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Already installed", shadowOf(dialog).getTitle());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void startFromTheMenu() throws Exception {
        plug("1-1", 0x08, "Stick");
        unpack();
        laterLaunch();
        // daemonStarted false keeps the launch from starting the daemon, so only the Start action
        // can have started it.
        prefs().edit().putBoolean("daemonStarted", false).commit();
        launch();
        assertFalse(DaemonBridge.isRunning());
        select(R.id.action_start);
        waitFor(() -> pages().equals(Collections.singletonList("Stick | Mass storage")));
        // Start stores daemonStarted as true and Stop stores it as false, so the choice carries
        // over to later launches.
        waitFor(() -> prefs().getBoolean("daemonStarted", false));
    }

    @Test
    public void stopGoesBackToTheStatusPage() throws Exception {
        plug("1-1", 0x08, "Stick");
        firstLaunch();
        waitFor(() -> pages().equals(Collections.singletonList("Stick | Mass storage")));
        select(R.id.action_stop);
        waitFor(() -> pages().equals(Collections.singletonList(
                "Service not started | Choose Start in the menu to start the USB sharing service.")));
        assertFalse(prefs().getBoolean("daemonStarted", true));
        waitFor(() -> !SOCKET.exists());
    }

    @Test
    public void uninstallStopsAndRemovesOrSaysTheScriptIsMissing() throws Exception {
        firstLaunch();
        select(R.id.action_uninstall);
        // Uninstall also stops the daemon: the daemon file is removed, the socket is gone and the
        // status page is back.
        waitFor(() -> !DAEMON.exists() && pages().equals(Collections.singletonList(
                "Service not installed | Choose Install in the menu to install the USB sharing service.")));
        assertFalse(SOCKET.exists());

        unpack();
        assertTrue(UNINSTALL.delete());
        // Without the script, the action names the missing path in a dialog and leaves the daemon
        // in place. The dialog appears without any wait.
        select(R.id.action_uninstall);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uninstall script not found", shadowOf(dialog).getTitle());
        assertEquals(UNINSTALL + " does not exist.", shadowOf(dialog).getMessage());
        assertTrue(DAEMON.exists());
    }

    @Test
    public void sendLogsCopiesTheLogToDownloadsAndOffersIt() throws Exception {
        laterLaunch();
        launch();
        // no log yet: nothing to send
        new File(activity.getLogFilePath(), activity.getLogFileName()).delete();
        select(R.id.action_send_logs);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // One line is enough for the log file to exist.
        activity.appendToLog(1, "a line\n");
        select(R.id.action_send_logs);

        // The log is copied to Downloads as eveusb.txt. The chooser wraps a send intent whose
        // stream is that copy's file Uri.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "eveusb.txt");
        assertEquals(log(), new String(Files.readAllBytes(copy.toPath())));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send logs with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
