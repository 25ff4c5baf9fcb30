import garbeno.posix;

public class gets_test{

	public static void main( String[] args ) {
		
		// Endless prompt and echo loop; it only stops when the process is stopped.
		while( true ) {
			posix.print("$");
			String value = posix.gets();
			posix.print( value+"\n" );
		}
	}

}
