/*
 * Stand-in for the game's native engine (libhorque.so), which is not part of this repository.
 * It implements every native method of com.privera.android.horque.NativeBindings by handing the
 * call, its arguments boxed, to the Java class com.privera.android.horque.stub.Engine, which
 * prints it, keeps it for tests and gives the answer. Nothing here writes to stdout.
 */
#include <jni.h>
#include <stdarg.h>

static jobject box(JNIEnv *env, const char *cls, const char *sig, ...)
{
    va_list ap;
    jclass c = (*env)->FindClass(env, cls);
    jmethodID valueOf = (*env)->GetStaticMethodID(env, c, "valueOf", sig);
    va_start(ap, sig);
    jobject boxed = (*env)->CallStaticObjectMethodV(env, c, valueOf, ap);
    va_end(ap);
    return boxed;
}

#define LONG(v) box(env, "java/lang/Long", "(J)Ljava/lang/Long;", (jlong)(v))
#define INT(v) box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jint)(v))
#define BOOL(v) box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jboolean)(v))

/* Engine.call(name, new Object[]{args...}) */
static jobject call(JNIEnv *env, const char *name, int n, ...)
{
    va_list ap;
    int i;
    jclass engine = (*env)->FindClass(env, "com/privera/android/horque/stub/Engine");
    jmethodID method = (*env)->GetStaticMethodID(env, engine, "call", "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    jobjectArray args = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
    va_start(ap, n);
    for (i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, args, i, va_arg(ap, jobject));
    va_end(ap);
    return (*env)->CallStaticObjectMethod(env, engine, method, (*env)->NewStringUTF(env, name), args);
}

static jboolean truth(JNIEnv *env, jobject answer)
{
    jclass c = (*env)->FindClass(env, "java/lang/Boolean");
    return (*env)->CallBooleanMethod(env, answer, (*env)->GetMethodID(env, c, "booleanValue", "()Z"));
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_privera_android_horque_NativeBindings_##name
#define LIFECYCLE(name) NATIVE(void, name)(JNIEnv *env, jclass cls) { call(env, #name, 0); }

NATIVE(jboolean, IsConsumable)(JNIEnv *env, jclass cls, jstring productId)
{ return truth(env, call(env, "IsConsumable", 1, productId)); }

NATIVE(void, SetAssetManager)(JNIEnv *env, jclass cls, jobject assetManager)
{ call(env, "SetAssetManager", 1, assetManager); }

NATIVE(void, SendNativeMessage)(JNIEnv *env, jclass cls, jstring what, jobjectArray args)
{ call(env, "SendNativeMessage", 2, what, args); }

NATIVE(void, GoogleGameServicesPic)(JNIEnv *env, jclass cls, jlong reqID, jstring userID, jstring url, jstring type)
{ call(env, "GoogleGameServicesPic", 4, LONG(reqID), userID, url, type); }

NATIVE(void, GoogleGameServicesFriendsList)(JNIEnv *env, jclass cls, jlong reqID, jstring userID, jstring userDispName,
                                            jobjectArray userIds, jobjectArray userDispNames, jobjectArray userUrls)
{ call(env, "GoogleGameServicesFriendsList", 6, LONG(reqID), userID, userDispName, userIds, userDispNames, userUrls); }

LIFECYCLE(GoogleGameServicesSignedOut)

NATIVE(void, GoogleGameServicesSignedIn)(JNIEnv *env, jclass cls, jstring userID, jstring userName)
{ call(env, "GoogleGameServicesSignedIn", 2, userID, userName); }

NATIVE(jboolean, IsDevServer)(JNIEnv *env, jclass cls)
{ return truth(env, call(env, "IsDevServer", 0)); }

NATIVE(void, PostNativeResult)(JNIEnv *env, jclass cls, jobject result)
{ call(env, "PostNativeResult", 1, result); }

NATIVE(void, OnCreate)(JNIEnv *env, jclass cls, jobject activity)
{ call(env, "OnCreate", 1, activity); }

LIFECYCLE(OnResume)
LIFECYCLE(OnPause)
LIFECYCLE(OnStart)
LIFECYCLE(OnStop)
LIFECYCLE(OnRestart)
LIFECYCLE(OnDestroy)

NATIVE(void, OnSurfaceChanged)(JNIEnv *env, jclass cls, jobject surface, jint width, jint height)
{ call(env, "OnSurfaceChanged", 3, surface, INT(width), INT(height)); }

NATIVE(jstring, At)(JNIEnv *env, jclass cls, jint pos)
{ return (jstring)call(env, "At", 1, INT(pos)); }

NATIVE(jboolean, HTTPPostData)(JNIEnv *env, jclass cls, jlong requestId, jbyteArray data, jint len)
{ return truth(env, call(env, "HTTPPostData", 3, LONG(requestId), data, INT(len))); }

NATIVE(void, HTTPPostComplete)(JNIEnv *env, jclass cls, jlong requestId, jboolean status, jint statusCode)
{ call(env, "HTTPPostComplete", 3, LONG(requestId), BOOL(status), INT(statusCode)); }
