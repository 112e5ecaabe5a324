/*
 * The SCSI/ATAPI command handling shared by libjavacdromwrapper and libjavafloppywrapper.
 *
 * A request and its reply are IUSB SCSI packets in direct buffers: the 32-byte header, transfer
 * length (32), tag (36), data direction (40), command block (41), status and sense (57-60), data
 * from 61. The reply copies the request's first 61 bytes and sets the reply fields.
 */
#define _FILE_OFFSET_BITS 64

#include <fcntl.h>
#include <glob.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "scsi.h"

#define MAX_DATA	131072	/* the most data one reply carries */

/** The reader structure whose address the Java object keeps in nativeReaderPointer. */
struct reader {
	int			fd;		/* the opened medium, -1 when none */
	int			physical;	/* a drive rather than an image file */
	int			read_only;	/* the medium could only be opened for reading */
	unsigned long long	sectors;	/* the medium's size in sectors */
	unsigned char		sense[3];	/* key, ASC, ASCQ of the last command, for REQUEST SENSE */
};

static jfieldID pointer_field(JNIEnv *env, jobject obj)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "nativeReaderPointer", "J");
}

static struct reader *get_reader(JNIEnv *env, jobject obj)
{
	jlong p = (*env)->GetLongField(env, obj, pointer_field(env, obj));
	return p == -1 ? NULL : (struct reader *)(uintptr_t)p;
}

static void set_reader(JNIEnv *env, jobject obj, struct reader *r)
{
	(*env)->SetLongField(env, obj, pointer_field(env, obj), r ? (jlong)(uintptr_t)r : -1);
}

/* A reader that already exists is kept (its medium stays open) and only takes the new mode. */
void scsi_new(JNIEnv *env, jobject obj, jboolean physical)
{
	struct reader *r = get_reader(env, obj);

	if (!r) {
		r = calloc(1, sizeof *r);
		if (!r)
			return;
		r->fd = -1;
		set_reader(env, obj, r);
	}
	r->physical = physical;
}

void scsi_close(JNIEnv *env, jobject obj)
{
	struct reader *r = get_reader(env, obj);

	if (!r)
		return;
	if (r->fd >= 0)
		close(r->fd);
	memset(r, 0, sizeof *r);
	r->fd = -1;
}

void scsi_delete(JNIEnv *env, jobject obj)
{
	struct reader *r = get_reader(env, obj);

	if (!r)
		return;
	if (r->fd >= 0)
		close(r->fd);
	free(r);
	set_reader(env, obj, NULL);
}

/* Opens read-write where the device can be written, else (or when that fails) read-only. */
jboolean scsi_open(JNIEnv *env, jobject obj, jstring path, const struct scsi_device *dev)
{
	struct reader *r = get_reader(env, obj);
	int flags = r && r->physical ? O_NONBLOCK : 0;
	const char *name;
	struct stat st;
	off_t size;

	if (!r || !path)
		return JNI_FALSE;
	if (r->fd >= 0)
		close(r->fd);
	name = (*env)->GetStringUTFChars(env, path, NULL);
	if (!name)
		return JNI_FALSE;
	r->read_only = dev->type == 0x05;
	r->fd = r->read_only ? -1 : open(name, O_RDWR | flags);
	if (r->fd < 0) {
		r->fd = open(name, O_RDONLY | flags);
		r->read_only = 1;
	}
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (r->fd >= 0 && (fstat(r->fd, &st) != 0 || !(S_ISREG(st.st_mode) || S_ISBLK(st.st_mode)))) {
		close(r->fd);
		r->fd = -1;
	}
	if (r->fd < 0)
		return JNI_FALSE;
	size = lseek(r->fd, 0, SEEK_END);
	r->sectors = size > 0 ? (unsigned long long)size / dev->sector : 0;
	return JNI_TRUE;
}

static unsigned int be16(const unsigned char *p)
{
	return p[0] << 8 | p[1];
}

static unsigned int be32(const unsigned char *p)
{
	return (unsigned int)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static unsigned int le32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (unsigned int)p[3] << 24;
}

static void put16(unsigned char *p, unsigned int v)
{
	p[0] = v >> 8;
	p[1] = v;
}

static void put32(unsigned char *p, unsigned int v)
{
	p[0] = v >> 24;
	p[1] = v >> 16;
	p[2] = v >> 8;
	p[3] = v;
}

