/* The natives of garbeno.posix for the module, its os functions (chdir to fstatvfs), popen and
   fdopen, stdio and debugging, the helpers of garbeno.h, and the natives of garbeno.PosixFile. */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <utime.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/syscall.h>
#include <sys/times.h>
#include <sys/uio.h>
#include <sys/utsname.h>
#include <sys/wait.h>
#include "garbeno.h"
#include "garbeno_PosixFile.h"

extern char **environ;

JavaVM *jvm;
jclass longClass, intClass, intType, stringClass;
jmethodID longValueOf, intValueOf, methodInvoke;

static jclass global(JNIEnv *env, const char *name)
{
	return (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jvm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	longClass = global(env, "java/lang/Long");
	intClass = global(env, "java/lang/Integer");
	stringClass = global(env, "java/lang/String");
	intType = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, intClass,
		(*env)->GetStaticFieldID(env, intClass, "TYPE", "Ljava/lang/Class;")));
	longValueOf = (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;");
	intValueOf = (*env)->GetStaticMethodID(env, intClass, "valueOf", "(I)Ljava/lang/Integer;");
	methodInvoke = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/reflect/Method"), "invoke",
		"(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
	return JNI_VERSION_1_6;
}

long lookup(JNIEnv *env, jstring name, const struct kv *t)
{
	const char *c = UTF(name);
	long r = -1;
	for (; c && t->name; t++) if (!strcmp(c, t->name)) { r = t->value; break; }
	UNUTF(name, c);
	return r;
}

void putlongs(JNIEnv *env, jlongArray a, const long *v, int n)
{
	jlong j[n];
	int i;
	if (!a) return;
	if (n > (*env)->GetArrayLength(env, a)) n = (*env)->GetArrayLength(env, a);
	for (i = 0; i < n; i++) j[i] = v[i];
	(*env)->SetLongArrayRegion(env, a, 0, n, j);
}

int getlongs(JNIEnv *env, jlongArray a, long *v, int n)
{
	jlong j[n];
	int i, len = a ? (*env)->GetArrayLength(env, a) : 0;
	if (len > n) len = n;
	if (len) (*env)->GetLongArrayRegion(env, a, 0, len, j);
	for (i = 0; i < n; i++) v[i] = i < len ? j[i] : 0;
	return len;
}

jobject box(JNIEnv *env, jclass type, long v)
{
	return type == intClass ? (*env)->CallStaticObjectMethod(env, intClass, intValueOf, (jint)v)
		: (*env)->CallStaticObjectMethod(env, longClass, longValueOf, (jlong)v);
}

int pathstat(JNIEnv *env, int (*call)(const char *, struct stat *), jstring p, struct stat *s)
{
	PATHCALL(call, s);
}

/* A String[] made of n C strings. */
jobjectArray strings(JNIEnv *env, char *const *s, int n)
{
	jobjectArray a = (*env)->NewObjectArray(env, n, stringClass, NULL);
	int i;
	for (i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, s[i]));
	return a;
}

/* A NULL-ended C copy of a String[], null entries left out; freed with freev. */
static char **strv(JNIEnv *env, jobjectArray a)
{
	int i, n = a ? (*env)->GetArrayLength(env, a) : 0, k = 0;
	char **v = calloc(n + 1, sizeof *v);
	for (i = 0; i < n; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, a, i);
		const char *c = UTF(s);
		if (c) v[k++] = strdup(c);
		UNUTF(s, c);
	}
	return v;
}

static void freev(char **v)
{
	char **p;
	for (p = v; *p; p++) free(*p);
	free(v);
}

/* A Python int, as Py.newInteger gives it. */
static jobject pyint(JNIEnv *env, long v)
{
	jclass py = (*env)->FindClass(env, "org/python/core/Py");
	return (*env)->CallStaticObjectMethod(env, py,
		(*env)->GetStaticMethodID(env, py, "newInteger", "(J)Lorg/python/core/PyObject;"), (jlong)v);
}

