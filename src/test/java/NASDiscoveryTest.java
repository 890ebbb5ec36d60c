import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The discovery jobs, through the applet as its page holds it; the test plays the NAS devices. */
public class NASDiscoveryTest
{
	private static final SocketAddress GROUP = new InetSocketAddress("239.255.255.251", 1800);

	private final PageLines lines = new PageLines();
	private MulticastSocket nas;
	private NASDiscoveryPage page;

	@Before
	public void openPage() throws Exception
	{
		nas = new MulticastSocket(1800);
		nas.joinGroup(InetAddress.getByName("239.255.255.251"));
		// receive throws after 10 s without a datagram instead of hanging the test.
		nas.setSoTimeout(10000);
		page = new NASDiscoveryPage(new PrintStream(lines, true));
		page.open();
		lines.next("NAS Detection Engine");
	}

	@After
	public void closePage()
	{
		page.close();
		nas.close();
	}

	private static String headers(String sIP, String sMAC, String sFirmware)
	{
		// A null MAC leaves out the MacAddress header altogether. The name is NAS plus the
		// address, for example NAS 127.0.0.9. The empty line ends the header block.
		return "LOCATION: http://" + sIP + ":8080/\r\nFirmwareVersion: " + sFirmware + "\r\n"
			 + (sMAC == null ? "" : "MacAddress: " + sMAC + "\r\n") + "FriendlyName: NAS " + sIP + "\r\n\r\n";
	}

	private static String answer(String sIP, String sMAC, String sFirmware)
	{
		return "HTTP/1.1 200 OK\r\n" + headers(sIP, sMAC, sFirmware);
	}

	private static String notify(String sNNT, String sIP, String sMAC)
	{
		// The NNT value is sent in quotes, and the firmware is always 2.5.
		return "NASNOTIFY * HTTP/1.1\r\nHOST: 239.255.255.251:1800\r\nNNT: \"" + sNNT + "\"\r\n" + headers(sIP, sMAC, "2.5");
	}

	private void send(String sMsg, SocketAddress to) throws Exception
	{
		// The length is the string's length, which matches the byte count because every message
		// here is ASCII.
		nas.send(new DatagramPacket(sMsg.getBytes(), sMsg.length(), to));
	}

	@Test
	public void searchAnsweredByNASAddsItToThePage() throws Exception
	{
		DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
		// Datagrams that do not start with the search line, such as other group traffic, are
		// passed over.
		do
			nas.receive(search);
		while(!new String(search.getData(), 0, search.getLength()).startsWith("NAS-SEARCH * HTTP/1.1\r\n"));

		// The answer goes back to the search's source address and port, not to the group.
		send(answer("127.0.0.9", "00:11:22:33:44:09", "2.5"), search.getSocketAddress());
		// The fields are status 1, address, MAC, name, firmware and location, with null last
		// because the device is new.
		assertEquals("AddServerToList(1, 127.0.0.9, 00:11:22:33:44:09, NAS 127.0.0.9, 2.5, http://127.0.0.9:8080/, null)",
					 lines.next("AddServerToList"));
	}

	@Test
	public void aliveAddsAndByebyeRemoves() throws Exception
	{
		send(notify("nas:alive", "127.0.0.4", "00:11:22:33:44:04"), GROUP);
		assertEquals("AddServerToList(1, 127.0.0.4, 00:11:22:33:44:04, NAS 127.0.0.4, 2.5, http://127.0.0.4:8080/, null)", lines.next());
		assertEquals("sound nasadded.wav", lines.next());

		send(notify("nas:byebye", "127.0.0.4", "00:11:22:33:44:04"), GROUP);
		// A byebye does not remove the device: it updates it to status 0 with NOTIFY as the
		// source, then plays the removed sound.
		assertEquals("UpdateServerToList(0, 127.0.0.4, 00:11:22:33:44:04, NAS 127.0.0.4, 2.5, http://127.0.0.4:8080/, NOTIFY)", lines.next());
		assertEquals("sound nasremoved.wav", lines.next());
	}

