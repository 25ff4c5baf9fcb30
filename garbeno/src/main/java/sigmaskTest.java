import garbeno.posix;

public class sigmaskTest{

	public static void test( long signo )
	{
		// listToSigmask( long[] input );
		long[] list = { signo };
		// Turns a list of signal numbers into mask form, one bit per signal.
		long mask = posix.listToSigmask( list );

		//sigmaskToList( long[] input );
		long[] back_list = posix.sigmaskToList( mask );
		posix.print( "sigmaskTest.test("+signo+")\n" );
		for( int i=0;i<back_list.length; i++ ) {
			posix.print( "back_list["+i+"]="+back_list[i]+"\n" );
		}
		return;
	}

	public static void main( String args[] )
	{
		sigmaskTest.test( 20 );
	}
}
