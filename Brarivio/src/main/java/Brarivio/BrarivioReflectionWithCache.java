/*
 * Adds a per-class cache to reflective invocation, keeping one instance and its resolved methods
 * per class name, up to maxCacheSize entries. Calls by class name reuse the cached instance
 * instead of constructing a new one. Each such hit raises the entry's reference count and re-sorts
 * the cache, so the most used classes sit early in the linear search. Method lookups go through
 * the entry's own ClassCacheContainar.
 */
package Brarivio;

import java.lang.reflect.Method;
import java.util.Vector;

public class BrarivioReflectionWithCache extends BrarivioReflection
{
	/**
	 * Once this many entries exist, new entries are still built and returned but not stored, so
	 * their class is looked up again next time.
	 */
	final int								maxCacheSize = 4096;
	private Vector<ClassCacheContainar>	cache = new Vector<ClassCacheContainar>();
	
	public								Object		invoke(String className_, String method_, Object[] arguments_)
	{
		Object _object = getInstance(className_);
		if( null == _object )
		{
			return null;
		}
		return invoke(_object, method_, arguments_);
	}
	
	public								Object		invoke(Object instance_, String method_, Object[] arguments_)
	{
		// An instance passed in directly is cached under its class name when no entry exists, and
		// later calls by that class name get that stored instance back.
		String className = instance_.getClass().getName();
		ClassCacheContainar classCacheContainar;
		classCacheContainar = searchClassCacheContainar(className, cache);
		if
		(
			null == classCacheContainar
		)
		{
			classCacheContainar = addCache(className, instance_);
		}
		
		// Null here only when addCache failed to load the class.
		if( null == classCacheContainar )
		{
			return null;
		}
		Method method;
		method = classCacheContainar.getMethod(method_, arguments_);
		return invoke(instance_, method, arguments_);
	}
	
	private static ClassCacheContainar searchClassCacheContainar(String className_, Vector<ClassCacheContainar> instanceCache_)
	{
		ClassCacheContainar classCacheContainar = null;
		for( int count = 0; count < instanceCache_.size(); count++ )
		{
			classCacheContainar = instanceCache_.get(count);
			if
			(
				classCacheContainar.className.equals(className_)
			)
			{
				return classCacheContainar;
			}
		}
		return null;
	}
	
	/**
	 * Fills the entry with the given instance; a failed load gives null.
	 */
	private ClassCacheContainar	addCache(String className_, Object instance_)
	{
		ClassCacheContainar classCacheContainar;
		try
		{
			Class<?> _class = Class.forName(className_);
			classCacheContainar = new ClassCacheContainar();
			classCacheContainar.className = className_;
			classCacheContainar.instance = instance_;
			classCacheContainar.referenceCount = 1;
			if( (cache.size() >= maxCacheSize) )
			{
				return classCacheContainar;
			}
			cache.add(classCacheContainar);
			cache = sortInstance(cache);
			return classCacheContainar;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	private Object getInstance(String className_)
	{
		Object _object;
		ClassCacheContainar classCacheContainar;
		classCacheContainar = searchClassCacheContainar(className_, cache);
		// The count rises before sorting so this entry can move ahead of less used ones.
		if( null != classCacheContainar )
		{
			classCacheContainar.referenceCount++;
			cache = sortInstance(cache);
			return classCacheContainar.instance;
		}
		try
		{
			Class<?> _class = Class.forName(className_);
			_object = _class.newInstance();
			classCacheContainar = new ClassCacheContainar();
			classCacheContainar.className = className_;
			classCacheContainar.instance = _object;
			classCacheContainar.referenceCount = 1;
			if( (cache.size() >= maxCacheSize) )
			{
				return _object;
			}
			cache.add(classCacheContainar);
			cache = sortInstance(cache);
			return _object;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sorts by descending reference count: it swaps the first adjacent pair that is out of order
	 * and restarts from the front. Counts 1, 3, 2 become 3, 1, 2, then 3, 2, 1, and a full pass
	 * with no swap returns.
	 */
	private static Vector sortInstance(Vector instanceCache_)
	{
		for( int count = 0; count < instanceCache_.size() - 1; count++ )
		{
			ClassCacheContainar firstContainar
				= (ClassCacheContainar) instanceCache_.get(count);
			ClassCacheContainar secondContainar
				= (ClassCacheContainar) instanceCache_.get(count + 1);
			
			if( firstContainar.referenceCount < secondContainar.referenceCount )
			{
				instanceCache_.set(count, secondContainar);
				instanceCache_.set(count + 1, firstContainar);
				return sortInstance(instanceCache_);
			}
		}
		return instanceCache_;
	}
}
