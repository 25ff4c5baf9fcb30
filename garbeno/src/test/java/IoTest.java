/*
 * Calls the posix natives for mmap and malloc memory, stat and statfs, select and poll on a pipe,
 * waitpid with option names, and time and scheduling. Each result is checked against java.nio or a
 * known effect. The natives fill caller-supplied arrays, and in these tests they report failure as
 * -1 or null.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import garbeno.posix;

/**
 * The file, memory and time natives.
 */
public class IoTest {

	@Test
	public void mmapOfAFileReadBackThroughNativeMemory() throws Exception {
		Path f = Files.createTempFile("mmap", ".bin");
		Files.writeString(f, "mapped bytes");
		// Flag 2 opens read-write, which a shared mapping with PROT_WRITE needs.
		int fd = posix.open(f.toString(), 2);
		long read = posix.getMmapConstValue("PROT_READ"), write = posix.getMmapConstValue("PROT_WRITE");
		// MAP_SHARED makes the write through memory reach the file, as the read after munmap and
		// close shows.
		long p = posix.mmap(0, 4096, (int) (read | write), (int) posix.getMmapConstValue("MAP_SHARED"), fd, 0);
		assertNotEquals(-1, p);
		byte[] b = new byte[6];
		assertEquals(6, posix.readNativeMemcpy(b, p, 6));
		assertEquals("mapped", new String(b));
		// Overwrites the first three bytes, so "mapped bytes" becomes "MAPped bytes".
		assertEquals(3, posix.writeNativeMemcpy(p, "MAP".getBytes(), 3));
		assertEquals(0, posix.munmap(p, 4096));
		posix.close(fd);
		assertEquals("MAPped bytes", Files.readString(f));
		// A failed mapping gives -1, not an address.
		assertEquals(-1, posix.mmap(0, 1, 1, 1, 1, 1));
		assertEquals(-1, posix.getMmapConstValue("NO_SUCH"));

		long m = posix.malloc(16);
		// The length 16 is larger than the 2-byte array, and the copy reports 2, so the Java array
		// bounds the count in both directions.
		assertEquals(2, posix.writeNativeMemcpy(m, new byte[] { 7, 8 }, 16));
		assertEquals(2, posix.readNativeMemcpy(b = new byte[2], m, 16));
		assertArrayEquals(new byte[] { 7, 8 }, b);
		posix.free(m);
	}

	@Test
	public void statMappingFromStat64AndLstat64OfASymlink() throws Exception {
		Path dir = Files.createTempDirectory("stat");
		Path f = Files.writeString(dir.resolve("f"), "12345"), l = Files.createSymbolicLink(dir.resolve("l"), f);
		long[] st = new long[13], l64 = new long[20];
		// stat follows the symlink, so slot 1 (inode) and slot 7 (size 5) belong to the target.
		assertEquals(0, posix.stat(l.toString(), st));
		// lstat64 does not follow it and uses a 20-slot layout with the inode in slot 19 and the
		// mode in slot 3, whose type bits give 0120000 for a link.
		assertEquals(0, posix.lstat64(l.toString(), l64));
		assertEquals(Files.getAttribute(f, "unix:ino"), st[1]);
		assertEquals(5, st[7]);
		assertEquals(Files.getAttribute(l, "unix:ino", java.nio.file.LinkOption.NOFOLLOW_LINKS), l64[19]);
		assertEquals(0120000, l64[3] & 0170000);
		assertEquals(st[0], l64[0]);
		assertEquals(-1, posix.stat64(dir + "/missing", l64));
		// A failed opendir gives a 0 handle, and readdir on 0 gives null.
		assertEquals(0, posix.opendir(dir + "/missing"));
		assertNull(posix.readdir(0));
		long[] fs = new long[12];
		assertEquals(0, posix.statfs(dir.toString(), fs));
		assertTrue(fs[1] > 0);
		assertEquals(-1, posix.fstatfs(-1, fs));
	}

