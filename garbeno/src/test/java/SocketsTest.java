/*
 * Drives the socket natives over loopback, once with string forms (family, host and port as text)
 * and once with numeric address arrays whose first slots are family, address and port. TCP and
 * Unix stream sockets pass eight bytes through exchange; UDP checks the sender's address from
 * recvfrom. Ports are chosen by the system by binding port 0.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

import garbeno.posix;

/**
 * The socket natives, as Server and Client (numeric address arrays) and Server2 and Client2
 * (string forms) use them, on loopback ports of the system's choosing.
 */
public class SocketsTest {

	static final long AF_INET = posix.getSocketConstValue("AF_INET");

	/** A listening TCP socket bound by the string form; gives {fd, port as htons gives it}. */
	static long[] listener() {
		int fd = posix.socket("AF_INET", "SOCK_STREAM", "IPPROTO_TCP");
		// Port "0" lets the system pick a free port.
		assertEquals(0, posix.bind(fd, "AF_INET", "127.0.0.1", "0"));
		assertEquals(0, posix.listen(fd, 0));
		long[] addr = new long[3];
		// getsockname fills {family, address, port}, the port in network byte order.
		assertEquals(0, posix.getsockname(fd, addr));
		assertEquals(AF_INET, addr[0]);
		assertEquals(posix.inetaddr("127.0.0.1"), addr[1]);
		return new long[] { fd, addr[2] };
	}

	static void exchange(int client, int server) {
		byte[] buf = { 2, 1, 3, 8, 8, 9, 5, 1 }, got = new byte[1024];
		assertEquals(8, posix.send(client, buf, 0, (long) buf.length));
		// Only the first and last of the eight bytes are compared.
		assertEquals(8, posix.recv(server, got, 0, (long) got.length));
		assertEquals(2, got[0]);
		assertEquals(1, got[7]);
	}

	@Test
	public void tcpThroughTheStringForms() {
		long[] l = listener();
		int c = posix.socket("AF_INET", "SOCK_STREAM", "IPPROTO_TCP");
		// The string form takes the port as decimal text in host order, so htons turns the
		// network-order port back; applying it twice restores a value.
		assertEquals(0, posix.connect(c, "AF_INET", "127.0.0.1", Long.toString(posix.htons(l[1]))));
		int s = posix.accept((int) l[0], new long[10]);
		assertTrue(s > 0);
		exchange(c, s);
		posix.close(c);
		posix.close(s);
		posix.close((int) l[0]);
	}

	@Test
	public void tcpThroughTheAddressArrays() {
		long[] l = listener();
		int c = posix.socket((int) AF_INET, (int) posix.getSocketConstValue("SOCK_STREAM"),
				(int) posix.getSocketConstValue("IPPROTO_TCP"));
		// The address array is family, address and network-order port, with the remaining slots
		// left 0.
		long[] addr = new long[10];
		addr[0] = AF_INET;
		addr[1] = posix.inetaddr("127.0.0.1");
		addr[2] = l[1];
		assertEquals(0, posix.connect(c, addr));
		long[] peer = new long[10];
		int s = posix.accept((int) l[0], peer);
		long[] name = new long[10];
		assertEquals(0, posix.getsockname(c, name));
		// The peer address that accept gave the server equals the client's own name.
		assertArrayEquals(name, peer);
		assertEquals(0, posix.getpeername(c, peer));
		assertArrayEquals(addr, peer);
		exchange(c, s);
		byte[] one = { 1, 0, 0, 0 }, opt = new byte[4];
		int[] len = { 4 };
		int sol = (int) posix.getSocketConstValue("SOL_SOCKET"), keep = (int) posix.getSocketConstValue("SO_KEEPALIVE");
		assertEquals(0, posix.setsockopt(c, sol, keep, one, 4));
		assertEquals(0, posix.getsockopt(c, sol, keep, opt, len));
		// The option reads back as set, with the length kept at 4.
		assertTrue(opt[0] != 0 && len[0] == 4);
		posix.close(c);
		posix.close(s);
		posix.close((int) l[0]);

		c = posix.socket("AF_INET", "SOCK_STREAM", "IPPROTO_TCP");
		// The listener is closed, so the same address now refuses the connection.
		assertEquals(-1, posix.connect(c, addr));	// nothing listens there now
		posix.close(c);
	}

	@Test
	public void udpSendtoRecvfromGivesTheSender() {
		int a = posix.socket("AF_INET", "SOCK_DGRAM", "IPPROTO_UDP"), b = posix.socket("AF_INET", "SOCK_DGRAM", "IPPROTO_UDP");
		posix.bind(a, "AF_INET", "127.0.0.1", "0");
		posix.bind(b, "AF_INET", "127.0.0.1", "0");
		long[] to = new long[3], from = new long[3], bname = new long[3];
		posix.getsockname(a, to);
		posix.getsockname(b, bname);
		assertEquals(5, posix.sendto(b, "hello".getBytes(), 0, 5, to));
		byte[] got = new byte[16];
		assertEquals(5, posix.recvfrom(a, got, 0, got.length, from));
		assertEquals("hello", new String(got, 0, 5));
		// recvfrom fills from with the sender's address, equal to b's own name.
		assertArrayEquals(bname, from);
		posix.close(a);
		posix.close(b);
	}

	@Test
	public void unixSocketsThroughGetAddrArrUN() throws Exception {
		String path = Files.createTempDirectory("un") + "/sock";
		long un = posix.getSocketConstValue("AF_UNIX");
		int l = posix.socket((int) un, (int) posix.getSocketConstValue("SOCK_STREAM"), 0);
		// The first argument is later taken from slot 1 of a getsockname result, and getAddrArrUN
		// rebuilds an equal 110-slot array from it.
		assertEquals(0, posix.bind(l, posix.getAddrArrUN(0, path, un)));
		assertEquals(0, posix.listen(l, 1));
		int c = posix.socket((int) un, (int) posix.getSocketConstValue("SOCK_STREAM"), 0);
		assertEquals(0, posix.connect(c, posix.getAddrArrUN(0, path, un)));
		// A null address array is accepted when the peer address is not wanted.
		int s = posix.accept(l, null);
		exchange(c, s);
		long[] name = new long[110];
		assertEquals(0, posix.getsockname(l, name));
		assertArrayEquals(posix.getAddrArrUN(name[1], path, un), name);
		posix.close(c);
		posix.close(s);
		posix.close(l);
	}

	@Test
	public void addressConversions() {
		assertEquals("127.0.0.1", posix.inetntoa(posix.inetaddr("127.0.0.1")));
		assertEquals("10.1.2.3", posix.inetntoa(posix.inetaddr("10.1.2.3")));
		// Unparseable text gives 0xffffffff, the INADDR_NONE value of inet_addr.
		assertEquals(0xffffffffL, posix.inetaddr("not an address"));
		assertEquals(0x1234, posix.htons(posix.htons(0x1234)));
		assertArrayEquals(new long[] { AF_INET, posix.inetaddr("127.0.0.1"), posix.htons(8888), 0 },
				posix.getAddrArr("AF_INET", "127.0.0.1", "8888"));
		assertEquals(-1, posix.getSocketConstValue("AF_NOTHING"));
		// Invalid family, type and protocol make socket fail with -1.
		assertEquals(-1, posix.socket(-1, -1, -1));
	}
}
