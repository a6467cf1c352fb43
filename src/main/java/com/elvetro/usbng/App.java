/*
 * Keeps process-wide static references so that code without a Context can reach the main screen,
 * the current activity and the application context. It turns daemon events into screen updates.
 * Every notification method except onDaemonStarted dereferences mainActivity, so setMainActivity
 * must have run first. onDaemonStarted instead posts its work to the main looper.
 */
package com.elvetro.usbng;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * The application. Holds what the other classes reach statically (the main screen, the current
 * activity, the application context), shows message boxes, and passes the daemon's state changes
 * on to the main screen. The on* and daemon* methods may be called from any thread.
 */
public class App extends Application {

    /**
     * Set by setMainActivity; the notification methods throw a NullPointerException while it is
     * still null.
     */
    static public MainActivity mainActivity = null;
    private static Activity currentActivity = null;
    private static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored once per process. onDaemonStarted needs it for the main looper, so it cannot run
        // before onCreate.
        appContext = getApplicationContext();
    }

    static public Context getAppContext() { return appContext; }
    static public MainActivity getMainActivity() { return mainActivity; }
    static public void setMainActivity(MainActivity activity) { mainActivity = activity; }
    static public void setCurrentActivity(Activity activity) { currentActivity = activity; }

    static public void showMessageBox(Context context, String title, String message, String button) {
        showMessageBox(context, title, message, button, null);
    }

    /**
     * Shows an alert with one button on the given context, or on the current activity when it is
     * null. It cannot be cancelled, so the listener runs once the button is tapped. Main thread
     * only.
     */
    static public void showMessageBox(Context context, String title, String message, String button,
                                      DialogInterface.OnClickListener listener) {
        // Falls back to the activity last recorded by setCurrentActivity, so callers without a
        // Context still get a dialog.
        new AlertDialog.Builder(context != null ? context : currentActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .setCancelable(false)
                .show();
    }

    /**
     * These calls only switch the busy state, with no count, so overlapping operations leave the
     * busy state at the first finish.
     */
    static public void onPendingOperationStarted() { mainActivity.setBusyState(true); }
    static public void onPendingOperationFinished() { mainActivity.setBusyState(false); }

    // The status page shows the daemon's new state.
    static public void daemonStateWillChanged() { mainActivity.updateDaemonStatus(); }
    static public void onDaemonInstalled() { mainActivity.updateDaemonStatus(); }
    static public void onDaemonRemoved() { mainActivity.updateDaemonStatus(); }
    static public void onDaemonStopped() { mainActivity.updateDaemonStatus(); }

    /**
     * The screen shows the devices that the daemon reported so far. The list is read on the main
     * thread, so it cannot replace a fuller one that the data thread posted before.
     */
    static public void onDaemonStarted() {
        // The bridge is fetched on the calling thread and then used on the main thread.
        final DaemonBridge bridge = DaemonBridge.getInstance();
        new Handler(appContext.getMainLooper()).post(new Runnable() {
            public void run() {
                bridge.refreshDeviceList();
            }
        });
    }
}