static void put32le(unsigned char *p, unsigned int v)
{
	p[0] = v;
	p[1] = v >> 8;
	p[2] = v >> 16;
	p[3] = v >> 24;
}

/* A CD address: logical block, or minute/second/frame when msf is set. */
static void put_address(unsigned char *p, unsigned long long lba, int msf)
{
	if (!msf) {
		put32(p, lba);
		return;
	}
	lba += 150;
	p[0] = 0;
	p[1] = lba / (60 * 75);
	p[2] = lba / 75 % 60;
	p[3] = lba % 75;
}

static void set_sense(unsigned char *s, int key, int asc, int ascq)
{
	s[0] = key;
	s[1] = asc;
	s[2] = ascq;
}

#define NOT_READY(s)		set_sense(s, 0x02, 0x3A, 0x00)	/* medium not present */
#define INVALID_OPCODE(s)	set_sense(s, 0x05, 0x20, 0x00)
#define OUT_OF_RANGE(s)		set_sense(s, 0x05, 0x21, 0x00)
#define INVALID_FIELD(s)	set_sense(s, 0x05, 0x24, 0x00)

static int min(int a, int b)
{
	return a < b ? a : b;
}

/* Answers one request; returns the reply's length (61 + data). */
static int execute(struct reader *r, const struct scsi_device *dev,
		   const unsigned char *req, unsigned char *resp)
{
	const unsigned char *cdb = req + 41;
	unsigned char *d = resp + 61;
	unsigned char sense[3] = { 0, 0, 0 };
	int ready = r && r->fd >= 0 && r->sectors > 0;
	int cd = dev->type == 0x05;
	unsigned long long lba, count;
	char id[29];
	int n = 0;

	memcpy(resp, req, 61);
	switch (cdb[0]) {
	case 0x00:	/* TEST UNIT READY */
	case 0x1B:	/* START STOP UNIT */
	case 0x1E:	/* PREVENT ALLOW MEDIUM REMOVAL */
		if (!ready)
			NOT_READY(sense);
		break;
	case 0x03:	/* REQUEST SENSE */
		memset(d, 0, 18);
		d[0] = 0x70;
		d[7] = 10;
		if (r) {
			d[2] = r->sense[0];
			d[12] = r->sense[1];
			d[13] = r->sense[2];
			memset(r->sense, 0, 3);
		} else {
			d[2] = 0x02;
			d[12] = 0x3A;
		}
		n = min(18, cdb[4]);
		break;
	case 0x12:	/* INQUIRY */
		memset(d, 0, 36);
		d[0] = dev->type;
		d[1] = 0x80;	/* removable */
		d[2] = 0x05;
		d[3] = 0x02;
		d[4] = 31;
		snprintf(id, sizeof id, "%-8.8s%-16.16s%-4.4s", "FENNOLIO", dev->product, SCSI_LIB_VERSION);
		memcpy(d + 8, id, 28);
		n = min(36, be16(cdb + 3));
		break;
	case 0x25:	/* READ CAPACITY(10) */
		if (!ready) {
			NOT_READY(sense);
			break;
		}
		put32(d, r->sectors - 1);
		put32(d + 4, dev->sector);
		n = 8;
		break;
	case 0x28:	/* READ(10) */
	case 0xA8:	/* READ(12) */
	case 0x2A:	/* WRITE(10) */
	case 0xAA:	/* WRITE(12) */
		lba = be32(cdb + 2);
		count = cdb[0] & 0x80 ? be32(cdb + 6) : be16(cdb + 7);
		if ((cdb[0] & 0x0F) == 0x0A && cd)
			INVALID_OPCODE(sense);
		else if (!ready)
			NOT_READY(sense);
		else if (lba + count > r->sectors)
			OUT_OF_RANGE(sense);
		else if (count * dev->sector > MAX_DATA)
			INVALID_FIELD(sense);
		else if ((cdb[0] & 0x0F) == 0x08) {
			if (pread(r->fd, d, count * dev->sector, lba * dev->sector) != (ssize_t)(count * dev->sector))
				set_sense(sense, 0x03, 0x11, 0x00);	/* unrecovered read error */
			else
				n = count * dev->sector;
		} else if (r->read_only)
			set_sense(sense, 0x07, 0x27, 0x00);		/* write protected */
		else if (le32(req + 12) < 29 + count * dev->sector)
			INVALID_FIELD(sense);				/* the data is not all there */
		else if (pwrite(r->fd, req + 61, count * dev->sector, lba * dev->sector) != (ssize_t)(count * dev->sector))
			set_sense(sense, 0x03, 0x0C, 0x00);		/* write error */
		break;
	case 0x1A:	/* MODE SENSE(6) */
		memset(d, 0, 4);
		d[0] = 3;
		d[2] = ready && r->read_only ? 0x80 : 0;
		n = min(4, cdb[4]);
		break;
	case 0x5A:	/* MODE SENSE(10) */
		memset(d, 0, 8);
		d[1] = 6;
		d[3] = ready && r->read_only ? 0x80 : 0;
		n = min(8, be16(cdb + 7));
		break;
	case 0x23:	/* READ FORMAT CAPACITIES */
		if (!ready) {
			NOT_READY(sense);
			break;
		}
		memset(d, 0, 12);
		d[3] = 8;
		put32(d + 4, r->sectors);
		put32(d + 8, 0x02000000 | dev->sector);	/* formatted medium, block length */
		n = min(12, be16(cdb + 7));
		break;
	case 0x43:	/* READ TOC */
		if (!cd)
			INVALID_OPCODE(sense);
		else if (!ready)
			NOT_READY(sense);
		else if ((cdb[2] & 0x0F) > 1)
			INVALID_FIELD(sense);
		else {
			/* one data track from block 0, then the lead-out (format 0) or nothing (format 1) */
			n = (cdb[2] & 0x0F) == 0 ? 20 : 12;
			memset(d, 0, n);
			put16(d, n - 2);
			d[2] = 1;
			d[3] = 1;
			d[5] = 0x14;
			d[6] = 1;
			put_address(d + 8, 0, cdb[1] & 0x02);
			if (n == 20) {
				d[13] = 0x14;
				d[14] = 0xAA;
				put_address(d + 16, r->sectors, cdb[1] & 0x02);
			}
			n = min(n, be16(cdb + 7));
		}
		break;
	case 0x46:	/* GET CONFIGURATION: the feature header with the current profile */
		if (!cd) {
			INVALID_OPCODE(sense);
			break;
		}
		memset(d, 0, 8);
		d[3] = 4;
		put16(d + 6, ready ? 0x0008 : 0);	/* CD-ROM */
		n = min(8, be16(cdb + 7));
		break;
	case 0x4A:	/* GET EVENT STATUS NOTIFICATION, polled: the media class */
		if (!cd)
			INVALID_OPCODE(sense);
		else if (!(cdb[1] & 0x01))
			INVALID_FIELD(sense);
		else {
			memset(d, 0, 8);
			d[1] = 6;
			d[2] = 0x04;
			d[3] = 0x10;
			d[5] = ready ? 0x02 : 0;
			n = min(8, be16(cdb + 7));
		}
		break;
	default:
		INVALID_OPCODE(sense);
	}

	if (r && cdb[0] != 0x03)
		memcpy(r->sense, sense, 3);
	resp[19] = 0x80;
	put32le(resp + 12, 29 + n);
	put32le(resp + 32, n);
	resp[57] = sense[0] ? 0x02 : 0;	/* CHECK CONDITION */
	memcpy(resp + 58, sense, 3);
	return 61 + n;
}

jint scsi_execute(JNIEnv *env, jobject obj, jobject req, jobject resp, const struct scsi_device *dev)
{
	return execute(get_reader(env, obj), dev,
		       (*env)->GetDirectBufferAddress(env, req),
		       (*env)->GetDirectBufferAddress(env, resp));
}

jobjectArray scsi_list_drives(JNIEnv *env, const struct scsi_device *dev)
{
	jobjectArray list;
	glob_t g;
	size_t i;

	if (glob(dev->drives, 0, NULL, &g) != 0)
		g.gl_pathc = 0;
	list = (*env)->NewObjectArray(env, g.gl_pathc, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; list && i < g.gl_pathc; i++)
		(*env)->SetObjectArrayElement(env, list, i, (*env)->NewStringUTF(env, g.gl_pathv[i]));
	if (g.gl_pathc)
		globfree(&g);
	return list;
}
