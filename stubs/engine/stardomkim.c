/*
 * Stand-in for the game's native engine (libstardomkim), which is not part of the project.
 * It exports every native method of the in-build Java classes, prints one line per call with its
 * arguments to standard output (and appends it to the file named by STARDOMKIM_ENGINE_LOG, when set),
 * and returns plain defaults. It renders nothing and keeps no game state.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void out(const char *fmt, ...) {
    va_list ap;
    const char *path = getenv("STARDOMKIM_ENGINE_LOG");
    va_start(ap, fmt);
    vprintf(fmt, ap);
    va_end(ap);
    fflush(stdout);
    if (path != NULL) {
        FILE *f = fopen(path, "a");
        if (f != NULL) {
            va_start(ap, fmt);
            vfprintf(f, fmt, ap);
            va_end(ap);
            fclose(f);
        }
    }
}

/* A Java string as C text for printing; release with rel(). */
static const char *str(JNIEnv *env, jstring s) {
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void rel(JNIEnv *env, jstring s, const char *c) {
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

#define B(v) ((v) ? "true" : "false")
#define S(c) ((c) == NULL ? "null" : (c))
#define FN(cls, name) JNIEXPORT void JNICALL Java_com_nordanix_blammo_##cls##_##name
#define NOARG(cls, name) FN(cls, name)(JNIEnv *env, jobject self) { out("ENGINE " #cls "." #name "()\n"); }
#define ONE_BOOL(cls, name) \
    FN(cls, name)(JNIEnv *env, jobject self, jboolean v) { out("ENGINE " #cls "." #name "(%s)\n", B(v)); }
#define ONE_INT(cls, name) \
    FN(cls, name)(JNIEnv *env, jobject self, jint v) { out("ENGINE " #cls "." #name "(%d)\n", v); }
#define ONE_STR(cls, name) \
    FN(cls, name)(JNIEnv *env, jobject self, jstring s) { \
        const char *c = str(env, s); out("ENGINE " #cls "." #name "(\"%s\")\n", S(c)); rel(env, s, c); }

/* Blammo */
NOARG(Blammo, onQueryStoreItemsResponseFail)
ONE_BOOL(Blammo, notifyAsyncAwarded)
NOARG(Blammo, refreshIAP)
NOARG(Blammo, dismissPleaseWait)

FN(Blammo, onQueryStoreItemsResponse)(JNIEnv *env, jclass cls, jobjectArray items) {
    jsize n = items == NULL ? 0 : (*env)->GetArrayLength(env, items);
    out("ENGINE Blammo.onQueryStoreItemsResponse(%d items)\n", n);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, items, i);
        const char *c = str(env, s);
        out("ENGINE   [%d] \"%s\"\n", i, S(c));
        rel(env, s, c);
    }
}

JNIEXPORT jboolean JNICALL Java_com_nordanix_blammo_Blammo_awardAsyncPurchase(JNIEnv *env, jclass cls, jstring item) {
    const char *c = str(env, item);
    out("ENGINE Blammo.awardAsyncPurchase(\"%s\")\n", S(c));
    rel(env, item, c);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_nordanix_blammo_Blammo_onPurchaseResponse(JNIEnv *env, jclass cls,
        jboolean success, jstring id, jstring userData) {
    const char *c = str(env, id), *d = str(env, userData);
    out("ENGINE Blammo.onPurchaseResponse(%s, \"%s\", \"%s\")\n", B(success), S(c), S(d));
    rel(env, id, c);
    rel(env, userData, d);
    return JNI_FALSE;
}

/* BlammoRenderer */
FN(BlammoRenderer, AppCreate)(JNIEnv *env, jobject self, jint width, jint height, jstring appName,
        jstring version, jstring deviceID, jstring dataDir, jstring cacheDir, jstring extCacheDir,
        jstring extFilesDir, jboolean firstLaunch, jstring locale, jstring androidID, jint sdkVersion) {
    jstring s[] = {appName, version, deviceID, dataDir, cacheDir, extCacheDir, extFilesDir, locale, androidID};
    const char *c[9];
    for (int i = 0; i < 9; i++) c[i] = str(env, s[i]);
    out("ENGINE BlammoRenderer.AppCreate(%d, %d, \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", %s, "
        "\"%s\", \"%s\", %d)\n", width, height, S(c[0]), S(c[1]), S(c[2]), S(c[3]), S(c[4]), S(c[5]), S(c[6]),
        B(firstLaunch), S(c[7]), S(c[8]), sdkVersion);
    for (int i = 0; i < 9; i++) rel(env, s[i], c[i]);
}

ONE_INT(BlammoRenderer, AndroidEvent)
NOARG(BlammoRenderer, AppPause)
ONE_BOOL(BlammoRenderer, AppResume)
NOARG(BlammoRenderer, AppDestroy)
NOARG(BlammoRenderer, AppUpdate)
NOARG(BlammoRenderer, AppRender)
ONE_INT(BlammoRenderer, playbackComplete)
ONE_INT(BlammoRenderer, DeepLink)
ONE_BOOL(BlammoRenderer, onFacebookPostResult)
ONE_BOOL(BlammoRenderer, onVideoCompleted)
ONE_BOOL(BlammoRenderer, alertButtonCallback)
ONE_STR(BlammoRenderer, SetReferrerCode)
ONE_BOOL(BlammoRenderer, LinkGeneratedCb)
ONE_STR(BlammoRenderer, SetMyReferralLink)

FN(BlammoRenderer, AppTouchDown)(JNIEnv *env, jobject self, jfloat x, jfloat y, jint id, jint pressure) {
    out("ENGINE BlammoRenderer.AppTouchDown(%.1f, %.1f, %d, %d)\n", x, y, id, pressure);
}

FN(BlammoRenderer, AppTouchUp)(JNIEnv *env, jobject self, jfloat x, jfloat y, jint id, jint pressure, jint flags) {
    out("ENGINE BlammoRenderer.AppTouchUp(%.1f, %.1f, %d, %d, %d)\n", x, y, id, pressure, flags);
}

FN(BlammoRenderer, AppTouchMove)(JNIEnv *env, jobject self, jint n, jfloatArray xs, jfloatArray ys, jintArray ids) {
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
    out("ENGINE BlammoRenderer.AppTouchMove(%d", n);
    for (jint i = 0; i < n; i++) out(", [%.1f, %.1f, %d]", x[i], y[i], id[i]);
    out(")\n");
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
}

FN(BlammoRenderer, receivedNotification)(JNIEnv *env, jobject self, jint offset, jint type) {
    out("ENGINE BlammoRenderer.receivedNotification(%d, %d)\n", offset, type);
}

FN(BlammoRenderer, KeyboardInputMgrChanged)(JNIEnv *env, jclass cls, jstring text, jlong mgr) {
    const char *c = str(env, text);
    out("ENGINE BlammoRenderer.KeyboardInputMgrChanged(\"%s\", %lld)\n", S(c), (long long) mgr);
    rel(env, text, c);
}

FN(BlammoRenderer, KeyboardInputMgrDismiss)(JNIEnv *env, jobject self, jstring text, jlong mgr, jboolean fromBack) {
    const char *c = str(env, text);
    out("ENGINE BlammoRenderer.KeyboardInputMgrDismiss(\"%s\", %lld, %s)\n", S(c), (long long) mgr, B(fromBack));
    rel(env, text, c);
}

FN(BlammoRenderer, onScreenshotComplete)(JNIEnv *env, jobject self, jboolean success, jstring path) {
    const char *c = str(env, path);
    out("ENGINE BlammoRenderer.onScreenshotComplete(%s, \"%s\")\n", B(success), S(c));
    rel(env, path, c);
}

/* AttestationManager */
FN(AttestationManager, OnAttestDataRetrieved)(JNIEnv *env, jclass cls, jstring jws, jstring error,
        jboolean success, jlong mgr) {
    const char *c = str(env, jws), *e = str(env, error);
    out("ENGINE AttestationManager.OnAttestDataRetrieved(\"%s\", \"%s\", %s, %lld)\n", S(c), S(e), B(success),
        (long long) mgr);
    rel(env, jws, c);
    rel(env, error, e);
}

/* ASocialBlammoEnvironment */
ONE_STR(ASocialBlammoEnvironment, facebookCallback)
ONE_BOOL(ASocialBlammoEnvironment, onNativePeopleLoaded)

FN(ASocialBlammoEnvironment, facebookRequestCallback)(JNIEnv *env, jobject self, jstring response, jlong cb,
        jlong userData) {
    const char *c = str(env, response);
    out("ENGINE ASocialBlammoEnvironment.facebookRequestCallback(\"%s\", %lld, %lld)\n", S(c), (long long) cb,
        (long long) userData);
    rel(env, response, c);
}

FN(ASocialBlammoEnvironment, facebookPostComplete)(JNIEnv *env, jobject self, jboolean success, jlong manager,
        jlong cb, jlong data) {
    out("ENGINE ASocialBlammoEnvironment.facebookPostComplete(%s, %lld, %lld, %lld)\n", B(success),
        (long long) manager, (long long) cb, (long long) data);
}

FN(ASocialBlammoEnvironment, facebookQueryComplete)(JNIEnv *env, jobject self, jstring response, jlong fb) {
    const char *c = str(env, response);
    out("ENGINE ASocialBlammoEnvironment.facebookQueryComplete(\"%s\", %lld)\n", S(c), (long long) fb);
    rel(env, response, c);
}

FN(ASocialBlammoEnvironment, onNativeConnectToPGS)(JNIEnv *env, jclass cls, jboolean result, jboolean reset) {
    out("ENGINE ASocialBlammoEnvironment.onNativeConnectToPGS(%s, %s)\n", B(result), B(reset));
}
