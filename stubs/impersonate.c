/*
 * Stand-in for the Windows impersonation library (JniCplus<bits>.dll) that Impersonate loads for a
 * Domain login. It impersonates nobody: createI only hands out a handle and closeI frees it, so
 * the Domain path runs on a machine without that library.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

JNIEXPORT jlong JNICALL Java_com_Lanretro_SymDiag_IpcClient_Impersonate_createI(JNIEnv *env, jobject self,
		jstring username, jstring domain, jstring password, jstring tempPath) {
	return (jlong) (intptr_t) malloc(1);
}

JNIEXPORT void JNICALL Java_com_Lanretro_SymDiag_IpcClient_Impersonate_closeI(JNIEnv *env, jobject self, jlong ptr) {
	free((void *) (intptr_t) ptr);
}
