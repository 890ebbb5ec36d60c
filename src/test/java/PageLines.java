import static org.junit.Assert.assertNotNull;

import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What the page prints, line by line, for a test to wait on. */
class PageLines extends OutputStream
{
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final StringBuilder line = new StringBuilder();

	public synchronized void write(int b)
	{
		if(b != '\n')
			line.append((char) b);
		else
		{
			lines.add(line.toString());
			line.setLength(0);
		}
	}

	/** The next line the page prints; fails when none comes within 10 s. */
	String next() throws InterruptedException
	{
		String sLine = lines.poll(10, TimeUnit.SECONDS);
		assertNotNull("the page printed no further line", sLine);
		return sLine;
	}

	/** The next line that starts with the prefix, the lines before it passed over. */
	String next(String sPrefix) throws InterruptedException
	{
		String sLine;
		while(!(sLine = next()).startsWith(sPrefix))
			;
		return sLine;
	}
}
