/*
 * Stand-in for libeveusb, the native eveusb core that libeveusb_java sits on. It holds nothing: the
 * stand-in libeveusb_java does its own work. eveusb_java.loadLibs loads it from the package.
 */
