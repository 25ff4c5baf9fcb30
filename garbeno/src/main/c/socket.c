/* The socket natives of garbeno.posix. An address travels as a long[] with the family in slot 0:
   AF_INET {family, address, port} as inetaddr and htons give them, AF_INET6 the getAddrArr6 layout
   {family, flowinfo, port, scopeid, address (two slots), other}, AF_UNIX the getAddrArrUN layout
   {family, length, path bytes}. */
#include <stddef.h>
#include <string.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <sys/un.h>
#include "garbeno.h"

#define SLOTS 110

/* The sockaddr that a holds; gives its length. */
static socklen_t toaddr(JNIEnv *env, jlongArray a, struct sockaddr_storage *ss)
{
	long v[SLOTS];
	int i, n = getlongs(env, a, v, SLOTS);
	struct sockaddr_in *in = (void *)ss;
	struct sockaddr_in6 *in6 = (void *)ss;
	struct sockaddr_un *un = (void *)ss;
	memset(ss, 0, sizeof *ss);
	ss->ss_family = v[0];
	switch (v[0]) {
	case AF_INET:
		in->sin_addr.s_addr = v[1];
		in->sin_port = v[2];
		return sizeof *in;
	case AF_INET6:
		in6->sin6_flowinfo = v[1];
		in6->sin6_port = v[2];
		in6->sin6_scope_id = v[3];
		memcpy(&in6->sin6_addr, &v[4], 16);
		return sizeof *in6;
	case AF_UNIX:
		for (i = 0; i + 2 < n && i < (int)sizeof un->sun_path; i++) un->sun_path[i] = v[i + 2];
		return v[1] > 0 ? v[1] : offsetof(struct sockaddr_un, sun_path) + strlen(un->sun_path) + 1;
	}
	return sizeof *ss;
}

/* Writes the sockaddr ss of length len into a, in the same layout. */
static void fromaddr(JNIEnv *env, jlongArray a, struct sockaddr_storage *ss, socklen_t len)
{
	long v[SLOTS] = { ss->ss_family };
	struct sockaddr_in *in = (void *)ss;
	struct sockaddr_in6 *in6 = (void *)ss;
	struct sockaddr_un *un = (void *)ss;
	int i, n = 3;
	switch (ss->ss_family) {
	case AF_INET:
		v[1] = in->sin_addr.s_addr;
		v[2] = in->sin_port;
		break;
	case AF_INET6:
		v[1] = in6->sin6_flowinfo;
		v[2] = in6->sin6_port;
		v[3] = in6->sin6_scope_id;
		memcpy(&v[4], &in6->sin6_addr, 16);
		n = 7;
		break;
	case AF_UNIX:
		v[1] = len;
		for (i = 0; i < (int)(len - offsetof(struct sockaddr_un, sun_path)); i++) v[i + 2] = un->sun_path[i];
		n = SLOTS;
	}
	putlongs(env, a, v, n);
}

J(jint, socket, jint domain, jint type, jint protocol) { return socket(domain, type, protocol); }

J(jint, bind, jint fd, jlongArray addr)
{
	struct sockaddr_storage ss;
	socklen_t len = toaddr(env, addr, &ss);
	return bind(fd, (struct sockaddr *)&ss, len);
}

J(jint, connect, jint fd, jlongArray addr)
{
	struct sockaddr_storage ss;
	socklen_t len = toaddr(env, addr, &ss);
	return connect(fd, (struct sockaddr *)&ss, len);
}

J(jint, listen, jint fd, jint backlog) { return listen(fd, backlog); }

/* accept, getsockname and getpeername: the call, then the address written back. */
static long named(JNIEnv *env, int (*call)(int, struct sockaddr *, socklen_t *), int fd, jlongArray addr)
{
	struct sockaddr_storage ss;
	socklen_t len = sizeof ss;
	long r = call(fd, (struct sockaddr *)&ss, &len);
	if (r >= 0) fromaddr(env, addr, &ss, len);
	return r;
}

J(jint, accept, jint fd, jlongArray addr) { return named(env, accept, fd, addr); }
J(jlong, getsockname, jint fd, jlongArray addr) { return named(env, getsockname, fd, addr); }
J(jlong, getpeername, jint fd, jlongArray addr) { return named(env, getpeername, fd, addr); }

J(jlong, setsockopt, jint fd, jint level, jint name, jbyteArray val, jint len)
{
	jbyte *b = val ? (*env)->GetByteArrayElements(env, val, NULL) : NULL;
	long r = setsockopt(fd, level, name, b, len);
	if (b) (*env)->ReleaseByteArrayElements(env, val, b, JNI_ABORT);
	return r;
}

