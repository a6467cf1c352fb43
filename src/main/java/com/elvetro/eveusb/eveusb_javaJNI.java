/*
 * Declares the native entry points for controllers, licenses, device info, devices and event
 * handlers, plus static callback methods the native side uses to reach Java event handlers.
 * Instance operations take the object's native address followed by its Java wrapper. Constructors
 * return a new address and delete functions free one. Initializing the class loads the native
 * libraries and then runs the module's native setup, so the first use of any method here triggers
 * loading. Each callback wraps native object arguments in Java wrappers built with a false
 * ownership flag and forwards them to the matching EventHandler method.
 */
package com.elvetro.eveusb;

import java.util.Date;

class eveusb_javaJNI
{
	/**
	 * Returns the address of a new native controller; delete_Controller takes that address back to
	 * free it.
	 */
	public final static native long new_Controller();
	public final static native void delete_Controller(long jarg1);
	/**
	 * Passes both the controller and the handler as address-plus-wrapper pairs; the handler's
	 * methods are what the callback methods at the end of this class invoke.
	 */
	public final static native void Controller_setEventHandler(long jarg1, Controller jarg1_, long jarg2, EventHandler jarg2_);
	public final static native int Controller_Register(long jarg1, Controller jarg1_, String jarg2, String jarg3);
	/**
	 * Static in the native sense: it takes no controller address, unlike every other controller
	 * call here.
	 */
	public final static native String Controller_getSocketPath();
	/**
	 * The suffixes tell two overloads apart: _SWIG_0 takes an extra int, _SWIG_1 takes only the
	 * controller.
	 */
	public final static native int Controller_onDataAvailable__SWIG_0(long jarg1, Controller jarg1_, int jarg2);
	public final static native int Controller_onDataAvailable__SWIG_1(long jarg1, Controller jarg1_);
	public final static native void Controller_clearDataAvailable(long jarg1, Controller jarg1_);
	public final static native int Controller_findServers(long jarg1, Controller jarg1_);
	public final static native int Controller_setLoglevel(long jarg1, Controller jarg1_, int jarg2);
	public final static native int Controller_getLoglevel(long jarg1, Controller jarg1_);
	/**
	 * Returns only an int; in this class a License for an existing native record reaches Java only
	 * through the onLicense callback further down.
	 */
	public final static native int Controller_getLicense(long jarg1, Controller jarg1_);
	/**
	 * Calls that act on a device pass the device's address and wrapper as a second pair, after the
	 * controller's pair.
	 */
	public final static native int Controller_localShare(long jarg1, Controller jarg1_, long jarg2, Device jarg2_);
	public final static native int Controller_localUnshare(long jarg1, Controller jarg1_, long jarg2, Device jarg2_);
	public final static native int Controller_localUnshareAll(long jarg1, Controller jarg1_);
	public final static native int Controller_getCompressionHint(long jarg1, Controller jarg1_);
	public final static native int Controller_setCompressionHint(long jarg1, Controller jarg1_, boolean jarg2);
	public final static native int Controller_getVersion(long jarg1, Controller jarg1_);
	public final static native int Controller_localDisconnectClient(long jarg1, Controller jarg1_, long jarg2, Device jarg2_);
	/**
	 * remoteConnect is the only device call here with an extra argument, a boolean after the
	 * device pair.
	 */
	public final static native int Controller_remoteConnect(long jarg1, Controller jarg1_, long jarg2, Device jarg2_, boolean jarg3);
	public final static native int Controller_remoteDisconnect(long jarg1, Controller jarg1_, long jarg2, Device jarg2_);
	public final static native int Controller_remoteAdd(long jarg1, Controller jarg1_, long jarg2, Device jarg2_);
	public final static native int Controller_remoteDelete(long jarg1, Controller jarg1_, long jarg2, Device jarg2_);
	public final static native int Controller_enumSharedDevices(long jarg1, Controller jarg1_);
	public final static native int Controller_enumRemoteDevices(long jarg1, Controller jarg1_);
	public final static native int Controller_enumLocalDeviceTree(long jarg1, Controller jarg1_);
	/**
	 * The host string is the only argument beyond the controller; the onServerDeviceFound and
	 * onServerDevicesEnumerated callbacks below also carry device or host data.
	 */
	public final static native int Controller_findServerDevices(long jarg1, Controller jarg1_, String jarg2);
	public final static native int Controller_stopDaemon(long jarg1, Controller jarg1_);
	public final static native int Controller_reloadDaemon(long jarg1, Controller jarg1_);

