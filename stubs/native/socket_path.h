/*
 * Stand-in part: the data root, by eveusb_java.get_writeable_rootfs's rule (ANDROID_DATA, or
 * /data), and the daemon's socket path under it, shared by the libeveusb_java and eveusbd stand-ins.
 * Returns -1 when the path does not fit into size bytes (a UNIX socket path holds 107).
 */
#include <stdio.h>
#include <stdlib.h>

static const char *data_root(void)
{
	const char *root = getenv("ANDROID_DATA");
	return (root == NULL || *root == 0) ? "/data" : root;
}

static int socket_path(char *buf, size_t size)
{
	size_t n = snprintf(buf, size, "%s/eveusbd.sock", data_root());
	return n < size ? 0 : -1;
}
