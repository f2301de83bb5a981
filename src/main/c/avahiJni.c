/*
 * avahiJni: the native half of AvahiMdnsImplementation, over the Avahi client library (the
 * avahi-daemon on the device).
 *
 * initAndProcessNative runs the processing loop on the calling (AvahiServerThread) thread: every
 * Avahi call and every callback into Java happens there. Commands that Java queues are run by
 * calling back handleCmdQueue on that thread; notifyNative, from any thread, wakes the loop.
 * Native objects reach Java as int handles (a slot in a table), 0 meaning none; each object has
 * a session of its own (its mServer handle).
 */
#include <jni.h>
#include <stdio.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <avahi-client/client.h>
#include <avahi-client/lookup.h>
#include <avahi-client/publish.h>
#include <avahi-common/address.h>
#include <avahi-common/error.h>
#include <avahi-common/malloc.h>
#include <avahi-common/simple-watch.h>
#include <avahi-common/strlst.h>

#define MAX_HANDLES 256
#define SERVICE_TYPE "_amzn-wplay._tcp"
#define HOST_NAME_MAX_LEN 256

/* One per AvahiMdnsImplementation while its loop runs; its handle is the object's mServer. */
typedef struct {
    AvahiSimplePoll *poll;
    AvahiClient *client;
    /*
     * The host that services are published on, <formatted host name>-<pid>-<n>.local, with its
     * address: a name of this session's own, so that devices sharing an address (several cores
     * on one machine) never publish the same host record.
     */
    char host_name[HOST_NAME_MAX_LEN];
    AvahiAddress host_address;
    int has_host_address;
    /* The loop thread's, for the callbacks. */
    JNIEnv *env;
    jobject obj;
} Session;

static void *handles[MAX_HANDLES];
static int sessions;
static pthread_mutex_t handles_lock = PTHREAD_MUTEX_INITIALIZER;

static int put_handle(void *p) {
    int i;
    int handle = 0;
    pthread_mutex_lock(&handles_lock);
    for (i = 0; i < MAX_HANDLES && handle == 0; i++) {
        if (handles[i] == NULL) {
            handles[i] = p;
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&handles_lock);
    return handle;
}

static void *get_handle(jint h) {
    void *p = NULL;
    pthread_mutex_lock(&handles_lock);
    if (h > 0 && h <= MAX_HANDLES) {
        p = handles[h - 1];
    }
    pthread_mutex_unlock(&handles_lock);
    return p;
}

static void drop_handle(jint h) {
    pthread_mutex_lock(&handles_lock);
    if (h > 0 && h <= MAX_HANDLES) {
        handles[h - 1] = NULL;
    }
    pthread_mutex_unlock(&handles_lock);
}

static jint get_int_field(JNIEnv *env, jobject obj, const char *name) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    return field == NULL ? 0 : (*env)->GetIntField(env, obj, field);
}

static Session *session_of(JNIEnv *env, jobject obj) {
    return get_handle(get_int_field(env, obj, "mServer"));
}

static void set_int_field(JNIEnv *env, jobject obj, const char *name, jint value) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    if (field != NULL) {
        (*env)->SetIntField(env, obj, field, value);
    }
}

