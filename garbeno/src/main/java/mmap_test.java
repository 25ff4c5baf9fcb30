/*
 * Allocates 256 bytes with posix.malloc and passes the pointer to posix.mmap.
 */
import garbeno.posix;

public class mmap_test{

	public static void main( String args[] )
	{
		System.out.println("mmap_test");

		posix.mmap( posix.malloc(256), 1 , 1, 1, 1, 1 );
		
	}
}
