/*
 * Stand-in for the eveusbd daemon, which can't be had here. Started as root by Installer's su
 * command, it listens on the filesystem socket of socket_path.h, detaches (so the su command
 * returns) and serves one client at a time, in lines of tab-separated fields:
 *
 *   get-license         -> license <type> <registered to> <device limit> <created> <expires>
 *   enum-tree           -> info <dev> <idVendor> <idProduct> <bcdUSB> <bcdDevice> <class>
 *                          <subclass> <protocol> <max packet size> <configurations>
 *                          <manufacturer> <product> <serial>, per device; then tree-end
 *   enum-shared         -> shared <dev> <port>, per shared device; then shared-end
 *   share <dev> <port>  -> shared <dev> <port>; limit <dev> <port> <limit> past the licence's
 *                          device limit
 *   unshare <dev>       -> unshared <dev> <port>
 *   stop                -> it closes, removes its socket and exits (as on SIGTERM)
 *   events              -> info + added <dev> <maxchild>, removed <dev> <maxchild>,
 *                          acquired <dev> <port>, released <dev> <port>, error <text>
 *
 * The licence is unregistered: a trial without expiry, limited to DEVICE_LIMIT shared devices.
 * The local devices are the folders of EVEUSB_SYSFS (by default /sys/bus/usb/devices) that hold an
 * idVendor file; about once a second it looks again for devices plugged or unplugged. A shared
 * device listens on its TCP port on loopback: a client connecting acquires it, leaving releases
 * it. No USB traffic is carried.
 */
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <signal.h>
#include <stdarg.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#include "../native/socket_path.h"

#define DEVICE_LIMIT 1
#define MAX_DEVICES 32

struct device { char name[64]; int maxchild; };
struct share { char name[64]; int port, listener, client; };

static const char *sysfs;
static struct device devices[MAX_DEVICES];
static int ndevices;
static struct share shares[MAX_DEVICES];
static int nshares;
static int client = -1;
static time_t started;
static volatile sig_atomic_t stopping;

static void say(const char *fmt, ...)
{
	char line[1024];
	va_list ap;
	va_start(ap, fmt);
	size_t n = vsnprintf(line, sizeof line - 1, fmt, ap);
	va_end(ap);
	if (n > sizeof line - 2)
		n = sizeof line - 2;
	line[n++] = '\n';
	if (client >= 0)
		send(client, line, n, MSG_NOSIGNAL);
}

/* The first line of a device's attribute file, or "" */
static const char *attr(const char *dev, const char *name)
{
	static char value[256];
	char path[4096];
	snprintf(path, sizeof path, "%s/%s/%s", sysfs, dev, name);
	value[0] = 0;
	FILE *f = fopen(path, "r");
	if (f != NULL) {
		if (fgets(value, sizeof value, f) == NULL)
			value[0] = 0;
		fclose(f);
	}
	value[strcspn(value, "\r\n\t")] = 0;
	return value;
}

static long number(const char *dev, const char *name, int base)
{
	return strtol(attr(dev, name), NULL, base);
}

static int by_name(const void *a, const void *b)
{
	return strcmp(((const struct device *)a)->name, ((const struct device *)b)->name);
}

static int scan(struct device *found)
{
	DIR *dir = opendir(sysfs);
	if (dir == NULL)
		return 0;
	int n = 0;
	struct dirent *e;
	while ((e = readdir(dir)) != NULL && n < MAX_DEVICES) {
		if (e->d_name[0] == '.' || strchr(e->d_name, ':') != NULL || strncmp(e->d_name, "usb", 3) == 0
				|| strlen(e->d_name) >= sizeof found->name)
			continue;
		char path[4096];
		snprintf(path, sizeof path, "%s/%s/idVendor", sysfs, e->d_name);
		if (access(path, R_OK) != 0)
			continue;
		strcpy(found[n].name, e->d_name);
		found[n++].maxchild = number(e->d_name, "maxchild", 10);
	}
	closedir(dir);
	qsort(found, n, sizeof *found, by_name);
	return n;
}

