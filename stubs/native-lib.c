/*
 * Stand-in for the app's native-lib JNI library, whose key parts are hidden strings that are not
 * rebuilt here. stringFromJNI hands back no parts, so MainApp.getDecodedKey answers null.
 */
#include <jni.h>

JNIEXPORT jobjectArray JNICALL
Java_com_sytenia_whatscrop_MainApp_stringFromJNI(JNIEnv *env, jobject thiz) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    return (*env)->NewObjectArray(env, 0, stringClass, NULL);
}
