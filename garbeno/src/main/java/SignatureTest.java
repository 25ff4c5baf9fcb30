/*
 * Looks up test(String, long) by reflection, asks posix for that method's native signature string
 * and prints it.
 */
import Brarivio.BrarivioTools;

import java.lang.reflect.Method;

import garbeno.posix;

public class SignatureTest
{
	/**
	 * Exists only as the lookup target; its body is irrelevant.
	 */
	public static long test( String s, long f1 )
	{
		return( 0 );
	}

	public static void main( String args[] )
	{
		Method m = BrarivioTools.getMethod("SignatureTest", "test",
											new Class[]{"String".getClass(), long.class} );
		String signature = posix.getMethodNativeSignature( m );
		posix.print( "SignatureTest.main() " + 
					 "signature=" + signature + "\n" );
	}
}
