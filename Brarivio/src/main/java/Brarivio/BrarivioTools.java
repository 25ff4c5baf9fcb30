/*
 * Resolves a public Method from a class name, a method name and argument types. An exact signature
 * match is tried first. Failing that, the public methods with that name are scanned for one whose
 * parameters accept each argument class by assignment, and the first in getMethods() order wins.
 * Null means no class or no fitting method was found.
 */
package Brarivio;

import java.lang.reflect.Method;

public class BrarivioTools
{
	public BrarivioTools()
	{
		
	}
	
	public							static	Method		getMethod(String		className_
																,String		methodName_
																,Class<?>[]	argumentsTypes_)
	{
		Class _class = null;
		int sameNameCount = 0;
		try
		{
			_class = Class.forName(className_);
			// Class.getMethod needs exact parameter classes, so a subclass or
			// interface-implementation argument throws here and falls through to the scan; for
			// example, a TestInterfaceClass argument finds interface_test(TestInterface) only in
			// the scan.
			return _class.getMethod(methodName_, argumentsTypes_);
		}
		catch (Exception e)
		{
			// _class stays null if Class.forName failed, and then there is nothing to scan.
			if( null == _class )
			{
				return null;
			}
			Method[] methodPool = _class.getMethods();
			Method method;
			for( int methodCount = 0; methodCount < methodPool.length; methodCount++ )
			{
				method = methodPool[methodCount];
				if( method.getName().equals(methodName_) )
				{
					if( methodParamsCompare(method, argumentsTypes_) )
					{
						return method;
					}
					else
					{
						System.out.println(method.getName() + " == " + methodName_);
						sameNameCount++;
					}
				}
			}
			System.out.println("BrarivioTools.getMethod() 該当なし : " + className_ + " " + methodName_ + " \n");
			System.out.println("BrarivioTools.getMethod() メソッド名が同一の数 " + sameNameCount);
			return null;
		}
	}
	
	public							static	Method		getMethod(String		className_
																,String		methodName_
																,Object[]	arguments_)
	{
		if( null == arguments_ )
		{
			arguments_ = new Object[0];
		}
		Class<?>[] argumentsTypes = new Class[arguments_.length];
		for( int i = 0; i < argumentsTypes.length; i++ )
		{
			argumentsTypes[i] = arguments_[i].getClass();
		}
		return getMethod(className_, methodName_, argumentsTypes);
	}
	
	public							static	boolean		methodParamsCompare(Method operator_, Class[] argumentTypes_)
	{
		Class[] operatorParamTypes = operator_.getParameterTypes();
		// Parameter counts must be equal before any pair is compared.
		if( operatorParamTypes.length != argumentTypes_.length )
		{
			return false;
		}
		for( int i = 0; i < operatorParamTypes.length; i++ )
		{
			if( ! classTypeContainsClass(argumentTypes_[i], operatorParamTypes[i]) )
			{
				return false;
			}
		}
		return true;
	}
	
	public							static	boolean		classCompare(Class sourceClass, Class targetClass)
	{
		if( sourceClass.getName().equals(targetClass.getName()) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Tests assignability of the classes themselves, without constructing an instance.
	 */
	public							static	boolean		classTypeContainsClass(Class sourceClass, Class superClass)
	{
		if( classCompare(sourceClass, superClass) )
		{
			return true;
		}
		try
		{
			// asSubclass throws ClassCastException when sourceClass is not assignable to
			// superClass, and the catch turns that into false.
			sourceClass.asSubclass(superClass);
			return true;
		}
		catch (Exception e)
		{
			System.out.println("BrarivioTools.classTypeContainsClass() false " + sourceClass.getName() + " : " + superClass.getName() + "\n");
			return false;
		}
	}
}
