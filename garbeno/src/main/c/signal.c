/* The signal and thread natives of garbeno.posix. A list of signal numbers (long[]) stands for a
   sigset_t. */
#define _GNU_SOURCE
#include <errno.h>
#include <pthread.h>
#include <signal.h>
#include <stdlib.h>
#include <unistd.h>
#include "garbeno.h"

static void tomask(JNIEnv *env, jlongArray list, sigset_t *s)
{
	int i, n = list ? (*env)->GetArrayLength(env, list) : 0;
	long v[n];
	getlongs(env, list, v, n);
	sigemptyset(s);
	for (i = 0; i < n; i++) if (v[i] > 0 && v[i] < NSIG) sigaddset(s, v[i]);
}

static jlongArray tolist(JNIEnv *env, sigset_t *s)
{
	long v[NSIG];
	int i, n = 0;
	jlongArray a;
	for (i = 1; i < NSIG; i++) if (sigismember(s, i) == 1) v[n++] = i;
	a = (*env)->NewLongArray(env, n);
	putlongs(env, a, v, n);
	return a;
}

J(jint, alarm, jint sec) { return alarm(sec); }
J(jint, pause) { return pause(); }

static const struct kv signalConsts[] = { K(SIG_BLOCK), K(SIG_UNBLOCK), K(SIG_SETMASK), K(SIGHUP), K(SIGINT),
	K(SIGQUIT), K(SIGILL), K(SIGTRAP), K(SIGABRT), K(SIGIOT), K(SIGBUS), K(SIGFPE), K(SIGKILL), K(SIGUSR1),
	K(SIGSEGV), K(SIGUSR2), K(SIGPIPE), K(SIGALRM), K(SIGTERM), K(SIGSTKFLT), K(SIGCHLD), K(SIGCONT), K(SIGSTOP),
	K(SIGTSTP), K(SIGTTIN), K(SIGTTOU), K(SIGURG), K(SIGXCPU), K(SIGXFSZ), K(SIGVTALRM), K(SIGPROF),
	K(SIGWINCH), K(SIGIO), K(SIGPOLL), K(SIGPWR), K(SIGSYS), K(SA_NOCLDSTOP), K(SA_NOCLDWAIT), K(SA_SIGINFO),
	K(SA_ONSTACK), K(SA_RESTART), K(SA_NODEFER), K(SA_RESETHAND), { NULL, 0 } };
J(jlong, getSignalConstValue, jstring key) { return lookup(env, key, signalConsts); }

J(jlong, sigprocmaskNative, jlong how, jlongArray set, jobjectArray oldset)
{
	sigset_t s, old;
	int r;
	tomask(env, set, &s);
	r = sigprocmask(how, set ? &s : NULL, &old);
	if (!r && oldset) (*env)->SetObjectArrayElement(env, oldset, 0, tolist(env, &old));
	return r;
}

/* The thread waiting in sigwait for each signal. The JVM's threads do not block the signal, so
   it may land on one of them: relay hands it on to the waiting thread. */
static pthread_t waiter[NSIG];

static void relay(int s)
{
	if (!pthread_equal(pthread_self(), waiter[s])) pthread_kill(waiter[s], s);
}

J(jlong, sigwait, jlongArray list, jlongArray ret)
{
	struct sigaction sa = { .sa_handler = relay, .sa_flags = SA_RESTART }, old[NSIG];
	sigset_t s;
	int i, sig = 0, r;
	long v;
	tomask(env, list, &s);
	for (i = 1; i < NSIG; i++) if (sigismember(&s, i) == 1) {
		waiter[i] = pthread_self();
		sigaction(i, &sa, &old[i]);
	}
	r = sigwait(&s, &sig);
	for (i = 1; i < NSIG; i++) if (sigismember(&s, i) == 1) sigaction(i, &old[i], NULL);
	v = sig;
	if (!r) putlongs(env, ret, &v, 1);
	return r;
}

J(jlong, sigsuspend, jlongArray list)
{
	sigset_t s;
	tomask(env, list, &s);
	return sigsuspend(&s);
}

J(jlong, sigpause, jlongArray list) { return Java_garbeno_posix_sigsuspend(env, cls, list); }

/* The act last given to sigaction for each signal: {Class, Method, target, mask list, flags}. */
static jobject acts[NSIG];

/* Calls the Java method of acts[s] with s, as an int or a Long as the method declares, on this
   thread, attached to the JVM for the call if it is not already. */
static void handler(int s)
{
	JNIEnv *env;
	int attached = (*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED, saved = errno;
	jobject m, type;
	jobjectArray args;
	if (attached && (*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL)) return;
	(*env)->PushLocalFrame(env, 16);
	m = (*env)->GetObjectArrayElement(env, acts[s], 1);
	type = (*env)->GetObjectArrayElement(env, (*env)->CallObjectMethod(env, m, (*env)->GetMethodID(env,
		(*env)->GetObjectClass(env, m), "getParameterTypes", "()[Ljava/lang/Class;")), 0);
	args = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/Object"),
		box(env, (*env)->IsSameObject(env, type, intType) || (*env)->IsSameObject(env, type, intClass) ? intClass : longClass, s));
	(*env)->CallObjectMethod(env, m, methodInvoke, (*env)->GetObjectArrayElement(env, acts[s], 2), args);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->PopLocalFrame(env, NULL);
	if (attached) (*jvm)->DetachCurrentThread(jvm);
	errno = saved;
}

