import garbeno.posix;

class Server2 extends Thread{

	public void run() {
		startTCPServer();
	}


	public static int  startTCPServer( )
	{
	int sockfd,sockfd_accept;

	byte[] buf=new byte[1024];

	long[] addr = new long[10];

	// Constant names are passed as strings.
	sockfd = posix.socket( "AF_INET","SOCK_STREAM","IPPROTO_TCP");

	// Binds to port 8888, the one Client and Client2 connect to.
	posix.bind( sockfd, "AF_INET", "127.0.0.1", "8888");

	posix.listen(sockfd, 0);

	// addr gets the peer data; only one connection is served.
	sockfd_accept = posix.accept(sockfd, addr);


	while(true) {
		posix.recv(sockfd_accept,buf,0,buf.length);
		// Shows only the first byte of the buffer.
		System.out.println("TCP Server recv buf[0] = "+buf[0]+"\n");

		try{
			Thread.sleep(1000);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	}

}
