import garbeno.posix;

class Client extends Thread{

	public void run() {
		startTCPClient();
	}
	

	public static int  startTCPClient()
	{
	int sockfd;
	// The native connect reads the address from this array: slot 0 is the family, slot 1 the host
	// and slot 2 the port in network order.
	long[] addr=new long[10];
	byte[] buf={2,1,3,8,8,9,5,1};

	addr[0]=posix.getSocketConstValue("AF_INET");
	addr[1]=posix.inetaddr("127.0.0.1");
	addr[2]=posix.htons(8888);

	sockfd = posix.socket((int)posix.getSocketConstValue("AF_INET"), 
						(int)posix.getSocketConstValue("SOCK_STREAM"), 
						(int)posix.getSocketConstValue("IPPROTO_TCP"));

	posix.connect(sockfd, addr);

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
