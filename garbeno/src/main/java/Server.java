import garbeno.posix;

class Server extends Thread{

	public void run() {
		startTCPServer();
	}

	
	public static int  startTCPServer( )
	{
	int sockfd,sockfd_accept;
	long[] addr=new long[10];
	byte[] buf=new byte[1024];

	sockfd = posix.socket( (int)posix.getSocketConstValue("AF_INET"),
							(int)posix.getSocketConstValue("SOCK_STREAM"),
							(int)posix.getSocketConstValue("IPPROTO_TCP"));

	addr[0]=posix.getSocketConstValue("AF_INET");
	addr[1]=posix.inetaddr("127.0.0.1");
	addr[2]=posix.htons(8888);
	posix.bind(sockfd, addr);


	posix.listen(sockfd, 0);

	// The address slots are reset before accept. Slot 0 gets a literal rather than the family
	// constant that was looked up above.
	addr[0]=2;
	addr[1]=0;
	addr[2]=0;
	sockfd_accept = posix.accept(sockfd, addr);

	while ( true ) {
		posix.recv(sockfd_accept,buf,0,buf.length);

		try{
			Thread.sleep(1000);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	}

}