static void send_info(const char *dev)
{
	char manufacturer[256], product[256], serial[256];
	strcpy(manufacturer, attr(dev, "manufacturer"));
	strcpy(product, attr(dev, "product"));
	strcpy(serial, attr(dev, "serial"));
	say("info\t%s\t%ld\t%ld\t%ld\t%ld\t%ld\t%ld\t%ld\t%ld\t%ld\t%s\t%s\t%s", dev,
		number(dev, "idVendor", 16), number(dev, "idProduct", 16), number(dev, "bcdUSB", 16),
		number(dev, "bcdDevice", 16), number(dev, "bDeviceClass", 16), number(dev, "bDeviceSubClass", 16),
		number(dev, "bDeviceProtocol", 16), number(dev, "bMaxPacketSize0", 10),
		number(dev, "bNumConfigurations", 10), manufacturer, product, serial);
}

/* Reports the devices plugged or unplugged since the last look. */
static void rescan(void)
{
	struct device found[MAX_DEVICES];
	int n = scan(found);
	for (int i = 0; i < ndevices; i++)
		if (bsearch(&devices[i], found, n, sizeof *found, by_name) == NULL)
			say("removed\t%s\t%d", devices[i].name, devices[i].maxchild);
	for (int i = 0; i < n; i++)
		if (bsearch(&found[i], devices, ndevices, sizeof *found, by_name) == NULL) {
			send_info(found[i].name);
			say("added\t%s\t%d", found[i].name, found[i].maxchild);
		}
	memcpy(devices, found, sizeof found);
	ndevices = n;
}

static struct share *find_share(const char *name)
{
	for (int i = 0; i < nshares; i++)
		if (strcmp(shares[i].name, name) == 0)
			return &shares[i];
	return NULL;
}

static int tcp_listen(int port)
{
	struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(port),
		.sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
	int one = 1, fd = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (bind(fd, (struct sockaddr *)&addr, sizeof addr) != 0 || listen(fd, 1) != 0) {
		int err = errno;
		close(fd);
		errno = err;
		return -1;
	}
	return fd;
}

static void share(const char *name, int port)
{
	struct device key;
	snprintf(key.name, sizeof key.name, "%s", name);
	struct share *s = find_share(name);
	if (bsearch(&key, devices, ndevices, sizeof key, by_name) == NULL) {
		say("error\tno device %s", name);
	} else if (s != NULL) {
		say("shared\t%s\t%d", s->name, s->port);
	} else if (nshares >= DEVICE_LIMIT) {
		say("limit\t%s\t%d\t%d", name, port, DEVICE_LIMIT);
	} else {
		int fd = tcp_listen(port);
		if (fd < 0) {
			say("error\tcannot share %s on port %d: %s", name, port, strerror(errno));
			return;
		}
		s = &shares[nshares++];
		strcpy(s->name, key.name);
		s->port = port;
		s->listener = fd;
		s->client = -1;
		say("shared\t%s\t%d", s->name, port);
	}
}

static void unshare(const char *name)
{
	struct share *s = find_share(name);
	if (s == NULL) {
		say("error\t%s is not shared", name);
		return;
	}
	if (s->client >= 0) {
		close(s->client);
		say("released\t%s\t%d", s->name, s->port);
	}
	close(s->listener);
	say("unshared\t%s\t%d", s->name, s->port);
	*s = shares[--nshares];
}

static void request(char *line)
{
	char *arg[3] = { line, "", "" };
	for (int i = 1; i < 3 && (arg[i] = strchr(arg[i - 1], '\t')) != NULL; i++)
		*arg[i]++ = 0;
	for (int i = 1; i < 3; i++)
		if (arg[i] == NULL)
			arg[i] = "";

	if (strcmp(arg[0], "get-license") == 0) {
		say("license\ttrial\t\t%d\t%ld\t0", DEVICE_LIMIT, (long)started);
	} else if (strcmp(arg[0], "enum-tree") == 0) {
		for (int i = 0; i < ndevices; i++)
			send_info(devices[i].name);
		say("tree-end");
	} else if (strcmp(arg[0], "enum-shared") == 0) {
		for (int i = 0; i < nshares; i++)
			say("shared\t%s\t%d", shares[i].name, shares[i].port);
		say("shared-end");
	} else if (strcmp(arg[0], "share") == 0) {
		share(arg[1], atoi(arg[2]));
	} else if (strcmp(arg[0], "unshare") == 0) {
		unshare(arg[1]);
	} else if (strcmp(arg[0], "stop") == 0) {
		stopping = 1;
	} else {
		say("error\tunknown request %s", arg[0]);
	}
}

