/*
 * Exercises sharing end to end through the Harness helpers: each test plugs fake devices,
 * launches, waits for the pages, taps a page's Share or Unshare button, then checks button
 * visibility, the Device stored in DaemonBridge, the daemon log and a real loopback connection to
 * the shared port. The tests read markDeviceAsWaitingForSharing as returning whether the device
 * was already pending while leaving it marked, so each call is paired with
 * removeDeviceFromPendingSharingArray.
 */
package com.elvetro.usbng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.elvetro.eveusb.Device;

import org.junit.Test;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * Sharing local devices through the daemon: share, unshare, the share limit, hot plug and a remote
 * client taking a shared device.
 */
public class SharingTest extends Harness {

    private View button(String device, int id) {
        return page(device).findViewById(id);
    }

    private static Device shared(String device) {
        HashMap<String, Object> data = DaemonBridge.getDeviceDataWithName(device, false);
        return data == null ? null : (Device) data.get(DaemonBridge.KEY_DEVICE);
    }

    private int shareAndWait(String device) throws Exception {
        tap(button(device, R.id.buttonShare));
        // Waiting for Unshare first means the Device read next should exist, since reading it
        // earlier could meet null.
        waitFor(() -> button(device, R.id.buttonUnshare).getVisibility() == View.VISIBLE);
        return shared(device).port();
    }

    @Test
    public void shareOnlyWhenNotPendingThenUnshare() throws Exception {
        plug("1-1", 0x08, "Stick");
        firstLaunch();
        waitFor(() -> !pages().isEmpty() && pages().get(0).startsWith("Stick"));

        // False means the device was not pending yet, and it is now marked, so the tap below must
        // send no share line.
        assertFalse(DaemonBridge.markDeviceAsWaitingForSharing("1-1"));
        tap(button("1-1", R.id.buttonShare));
        assertFalse(log().contains("OUT share"));
        DaemonBridge.removeDeviceFromPendingSharingArray("1-1");

        int port = shareAndWait("1-1");
        assertEquals(View.INVISIBLE, button("1-1", R.id.buttonShare).getVisibility());
        new Socket(InetAddress.getLoopbackAddress(), port).close();
        waitFor(() -> !DaemonBridge.markDeviceAsWaitingForSharing("1-1")); // the reply clears the mark
        // Each poll above marks the device again, so the mark is cleared once more.
        DaemonBridge.removeDeviceFromPendingSharingArray("1-1");

        tap(button("1-1", R.id.buttonUnshare));
        waitFor(() -> button("1-1", R.id.buttonShare).getVisibility() == View.VISIBLE);
        assertNull(shared("1-1"));
        // ConnectException is the passing path, and a connect that succeeds reaches the
        // AssertionError.
        try {
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            throw new AssertionError("still shared");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void shareTakesAPortNeitherSharedNorBound() throws Exception {
        plug("1-1", 0x08, "Stick");
        firstLaunch();
        waitFor(() -> !pages().isEmpty() && pages().get(0).startsWith("Stick"));
        // With nextPort 5000, fake device x holds 5001 and the socket binds 5002, so the share
        // must skip both and log 5003.
        int port = USBDeviceFragment.nextPort + 1;
        DaemonBridge.getDeviceDataWithName("x", true).put(DaemonBridge.KEY_DEVICE, new Device("", port, "x"));
        try (ServerSocket bound = new ServerSocket(port + 1)) {
            tap(button("1-1", R.id.buttonShare));
            // The trailing newline keeps a port such as 50031 from matching as a prefix.
            waitFor(() -> log().contains("OUT share\t1-1\t" + (port + 2) + "\n"));
        }
    }

    @Test
    public void sharePastTheLimitIsLoggedAndFreesTheDevice() throws Exception {
        plug("1-1", 0x08, "Stick");
        plug("1-2", 0x07, "Printer");
        firstLaunch();
        waitFor(() -> pages().size() == 2);
        shareAndWait("1-1");
        tap(button("1-2", R.id.buttonShare));
        waitFor(() -> log().contains("IN limit\t1-2\t"));
        // The limit reply must clear the pending mark just as a share reply does.
        waitFor(() -> !DaemonBridge.markDeviceAsWaitingForSharing("1-2"));
        DaemonBridge.removeDeviceFromPendingSharingArray("1-2");
        assertNull(shared("1-2"));
    }

    @Test
    public void unpluggedDeviceLeavesTheListPluggedOneJoins() throws Exception {
        plug("1-1", 0x08, "Stick");
        plug("1-2", 0x07, "Printer");
        firstLaunch();
        waitFor(() -> pages().size() == 2);
        int port = shareAndWait("1-2");

        // Deleting the device's sysfs directory is how the test unplugs it.
        sh("rm -r '" + SYSFS + "/1-2'");
        waitFor(() -> pages().equals(Collections.singletonList("Stick | Mass storage")));
        HashMap<String, Object> unplugged = DaemonBridge.getDeviceDataWithName("1-2", false);
        // The entry survives the unplug, so the share outlives the device being present.
        assertNull(unplugged.get(DaemonBridge.KEY_INFO));
        assertEquals(port, shared("1-2").port());

        plug("1-3", 0x12, "Gadget");
        // This is a list compare, so order counts too: class 0x12 shows as Unknown device class
        // and Gadget comes first.
        waitFor(() -> pages().equals(Arrays.asList("Gadget | Unknown device class", "Stick | Mass storage")));
    }

    @Test
    public void remoteClientAcquiresAndReleasesASharedDevice() throws Exception {
        plug("1-1", 0x08, "Stick");
        firstLaunch();
        waitFor(() -> !pages().isEmpty() && pages().get(0).startsWith("Stick"));
        int port = shareAndWait("1-1");

        // Just connecting to the shared port makes the daemon log an acquire, and closing the
        // connection logs a release.
        Socket client = new Socket(InetAddress.getLoopbackAddress(), port);
        waitFor(() -> log().contains("IN acquired\t1-1\t" + port));
        client.close();
        waitFor(() -> log().contains("IN released\t1-1\t" + port));
        assertEquals(View.VISIBLE, button("1-1", R.id.buttonUnshare).getVisibility());
    }
}
