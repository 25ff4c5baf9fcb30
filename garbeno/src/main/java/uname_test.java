import garbeno.posix;

public class uname_test{

	public static void main( String[] args ) {
		// uname fills six strings; they are printed only when ret is non-negative.
		String[] buf = new String[ 6 ];

		int ret = posix.uname( buf );
		
		posix.print( "ret = " + Integer.toString( ret )+"\n" );

		// result
		if( ret >= 0 ) {
			for( int i=0;i<buf.length;i++ ){
				System.out.println( buf[i] );
				posix.print( buf[i]+"\n" );
			}
		}
	}
}
