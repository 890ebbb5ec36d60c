/*
 * Stand-in for the Java plug-in's LiveConnect class netscape.javascript.JSObject.
 * In a browser it is the page's JavaScript window; here getWindow gives the page that holds
 * the applet, its AppletContext (NASDiscoveryPage). Only the members the applet calls.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject
{
	public static JSObject getWindow(Applet applet)
	{
		return (JSObject) applet.getAppletContext();
	}

	public abstract Object call(String sFunction, Object[] args);
}
