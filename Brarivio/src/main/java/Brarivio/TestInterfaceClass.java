package Brarivio;

/**
 * Empty implementation, used only as an argument of interface type in BrarivioTest.
 */
class TestInterfaceClass implements TestInterface{}
