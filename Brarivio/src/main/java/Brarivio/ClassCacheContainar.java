/*
 * Holds one cached instance of a class and a list of methods already resolved for it, each with a
 * use count. A lookup derives the argument classes and searches the list for a method of that name
 * whose parameters accept them. On a miss it falls back to BrarivioTools and appends the result.
 * The list is kept in descending use order, so often-called methods match first.
 */
package Brarivio;

import java.lang.reflect.Method;
import java.util.Vector;

class ClassCacheContainar
{
	public String className = "";
	public Object instance = null;
	/**
	 * Raised each time the instance is fetched by class name, and used to order the cache in
	 * BrarivioReflectionWithCache.
	 */
	public long referenceCount = 0;
	
	private Vector<MethodContainar> methodCache = new Vector<MethodContainar>();
	
	public Method getMethod(String methodName, Object[] argument)
	{
		if( null == argument )
		{
			argument = new Object[0];
		}
		Class<?>[] params = new Class[argument.length];
		for( int paramsCount = 0; paramsCount < params.length; paramsCount++ )
		{
			// Each argument must be non-null because its runtime class becomes the parameter type.
			params[paramsCount] = argument[paramsCount].getClass();
		}
		return getMethod(methodName, params);
	}
	
	private Method getMethod(String methodName, Class<?>[] argument)
	{
		if( null == argument )
		{
			argument = new Class[0];
		}
		MethodContainar methodContainar;
		// A hit bumps the count and re-sorts so frequently used methods are found first; a miss
		// resolves through BrarivioTools and caches only a non-null result.
		methodContainar = searchMethodContainar(methodName, argument);
		Method ret = null;
		if( null != methodContainar )
		{
			methodContainar.referenceCount++;
			sortMethodCache(methodCache);
			ret = methodContainar.method;
		}
		else
		{
			ret = BrarivioTools.getMethod(className, methodName, argument);
			if( null == ret )
			{
				return null;
			}
			addMethod(methodName, ret);
		}
		return ret;
	}
	
	private MethodContainar searchMethodContainar(String methodName, Class<?>[] params)
	{
		MethodContainar methodContainar = null;
		for( int count = 0; count < methodCache.size(); count++ )
		{
			// Matching by assignability lets a cached method serve subclass arguments, and the
			// first compatible entry in use order wins.
			methodContainar = methodCache.get(count);
			if
			(
				methodContainar.methodName.equals(methodName)
				&&
				BrarivioTools.methodParamsCompare(methodContainar.method, params)
			)
			{
				return methodContainar;
			}
		}
		return null;
	}
	
	private static void sortMethodCache(Vector<MethodContainar> methodCache)
	{
		for( int count = 0; count < methodCache.size() - 1; count++ )
		{
			MethodContainar firstContainar
				= methodCache.get(count);
			MethodContainar secondContainar
				= methodCache.get(count + 1);
			
			if( firstContainar.referenceCount < secondContainar.referenceCount )
			{
				methodCache.set(count, secondContainar);
				methodCache.set(count + 1, firstContainar);
				sortMethodCache(methodCache);
				return;
			}
		}
		return;
	}
	private void addMethod(String methodName, Method method)
	{
		// New entries start at count 1 and go at the end; every stored count is at least 1, so
		// descending order holds without a sort.
		MethodContainar methodContainar = new MethodContainar();
		methodContainar.methodName = methodName;
		methodContainar.method = method;
		methodContainar.referenceCount = 1;
		methodCache.add(methodContainar);
	}
}
