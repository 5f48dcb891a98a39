/*
 * Stands in for the app's native library "keys" (System.loadLibrary("keys")), which is not part of
 * the project. It holds no key: each getNative* function answers the Base64 of a setting named
 * exactly after the function, read from the Java system property of that name first (for example
 * -DgetNativeProdClientId=...), else from the environment variable of that name, else "" (so the
 * app decodes an empty string).
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libkeys.so stubs/keys/keys.c
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/* Returns the Base64 of the setting called name, or "" when it is unset. */
static jstring setting(JNIEnv *env, const char *name) {
    const char *value = NULL;
    const char *property = NULL;
    jstring jproperty = NULL;

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring jname = (*env)->NewStringUTF(env, name);
    jproperty = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, jname);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        jproperty = NULL;
    }
    if (jproperty != NULL) {
        property = (*env)->GetStringUTFChars(env, jproperty, NULL);
        value = property;
    } else {
        value = getenv(name);
    }
    if (value == NULL) {
        value = "";
    }

    size_t length = strlen(value);
    char *out = malloc(4 * ((length + 2) / 3) + 1);
    size_t o = 0;
    for (size_t i = 0; i < length; i += 3) {
        unsigned int n = ((unsigned char) value[i]) << 16;
        if (i + 1 < length) n |= ((unsigned char) value[i + 1]) << 8;
        if (i + 2 < length) n |= (unsigned char) value[i + 2];
        out[o++] = B64[(n >> 18) & 63];
        out[o++] = B64[(n >> 12) & 63];
        out[o++] = i + 1 < length ? B64[(n >> 6) & 63] : '=';
        out[o++] = i + 2 < length ? B64[n & 63] : '=';
    }
    out[o] = '\0';

    if (property != NULL) {
        (*env)->ReleaseStringUTFChars(env, jproperty, property);
    }
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

/* The second argument is the class for static methods and the object for instance ones: unused. */
#define KEY(cls, fn) \
    JNIEXPORT jstring JNICALL Java_com_galnotro_maa_##cls##_##fn(JNIEnv *env, jobject self) { \
        return setting(env, #fn); \
    }

/* connection/EventsConnectionManager (companion, @JvmStatic) */
KEY(connection_EventsConnectionManager, getNativeProdClientId)
KEY(connection_EventsConnectionManager, getNativeProdClientSecret)
KEY(connection_EventsConnectionManager, getNativeStagingClientId)
KEY(connection_EventsConnectionManager, getNativeStagingClientSecret)
KEY(connection_EventsConnectionManager, getNativeQAClientId)
KEY(connection_EventsConnectionManager, getNativeQAClientSecret)

/* connection/ToplinkConnectionManager (companion, @JvmStatic) */
KEY(connection_ToplinkConnectionManager, getNativePRODXApiKey)
KEY(connection_ToplinkConnectionManager, getNativeStagingXApiKey)
KEY(connection_ToplinkConnectionManager, getNativeQAXApiKey)

/* common/Tracker (object) */
KEY(common_Tracker, getNativeProdKey)
KEY(common_Tracker, getNativeStagingKey)
KEY(common_Tracker, getNativeQaKey)
