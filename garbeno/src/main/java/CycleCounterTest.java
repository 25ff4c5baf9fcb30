/*
 * Reads the cycle counter three times. The middle reading is printed, so spend_cycle covers that
 * read and the println between the outer reads. The same text is then printed through System.out
 * and through posix.print.
 */
import garbeno.posix;

public class CycleCounterTest
{
	public static void main( String[] argv )
	{
		long start_cycle = 0, end_cycle = 0, spend_cycle = 0;
		start_cycle = posix.getCycleCounter();

		long tmp_cycle = posix.getCycleCounter();

		System.out.println("tmp_cycle="+tmp_cycle);

		end_cycle = posix.getCycleCounter();
		spend_cycle = end_cycle - start_cycle;

		String message1 = "start_cycle= "+start_cycle+
						" end_cycle = "+end_cycle+
						" tmp_cycle="+tmp_cycle;
		String message2 = " spend_cycle = "+spend_cycle;
		
		System.out.println( message1+message2 );

		posix.print( message1 );
		posix.print( "\n" );

		posix.print( message2 );
		posix.print( "\n" );
	}
}
