/*
 * Keeps one app-wide link to the local USB-sharing daemon over a filesystem Unix socket, and turns
 * the daemon's events into log lines and a shared device list. getInstance loads the native
 * libraries and builds a Controller with the bridge as its event handler. run connects, sends
 * license and enumeration requests, then starts a DataThread that calls the controller's
 * onDataAvailable until it fails or is stopped. Event callbacks fill deviceDatas, a list of maps
 * keyed by name, info and device, and hand it to the main activity. stopDaemon asks the daemon to
 * stop, waits for that thread and releases the singleton.
 */
package com.elvetro.usbng;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.elvetro.eveusb.Controller;
import com.elvetro.eveusb.Device;
import com.elvetro.eveusb.DeviceInfo;
import com.elvetro.eveusb.EventHandler;
import com.elvetro.eveusb.License;
import com.elvetro.eveusb.eveusb_java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DaemonBridge extends EventHandler {

    static final public String KEY_NAME = "name";
    static final public String KEY_INFO = "info";
    static final public String KEY_DEVICE = "device";

    /**
     * One map per device name: KEY_NAME is always present, KEY_INFO is added by onLocalDeviceInfo,
     * and KEY_DEVICE is added when the device is shared or acquired. Callbacks add to it and the
     * data thread clears it when it ends.
     */
    private static ArrayList<HashMap<String, Object>> deviceDatas = new ArrayList<HashMap<String, Object>>();
    /**
     * Device names that have a sharing request under way. Every access locks this list itself.
     */
    private static ArrayList<String> pendingSharingRequests = new ArrayList<String>();

    /**
     * Set by run and cleared by a successful stopDaemon. stopDaemon uses it to decide whether
     * there is anything to stop.
     */
    private static DataThread   runThread = null;

    private static Controller ctl = null;
    private static DaemonBridge sharedInstance = null;
    /**
     * Set by stopDaemon and cleared by each connect attempt. Installer.connectToDaemon reads it to
     * decide whether to keep retrying.
     */
    private static Boolean wasStopped = false;

    /**
     * This first socket is replaced in connect, and the data thread replaces it again when it
     * ends, so isRunning then reports false.
     */
    private LocalSocket         sock = new LocalSocket();

    /**
     * ctl must already exist, which getInstance ensures. Registering here routes the controller's
     * events to the overrides below.
     */
    private DaemonBridge() throws IOException {
        ctl.setEventHandler(this);
    }

    @Override
    protected void finalize() {
        try {
            sock.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finalize();
    }

    static public Controller getController() { return ctl; }
    static public boolean isRunning() {
        // Goes false once the data thread has ended, because that thread leaves an unconnected
        // fresh socket behind.
        return sharedInstance != null && sharedInstance.sock != null && sharedInstance.sock.isConnected();
    }
    static public boolean wasStopped() {
        return wasStopped;
    }

    /**
     * Loads the native libraries and creates the Controller only on first use. If that throws, the
     * exception is only printed and null is returned, while ctl may already be set. Threads that
     * call it at once get the same instance.
     */
    static synchronized public DaemonBridge getInstance() {
        if (sharedInstance == null) {
            try {
                eveusb_java.loadLibs(false);
                ctl = new Controller();
                sharedInstance = new DaemonBridge();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sharedInstance;
    }
    /**
     * Detaches the handler before dropping the controller, so the controller stops calling into
     * this bridge. The next getInstance loads the libraries again and builds both objects anew.
     */
    static public void releaseInstance() {
        if (ctl != null) {
            ctl.setEventHandler(null);
            ctl = null;
        }
        sharedInstance = null;
    }
    static public void stopDaemon(boolean silent) {
        // Set before anything else, even when no thread runs or the stop fails, so Installer's
        // reconnect loop gives up.
        wasStopped = true;
        if (runThread != null) {
            int err = ctl.stopDaemon();
            if (err == 0) {
                // The join inside stopAndWait returns only after the thread has cleared
                // deviceDatas, so the refresh below shows an empty list.
                runThread.stopAndWait();
                runThread = null;
                App.getMainActivity().refreshDeviceList(DaemonBridge.deviceDatas);
                releaseInstance();
            } else {
                String s = "Cannot stop the daemon: " + eveusb_java.strerror(err);
                Log.e(DaemonBridge.class.getName(), s);
                if (!silent)
                    App.showMessageBox(null, "Error", s, "OK");
            }
        }
    }

    /**
     * Returns true if the name is already pending, so the caller should not start another request.
     * Otherwise it records the name and returns false. The check and the add sit under one lock,
     * so two callers cannot both get false for the same name.
     */
    static public Boolean markDeviceAsWaitingForSharing(String deviceName) {
        synchronized (DaemonBridge.pendingSharingRequests) {
            if (pendingSharingRequests.contains(deviceName)) {
                Log.v("Eveusb GUI", "device " + deviceName + " is in process");
                return true;
            }
            pendingSharingRequests.add(deviceName);
            Log.v("Eveusb GUI", "device " + deviceName + " has been marked as in process, count=" + pendingSharingRequests.size());
            return false;
        }
    }
    static public void removeDeviceFromPendingSharingArray(String deviceName) {
        synchronized (DaemonBridge.pendingSharingRequests) {
            pendingSharingRequests.remove(deviceName);
            Log.v("sharing mutex", "device " + deviceName + " has been removed from list, count=" + DaemonBridge.pendingSharingRequests.size());
        }
    }
    /**
     * Only entries that hold KEY_DEVICE, meaning shared or acquired devices, count. For example,
     * with one shared device on port 3, isPortUsed(3) is true and isPortUsed(4) is false.
     */
    static public Boolean isPortUsed(int port) {
        Boolean isUsed = false;
        for (HashMap<String, Object> hashMap : deviceDatas) {
            Device device = (Device) hashMap.get(KEY_DEVICE);
            if (device != null) {
                if (device.port() == port) {
                    isUsed = true;
                    break;
                }
            }
        }
        return isUsed;
    }



    /**
     * Each attempt uses a fresh socket at the controller's socket path. On failure the socket is
     * closed and false is returned, leaving isRunning false.
     */
    private Boolean connect() {
        sock = new LocalSocket();

        String path = Controller.getSocketPath();
        LocalSocketAddress endp = new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM);

        wasStopped = false;

        try {
            sock.connect(endp);
        } catch(IOException ex) {
            ex.printStackTrace();
            try {
                sock.close();
            } catch(IOException e) {
            }
            return false;
        }
        return true;
    }

    // ======== EventHandler implementation =================================================

    @Override
    public int writeToDaemon(byte[] buf) {
        int res = 0;
        try {
            OutputStream s = sock.getOutputStream();
            s.write(buf);
            // OutputStream.write blocks until the whole buffer is written, so success always
            // reports the full length. An I/O error reports -1.
            res = buf.length;
        } catch(IOException ex) {
            ex.printStackTrace();
            res = -1;
        }
        return res;
    }

    @Override
    public int readFromDaemon(byte[] buf) {
        int res = 0;
        try {
            InputStream s = sock.getInputStream();
            res = s.read(buf);
            // The stream's -1 at end of stream becomes 0, which keeps -1 for I/O errors only.
            if (res < 0) res = 0; // assume eof == 0
        } catch(IOException ex) {
            ex.printStackTrace();
            res = -1;
        }
        return res;
    }

    @Override
    public void onError(String msg) {
        App.getMainActivity().appendToLog(1, String.format("error: %s\n", msg));
    }

    @Override
    public void onMessage(String msg, boolean incoming) {
        String fmt = "OUT";
        if (incoming) fmt = "IN";
        App.getMainActivity().appendToLog(1, String.format("%s %s\n", fmt, msg));
    }

    @Override
    public void onVersion(String version) {
        App.getMainActivity().appendToLog(String.format("version '%s'\n", version));
    }

    @Override
    public void onLicense(License license) {
        String s = String.format("license %s\n", license);
        App.getMainActivity().appendToLog(s);
    }

    @Override
    public void onLoglevel(int level) {
        String lvl = eveusb_java.getLoglevelStr(level);
        App.getMainActivity().appendToLog(String.format("loglevel %s\n", lvl));
    }

    @Override
    public void onShareLimitExceeded(Device dev, int maxshare) {
        App.getMainActivity().appendToLog(String.format("cannot share '%s', not more than %d port(s) can be shared\n", dev, maxshare));
        // Clears the pending mark so the device can be requested again.
        DaemonBridge.removeDeviceFromPendingSharingArray(dev.kernel_devname());
    }

    @Override
    public void onLocalDeviceTreeEnumerated() {
        App.getMainActivity().appendToLog(String.format("onLocalDeviceTreeEnumerated\n"));
        // The full local tree has now been reported, so the list is redrawn once here.
        App.getMainActivity().refreshDeviceList(DaemonBridge.deviceDatas);
    }

    @Override
    public void onSharedDevicesEnumerated() {
        App.getMainActivity().appendToLog(String.format("onSharedDevicesEnumerated\n"));
    }

    @Override
    public void onRemoteDevicesEnumerated() {
        App.getMainActivity().appendToLog(String.format("onRemoteDevicesEnumerated\n"));
    }

    @Override
    public void onServerFound(String hostname) {
        App.getMainActivity().appendToLog(String.format("server %s\n", hostname));
    }

    @Override
    public void onServerDeviceFound(Device dev) {
        App.getMainActivity().appendToLog(String.format("remote %s\n", dev));
    }

    @Override
    public void onServerDevicesEnumerated(String hostname) {
        App.getMainActivity().appendToLog("onServerDevicesEnumerated");
    }

    @Override
    public void onLocalDeviceInfo(String devname, DeviceInfo info) {
        App.getMainActivity().appendToLog(String.format("local %s %s, total(%d)\n", devname, info, deviceDatas.size()));

        // A copy is stored rather than the callback's own argument.
        DeviceInfo devInfo = info.clone();
        // create=true, so info for a name not yet seen adds a new entry.
        getDeviceDataWithName(devname, true).put(KEY_INFO, devInfo);
    }

    @Override
    public void onLocalAddedRemoved(String devname, int maxchild, String kernel_devname, boolean added) {
        String s = added ? "plugged" : "unplugged";
        App.getMainActivity().appendToLog(String.format("%s %s, %s, maxchild %d\n", s, devname, kernel_devname, maxchild));
        if (!added) {
            // Unplugging removes only KEY_INFO. The entry and any KEY_DEVICE it holds stay in the
            // list.
            removeDeviceDataWithName(devname);
        }
        App.getMainActivity().refreshDeviceList(DaemonBridge.deviceDatas);
    }
    /**
     * Stops at the first match. Every entry has KEY_NAME, because getDeviceDataWithName sets it on
     * creation, so the cast and equals always have a value.
     */
    static public void removeDeviceDataWithName(String name) {
        for (HashMap<String, Object> hashMap : deviceDatas) {
            String deviceName = (String) hashMap.get(KEY_NAME);
            if (deviceName.equals(name)) {
                hashMap.remove(KEY_INFO);
                break;
            }
        }
    }
    /**
     * Linear search by name. If nothing matches and create is true, it appends a map holding only
     * the name; with create false it returns null. For example, on an empty list, ("1-1", true)
     * returns {name="1-1"} and the list size becomes 1.
     */
    static public HashMap<String, Object> getDeviceDataWithName(String name, Boolean create) {
        HashMap<String, Object> resultData = null;
        for (HashMap<String, Object> hashMap : deviceDatas) {
            String deviceName = (String) hashMap.get(KEY_NAME);
            if (deviceName.equals(name)) {
                resultData = hashMap;
                break;
            }
        }
        if (resultData == null && create) {
            // create a new one
            resultData = new HashMap<String, Object>();
            resultData.put(KEY_NAME, name);
            deviceDatas.add(resultData);
        }
        return resultData;
    }

    @Override
    public void onLocalSharedUnshared(Device dev, boolean shared) {
        String s = shared ? "shared" : "unshared";
        App.getMainActivity().appendToLog(String.format("%s %s\n", s, dev));
        if (shared) {
            // Share state is keyed by the device's kernel_devname. A copy of the device is stored.
            getDeviceDataWithName(dev.kernel_devname(), true).put(KEY_DEVICE, dev.clone());
        } else {
            // create=true here too, so unsharing an unknown device leaves an entry that has only
            // its name.
            getDeviceDataWithName(dev.kernel_devname(), true).remove(KEY_DEVICE);
        }
        App.getMainActivity().refreshDeviceList(DaemonBridge.deviceDatas);


        // The pending mark is cleared after the refresh, whether the device ended up shared or
        // unshared.
        DaemonBridge.removeDeviceFromPendingSharingArray(dev.kernel_devname());
    }

    @Override
    public void onLocalAcquiredReleased(Device dev, boolean acquired) {
        String s = acquired ? "acquired" : "released";
        App.getMainActivity().appendToLog(String.format("%s %s\n", s, dev));
        // A release leaves the stored device in place; only an acquire updates it.
        if (acquired) {
            getDeviceDataWithName(dev.kernel_devname(), true).put(KEY_DEVICE, dev.clone());
        }
        App.getMainActivity().refreshDeviceList(DaemonBridge.deviceDatas);
    }

    @Override
    public void onRemoteConnecting(Device dev) {
        App.getMainActivity().appendToLog(String.format("connecting %s\n", dev));
    }

    @Override
    public void onRemoteConnected(Device dev) {
        App.getMainActivity().appendToLog(String.format("connected %s\n", dev));
    }

    @Override
    public void onRemoteReconnecting(Device dev) {
        App.getMainActivity().appendToLog(String.format("reconnecting %s\n", dev));
    }

    @Override
    public void onRemoteDisconnecting(Device dev) {
        App.getMainActivity().appendToLog(String.format("disconnecting %s\n", dev));
    }

    @Override
    public void onRemoteDisconnected(Device dev) {
        App.getMainActivity().appendToLog(String.format("disconnected %s\n", dev));
    }

    @Override
    public void onRemoteDeleted(Device dev) {
        App.getMainActivity().appendToLog(String.format("deleted %s\n", dev));
    }

    @Override
    public void onCompressionHint(boolean size_or_speed) {
        // true is logged as "best", false as "fast".
        String s = size_or_speed ? "best" : "fast";
        App.getMainActivity().appendToLog(String.format("compress %s\n", s));

    }


    public void refreshDeviceList() {
        App.getMainActivity().refreshDeviceList(DaemonBridge.deviceDatas);
    }

    /**
     * Returns true at once if already connected. The three requests below are sent before the data
     * thread starts, and their replies arrive through the callbacks once that thread pumps data. A
     * failed request is logged but does not stop startup. A caller on another thread waits for a
     * run under way and then finds it connected, so one socket and one data thread serve the app.
     */
    public synchronized Boolean run() {
        if (isRunning()) return true;

        if (!this.connect()) {
            return false;
        }

        int err = ctl.getLicense();
        if (err != 0) App.getMainActivity().appendToLog(String.format("Error %d %s\n", err, eveusb_java.strerror(err)));

        err = ctl.enumLocalDeviceTree();
        if (err != 0) App.getMainActivity().appendToLog(String.format("Error %d %s\n", err, eveusb_java.strerror(err)));

        err = ctl.enumSharedDevices();
        if (err != 0) App.getMainActivity().appendToLog(String.format("Error %d %s\n", err, eveusb_java.strerror(err)));

        // runThread is static, so stopDaemon can reach it without an instance.
        runThread = new DataThread();
        runThread.start();

        return true;
    }

    private class DataThread extends Thread {
        /**
         * Checked once per loop turn, so a call to onDataAvailable already in progress completes
         * first.
         */
        protected boolean shouldContinue = true;

        public void stopAndWait() {
            // Order: clear the flag, close the socket, then join. join blocks until run() below
            // has finished its cleanup.
            this.shouldContinue = false;

            try {
                sock.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            while(shouldContinue) {
                // Any nonzero result is logged and ends the loop.
                int err = ctl.onDataAvailable();
                if (err != 0) {
                    App.getMainActivity().appendToLog(String.format("Error %d %s\n", err, eveusb_java.strerror(err)));
                    break;
                }
            }

            // This cleanup runs however the loop ended, by stopAndWait or by an error.
            DaemonBridge.deviceDatas.clear();
            synchronized (DaemonBridge.pendingSharingRequests) {
                DaemonBridge.pendingSharingRequests.clear();
            }

            // A fresh unconnected socket makes isRunning false and lets a later connect start
            // over.
            sock = new LocalSocket();

            App.onDaemonStopped();
        }
    }
}
