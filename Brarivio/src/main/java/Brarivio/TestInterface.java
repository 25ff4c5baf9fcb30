package Brarivio;

/**
 * Constant read by BrarivioCoTest.interface_test to show the interface argument was accepted.
 */
interface TestInterface
{
	public static final String str = "TestInterface";
}