	@Test
	public void selectAndPollOnAPipe() throws Exception {
		int[] fds = new int[2];
		posix.pipe(fds);
		// The -5 entry stays as it is after select, while the read end of the empty pipe is not
		// ready and is replaced by -1.
		long[] in = { fds[0], -5 }, out = { fds[1] };
		// The zero timeout makes select return at once: only the write end is ready, so the count
		// is 1 and out keeps its descriptor.
		assertEquals(1, posix.select(fds[1] + 1, in, out, null, new long[] { 0, 0 }));
		assertArrayEquals(new long[] { -1, -5 }, in);
		assertArrayEquals(new long[] { fds[1] }, out);

		String[][] rev = new String[1][];
		// With nothing written and a 0 timeout, poll gives 0 ready descriptors.
		assertEquals(0, posix.poll(new long[] { fds[0] }, new String[][] { { "POLLIN" } }, rev, 0));
		// Only 3 of the 6 bytes go out, which FIONREAD confirms below.
		assertEquals(3, posix.writev(fds[1], "abcdef".getBytes(), 3));
		assertEquals(1, posix.poll(new long[] { fds[0] }, new String[][] { { "POLLIN" } }, rev, 1000));
		assertArrayEquals(new String[] { "POLLIN" }, rev[0]);
		in = new long[] { fds[0] };
		// A null timeout would block, but the 3 bytes are already waiting, so it returns 1 at
		// once.
		assertEquals(1, posix.select(fds[0] + 1, in, null, null, null));
		assertArrayEquals(new long[] { fds[0] }, in);
		byte[] n = new byte[4];
		assertEquals(0, posix.ioctl(fds[0], posix.getIoctlConstValue("FIONREAD"), n));
		// FIONREAD writes a native-order int into the 4 bytes: 3 unread bytes.
		assertEquals(3, java.nio.ByteBuffer.wrap(n).order(java.nio.ByteOrder.nativeOrder()).getInt());
		assertEquals(1, posix.fcntl64(fds[1], 3, null) & 3);	// F_GETFL gives O_WRONLY
		posix.close(fds[0]);
		posix.close(fds[1]);
		// The descriptor is closed, so select fails.
		assertEquals(-1, posix.select(fds[0] + 1, new long[] { fds[0] }, null, null, new long[] { 0, 0 }));
	}

	@Test
	public void waitpidWithOptionNames() throws Exception {
		// Mode 1 returns the child's pid without waiting, unlike mode 0 in OsTest.
		int pid = posix.spawnv(1, "/bin/sleep", new String[] { "sleep", "10" });
		long[] status = { 99 };
		// WNOHANG takes effect even beside an unknown name; the child is still sleeping, so the
		// result is 0 and status keeps 99.
		assertEquals(0, posix.waitpid(pid, status, new String[] { "WNOHANG", "NO_SUCH" }));
		assertEquals(99, status[0]);
		posix.kill(pid, 9);
		// With no options the call blocks until the killed child is reaped.
		assertEquals(pid, posix.waitpid(pid, status, new String[0]));
		assertEquals(9, posix.WTERMSIG((int) status[0]));
		// The child was reaped above, so another wait fails.
		assertEquals(-1, posix.waitpidT(pid, status, 0));
	}

	@Test
	public void timeAndScheduling() throws Exception {
		long[] t = new long[1], tv = new long[2], rem = { -1, -1 }, it = new long[4], ru = new long[18];
		assertEquals(posix.time(t), t[0]);
		assertEquals(0, posix.gettimeofday(tv, null));
		// time and gettimeofday seconds agree to within one.
		assertTrue(Math.abs(tv[0] - t[0]) <= 1);
		assertEquals(0, posix.nanosleep(0, 1000, rem));
		// A completed sleep leaves no remaining time, so rem is zeroed.
		assertArrayEquals(new long[] { 0, 0 }, rem);
		assertEquals(0, posix.setitimer(0, new long[] { 0, 0, 100, 0 }, null));
		assertEquals(0, posix.getitimer(0, it));
		// Slot 2 is set to 100 and reads back as at least 99, because the timer counts down
		// between the calls.
		assertTrue(it[2] >= 99);
		// An all-zero array disarms the timer again.
		posix.setitimer(0, new long[4], null);
		assertEquals(0, posix.getrusage(0, ru));
		assertTrue(ru[0] + ru[1] + ru[2] + ru[3] > 0);
		long[] cpus = new long[4];
		assertEquals(0, posix.schedGetAffinity(0, cpus));
		assertEquals(0, posix.schedSetAffinity(0, new long[] { cpus[0] }));
		assertEquals(0, posix.schedGetAffinity(0, cpus));
		// After pinning to the first word of the mask, the read-back fills the unused words with
		// -1.
		assertArrayEquals(new long[] { cpus[0], -1, -1, -1 }, cpus);
		// A negative nanosecond count is rejected with -1.
		assertEquals(-1, posix.nanosleep(0, -1, rem));
	}
}
