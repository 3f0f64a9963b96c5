/*
 * Stand-in for the SyteRix licence verifier (libbnd_wrapper), used by SyteRixLicenseMgr.
 * The real verifier is not rebuilt: this one keeps nothing, gives the device an id derived
 * from the machine, and refuses every licence and every SVS file.
 */
#include <string.h>
#include <unistd.h>
#include "say.h"

#define REFUSED "no SyteRix verifier in this build (native stand-in)"

JNIEXPORT void JNICALL Java_com_quaratec_nav_license_SyteRixLicenseMgr_initCrypto(JNIEnv *env, jclass cls, jobject ctx)
{
}

JNIEXPORT jstring JNICALL Java_com_quaratec_nav_license_SyteRixLicenseMgr_genHSUID(JNIEnv *env, jclass cls)
{
	char device[256] = "";
	FILE *f = fopen("/etc/machine-id", "r");
	if (f == NULL || fgets(device, sizeof device, f) == NULL)
		gethostname(device, sizeof device);
	if (f != NULL)
		fclose(f);
	unsigned long long hash = 14695981039346656037ULL;	/* FNV-1a */
	for (const char *c = device; *c != '\0'; c++)
		hash = (hash ^ (unsigned char) *c) * 1099511628211ULL;
	char id[17];
	snprintf(id, sizeof id, "%016llX", hash);
	return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL Java_com_quaratec_nav_license_SyteRixLicenseMgr_loadLicenseFile(JNIEnv *env, jclass cls, jstring path)
{
	return (*env)->NewStringUTF(env, REFUSED);
}

JNIEXPORT jstring JNICALL Java_com_quaratec_nav_license_SyteRixLicenseMgr_loadLicenseData(JNIEnv *env, jclass cls, jbyteArray data, jint len)
{
	return (*env)->NewStringUTF(env, REFUSED);
}

JNIEXPORT jstring JNICALL Java_com_quaratec_nav_license_SyteRixLicenseMgr_tryOpenSvs(JNIEnv *env, jclass cls, jstring path)
{
	return (*env)->NewStringUTF(env, REFUSED);
}
