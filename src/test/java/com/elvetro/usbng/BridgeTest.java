/*
 * Exercises the native bridge without any activity. Library loading falls back to the unpacked
 * daemon package, License formats and compares its fields, and strerror and the log level lookups
 * map codes and names. Every test after the first unpacks the package first so the libraries can
 * load.
 */
package com.elvetro.usbng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elvetro.eveusb.License;
import com.elvetro.eveusb.LogLevel;
import com.elvetro.eveusb.eveusb_java;

import org.junit.Test;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The native bridge's own calls: the libraries' loading, License's text, equality and clone,
 * strerror and the log level names.
 */
public class BridgeTest extends Harness {

    @Test
    public void loadLibsFallsBackToTheInstalledPackage() throws Exception {
        // freshDevice left no package, so loading returns false instead of throwing.
        assertFalse(eveusb_java.loadLibs(false));
        unpack();
        assertTrue(eveusb_java.loadLibs(false));
    }

    @Test
    public void licenseTextEqualityAndClone() throws Exception {
        unpack();
        Date created = new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime();
        License license = new License();
        license.setRegisteredTo("Ann");
        license.setLicenseType("trial");
        license.setDeviceLimit(2);
        license.setCreationTime(created);
        // An expiry at epoch zero is left out of the text. Below, a device limit of -1 is left out
        // as well, while an expiry one day after creation is shown.
        license.setTrialExpires(new Date(0));
        assertEquals("name 'Ann', type 'trial', device limit 2, created 2026.01.02 03:04:05", license.toString());
        license.setDeviceLimit(-1);
        license.setTrialExpires(new Date(created.getTime() + 86400000L));
        assertEquals("name 'Ann', type 'trial', created 2026.01.02 03:04:05, expires 2026.01.03 03:04:05",
                license.toString());

        License copy = license.clone();
        assertEquals(license, copy);
        // A 999 ms shift in creation time leaves the two equal and their hashes equal.
        copy.setCreationTime(new Date(created.getTime() + 999));
        assertEquals(license, copy);
        assertEquals(license.hashCode(), copy.hashCode());
        copy.setRegisteredTo("Bob");
        assertNotEquals(license, copy);
        // Renaming the copy leaves the original unchanged, so clone gave it a separate native
        // object.
        assertEquals("Ann", license.getRegisteredTo());
    }

    @Test
    public void strerrorAndLogLevelNames() throws Exception {
        unpack();
        assertEquals("Connection reset by peer", eveusb_java.strerror(104));
        assertEquals("emerg", eveusb_java.getLoglevelStr(LogLevel.LOG_EMERG));
        assertEquals("debug", eveusb_java.getLoglevelStr(LogLevel.LOG_DEBUG));
        assertEquals(LogLevel.LOG_WARNING, eveusb_java.getLoglevelValue("warning"));
        // An unknown level name yields -1 rather than an exception.
        assertEquals(-1, eveusb_java.getLoglevelValue("verbose"));
    }
}
