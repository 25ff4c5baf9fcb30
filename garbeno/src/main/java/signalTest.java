/*
 * Registers handler(Long) for signal 14 on an instance, having set alarm(3) just before. main then
 * sleeps long enough for the alarm to fire and call the handler.
 */
import Brarivio.BrarivioTools;

import java.lang.reflect.Method;

import garbeno.posix;

public class signalTest
{
	public static void handler2( int f )
	{
		posix.print( "signalTest.handler2() signo="+f+"\n" );
	}
	public static void handler( Long f )
	{
		posix.print( "signalTest.handler() signo="+f+"\n" );
	}

	public static void main( String args[] )
	{	
		Method m = BrarivioTools.getMethod( "signalTest", "handler",
											 new Class[] { new Long(0).getClass() }  );
		// If the lookup failed, main stops before installing anything.
		if( m == null ) {
			posix.print( "signalTest.main() method==null. ERROR\n" );
			return;
		}
		signalTest test_o = new signalTest();
		posix.alarm(3);
		long ret = posix.signal( 14, m, test_o );
		try{
			posix.print( "signalTest.main() to be sleep. ret= "+ret +"\n");
			Thread.sleep(1000000);
		}catch( Exception e){
			e.printStackTrace();	
		}
	}
}
