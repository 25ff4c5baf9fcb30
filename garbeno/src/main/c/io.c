/* The natives of garbeno.posix for files, directories, descriptors, memory, time and scheduling. */
#define _GNU_SOURCE
#include <dirent.h>
#include <fcntl.h>
#include <poll.h>
#include <sched.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/mman.h>
#include <sys/ptrace.h>
#include <sys/resource.h>
#include <sys/select.h>
#include <sys/stat.h>
#include <sys/statfs.h>
#include <sys/time.h>
#include "garbeno.h"

J(jint, time, jlongArray a)
{
	long t = time(NULL);
	putlongs(env, a, &t, 1);
	return t;
}

J(jint, mknod, jstring p, jint mode, jint dev) { PATHCALL(mknod, mode, dev); }
J(jint, lchown16, jstring p, jint uid, jint gid) { PATHCALL(lchown, uid, gid); }

J(jint, stime, jlongArray tp)
{
	long v;
	struct timespec t = { 0, 0 };
	getlongs(env, tp, &v, 1);
	t.tv_sec = v;
	return clock_settime(CLOCK_REALTIME, &t);
}

J(jint, ptrace, jint request, jint pid, jbyteArray addr, jbyteArray data)
{
	jbyte *a = addr ? (*env)->GetByteArrayElements(env, addr, NULL) : NULL;
	jbyte *d = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	long r = ptrace(request, pid, a, d);
	if (a) (*env)->ReleaseByteArrayElements(env, addr, a, 0);
	if (d) (*env)->ReleaseByteArrayElements(env, data, d, 0);
	return r;
}

J(void, sync) { sync(); }

J(jint, pipe, jintArray fildes)
{
	int fd[2], r = pipe(fd);
	if (!r) (*env)->SetIntArrayRegion(env, fildes, 0, 2, fd);
	return r;
}

/* Memory */

J(jlong, malloc, jint size) { return (jlong)malloc(size); }
J(void, free, jlong p) { free((void *)p); }
J(jlong, mmap, jlong start, jlong len, jint prot, jint flags, jint fd, jint off)
{
	return (jlong)mmap((void *)start, len, prot, flags, fd, off);
}
J(jlong, munmap, jlong start, jlong len) { return munmap((void *)start, len); }
J(jint, mprotect, jlong start, jint len, jint prot) { return mprotect((void *)start, len, prot); }

static const struct kv mmapConsts[] = { K(PROT_NONE), K(PROT_READ), K(PROT_WRITE), K(PROT_EXEC), K(MAP_SHARED),
	K(MAP_PRIVATE), K(MAP_FIXED), K(MAP_ANONYMOUS), K(MAP_ANON), K(MAP_NORESERVE), K(MAP_POPULATE),
	K(MAP_LOCKED), K(MAP_GROWSDOWN), K(MAP_STACK), K(MS_ASYNC), K(MS_SYNC), K(MS_INVALIDATE), { NULL, 0 } };
J(jlong, getMmapConstValue, jstring key) { return lookup(env, key, mmapConsts); }

/* Copies between native memory and a byte[], as many bytes as size and the array allow. */
J(jlong, readNativeMemcpy, jbyteArray target, jlong src, jlong size)
{
	int n = (*env)->GetArrayLength(env, target);
	if (size < n) n = size;
	(*env)->SetByteArrayRegion(env, target, 0, n, (jbyte *)src);
	return n;
}

J(jlong, writeNativeMemcpy, jlong dest, jbyteArray src, jlong size)
{
	int n = (*env)->GetArrayLength(env, src);
	if (size < n) n = size;
	(*env)->GetByteArrayRegion(env, src, 0, n, (jbyte *)dest);
	return n;
}

/* stat64 and statfs */

