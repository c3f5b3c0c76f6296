/*
 * Stand-in for the native signing library prro_local (libprro_local.so) that
 * com.zenratra.pos_android.prro.crypto.PrroNative loads. It makes no real signature:
 * sign() wraps the bytes in a plain envelope (the ASCII magic "PRRO-ENVELOPE\n", then the bytes)
 * and extractSignedPayload() takes them out again. The tax-server stand-in reads the same envelope.
 * Built by the Maven build (pom.xml, antrun) with gcc and the JDK's JNI headers.
 */
#include <jni.h>
#include <string.h>

static const char MAGIC[] = "PRRO-ENVELOPE\n";
#define MAGIC_LEN (sizeof(MAGIC) - 1)

static jbyteArray fail(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/lang/Exception");
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_zenratra_pos_1android_prro_crypto_PrroNative_sign(
        JNIEnv *env, jclass cls, jbyteArray raw, jbyteArray key, jbyteArray cert, jstring keyPass) {
    (void) cls; (void) cert; (void) keyPass;
    if (raw == NULL || key == NULL || (*env)->GetArrayLength(env, key) == 0)
        return fail(env, "Порожні дані або ключ для підпису ПРРО.");
    jsize len = (*env)->GetArrayLength(env, raw);
    jbyteArray out = (*env)->NewByteArray(env, (jsize) MAGIC_LEN + len);
    if (out == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) MAGIC_LEN, (const jbyte *) MAGIC);
    jbyte *bytes = (*env)->GetByteArrayElements(env, raw, NULL);
    if (bytes == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, out, (jsize) MAGIC_LEN, len, bytes);
    (*env)->ReleaseByteArrayElements(env, raw, bytes, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_zenratra_pos_1android_prro_crypto_PrroNative_extractSignedPayload(
        JNIEnv *env, jclass cls, jbyteArray blob) {
    (void) cls;
    jsize len = blob == NULL ? 0 : (*env)->GetArrayLength(env, blob);
    char head[MAGIC_LEN];
    if (len < (jsize) MAGIC_LEN)
        return fail(env, "Відповідь не є підписаним документом ПРРО.");
    (*env)->GetByteArrayRegion(env, blob, 0, (jsize) MAGIC_LEN, (jbyte *) head);
    if (memcmp(head, MAGIC, MAGIC_LEN) != 0)
        return fail(env, "Відповідь не є підписаним документом ПРРО.");
    jbyteArray out = (*env)->NewByteArray(env, len - (jsize) MAGIC_LEN);
    if (out == NULL) return NULL;
    jbyte *bytes = (*env)->GetByteArrayElements(env, blob, NULL);
    if (bytes == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, out, 0, len - (jsize) MAGIC_LEN, bytes + MAGIC_LEN);
    (*env)->ReleaseByteArrayElements(env, blob, bytes, JNI_ABORT);
    return out;
}
