/*
 * Drives the share-mapping dialog end to end. Each test starts a NASDevice process on its own
 * loopback address with the given shares, opens the page, waits until the applet lists that
 * device, then types the page's map command for it. Dialog widgets are reached through their
 * private fields by reflection and worked on the Swing event thread. PageLines and the two files
 * named by environment variables show what the page and the mapping did. Teardown disposes showing
 * windows, closes the page and ends the device by closing its input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The map job under a display: the page's map link, a device's configurator and the Windows commands in stubs/bin. */
public class MapSambaShareTest
{
	/**
	 * If the variable is unset, getenv gives null and the File constructor throws, so the class
	 * fails to initialise.
	 */
	private static final File NET_USE_STATE = new File(System.getenv("NET_USE_STATE"));
	private static final File REG_STATE = new File(System.getenv("REG_STATE"));

	private final PageLines lines = new PageLines();
	private NASDiscoveryPage page;
	private Process device;

	@Before
	public void createPage() throws Exception
	{
		// Both files are deleted before each test so that state left by an earlier mapping cannot
		// decide this test's checks; deleting a missing file just returns false.
		NET_USE_STATE.delete();
		REG_STATE.delete();
		page = new NASDiscoveryPage(new PrintStream(lines, true));
	}

	@After
	public void closePageAndDevice() throws Exception
	{
		// Showing windows are disposed first so that no dialog left by a failed test is found by
		// the next test's showing().
		for(Window w : Window.getWindows())
			if(w.isShowing())
				w.dispose();
		page.close();
		// Closing the device's input ends its read loop, so it sends nas:byebye and exits; waitFor
		// holds teardown until the process has ended.
		device.getOutputStream().close();
		device.waitFor();
	}

	private void openWithDevice(String sIP, String... shares) throws Exception
	{
		// The device runs in its own JVM from target/classes on port 8080 with a fixed name, MAC
		// and firmware 2.5; its output goes to target/device.log, so no pipe is left unread.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", "target/classes", "NASDevice", sIP, "8080", "NAS-Test", "00:11:22:33:55:66", "2.5"));
		command.addAll(Arrays.asList(shares));
		device = new ProcessBuilder(command).redirectOutput(new File("target/device.log")).redirectErrorStream(true).start();
		// The page opens after the device has started, and lines.next skips lines until the
		// AddServerToList line for this address, so the map command names a device already in the
		// list.
		page.open();
		lines.next("AddServerToList(1, " + sIP + ",");
		// run returns at the end of this one-line input; the dialog or message that follows is
		// waited for later through showing().
		page.run(new ByteArrayInputStream(("map " + sIP + "\n").getBytes()));
	}

	/**
	 * getDeclaredField looks only at o's own class, not its superclasses; the cast is unchecked,
	 * so a wrong T fails only where the caller uses the value.
	 */
	private static <T> T field(Object o, String sName) throws Exception
	{
		Field f = o.getClass().getDeclaredField(sName);
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		T value = (T) f.get(o);
		return value;
	}

	/** The first window showing of the type (a JDialog: one that holds an option pane), waited for up to 10 s. */
	private static Window showing(Class<?> type) throws InterruptedException
	{
		// Polls every 100 ms for 100 rounds. For JDialog, the first content-pane component must be
		// a JOptionPane, so other JDialogs are passed over.
		for(int i = 0; i < 100; ++i, Thread.sleep(100))
			for(Window w : Window.getWindows())
				if(w.isShowing() && type.isInstance(w)
				   && (type != JDialog.class || ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane))
					return w;
		throw new AssertionError("no " + type.getSimpleName() + " showing");
	}

	/** The message of the option pane showing, which is then closed. */
	private static Object closeMessage() throws Exception
	{
		final JOptionPane pane = (JOptionPane) ((JDialog) showing(JDialog.class)).getContentPane().getComponent(0);
		// Setting the pane's value closes its dialog; invokeAndWait makes sure this has happened
		// on the event thread before the message is returned.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { pane.setValue(JOptionPane.OK_OPTION); } });
		return pane.getMessage();
	}