static void call_java(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (method != NULL) {
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, obj, method, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jstring new_string(JNIEnv *env, const char *s) {
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

/* Java's TXT form is "k=v" "k=v": each quoted field is one string of the record. */
static AvahiStringList *parse_txt(const char *txt) {
    AvahiStringList *list = NULL;
    const char *start;
    const char *end;
    while (txt != NULL && (start = strchr(txt, '"')) != NULL) {
        end = strchr(start + 1, '"');
        if (end == NULL) {
            break;
        }
        list = avahi_string_list_add_arbitrary(list, (const uint8_t *) start + 1, end - start - 1);
        txt = end + 1;
    }
    return list;
}


/* Fills the group with the service, its account subtype and the host's address record. */
static int add_service(JNIEnv *env, Session *s, AvahiEntryGroup *group, jstring jname, jstring jtxt,
        jint port, jstring jsubtype) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *txt = jtxt == NULL ? NULL : (*env)->GetStringUTFChars(env, jtxt, NULL);
    const char *subtype = jsubtype == NULL ? NULL : (*env)->GetStringUTFChars(env, jsubtype, NULL);
    AvahiStringList *list = parse_txt(txt);
    int err = avahi_entry_group_add_service_strlst(group, AVAHI_IF_UNSPEC, AVAHI_PROTO_INET, 0, name,
            SERVICE_TYPE, NULL, s->has_host_address ? s->host_name : NULL, (uint16_t) port, list);
    if (err == 0 && subtype != NULL) {
        err = avahi_entry_group_add_service_subtype(group, AVAHI_IF_UNSPEC, AVAHI_PROTO_INET, 0, name,
                SERVICE_TYPE, NULL, subtype);
    }
    if (err == 0 && s->has_host_address) {
        err = avahi_entry_group_add_address(group, AVAHI_IF_UNSPEC, AVAHI_PROTO_INET,
                AVAHI_PUBLISH_NO_REVERSE, s->host_name, &s->host_address);
    }
    if (err == 0) {
        err = avahi_entry_group_commit(group);
    }
    if (err != 0) {
        fprintf(stderr, "avahiJni: cannot publish %s: %s\n", name, avahi_strerror(err));
    }
    avahi_string_list_free(list);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (txt != NULL) {
        (*env)->ReleaseStringUTFChars(env, jtxt, txt);
    }
    if (subtype != NULL) {
        (*env)->ReleaseStringUTFChars(env, jsubtype, subtype);
    }
    return err;
}

static void group_cb(AvahiEntryGroup *group, AvahiEntryGroupState state, void *userdata) {
    if (state == AVAHI_ENTRY_GROUP_COLLISION || state == AVAHI_ENTRY_GROUP_FAILURE) {
        fprintf(stderr, "avahiJni: publishing failed: %s\n",
                avahi_strerror(avahi_client_errno(avahi_entry_group_get_client(group))));
    }
}

static void client_cb(AvahiClient *c, AvahiClientState state, void *userdata) {
    Session *s = userdata;
    if (state == AVAHI_CLIENT_FAILURE) {
        fprintf(stderr, "avahiJni: lost the daemon: %s\n", avahi_strerror(avahi_client_errno(c)));
        avahi_simple_poll_quit(s->poll);
    }
}

static void browse_cb(AvahiServiceBrowser *browser, AvahiIfIndex interface, AvahiProtocol protocol,
        AvahiBrowserEvent event, const char *name, const char *type, const char *domain,
        AvahiLookupResultFlags flags, void *userdata) {
    Session *s = userdata;
    JNIEnv *env = s->env;
    jstring jname;
    jstring jtype;
    if (event != AVAHI_BROWSER_NEW && event != AVAHI_BROWSER_REMOVE) {
        return;
    }
    jname = new_string(env, name);
    jtype = new_string(env, type);
    call_java(env, s->obj, "browseCb", "(ZLjava/lang/String;Ljava/lang/String;)V",
            (jboolean) (event == AVAHI_BROWSER_NEW), jname, jtype);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, jtype);
}

static void resolve_cb(AvahiServiceResolver *resolver, AvahiIfIndex interface, AvahiProtocol protocol,
        AvahiResolverEvent event, const char *name, const char *type, const char *domain,
        const char *host, const AvahiAddress *address, uint16_t port, AvahiStringList *txt,
        AvahiLookupResultFlags flags, void *userdata) {
    Session *s = userdata;
    JNIEnv *env = s->env;
    char addr[AVAHI_ADDRESS_STR_MAX] = "";
    char *txt_str;
    jstring jname = new_string(env, name);
    jstring jtype = new_string(env, type);
    jstring jaddr = NULL;
    jstring jtxt = NULL;
    jboolean found = event == AVAHI_RESOLVER_FOUND;
    if (found) {
        avahi_address_snprint(addr, sizeof(addr), address);
        txt_str = avahi_string_list_to_string(txt);
        jaddr = new_string(env, addr);
        jtxt = new_string(env, txt_str);
        avahi_free(txt_str);
    }
    call_java(env, s->obj, "resolvedCb",
            "(ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;I)V",
            found, jname, jtype, jaddr, found ? (jint) port : 0, jtxt, found ? (jint) flags : 0);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, jtype);
    (*env)->DeleteLocalRef(env, jaddr);
    (*env)->DeleteLocalRef(env, jtxt);
    avahi_service_resolver_free(resolver);
}

