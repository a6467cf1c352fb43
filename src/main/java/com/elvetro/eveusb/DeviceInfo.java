/*
 * Wraps a native DeviceInfo whose USB descriptor fields and strings are read and written one at a
 * time through JNI getters and setters. Each accessor passes the pointer and this object. clone
 * builds a new owned object and copies every field with a get followed by a set. That makes one
 * native allocation and twenty-four JNI calls, rather than a single native copy.
 */
package com.elvetro.eveusb;

/**
 * Java handle for a native DeviceInfo: the descriptor fields and strings of a local USB device.
 */
public class DeviceInfo
{
	/**
	 * Zero after delete; getters and setters then pass zero to native code.
	 */
	private long swigCPtr;
	protected boolean swigCMemOwn;
	protected DeviceInfo(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	protected static long getCPtr(DeviceInfo obj)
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
				eveusb_javaJNI.delete_DeviceInfo( swigCPtr );
			}
			swigCPtr = 0 ;
		}
	}

	/**
	 * Copies every field into a new, owned native DeviceInfo. Use it to keep data from a
	 * borrowed DeviceInfo.
	 */
	@Override
	public DeviceInfo clone()
	{
		// The no-argument constructor allocates the native object and marks it owned. The copy is
		// therefore freed with its own wrapper and stays usable after the source is deleted.
		DeviceInfo newInfo = new DeviceInfo();

		// Copied field by field, so a field that is not listed here keeps its default value in the
		// copy.
		newInfo.setBcdUSB(getBcdUSB());
		newInfo.setDeviceClass(getDeviceClass());
		newInfo.setDeviceSubClass(getDeviceSubClass());
		newInfo.setDeviceProtocol(getDeviceProtocol());
		newInfo.setMaxPacketSize(getMaxPacketSize());
		newInfo.setIdVendor(getIdVendor());
		newInfo.setIdProduct(getIdProduct());
		newInfo.setBcdDevice(getBcdDevice());
		newInfo.setNumConfigurations(getNumConfigurations());
		newInfo.setManufacturer(getManufacturer());
		newInfo.setProduct(getProduct());
		newInfo.setSerial(getSerial());

		return newInfo;
	}
	/**
	 * Setters write into the native object that the pointer names. On a borrowed DeviceInfo the
	 * change therefore lands in the lender's object; clone first to change a private copy.
	 */
	public void setBcdUSB(int value) {
		eveusb_javaJNI.DeviceInfo_bcdUSB_set(swigCPtr, this, value);
	}

	public int getBcdUSB() {
		return eveusb_javaJNI.DeviceInfo_bcdUSB_get(swigCPtr, this);
	}

	public void setDeviceClass(int value) {
		eveusb_javaJNI.DeviceInfo_DeviceClass_set(swigCPtr, this, value);
	}

	public int getDeviceClass() {
		return eveusb_javaJNI.DeviceInfo_DeviceClass_get(swigCPtr, this);
	}

	public void setDeviceSubClass(int value) {
		eveusb_javaJNI.DeviceInfo_DeviceSubClass_set(swigCPtr, this, value);
	}

	public int getDeviceSubClass() {
		return eveusb_javaJNI.DeviceInfo_DeviceSubClass_get(swigCPtr, this);
	}

	public void setDeviceProtocol(int value) {
		eveusb_javaJNI.DeviceInfo_DeviceProtocol_set(swigCPtr, this, value);
	}

	public int getDeviceProtocol() {
		return eveusb_javaJNI.DeviceInfo_DeviceProtocol_get(swigCPtr, this);
	}

	public void setMaxPacketSize(int value) {
		eveusb_javaJNI.DeviceInfo_MaxPacketSize_set(swigCPtr, this, value);
	}

	public int getMaxPacketSize() {
		return eveusb_javaJNI.DeviceInfo_MaxPacketSize_get(swigCPtr, this);
	}

	public void setIdVendor(int value) {
		eveusb_javaJNI.DeviceInfo_idVendor_set(swigCPtr, this, value);
	}

	public int getIdVendor() {
		return eveusb_javaJNI.DeviceInfo_idVendor_get(swigCPtr, this);
	}

	public void setIdProduct(int value) {
		eveusb_javaJNI.DeviceInfo_idProduct_set(swigCPtr, this, value);
	}

	public int getIdProduct() {
		return eveusb_javaJNI.DeviceInfo_idProduct_get(swigCPtr, this);
	}

	public void setBcdDevice(int value) {
		eveusb_javaJNI.DeviceInfo_bcdDevice_set(swigCPtr, this, value);
	}

	public int getBcdDevice() {
		return eveusb_javaJNI.DeviceInfo_bcdDevice_get(swigCPtr, this);
	}

	public void setNumConfigurations(int value) {
		eveusb_javaJNI.DeviceInfo_NumConfigurations_set(swigCPtr, this, value);
	}

	public int getNumConfigurations() {
		return eveusb_javaJNI.DeviceInfo_NumConfigurations_get(swigCPtr, this);
	}

	public void setManufacturer(String value) {
		eveusb_javaJNI.DeviceInfo_manufacturer_set(swigCPtr, this, value);
	}

	public String getManufacturer() {
		return eveusb_javaJNI.DeviceInfo_manufacturer_get(swigCPtr, this);
	}

	public void setProduct(String value) {
		eveusb_javaJNI.DeviceInfo_product_set(swigCPtr, this, value);
	}

	public String getProduct() {
		return eveusb_javaJNI.DeviceInfo_product_get(swigCPtr, this);
	}

	public void setSerial(String value) {
		eveusb_javaJNI.DeviceInfo_serial_set(swigCPtr, this, value);
	}

	public String getSerial() {
		return eveusb_javaJNI.DeviceInfo_serial_get(swigCPtr, this);
	}

	/**
	 * Allocates a native DeviceInfo and owns it; clone relies on this to give the copy its own
	 * object.
	 */
	public DeviceInfo() {
		this(eveusb_javaJNI.new_DeviceInfo(), true);
	}

}
