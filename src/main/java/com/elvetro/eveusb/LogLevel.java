/*
 * Integer log severities in syslog order, from 0 (most severe) to 7 (debug), passed as plain ints
 * to the level calls.
 */
package com.elvetro.eveusb;

public final class LogLevel
{
	public static final int LOG_EMERG   = 0;
	public static final int LOG_ALERT   = 1;
	public static final int LOG_CRIT    = 2;
	public static final int LOG_ERR     = 3;
	public static final int LOG_WARNING = 4;
	public static final int LOG_NOTICE  = 5;
	public static final int LOG_INFO    = 6;
	public static final int LOG_DEBUG   = 7;
}