/* A PyTuple of n Python ints. */
static jobject tuple(JNIEnv *env, const long *v, int n)
{
	jclass tc = (*env)->FindClass(env, "org/python/core/PyTuple");
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "org/python/core/PyObject"), NULL);
	int i;
	for (i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, pyint(env, v[i]));
	return (*env)->NewObject(env, tc, (*env)->GetMethodID(env, tc, "<init>", "([Lorg/python/core/PyObject;)V"), a);
}

static jobject stattuple(JNIEnv *env, int r, struct stat *s)
{
	long v[] = { s->st_mode, s->st_ino, s->st_dev, s->st_nlink, s->st_uid, s->st_gid, s->st_size,
		s->st_atime, s->st_mtime, s->st_ctime };
	return r ? NULL : tuple(env, v, 10);
}

static jobject vfstuple(JNIEnv *env, int r, struct statvfs *s)
{
	long v[] = { s->f_bsize, s->f_frsize, s->f_blocks, s->f_bfree, s->f_bavail, s->f_files, s->f_ffree,
		s->f_favail, s->f_flag, s->f_namemax };
	return r ? NULL : tuple(env, v, 10);
}

static jobject waittuple(JNIEnv *env, int pid, int status)
{
	long v[] = { pid, status };
	return pid < 0 ? NULL : tuple(env, v, 2);
}

/* The module */

static const char *names[] = { "chdir", "chmod", "fsync", "fdatasync", "chown", "getcwd", "link", "listdir",
	"lstat", "mkdir", "nice", "readlink", "rename", "rmdir", "stat", "symlink", "access", "ttyname", "system",
	"umask", "unlink", "remove", "utime", "times", "_exit", "execv", "execve", "spawnv", "spawnve", "fork",
	"getegid", "geteuid", "getgid", "getpid", "getpgrp", "getppid", "getuid", "kill", "plock", "popen",
	"setuid", "setgid", "setpgrp", "wait", "waitpid", "setsid", "setpgid", "tcgetpgrp", "tcsetpgrp", "open",
	"close", "dup", "dup2", "lseek", "read", "write", "fstat", "fdopen", "mkfifo", "ftruncate", "putenv",
	"strerror", "WIFSTOPPED", "WIFSIGNALED", "WIFEXITED", "WEXITSTATUS", "WTERMSIG", "WSTOPSIG", "fstatvfs" };

#define P_WAIT 0
#define P_NOWAIT 1
static const struct kv moduleConsts[] = { K(O_RDONLY), K(O_WRONLY), K(O_RDWR), K(O_CREAT), K(O_EXCL),
	K(O_NOCTTY), K(O_TRUNC), K(O_APPEND), K(O_NONBLOCK), K(O_NDELAY), K(O_SYNC), K(O_DSYNC), K(F_OK),
	K(R_OK), K(W_OK), K(X_OK), K(WNOHANG), K(WUNTRACED), K(P_WAIT), K(P_NOWAIT), { NULL, 0 } };

J(jobjectArray, getNames)
{
	return strings(env, (char *const *)names, sizeof names / sizeof *names);
}

/* module[name] = value, with name interned as a PyStringMap wants it. */
static void put(JNIEnv *env, jobject module, const char *name, jobject value)
{
	jstring key = (*env)->NewStringUTF(env, name);
	key = (*env)->CallObjectMethod(env, key, (*env)->GetMethodID(env, stringClass, "intern", "()Ljava/lang/String;"));
	(*env)->CallVoidMethod(env, module, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, module), "__setitem__",
		"(Ljava/lang/String;Lorg/python/core/PyObject;)V"), key, value);
}

J(void, init, jobject module, jobject error)
{
	const struct kv *k;
	put(env, module, "error", error);
	for (k = moduleConsts; k->name; k++) put(env, module, k->name, pyint(env, k->value));
}

