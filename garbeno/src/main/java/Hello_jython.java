/**
 * Declares an empty public class that has no fields or methods.
 */
public class Hello_jython
{
}