static void free_session(Session *s) {
    if (s->client != NULL) {
        /* Frees the client's groups, browsers and resolvers as well. */
        avahi_client_free(s->client);
    }
    if (s->poll != NULL) {
        avahi_simple_poll_free(s->poll);
    }
    free(s);
}

/*
 * Connects to the daemon and runs the loop until stopProcessingNative. The formatted host name
 * (the device's IPv4 address with '-' for '.') names the host that services are published on.
 */
JNIEXPORT void JNICALL Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_initAndProcessNative(
        JNIEnv *env, jobject obj, jstring jhost) {
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    Session *s = calloc(1, sizeof(Session));
    char ip[HOST_NAME_MAX_LEN];
    char *p;
    int err = 0;

    snprintf(s->host_name, sizeof(s->host_name), "%s-%d-%d.local", host, (int) getpid(), __sync_add_and_fetch(&sessions, 1));
    snprintf(ip, sizeof(ip), "%s", host);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    for (p = ip; *p; p++) {
        if (*p == '-') {
            *p = '.';
        }
    }
    s->has_host_address = avahi_address_parse(ip, AVAHI_PROTO_INET, &s->host_address) != NULL;
    s->env = env;
    s->obj = obj;
    s->poll = avahi_simple_poll_new();
    s->client = s->poll == NULL ? NULL
            : avahi_client_new(avahi_simple_poll_get(s->poll), 0, client_cb, s, &err);
    if (s->client == NULL) {
        fprintf(stderr, "avahiJni: cannot reach avahi-daemon: %s\n", avahi_strerror(err));
        free_session(s);
        return;
    }
    set_int_field(env, obj, "mPoll", put_handle(s->poll));
    set_int_field(env, obj, "mServer", put_handle(s));
    call_java(env, obj, "avahiStarted", "()V");
    do {
        call_java(env, obj, "handleCmdQueue", "()V");
    } while (avahi_simple_poll_iterate(s->poll, -1) == 0);
    call_java(env, obj, "avahiStopped", "()V");
}

/* After the loop has ended: frees the browser, the client (with its groups) and the poll. */
JNIEXPORT void JNICALL Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_cleanupNative(
        JNIEnv *env, jobject obj, jint server, jint poll, jint browser) {
    Session *s = get_handle(server);
    AvahiServiceBrowser *b = get_handle(browser);
    if (b != NULL) {
        avahi_service_browser_free(b);
        drop_handle(browser);
    }
    if (s != NULL && get_handle(poll) == s->poll) {
        drop_handle(server);
        drop_handle(poll);
        free_session(s);
    }
}

JNIEXPORT jint JNICALL Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_createNative(
        JNIEnv *env, jobject obj, jstring name, jstring txt, jint port, jstring subtype) {
    Session *s = session_of(env, obj);
    AvahiEntryGroup *group = s == NULL ? NULL : avahi_entry_group_new(s->client, group_cb, NULL);
    int handle;
    if (group == NULL) {
        return 0;
    }
    if (add_service(env, s, group, name, txt, port, subtype) != 0 || (handle = put_handle(group)) == 0) {
        avahi_entry_group_free(group);
        return 0;
    }
    return handle;
}