	/**
	 * Each license field has a set/get pair taking the record's address; License calls these on
	 * every access instead of caching values. The two time fields cross as java.util.Date objects.
	 */
	public final static native void License_deviceLimit_set(long jarg1, License jarg1_, int jarg2);
	public final static native int License_deviceLimit_get(long jarg1, License jarg1_);
	public final static native void License_licenseType_set(long jarg1, License jarg1_, String jarg2);
	public final static native String License_licenseType_get(long jarg1, License jarg1_);
	public final static native void License_registeredTo_set(long jarg1, License jarg1_, String jarg2);
	public final static native String License_registeredTo_get(long jarg1, License jarg1_);
	public final static native void License_creationTime_set(long jarg1, License jarg1_, Date jarg2);
	public final static native Date License_creationTime_get(long jarg1, License jarg1_);
	public final static native void License_trialExpires_set(long jarg1, License jarg1_, Date jarg2);
	public final static native Date License_trialExpires_get(long jarg1, License jarg1_);
	/**
	 * Frees a native record; License.delete calls it only for wrappers whose ownership flag is
	 * still true.
	 */
	public static final native void delete_License(long jarg1);
	/**
	 * Allocates an empty record; the public License constructor wraps it with ownership set to
	 * true.
	 */
	public static final native long new_License();

	/**
	 * DeviceInfo follows the same pattern of paired accessors, with numeric USB descriptor fields
	 * crossing as int and the three text fields as String.
	 */
	public static final native long new_DeviceInfo();
	public static final native void delete_DeviceInfo(long jarg1);
	public static final native void DeviceInfo_bcdUSB_set(long jarg1, DeviceInfo jarg1_, int jarg2);
	public static final native int DeviceInfo_bcdUSB_get(long jarg1, DeviceInfo jarg1_);
	public static final native void DeviceInfo_DeviceClass_set(long jarg1, DeviceInfo jarg1_, int jarg2);
	public static final native int DeviceInfo_DeviceClass_get(long jarg1, DeviceInfo jarg1_);
	public static final native void DeviceInfo_DeviceSubClass_set(long jarg1, DeviceInfo jarg1_, int jarg2);
	public static final native int DeviceInfo_DeviceSubClass_get(long jarg1, DeviceInfo jarg1_);
	public static final native void DeviceInfo_DeviceProtocol_set(long jarg1, DeviceInfo jarg1_, int jarg2);
	public static final native int DeviceInfo_DeviceProtocol_get(long jarg1, DeviceInfo jarg1_);
	public static final native void DeviceInfo_MaxPacketSize_set(long jarg1, DeviceInfo jarg1_, int jarg2);
	public static final native int DeviceInfo_MaxPacketSize_get(long jarg1, DeviceInfo jarg1_);
	public static final native void DeviceInfo_idVendor_set(long jarg1, DeviceInfo jarg1_, int jarg2);
	public static final native int DeviceInfo_idVendor_get(long jarg1, DeviceInfo jarg1_);
	public static final native void DeviceInfo_idProduct_set(long jarg1, DeviceInfo jarg1_, int jarg2);
	public static final native int DeviceInfo_idProduct_get(long jarg1, DeviceInfo jarg1_);
	public static final native void DeviceInfo_bcdDevice_set(long jarg1, DeviceInfo jarg1_, int jarg2);
	public static final native int DeviceInfo_bcdDevice_get(long jarg1, DeviceInfo jarg1_);
	public static final native void DeviceInfo_NumConfigurations_set(long jarg1, DeviceInfo jarg1_, int jarg2);
	public static final native int DeviceInfo_NumConfigurations_get(long jarg1, DeviceInfo jarg1_);
	public static final native void DeviceInfo_manufacturer_set(long jarg1, DeviceInfo jarg1_, String jarg2);
	public static final native String DeviceInfo_manufacturer_get(long jarg1, DeviceInfo jarg1_);
	public static final native void DeviceInfo_product_set(long jarg1, DeviceInfo jarg1_, String jarg2);
	public static final native String DeviceInfo_product_get(long jarg1, DeviceInfo jarg1_);
	public static final native void DeviceInfo_serial_set(long jarg1, DeviceInfo jarg1_, String jarg2);
	public static final native String DeviceInfo_serial_get(long jarg1, DeviceInfo jarg1_);

