/*
 * Stand-in for SDL2's native side (libSDL2.so), built with gcc for this machine. It implements the
 * native methods that the SDL Java stand-in declares: nativeRunMain finds the engine's main in the
 * already loaded library and calls it with "app_process" and the given arguments, as SDL does;
 * touches on SDL's surface are passed to the engine as SDL events, here written to the log.
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>
#include "engine_log.h"

static JNIEnv *main_env;

JNIEnv *SDL_AndroidGetJNIEnv(void) { return main_env; }

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass cls,
		jstring library, jstring function, jobject arguments)
{
	const char *library_name = (*env)->GetStringUTFChars(env, library, NULL);
	const char *function_name = (*env)->GetStringUTFChars(env, function, NULL);
	engine_log(env, "nativeRunMain %s %s", library_name, function_name);
	void *handle = dlopen(library_name, RTLD_LAZY);
	int (*entry)(int, char **) = handle ? (int (*)(int, char **))dlsym(handle, function_name) : NULL;
	int status = -1;
	if (!entry) engine_log(env, "nativeRunMain: %s", dlerror());
	else {
		jsize count = arguments ? (*env)->GetArrayLength(env, (jobjectArray)arguments) : 0;
		char **argv = calloc(count + 2, sizeof *argv);
		argv[0] = "app_process";
		for (jsize i = 0; i < count; ++i) {
			jstring value = (*env)->GetObjectArrayElement(env, (jobjectArray)arguments, i);
			const char *text = (*env)->GetStringUTFChars(env, value, NULL);
			argv[i + 1] = strdup(text);
			(*env)->ReleaseStringUTFChars(env, value, text);
		}
		main_env = env;
		status = entry(count + 1, argv);
		main_env = NULL;
		for (jsize i = 1; i <= count; ++i) free(argv[i]);
		free(argv);
	}
	(*env)->ReleaseStringUTFChars(env, library, library_name);
	(*env)->ReleaseStringUTFChars(env, function, function_name);
	return status;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeTouch(JNIEnv *env, jclass cls,
		jint device, jint finger, jint action, jfloat x, jfloat y, jfloat pressure)
{
	engine_log(env, "onNativeTouch %d %d %.3f %.3f", finger, action, x, y);
}
