/*
 * Gives public static access to log-level name conversion and error text, and loads the native
 * libraries. Loading tries the system library path first, then falls back to fixed files under the
 * Android data directory.
 */
package com.elvetro.eveusb;

public class eveusb_java
{
	public static final String libname = "eveusb_java";

	public static String getLoglevelStr(int level) {
		return eveusb_javaJNI.getLoglevelStr(level);
	}

	public static int getLoglevelValue(String loglevel) {
		return eveusb_javaJNI.getLoglevelValue(loglevel);
	}

	public static String strerror(int errnum) {
		return eveusb_javaJNI.strerror(errnum);
	}

	private static boolean loadLibrary(boolean verbose) {
		boolean ok = true;
		try {
			// The JVM maps the bare name to a platform file name, such as libeveusb_java.so on
			// Linux, and searches its library path.
			System.loadLibrary(libname);
		} catch (UnsatisfiedLinkError e) {
			ok = false;
			if (verbose) System.err.println(e);
		}
		return ok;
	}

	public static String get_writeable_rootfs() {
		String ret = System.getenv("ANDROID_DATA");
		if (ret == null || ret.isEmpty())
			ret = "/data";
		return ret;
	}

	// loadLibs first tries System.loadLibrary(); if that fails it
	// loads the native libraries one by one from the writeable
	// root filesystem and stops at the first one that fails
	//
	public static boolean loadLibs(boolean verbose) {
		boolean ok = true;
		// This first attempt is silent; when verbose, only the switch to the fallback and any
		// fallback failure are printed.
		if ( ! loadLibrary(false) ) {
			if (verbose)
				System.err.format("System.loadLibrary(%s) failed, System.load() will be used\n", libname);
			String libpath = get_writeable_rootfs() + "/opt/Elvetro/eveusb/lib/lib";
			// Each name becomes libpath + name + ".so", and the files are loaded in this order,
			// libgnustl_shared.so first; a failure ends the loop, so later files are not tried.
			for (String lib : new String[] { "gnustl_shared", "eveusb", libname })
			{
				try {
					System.load(libpath + lib + ".so");
				} catch (UnsatisfiedLinkError e) {
					ok = false;
					if (verbose)
						System.err.println(e);
					break;
				}
			}
		}
		return ok;
	}

}
