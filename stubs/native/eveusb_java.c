/*
 * Stand-in for libeveusb_java, the native side of com.elvetro.eveusb: only the eveusb_javaJNI
 * natives that the Java side calls. A Controller talks to the eveusbd stand-in in lines of
 * tab-separated fields (eveusbd.c lists them). A request goes out through its EventHandler's
 * writeToDaemon; onDataAvailable reads once through readFromDaemon, reports each whole line
 * through onMessage and dispatches its event to the handler's SwigDirector_ callbacks, lending
 * the License, DeviceInfo or Device for the time of the call.
 */
#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "socket_path.h"

#define FN(type, name) JNIEXPORT type JNICALL Java_com_elvetro_eveusb_eveusb_1javaJNI_##name
#define PTR(type, p) ((type *)(intptr_t)(p))
#define JPTR(p) ((jlong)(intptr_t)(p))

typedef struct {
	int deviceLimit;
	char *licenseType, *registeredTo;
	jlong creationTime, trialExpires; /* milliseconds, as java.util.Date */
} License;

typedef struct {
	int bcdUSB, DeviceClass, DeviceSubClass, DeviceProtocol, MaxPacketSize;
	int idVendor, idProduct, bcdDevice, NumConfigurations;
	char *manufacturer, *product, *serial;
} DeviceInfo;

typedef struct {
	char *host, *devname;
	int port;
} Device;

typedef struct {
	jobject self; /* the Java EventHandler */
	int weak;
} EventHandler;

typedef struct {
	EventHandler *handler;
	char in[8192]; /* received, not yet a whole line */
	size_t len;
} Controller;

static jclass jni_class, date_class;
static jmethodID date_new, date_time;
static jmethodID on_write, on_read, on_error, on_message, on_license, on_limit, on_tree,
	on_shared_end, on_info, on_added, on_shared, on_acquired;

FN(void, swig_1module_1init)(JNIEnv *env, jclass cls)
{
	jni_class = (*env)->NewGlobalRef(env, cls);
#define DIRECTOR(id, name, sig) id = (*env)->GetStaticMethodID(env, cls, \
		"SwigDirector_EventHandler_" name, "(Lcom/elvetro/eveusb/EventHandler;" sig)
	DIRECTOR(on_write, "writeToDaemon", "[B)I");
	DIRECTOR(on_read, "readFromDaemon", "[B)I");
	DIRECTOR(on_error, "onError", "Ljava/lang/String;)V");
	DIRECTOR(on_message, "onMessage", "Ljava/lang/String;Z)V");
	DIRECTOR(on_license, "onLicense", "J)V");
	DIRECTOR(on_limit, "onShareLimitExceeded", "JI)V");
	DIRECTOR(on_tree, "onLocalDeviceTreeEnumerated", ")V");
	DIRECTOR(on_shared_end, "onSharedDevicesEnumerated", ")V");
	DIRECTOR(on_info, "onLocalDeviceInfo", "Ljava/lang/String;J)V");
	DIRECTOR(on_added, "onLocalAddedRemoved", "Ljava/lang/String;ILjava/lang/String;Z)V");
	DIRECTOR(on_shared, "onLocalSharedUnshared", "JZ)V");
	DIRECTOR(on_acquired, "onLocalAcquiredReleased", "JZ)V");
	date_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/util/Date"));
	date_new = (*env)->GetMethodID(env, date_class, "<init>", "(J)V");
	date_time = (*env)->GetMethodID(env, date_class, "getTime", "()J");
}

/* ---- fields ---------------------------------------------------------------------------------- */

static void set_string(JNIEnv *env, char **field, jstring value)
{
	free(*field);
	*field = NULL;
	if (value != NULL) {
		const char *s = (*env)->GetStringUTFChars(env, value, NULL);
		*field = strdup(s);
		(*env)->ReleaseStringUTFChars(env, value, s);
	}
}

static jstring get_string(JNIEnv *env, const char *s)
{
	return s != NULL ? (*env)->NewStringUTF(env, s) : NULL;
}