	/**
	 * Three Device constructors, told apart by suffix and argument list: (String, int, String),
	 * (String, String, int, String, String) and (String, boolean).
	 */
	public static final native long new_Device__SWIG_0(String jarg1, int jarg2, String jarg3);
	public static final native long new_Device__SWIG_1(String jarg1, String jarg2, int jarg3, String jarg4, String jarg5);
	public static final native long new_Device__SWIG_2(String jarg1, boolean jarg2);
	public static final native void delete_Device(long jarg1);
	/**
	 * Device exposes named accessors rather than field pairs; setUsbPort and setUsbHub return a
	 * boolean, while the other setters return nothing.
	 */
	public static final native boolean Device_isValid(long jarg1, Device jarg1_);
	public static final native String Device_devicenick(long jarg1, Device jarg1_);
	public static final native void Device_setDeviceNick(long jarg1, Device jarg1_, String jarg2);
	public static final native String Device_devicename(long jarg1, Device jarg1_);
	public static final native void Device_setDeviceName(long jarg1, Device jarg1_, String jarg2);
	public static final native String Device_host(long jarg1, Device jarg1_);
	public static final native int Device_port(long jarg1, Device jarg1_);
	public static final native String Device_password(long jarg1, Device jarg1_);
	public static final native void Device_setPassword(long jarg1, Device jarg1_, String jarg2);
	public static final native String Device_usbport(long jarg1, Device jarg1_);
	public static final native boolean Device_setUsbPort(long jarg1, Device jarg1_, String jarg2);
	public static final native String Device_usbhub(long jarg1, Device jarg1_);
	public static final native boolean Device_setUsbHub(long jarg1, Device jarg1_, String jarg2);
	public static final native String Device_kernel_devname(long jarg1, Device jarg1_);
	public static final native String Device_sharedWith(long jarg1, Device jarg1_);
	public static final native void Device_setSharedWith(long jarg1, Device jarg1_, String jarg2);
	public static final native boolean Device_authorization(long jarg1, Device jarg1_);
	public static final native void Device_setAuthorization(long jarg1, Device jarg1_, boolean jarg2);
	public static final native boolean Device_compression(long jarg1, Device jarg1_);
	public static final native void Device_setCompression(long jarg1, Device jarg1_, boolean jarg2);
	public static final native boolean Device_encryption(long jarg1, Device jarg1_);
	public static final native void Device_setEncryption(long jarg1, Device jarg1_, boolean jarg2);
	public static final native boolean Device_isLocal(long jarg1, Device jarg1_);
	public static final native boolean Device_isRemote(long jarg1, Device jarg1_);
	public static final native boolean Device_isReverse(long jarg1, Device jarg1_);
	public static final native String Device_reverse_host(long jarg1, Device jarg1_);
	public static final native boolean Device_hasPassword(long jarg1, Device jarg1_);
	/**
	 * isa, equal_to, less and update all take a second device as a second address-and-wrapper
	 * pair.
	 */
	public static final native boolean Device_isa(long jarg1, Device jarg1_, long jarg2, Device jarg2_);
	public static final native boolean Device_equal_to(long jarg1, Device jarg1_, long jarg2, Device jarg2_);
	public static final native boolean Device_less(long jarg1, Device jarg1_, long jarg2, Device jarg2_);
	/**
	 * Returns a bare native address rather than a wrapper, so the caller must wrap it.
	 */
	public static final native long Device_clone(long jarg1, Device jarg1_);
	public static final native int Device_hashCode(long jarg1, Device jarg1_);
	public static final native boolean Device_update(long jarg1, Device jarg1_, long jarg2, Device jarg2_);
	public static final native String Device_toString(long jarg1, Device jarg1_);
	public static final native String Device_toStringWithPwd(long jarg1, Device jarg1_);

	public static final native long new_EventHandler();
	public static final native void delete_EventHandler(long jarg1);

	/**
	 * Takes the handler object, its native address and two flags, one for memory ownership and one
	 * for a weak global reference.
	 */
	public static final native void EventHandler_director_connect(EventHandler obj, long cptr, boolean mem_own, boolean weak_global);
	/**
	 * Passes the handler and its address with one boolean that selects which way ownership
	 * changes.
	 */
	public static final native void EventHandler_change_ownership(EventHandler obj, long cptr, boolean take_or_release);

