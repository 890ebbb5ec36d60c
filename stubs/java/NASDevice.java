/*
 * Stand-in for a NAS device on the LAN, one process per device, each on its own loopback address.
 *   java -cp target/classes NASDevice <address> <http-port> <friendly-name> <mac-address> <firmware-version> [share ...]
 * It answers every NAS-SEARCH on the group 239.255.255.251:1800 with a unicast answer, sends a
 * NASNOTIFY "nas:alive" when it starts, one NASNOTIFY for each line typed on its input (the line is
 * the NNT, e.g. nas:byebye or nas:upgradestatus=upload: 40%) and "nas:byebye" at the end of its input.
 * Its configurator on <address>:<http-port> serves GET /cgi-bin/media/getSambaShares, keeping the
 * connection open, as HTTP/1.1 does, unless the request asks to close it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class NASDevice
{
	private static final String m_sGroupIP = "239.255.255.251";
	private static final int m_iGroupPort = 1800;

	private final InetAddress m_InetMCastAddr;
	private final DatagramSocket m_SocketTx;
	private final String m_sHeaders;
	private final String m_sShares;

	public NASDevice(String sAddress, int iHttpPort, String sFriendlyName, String sMACAddress,
					 String sFirmwareVersion, String[] shares) throws IOException
	{
		m_InetMCastAddr = InetAddress.getByName(m_sGroupIP);
		m_SocketTx = new DatagramSocket(new InetSocketAddress(sAddress, 0));
		m_sHeaders = "LOCATION: http://" + sAddress + ":" + iHttpPort + "/\r\n"
				   + "FirmwareVersion: " + sFirmwareVersion + "\r\n"
				   + "MacAddress: " + sMACAddress + "\r\n"
				   + "FriendlyName: " + sFriendlyName + "\r\n";
		StringBuilder sb = new StringBuilder();
		for(String sShare : shares)
			sb.append('|').append(sShare);
		m_sShares = sb.toString();

		final MulticastSocket socketRx = new MulticastSocket(m_iGroupPort);
		socketRx.joinGroup(m_InetMCastAddr);
		final ServerSocket configurator = new ServerSocket(iHttpPort, 50, InetAddress.getByName(sAddress));
		start(new Runnable() { public void run() { answerSearches(socketRx); } });
		start(new Runnable() { public void run() { serveConfigurator(configurator); } });
	}

	public static void main(String[] args) throws IOException
	{
		if(args.length < 5)
		{
			System.err.println("usage: NASDevice <address> <http-port> <friendly-name> <mac-address> <firmware-version> [share ...]");
			System.exit(2);
		}
		String[] shares = new String[args.length - 5];
		System.arraycopy(args, 5, shares, 0, shares.length);
		NASDevice device = new NASDevice(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4], shares);

		device.sendNotify("nas:alive");
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String sLine;
		while((sLine = reader.readLine()) != null)
		{
			if(sLine.trim().length() > 0)
				device.sendNotify(sLine.trim());
		}
		device.sendNotify("nas:byebye");
		System.exit(0);
	}

	public void sendNotify(String sNNT) throws IOException
	{
		String sMsg = "NASNOTIFY * HTTP/1.1\r\nHOST: " + m_sGroupIP + ":" + m_iGroupPort + "\r\n"
					+ "NNT: \"" + sNNT + "\"\r\n" + m_sHeaders + "\r\n";
		byte[] data = sMsg.getBytes();
		m_SocketTx.send(new DatagramPacket(data, data.length, m_InetMCastAddr, m_iGroupPort));
		System.out.println("sent NNT \"" + sNNT + "\"");
	}

	private void answerSearches(MulticastSocket socketRx)
	{
		byte[] inbuf = new byte[2048];
		DatagramPacket recv = new DatagramPacket(inbuf, inbuf.length);
		while(true)
		{
			try
			{
				socketRx.receive(recv);
				if(!new String(recv.getData(), 0, recv.getLength()).startsWith("NAS-SEARCH"))
					continue;
				byte[] data = ("HTTP/1.1 200 OK\r\n" + m_sHeaders + "\r\n").getBytes();
				m_SocketTx.send(new DatagramPacket(data, data.length, recv.getSocketAddress()));
				System.out.println("answered NAS-SEARCH from " + recv.getSocketAddress());
			}
			catch(IOException e)
			{
				System.err.println("search socket: " + e);
			}
		}
	}

	private void serveConfigurator(ServerSocket configurator)
	{
		while(true)
		{
			try(Socket socket = configurator.accept())
			{
				BufferedReader fromClient = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				OutputStream toClient = socket.getOutputStream();
				boolean bClose = false;
				String sRequest;
				// As HTTP/1.1: the connection stays open for further requests until one asks to close it.
				while(!bClose && (sRequest = fromClient.readLine()) != null)
				{
					String sLine;
					while((sLine = fromClient.readLine()) != null && sLine.length() > 0)
						bClose |= sLine.equalsIgnoreCase("Connection: close");
					String sConnection = "\r\nConnection: " + (bClose ? "close" : "keep-alive") + "\r\n\r\n";
					if(sRequest.startsWith("GET /cgi-bin/media/getSambaShares "))
						toClient.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + m_sShares.length()
										+ sConnection + m_sShares).getBytes());
					else
						toClient.write(("HTTP/1.1 404 Not Found\r\nContent-Length: 0" + sConnection).getBytes());
					toClient.flush();
				}
			}
			catch(IOException e)
			{
				System.err.println("configurator: " + e);
			}
		}
	}

	private static void start(Runnable job)
	{
		Thread thread = new Thread(job);
		thread.setDaemon(true);
		thread.start();
	}
}
