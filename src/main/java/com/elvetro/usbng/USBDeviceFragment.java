/*
 * Shows one USB device as a fragment with a title, a description, a status image and Share/Unshare
 * buttons, or shows a daemon or no-device status message when no device name is set. Device state
 * comes in through newInstance or setDeviceNameAndInfo, and update() copies it into the views once
 * they exist. onCreateView inflates the views, wires both buttons to DaemonBridge's controller,
 * calls update(), then scales every control to the usable screen height. A non-null Device means
 * the device is shared, so Unshare is shown instead of Share.
 */
package com.elvetro.usbng;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvetro.eveusb.Device;
import com.elvetro.eveusb.DeviceInfo;

import java.io.IOException;
import java.net.ServerSocket;

public class USBDeviceFragment extends Fragment {

    /**
     * Static, so every fragment instance draws ports from the same counter. It is incremented
     * before each probe, so the first port tried is 30001.
     */
    static int nextPort = 30000;

    private DeviceInfo  mDeviceInfo = null;
    private String      mDeviceName = null;
    /**
     * update() reads non-null as shared; the share click sets it to the Device it creates.
     */
    private Device      mDevice = null;

    private TextView    mTextTitle = null;
    private TextView    mTextDescription = null;
    private ImageView   mImageViewStatus = null;
    private Button      mButtonShare = null;
    private Button      mButtonUnshare = null;


    /**
     * Values go into fields rather than an arguments Bundle. A fragment the framework rebuilds
     * through the empty constructor therefore starts with all three null, and update() shows the
     * status messages.
     */
    public static USBDeviceFragment newInstance(String deviceName, DeviceInfo deviceInfo, Device device) {
        USBDeviceFragment fragment = new USBDeviceFragment();
        fragment.mDeviceInfo = deviceInfo;
        fragment.mDeviceName = deviceName;
        fragment.mDevice = device;
        return fragment;
    }

    public USBDeviceFragment() {
        // Required empty public constructor
    }

    public String getDeviceName(){
        return mDeviceName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because this view is wrapped in a centering LinearLayout further
        // down, and that wrapper is what gets returned.
        View view = inflater.inflate(R.layout.usbdevice_fragment, container, false);

        mTextTitle = view.findViewById(R.id.textViewTitle);
        mTextDescription = view.findViewById(R.id.textViewDescription);
        mImageViewStatus = view.findViewById(R.id.imageViewDeviceStatus);
        mButtonShare = view.findViewById(R.id.buttonShare);
        mButtonUnshare = view.findViewById(R.id.buttonUnshare);

        //Register for creating context menu
        registerForContextMenu(mTextTitle);
        mTextTitle.setBackgroundColor(getResources().getColor(R.color.mainback));
        mTextDescription.setBackgroundColor(getResources().getColor(R.color.mainback));
        mImageViewStatus.setBackgroundColor(getResources().getColor(R.color.mainback));

        //Register click event for sharing the device
        mButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clicks do nothing until device info has been supplied.
                if (mDeviceInfo!=null){
                    // When the bridge accepts the waiting mark, no Device is created here.
                    // Otherwise a Device is built on a freshly probed port, stored, and passed to
                    // localShare.
                    if (DaemonBridge.markDeviceAsWaitingForSharing(mDeviceName)){
                        Log.v("eveusb", "Device is WaitingForSharing");
                    }else {
                        Device device = new Device("", getUnusedTcpPort(), mDeviceName);
                        App.getMainActivity().appendToLog(String.format("SHARE DEVICE!!!!\n"));
                        // Stored before localShare so that later update() calls and the Unshare
                        // click refer to this same Device.
                        mDevice = device;
                        DaemonBridge.getController().localShare(mDevice);
                    }
                }
            }