	/**
	 * The buffer calls pass a byte array and return an int; the matching static callbacks below
	 * send native calls for these back to the Java handler.
	 */
	public static final native int EventHandler_writeToDaemon(long jarg1, EventHandler jarg1_, byte[] jarg2);
	public static final native int EventHandler_readFromDaemon(long jarg1, EventHandler jarg1_, byte[] jarg2);
	public static final native void EventHandler_onError(long jarg1, EventHandler jarg1_, String jarg2);
	public static final native void EventHandler_onMessage(long jarg1, EventHandler jarg1_, String jarg2, boolean jarg3);
	public static final native void EventHandler_onVersion(long jarg1, EventHandler jarg1_, String jarg2);
	public static final native void EventHandler_onLicense(long jarg1, EventHandler jarg1_, long jarg2, License jarg2_);
	public static final native void EventHandler_onLoglevel(long jarg1, EventHandler jarg1_, int jarg2);
	public static final native void EventHandler_onShareLimitExceeded(long jarg1, EventHandler jarg1_, long jarg2, Device jarg2_, int jarg3);
	public static final native void EventHandler_onLocalDeviceTreeEnumerated(long jarg1, EventHandler jarg1_);
	public static final native void EventHandler_onSharedDevicesEnumerated(long jarg1, EventHandler jarg1_);
	public static final native void EventHandler_onRemoteDevicesEnumerated(long jarg1, EventHandler jarg1_);
	public static final native void EventHandler_onServerFound(long jarg1, EventHandler jarg1_, String jarg2);
	public static final native void EventHandler_onServerDeviceFound(long jarg1, EventHandler jarg1_, long jarg2, Device jarg2_);
	public static final native void EventHandler_onServerDevicesEnumerated(long jarg1, EventHandler jarg1_, String jarg2);
	public static final native void EventHandler_onLocalDeviceInfo(long jarg1, EventHandler jarg1_, String jarg2, long jarg3, DeviceInfo jarg3_);
	public static final native void EventHandler_onLocalAddedRemoved(long jarg1, EventHandler jarg1_, String jarg2, int jarg3, String jarg4, boolean jarg5);
	public static final native void EventHandler_onLocalSharedUnshared(long jarg1, EventHandler jarg1_, long jarg2, Device jarg2_, boolean jarg3);
	public static final native void EventHandler_onLocalAcquiredReleased(long jarg1, EventHandler jarg1_, long jarg2, Device jarg2_, boolean jarg3);
	public static final native void EventHandler_onRemoteConnecting(long jarg1, EventHandler jarg1_, long jarg2, Device jarg2_);
	public static final native void EventHandler_onRemoteConnected(long jarg1, EventHandler jarg1_, long jarg2, Device jarg2_);
	public static final native void EventHandler_onRemoteReconnecting(long jarg1, EventHandler jarg1_, long jarg2, Device jarg2_);
	public static final native void EventHandler_onRemoteDisconnecting(long jarg1, EventHandler jarg1_, long jarg2, Device jarg2_);
	public static final native void EventHandler_onRemoteDisconnected(long jarg1, EventHandler jarg1_, long jarg2, Device jarg2_);
	public static final native void EventHandler_onRemoteDeleted(long jarg1, EventHandler jarg1_, long jarg2, Device jarg2_);
	public static final native void EventHandler_onCompressionHint(long jarg1, EventHandler jarg1_, boolean jarg2);

	/**
	 * Free functions with no object address; eveusb_java calls them and makes them public, because
	 * this class is package-private.
	 */
	public static final native String getLoglevelStr(int jarg1);
	public static final native int getLoglevelValue(String jarg1);
	public static final native String strerror(int jarg1);

	/**
	 * Private, so only the static block below calls it.
	 */
	private static final native void swig_module_init();

	static {
		// Runs once when the class is first initialized. The libraries must be in place before
		// swig_module_init, which is itself one of the native methods they provide.
		eveusb_java.loadLibs(false); // load native libraries
		swig_module_init();
	}

	// Directors
	public static int SwigDirector_EventHandler_writeToDaemon(EventHandler self, byte[] buf)
	{
		// The handler's int result goes back to the native caller unchanged, as does the
		// readFromDaemon result below.
		return self.writeToDaemon(buf);
	}

	public static int SwigDirector_EventHandler_readFromDaemon(EventHandler self, byte[] buf)
	{
		return self.readFromDaemon(buf);
	}


	public static void SwigDirector_EventHandler_onError(EventHandler self, String error)
	{
		self.onError(error);
	}

	public static void SwigDirector_EventHandler_onMessage(EventHandler self, String message, boolean incoming)
	{
		self.onMessage(message,incoming);
	}


	public static void SwigDirector_EventHandler_onVersion(EventHandler self, String version)
	{
		self.onVersion(version);
	}


	/**
	 * The record arrives as a bare address and is wrapped with ownership false, so the wrapper's
	 * delete or finalize only clears its address and never frees the record. License.clone gives
	 * an owned copy.
	 */
	public static void SwigDirector_EventHandler_onLicense(EventHandler self, long license_cptr)
	{
		self.onLicense(new License(license_cptr,false));
	}


