/*
 * Calls the Jython-facing os functions of posix in groups: paths, descriptors, processes with
 * wait-status macros, and environment. Calls that return a tuple give null on failure, and calls
 * that return an int give -1, with errno set. Stat tuples are read by position through the item
 * helper.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.python.core.PyDictionary;
import org.python.core.PyInteger;
import org.python.core.PyTuple;

import garbeno.posix;

/**
 * The os functions of the module, chdir to fstatvfs, by group.
 */
public class OsTest {

	/**
	 * Converts slot i of a Jython tuple to a Java long via __tojava__.
	 */
	static long item(PyTuple t, int i) {
		return ((Number) t.__getitem__(i).__tojava__(Long.class)).longValue();
	}

	@Test
	public void paths() throws Exception {
		String d = Files.createTempDirectory("os").toString();
		assertEquals(0, posix.mkdir(d + "/a", 0700));
		assertEquals(0, posix.rename(d + "/a", d + "/b"));
		// Slot 0 is the mode; the mask keeps type and permission bits, so a directory made with
		// 0700 reads as 0040700.
		assertEquals(0040700, item(posix.stat(d + "/b"), 0) & 0170777);
		// The directory already exists, so mkdir fails.
		assertEquals(-1, posix.mkdir(d + "/b", 0700));
		assertEquals(0, posix.rmdir(d + "/b"));
		assertEquals("[]", posix.listdir(d).toString());

		int fd = posix.open(d + "/f", 0101, 0600);	// O_WRONLY|O_CREAT
		assertEquals(5, posix.write(fd, "hello".getBytes()));
		posix.close(fd);
		// Slot 6 is the size: the 5 bytes of "hello".
		assertEquals(5, item(posix.stat(d + "/f"), 6));
		posix.symlink(d + "/f", d + "/l");
		assertEquals(d + "/f", posix.readlink(d + "/l"));
		assertEquals(0120000, item(posix.lstat(d + "/l"), 0) & 0170000);
		assertEquals(0, posix.link(d + "/f", d + "/h"));
		// Slot 3 is the link count, 2 once the hard link exists.
		assertEquals(2, item(posix.stat(d + "/h"), 3));
		assertEquals(0, posix.chmod(d + "/f", 0400));
		assertEquals(0, posix.access(d + "/f", 0));
		assertEquals(0, posix.utime(d + "/f", new int[] { 1000, 2000 }));
		// The second value of the utime pair appears in slot 8.
		assertEquals(2000, item(posix.stat(d + "/f"), 8));
		assertEquals(10, posix.fstatvfs(d).__len__());
		assertEquals(0, posix.chdir(d));
		assertEquals(d, posix.getcwd());
		// Returns to the start directory so later code does not run in the temp directory.
		posix.chdir(System.getProperty("user.dir"));
		assertEquals(0, posix.unlink(d + "/h"));

		String missing = d + "/missing";
		assertNull(posix.stat(missing));
		assertNull(posix.lstat(missing));
		assertNull(posix.readlink(missing));
		assertNull(posix.fstatvfs(missing));
		assertEquals(-1, posix.chdir(missing));
		assertEquals(-1, posix.access(missing, 0));
		assertEquals(-1, posix.unlink(missing));
		assertEquals(-1, posix.rmdir(missing));
		assertEquals(-1, posix.open(missing, 0));
		// Set by the failed open just above.
		assertEquals(2, posix.getErrno());	// ENOENT
		assertEquals("No such file or directory", posix.strerror(2));
	}

