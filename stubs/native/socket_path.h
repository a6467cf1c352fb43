/*
 * Stand-in part: the daemon's socket path, shared by the libeveusb_java and eveusbd stand-ins. It
 * lies under the data root, by eveusb_java.get_writeable_rootfs's rule (ANDROID_DATA, or /data).
 * Returns -1 when the path does not fit into size bytes (a UNIX socket path holds 107).
 */
#include <stdio.h>
#include <stdlib.h>

static int socket_path(char *buf, size_t size)
{
	const char *root = getenv("ANDROID_DATA");
	if (root == NULL || *root == 0)
		root = "/data";
	size_t n = snprintf(buf, size, "%s/eveusbd.sock", root);
	return n < size ? 0 : -1;
}
