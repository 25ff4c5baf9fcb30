/*
 * Does the same as the numeric-address client but passes family, host and port as strings to the
 * posix calls. The send loop never ends.
 */
import garbeno.posix;

class Client2 extends Thread{

	public void run() {
		startTCPClient();
	}
	

	public static int  startTCPClient()
	{
	int sockfd;

	byte[] buf={2,1,3,8,8,9,5,1};

	sockfd = posix.socket("AF_INET", "SOCK_STREAM", "IPPROTO_TCP");

	posix.connect(sockfd, "AF_INET", "127.0.0.1", "8888");

	while(true) {
		posix.send(sockfd, buf, 0, buf.length);

		try{
			Thread.sleep(1000);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	}

}
