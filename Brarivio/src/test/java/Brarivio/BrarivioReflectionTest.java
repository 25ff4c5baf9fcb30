/*
 * Tests the reflective Brarivio_Interface: calls by class name or on a given object, a fallback
 * lookup for interface-typed or wider parameters, null instead of an exception on failure, ordered
 * results from invokeParallels, and the caching variant. The shared brarivio field does no
 * caching, so each of its calls by class name works on a fresh instance.
 */
package Brarivio;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BrarivioReflectionTest
{
	private final Brarivio_Interface brarivio = new BrarivioReflection();

	@Test
	public void invokesByClassNameAndOnAnInstance()
	{
		// A class name serves both the static and the non-static method, and a null argument array
		// calls the no-argument test3.
		assertEquals(1, brarivio.invoke("Brarivio.BrarivioCoTest", "static_test", new Object[] { "s" }));
		assertEquals(2, brarivio.invoke("Brarivio.BrarivioCoTest", "non_static_test", new Object[] { "s" }));
		assertEquals(3, brarivio.invoke("Brarivio.BrarivioCoTest", "test3", null));
		StringBuilder sb = new StringBuilder("x");
		// Given an object rather than a class name, the call acts on that very object, so the
		// appended text shows up in sb.
		brarivio.invoke(sb, "append", new Object[] { "y" });
		assertEquals("xy", sb.toString());
		assertEquals(0, BrarivioTest.test());
	}

	@Test
	public void interfaceTypedArgumentGoesThroughTheFallback()
	{
		assertNotNull(BrarivioTools.getMethod("Brarivio.BrarivioCoTest", "interface_test",
						new Class[] { TestInterfaceClass.class }));
		assertEquals(4, brarivio.invoke("Brarivio.BrarivioCoTest", "interface_test",
						new Object[] { new TestInterfaceClass() }));
		List<Object> list = new ArrayList<Object>();
		// The argument's runtime class is Integer while add declares Object, so finding the method
		// depends on the same fallback as interface_test.
		brarivio.invoke(list, "add", new Object[] { 5 });
		assertEquals("[5]", list.toString());
	}

	@Test
	public void failuresGiveNull()
	{
		assertNull(BrarivioTools.getMethod("Brarivio.BrarivioCoTest", "missing", new Class[0]));
		assertNull(BrarivioTools.getMethod("Brarivio.NoSuchClass", "missing", new Class[0]));
		assertNull(brarivio.invoke("Brarivio.NoSuchClass", "test3", null));
		// An argument of the wrong type gives null rather than throwing.
		assertNull(brarivio.invoke("Brarivio.BrarivioCoTest", "static_test", new Object[] { new Object() }));
	}

	@Test
	public void invokeParallelsKeepsTheOrderOfTheArgumentSets()
	{
		BigInteger one = BigInteger.ONE, ten = BigInteger.TEN;
		// Each argument set is applied to ten: 10+1=11, 10+10=20, 10+20=30, and the results keep
		// the order of the sets.
		Object[] r = brarivio.invokeParallels(ten, "add", new Object[][] { { one }, { ten }, { ten.add(ten) } });
		assertArrayEquals(new Object[] { BigInteger.valueOf(11), BigInteger.valueOf(20), BigInteger.valueOf(30) }, r);
		r = brarivio.invokeParallels("Brarivio.BrarivioCoTest", "static_test", new Object[][] { { "a" } });
		assertArrayEquals(new Object[] { 1 }, r);
	}

	@Test
	public void cacheKeepsOneInstancePerClass()
	{
		Brarivio_Interface cached = new BrarivioReflectionWithCache();
		cached.invoke("java.util.ArrayList", "add", new Object[] { "a" });
		cached.invoke("java.util.ArrayList", "add", new Object[] { "b" });
		// Both adds reached the one cached ArrayList, so its size is 2.
		assertEquals(2, cached.invoke("java.util.ArrayList", "size", null));
		assertEquals(BigInteger.valueOf(11), cached.invoke(BigInteger.TEN, "add", new Object[] { BigInteger.ONE }));
		brarivio.invoke("java.util.ArrayList", "add", new Object[] { "a" });
		// Without the cache, add and size each ran on a new ArrayList, so size is 0.
		assertEquals(0, brarivio.invoke("java.util.ArrayList", "size", null));
	}
}