JNIEXPORT void JNICALL Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_removeNative(
        JNIEnv *env, jobject obj, jint handle) {
    AvahiEntryGroup *group = get_handle(handle);
    if (group != NULL) {
        avahi_entry_group_free(group);
        drop_handle(handle);
    }
}

JNIEXPORT jint JNICALL Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_resetAndCreateNative(
        JNIEnv *env, jobject obj, jint handle, jstring name, jstring txt, jint port, jstring subtype) {
    Session *s = session_of(env, obj);
    AvahiEntryGroup *group = get_handle(handle);
    if (s == NULL || group == NULL || avahi_entry_group_reset(group) != 0
            || add_service(env, s, group, name, txt, port, subtype) != 0) {
        return 0;
    }
    return handle;
}

JNIEXPORT void JNICALL Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_resetNative(
        JNIEnv *env, jobject obj, jint handle) {
    AvahiEntryGroup *group = get_handle(handle);
    if (group != NULL) {
        avahi_entry_group_reset(group);
    }
}

/* Starts a resolver that reports once through resolvedCb and then frees itself. */
JNIEXPORT void JNICALL Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_resolveNative(
        JNIEnv *env, jobject obj, jint resolver, jstring jname, jstring jtype) {
    Session *s = session_of(env, obj);
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *type = (*env)->GetStringUTFChars(env, jtype, NULL);
    if (s != NULL && avahi_service_resolver_new(s->client, AVAHI_IF_UNSPEC, AVAHI_PROTO_INET, name, type,
            NULL, AVAHI_PROTO_INET, 0, resolve_cb, s) == NULL) {
        fprintf(stderr, "avahiJni: cannot resolve %s: %s\n", name, avahi_strerror(avahi_client_errno(s->client)));
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, jtype, type);
}

JNIEXPORT void JNICALL Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_stopSearchNative(
        JNIEnv *env, jobject obj, jint browser) {
    AvahiServiceBrowser *b = get_handle(browser);
    if (b != NULL) {
        avahi_service_browser_free(b);
        drop_handle(browser);
        set_int_field(env, obj, "mBrowser", 0);
    }
}

/*
 * Browses the type (or subtype), replacing the browse that runs. A null type (a device without an
 * account hint has no subtype) browses the service type itself.
 */
JNIEXPORT void JNICALL Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_searchNative(
        JNIEnv *env, jobject obj, jint browser, jstring jtype) {
    Session *s = session_of(env, obj);
    AvahiServiceBrowser *b;
    const char *type;
    Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_stopSearchNative(env, obj, browser);
    set_int_field(env, obj, "mBrowser", 0);
    if (s == NULL) {
        return;
    }
    type = jtype == NULL ? SERVICE_TYPE : (*env)->GetStringUTFChars(env, jtype, NULL);
    b = avahi_service_browser_new(s->client, AVAHI_IF_UNSPEC, AVAHI_PROTO_INET, type, NULL, 0, browse_cb, s);
    if (b == NULL) {
        fprintf(stderr, "avahiJni: cannot browse %s: %s\n", type, avahi_strerror(avahi_client_errno(s->client)));
    } else {
        set_int_field(env, obj, "mBrowser", put_handle(b));
    }
    if (jtype != NULL) {
        (*env)->ReleaseStringUTFChars(env, jtype, type);
    }
}

/* Run from a queued command: the loop ends after this round. */
JNIEXPORT void JNICALL Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_stopProcessingNative(
        JNIEnv *env, jobject obj) {
    Session *s = session_of(env, obj);
    if (s != NULL) {
        avahi_simple_poll_quit(s->poll);
    }
}

/* From any thread: wakes the loop so that it runs the queued commands. */
JNIEXPORT void JNICALL Java_com_amazon_whisperlink_core_android_explorers_AvahiMdnsImplementation_notifyNative(
        JNIEnv *env, jobject obj) {
    AvahiSimplePoll *poll = get_handle(get_int_field(env, obj, "mPoll"));
    if (poll != NULL) {
        avahi_simple_poll_wakeup(poll);
    }
}
