/*
 * libjavafloppywrapper: the native methods of com.fennolio.redirection.FloppyRedir, answering the
 * host's SCSI commands, writes included, from a floppy image or drive with 512-byte sectors.
 */
#include "scsi.h"

#define METHOD(name)	JNICALL Java_com_fennolio_redirection_FloppyRedir_##name

static const struct scsi_device floppy = { 512, 0x00, "Virtual Floppy", "/dev/fd[0-9]*" };

JNIEXPORT jobjectArray METHOD(listFloppyDrives)(JNIEnv *env, jobject obj)
{
	return scsi_list_drives(env, &floppy);
}

JNIEXPORT void METHOD(newFloppyReader)(JNIEnv *env, jobject obj, jboolean physical)
{
	scsi_new(env, obj, physical);
}

JNIEXPORT void METHOD(deleteFloppyReader)(JNIEnv *env, jobject obj)
{
	scsi_delete(env, obj);
}

JNIEXPORT jboolean METHOD(openFloppy)(JNIEnv *env, jobject obj, jstring path)
{
	return scsi_open(env, obj, path, &floppy);
}

JNIEXPORT void METHOD(closeFloppy)(JNIEnv *env, jobject obj)
{
	scsi_close(env, obj);
}

JNIEXPORT jint METHOD(executeFloppySCSICmd)(JNIEnv *env, jobject obj, jobject req, jobject resp)
{
	return scsi_execute(env, obj, req, resp, &floppy);
}

JNIEXPORT jstring METHOD(getVersion)(JNIEnv *env, jobject obj)
{
	return (*env)->NewStringUTF(env, SCSI_LIB_VERSION);
}
