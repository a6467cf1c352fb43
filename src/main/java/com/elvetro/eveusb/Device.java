/*
 * Wraps a native Device by pointer and owns it the same way the other handles do. Its accessors
 * and toString read the native fields, and clone yields a separately owned copy.
 */
package com.elvetro.eveusb;

/**
 * Java handle for a native Device: a USB device by its kernel device name, shared on a TCP port.
 */
public class Device
{
	private long swigCPtr;
	protected boolean swigCMemOwn;
	protected Device(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	protected static long getCPtr(Device obj)
	{
		// A null Device maps to pointer zero, as Controller.localShare and the handler callbacks
		// pass it on.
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
				eveusb_javaJNI.delete_Device( swigCPtr );
			}
			swigCPtr = 0 ;
		}
	}

	/**
	 * An empty host stands for this machine.
	 */
	public Device(String host, int port, String kernel_devname) {
		// The new native Device is owned, so it lives until delete or finalization of this
		// wrapper.
		this(eveusb_javaJNI.new_Device__SWIG_0(host, port, kernel_devname), true);
	}

	public int port() {
		return eveusb_javaJNI.Device_port(swigCPtr, this);
	}

	public String kernel_devname() {
		return eveusb_javaJNI.Device_kernel_devname(swigCPtr, this);
	}

	/**
	 * A new native Device that the copy owns. Use it to keep a Device that a callback lends.
	 */
	@Override
	public Device clone() {
		// The copy's native object is freed only through the copy, independently of the original
		// wrapper.
		return new Device(eveusb_javaJNI.Device_clone(swigCPtr, this), true);
	}

	@Override
	public String toString() {
		return eveusb_javaJNI.Device_toString(swigCPtr, this);
	}

}
