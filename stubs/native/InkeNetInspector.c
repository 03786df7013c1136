/* Stand-in for the network inspector's native library libInkeNetInspector (not served). It is a
 * plain stand-in: each stage is reported through InkeNetInspector's Java pipeline
 * (transferUIDisplayInfo) and finished; hosts are only resolved, nothing is measured on the wire. */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <arpa/inet.h>

#define CLASS "com/wellara/inkenetinspector/InkeNetInspector"

static jboolean library_enabled = JNI_FALSE;
static jlong next_handle = 1000001;

static jobject code(JNIEnv *env, const char *name) {
    jclass cls = (*env)->FindClass(env, CLASS "$InkeInspectorCode");
    jfieldID field = (*env)->GetStaticFieldID(env, cls, name, "L" CLASS "$InkeInspectorCode;");
    return (*env)->GetStaticObjectField(env, cls, field);
}

static void report(JNIEnv *env, jobject self, const char *text, const char *type, jboolean done) {
    jclass types = (*env)->FindClass(env, CLASS "$InkeInspectorType");
    jfieldID typeField = (*env)->GetStaticFieldID(env, types, type, "L" CLASS "$InkeInspectorType;");
    jobject typeValue = (*env)->GetStaticObjectField(env, types, typeField);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID transfer = (*env)->GetMethodID(env, cls, "transferUIDisplayInfo",
            "(Ljava/lang/String;L" CLASS "$InkeInspectorType;Z)V");
    (*env)->CallVoidMethod(env, self, transfer, (*env)->NewStringUTF(env, text), typeValue, done);
}

/* The host's first address, or "unresolved". */
static void resolve(const char *host, char *out, size_t size) {
    struct addrinfo hints, *found = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    snprintf(out, size, "unresolved");
    if (getaddrinfo(host, NULL, &hints, &found) == 0 && found != NULL) {
        inet_ntop(AF_INET, &((struct sockaddr_in *) found->ai_addr)->sin_addr, out, size);
        freeaddrinfo(found);
    }
}

/* The host of a URL of the form scheme://host[:port]/path. */
static void url_host(const char *url, char *out, size_t size) {
    const char *start = strstr(url, "://");
    start = start == NULL ? url : start + 3;
    snprintf(out, size, "%.*s", (int) strcspn(start, ":/?#"), start);
}

/* A stage on a host, or on a URL's host when is_url is set; its text keeps the target. */
static jobject host_stage(JNIEnv *env, jobject self, jlong handle, jstring target, const char *label,
                          const char *type, int rounds, int is_url) {
    if (handle == 0 || !library_enabled) {
        return code(env, handle == 0 ? "InstanceReferenceInvalid" : "LibraryDisabled");
    }
    const char *host = (*env)->GetStringUTFChars(env, target, NULL);
    char address[64], line[512], name[256];
    if (is_url) {
        url_host(host, name, sizeof name);
    } else {
        snprintf(name, sizeof name, "%s", host);
    }
    resolve(name, address, sizeof address);
    for (int i = 1; i < rounds; i++) {
        snprintf(line, sizeof line, "%s %s (%s) seq=%d", label, host, address, i);
        report(env, self, line, type, JNI_FALSE);
    }
    snprintf(line, sizeof line, "%s %s (%s) done", label, host, address);
    (*env)->ReleaseStringUTFChars(env, target, host);
    report(env, self, line, type, JNI_TRUE);
    return code(env, "OK");
}

JNIEXPORT void JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_setLibraryEnable(JNIEnv *env, jclass cls, jboolean enable) {
    library_enabled = enable;
}

JNIEXPORT jstring JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_libraryVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT jlong JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_createNativeInstance(JNIEnv *env, jobject self) {
    return __sync_fetch_and_add(&next_handle, 1);
}

JNIEXPORT void JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_releaseNativeInstance(JNIEnv *env, jobject self, jlong handle) {
}

JNIEXPORT jobject JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_calculateCpuFreq(JNIEnv *env, jobject self, jlong handle) {
    char line[128] = "CPU frequency: unknown";
    FILE *freq = fopen("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
    long khz = 0;
    if (freq != NULL) {
        if (fscanf(freq, "%ld", &khz) == 1) {
            snprintf(line, sizeof line, "CPU frequency: %ld MHz", khz / 1000);
        }
        fclose(freq);
    }
    report(env, self, line, "CpuFreq", JNI_TRUE);
    return code(env, "OK");
}

JNIEXPORT jobject JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_ping(JNIEnv *env, jobject self, jlong handle, jstring target, jint count, jint interval) {
    return host_stage(env, self, handle, target, "ping", "Ping", count, 0);
}

JNIEXPORT jobject JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_traceRoute(JNIEnv *env, jobject self, jlong handle, jstring target) {
    return host_stage(env, self, handle, target, "trace route", "TraceRoute", 1, 0);
}

JNIEXPORT jobject JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_httpUpload(JNIEnv *env, jobject self, jlong handle, jstring url, jint size, jint count, jint threads) {
    return host_stage(env, self, handle, url, "upload", "HttpUpload", 1, 1);
}

JNIEXPORT jobject JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_httpDownload(JNIEnv *env, jobject self, jlong handle, jstring url, jint limit, jint count, jint threads) {
    return host_stage(env, self, handle, url, "download", "HttpDownload", 1, 1);
}

JNIEXPORT jobject JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_metricBasicBandwidth(JNIEnv *env, jobject self, jlong handle, jstring commands) {
    return host_stage(env, self, handle, commands, "bandwidth", "MetricBandwidth", 1, 0);
}

JNIEXPORT jobject JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_startNICSpeedMonitor(JNIEnv *env, jobject self, jlong handle) {
    return code(env, handle == 0 ? "InstanceReferenceInvalid" : "OK");
}

JNIEXPORT jobject JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_stopNICSpeedMonitor(JNIEnv *env, jobject self, jlong handle) {
    return code(env, handle == 0 ? "InstanceReferenceInvalid" : "OK");
}

JNIEXPORT jstring JNICALL Java_com_wellara_inkenetinspector_InkeNetInspector_quitWithResult(JNIEnv *env, jobject self, jlong handle) {
    char result[64];
    snprintf(result, sizeof result, "inspector %lld finished", (long long) handle);
    return (*env)->NewStringUTF(env, result);
}
