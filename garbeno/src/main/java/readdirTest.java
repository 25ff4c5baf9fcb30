/*
 * Lists the current directory. The long handle from opendir is passed to readdir until it returns
 * null, then to closedir.
 */
import garbeno.posix;

public class readdirTest{

	public static void main( String args[] )
	{
		posix.print("readdirTest.main() called\n");

		// open
		long opendir_ret = posix.opendir( "." );		
		posix.print("readdirTest.main() opendir()=0x" + Long.toHexString(opendir_ret) + "\n");

		Object ret_object = null;
		for( ;; ) {
			ret_object = posix.readdir( opendir_ret );
			if( ret_object == null ) {
				break;
			}else{
				// Each entry is an Object[]: index 0 holds the inode as a Long and index 4 holds
				// the name.
				Object[] obj_array = (Object[])ret_object;

				Long inode_o = (Long)obj_array[0];
				long inode = inode_o.longValue();
				String name_o = (String)obj_array[4];

				posix.print( inode+"\t"+name_o+"\n" );
			}
		}
		
		// close
		long closedir_ret = posix.closedir( opendir_ret );
		posix.print("readdirTest.main() closedir()="+closedir_ret+"\n");
	}
}
