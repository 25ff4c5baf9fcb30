package Brarivio;

/**
 * Target class for BrarivioTest; each method returns a distinct number so the caller can tell
 * which one ran.
 */
class BrarivioCoTest
{
	int member = 2;
	public static int static_test(String str)
	{
		System.out.println("static_test() " + str);
		return 1;
	}
	public int non_static_test(String str)
	{
		BrarivioCoTest.static_test(str);
		return 2;
	}
	public int test3()
	{
		static_test("非staticメソッド member = " + member);
		return 3;
	}
	public int interface_test(TestInterface testInterface)
	{
		static_test("インターフェーステスト str = " + TestInterface.str);
		return 4;
	}
}
