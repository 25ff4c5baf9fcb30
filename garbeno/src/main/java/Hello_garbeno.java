/*
 * Calls posix.hogehoge between two printlns, then writes a fixed byte buffer to descriptor 1 five
 * times.
 */
import garbeno.posix;

public class Hello_garbeno
{
	public static void  main( String args[] )
	{
		byte[] buf={67,72,48,49,50,0};
		System.out.println("Java side1\n");
		
		posix.hogehoge();
	
		System.out.println("Java side2\n");
		// A failing write is only logged, so the remaining passes still run.
		for(int i=0;i<5;i++){
		try{
			posix.write(1,buf);
		}catch(Exception e){
			e.printStackTrace();
		}
		}
	}
}