/* The 20 slots of the stat64 layout in fstat_test.java; pads are 0. */
static long stat20(JNIEnv *env, int r, struct stat *s, jlongArray a)
{
	long v[] = { s->st_dev, 0, (unsigned int)s->st_ino, s->st_mode, s->st_nlink, s->st_uid, s->st_gid,
		s->st_rdev, 0, s->st_size, s->st_blksize, s->st_blocks, 0, s->st_atim.tv_sec, s->st_atim.tv_nsec,
		s->st_mtim.tv_sec, s->st_mtim.tv_nsec, s->st_ctim.tv_sec, s->st_ctim.tv_nsec, s->st_ino };
	if (!r) putlongs(env, a, v, 20);
	return r;
}

J(jlong, stat64, jstring p, jlongArray buf)
{
	struct stat s;
	return stat20(env, pathstat(env, stat, p, &s), &s, buf);
}

J(jlong, lstat64, jstring p, jlongArray buf)
{
	struct stat s;
	return stat20(env, pathstat(env, lstat, p, &s), &s, buf);
}

J(jlong, fstat64, jlong fd, jlongArray buf)
{
	struct stat s;
	return stat20(env, fstat(fd, &s), &s, buf);
}

/* struct statfs in its C order: f_type, f_bsize, f_blocks, f_bfree, f_bavail, f_files, f_ffree,
   f_fsid (two slots), f_namelen, f_frsize, f_flags. */
static long statfs12(JNIEnv *env, int r, struct statfs *s, jlongArray a)
{
	long v[] = { s->f_type, s->f_bsize, s->f_blocks, s->f_bfree, s->f_bavail, s->f_files, s->f_ffree,
		s->f_fsid.__val[0], s->f_fsid.__val[1], s->f_namelen, s->f_frsize, s->f_flags };
	if (!r) putlongs(env, a, v, 12);
	return r;
}

J(jlong, statfs, jstring p, jlongArray buf)
{
	struct statfs s;
	const char *c = UTF(p);
	int r = statfs(c, &s);
	UNUTF(p, c);
	return statfs12(env, r, &s, buf);
}

J(jlong, fstatfs, jlong fd, jlongArray buf)
{
	struct statfs s;
	return statfs12(env, fstatfs(fd, &s), &s, buf);
}

/* Directories */

J(jlong, opendir, jstring p)
{
	const char *c = UTF(p);
	DIR *d = opendir(c);
	UNUTF(p, c);
	return (jlong)d;
}

J(jobjectArray, readdir, jlong dir)
{
	struct dirent *d = dir ? readdir((DIR *)dir) : NULL;
	jobjectArray a;
	if (!d) return NULL;
	a = (*env)->NewObjectArray(env, 5, (*env)->FindClass(env, "java/lang/Object"), NULL);
	(*env)->SetObjectArrayElement(env, a, 0, box(env, longClass, d->d_ino));
	(*env)->SetObjectArrayElement(env, a, 1, box(env, longClass, d->d_off));
	(*env)->SetObjectArrayElement(env, a, 2, box(env, longClass, d->d_reclen));
	(*env)->SetObjectArrayElement(env, a, 3, box(env, longClass, d->d_type));
	(*env)->SetObjectArrayElement(env, a, 4, (*env)->NewStringUTF(env, d->d_name));
	return a;
}

J(jlong, closedir, jlong dir) { return closedir((DIR *)dir); }

/* ioctl and fcntl */

static const struct kv ioctlConsts[] = { K(FIONREAD), K(FIONBIO), K(FIOASYNC), K(FIOCLEX), K(FIONCLEX),
	K(TIOCGWINSZ), K(TIOCSWINSZ), K(TIOCGPGRP), K(TIOCSPGRP), K(TIOCOUTQ), K(TIOCINQ), K(TIOCSCTTY),
	K(TIOCNOTTY), K(TIOCEXCL), K(TIOCNXCL), K(TIOCMGET), K(TIOCMSET), K(TCGETS), K(TCSETS), K(TCFLSH),
	{ NULL, 0 } };
J(jlong, getIoctlConstValue, jstring name) { return lookup(env, name, ioctlConsts); }