static void on_signal(int sig)
{
	stopping = 1;
}

int main(int argc, char **argv)
{
	struct sockaddr_un addr = { .sun_family = AF_UNIX };
	char pidfile[4096];
	snprintf(pidfile, sizeof pidfile, "%s/opt/Elvetro/eveusb/eveusbd.pid", data_root());
	sysfs = getenv("EVEUSB_SYSFS");
	if (sysfs == NULL || *sysfs == 0)
		sysfs = "/sys/bus/usb/devices";
	if (socket_path(addr.sun_path, sizeof addr.sun_path) != 0) {
		printf("eveusbd: the socket path is too long\n");
		return 1;
	}

	int listener = socket(AF_UNIX, SOCK_STREAM, 0);
	if (connect(listener, (struct sockaddr *)&addr, sizeof addr) == 0) {
		printf("eveusbd is already running on %s\n", addr.sun_path);
		return 1;
	}
	close(listener);
	unlink(addr.sun_path);
	listener = socket(AF_UNIX, SOCK_STREAM, 0);
	if (bind(listener, (struct sockaddr *)&addr, sizeof addr) != 0 || listen(listener, 4) != 0) {
		printf("eveusbd: cannot listen on %s: %s\n", addr.sun_path, strerror(errno));
		return 1;
	}
	printf("eveusbd listening on %s, devices from %s\n", addr.sun_path, sysfs);
	fflush(stdout);

	pid_t pid = fork();
	if (pid != 0)
		return pid < 0;
	setsid();
	int null = open("/dev/null", O_RDWR);
	dup2(null, 0);
	dup2(null, 1);
	dup2(null, 2);
	close(null);
	FILE *f = fopen(pidfile, "w");
	if (f != NULL) {
		fprintf(f, "%d\n", getpid());
		fclose(f);
	}
	signal(SIGTERM, on_signal);
	signal(SIGINT, on_signal);
	signal(SIGPIPE, SIG_IGN);
	started = time(NULL);
	ndevices = scan(devices);

	char in[4096];
	size_t len = 0;
	time_t looked = started;
	while (!stopping) {
		struct pollfd fds[2 + MAX_DEVICES];
		int n = 0;
		for (int i = 0; i < nshares; i++)
			fds[n++] = (struct pollfd){ shares[i].client >= 0 ? shares[i].client : shares[i].listener, POLLIN };
		fds[n++] = (struct pollfd){ listener, POLLIN };
		fds[n++] = (struct pollfd){ client, POLLIN }; /* a negative fd is ignored */
		if (poll(fds, n, 1000) > 0) {
			for (int i = 0; i < nshares; i++) {
				struct share *s = &shares[i];
				char buf[4096];
				if (fds[i].revents == 0)
					continue;
				if (s->client < 0) {
					if ((s->client = accept(s->listener, NULL, NULL)) >= 0)
						say("acquired\t%s\t%d", s->name, s->port);
				} else if (read(s->client, buf, sizeof buf) <= 0) {
					close(s->client);
					s->client = -1;
					say("released\t%s\t%d", s->name, s->port);
				}
			}
			if (fds[n - 1].revents != 0) {
				ssize_t got = read(client, in + len, sizeof in - len);
				if (got <= 0) {
					close(client);
					client = -1;
				} else {
					len += got;
					char *start = in, *end;
					while ((end = memchr(start, '\n', in + len - start)) != NULL) {
						*end = 0;
						request(start);
						start = end + 1;
					}
					len -= start - in;
					memmove(in, start, len);
					if (len == sizeof in)
						len = 0; /* a request longer than the buffer is dropped */
				}
			}
			if (fds[n - 2].revents != 0) {
				int next = accept(listener, NULL, NULL);
				if (next >= 0) {
					if (client >= 0)
						close(client);
					client = next;
					len = 0;
				}
			}
		}
		if (time(NULL) != looked) {
			looked = time(NULL);
			rescan();
		}
	}

	for (int i = 0; i < nshares; i++) {
		if (shares[i].client >= 0)
			close(shares[i].client);
		close(shares[i].listener);
	}
	if (client >= 0)
		close(client);
	close(listener);
	unlink(addr.sun_path);
	unlink(pidfile);
	return 0;
}
