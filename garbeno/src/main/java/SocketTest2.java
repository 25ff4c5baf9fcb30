/**
 * Same as SocketTest but uses Server2 and Client2. The one-second pause lets the server start
 * listening before the client connects.
 */
public class SocketTest2
{

	public static void  startConnection(){
		Server2 server = new Server2();
		server.start();

		try{
			Thread.sleep(1000);
		}catch(Exception e){
			e.printStackTrace();
		}

			Client2 client = new Client2();
			client.start();

	}

	public static void  main( String args[] )
	{
		SocketTest2.startConnection();
	}

}