J(jlong, getsockopt, jint fd, jint level, jint name, jbyteArray val, jintArray lenp)
{
	jint l = 0;
	socklen_t len;
	jbyte *b = (*env)->GetByteArrayElements(env, val, NULL);
	long r;
	if (lenp) (*env)->GetIntArrayRegion(env, lenp, 0, 1, &l);
	len = l < (*env)->GetArrayLength(env, val) ? l : (*env)->GetArrayLength(env, val);
	r = getsockopt(fd, level, name, b, &len);
	(*env)->ReleaseByteArrayElements(env, val, b, 0);
	l = len;
	if (lenp && r == 0) (*env)->SetIntArrayRegion(env, lenp, 0, 1, &l);
	return r;
}

/* The send and receive calls, with the length kept within buf; from, when given, is the address
   sent to (to) or written back (recv). */
static long transfer(JNIEnv *env, int recv, int fd, jbyteArray buf, int flags, long len, jlongArray addr)
{
	struct sockaddr_storage ss;
	socklen_t sl = sizeof ss;
	jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
	long r, n = (*env)->GetArrayLength(env, buf);
	if (len < n) n = len;
	if (recv) {
		r = recvfrom(fd, b, n, flags, addr ? (struct sockaddr *)&ss : NULL, addr ? &sl : NULL);
		if (r >= 0 && addr) fromaddr(env, addr, &ss, sl);
	} else {
		sl = addr ? toaddr(env, addr, &ss) : 0;
		r = sendto(fd, b, n, flags, addr ? (struct sockaddr *)&ss : NULL, sl);
	}
	(*env)->ReleaseByteArrayElements(env, buf, b, recv ? 0 : JNI_ABORT);
	return r;
}

J(jint, send, jint fd, jbyteArray msg, jint flags, jlong len) { return transfer(env, 0, fd, msg, flags, len, NULL); }
J(jint, recv, jint fd, jbyteArray buf, jint flags, jlong len) { return transfer(env, 1, fd, buf, flags, len, NULL); }
J(jint, sendto, jint fd, jbyteArray msg, jint flags, jlong len, jlongArray to)
{
	return transfer(env, 0, fd, msg, flags, len, to);
}
J(jint, recvfrom, jint fd, jbyteArray buf, jint flags, jlong len, jlongArray from)
{
	return transfer(env, 1, fd, buf, flags, len, from);
}

J(jlong, inetaddr, jstring p)
{
	const char *c = UTF(p);
	long r = (unsigned int)inet_addr(c);
	UNUTF(p, c);
	return r;
}

J(jstring, inetntoa, jlong addr)
{
	struct in_addr a = { addr };
	return (*env)->NewStringUTF(env, inet_ntoa(a));
}

J(jlong, htons, jlong s) { return htons(s); }

static const struct kv socketConsts[] = { K(AF_UNSPEC), K(AF_UNIX), K(AF_LOCAL), K(AF_INET), K(AF_INET6),
	K(AF_NETLINK), K(AF_PACKET), K(PF_UNSPEC), K(PF_UNIX), K(PF_LOCAL), K(PF_INET), K(PF_INET6), K(PF_NETLINK),
	K(PF_PACKET), K(SOCK_STREAM), K(SOCK_DGRAM), K(SOCK_RAW), K(SOCK_SEQPACKET), K(SOCK_NONBLOCK),
	K(SOCK_CLOEXEC), K(IPPROTO_IP), K(IPPROTO_TCP), K(IPPROTO_UDP), K(IPPROTO_ICMP), K(IPPROTO_IPV6),
	K(IPPROTO_RAW), K(SOL_SOCKET), K(SO_REUSEADDR), K(SO_REUSEPORT), K(SO_KEEPALIVE), K(SO_BROADCAST),
	K(SO_LINGER), K(SO_RCVBUF), K(SO_SNDBUF), K(SO_RCVTIMEO), K(SO_SNDTIMEO), K(SO_ERROR), K(SO_TYPE),
	K(SO_OOBINLINE), K(SO_DONTROUTE), K(TCP_NODELAY), K(MSG_OOB), K(MSG_PEEK), K(MSG_DONTROUTE),
	K(MSG_DONTWAIT), K(MSG_WAITALL), K(MSG_NOSIGNAL), K(MSG_TRUNC), K(SHUT_RD), K(SHUT_WR), K(SHUT_RDWR),
	{ NULL, 0 } };
J(jlong, getSocketConstValue, jstring key) { return lookup(env, key, socketConsts); }