	@Test
	public void descriptors() throws Exception {
		String f = Files.createTempFile("os", ".txt").toString();
		int fd = posix.open(f, 2);	// O_RDWR
		assertEquals(6, posix.write(fd, "abcdef".getBytes()));
		// Whence 0 counts from the start, so the new offset is 2 and the next read gives "cde".
		assertEquals(2, posix.lseek(fd, 2, 0));
		byte[] b = new byte[3];
		assertEquals(3, posix.read(fd, b));
		assertEquals("cde", new String(b));
		posix.ftruncate(fd, 4);
		assertEquals(4, item(posix.fstat(fd), 6));
		int fd2 = posix.dup(fd);
		// dup2 gives back the target number, and fstat shows the same inode through both
		// descriptors.
		assertEquals(40, posix.dup2(fd, 40));
		assertEquals(item(posix.fstat(fd), 1), item(posix.fstat(40), 1));
		posix.fsync(fd);
		assertEquals(0, posix.close(fd));
		assertEquals(0, posix.close(fd2));
		assertEquals(0, posix.close(40));
		// fd was just closed, so closing it again fails, as do fstat, fstatvfs and read.
		assertEquals(-1, posix.close(fd));
		assertNull(posix.fstat(fd));
		assertNull(posix.fstatvfs(fd));
		assertEquals(-1, posix.read(fd, b));
	}

	@Test
	public void processesAndStatusMacros() throws Exception {
		// Mode 0 waits and returns the exit status itself.
		assertEquals(7, posix.spawnv(0, "/bin/sh", new String[] { "sh", "-c", "exit 7" }));
		PyDictionary env = new PyDictionary();
		env.__setitem__("CODE", new PyInteger(9));
		// The dictionary is the child's whole environment, and the PyInteger value arrives as the
		// text 9 that $CODE expands to.
		assertEquals(9, posix.spawnve(0, "/bin/sh", new String[] { "sh", "-c", "exit $CODE" }, env));
		assertEquals(-1, posix.spawnv(0, "/missing", new String[] { "missing" }));

		int pid = posix.spawnv(1, "/bin/sleep", new String[] { "sleep", "10" });
		assertTrue(pid > 0);
		assertEquals(0, posix.kill(pid, 15));
		// The tuple holds the pid and then the raw status.
		PyTuple t = posix.waitpid(pid, 0);
		int status = (int) item(t, 1);
		assertEquals(pid, item(t, 0));
		assertEquals(1, posix.WIFSIGNALED(status));
		assertEquals(0, posix.WIFEXITED(status));
		assertEquals(15, posix.WTERMSIG(status));

		pid = posix.spawnv(1, "/bin/sh", new String[] { "sh", "-c", "exit 3" });
		status = (int) item(posix.wait(0, 0), 1);
		assertEquals(1, posix.WIFEXITED(status));
		assertEquals(3, posix.WEXITSTATUS(status));
		// That child was already reaped by wait, so null.
		assertNull(posix.waitpid(pid, 0));
		// A low byte of 0x7f marks a stopped child and the next byte, 0x13 = 19, is the stopping
		// signal.
		assertEquals(1, posix.WIFSTOPPED(0x137f));	// stopped by SIGSTOP
		assertEquals(19, posix.WSTOPSIG(0x137f));

		assertEquals(ProcessHandle.current().pid(), posix.getpid());
		assertEquals(-1, posix.kill(999999, 0));
		assertTrue(posix.getuid() >= 0 && posix.geteuid() >= 0 && posix.getgid() >= 0 && posix.getppid() > 0);
		assertEquals(5, posix.times().length);
	}

	@Test
	public void environment() throws Exception {
		posix.putenv("GARBENO_TEST", "value=1");
		// A value containing '=' is kept whole in the listed entry.
		assertTrue(Arrays.asList(posix.getenvs()).contains("GARBENO_TEST=value=1"));
		assertEquals(0, posix.system("test \"$GARBENO_TEST\" = value=1"));
		// system gives the raw wait status, so exit 1 shows as 1 << 8 = 256.
		assertEquals(1 << 8, posix.system("exit 1"));
		int old = posix.umask(077);
		// umask returns the previous mask, so setting it back yields the 077 set before.
		assertEquals(077, posix.umask(old));
	}
}
