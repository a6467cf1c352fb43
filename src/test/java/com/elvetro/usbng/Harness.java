/*
 * Gives each test a clean simulated device plus helpers to drive the app and read it back. All
 * paths derive from the ANDROID_DATA and EVEUSB_SYSFS environment variables, so both must be set.
 * Shell commands unpack the package, run its uninstall script and create fake sysfs devices. The
 * screen is checked through pages, page, menu and log. waitFor idles the Robolectric main looper
 * while it polls, so work posted to the main thread runs during a wait.
 */
package com.elvetro.usbng;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a fresh device for each (no daemon package under ANDROID_DATA, no USB
 * device in EVEUSB_SYSFS, su granted), MainActivity set up through the manifest's App, and the
 * screen read back. Every test leaves no daemon running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    static final String ROOT = System.getenv("ANDROID_DATA");
    static final File SYSFS = new File(System.getenv("EVEUSB_SYSFS"));
    static final File DAEMON = new File(ROOT, "opt/Elvetro/eveusb/bin/eveusbd");
    static final File UNINSTALL = new File(ROOT, "opt/Elvetro/eveusb/bin/.uninstall");
    static final File SOCKET = new File(ROOT, "eveusbd.sock");

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void freshDevice() throws Exception {
        // Undoes a test that set eveusb.su to false, such as the su refusal in LaunchTest.
        System.clearProperty("eveusb.su");
        uninstall();
        sh("rm -rf '" + SYSFS + "' && mkdir -p '" + SYSFS + "'");
    }

    @After
    public void shutDown() throws Exception {
        // Stopped first and then removed, so the next test starts with neither a running daemon
        // nor its files.
        DaemonBridge.stopDaemon(true);
        uninstall();
    }

    static String sh(String command) throws Exception {
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        // Reads all output before waitFor, so a command that prints a lot cannot stall on a full
        // pipe. stderr is merged in, and the exit code is ignored.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    /** Runs the package's .uninstall, if any, and returns what it printed. */
    static String uninstall() throws Exception {
        // Paths are wrapped in single quotes to keep spaces intact, so they must not contain a
        // single quote themselves.
        String out = UNINSTALL.exists() ? sh("'" + UNINSTALL + "' '" + ROOT + "'") : "";
        sh("rm -rf '" + ROOT + "/opt'");
        return out;
    }

    /** The daemon package unpacked as the app installs it, the daemon not started. */
    static void unpack() throws Exception {
        // The tarball path is relative, so tests must run from a directory that contains
        // target/assets/daemon.tgz.
        sh("tar xzf target/assets/daemon.tgz -C '" + ROOT + "'");
    }

    static void plug(String name, int deviceClass, String product) throws Exception {
        // For example, plug("1-1", 8, "Stick") creates folder 1-1 holding idVendor ffff,
        // bDeviceClass 08 and product Stick. mkdir fails if the folder already exists, so each
        // name can be plugged once per test.
        sh(String.format("cd '%s' && mkdir %s && cd %s && echo ffff > idVendor && echo %02x > bDeviceClass"
                + " && echo '%s' > product", SYSFS, name, name, deviceClass, product));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A later launch: the first run is over, so nothing is installed by itself. */
    static void laterLaunch() {
        // commit writes synchronously, so the flag is stored before launch reads it.
        prefs().edit().putBoolean("firstRun", false).commit();
    }

    void launch() {
        // setup takes the activity through create, start and resume, so its resume logic has
        // already run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** A first launch, through to its end: installed, started, connected. */
    void firstLaunch() throws InterruptedException {
        launch();
        waitFor(() -> !prefs().getBoolean("firstRun", true) && DaemonBridge.isRunning());
    }

    void select(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** A tap; dialogs call their button listeners through the main looper. */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the main looper going until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 s. The looper is idled before each check, so posted work
        // such as App.onDaemonStarted's refresh runs first.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
        }
    }

    /** Each page shown, as "title | text", sorted. */
    List<String> pages() {
        List<String> pages = new ArrayList<String>();
        // Only fragments with a view count, and sorting makes the result independent of pager
        // order.
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            if (page.getView() != null)
                pages.add(text(page, R.id.textViewTitle) + " | " + text(page, R.id.textViewDescription));
        Collections.sort(pages);
        return pages;
    }

    View page(String deviceName) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            if (page.getView() != null && deviceName.equals(((USBDeviceFragment) page).getDeviceName()))
                return page.getView();
        throw new AssertionError("no page for " + deviceName);
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    List<String> menu() {
        RoboMenu menu = new RoboMenu(activity);
        // Create and then prepare, in the order Android uses, so the state-dependent items come
        // out as a user would see them.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    String log() {
        File log = new File(activity.getLogFilePath(), activity.getLogFileName());
        try {
            // A missing log reads as empty, so tests can poll before anything has been written.
            return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
