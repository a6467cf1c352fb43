/*
 * Installs, starts, removes and connects to the daemon binary kept under the data partition,
 * running privileged shell commands through libsuperuser's Shell.SU inside a background AsyncTask.
 * installDaemon copies a tar executable and an archive from the app assets into a temp folder,
 * unpacks the archive as root into the root path, launches the daemon and then deletes the temp
 * folder. removeDaemon runs an uninstall script that sits beside the daemon, and startDaemon
 * launches the daemon. installDaemon and startDaemon then call connectToDaemon, which goes through
 * DaemonBridge and can retry every 500 ms on the main looper.
 */
package com.elvetro.usbng;

import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class Installer {

    /**
     * Folder made by the latest extractFromAssets call. It is static so that the install callback
     * can delete it afterwards.
     */
    private static String mTempd = null;

    /**
     * Uses ANDROID_DATA, or "/data" when it is unset or empty. For example, with the default the
     * daemon is /data/opt/Elvetro/eveusb/bin/eveusbd.
     */
    private static String getRootFs() {
        String sPath = null;
        String sValue = System.getenv("ANDROID_DATA");
        if (sValue != null)
            sPath = sValue;
        if (sPath == null || sPath.isEmpty()) {
            sPath = "/data";
        }
        return sPath;
    }
    private static String getBinFolderPath() {
        return getRootFs() + "/opt/Elvetro/eveusb/bin";
    }
    private static String getDaemonPath() {
        return getBinFolderPath() + "/eveusbd";
    }
    private static String getDaemonUninstall() {
        return getBinFolderPath() + "/.uninstall";
    }

    /**
     * Only checks that this process can execute the daemon file; a missing file gives false.
     */
    public static boolean isDaemonInstalled() {
        File fi = new File(getDaemonPath());
        return fi.canExecute();
    }
    public static void installDaemon(final RunCallback callback) {
        // check if daemon is already installed
        if (isDaemonInstalled()) {
            String msg = App.mainActivity.getResources().getString(R.string.alert_daemon_already_installed_description);
            // Even when already installed, App is told so, and the caller's callback gets 0 only
            // after OK is tapped.
            App.onDaemonInstalled();
            Log.w(DaemonBridge.class.getName(), msg);
            App.showMessageBox(null, App.mainActivity.getResources().getString(R.string.alert_daemon_already_installed_title),
                    msg, App.mainActivity.getResources().getString(R.string.alert_OK_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            if (callback != null) callback.callbackCall(0, null);
                        }
                    });
            return;
        }
        // Every later exit calls onPendingOperationFinished: the failed-extraction return, or the
        // end of the RunSU callback.
        App.onPendingOperationStarted();

        // extract temp files from installer package
        String files[] = new String[] {
                "tar", "daemon.tgz"
        };
        // files[0], the tar binary, is the one given execute permission.
        mTempd = extractFromAssets(files, files[0]);
        if (mTempd == null || mTempd.isEmpty()) {
            App.onPendingOperationFinished();
            return;
        }

        // run
        String szTarExec = mTempd + "/" + files[0];
        String szTgz = mTempd + "/" + files[1];
        // With temp folder T and the default root, this gives "T/tar" xvf "T/daemon.tgz" -C
        // "/data" && "/data/opt/Elvetro/eveusb/bin/eveusbd". The && launches the daemon only when
        // tar succeeds.
        String szTarCmd = String.format("\"%s\" xvf \"%s\" -C \"%s\" && \"%s\"", szTarExec, szTgz, getRootFs(), getDaemonPath());
        new RunSU().setCmd(szTarCmd, App.mainActivity.getResources().getString(R.string.alert_error_while_installing_daemon_title),
                new RunCallback() {
                    public void callbackCall(int iErrorCode, List<String> suResult) {
                        // RunSU reports 0 whenever su was available, whatever the command itself
                        // returned, so the unpacked daemon is what shows the install succeeded.
                        if (iErrorCode == 0 && isDaemonInstalled()) {
                            // success
                            App.onDaemonInstalled();
                            // forceReconnect=true keeps retrying every 500 ms until the new daemon
                            // accepts the connection.
                            Installer.connectToDaemon(true);
                        }

                        // remove temp files
                        if (iErrorCode != -1) {
                            String szRM = String.format("rm -rf \"%s\"", mTempd);
                            // The caller's callback goes to this cleanup RunSU, so it fires after
                            // the removal. When su was unavailable (-1), no cleanup runs and this
                            // callback is never invoked.
                            new RunSU().setCmd(szRM, App.mainActivity.getResources().getString(R.string.alert_error_while_removing_temp_files_title), callback).execute();
                        }

                        // Runs as soon as the cleanup task is queued, not when it completes. On
                        // the success path this code runs on the RunSU worker thread, not the main
                        // thread.
                        App.onPendingOperationFinished();
                    }
                }).execute();
    }
    /**
     * Copies each listed name found at the asset root into filesDir/temp and returns that folder's
     * path, or null on any failure. Names missing from the assets are skipped silently, so a path
     * can come back without them. Only szProtect gets execute permission.
     */
    protected static String extractFromAssets(String[] arrFiles, String szProtect) {
        String sPath = null;

        // create path for temp files
        InputStream in = null;
        OutputStream out = null;
        File  tempd = new File(App.getAppContext().getFilesDir().getPath() + "/temp");
        boolean suc = true;
        // An existing folder is reused, and files already in it are overwritten.
        if (!tempd.exists()) {
            suc = tempd.mkdir();
        }
        // If mkdir fails, a message is shown and sPath stays null.
        if (!suc) {
            String msg = App.mainActivity.getResources().getString(R.string.alert_cannot_create_tmp_dir_description);
            Log.e(DaemonBridge.class.getName(), msg);
            App.showMessageBox(null, App.mainActivity.getResources().getString(R.string.alert_cannot_create_tmp_dir_title),
                    msg, App.mainActivity.getResources().getString(R.string.alert_OK_button));
        } else {
            AssetManager assetManager = App.getAppContext().getAssets();

            String files[] = null;
            try {
                files = assetManager.list("");
            } catch (IOException e) {
                Log.e(DaemonBridge.class.getName(), "Failed to get asset file list.", e);
                return null;
            }
            for(String filename : files) {
                if (Arrays.asList(arrFiles).contains(filename)) {
                    try {
                        in = assetManager.open(filename);
                        File out_file = new File(tempd, filename);
                        out = new FileOutputStream(out_file);
                        copyFile(in, out);
                        in.close();
                        in = null;
                        out.flush();
                        out.close();
                        out = null;

                        // PROTECT RUNNABLE AND SU'ABLE FILES
                        if (szProtect != null && filename.equals(szProtect)) {
                            // Write permission is for the owner only, while execute and read are
                            // for everyone. The first false result aborts with null.
                            if (!out_file.setWritable(true, true) || !out_file.setExecutable(true, false) || !out_file.setReadable(true, false)) {
                                String msg = String.format(App.mainActivity.getResources().getString(R.string.alert_cannot_set_permissions_for_file_description), filename);
                                Log.e(DaemonBridge.class.getName(), msg);
                                App.showMessageBox(null, App.mainActivity.getResources().getString(R.string.alert_cannot_set_permissions_for_file_title),
                                        msg, App.mainActivity.getResources().getString(R.string.alert_OK_button));
                                return null;
                            }
                        }

                    } catch (IOException e) {
                        Log.e(DaemonBridge.class.getName(), "Failed to copy asset file: " + filename, e);
                        // Closes whichever stream the failed step left open.
                        try {
                            if (in != null) in.close();
                            if (out != null) out.close();
                        } catch (IOException ignored) {
                        }
                        return null;
                    }
                }
            }
            sPath = tempd.getPath();
        }
        return sPath;
    }
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1. Only `read` bytes are written each time, so
        // a last chunk of 300 bytes writes 300.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Needs the .uninstall script beside the daemon, and passes the root path as its argument. If
     * the script is missing, only a message is shown and the callback is not called.
     */
    public static void removeDaemon(final RunCallback callback) {
        File fi = new File(getDaemonUninstall());
        if (!fi.exists())
        {
            String msg = String.format(App.mainActivity.getResources().getString(R.string.alert_script_not_found_description), getDaemonUninstall());
            Log.e(DaemonBridge.class.getName(), msg);
            App.showMessageBox(null, App.mainActivity.getResources().getString(R.string.alert_script_not_found_title),
                    msg, App.mainActivity.getResources().getString(R.string.alert_OK_button));
        } else {
            App.onPendingOperationStarted();

            String szRM = String.format("\"%s\" \"%s\"", getDaemonUninstall(), getRootFs());
            new RunSU().setCmd(szRM, App.mainActivity.getResources().getString(R.string.alert_error_while_removing_daemon_title),
                    new RunCallback() {
                        public void callbackCall(int iErrorCode, List<String> suResult) {
                            // 0 only means su was available, so App is told the daemon is removed
                            // without checking the script's result.
                            if (iErrorCode == 0) {
                                // success
                                App.onDaemonRemoved();
                            }
                            if (callback != null) callback.callbackCall(iErrorCode, suResult);
                            App.onPendingOperationFinished();
                        }
                    }).execute();
        }
    }

    public static void startDaemon(final RunCallback callback) {
        // First tries a single connect without retrying. If the daemon is already reachable, the
        // callback gets 0 and no shell command runs.
        if (Installer.connectToDaemon(false)) {
            if (callback != null) callback.callbackCall(0, null);
            return;
        }

        String cmd = "\"" + getDaemonPath() + "\"";
        // Two commands go to one su call on separate lines, so the logged output starts with the
        // marker line.
        String szCmd = "echo STARTING THE DAEMON\n" + cmd;

        App.onPendingOperationStarted();
        new RunSU().setCmd(szCmd,
                App.mainActivity.getResources().getString(R.string.alert_error_while_starting_daemon_title),
                new RunCallback() {
                    public void callbackCall(int iErrorCode, List<String> suResult) {
                        if (iErrorCode == 0) {
                            // success
                            Installer.connectToDaemon(true);
                        }
                        if (callback != null) callback.callbackCall(iErrorCode, suResult);
                        App.onPendingOperationFinished();
                    }
                }).execute();
    }

    /**
     * Returns false and does nothing when the daemon is not installed. getInstance is called first
     * so that isRunning has an instance to check.
     */
    public static Boolean connectToDaemon(Boolean forceReconnect) {
        if (isDaemonInstalled()) {
            DaemonBridge.getInstance();
            if (DaemonBridge.isRunning()) {
                return true;
            }
            if (DaemonBridge.getInstance().run()) {
                App.onDaemonStarted();
                return true;
            }

            // Each retry posts itself again, so it repeats every 500 ms until the connect
            // succeeds, stopDaemon sets wasStopped, or the daemon file is no longer executable.
            if (forceReconnect && !DaemonBridge.wasStopped()) {
                Handler mainHandler = new Handler(App.getAppContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Installer.connectToDaemon(true);
                    }
                };
                mainHandler.postDelayed(myRunnable, 500);
            }
        }
        return false;
    }

    /**
     * iErrorCode 0 means su ran, with its output lines or null; -1 means su was unavailable and
     * the user dismissed the message.
     */
    interface RunCallback {
        void callbackCall(int iErrorCode, List<String> suResult);
    }
    /**
     * One-shot task: call setCmd, then execute once.
     */
    private static class RunSU extends AsyncTask<Void, Void, Void> {

        private RunCallback     mCallback = null;
        private boolean         suAvailable = false;
        private String          suCmd = null;
        private String          mErrorTitle = null;

        private String          suVersion = null;
        private String          suVersionInternal = null;
        private List<String>    suResult = null;

        public RunSU() {
            super();
        }
        public RunSU setCmd(String szCmd, String szErrorTitle, RunCallback cb) {
            this.suCmd = szCmd;
            this.mCallback = cb;
            this.mErrorTitle = szErrorTitle;
            return this;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the worker thread, as do the su calls below.
            suAvailable = Shell.SU.available();
            if (suAvailable) {
                suVersion = Shell.SU.version(false);
                suVersionInternal = Shell.SU.version(true);
                suResult = Shell.SU.run(suCmd);

                App.mainActivity.appendToLog(1, suCmd + "\n");

                if (suResult != null) {
                    String szResult = "";
                    for (String line : suResult) {
                        szResult += line;
                        szResult += "\n";
                    }
                    App.mainActivity.appendToLog(1, szResult);
                }

                // Reports 0 whatever exit status the command had. The callback runs on this worker
                // thread.
                if (mCallback != null) mCallback.callbackCall(0, suResult);
            } else {
                // The dialog has to be shown on the main thread, so it is posted to the main
                // looper. The callback gets -1 only when OK is tapped.
                final Handler mainHandler = new Handler(App.getAppContext().getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        App.showMessageBox(null, mErrorTitle,
                                App.mainActivity.getResources().getString(R.string.alert_permission_not_allowed_description),
                                App.mainActivity.getResources().getString(R.string.alert_OK_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mCallback.callbackCall(-1, null);
                                    }
                                });
                    }
                };
                mainHandler.post(myRunnable);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
