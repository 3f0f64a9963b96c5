/*
 * Stand-in for the navigation engine (libmain_wrapper) behind MainActivity and NativeView.
 * It does no navigation: the engine thread sets up the framebuffer, draws it blank once,
 * tells the activity that it is ready, then prints the signals it gets until signal 0.
 */
#include <pthread.h>
#include <stdlib.h>
#include "say.h"

#define VERSION "stub-1.0"
#define EVENT_REMOTE_ROUTE_TO 101
#define EVENT_REMOTE_SHOW_POINT 102

static jobject activity = NULL;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;
static int signals[64];
static int head = 0, count = 0;

JNIEXPORT jstring JNICALL Java_com_quaratec_nav_nt_1rus_1plus_1kaz_1rn201103_MainActivity_nativeStrVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jint JNICALL Java_com_quaratec_nav_nt_1rus_1plus_1kaz_1rn201103_MainActivity_nativeHexVersion(JNIEnv *env, jclass cls)
{
	return 0x0100;
}

JNIEXPORT jint JNICALL Java_com_quaratec_nav_nt_1rus_1plus_1kaz_1rn201103_MainActivity_nativeIntVersion(JNIEnv *env, jclass cls)
{
	return 100;
}

JNIEXPORT void JNICALL Java_com_quaratec_nav_nt_1rus_1plus_1kaz_1rn201103_MainActivity_nativeInit(JNIEnv *env, jobject self)
{
	if (activity != NULL)
		(*env)->DeleteGlobalRef(env, activity);
	activity = (*env)->NewGlobalRef(env, self);
}

JNIEXPORT void JNICALL Java_com_quaratec_nav_nt_1rus_1plus_1kaz_1rn201103_MainActivity_nativeFree(JNIEnv *env, jobject self)
{
	if (activity != NULL)
		(*env)->DeleteGlobalRef(env, activity);
	activity = NULL;
}

JNIEXPORT void JNICALL Java_com_quaratec_sdl_NativeView_nativeInit(JNIEnv *env, jobject view)
{
}

JNIEXPORT void JNICALL Java_com_quaratec_sdl_NativeView_nativeFree(JNIEnv *env, jobject view)
{
}

JNIEXPORT void JNICALL Java_com_quaratec_sdl_NativeView_nativeSignal(JNIEnv *env, jobject view, jint signal)
{
	pthread_mutex_lock(&lock);
	if (count < 64) {
		signals[(head + count) % 64] = signal;
		count++;
	}
	pthread_cond_signal(&arrived);
	pthread_mutex_unlock(&lock);
}

static int nextSignal(void)
{
	pthread_mutex_lock(&lock);
	while (count == 0)
		pthread_cond_wait(&arrived, &lock);
	int signal = signals[head];
	head = (head + 1) % 64;
	count--;
	pthread_mutex_unlock(&lock);
	return signal;
}

static void callActivity(JNIEnv *env, const char *name, const char *sig, jobject arg)
{
	if (activity == NULL)
		return;
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), name, sig);
	if (arg == NULL)
		(*env)->CallVoidMethod(env, activity, method);
	else
		(*env)->CallVoidMethod(env, activity, method, arg);
	check(env);
}

JNIEXPORT jint JNICALL Java_com_quaratec_sdl_NativeView_nativeMain(JNIEnv *env, jobject view, jstring workingDirectory)
{
	pthread_mutex_lock(&lock);
	head = count = 0;
	pthread_mutex_unlock(&lock);

	const char *dir = (*env)->GetStringUTFChars(env, workingDirectory, NULL);
	say(env, "engine started in %s", dir);
	(*env)->ReleaseStringUTFChars(env, workingDirectory, dir);

	jclass viewClass = (*env)->GetObjectClass(env, view);
	jint width = (*env)->GetIntField(env, view, (*env)->GetFieldID(env, viewClass, "mFramebufferWidth", "I"));
	jint height = (*env)->GetIntField(env, view, (*env)->GetFieldID(env, viewClass, "mFramebufferHeight", "I"));
	void *pixels = calloc((size_t) width * height, 2);
	jshort rect[4] = { 0, 0, (jshort) width, (jshort) height };
	(*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env, viewClass, "initFrameBuffer", "(IIILjava/nio/ByteBuffer;)V"),
		width, height, 16, (*env)->NewDirectByteBuffer(env, pixels, (jlong) width * height * 2));
	check(env);
	(*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env, viewClass, "drawFrameBuffer", "(ILjava/nio/ByteBuffer;)V"),
		1, (*env)->NewDirectByteBuffer(env, rect, sizeof rect));
	check(env);
	say(env, "framebuffer %dx%d drawn", width, height);
	callActivity(env, "globalNCinitComplete", "()V", NULL);

	int signal;
	while ((signal = nextSignal()) != 0) {
		if (signal == EVENT_REMOTE_ROUTE_TO || signal == EVENT_REMOTE_SHOW_POINT) {
			jclass streamClass = (*env)->FindClass(env, "com/quaratec/nav/NativeTransferStream");
			jobject stream = (*env)->NewObject(env, streamClass, (*env)->GetMethodID(env, streamClass, "<init>", "()V"));
			callActivity(env, "peekMessage", "(Lcom/quaratec/nav/NativeTransferStream;)V", stream);
			jmethodID popFloat = (*env)->GetMethodID(env, streamClass, "popFloat", "()F");
			jfloat latitude = (*env)->CallFloatMethod(env, stream, popFloat);
			jfloat longitude = (*env)->CallFloatMethod(env, stream, popFloat);
			check(env);
			say(env, "signal %d: %s lat=%f lon=%f", signal,
				signal == EVENT_REMOTE_ROUTE_TO ? "route to" : "show point", latitude, longitude);
		} else {
			say(env, "signal %d", signal);
		}
	}
	free(pixels);
	say(env, "engine finished");
	return 0;
}

JNIEXPORT void JNICALL Java_com_quaratec_sdl_NativeView_nativeMouse(JNIEnv *env, jobject view, jint x, jint y, jint action)
{
	say(env, "mouse x=%d y=%d action=%d", x, y, action);
}

JNIEXPORT void JNICALL Java_com_quaratec_sdl_NativeView_nativeTouch(JNIEnv *env, jobject view, jint action, jint pointerId, jobjectArray pointers)
{
	char line[512] = "";
	int len = 0;
	for (int i = 0; i < (*env)->GetArrayLength(env, pointers); i++) {
		jobject p = (*env)->GetObjectArrayElement(env, pointers, i);
		jclass pc = (*env)->GetObjectClass(env, p);
		len += snprintf(line + len, sizeof line - len, " (%d:%d,%d)",
			(*env)->GetIntField(env, p, (*env)->GetFieldID(env, pc, "id", "I")),
			(*env)->GetIntField(env, p, (*env)->GetFieldID(env, pc, "x", "I")),
			(*env)->GetIntField(env, p, (*env)->GetFieldID(env, pc, "y", "I")));
	}
	say(env, "touch action=%d pointer=%d pointers:%s", action, pointerId, line);
}

JNIEXPORT void JNICALL Java_com_quaratec_sdl_NativeView_nativeKey(JNIEnv *env, jobject view, jint keyCode, jint down)
{
	say(env, "key %d %s", keyCode, down == 0 ? "down" : "up");
}
