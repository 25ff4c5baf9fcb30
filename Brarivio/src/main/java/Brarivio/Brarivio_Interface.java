/*
 * Declares three overloads each for single and parallel calls: by class name, by instance with
 * method name, and by instance with a resolved Method, giving one result or one result per
 * argument set.
 */
package Brarivio;

import java.lang.reflect.Method;

public interface Brarivio_Interface
{
	public									Object		invoke(String className_, String method_, Object[] arguments_);
	public									Object		invoke(Object instance_, String name_, Object[] arguments_);
	public									Object		invoke(Object instance_, Method method_, Object[] arguments_);
	
	public									Object[] 	invokeParallels(String className_, String method_, Object[][] arguments_);
	public									Object[] 	invokeParallels(Object instance_, String name_, Object[][] arguments_);
	public									Object[] 	invokeParallels(Object instance_, Method method_, Object[][] arguments_);
}
