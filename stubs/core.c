/*
 * STAND-IN for the native library "core". The real library hides the key of the encrypted editor
 * assets; this project writes no key. It holds only the one native method that the app calls.
 */
#include <jni.h>

/* NativeKeyProvider.clearKeyFromMemory(): the stand-in holds no key, so there is nothing to clear. */
JNIEXPORT void JNICALL
Java_com_melravel_android_NativeKeyProvider_clearKeyFromMemory(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
}
