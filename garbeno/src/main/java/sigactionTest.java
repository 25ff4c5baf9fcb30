/*
 * Installs handler() for signal 2 through posix.sigaction. The act array carries the class, the
 * Method, the receiver and two further values. It then echoes standard input to standard output
 * until end of input.
 */
import Brarivio.BrarivioTools;

import java.lang.reflect.Method;

import garbeno.posix;

public class sigactionTest{

	public static void handler2( int signo )
	{
		posix.print( "Hello! This is handler2() no="+signo+" in JavaVM(^ ^)\n" );
	}

	public void handler( int signo )
	{
		posix.print( "Hello! This is handler() no="+signo+" in JavaVM(^ ^)\n" );
	}

	public void test()
	{	
		// sigaction( long signum, Object[] act, Object[] oldact )
		Object[] act = new Object[5];
		act[0] = this.getClass();

		Method m = BrarivioTools.getMethod( "sigactionTest", "handler",
											 new Class[] { int.class } );
		act[1] = m;

		act[2] = this;

		// Slots 3 and 4 are passed unchanged to the native sigaction.
		act[3] = new long[] { 18 };
		act[4] = new Long(0x10000000);


		Object[] oldact = new Object[5];

		posix.sigaction( 2, act, oldact );

		for( ;; ) {
			posix.print("read wait..\n");
			byte[] buf = new byte[256];
			long read_ret = posix.read( 0, buf );
			// A negative result retries the read, which can be a read cut short by the handled
			// signal. Zero means end of input and ends the loop.
			if( read_ret < 0 ) {
				continue;
			}else if( read_ret == 0 ) {
				break;
			}else{
				// write sends the whole array, so the bytes read are copied into an array of
				// exactly read_ret length. Otherwise stale buffer bytes would be written.
				byte[] new_buf = new byte[(int)read_ret];
				System.arraycopy( buf, 0, new_buf, 0, (int)read_ret );
				posix.write( 1, new_buf );
			}
		}
	}

	public static void main( String args[] )
	{	
		sigactionTest test_o = new sigactionTest();
		test_o.test();
	}
}
