/*
 * The SCSI/ATAPI command handling that the CD-ROM and floppy JNI libraries share: a reader holds
 * the opened medium (image file or drive) and answers the host's commands from it.
 */
#ifndef SCSI_H
#define SCSI_H

#include <jni.h>

#define SCSI_LIB_VERSION	"1.0"

/** What sets one device apart from the other. */
struct scsi_device {
	int		sector;		/* bytes per sector */
	int		type;		/* INQUIRY peripheral device type: 0x05 CD/DVD, 0x00 direct access */
	const char	*product;	/* INQUIRY product name */
	const char	*drives;	/* glob pattern of this machine's drives */
};

void scsi_new(JNIEnv *env, jobject obj, jboolean physical);
void scsi_delete(JNIEnv *env, jobject obj);
jboolean scsi_open(JNIEnv *env, jobject obj, jstring path, const struct scsi_device *dev);
void scsi_close(JNIEnv *env, jobject obj);
jint scsi_execute(JNIEnv *env, jobject obj, jobject req, jobject resp, const struct scsi_device *dev);
jobjectArray scsi_list_drives(JNIEnv *env, const struct scsi_device *dev);

#endif
