/*
 * Carries both directions of a Controller's daemon link. writeToDaemon and readFromDaemon move raw
 * bytes in byte arrays, and the on* methods receive parsed replies and events. Native code calls
 * back into these methods on the Java object, so a subclass overrides them to do the actual I/O
 * and react to events. The base versions only forward to the native implementation. The wrapper
 * has to stay reachable for as long as a Controller holds it.
 */
package com.elvetro.eveusb;

/**
 * Receives the daemon traffic and events of a Controller. A director: the constructor connects
 * this Java object to its native handler, so native code calls the overrides of a subclass
 * through eveusb_javaJNI's SwigDirector_ methods. Each method here calls its native base.
 */
public class EventHandler
{
	private long swigCPtr;
	protected boolean swigCMemOwn;
	protected EventHandler(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	protected static long getCPtr(EventHandler obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	@Override
	protected void finalize()
	{
		delete();
	}

	/**
	 * Frees the native object only if this wrapper owns it, at most once.
	 */
	public synchronized void delete()
	{
		if ( swigCPtr != 0 )
		{
			if ( swigCMemOwn )
			{
				swigCMemOwn = false ;
				eveusb_javaJNI.delete_EventHandler( swigCPtr );
			}
			swigCPtr = 0 ;
		}
	}

	public EventHandler() {
		this(eveusb_javaJNI.new_EventHandler(), true);
		// Must follow the this(...) call, because the connect needs the pointer and ownership flag
		// that call stored. From this point on, native code can reach the Java overrides of this
		// object.
		eveusb_javaJNI.EventHandler_director_connect(this, swigCPtr, swigCMemOwn, true);
	}

	public int writeToDaemon(byte[] buf) {
		// Controller sends each request through here, so an override decides where the bytes go.
		return eveusb_javaJNI.EventHandler_writeToDaemon(swigCPtr, this, buf);
	}

	public int readFromDaemon(byte[] buf) {
		// An override supplies the bytes from the daemon in buf.
		return eveusb_javaJNI.EventHandler_readFromDaemon(swigCPtr, this, buf);
	}

	public void onError(String error) {
		eveusb_javaJNI.EventHandler_onError(swigCPtr, this, error);
	}

	/**
	 * incoming separates lines received from the daemon from requests sent to it.
	 */
	public void onMessage(String message, boolean incoming) {
		eveusb_javaJNI.EventHandler_onMessage(swigCPtr, this, message, incoming);
	}

	public void onVersion(String version) {
		eveusb_javaJNI.EventHandler_onVersion(swigCPtr, this, version);
	}

	public void onLicense(License license) {
		// Object arguments follow the same pattern: the pointer goes with its wrapper, which keeps
		// the wrapper reachable while native code uses that pointer.
		eveusb_javaJNI.EventHandler_onLicense(swigCPtr, this, License.getCPtr(license), license);
	}

	public void onLoglevel(int level) {
		eveusb_javaJNI.EventHandler_onLoglevel(swigCPtr, this, level);
	}

	public void onShareLimitExceeded(Device dev, int max) {
		eveusb_javaJNI.EventHandler_onShareLimitExceeded(swigCPtr, this, Device.getCPtr(dev), dev, max);
	}

	public void onLocalDeviceTreeEnumerated() {
		eveusb_javaJNI.EventHandler_onLocalDeviceTreeEnumerated(swigCPtr, this);
	}

	public void onSharedDevicesEnumerated() {
		eveusb_javaJNI.EventHandler_onSharedDevicesEnumerated(swigCPtr, this);
	}

	public void onRemoteDevicesEnumerated() {
		eveusb_javaJNI.EventHandler_onRemoteDevicesEnumerated(swigCPtr, this);
	}

	public void onServerFound(String hostname) {
		eveusb_javaJNI.EventHandler_onServerFound(swigCPtr, this, hostname);
	}

	public void onServerDeviceFound(Device dev) {
		// Devices handed to callbacks are lent; clone one to keep it after the callback returns.
		eveusb_javaJNI.EventHandler_onServerDeviceFound(swigCPtr, this, Device.getCPtr(dev), dev);
	}

	public void onServerDevicesEnumerated(String hostname) {
		eveusb_javaJNI.EventHandler_onServerDevicesEnumerated(swigCPtr, this, hostname);
	}

	public void onLocalDeviceInfo(String dev_path, DeviceInfo info) {
		// info is lent in the same way; DeviceInfo.clone copies its fields into an owned object.
		eveusb_javaJNI.EventHandler_onLocalDeviceInfo(swigCPtr, this, dev_path, DeviceInfo.getCPtr(info), info);
	}

	public void onLocalAddedRemoved(String dev_path, int maxchild, String kernel_devname, boolean added) {
		eveusb_javaJNI.EventHandler_onLocalAddedRemoved(swigCPtr, this, dev_path, maxchild, kernel_devname, added);
	}

	public void onLocalSharedUnshared(Device dev, boolean shared) {
		eveusb_javaJNI.EventHandler_onLocalSharedUnshared(swigCPtr, this, Device.getCPtr(dev), dev, shared);
	}

	public void onLocalAcquiredReleased(Device dev, boolean acquired) {
		eveusb_javaJNI.EventHandler_onLocalAcquiredReleased(swigCPtr, this, Device.getCPtr(dev), dev, acquired);
	}

	public void onRemoteConnecting(Device dev) {
		eveusb_javaJNI.EventHandler_onRemoteConnecting(swigCPtr, this, Device.getCPtr(dev), dev);
	}

	public void onRemoteConnected(Device dev) {
		eveusb_javaJNI.EventHandler_onRemoteConnected(swigCPtr, this, Device.getCPtr(dev), dev);
	}

	public void onRemoteReconnecting(Device dev) {
		eveusb_javaJNI.EventHandler_onRemoteReconnecting(swigCPtr, this, Device.getCPtr(dev), dev);
	}

	public void onRemoteDisconnecting(Device dev) {
		eveusb_javaJNI.EventHandler_onRemoteDisconnecting(swigCPtr, this, Device.getCPtr(dev), dev);
	}

	public void onRemoteDisconnected(Device dev) {
		eveusb_javaJNI.EventHandler_onRemoteDisconnected(swigCPtr, this, Device.getCPtr(dev), dev);
	}

	public void onRemoteDeleted(Device dev) {
		eveusb_javaJNI.EventHandler_onRemoteDeleted(swigCPtr, this, Device.getCPtr(dev), dev);
	}

	public void onCompressionHint(boolean on) {
		eveusb_javaJNI.EventHandler_onCompressionHint(swigCPtr, this, on);
	}

}
