/**
 * Starts a Server thread and waits one second so that it can bind and listen. Only then does it
 * start a Client thread that connects to it.
 */
public class SocketTest{

	public static void  startConnection(){
		Server server = new Server();
		server.start();

		try{
			Thread.sleep(1000);
		}catch(Exception e){
			e.printStackTrace();
		}

		Client client = new Client();
		client.start();
	}

	public static void  main( String args[] )
	{
		startConnection();
	}

}
