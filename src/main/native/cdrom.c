/*
 * libjavacdromwrapper: the native methods of com.fennolio.redirection.CDROMRedir, answering the
 * host's SCSI/ATAPI commands from an ISO image or a CD drive with 2048-byte sectors.
 */
#include "scsi.h"

#define METHOD(name)	JNICALL Java_com_fennolio_redirection_CDROMRedir_##name

static const struct scsi_device cdrom = { 2048, 0x05, "Virtual CD-ROM", "/dev/sr[0-9]*" };

JNIEXPORT jobjectArray METHOD(listCDROMDrives)(JNIEnv *env, jobject obj)
{
	return scsi_list_drives(env, &cdrom);
}

JNIEXPORT void METHOD(newCDROMReader)(JNIEnv *env, jobject obj, jboolean physical)
{
	scsi_new(env, obj, physical);
}

JNIEXPORT void METHOD(deleteCDROMReader)(JNIEnv *env, jobject obj)
{
	scsi_delete(env, obj);
}

JNIEXPORT jboolean METHOD(openCDROM)(JNIEnv *env, jobject obj, jstring path)
{
	return scsi_open(env, obj, path, &cdrom);
}

JNIEXPORT void METHOD(closeCDROM)(JNIEnv *env, jobject obj)
{
	scsi_close(env, obj);
}

JNIEXPORT jint METHOD(executeCDROMSCSICmd)(JNIEnv *env, jobject obj, jobject req, jobject resp)
{
	return scsi_execute(env, obj, req, resp, &cdrom);
}

JNIEXPORT jstring METHOD(getVersion)(JNIEnv *env, jobject obj)
{
	return (*env)->NewStringUTF(env, SCSI_LIB_VERSION);
}
