/*
 * Checks PosixFile objects from popen and fdopen: reading a command's output, writing to a
 * command's input, reading lines over a pipe, and getting a PyException on misuse.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.python.core.PyException;

import garbeno.PosixFile;
import garbeno.posix;

public class PosixFileTest {

	@Test
	public void popenReadsAndWritesThroughTheFILE() throws Exception {
		PosixFile f = posix.popen("echo hi");
		assertEquals("hi\n", f.read());
		f.close();
		assertTrue(f.closed);

		Path out = Files.createTempFile("popen", ".txt");
		f = posix.popen("cat > " + out, "w", 0);
		f.write("written\n");
		// Close runs pclose, which waits for cat, so the file is complete before it is read.
		f.close();
		assertEquals("written\n", Files.readString(out));
	}

	@Test
	public void fdopenOverAPipe() throws Exception {
		int[] fds = new int[2];
		assertEquals(0, posix.pipe(fds));
		PosixFile w = posix.fdopen(fds[1], "w", 1);
		w.write("line one\nline two\n");
		w.close();
		PosixFile r = posix.fdopen(fds[0]);
		assertEquals("line one\n", r.readline());
		assertEquals("line two\n", r.read());
		// At end of file read gives an empty string.
		assertEquals("", r.read());
		r.close();
		// Closing r already closed the descriptor through its FILE*, so a second close fails.
		assertEquals(-1, posix.close(fds[0]));
	}

	@Test
	public void wrongUseRaises() throws Exception {
		PosixFile f = posix.popen("true");
		try {
			f.write("x");
			fail();
		} catch (PyException e) {
			// a file opened for reading
		}
		f.close();
		try {
			posix.fdopen(-1, "r").read();
			fail();
		} catch (PyException e) {
			// no FILE* for a bad descriptor
		}
	}
}
