/*
 * Stand-in for the native engine (libmain.so), built with gcc for this machine. It implements the
 * native methods that GameActivity declares and the main that SDL runs, writes each call it gets
 * to the Android log, and keeps the engine's touch mode: 1 at start (title: any tap selects), 5
 * after a menu-select press (gameplay), 0 after a menu-back press in gameplay (menu: touches go to
 * SDL's surface), and 5 again after menu select there.
 */
#include <string.h>
#include "engine_log.h"

#define ACTION_MENU_SELECT 7
#define ACTION_MENU_BACK 8

extern JNIEnv *SDL_AndroidGetJNIEnv(void);

static int touch_mode = 1;

JNIEXPORT int SDL_main(int argc, char **argv)
{
	char line[900] = "";
	for (int i = 0; i < argc; ++i) {
		if (i) strncat(line, " ", sizeof line - strlen(line) - 1);
		strncat(line, argv[i], sizeof line - strlen(line) - 1);
	}
	touch_mode = 1;
	engine_log(SDL_AndroidGetJNIEnv(), "SDL_main %s", line);
	return 0;
}

#define ENGINE(name) Java_com_obnevio_eduke32_GameActivity_##name

JNIEXPORT void JNICALL ENGINE(nativeAction)(JNIEnv *env, jclass cls, jint action, jboolean down)
{
	if (down && action == ACTION_MENU_SELECT && touch_mode != 5) touch_mode = 5;
	else if (down && action == ACTION_MENU_BACK && touch_mode == 5) touch_mode = 0;
	engine_log(env, "nativeAction %d %d", action, down ? 1 : 0);
}

JNIEXPORT void JNICALL ENGINE(nativeMove)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
	engine_log(env, "nativeMove %.3f %.3f", x, y);
}

JNIEXPORT void JNICALL ENGINE(nativeLook)(JNIEnv *env, jclass cls, jfloat yaw, jfloat pitch)
{
	engine_log(env, "nativeLook %.3f %.3f", yaw, pitch);
}

JNIEXPORT void JNICALL ENGINE(nativeLookJoystick)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
	engine_log(env, "nativeLookJoystick %.3f %.3f", x, y);
}

JNIEXPORT jint JNICALL ENGINE(nativeTouchMode)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeTouchMode %d", touch_mode);
	return touch_mode;
}

JNIEXPORT void JNICALL ENGINE(nativeReset)(JNIEnv *env, jclass cls)
{
	engine_log(env, "nativeReset");
}

JNIEXPORT void JNICALL ENGINE(nativeDisplayRefreshRate)(JNIEnv *env, jclass cls, jfloat hertz)
{
	engine_log(env, "nativeDisplayRefreshRate %.1f", hertz);
}

JNIEXPORT void JNICALL ENGINE(nativePreferBigCores)(JNIEnv *env, jclass cls, jboolean enabled)
{
	engine_log(env, "nativePreferBigCores %d", enabled ? 1 : 0);
}