J(jobject, convertenviron)
{
	jclass hc = (*env)->FindClass(env, "java/util/Hashtable");
	jobject h = (*env)->NewObject(env, hc, (*env)->GetMethodID(env, hc, "<init>", "()V"));
	jmethodID putm = (*env)->GetMethodID(env, hc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	char **e, *eq;
	for (e = environ; *e; e++) if ((eq = strchr(*e, '='))) {
		char name[eq - *e + 1];
		jstring key, val;
		memcpy(name, *e, eq - *e);
		name[eq - *e] = 0;
		key = (*env)->NewStringUTF(env, name);
		val = (*env)->NewStringUTF(env, eq + 1);
		(*env)->CallObjectMethod(env, h, putm, key, val);
		(*env)->DeleteLocalRef(env, key);
		(*env)->DeleteLocalRef(env, val);
	}
	return h;
}

/* The os functions, chdir to fstatvfs */

J(jint, chdir, jstring p) { PATHCALL(chdir); }
J(jint, chmod, jstring p, jint mode) { PATHCALL(chmod, mode); }
J(void, fsync, jint fd) { fsync(fd); }
J(void, fdatasync, jint fd) { fdatasync(fd); }
J(void, chown, jstring p, jint uid, jint gid) { const char *c = UTF(p); chown(c, uid, gid); UNUTF(p, c); }
J(jint, mkdir, jstring p, jint mode) { PATHCALL(mkdir, mode); }
J(jint, nice, jint inc) { return nice(inc); }
J(jint, rmdir, jstring p) { PATHCALL(rmdir); }
J(jlong, access, jstring p, jint mode) { PATHCALL(access, mode); }
J(jint, system, jstring p) { PATHCALL(system); }
J(jint, umask, jint mask) { return umask(mask); }
J(jint, unlink, jstring p) { PATHCALL(unlink); }

J(jstring, getcwd)
{
	char buf[PATH_MAX];
	return getcwd(buf, sizeof buf) ? (*env)->NewStringUTF(env, buf) : NULL;
}

/* A call that takes two paths. */
static long twopaths(JNIEnv *env, int (*call)(const char *, const char *), jstring a, jstring b)
{
	const char *c = UTF(a), *d = UTF(b);
	long r = call(c, d);
	UNUTF(a, c);
	UNUTF(b, d);
	return r;
}

J(jint, link, jstring a, jstring b) { return twopaths(env, link, a, b); }
J(jint, rename, jstring a, jstring b) { return twopaths(env, rename, a, b); }
J(void, symlink, jstring a, jstring b) { twopaths(env, symlink, a, b); }

J(jobject, stat, jstring p)
{
	struct stat s;
	return stattuple(env, pathstat(env, stat, p, &s), &s);
}

J(jobject, lstat, jstring p)
{
	struct stat s;
	return stattuple(env, pathstat(env, lstat, p, &s), &s);
}

J(jobject, fstat, jint fd)
{
	struct stat s;
	return stattuple(env, fstat(fd, &s), &s);
}

J(jstring, readlink, jstring p)
{
	char buf[PATH_MAX + 1];
	const char *c = UTF(p);
	long n = readlink(c, buf, PATH_MAX);
	UNUTF(p, c);
	if (n < 0) return NULL;
	buf[n] = 0;
	return (*env)->NewStringUTF(env, buf);
}

J(jstring, ttyname, jint fd)
{
	char *s = ttyname(fd);
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

J(jint, utime, jstring p, jintArray tbuf)
{
	struct utimbuf t;
	jint v[2];
	if (tbuf) {
		(*env)->GetIntArrayRegion(env, tbuf, 0, 2, v);
		t.actime = v[0];
		t.modtime = v[1];
	}
	PATHCALL(utime, tbuf ? &t : NULL);
}

J(jlongArray, times)
{
	struct tms t;
	long v[5];
	jlongArray a;
	if ((v[4] = times(&t)) == -1) return NULL;
	v[0] = t.tms_utime;
	v[1] = t.tms_stime;
	v[2] = t.tms_cutime;
	v[3] = t.tms_cstime;
	a = (*env)->NewLongArray(env, 5);
	putlongs(env, a, v, 5);
	return a;
}

J(void, _1exit, jint status) { _exit(status); }

J(void, execv, jstring p, jobjectArray argv)
{
	char **v = strv(env, argv);
	const char *c = UTF(p);
	execv(c, v);
	UNUTF(p, c);
	freev(v);
}

J(jint, execve0, jstring p, jobjectArray argv, jobjectArray envs)
{
	char **v = strv(env, argv), **e = strv(env, envs);
	const char *c = UTF(p);
	int r = execve(c, v, e);
	UNUTF(p, c);
	freev(v);
	freev(e);
	return r;
}

/* Starts cmd in a child; P_WAIT gives its exit status (minus the signal that ended it), P_NOWAIT its pid. */
static int spawn(JNIEnv *env, int mode, jstring p, jobjectArray argv, jobjectArray envs)
{
	char **v = strv(env, argv), **e = envs ? strv(env, envs) : environ;
	const char *c = UTF(p);
	pid_t pid;
	int r = posix_spawn(&pid, c, NULL, NULL, v, e), status;
	UNUTF(p, c);
	freev(v);
	if (envs) freev(e);
	if (r) {
		errno = r;
		return -1;
	}
	if (mode != P_WAIT) return pid;
	if (waitpid(pid, &status, 0) < 0) return -1;
	return WIFEXITED(status) ? WEXITSTATUS(status) : -WTERMSIG(status);
}

J(jint, spawnv, jint mode, jstring p, jobjectArray argv) { return spawn(env, mode, p, argv, NULL); }
J(jint, spawnve0, jint mode, jstring p, jobjectArray argv, jobjectArray envs) { return spawn(env, mode, p, argv, envs); }

J(jint, fork) { return fork(); }
J(jint, getegid) { return getegid(); }
J(jint, geteuid) { return geteuid(); }
J(jint, getgid) { return getgid(); }
J(jint, getpid) { return getpid(); }
J(jint, getpgrp) { return getpgrp(); }
J(jint, getppid) { return getppid(); }
J(jint, getuid) { return getuid(); }
J(jint, kill, jint pid, jint sig) { return kill(pid, sig); }
J(void, plock, jint op) { if (op) mlockall(MCL_CURRENT | MCL_FUTURE); else munlockall(); }
J(jint, setuid, jint uid) { return setuid(uid); }
J(jint, setgid, jint gid) { return setgid(gid); }
J(void, setpgrp) { setpgid(0, 0); }
J(void, setsid) { setsid(); }
J(void, setpgid) { setpgid(0, 0); }
J(jint, tcgetpgrp, jint fd) { return tcgetpgrp(fd); }
J(void, tcsetpgrp, jint fd, jint pgrp) { tcsetpgrp(fd, pgrp); }

J(jobject, wait, jint status, jint options)
{
	int pid = waitpid(-1, &status, options);
	return waittuple(env, pid, status);
}

J(jobject, waitpid, jint pid, jint options)
{
	int status = 0;
	pid = waitpid(pid, &status, options);
	return waittuple(env, pid, status);
}

J(jlong, waitpidT, jlong pid, jlongArray ret, jlong options)
{
	int status = 0;
	long r = waitpid(pid, &status, options), v = status;
	if (r > 0) putlongs(env, ret, &v, 1);
	return r;
}

J(jint, open, jstring p, jint flags, jint mode) { PATHCALL(open, flags, mode); }
J(jint, creat, jstring p, jint mode) { PATHCALL(creat, mode); }
J(jlong, close, jint fd) { return close(fd); }
J(jint, dup, jint fd) { return dup(fd); }
J(jlong, dup2, jint fd, jint newfd) { return dup2(fd, newfd); }
J(jlong, lseek, jint fd, jlong pos, jint how) { return lseek(fd, pos, how); }

J(jint, read, jint fd, jbyteArray b)
{
	jbyte *c = (*env)->GetByteArrayElements(env, b, NULL);
	long n = read(fd, c, (*env)->GetArrayLength(env, b));
	(*env)->ReleaseByteArrayElements(env, b, c, 0);
	return n;
}

J(jint, write, jint fd, jbyteArray b)
{
	jbyte *c = (*env)->GetByteArrayElements(env, b, NULL);
	long n = write(fd, c, (*env)->GetArrayLength(env, b));
	(*env)->ReleaseByteArrayElements(env, b, c, JNI_ABORT);
	return n;
}

J(jint, writev, jint fd, jbyteArray b, jint vlen)
{
	jbyte *c = (*env)->GetByteArrayElements(env, b, NULL);
	int len = (*env)->GetArrayLength(env, b);
	struct iovec v = { c, vlen < len ? vlen : len };
	long n = writev(fd, &v, 1);
	(*env)->ReleaseByteArrayElements(env, b, c, JNI_ABORT);
	return n;
}

J(void, mkfifo, jstring p, jint mode) { const char *c = UTF(p); mkfifo(c, mode); UNUTF(p, c); }
J(void, ftruncate, jint fd, jint length) { ftruncate(fd, length); }

J(void, putenv, jstring key, jstring value)
{
	const char *k = UTF(key), *v = UTF(value);
	setenv(k, v, 1);
	UNUTF(key, k);
	UNUTF(value, v);
}

J(jstring, strerror, jint i) { return (*env)->NewStringUTF(env, strerror(i)); }
J(jint, WIFSTOPPED, jint s) { return WIFSTOPPED(s); }
J(jint, WIFSIGNALED, jint s) { return WIFSIGNALED(s); }
J(jint, WIFEXITED, jint s) { return WIFEXITED(s); }
J(jint, WEXITSTATUS, jint s) { return WEXITSTATUS(s); }
J(jint, WTERMSIG, jint s) { return WTERMSIG(s); }
J(jint, WSTOPSIG, jint s) { return WSTOPSIG(s); }

JNIEXPORT jobject JNICALL Java_garbeno_posix_fstatvfs__I(JNIEnv *env, jclass cls, jint fd)
{
	struct statvfs s;
	return vfstuple(env, fstatvfs(fd, &s), &s);
}

JNIEXPORT jobject JNICALL Java_garbeno_posix_fstatvfs__Ljava_lang_String_2(JNIEnv *env, jclass cls, jstring p)
{
	struct statvfs s;
	const char *c = UTF(p);
	int r = statvfs(c, &s);
	UNUTF(p, c);
	return vfstuple(env, r, &s);
}

/* popen and fdopen, and PosixFile over the FILE* they give */

J(jlong, popen0, jstring p, jstring mode, jint bufsize)
{
	const char *c = UTF(p), *m = UTF(mode);
	FILE *f = popen(c, m);
	UNUTF(p, c);
	UNUTF(mode, m);
	return (jlong)f;
}

J(jlong, fdopen0, jint fd, jstring mode)
{
	const char *m = UTF(mode);
	FILE *f = fdopen(fd, m);
	UNUTF(mode, m);
	return (jlong)f;
}

J(jlong, pclose0) { return (jlong)pclose; }
J(jlong, fclose0) { return (jlong)fclose; }

/* A FILE* given as 0 fails with EBADF. */
#define FILEP(f) if (!f) { errno = EBADF; return -1; }

JNIEXPORT jint JNICALL Java_garbeno_PosixFile_fread(JNIEnv *env, jclass cls, jlong f, jbyteArray b, jint off, jint len)
{
	jbyte *c;
	size_t n;
	FILEP(f);
	c = (*env)->GetByteArrayElements(env, b, NULL);
	n = fread(c + off, 1, len, (FILE *)f);
	(*env)->ReleaseByteArrayElements(env, b, c, 0);
	return !n && ferror((FILE *)f) ? -1 : (jint)n;
}

JNIEXPORT jint JNICALL Java_garbeno_PosixFile_fwrite(JNIEnv *env, jclass cls, jlong f, jbyteArray b, jint off, jint len)
{
	jbyte *c;
	size_t n;
	FILEP(f);
	c = (*env)->GetByteArrayElements(env, b, NULL);
	n = fwrite(c + off, 1, len, (FILE *)f);
	(*env)->ReleaseByteArrayElements(env, b, c, JNI_ABORT);
	return n < (size_t)len ? -1 : len;
}

JNIEXPORT jint JNICALL Java_garbeno_PosixFile_fflush(JNIEnv *env, jclass cls, jlong f)
{
	FILEP(f);
	return fflush((FILE *)f);
}

JNIEXPORT jint JNICALL Java_garbeno_PosixFile_setvbuf(JNIEnv *env, jclass cls, jlong f, jint size)
{
	FILEP(f);
	return size == 0 ? setvbuf((FILE *)f, NULL, _IONBF, 0) : size == 1 ? setvbuf((FILE *)f, NULL, _IOLBF, BUFSIZ)
		: setvbuf((FILE *)f, NULL, _IOFBF, size);
}

JNIEXPORT jint JNICALL Java_garbeno_PosixFile_closeFILE(JNIEnv *env, jclass cls, jlong f, jlong closer)
{
	FILEP(f);
	return ((int (*)(FILE *))closer)((FILE *)f);
}

/* stdio and debugging */

J(jstring, getName) { return (*env)->NewStringUTF(env, "posix"); }
J(void, hogehoge) { printf("hogehoge() called in the C side\n"); fflush(stdout); }

J(jlong, getStdIOFILE, jstring name)
{
	const char *c = UTF(name);
	long r = !c ? -1 : !strcmp(c, "stdin") ? (long)stdin : !strcmp(c, "stdout") ? (long)stdout
		: !strcmp(c, "stderr") ? (long)stderr : -1;
	UNUTF(name, c);
	return r;
}

J(void, print, jlong f, jstring s)
{
	const char *c = UTF(s);
	if (f > 0 && c) {
		fputs(c, (FILE *)f);
		fflush((FILE *)f);
	}
	UNUTF(s, c);
}

J(jstring, gets)
{
	char *line = NULL;
	size_t size = 0;
	long n = getline(&line, &size, stdin);
	jstring r = NULL;
	if (n >= 0) {
		if (n && line[n - 1] == '\n') line[n - 1] = 0;
		r = (*env)->NewStringUTF(env, line);
	}
	free(line);
	return r;
}

J(jobjectArray, getenvs)
{
	int n = 0;
	while (environ[n]) n++;
	return strings(env, environ, n);
}

J(jlong, getErrno) { return errno; }
J(jlong, gettid) { return syscall(SYS_gettid); }

J(jlong, getCycleCounter)
{
#if defined(__x86_64__) || defined(__i386__)
	unsigned int lo, hi;
	__asm__ volatile("rdtsc" : "=a"(lo), "=d"(hi));
	return ((jlong)hi << 32) | lo;
#elif defined(__aarch64__)
	jlong v;
	__asm__ volatile("isb; mrs %0, cntvct_el0" : "=r"(v));
	return v;
#else
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000000000LL + t.tv_nsec;
#endif
}

J(jint, uname, jobjectArray buf)
{
	struct utsname u;
	char *f[] = { u.sysname, u.nodename, u.release, u.version, u.machine, u.domainname };
	int i, r = uname(&u), n = (*env)->GetArrayLength(env, buf);
	for (i = 0; !r && i < 6 && i < n; i++) (*env)->SetObjectArrayElement(env, buf, i, (*env)->NewStringUTF(env, f[i]));
	return r;
}