	@Test
	public void upgradeStatusReachesThePage() throws Exception
	{
		// Each pair is the NNT that is sent and the text the page should show. For example,
		// install/packages becomes Upgrading: Installing packages.
		String[][] cases = {
			{ "nas:upgradestatus=upload: 40%", "Uploading: 40%" },
			{ "nas:upgradestatus=extract", "Upgrading: Extracting Firmware" },
			{ "nas:upgradestatus=install/packages", "Upgrading: Installing packages" },
			{ "nas:upgradestatus=reboot_nas", "Upgrading: Done. Rebooting..." } };
		for(String[] c : cases)
		{
			send(notify(c[0], "127.0.0.5", "00:11:22:33:44:05"), GROUP);
			assertEquals("UpdateNASFirmwareUpgradeStatus(00:11:22:33:44:05, " + c[1] + ")", lines.next());
		}
	}

	@Test
	public void onlyNewsChangesTheList() throws Exception
	{
		// Not for us, and no MacAddress: nothing on the page before the next answer's line.
		send("HTTP/1.1 404 Not Found\r\n" + headers("127.0.0.6", "00:11:22:33:44:06", "2.5"), GROUP);
		send(answer("127.0.0.7", null, "2.5"), GROUP);

		send(answer("127.0.0.6", "00:11:22:33:44:06", "2.5"), GROUP);
		assertEquals("AddServerToList(1, 127.0.0.6, 00:11:22:33:44:06, NAS 127.0.0.6, 2.5, http://127.0.0.6:8080/, null)", lines.next());
		assertEquals("sound nasadded.wav", lines.next());

		// A known device is updated, and sounds only when something changed.
		send(answer("127.0.0.6", "00:11:22:33:44:06", "2.5"), GROUP);
		assertEquals("UpdateServerToList(1, 127.0.0.6, 00:11:22:33:44:06, NAS 127.0.0.6, 2.5, http://127.0.0.6:8080/, RESPONSE)", lines.next());
		// Only the firmware changes here, from 2.5 to 2.6, and that change alone brings the added
		// sound after the update.
		send(answer("127.0.0.6", "00:11:22:33:44:06", "2.6"), GROUP);
		assertEquals("UpdateServerToList(1, 127.0.0.6, 00:11:22:33:44:06, NAS 127.0.0.6, 2.6, http://127.0.0.6:8080/, RESPONSE)", lines.next());
		assertEquals("sound nasadded.wav", lines.next());

		// A device that sends no name is listed and updated all the same.
		String sNoName = answer("127.0.0.8", "00:11:22:33:44:08", "2.5").replace("FriendlyName: NAS 127.0.0.8\r\n", "");
		send(sNoName, GROUP);
		assertEquals("AddServerToList(1, 127.0.0.8, 00:11:22:33:44:08, , 2.5, http://127.0.0.8:8080/, null)", lines.next());
		assertEquals("sound nasadded.wav", lines.next());
		send(sNoName, GROUP);
		assertEquals("UpdateServerToList(1, 127.0.0.8, 00:11:22:33:44:08, , 2.5, http://127.0.0.8:8080/, RESPONSE)", lines.next());
	}

	@Test
	public void discoversAgainWhenStartedAfterStop() throws Exception
	{
		// The page's private applet is reached by reflection so that stop and start can be called
		// directly; the alive notification afterwards shows that listening resumed.
		Field field = NASDiscoveryPage.class.getDeclaredField("m_applet");
		field.setAccessible(true);
		NASDiscovery applet = (NASDiscovery) field.get(page);
		applet.stop();
		applet.start();

		send(notify("nas:alive", "127.0.0.4", "00:11:22:33:44:04"), GROUP);
		assertEquals("AddServerToList(1, 127.0.0.4, 00:11:22:33:44:04, NAS 127.0.0.4, 2.5, http://127.0.0.4:8080/, null)", lines.next());
	}

	@Test
	public void removeReachesThePage() throws Exception
	{
		// The typed remove line goes straight to the applet; run returns once this input ends.
		page.run(new ByteArrayInputStream("remove\n".getBytes()));
		assertEquals("RemoveNotAvailableServersFromList()", lines.next());
	}
}