J(jlong, ioctl, jlong fd, jlong request, jbyteArray buf)
{
	jbyte *b = buf ? (*env)->GetByteArrayElements(env, buf, NULL) : NULL;
	long r = ioctl(fd, request, b);
	if (b) (*env)->ReleaseByteArrayElements(env, buf, b, 0);
	return r;
}

J(jlong, fcntl64, jlong fd, jlong cmd, jlongArray argsp)
{
	long arg;
	getlongs(env, argsp, &arg, 1);
	return fcntl(fd, cmd, arg);
}

/* Time */

J(jlong, gettimeofday, jlongArray tv, jlongArray tz)
{
	struct timeval t;
	struct timezone z;
	int r = gettimeofday(&t, &z);
	long v[] = { t.tv_sec, t.tv_usec }, w[] = { z.tz_minuteswest, z.tz_dsttime };
	if (!r) {
		putlongs(env, tv, v, 2);
		putlongs(env, tz, w, 2);
	}
	return r;
}

J(jlong, settimeofday, jlongArray tv, jlongArray tz)
{
	long v[2], w[2];
	struct timeval t;
	struct timezone z;
	getlongs(env, tv, v, 2);
	getlongs(env, tz, w, 2);
	t.tv_sec = v[0];
	t.tv_usec = v[1];
	z.tz_minuteswest = w[0];
	z.tz_dsttime = w[1];
	return settimeofday(tv ? &t : NULL, tz ? &z : NULL);
}

/* {interval sec, usec, value sec, usec} */
static void itimer(const struct itimerval *t, long *v)
{
	v[0] = t->it_interval.tv_sec;
	v[1] = t->it_interval.tv_usec;
	v[2] = t->it_value.tv_sec;
	v[3] = t->it_value.tv_usec;
}

J(jlong, getitimer, jlong which, jlongArray curr)
{
	struct itimerval t;
	long v[4];
	int r = getitimer(which, &t);
	itimer(&t, v);
	if (!r) putlongs(env, curr, v, 4);
	return r;
}

J(jlong, setitimer, jlong which, jlongArray new, jlongArray old)
{
	struct itimerval t, o;
	long v[4];
	int r;
	getlongs(env, new, v, 4);
	t.it_interval.tv_sec = v[0];
	t.it_interval.tv_usec = v[1];
	t.it_value.tv_sec = v[2];
	t.it_value.tv_usec = v[3];
	r = setitimer(which, &t, &o);
	itimer(&o, v);
	if (!r) putlongs(env, old, v, 4);
	return r;
}

J(jlong, getrusage, jlong who, jlongArray usage)
{
	struct rusage u;
	int r = getrusage(who, &u);
	long v[] = { u.ru_utime.tv_sec, u.ru_utime.tv_usec, u.ru_stime.tv_sec, u.ru_stime.tv_usec, u.ru_maxrss,
		u.ru_ixrss, u.ru_idrss, u.ru_isrss, u.ru_minflt, u.ru_majflt, u.ru_nswap, u.ru_inblock, u.ru_oublock,
		u.ru_msgsnd, u.ru_msgrcv, u.ru_nsignals, u.ru_nvcsw, u.ru_nivcsw };
	if (!r) putlongs(env, usage, v, 18);
	return r;
}

J(jlong, nanosleep, jlong sec, jlong usec, jlongArray rem)
{
	struct timespec t = { sec, usec * 1000 }, left = { 0, 0 };
	int r = nanosleep(&t, &left);
	long v[] = { left.tv_sec, left.tv_nsec / 1000 };
	putlongs(env, rem, v, 2);
	return r;
}

/* Waiting on descriptors */

static const struct kv waitConsts[] = { K(WNOHANG), K(WUNTRACED), K(WCONTINUED), K(WNOWAIT), { NULL, 0 } };
J(jlong, getWaitConstValue, jstring name) { return lookup(env, name, waitConsts); }

