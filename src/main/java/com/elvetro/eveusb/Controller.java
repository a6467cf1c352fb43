/*
 * Wraps a native controller object behind a raw pointer. Each public method passes that pointer to
 * a JNI entry point, together with this object so that it stays reachable during the call.
 * Requests go out through the attached EventHandler. Replies come back as handler callbacks only
 * while onDataAvailable runs. A caller therefore attaches a handler first and then calls
 * onDataAvailable whenever the daemon link has data.
 */
package com.elvetro.eveusb;

/**
 * Java handle for the native Controller. It sends each request to the daemon through its
 * EventHandler's writeToDaemon and reports the replies through the handler's callbacks when
 * onDataAvailable is called. Requests return 0 or an errno-style code for strerror.
 */
public class Controller
{
	/**
	 * Address of the native object. It becomes zero once delete has run, and any later request
	 * then passes zero to native code.
	 */
	private long swigCPtr;
	protected boolean swigCMemOwn;
	protected Controller(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	protected static long getCPtr(Controller obj)
	{
		// A null wrapper maps to pointer zero for the native calls.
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
				eveusb_javaJNI.delete_Controller( swigCPtr );
			}
			swigCPtr = 0 ;
		}
	}

	public Controller() {
		// The native object allocated here is owned, so delete or finalization frees it.
		this(eveusb_javaJNI.new_Controller(), true);
	}

	/**
	 * A null handler detaches the current one, so no callback reaches it any more.
	 */
	public void setEventHandler(EventHandler handler) {
		eveusb_javaJNI.Controller_setEventHandler(swigCPtr, this, EventHandler.getCPtr(handler), handler);
	}

	public static String getSocketPath() {
		return eveusb_javaJNI.Controller_getSocketPath();
	}

	/**
	 * Reads once from the daemon and dispatches every whole line received. Returns 0, or an
	 * errno-style code at end of stream or on a read error.
	 */
	public int onDataAvailable() {
		return eveusb_javaJNI.Controller_onDataAvailable__SWIG_1(swigCPtr, this);
	}

	public int getLicense() {
		return eveusb_javaJNI.Controller_getLicense(swigCPtr, this);
	}

	public int localShare(Device dev) {
		return eveusb_javaJNI.Controller_localShare(swigCPtr, this, Device.getCPtr(dev), dev);
	}

	public int localUnshare(Device dev) {
		return eveusb_javaJNI.Controller_localUnshare(swigCPtr, this, Device.getCPtr(dev), dev);
	}

	public int enumSharedDevices() {
		return eveusb_javaJNI.Controller_enumSharedDevices(swigCPtr, this);
	}

	public int enumLocalDeviceTree() {
		return eveusb_javaJNI.Controller_enumLocalDeviceTree(swigCPtr, this);
	}

	public int stopDaemon() {
		return eveusb_javaJNI.Controller_stopDaemon(swigCPtr, this);
	}

}
