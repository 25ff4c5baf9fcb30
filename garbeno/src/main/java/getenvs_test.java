/*
 * Prints every environment string returned by posix.getenvs, one per line.
 */
import garbeno.posix;

public class getenvs_test{

	public static void main( String[] args ) {
	
		String[] envs = posix.getenvs();
		for( int i=0;i<envs.length;i++ ) {
			posix.print( envs[i]+"\n" );
		}
	}
}
