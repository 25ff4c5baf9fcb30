/*
 * A resolved Method, its name and how often lookups hit it.
 */
package Brarivio;

import java.lang.reflect.Method;

class MethodContainar
{
	public String methodName = "";
	public Method method = null;
	public long referenceCount = 0;
}