J(jlong, sigaction, jlong signum, jobjectArray act, jobjectArray oldact)
{
	struct sigaction sa = { .sa_handler = SIG_DFL };
	jobject flags;
	int i, r;
	if (signum <= 0 || signum >= NSIG) return sigaction(signum, NULL, NULL);
	if (act) {
		tomask(env, (*env)->GetObjectArrayElement(env, act, 3), &sa.sa_mask);
		flags = (*env)->GetObjectArrayElement(env, act, 4);
		if (flags) sa.sa_flags = (*env)->CallLongMethod(env, flags, (*env)->GetMethodID(env, longClass, "longValue", "()J"));
		if ((*env)->GetObjectArrayElement(env, act, 1)) sa.sa_handler = handler;
	}
	if ((r = sigaction(signum, act ? &sa : NULL, NULL))) return r;
	if (acts[signum] && oldact)
		for (i = 0; i < 5; i++) (*env)->SetObjectArrayElement(env, oldact, i, (*env)->GetObjectArrayElement(env, acts[signum], i));
	if (act) {
		if (acts[signum]) (*env)->DeleteGlobalRef(env, acts[signum]);
		acts[signum] = (*env)->NewGlobalRef(env, act);
	}
	return r;
}

/* Threads. A job is what pthreadCreate gives a thread: the call to make, and what it returned,
   or the value given to pthreadExit. */
struct job {
	jobject method, target, args, ret;
	int detached, exited;
	long value;
};
static __thread struct job *current;

static void *run(void *p)
{
	struct job *j = p;
	JNIEnv *env;
	jobject r;
	if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL)) return NULL;
	current = j;
	r = (*env)->CallObjectMethod(env, j->method, methodInvoke, j->target, j->args);
	if ((*env)->ExceptionCheck(env)) {
		if (!j->exited) (*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	j->ret = r && !j->exited && !j->detached ? (*env)->NewGlobalRef(env, r) : NULL;
	(*env)->DeleteGlobalRef(env, j->method);
	if (j->target) (*env)->DeleteGlobalRef(env, j->target);
	if (j->args) (*env)->DeleteGlobalRef(env, j->args);
	(*jvm)->DetachCurrentThread(jvm);
	if (!j->detached) return j;
	free(j);
	return NULL;
}

static const struct kv pthreadConsts[] = { K(PTHREAD_CREATE_JOINABLE), K(PTHREAD_CREATE_DETACHED),
	K(PTHREAD_CANCEL_ENABLE), K(PTHREAD_CANCEL_DISABLE), K(PTHREAD_CANCEL_DEFERRED), K(PTHREAD_CANCEL_ASYNCHRONOUS),
	K(PTHREAD_SCOPE_SYSTEM), K(PTHREAD_SCOPE_PROCESS), K(PTHREAD_INHERIT_SCHED), K(PTHREAD_EXPLICIT_SCHED),
	K(PTHREAD_MUTEX_NORMAL), K(PTHREAD_MUTEX_RECURSIVE), K(PTHREAD_MUTEX_ERRORCHECK), K(PTHREAD_MUTEX_DEFAULT),
	K(PTHREAD_PROCESS_PRIVATE), K(PTHREAD_PROCESS_SHARED), { NULL, 0 } };
J(jlong, getPthreadConstValue, jstring key) { return lookup(env, key, pthreadConsts); }

/* attr, when given, holds the detach state in slot 0; a thread with no tid to join is detached. */
J(jlong, pthreadCreate, jlongArray tid, jlongArray attr, jclass c, jobject method, jobject target, jobjectArray args)
{
	struct job *j = calloc(1, sizeof *j);
	pthread_attr_t a;
	pthread_t t;
	long state;
	int r;
	getlongs(env, attr, &state, 1);
	j->detached = !tid || state == PTHREAD_CREATE_DETACHED;
	j->method = (*env)->NewGlobalRef(env, method);
	j->target = target ? (*env)->NewGlobalRef(env, target) : NULL;
	j->args = args ? (*env)->NewGlobalRef(env, args) : NULL;
	pthread_attr_init(&a);
	pthread_attr_setdetachstate(&a, j->detached ? PTHREAD_CREATE_DETACHED : PTHREAD_CREATE_JOINABLE);
	r = pthread_create(&t, &a, run, j);
	pthread_attr_destroy(&a);
	if (r) {
		(*env)->DeleteGlobalRef(env, j->method);
		if (j->target) (*env)->DeleteGlobalRef(env, j->target);
		if (j->args) (*env)->DeleteGlobalRef(env, j->args);
		free(j);
		return r;
	}
	state = t;
	putlongs(env, tid, &state, 1);
	return 0;
}

J(jlong, pthreadJoin, jlong th, jobjectArray val)
{
	void *p = NULL;
	struct job *j;
	int r = pthread_join((pthread_t)th, &p);
	if (r || !(j = p)) return r;
	if (val) (*env)->SetObjectArrayElement(env, val, 0, j->exited ? box(env, longClass, j->value) : j->ret);
	if (j->ret) (*env)->DeleteGlobalRef(env, j->ret);
	free(j);
	return r;
}

/* Ends the thread that pthreadCreate started: the Java calls on it unwind, then it is detached
   from the JVM and ends with val. On any other thread it does nothing. */
J(void, pthreadExit, jlong val)
{
	if (!current) return;
	current->exited = 1;
	current->value = val;
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/ThreadDeath"), "pthreadExit");
}
