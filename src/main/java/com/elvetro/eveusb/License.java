/*
 * Wraps a native license record that is reached through a raw address. Every getter and setter
 * goes straight to a native call, so the Java object holds no copy of the fields. toString builds
 * text from the five fields, and equals and hashCode both compare that text, which keeps them
 * consistent with each other. The ownership flag given at construction decides whether delete()
 * frees the native record or only forgets its address.
 */
package com.elvetro.eveusb;

import java.text.SimpleDateFormat;
import java.util.Date;

public class License
{
	/**
	 * Native address of the record; it is zero once delete() has run, and getCPtr also yields zero
	 * for a null wrapper.
	 */
	private long swigCPtr;
	/**
	 * True only when this wrapper must free the native record; the public constructor sets it,
	 * while wrappers built around callback arguments get false.
	 */
	protected boolean swigCMemOwn;
	protected License(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	protected static long getCPtr(License obj)
	{
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	@Override
	protected void finalize()
	{
		delete();
	}

	public synchronized void delete()
	{
		// The address is cleared even when it is not owned, so repeated calls (including the one
		// from finalize) free the record at most once.
		if ( swigCPtr != 0 )
		{
			if ( swigCMemOwn )
			{
				// The flag is dropped before the native free, so a second path into this block
				// cannot free the same record again.
				swigCMemOwn = false ;
				eveusb_javaJNI.delete_License( swigCPtr );
			}
			swigCPtr = 0 ;
		}
	}

	@Override
	public String toString()
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		int deviceLimit = getDeviceLimit();
		Date trialExpires = getTrialExpires();

		StringBuilder sb = new StringBuilder();

		sb.append("name '")
		  .append(getRegisteredTo())
		  .append("', type '")
		  .append(getLicenseType())
		  .append("'");

		// A negative limit is left out of the text, so two licenses that differ only in their
		// negative limits compare equal.
		if ( deviceLimit >= 0 )
			sb.append(", device limit ")
			  .append(deviceLimit);

		sb.append(", created ")
		  .append(fmt.format(getCreationTime()));

		// A zero time, meaning the epoch itself, is treated as having no trial expiry and is left
		// out.
		if ( trialExpires.getTime() != 0 )
			sb.append(", expires ")
			  .append(fmt.format(trialExpires));

		return sb.toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		// The format stops at seconds, so two creation times that differ only in milliseconds
		// still produce equal text and compare equal.
		return (obj instanceof License && obj.toString().equals(toString()));
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public License clone()
	{
		// The no-argument constructor makes a fresh native record owned by the copy, so the copy
		// outlives a non-owning source such as one passed to a callback.
		License newInfo = new License();

		newInfo.setDeviceLimit(getDeviceLimit());
		newInfo.setLicenseType(getLicenseType());
		newInfo.setRegisteredTo(getRegisteredTo());
		newInfo.setCreationTime(getCreationTime());
		newInfo.setTrialExpires(getTrialExpires());

		assert newInfo.equals(this);
		return newInfo;
	}
	public void setDeviceLimit(int value) {
		eveusb_javaJNI.License_deviceLimit_set(swigCPtr, this, value);
	}

	public int getDeviceLimit() {
		return eveusb_javaJNI.License_deviceLimit_get(swigCPtr, this);
	}

	public void setLicenseType(String value) {
		eveusb_javaJNI.License_licenseType_set(swigCPtr, this, value);
	}

	public String getLicenseType() {
		return eveusb_javaJNI.License_licenseType_get(swigCPtr, this);
	}

	public void setRegisteredTo(String value) {
		eveusb_javaJNI.License_registeredTo_set(swigCPtr, this, value);
	}

	public String getRegisteredTo() {
		return eveusb_javaJNI.License_registeredTo_get(swigCPtr, this);
	}

	public void setCreationTime(Date value) {
		eveusb_javaJNI.License_creationTime_set(swigCPtr, this, value);
	}

	public Date getCreationTime() {
		return eveusb_javaJNI.License_creationTime_get(swigCPtr, this);
	}

	public void setTrialExpires(Date value) {
		eveusb_javaJNI.License_trialExpires_set(swigCPtr, this, value);
	}

	public Date getTrialExpires() {
		return eveusb_javaJNI.License_trialExpires_get(swigCPtr, this);
	}

	public License() {
		this(eveusb_javaJNI.new_License(), true);
	}

}
