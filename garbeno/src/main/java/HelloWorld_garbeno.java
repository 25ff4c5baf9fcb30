/*
 * Writes a fixed byte buffer to file descriptor 1 between two Java-side printlns.
 */
import garbeno.posix;

public class HelloWorld_garbeno
{
	public static void  main( String args[] )
	{
		byte[] buf_com={67,72};
		System.out.println("Start by Java Side\n");
		
		posix.write(1,buf_com);

		System.out.println("HelloJavaSide\n");
	}
}
