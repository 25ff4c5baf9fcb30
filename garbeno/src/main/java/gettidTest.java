/*
 * Prints the thread id of the calling thread from posix.gettid.
 */
import garbeno.posix;

public class gettidTest{

	public static void main( String args[] )
	{
		posix.print( "gettidTest.main() tid="+posix.gettid()+"\n" );
	}
}
