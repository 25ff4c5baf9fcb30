/*
 * Blocks one signal with sigprocmask and then waits for it with sigwait. Blocking it first keeps
 * the signal pending for sigwait instead of letting its default action run.
 */
import garbeno.posix;

public class sigwaitTest
{
	final static int SIGALRM = 14;
	final static int SIGINT = 2;
	final static int SIGHUP = 1;

	/**
	 * Read from the native side when the class is initialized.
	 */
	final static int SIG_BLOCK = (int)posix.getSignalConstValue("SIG_BLOCK");

	public static long test( long signo )
	{
		// sigprocmask( long how, long[] set, long[][] oldset )
		long[] set = { signo };
		long[][] oldset = null;
		posix.sigprocmask( SIG_BLOCK, set, oldset );
				
		// sigwait( long[] set, long[] sig )
		long[] sig = new long[1];
		long ret = posix.sigwait( set, sig );
		posix.print("sigwaitTest.test() sigwait() returned "+ret+"\n");
		return(ret);
	}

	public static void main(String args[])
	{
		sigwaitTest.test( SIGINT );
	}
}
