/* Helpers shared by the C sources of libposix.so, the JNI library behind garbeno.posix. */
#include <jni.h>
#include "garbeno_posix.h"

/* Defines the native of garbeno.posix called name. */
#define J(type, name, ...) JNIEXPORT type JNICALL Java_garbeno_posix_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
/* A Java String as a C string (NULL for null), and its release. */
#define UTF(s) ((s) ? (*env)->GetStringUTFChars(env, s, NULL) : NULL)
#define UNUTF(s, c) if (c) (*env)->ReleaseStringUTFChars(env, s, c)
/* The body of a native whose first argument is the String p: calls call on it and returns the result. */
#define PATHCALL(call, ...) const char *c = UTF(p); long r = call(c, ##__VA_ARGS__); UNUTF(p, c); return r

/* A table of C constants by name, ended by { NULL, 0 }. */
struct kv { const char *name; long value; };
#define K(c) { #c, c }

extern JavaVM *jvm;
extern jclass longClass, intClass, intType, stringClass;
extern jmethodID longValueOf, intValueOf, methodInvoke;

long lookup(JNIEnv *env, jstring name, const struct kv *table);
/* Copies n values into a (as many as it holds); reads up to n values from a, zero past its end. */
void putlongs(JNIEnv *env, jlongArray a, const long *v, int n);
int getlongs(JNIEnv *env, jlongArray a, long *v, int n);
jobject box(JNIEnv *env, jclass type, long v);
/* stat or lstat of the path p into s. */
struct stat;
int pathstat(JNIEnv *env, int (*call)(const char *, struct stat *), jstring p, struct stat *s);
/* A String[] made of n C strings. */
jobjectArray strings(JNIEnv *env, char *const *s, int n);