	private static List<Object> items(JComboBox box)
	{
		List<Object> items = new ArrayList<Object>();
		for(int i = 0; i < box.getItemCount(); ++i)
			items.add(box.getItemAt(i));
		return items;
	}

	/**
	 * The fields are filled and waited for, but the click is only queued: if it opens a modal
	 * message, invokeAndWait would block the test until that message closed, and only the test
	 * closes it.
	 */
	private static void click(final JButton button, final JTextField user, final String sUser, final JPasswordField password) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { user.setText(sUser); password.setText("my secret"); } });
		SwingUtilities.invokeLater(new Runnable() { public void run() { button.doClick(); } });
	}

	@Test
	public void mapsAShareToAFreeDrive() throws Exception
	{
		openWithDevice("127.0.0.2", "public", "media");
		Window dlg = showing(NASDiscovery.MapNASSambaSharesDlg.class);
		JComboBox drives = field(dlg, "cmbDrives");
		JButton map = field(dlg, "btnMap");
		JTextField user = field(dlg, "txtUserName");
		JPasswordField password = field(dlg, "pwdField");
		JLabel status = field(dlg, "lblStatus");
		final JButton exit = field(dlg, "btnExit");

		// The page still hears the device while the dialog is open.
		device.getOutputStream().write("nas:upgradestatus=extract\n".getBytes());
		// The device reads its input by lines, so the newline and this flush are what make it send
		// the notification now.
		device.getOutputStream().flush();
		assertEquals("UpdateNASFirmwareUpgradeStatus(00:11:22:33:55:66, Upgrading: Extracting Firmware)",
					 lines.next("UpdateNASFirmwareUpgradeStatus"));

		List<Object> letters = new ArrayList<Object>();
		// Expected: the 26 letters from Z down to A, each followed by a colon, in that order.
		for(char c = 'Z'; c >= 'A'; --c)
			letters.add(c + ":");
		assertEquals(letters, items(drives));
		assertEquals(Arrays.asList("\\\\127.0.0.2\\public", "\\\\127.0.0.2\\media"), items((JComboBox) field(dlg, "cmbSmbShares")));
		assertEquals("public@127.0.0.2", ((JTextField) field(dlg, "txtShareName")).getText());

		click(map, user, "", password);
		assertEquals("UserName cannot be empty... Please Enter...", closeMessage());
		// With an empty user name only a message appears; a missing file and an empty one both
		// pass.
		assertFalse(NET_USE_STATE.exists() && NET_USE_STATE.length() > 0);

		click(map, user, "bob", password);
		// This empty task runs only after the queued click has finished, so the status text read
		// next is the one the click set.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		assertEquals("Mapping Success!!!", status.getText());
		// Z:, the first free letter, is no longer offered once the share is mapped to it.
		assertFalse(items(drives).contains("Z:"));
		// In the key name '#' takes the place of each backslash in the share path, and the label
		// equals txtShareName's text.
		assertTrue(new String(Files.readAllBytes(REG_STATE.toPath()))
				   .contains("MountPoints2\\##127.0.0.2#public|_LabelFromReg|public@127.0.0.2"));

		// Mapping the same share again, even as another user, gives the already-mapped status and
		// not a second mapping.
		click(map, user, "alice", password);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		assertEquals("NAS Samba Share already mapped...", status.getText());

		// Exit is clicked on the event thread and waited for, so the dialog is closed before
		// teardown.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { exit.doClick(); } });
	}

	@Test
	public void deviceWithoutSharesHasNothingToMap() throws Exception
	{
		// A device with no shares: the map command leads to a message instead of the dialog.
		openWithDevice("127.0.0.3");
		assertEquals("No shares found in this NAS device to map...", closeMessage());
	}
}
