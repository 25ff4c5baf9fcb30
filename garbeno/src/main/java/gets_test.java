import garbeno.posix;

public class gets_test{

	public static void main( String[] args ) {
		
		// Prompt and echo loop; it stops at the end of the input.
		while( true ) {
			posix.print("$");
			String value = posix.gets();
			if( value == null ) {
				break;
			}
			posix.print( value+"\n" );
		}
	}

}
