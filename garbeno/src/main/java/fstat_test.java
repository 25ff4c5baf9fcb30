/*
 * Calls fstat64 on descriptor 1 (standard output) and prints the return code. It then prints each
 * of the twenty fields, pairing every value with a name at the same index.
 */
import garbeno.posix;

public class fstat_test{

	public static void main( String[] args){	
		int fd = 1;
		fstat64_test( fd );
	}
	
	public static int fstat64_test( long fd )
	{
		String[] stat_array = {"st_dev","__pad0","__st_ino",
								"st_mode","st_nlink","st_uid",
								"st_gid","st_rdev","__pad3",
								"st_size",
								"st_blksize",
								"st_blocks",
								"__pad4",
								"st_atime",
								"st_atime_nsec",
								"st_mtime",
								"st_mtime_nsec",
								"st_ctime",
								"st_ctime_nsec",
								"st_ino"                };

		// The native call fills this array in the order of stat_array, so both arrays must keep
		// the same length and order.
		long[] ret_array = new long[ stat_array.length ];

		long ret = posix.fstat64( fd, ret_array );

		posix.print("ret = "+ret+"\n");
		for( int i=0;i<stat_array.length;i++ ){
			posix.print( stat_array[i]+" : " + ret_array[i]+"\n");
		}

		// Returns 0 whatever the fstat64 result was.
		return( 0 );
	}
	
}