#define INT_FIELD(T, F) \
	FN(void, T##_1##F##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jint v) { PTR(T, p)->F = v; } \
	FN(jint, T##_1##F##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { return PTR(T, p)->F; }
#define STRING_FIELD(T, F) \
	FN(void, T##_1##F##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jstring v) \
		{ set_string(env, &PTR(T, p)->F, v); } \
	FN(jstring, T##_1##F##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) \
		{ return get_string(env, PTR(T, p)->F); }
#define DATE_FIELD(T, F) \
	FN(void, T##_1##F##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jobject v) \
		{ PTR(T, p)->F = v != NULL ? (*env)->CallLongMethod(env, v, date_time) : 0; } \
	FN(jobject, T##_1##F##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) \
		{ return (*env)->NewObject(env, date_class, date_new, PTR(T, p)->F); }

FN(jlong, new_1License)(JNIEnv *env, jclass c)
{
	return JPTR(calloc(1, sizeof(License)));
}

FN(void, delete_1License)(JNIEnv *env, jclass c, jlong p)
{
	License *l = PTR(License, p);
	free(l->licenseType);
	free(l->registeredTo);
	free(l);
}

INT_FIELD(License, deviceLimit)
STRING_FIELD(License, licenseType)
STRING_FIELD(License, registeredTo)
DATE_FIELD(License, creationTime)
DATE_FIELD(License, trialExpires)

FN(jlong, new_1DeviceInfo)(JNIEnv *env, jclass c)
{
	return JPTR(calloc(1, sizeof(DeviceInfo)));
}

FN(void, delete_1DeviceInfo)(JNIEnv *env, jclass c, jlong p)
{
	DeviceInfo *i = PTR(DeviceInfo, p);
	free(i->manufacturer);
	free(i->product);
	free(i->serial);
	free(i);
}

INT_FIELD(DeviceInfo, bcdUSB)
INT_FIELD(DeviceInfo, DeviceClass)
INT_FIELD(DeviceInfo, DeviceSubClass)
INT_FIELD(DeviceInfo, DeviceProtocol)
INT_FIELD(DeviceInfo, MaxPacketSize)
INT_FIELD(DeviceInfo, idVendor)
INT_FIELD(DeviceInfo, idProduct)
INT_FIELD(DeviceInfo, bcdDevice)
INT_FIELD(DeviceInfo, NumConfigurations)
STRING_FIELD(DeviceInfo, manufacturer)
STRING_FIELD(DeviceInfo, product)
STRING_FIELD(DeviceInfo, serial)

/* ---- Device ---------------------------------------------------------------------------------- */

static Device *new_device(const char *host, int port, const char *devname)
{
	Device *d = malloc(sizeof(Device));
	d->host = strdup(host);
	d->port = port;
	d->devname = strdup(devname);
	return d;
}

FN(jlong, new_1Device_1_1SWIG_10)(JNIEnv *env, jclass c, jstring host, jint port, jstring devname)
{
	Device *d = new_device("", port, "");
	set_string(env, &d->host, host);
	set_string(env, &d->devname, devname);
	return JPTR(d);
}

FN(void, delete_1Device)(JNIEnv *env, jclass c, jlong p)
{
	Device *d = PTR(Device, p);
	free(d->host);
	free(d->devname);
	free(d);
}

FN(jlong, Device_1clone)(JNIEnv *env, jclass c, jlong p, jobject o)
{
	Device *d = PTR(Device, p);
	return JPTR(new_device(d->host, d->port, d->devname));
}

FN(jint, Device_1port)(JNIEnv *env, jclass c, jlong p, jobject o)
{
	return PTR(Device, p)->port;
}

FN(jstring, Device_1kernel_1devname)(JNIEnv *env, jclass c, jlong p, jobject o)
{
	return get_string(env, PTR(Device, p)->devname);
}

FN(jstring, Device_1toString)(JNIEnv *env, jclass c, jlong p, jobject o)
{
	Device *d = PTR(Device, p);
	char s[512];
	snprintf(s, sizeof s, "%s on %s:%d", d->devname, *d->host ? d->host : "localhost", d->port);
	return (*env)->NewStringUTF(env, s);
}

/* ---- EventHandler ---------------------------------------------------------------------------- */

FN(jlong, new_1EventHandler)(JNIEnv *env, jclass c)
{
	return JPTR(calloc(1, sizeof(EventHandler)));
}

FN(void, delete_1EventHandler)(JNIEnv *env, jclass c, jlong p)
{
	EventHandler *h = PTR(EventHandler, p);
	if (h->self != NULL) {
		if (h->weak)
			(*env)->DeleteWeakGlobalRef(env, h->self);
		else
			(*env)->DeleteGlobalRef(env, h->self);
	}
	free(h);
}

FN(void, EventHandler_1director_1connect)(JNIEnv *env, jclass c, jobject self, jlong p,
		jboolean mem_own, jboolean weak_global)
{
	EventHandler *h = PTR(EventHandler, p);
	h->weak = weak_global;
	h->self = weak_global ? (*env)->NewWeakGlobalRef(env, self) : (*env)->NewGlobalRef(env, self);
}

/* ---- Controller ------------------------------------------------------------------------------ */

FN(jlong, new_1Controller)(JNIEnv *env, jclass c)
{
	return JPTR(calloc(1, sizeof(Controller)));
}

FN(void, delete_1Controller)(JNIEnv *env, jclass c, jlong p)
{
	free(PTR(Controller, p));
}

FN(void, Controller_1setEventHandler)(JNIEnv *env, jclass c, jlong p, jobject o, jlong h, jobject ho)
{
	PTR(Controller, p)->handler = PTR(EventHandler, h);
}

FN(jstring, Controller_1getSocketPath)(JNIEnv *env, jclass c)
{
	char path[108];
	return socket_path(path, sizeof path) == 0 ? (*env)->NewStringUTF(env, path) : NULL;
}

/* A local reference to the handler's Java object, or NULL when none is set. */
static jobject handler_of(JNIEnv *env, Controller *ctl)
{
	return ctl->handler != NULL ? (*env)->NewLocalRef(env, ctl->handler->self) : NULL;
}

/* Sends one request line and reports it through onMessage. Returns 0 or an errno code. */
static jint request(JNIEnv *env, Controller *ctl, const char *fmt, ...)
{
	char line[512];
	va_list ap;
	va_start(ap, fmt);
	size_t n = vsnprintf(line, sizeof line - 1, fmt, ap);
	va_end(ap);
	if (n > sizeof line - 2)
		return EMSGSIZE;
	jobject self = handler_of(env, ctl);
	if (self == NULL)
		return ENOTCONN;
	jstring text = (*env)->NewStringUTF(env, line);
	line[n++] = '\n';
	jbyteArray buf = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *)line);
	jint written = (*env)->CallStaticIntMethod(env, jni_class, on_write, self, buf);
	if (written == (jint)n && !(*env)->ExceptionCheck(env))
		(*env)->CallStaticVoidMethod(env, jni_class, on_message, self, text, JNI_FALSE);
	(*env)->DeleteLocalRef(env, buf);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, self);
	return written == (jint)n ? 0 : EIO;
}

FN(jint, Controller_1getLicense)(JNIEnv *env, jclass c, jlong p, jobject o)
{
	return request(env, PTR(Controller, p), "get-license");
}

FN(jint, Controller_1enumLocalDeviceTree)(JNIEnv *env, jclass c, jlong p, jobject o)
{
	return request(env, PTR(Controller, p), "enum-tree");
}

FN(jint, Controller_1enumSharedDevices)(JNIEnv *env, jclass c, jlong p, jobject o)
{
	return request(env, PTR(Controller, p), "enum-shared");
}

FN(jint, Controller_1localShare)(JNIEnv *env, jclass c, jlong p, jobject o, jlong d, jobject dev)
{
	if (d == 0)
		return EINVAL;
	return request(env, PTR(Controller, p), "share\t%s\t%d", PTR(Device, d)->devname, PTR(Device, d)->port);
}

FN(jint, Controller_1localUnshare)(JNIEnv *env, jclass c, jlong p, jobject o, jlong d, jobject dev)
{
	if (d == 0)
		return EINVAL;
	return request(env, PTR(Controller, p), "unshare\t%s", PTR(Device, d)->devname);
}

FN(jint, Controller_1stopDaemon)(JNIEnv *env, jclass c, jlong p, jobject o)
{
	return request(env, PTR(Controller, p), "stop");
}

/* One line from the daemon: its fields are split in place. */
static void dispatch(JNIEnv *env, jobject self, char *line)
{
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticVoidMethod(env, jni_class, on_message, self, text, JNI_TRUE);
	(*env)->DeleteLocalRef(env, text);
	if ((*env)->ExceptionCheck(env))
		return;

	char *f[16];
	int n = 0;
	for (char *s = line; s != NULL && n < 16; ) {
		f[n++] = s;
		if ((s = strchr(s, '\t')) != NULL)
			*s++ = 0;
	}
	const char *event = f[0];
	Device dev = { .host = "", .devname = n > 1 ? f[1] : "", .port = n > 2 ? atoi(f[2]) : 0 };
	jstring name = (*env)->NewStringUTF(env, dev.devname);

	if (strcmp(event, "license") == 0 && n == 6) {
		License l = { .licenseType = f[1], .registeredTo = f[2], .deviceLimit = atoi(f[3]),
			.creationTime = atoll(f[4]) * 1000, .trialExpires = atoll(f[5]) * 1000 };
		(*env)->CallStaticVoidMethod(env, jni_class, on_license, self, JPTR(&l));
	} else if (strcmp(event, "info") == 0 && n == 14) {
		DeviceInfo i = { .idVendor = atoi(f[2]), .idProduct = atoi(f[3]), .bcdUSB = atoi(f[4]),
			.bcdDevice = atoi(f[5]), .DeviceClass = atoi(f[6]), .DeviceSubClass = atoi(f[7]),
			.DeviceProtocol = atoi(f[8]), .MaxPacketSize = atoi(f[9]), .NumConfigurations = atoi(f[10]),
			.manufacturer = f[11], .product = f[12], .serial = f[13] };
		(*env)->CallStaticVoidMethod(env, jni_class, on_info, self, name, JPTR(&i));
	} else if (strcmp(event, "tree-end") == 0) {
		(*env)->CallStaticVoidMethod(env, jni_class, on_tree, self);
	} else if (strcmp(event, "shared-end") == 0) {
		(*env)->CallStaticVoidMethod(env, jni_class, on_shared_end, self);
	} else if ((strcmp(event, "shared") == 0 || strcmp(event, "unshared") == 0) && n == 3) {
		(*env)->CallStaticVoidMethod(env, jni_class, on_shared, self, JPTR(&dev), event[0] == 's');
	} else if ((strcmp(event, "acquired") == 0 || strcmp(event, "released") == 0) && n == 3) {
		(*env)->CallStaticVoidMethod(env, jni_class, on_acquired, self, JPTR(&dev), event[0] == 'a');
	} else if (strcmp(event, "limit") == 0 && n == 4) {
		(*env)->CallStaticVoidMethod(env, jni_class, on_limit, self, JPTR(&dev), atoi(f[3]));
	} else if ((strcmp(event, "added") == 0 || strcmp(event, "removed") == 0) && n == 3) {
		(*env)->CallStaticVoidMethod(env, jni_class, on_added, self, name, atoi(f[2]), name, event[0] == 'a');
	} else if (strcmp(event, "error") == 0 && n == 2) {
		(*env)->CallStaticVoidMethod(env, jni_class, on_error, self, name);
	}
	(*env)->DeleteLocalRef(env, name);
}

FN(jint, Controller_1onDataAvailable_1_1SWIG_11)(JNIEnv *env, jclass c, jlong p, jobject o)
{
	Controller *ctl = PTR(Controller, p);
	jobject self = handler_of(env, ctl);
	if (self == NULL)
		return ENOTCONN;
	if (ctl->len == sizeof ctl->in)
		ctl->len = 0; /* a line longer than the buffer is dropped */
	jbyteArray buf = (*env)->NewByteArray(env, sizeof ctl->in - ctl->len);
	jint n = (*env)->CallStaticIntMethod(env, jni_class, on_read, self, buf);
	if (n > 0 && !(*env)->ExceptionCheck(env)) {
		(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *)ctl->in + ctl->len);
		ctl->len += n;
		char *start = ctl->in, *end;
		while (!(*env)->ExceptionCheck(env) && (end = memchr(start, '\n', ctl->in + ctl->len - start))) {
			*end = 0;
			dispatch(env, self, start);
			start = end + 1;
		}
		ctl->len -= start - ctl->in;
		memmove(ctl->in, start, ctl->len);
	}
	(*env)->DeleteLocalRef(env, buf);
	(*env)->DeleteLocalRef(env, self);
	return n > 0 ? 0 : n == 0 ? ECONNRESET : EIO;
}

/* ---- module functions ------------------------------------------------------------------------ */

FN(jstring, strerror)(JNIEnv *env, jclass c, jint errnum)
{
	return (*env)->NewStringUTF(env, strerror(errnum));
}

/* Level names, indexed by the values of com.elvetro.eveusb.LogLevel. */
static const char *loglevel_names[] = { "emerg", "alert", "crit", "err", "warning", "notice", "info", "debug" };

FN(jstring, getLoglevelStr)(JNIEnv *env, jclass c, jint level)
{
	return (*env)->NewStringUTF(env, level >= 0 && level < 8 ? loglevel_names[level] : "unknown");
}

/* The level for a name of the table above; -1, below every level, for any other name or null. */
FN(jint, getLoglevelValue)(JNIEnv *env, jclass c, jstring name)
{
	const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
	jint level = -1;
	for (int i = 0; s && i < 8 && level < 0; i++)
		if (!strcmp(s, loglevel_names[i]))
			level = i;
	if (s)
		(*env)->ReleaseStringUTFChars(env, name, s);
	return level;
}
