/*
 * Stand-in for libgnustl_shared, the C++ runtime that the real native libraries load first. It holds
 * nothing: the stand-in libraries are plain C. eveusb_java.loadLibs loads it from the package.
 */
