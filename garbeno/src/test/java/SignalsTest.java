/*
 * Installs Java methods as signal handlers and thread bodies through posix natives inside this
 * JVM. Handlers and sigwait report into the shared queue got, which the test thread polls with
 * timeouts. Signals sent to the process can land on any thread, so sendUntilGot resends until one
 * is handled.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import garbeno.posix;

/**
 * Signals and threads in this JVM. SIGWINCH and SIGUSR1 are sent to the process, so they may land
 * on any of its threads.
 */
public class SignalsTest {

	static final long SIGUSR1 = posix.getSignalConstValue("SIGUSR1"), SIGWINCH = posix.getSignalConstValue("SIGWINCH");
	/**
	 * Shared by all tests; add throws once 10 entries are unread.
	 */
	static final BlockingQueue<Object> got = new ArrayBlockingQueue<>(10);

	public static void handler(int signo) {
		got.add(signo);
	}

	public static void handlerLong(Long signo) {
		got.add(signo);
	}

	/**
	 * pthreadExit ends the thread, and pthreadJoin then yields the value passed here.
	 */
	public static long exits(Long value) {
		posix.pthreadExit(value);
		return 0;
	}

	/** Sends sig to the process until something arrives in got. */
	static Object sendUntilGot(long sig) throws Exception {
		Object o = null;
		// Up to 100 rounds of 100 ms, about 10 seconds, resending while nothing has arrived.
		for (int i = 0; i < 100 && o == null; i++) {
			posix.kill(posix.getpid(), (int) sig);
			o = got.poll(100, TimeUnit.MILLISECONDS);
		}
		return o;
	}

	@Test
	public void sigactionRunsTheJavaHandler() throws Exception {
		Method m = SignalsTest.class.getMethod("handler", int.class);
		// The action as one array: class, handler method, null, the mask {SIGWINCH} and flags 0L;
		// the seven-argument form below takes the same values separately.
		Object[] act = { SignalsTest.class, m, null, new long[] { SIGWINCH }, 0L }, old = new Object[5];
		assertEquals(0, posix.sigaction(SIGUSR1, act, old));
		assertEquals(0, posix.kill(posix.getpid(), (int) SIGUSR1));
		// handler takes an int, so the queue holds an Integer here and a Long in the next case.
		assertEquals((int) SIGUSR1, got.poll(10, TimeUnit.SECONDS));

		Method ml = SignalsTest.class.getMethod("handlerLong", Long.class);
		assertEquals(0, posix.sigaction(SIGUSR1, SignalsTest.class, ml, null, new long[0], 0L, old));
		// old receives the previous action, so slot 1 is the first handler method.
		assertSame(m, old[1]);
		posix.kill(posix.getpid(), (int) SIGUSR1);
		assertEquals(SIGUSR1, got.poll(10, TimeUnit.SECONDS));
		// Signal 0 cannot take a handler, so sigaction fails.
		assertEquals(-1, posix.sigaction(0, act, old));
	}

	@Test
	public void sigwaitGetsASignalSentToTheProcess() throws Exception {
		long[] set = { SIGWINCH }, sig = new long[1];
		Thread t = new Thread(() -> {
			// The thread blocks SIGWINCH for itself before sigwait and unblocks it afterwards.
			posix.sigprocmask(posix.getSignalConstValue("SIG_BLOCK"), set, null);
			if (posix.sigwait(set, sig) == 0) got.add(sig[0]);
			posix.sigprocmask(posix.getSignalConstValue("SIG_UNBLOCK"), set, null);
		});
		t.start();
		assertEquals(SIGWINCH, sendUntilGot(SIGWINCH));
		t.join();
	}

	@Test
	public void signalHandsTheNumberToTheHandler() throws Exception {
		posix.signal(SIGWINCH, SignalsTest.class.getMethod("handlerLong", Long.class), null);
		assertEquals(SIGWINCH, sendUntilGot(SIGWINCH));
	}

	@Test
	public void sigprocmaskGivesTheOldMaskBack() {
		long block = posix.getSignalConstValue("SIG_BLOCK"), setmask = posix.getSignalConstValue("SIG_SETMASK");
		long[][] old = new long[1][], now = new long[1][];
		assertEquals(0, posix.sigprocmask(block, new long[] { SIGUSR1, SIGWINCH }, old));
		// Setting the old mask back restores the thread's mask and returns the one from the block
		// call in now.
		assertEquals(0, posix.sigprocmask(setmask, old[0], now));
		// Blocking adds one bit per signal, 1L << signo, to the old mask.
		assertEquals(posix.listToSigmask(old[0]) | 1L << SIGUSR1 | 1L << SIGWINCH, posix.listToSigmask(now[0]));
		// 99 is not a valid sigprocmask mode.
		assertEquals(-1, posix.sigprocmask(99, new long[0], null));
	}

	@Test
	public void pthreadCreateAndJoin() throws Exception {
		Method m = pthreadCreateTest.class.getMethod("target_func3", String.class, String.class);
		long[] tid = new long[1];
		// target_func3 joins its two strings, and pthreadJoin puts the returned value in ret[0].
		assertEquals(0, posix.pthreadCreate(tid, null, pthreadCreateTest.class, m, null, new Object[] { "Hello", "GoodNight" }));
		Object[] ret = new Object[1];
		assertEquals(0, posix.pthreadJoin(tid[0], ret));
		assertEquals("HelloGoodNight", ret[0]);

		m = SignalsTest.class.getMethod("exits", Long.class);
		// The thread ends through pthreadExit(42) instead of returning.
		posix.pthreadCreate(tid, null, SignalsTest.class, m, null, new Object[] { 42L });
		assertEquals(0, posix.pthreadJoin(tid[0], ret));
		assertEquals(42L, ret[0]);
	}
}