	public static void SwigDirector_EventHandler_onLoglevel(EventHandler self, int level)
	{
		self.onLoglevel(level);
	}


	/**
	 * The int max is forwarded unchanged beside the wrapped device.
	 */
	public static void SwigDirector_EventHandler_onShareLimitExceeded(EventHandler self, long device_cptr, int max)
	{
		self.onShareLimitExceeded(new Device(device_cptr,false),max);
	}


	public static void SwigDirector_EventHandler_onLocalDeviceTreeEnumerated(EventHandler self)
	{
		self.onLocalDeviceTreeEnumerated();
	}


	public static void SwigDirector_EventHandler_onSharedDevicesEnumerated(EventHandler self)
	{
		self.onSharedDevicesEnumerated();
	}


	public static void SwigDirector_EventHandler_onRemoteDevicesEnumerated(EventHandler self)
	{
		self.onRemoteDevicesEnumerated();
	}


	public static void SwigDirector_EventHandler_onServerFound(EventHandler self, String hostname)
	{
		self.onServerFound(hostname);
	}


	/**
	 * A new wrapper is built on every call, so two calls for the same address give the handler two
	 * distinct Java objects.
	 */
	public static void SwigDirector_EventHandler_onServerDeviceFound(EventHandler self, long device_cptr)
	{
		self.onServerDeviceFound(new Device(device_cptr,false));
	}


	public static void SwigDirector_EventHandler_onServerDevicesEnumerated(EventHandler self, String hostname)
	{
		self.onServerDevicesEnumerated(hostname);
	}


	/**
	 * The device path string is forwarded as is, and the info record gets a wrapper with the same
	 * false flag.
	 */
	public static void SwigDirector_EventHandler_onLocalDeviceInfo(EventHandler self, String dev_path, long devinfo_cptr)
	{
		self.onLocalDeviceInfo(dev_path, new DeviceInfo(devinfo_cptr,false));
	}


	/**
	 * No native objects take part here: all four values are plain Java types and pass straight
	 * through.
	 */
	public static void SwigDirector_EventHandler_onLocalAddedRemoved(EventHandler self, String dev_path, int maxchild, String kernel_devname, boolean added)
	{
		self.onLocalAddedRemoved(dev_path, maxchild, kernel_devname, added);
	}


	/**
	 * A single callback covers both directions, and the boolean tells sharing from unsharing;
	 * acquired and released below work the same way.
	 */
	public static void SwigDirector_EventHandler_onLocalSharedUnshared(EventHandler self, long device_cptr, boolean shared)
	{
		self.onLocalSharedUnshared(new Device(device_cptr,false),shared);
	}


	public static void SwigDirector_EventHandler_onLocalAcquiredReleased(EventHandler self, long device_cptr, boolean acquired)
	{
		self.onLocalAcquiredReleased(new Device(device_cptr,false),acquired);
	}


	/**
	 * The connection-state callbacks from here to onRemoteDeleted share one shape: a Device
	 * wrapper with a false flag and no other data.
	 */
	public static void SwigDirector_EventHandler_onRemoteConnecting(EventHandler self, long device_cptr)
	{
		self.onRemoteConnecting(new Device(device_cptr,false));
	}


	public static void SwigDirector_EventHandler_onRemoteConnected(EventHandler self, long device_cptr)
	{
		self.onRemoteConnected(new Device(device_cptr,false));
	}


	public static void SwigDirector_EventHandler_onRemoteReconnecting(EventHandler self, long device_cptr)
	{
		self.onRemoteReconnecting(new Device(device_cptr,false));
	}


	public static void SwigDirector_EventHandler_onRemoteDisconnecting(EventHandler self, long device_cptr)
	{
		self.onRemoteDisconnecting(new Device(device_cptr,false));
	}


	public static void SwigDirector_EventHandler_onRemoteDisconnected(EventHandler self, long device_cptr)
	{
		self.onRemoteDisconnected(new Device(device_cptr,false));
	}


	public static void SwigDirector_EventHandler_onRemoteDeleted(EventHandler self, long device_cptr)
	{
		self.onRemoteDeleted(new Device(device_cptr,false));
	}

	/**
	 * A plain boolean forwarded to the handler with no wrapping.
	 */
	public static void SwigDirector_EventHandler_onCompressionHint(EventHandler self, boolean on)
	{
		self.onCompressionHint(on);
	}

}