/* Fills s from a list of descriptors (negatives ignored); back, writes -1 over those not in s. */
static void fdlist(JNIEnv *env, jlongArray a, fd_set *s, int back)
{
	int i, n = a ? (*env)->GetArrayLength(env, a) : 0;
	jlong *v = a ? (*env)->GetLongArrayElements(env, a, NULL) : NULL;
	if (!back) FD_ZERO(s);
	for (i = 0; i < n; i++) if (v[i] >= 0 && v[i] < FD_SETSIZE) {
		if (!back) FD_SET(v[i], s);
		else if (!FD_ISSET(v[i], s)) v[i] = -1;
	}
	if (a) (*env)->ReleaseLongArrayElements(env, a, v, back ? 0 : JNI_ABORT);
}

J(jlong, select, jlong nfds, jlongArray in, jlongArray out, jlongArray ex, jlongArray timesp)
{
	fd_set r, w, e;
	long v[2];
	struct timeval t;
	int ret;
	getlongs(env, timesp, v, 2);
	t.tv_sec = v[0];
	t.tv_usec = v[1];
	fdlist(env, in, &r, 0);
	fdlist(env, out, &w, 0);
	fdlist(env, ex, &e, 0);
	ret = select(nfds, &r, &w, &e, timesp ? &t : NULL);
	if (ret < 0) return ret;
	fdlist(env, in, &r, 1);
	fdlist(env, out, &w, 1);
	fdlist(env, ex, &e, 1);
	return ret;
}

static const struct kv pollConsts[] = { K(POLLIN), K(POLLPRI), K(POLLOUT), K(POLLERR), K(POLLHUP), K(POLLNVAL),
	K(POLLRDNORM), K(POLLRDBAND), K(POLLWRNORM), K(POLLWRBAND), { NULL, 0 } };

J(jlong, poll, jlongArray fds, jobjectArray ev, jobjectArray rev, jlong timeout)
{
	int i, j, k, n = (*env)->GetArrayLength(env, fds);
	struct pollfd p[n];
	long v[n];
	int r;
	getlongs(env, fds, v, n);
	for (i = 0; i < n; i++) {
		jobjectArray names = ev ? (*env)->GetObjectArrayElement(env, ev, i) : NULL;
		p[i].fd = v[i];
		p[i].events = 0;
		for (j = 0; names && j < (*env)->GetArrayLength(env, names); j++) {
			long e = lookup(env, (*env)->GetObjectArrayElement(env, names, j), pollConsts);
			if (e > 0) p[i].events |= e;
		}
	}
	r = poll(p, n, timeout);
	for (i = 0; r >= 0 && rev && i < n; i++) {
		const char *got[10];
		const struct kv *c;
		for (k = 0, c = pollConsts; c->name; c++) if (p[i].revents & c->value) got[k++] = c->name;
		(*env)->SetObjectArrayElement(env, rev, i, strings(env, (char *const *)got, k));
	}
	return r;
}

/* Scheduling */

J(jlong, schedYield) { return sched_yield(); }

J(jlong, schedSetAffinity, jlong pid, jbooleanArray mask)
{
	cpu_set_t s;
	int i, n = (*env)->GetArrayLength(env, mask);
	jboolean b[n];
	(*env)->GetBooleanArrayRegion(env, mask, 0, n, b);
	CPU_ZERO(&s);
	for (i = 0; i < n && i < CPU_SETSIZE; i++) if (b[i]) CPU_SET(i, &s);
	return sched_setaffinity(pid, sizeof s, &s);
}

J(jlong, schedGetAffinity, jlong pid, jbooleanArray mask)
{
	cpu_set_t s;
	int i, n = (*env)->GetArrayLength(env, mask), r = sched_getaffinity(pid, sizeof s, &s);
	jboolean b[n];
	for (i = 0; i < n; i++) b[i] = !r && i < CPU_SETSIZE && CPU_ISSET(i, &s);
	if (!r) (*env)->SetBooleanArrayRegion(env, mask, 0, n, b);
	return r;
}
