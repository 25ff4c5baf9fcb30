/*
 * Runs a fixed sequence of reflective calls against BrarivioCoTest: a static method, an instance
 * method with an argument, a no-argument method, a call on a prepared instance, and a call whose
 * parameter is an interface type, returning 1, 2, 3, 3 and 4.
 */
package Brarivio;

/**
 * Manual exercise of BrarivioReflection, printing the results of static, instance and
 * interface-typed calls.
 */
public class BrarivioTest
{
	public static 		int 	test()
	{
		Brarivio_Interface brarivio = new BrarivioReflection();
		Object[] arguments = new Object[1];
		String st = "HelloBrarivio!";
		
		arguments[0] = st;
		Object result;
		result = brarivio.invoke("Brarivio.BrarivioCoTest", "static_test", arguments);
		System.out.println("static_test() returned " + result);
		
		result = brarivio.invoke("Brarivio.BrarivioCoTest", "non_static_test", arguments);
		System.out.println("non_static_test() returned " + result);
		
		result = brarivio.invoke("Brarivio.BrarivioCoTest", "test3", null);
		System.out.println("non_static_test() returned " + result);
		
		BrarivioCoTest nst = new BrarivioCoTest(); 
		nst.member = 7;
		// Passing the prepared instance makes test3 read member 7, where calls by class name see
		// the default 2.
		result = brarivio.invoke(nst, "test3", null);
		
		arguments[0] = new TestInterfaceClass();
		result = brarivio.invoke("Brarivio.BrarivioCoTest", "interface_test", arguments);
		return 0;
	}
	
	public static void	main(String[] args)
	{
		for( int i = 0; i < 1; i++ )
		{
			test();
		}
	}
}
