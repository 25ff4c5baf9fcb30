/*
 * Invokes methods reflectively in three ways: by class name, by instance and method name, or by a
 * resolved Method. It can also run one method over several argument sets on separate threads. The
 * name-based overloads narrow step by step: a class name becomes a fresh instance, a method name
 * is resolved through BrarivioTools from the arguments' runtime classes, and the Method overload
 * makes the call. Each path prints a failure's stack trace and returns null, so a null result can
 * also mean the call failed.
 */
package Brarivio;

import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

public class BrarivioReflection implements Brarivio_Interface
{
	public								Object		invoke(String className_, String method_, Object[] arguments_)
	{
		// A null argument array is treated as a zero-argument call, so lookup searches for a
		// no-parameter method.
		if( null == arguments_ )
		{
			arguments_ = new Object[0];
		}
		try
		{
			// Each call builds a new instance with the no-argument constructor, so nothing carries
			// over between calls by class name; static methods ignore the instance.
			Class<?> _class = Class.forName(className_);
			return invoke(_class.newInstance(), method_, arguments_);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public								Object		invoke(Object instance_, String method_, Object[] arguments_)
	{
		if( null == arguments_ )
		{
			arguments_ = new Object[0];
		}
		
		try
		{
			// Lookup reads the runtime class of each argument, so every element must be non-null.
			Method invokeMethod = BrarivioTools.getMethod(instance_.getClass().getName(), method_, arguments_); 
			return invoke(instance_, invokeMethod, arguments_);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public								Object		invoke(Object instance_, Method method_, Object[] arguments_)
	{
		Object returnValue = null;
		try
		{
			returnValue = method_.invoke(instance_, arguments_);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return returnValue;
	}
	
	public								Object[]	invokeParallels(String className_, String method_, Object[][] arguments_)
	{
		try
		{
			
			Class<?> _class = Class.forName(className_);
			return invokeParallels(_class.newInstance(), method_, arguments_);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public								Object[] 	invokeParallels(Object instance_, String method_, Object[][] arguments_)
	{
		if( 0 < arguments_.length && null == arguments_[0] )
		{
			arguments_[0] = new Object[0];
		}
		try
		{
			// The method is resolved once from the first argument set and reused for all sets, so
			// every set must fit that signature; with no sets, a no-parameter method is looked up.
			Method invokeMethod = BrarivioTools.getMethod(instance_.getClass().getName(), method_, 0 < arguments_.length ? arguments_[0] : null); 
			return invokeParallels(instance_, invokeMethod, arguments_);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public								Object[]	invokeParallels(Object instance_, Method method_, Object[][] arguments_)
	{
		// Zero or one argument set runs on the calling thread, with no Parallels thread.
		if( 2 > arguments_.length )
		{
			return invokeParallelsNonThread(instance_, method_, arguments_);
		}
		
		// All threads start before any result is read, so the calls overlap; results are collected
		// in order, so three argument sets give a three-element array in the same positions.
		Parallels[] parallels = new Parallels[arguments_.length];
		for( int i = 0; i < arguments_.length; i++ )
		{
			parallels[i] = new Parallels();
			parallels[i].brarivioThreadStarter(instance_, method_, arguments_[i], this);			
		}
		Object[] returnValue = new Object[arguments_.length];
		for( int i = 0; i < returnValue.length; i++ )
		{
			returnValue[i] = parallels[i].getReturnValue();
		}
		return returnValue;
	}
	
	public								Object[] 	invokeParallelsNonThread(Object instance_, Method method_, Object[][] arguments_)
	{
		Object[] returnValues = new Object[arguments_.length];
		for( int i = 0; i < arguments_.length; i++ )
		{
			returnValues[i] = invoke(instance_, method_, arguments_[i]);
		}
		return returnValues;
	}
	
	/**
	 * Runs one reflective call on its own thread and hands the result back through a one-permit
	 * semaphore.
	 */
	private class Parallels extends Thread
	{
		// Acquired before the thread starts and released when run() has a result,
		// so getReturnValue() blocks until the call is done.
		private Semaphore	exit_flag = new Semaphore(1);
		private Object		return_value = null;
		private Object		instance;
		private Method		method;
		private Object[]	args;
		private boolean		exit_operation = true;
		private Brarivio_Interface brarivio;
		
		public void run()
		{
			exit_operation = false;
			try
			{
				return_value = brarivio.invoke(instance, method, args);
				exit_flag.release();				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			exit_operation = true;
			return;
		}
		
		public void brarivioThreadStarter(Object instance, Method method, Object[] args, Brarivio_Interface brarivio)
		{
			try
			{
				exit_flag.acquire();
				exit_operation = false;
				this.instance = instance;
				this.method = method;
				this.args = args;
				this.brarivio = brarivio;
				start();				
			}
			catch (Exception e)
			{
				System.out.println("brarivioThreadStarter() failed\n");
				e.printStackTrace();
			}
		}
		
		public Object getReturnValue()
		{
			try
			{
				exit_flag.acquire();
				Object temp;
				temp = return_value;
				// Releasing again lets later calls to getReturnValue return without blocking.
				exit_flag.release();
				return temp;				
			}
			catch (Exception e)
			{
				System.out.println("BrarivioReflection.getReturnValue() failed\n");
				e.printStackTrace();
				return null;
			}
		}
	}
}
