/*
 * Stand-in for the SyteRix navigation library (libsivl3-mt) behind BndNav: it keeps nothing
 * and prints each location update it receives.
 */
#include "say.h"

JNIEXPORT void JNICALL Java_com_syterix_android_wrapper_BndNav_init(JNIEnv *env, jobject self, jobject ctx)
{
}

JNIEXPORT void JNICALL Java_com_syterix_android_wrapper_BndNav_locationUpdate(JNIEnv *env, jobject self,
	jfloat accuracy, jfloat bearing, jdouble latitude, jdouble longitude, jdouble altitude, jfloat speed,
	jint gpsTime, jint gpsDate, jobjectArray satellites, jint nbSatellites, jint nbUsedSatellites)
{
	char prns[128] = "";
	int len = 0;
	for (int i = 0; i < nbSatellites && i < (*env)->GetArrayLength(env, satellites); i++) {
		jobject sat = (*env)->GetObjectArrayElement(env, satellites, i);
		jint prn = (*env)->GetIntField(env, sat, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, sat), "prn", "I"));
		len += snprintf(prns + len, sizeof prns - len, "%s%d", i ? "," : "", prn);
	}
	say(env, "locationUpdate lat=%f lon=%f alt=%f accuracy=%f bearing=%f speed=%f gpsTime=%d gpsDate=%d satellites=%d used=%d prn=[%s]",
		latitude, longitude, altitude, accuracy, bearing, speed, gpsTime, gpsDate, nbSatellites, nbUsedSatellites, prns);
}
