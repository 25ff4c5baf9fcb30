/*
 * Exercises posix.pthreadCreate, which runs a reflected static Method on a new native thread. The
 * Method is given with its class and an Object[] of arguments, and pthreadJoin collects a thread's
 * result. main only runs test4.
 */
import Brarivio.BrarivioTools;

import java.lang.reflect.Method;

import garbeno.posix;

public class pthreadCreateTest{

	/**
	 * Thread body for test4; message arrives from the first element of obj_array.
	 */
	public static void target_func4( String message )
	{
		posix.print(" target_func4() called:"+message+"\n");
	}

	// obj = target_func3( String message1, String message2 )
	public static String target_func3( String message1, String message2 )
	{
		// Returns the two messages joined, so test3 expects "HelloGoodNight" back from the join.
		String result = "This is target_func3: messag1="+message1+
							" message2="+message2+"\n";
		posix.print(result);
		return( message1+message2 );
	}

	/**
	 * Thread body for test(); it receives the boxed Long 777 and prints once a second forever.
	 */
	public static void target_func2( Long v )
	{
		posix.print( "pthreadCreateTest.target_func2() called\n"+v );
		while( true) {
			try{
				Thread.sleep( 1000 );
				String message = "Hello! this is Java VM. in Co-Thread "+v+"\n";
				posix.print(message);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes no arguments and prints once a second in an endless loop.
	 */
	public static void target_func()
	{
		posix.print( "pthreadCreateTest.target_func() called\n" );
		while( true) {
			try{
				Thread.sleep( 1000 );
				String message = "Hello! this is Java VM. in Co-Thread\n";
				posix.print(message);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates a new native thread every 500 ms, forever. Each thread gets its own throwaway tid
	 * array, so none of them is joined.
	 */
	public void test4()
	{
		while( true ) {
			String message = "test4";
			// Parameter types must match target_func4(String) exactly, or getMethod finds nothing.
			Class[] clazzList = new Class[] { message.getClass() };
			Method m = BrarivioTools.getMethod( "pthreadCreateTest", "target_func4", clazzList );
			Object[] obj_array = new Object[] { message };
			posix.pthreadCreate( new long[ 1 ], null, this.getClass(), m, null, obj_array );
			try{
				Thread.sleep(500);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void test3()
	{
		String message1 = "Hello";
		String message2 = "GoodNight";
		Class[] clazzList = new Class[] { message1.getClass(), message2.getClass() };
		Method m = BrarivioTools.getMethod( "pthreadCreateTest", "target_func3", clazzList );
		Object[] obj_array = new Object[] { message1, message2 };
		long[] tid_array = new long[ 1 ];
		
		// tid_array[0] receives the new thread's id, which pthreadJoin below needs.
		posix.pthreadCreate( tid_array, null, this.getClass(), m, null, obj_array );
		posix.print("pthreadCreateTest.test3() pthreadCreate() returned\n");

		Object[] ret_obj_array = new Object[ 1 ];
		// Blocks until target_func3 ends; its return value is then printed from ret_obj_array[0].
		posix.pthreadJoin( tid_array[0], ret_obj_array );
		posix.print("test3() ret_obj=" + ret_obj_array[0] +"\n");
	}

	public void test()
	{
		Long value = new Long( 777 );
		Class[] clazzList = new Class[] { value.getClass() };
		Method m = BrarivioTools.getMethod( "pthreadCreateTest", "target_func2", clazzList );
		Object[] obj_array = new Object[] { value };
		// A null tid array is passed because this thread is never joined. The main thread then
		// prints every 3 seconds until a sleep is interrupted.
		posix.pthreadCreate( null, null, this.getClass(), m, null, obj_array );
		while( true) {
			try {
 				Thread.sleep( 3000 );
				String message = "Hi! this is Java VM. in Main-Thread\n";
				posix.print(message);
			} catch( Exception e ) {
				e.printStackTrace();
				break;
			}
		}
	}

	public static void main( String args[] )
	{
		pthreadCreateTest test_o = new pthreadCreateTest();
		test_o.test4();
	}
}