            // Skips ports the bridge reports as used, then probes each remaining port by binding
            // and closing a ServerSocket; a bind failure moves on to the next port. Past 65530 the
            // counter wraps to 30000, and that port is tested directly, e.g. 65530 becomes 65531,
            // then 30000. The loop never ends if no port passes, and the port is only known to be
            // free at the moment of the probe.
            private int getUnusedTcpPort(){
                while (true) { // Infinite loop.
                    nextPort++;
                    if (nextPort > 65530) nextPort = 30000;
                    if (DaemonBridge.isPortUsed(nextPort)) continue;
                    try {
                        ServerSocket sock = new ServerSocket(nextPort);
                        sock.close();
                        break;
                    } catch (IOException ex) {
                        continue; // Try the next port.
                    }
                }
                return nextPort;
            }
        });


        //Register click event for stopping sharing of the device
        mButtonUnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mDeviceInfo!=null) {
                    App.getMainActivity().appendToLog(String.format("STOP SHARING DEVICE!!!!\n"));
                    // Unshares whatever Device is currently stored, either from the share click or
                    // from newInstance/setDeviceNameAndInfo.
                    DaemonBridge.getController().localUnshare(mDevice);
                }
            }
        });

        // Must run after the findViewById calls, because update() returns early while
        // mImageViewStatus is null.
        update();

        Typeface robotoTypeface =  Typeface.createFromAsset(App.mainActivity.getAssets(), "roboto-regular.ttf");

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        layout.addView(view);

        // Resize controls
        RelativeLayout.LayoutParams layoutParams;
        int resourceId;
        Display display = App.getMainActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Usable height is the screen height minus the navigation and status bar heights. Each is
        // subtracted only when its system dimen exists, meaning getIdentifier returned a non-zero
        // id.
        float heightPixels = screenSize.y;
        Resources resources = App.mainActivity.getResources();
        resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            heightPixels -= resources.getDimensionPixelSize(resourceId);
        }
        resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            heightPixels -= getResources().getDimensionPixelSize(resourceId);
        }
        // Every size below is a design value for a 1701 px usable height, scaled by this ratio. At
        // 1701 px the ratio is 1.0 and the title text is 72 px; at 850.5 px it is 0.5, giving 36
        // px text and 57 px margins.
        float koef = heightPixels / 1701.0f;
        // The casts require these views' parent in usbdevice_fragment to be a RelativeLayout.
        layoutParams = (RelativeLayout.LayoutParams)mTextTitle.getLayoutParams();
        layoutParams.setMargins(0, (int)(114.0f * koef), 0, (int)(114.0f * koef));
        layoutParams.width = screenSize.x;
        mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 72.0f * koef);
        mTextTitle.setTypeface(robotoTypeface);
        // Text Description
        layoutParams = (RelativeLayout.LayoutParams)mTextDescription.getLayoutParams();
        layoutParams.setMargins(0, (int)(90.0f * koef), 0, (int)(118.0f * koef));
        // About 79.17% of the screen width; for example, 1080 px gives 855 px.
        layoutParams.width = (int)(0.7916666666666666 * screenSize.x);
        mTextDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48.0f * koef);
        mTextDescription.setTypeface(robotoTypeface);
        // ImageViewStatus
        layoutParams = (RelativeLayout.LayoutParams)mImageViewStatus.getLayoutParams();
        // Kept square: 512 by 512 px at a ratio of 1.0.
        layoutParams.width = (int)(512.0f * koef);
        layoutParams.height = (int)(512.0f * koef);
        // mButtonShare
        layoutParams = (RelativeLayout.LayoutParams)mButtonShare.getLayoutParams();
        // Both buttons get identical size and text size, since only one of them is visible at a
        // time.
        layoutParams.width = (int)(740.0f * koef);
        layoutParams.height = (int)(200.0f * koef);
        mButtonShare.setTextSize(TypedValue.COMPLEX_UNIT_PX, 72.0f * koef);
        mButtonShare.setTypeface(robotoTypeface);
        // mButtonUnshare
        layoutParams = (RelativeLayout.LayoutParams)mButtonUnshare.getLayoutParams();
        layoutParams.width = (int)(740.0f * koef);
        layoutParams.height = (int)(200.0f * koef);
        mButtonUnshare.setTextSize(TypedValue.COMPLEX_UNIT_PX, 72.0f * koef);
        mButtonUnshare.setTypeface(robotoTypeface);

        return layout;
    }

    /**
     * Does not refresh the views; call update() afterwards for the change to show.
     */
    public void setDeviceNameAndInfo(String deviceName, DeviceInfo deviceInfo, Device device) {
        mDeviceInfo = deviceInfo;
        mDeviceName = deviceName;
        mDevice = device;
    }

    public void update(){
        // Does nothing before the view exists or while the fragment is detached. Values set
        // earlier are applied by the update() call in onCreateView.
        if (!isAdded() || mImageViewStatus==null){
            return;
        }
        // The status image's selected state tracks only whether a device name is present.
        mImageViewStatus.setSelected(mDeviceName!=null);
        if (mDeviceName!=null){
            // An empty product string falls back to the generic title, the same as missing info.
            if (mDeviceInfo==null || mDeviceInfo.getProduct().isEmpty()) {
                mTextTitle.setText("USB Device");
            }else{
                mTextTitle.setText(mDeviceInfo.getProduct());
            }
            if (mDeviceInfo==null){
                mTextDescription.setText("Device info\ninfo2\ninfo3");
            }else{
                mTextDescription.setText(getDeviceClassName(mDeviceInfo.getDeviceClass()));
            }
            // Exactly one of the two buttons is visible, chosen by whether a Device is held.
            mButtonShare.setVisibility((mDevice==null)?View.VISIBLE:View.INVISIBLE);
            mButtonUnshare.setVisibility((mDevice==null)?View.INVISIBLE:View.VISIBLE);
        }else{
            // Checked in order: daemon not installed, then not running, then running with no
            // device. Only the first matching message is shown.
            if (!Installer.isDaemonInstalled()){
                mTextTitle.setText(App.mainActivity.getResources().getString(R.string.daemon_not_installed_title));
                mTextDescription.setText(App.mainActivity.getResources().getString(R.string.daemon_not_installed_description));
            }else {
                if (!DaemonBridge.isRunning()) {
                    mTextTitle.setText(App.mainActivity.getResources().getString(R.string.daemon_not_started_title));
                    mTextDescription.setText(App.mainActivity.getResources().getString(R.string.daemon_not_started_description));
                } else {
                    mTextTitle.setText(App.mainActivity.getResources().getString(R.string.no_device_title));
                    mTextDescription.setText(App.mainActivity.getResources().getString(R.string.no_device_description));
                }
            }
            // With no device, neither sharing action is offered.
            mButtonShare.setVisibility(View.INVISIBLE);
            mButtonUnshare.setVisibility(View.INVISIBLE);
        }
    }

    private CharSequence getDeviceClassName(int dc) {
        // Formatted in upper-case hex with two digits: class 9 gives "USBClass09h" and 224 gives
        // "USBClassE0h".
        String szKey = String.format("USBClass%02Xh", dc);

        // getIdentifier returns 0 when no string resource has that name, which selects
        // USBClassUnknown. Values above 255 produce a key with more hex digits, e.g. 256 gives
        // "USBClass100h".
        int stringDeviceClassID = getResources().getIdentifier(szKey, "string", App.mainActivity.getPackageName());
        String stringDeviceClass;
        if (stringDeviceClassID == 0){
            stringDeviceClass = getString(R.string.USBClassUnknown);
        }else{
            stringDeviceClass = getString(stringDeviceClassID);
        }
		return stringDeviceClass;

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // No device state is written to the Bundle, so only what the superclass saves survives
        // recreation.
        super.onSaveInstanceState(savedInstanceState);
    }

}
