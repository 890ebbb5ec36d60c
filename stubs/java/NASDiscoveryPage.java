/*
 * Stand-in for the browser page that holds the NASDiscovery applet, and the start of the program.
 * It is the applet's AppletStub, AppletContext and JavaScript window: it prints each call that the
 * applet makes into the page, one line each, and takes typed lines for what the page's links did:
 *   map <ip>   calls SetSambaShareMapFlag(ip)
 *   remove     calls RemoveNotAvailableServersFromList()
 * At the end of its input it stops and destroys the applet and exits.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import netscape.javascript.JSObject;

public class NASDiscoveryPage extends JSObject implements AppletStub, AppletContext
{
	private final PrintStream m_out;
	private final URL m_codeBase;
	private final NASDiscovery m_applet;

	public NASDiscoveryPage(PrintStream out) throws IOException
	{
		m_out = out;
		m_codeBase = NASDiscovery.class.getProtectionDomain().getCodeSource().getLocation();
		m_applet = new NASDiscovery();
		m_applet.setStub(this);
	}

	public static void main(String[] args) throws IOException
	{
		NASDiscoveryPage page = new NASDiscoveryPage(System.out);
		page.open();
		page.run(System.in);
		page.close();
		System.exit(0);
	}

	public void open()
	{
		m_out.println(m_applet.getAppletInfo());
		m_applet.init();
		m_applet.start();
	}

	public void run(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String sLine;
		while((sLine = reader.readLine()) != null)
		{
			String[] words = sLine.trim().split("\\s+");
			if(words[0].equals("map") && words.length == 2)
				m_applet.SetSambaShareMapFlag(words[1]);
			else if(words[0].equals("remove"))
				m_applet.RemoveNotAvailableServersFromList();
			else if(words[0].length() > 0)
				m_out.println("commands: map <ip>, remove");
		}
	}

	public void close()
	{
		m_applet.stop();
		m_applet.destroy();
	}

	// JSObject: a call of the page's JavaScript prints a line.
	public Object call(String sFunction, Object[] args)
	{
		StringBuilder sb = new StringBuilder(sFunction).append('(');
		for(int i = 0; args != null && i < args.length; ++i)
			sb.append(i > 0 ? ", " : "").append(args[i]);
		m_out.println(sb.append(')'));
		return null;
	}

	// AppletStub
	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return m_codeBase;
	}

	public URL getCodeBase()
	{
		return m_codeBase;
	}

	public String getParameter(String sName)
	{
		return null;
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int iWidth, int iHeight)
	{
	}

	// AppletContext
	public AudioClip getAudioClip(URL url)
	{
		m_out.println("sound " + new File(url.getPath()).getName());
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String sName)
	{
		return m_applet;
	}

	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(Collections.<Applet>singletonList(m_applet));
	}

	public void showDocument(URL url)
	{
		m_out.println("showDocument " + url);
	}

	public void showDocument(URL url, String sTarget)
	{
		m_out.println("showDocument " + url + " " + sTarget);
	}

	public void showStatus(String sStatus)
	{
		m_out.println("status " + sStatus);
	}

	public void setStream(String sKey, InputStream stream)
	{
	}

	public InputStream getStream(String sKey)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return Collections.<String>emptyList().iterator();
	}
}
