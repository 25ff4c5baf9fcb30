/*
 * Runs each example program's main in a child JVM, with the native library path and python.home
 * set to target, and checks its output. java builds the command; run collects merged output; until
 * and waitLoaded pace the interactive and signal programs, which get stdin text and signals. Some
 * checks compare against files, inodes or /proc entries the test sees too.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import garbeno.posix;

/**
 * Each program started as the README starts it, in a JVM of its own.
 */
public class ProgramsTest {

	/**
	 * The child uses the running JVM's java binary and classpath, and stderr merges into stdout so
	 * one stream holds all output.
	 */
	static ProcessBuilder java(String... args) {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-Djava.library.path=" + new File("target").getAbsolutePath(),
			"-Dpython.home=" + new File("target").getAbsolutePath(), "-cp", System.getProperty("java.class.path")));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	static String run(ProcessBuilder pb) throws Exception {
		Process p = pb.start();
		// Output is drained before waitFor, so a child cannot stall on a full pipe; the wait is
		// then capped at 30 seconds.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return out;
	}

	static String run(String... args) throws Exception {
		return run(java(args));
	}

	/** Reads p's output until a line holds text; gives all read so far. */
	static String until(Process p, BufferedReader r, String text) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line; (line = r.readLine()) != null; ) {
			sb.append(line).append('\n');
			if (line.contains(text)) return sb.toString();
		}
		// The stream ended without the text.
		fail("no '" + text + "' in: " + sb);
		return null;
	}

	static BufferedReader reader(Process p) {
		return new BufferedReader(new InputStreamReader(p.getInputStream()));
	}

	/** Waits until p has loaded libposix.so, then half a second more. */
	static void waitLoaded(Process p) throws Exception {
		// Checks /proc/<pid>/maps every 50 ms, at most 300 times (about 15 s), for the library;
		// this depends on Linux /proc.
		for (int i = 0; i < 300 && !Files.readString(Path.of("/proc/" + p.pid() + "/maps")).contains("libposix.so"); i++)
			Thread.sleep(50);
		Thread.sleep(500);
	}

	@Test
	public void helloPrograms() throws Exception {
		assertEquals("Start by Java Side\n\nCHHelloJavaSide\n\n", run("HelloWorld_garbeno"));
		// The second program ends with "CH012" plus a NUL byte, five times.
		assertEquals("Java side1\n\nhogehoge() called in the C side\nJava side2\n\n" + "CH012\0".repeat(5),
			run("Hello_garbeno"));
	}

	@Test
	public void cycleCounterTest() throws Exception {
		String[] lines = run("CycleCounterTest").split("\n");
		assertTrue(Long.parseLong(lines[0].substring("tmp_cycle=".length())) > 0);
		assertTrue(Long.parseLong(lines[1].replaceAll(".*spend_cycle = ", "")) > 0);
		assertEquals(lines[1], lines[2] + lines[3]);
	}

	@Test
	public void signatureTest() throws Exception {
		assertTrue(run("SignatureTest").endsWith("SignatureTest.main() signature=(Ljava/lang/String;J)J\n"));
		// For a Method, the native signature is its JVM descriptor.
		assertEquals("([Ljava/lang/String;)V", posix.getMethodNativeSignature(SignatureTest.class.getMethod("main", String[].class)));
	}

	@Test
	public void environmentAndSystemPrograms() throws Exception {
		ProcessBuilder pb = java("getenvs_test");
		// Set only in the child's environment, so it proves getenvs reads the child's variables.
		pb.environment().put("FOO", "bar");
		assertTrue(run(pb).contains("\nFOO=bar\n"));

		assertTrue(run("gettidTest").matches("gettidTest.main\\(\\) tid=\\d+\n"));
		// gettid in this JVM names an entry under /proc/self/task.
		assertTrue(new File("/proc/self/task/" + posix.gettid()).exists());

		String[] u = run("uname_test").split("\n");
		assertEquals("ret = 0", u[0]);
		assertEquals(13, u.length);
		assertEquals("Linux", u[1]);
		assertEquals(System.getProperty("os.version"), u[5]);

		assertEquals("sigmaskTest.test(20)\nback_list[0]=20\n", run("sigmaskTest"));
		assertEquals("mmap_test\n", run("mmap_test"));

		String names = run("garbeno.posix");
		// Run as a program, the module lists its function names in order, including popen but not
		// execve0.
		assertTrue(names.startsWith("chdir\nchmod\n") && names.endsWith("\nWSTOPSIG\nfstatvfs\n"));
		assertTrue(names.contains("\npopen\n") && !names.contains("execve0"));
	}

	@Test
	public void fileProgramsOnAFileAndADirectory() throws Exception {
		Path dir = Files.createTempDirectory("garbeno");
		Path out = dir.resolve("out.txt");
		Files.writeString(out, "written before\n");
		// stdout is appended to out.txt and stderr is read separately, so the reported st_size and
		// st_ino must match out.txt after the write.
		Process p = java("fstat_test").redirectErrorStream(false)
			.redirectOutput(ProcessBuilder.Redirect.appendTo(out.toFile())).start();
		String s = new String(p.getErrorStream().readAllBytes());
		assertTrue(s, s.startsWith("ret = 0\n"));
		assertTrue(s.contains("\nst_size : " + Files.size(out) + "\n"));
		assertTrue(s.endsWith("\nst_ino : " + Files.getAttribute(out, "unix:ino") + "\n"));

		// Run inside dir, so the listing holds out.txt with its inode and the . and .. entries.
		s = run(java("readdirTest").directory(dir.toFile()));
		assertTrue(s.contains("\n" + Files.getAttribute(out, "unix:ino") + "\tout.txt\n"));
		assertTrue(s.contains("\t.\n") && s.contains("\t..\n"));
		assertTrue(s.endsWith("readdirTest.main() closedir()=0\n"));
	}

	/**
	 * The timeout bounds the readLine loops in until, which block while a child prints nothing.
	 */
	@Test(timeout = 60000)
	public void interactivePrograms() throws Exception {
		Process p = java("gets_test").start();
		p.getOutputStream().write("one\ntwo\n".getBytes());
		p.getOutputStream().flush();
		// Each echoed input line is preceded by a $.
		assertTrue(until(p, reader(p), "two").startsWith("$one\n$two\n"));
		p.destroy();

		p = java("sigactionTest").start();
		BufferedReader r = reader(p);
		until(p, r, "read wait..");
		// Signal 2 is sent only after the program announces its wait; afterwards its handler line
		// appears and it still echoes input.
		posix.kill((int) p.pid(), 2);
		until(p, r, "Hello! This is handler() no=2 in JavaVM(^ ^)");
		p.getOutputStream().write("echo me\n".getBytes());
		p.getOutputStream().flush();
		until(p, r, "echo me");
		assertTrue(p.isAlive());
		p.destroy();

		p = java("pthreadCreateTest").start();
		r = reader(p);
		until(p, r, " target_func4() called:test4");
		// Waits for a second occurrence of the same line.
		until(p, r, " target_func4() called:test4");
		p.destroy();
	}

	@Test(timeout = 60000)
	public void signalPrograms() throws Exception {
		Process p = java("signalTest").start();
		until(p, reader(p), "signalTest.handler() signo=14");
		assertTrue(p.isAlive());
		p.destroy();

		p = java("sigwaitTest").start();
		// The signal goes out only after the library is mapped and a short pause; the program then
		// prints exactly one line and exits with 0.
		waitLoaded(p);
		posix.kill((int) p.pid(), 2);
		assertEquals("sigwaitTest.test() sigwait() returned 0\n", new String(p.getInputStream().readAllBytes()));
		assertEquals(0, p.waitFor());
	}

	@Test
	public void jythonModule() throws Exception {
		// Python 2 print syntax for the Jython interpreter; the expected tail shows posix.error as
		// OSError, O_CREAT 64, W_OK 2, P_NOWAIT 1, truth values printed as 1 and 0, and None from
		// stat of a missing file.
		String s = run("org.python.util.jython", "-c", "from garbeno import posix\n"
			+ "print posix.getcwd(), posix.error, posix.O_CREAT, posix.W_OK, posix.P_NOWAIT\n"
			+ "print posix.environ['HOME'], hasattr(posix, 'fstatvfs'), hasattr(posix, 'execve0')\n"
			+ "print posix.stat('missing'), posix.fstat(0) is not None\n");
		assertTrue(s, s.endsWith(new File("").getAbsolutePath() + " exceptions.OSError 64 2 1\n"
			+ System.getenv("HOME") + " 1 0\nNone 1\n"));
	}
}
