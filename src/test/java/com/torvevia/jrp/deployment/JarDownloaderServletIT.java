/*
 * Integration tests that run the web app in an embedded Jetty server on a free local port, with
 * three contexts over one webapp directory: the plain one, "/url" and "/off", the latter two
 * changed by override descriptors from the test classpath. Test jars are written into the webapp's
 * "jars" folder before the server starts, and every test reads those shared files. Tests fetch
 * files over HTTP and check bodies, headers and status codes. Some also capture standard output to
 * see what the servlet prints.
 */
package com.torvevia.jrp.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deploys the web app as the build lays it out, once as it is, once under "/url" looking files up
 * by URL with DEBUG logging, and once under "/off" with an unknown log level.
 */
public class JarDownloaderServletIT
{
	private static final String PACK200 = "pack200-gzip";
	private static Server _server;
	private static File _jars;
	private static String _base;

	@BeforeClass
	public static void start() throws Exception
	{
		String webapp = System.getProperty("webapp");
		_jars = new File(webapp, "jars");
		// The "sub" folder must exist before its file is written below.
		new File(_jars, "sub").mkdirs();
		write("a.jar", "plain a");
		write("a.jar.pack.gz", "packed a");
		write("b.jar", "plain b");
		write("a..b.jar", "dots");
		// The name holds a literal backslash, so on a Unix file system this is one file inside
		// "sub", not a path out of it.
		write("sub/..\\a.jar", "escaped");
		// Port 0 lets the system pick a free port; the real one is read back after start.
		_server = new Server(new InetSocketAddress("127.0.0.1", 0));
		_server.setHandler(new ContextHandlerCollection(deploy(webapp, "/", null),
			deploy(webapp, "/url", "url-lookup.xml"), deploy(webapp, "/off", "no-logging.xml")));
		_server.start();
		_base = "http://127.0.0.1:" + _server.getURI().getPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		_server.stop();
	}

	private static WebAppContext deploy(String webapp, String contextPath, String override)
	{
		WebAppContext context = new WebAppContext(webapp, contextPath);
		if (override != null)
		{
			// The descriptor must exist on the test classpath, since getResource gives null
			// otherwise.
			context.addOverrideDescriptor(JarDownloaderServletIT.class.getResource("/" + override).toString());
		}
		return context;
	}

	private static void write(String name, String content) throws IOException
	{
		Files.write(new File(_jars, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private static HttpURLConnection get(String path, String... headers) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(_base + path).openConnection();
		// Headers come as name/value pairs; an odd count would index past the end.
		for (int i = 0; i < headers.length; i += 2)
		{
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		return connection;
	}

	private static String body(HttpURLConnection connection) throws IOException
	{
		assertEquals(200, connection.getResponseCode());
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8"))
		{
			// The "\A" delimiter matches only at input start, so the single token is the whole
			// body.
			return in.useDelimiter("\\A").next();
		}
	}

	/** What the servlet prints to standard output while serving the path. */
	private static String printed(String path) throws IOException
	{
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Auto-flush ensures every println reaches the buffer before it is read.
		System.setOut(new PrintStream(captured, true));
		try
		{
			body(get(path));
		} finally
		{
			// Restoring in finally keeps a failed request from leaving System.out redirected for
			// later tests.
			System.setOut(out);
		}
		return captured.toString();
	}

	@Test
	public void plainDownloadCarriesTheFileHeaders() throws IOException
	{
		HttpURLConnection connection = get("/jars/a.jar");
		assertEquals("plain a", body(connection));
		File file = new File(_jars, "a.jar");
		assertEquals(file.length(), connection.getContentLengthLong());
		// HTTP dates carry whole seconds, so the file time is cut to seconds before comparing.
		assertEquals(file.lastModified() / 1000 * 1000, connection.getLastModified());
		assertEquals("application/java-archive", connection.getContentType());
		assertNull(connection.getContentEncoding());

		connection = get("/jars/a.jar", "Content-Type", "application/x-java-archive");
		assertEquals("plain a", body(connection));
		// With a Content-Type request header, the response is expected to carry an empty, not
		// absent, encoding.
		assertEquals("", connection.getContentEncoding());
	}

	@Test
	public void cancelledDownloadClosesTheFile() throws Exception
	{
		// 32 << 20 is 32 MiB of zeros, large enough that the transfer is still running when the
		// client disconnects.
		Files.write(new File(_jars, "big.jar").toPath(), new byte[32 << 20]);
		HttpURLConnection connection = get("/jars/big.jar");
		connection.getInputStream().read();
		connection.disconnect();
		// Polls up to 100 times at 50 ms, about five seconds, for the server to close the file.
		for (int i = 0; i < 100 && opened("big.jar") > 0; i++)
		{
			Thread.sleep(50);
		}
		assertEquals(0, opened("big.jar"));
	}

	/** How many of this process's open files have the name. */
	private static int opened(String name)
	{
		int count = 0;
		// Lists this process's descriptors as symbolic links under /proc, so the check works only
		// on Linux.
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			try
			{
				if (Files.readSymbolicLink(fd.toPath()).endsWith(name))
				{
					count++;
				}
			} catch (IOException ex)
			{
			}
		}
		return count;
	}

	@Test
	public void packedDownloadFallsBackToThePlainJar() throws IOException
	{
		HttpURLConnection connection = get("/jars/a.jar", "Accept-Encoding", "gzip, " + PACK200);
		assertEquals("packed a", body(connection));
		assertEquals(PACK200, connection.getContentEncoding());

		connection = get("/jars/b.jar", "Accept-Encoding", PACK200);
		assertEquals("plain b", body(connection));
		assertNull(connection.getContentEncoding());

		// A text/html Content-Type on the request is expected to override the pack200 choice.
		connection = get("/jars/a.jar", "Accept-Encoding", PACK200, "Content-Type", "text/html");
		assertEquals("plain a", body(connection));
	}

	@Test
	public void urlLookupServesTheSameFiles() throws IOException
	{
		String printed = printed("/url/jars/a.jar");
		assertTrue(printed, printed.contains("realPath=null"));
		assertTrue(printed, printed.contains("realURLString=file:"));
		HttpURLConnection connection = get("/url/jars/a.jar", "Accept-Encoding", PACK200);
		assertEquals("packed a", body(connection));
		assertEquals(PACK200, connection.getContentEncoding());
		assertEquals(404, get("/url/jars/missing.jar").getResponseCode());
	}

	@Test
	public void refusesMissingJarsAndParentSegments() throws IOException
	{
		HttpURLConnection connection = get("/jars/missing.jar");
		assertEquals(404, connection.getResponseCode());
		assertNull(connection.getContentEncoding());
		assertEquals(404, get("/jars/sub/..\\a.jar").getResponseCode());
		// Two dots inside a name are not a parent segment, so this file is served.
		assertEquals("dots", body(get("/jars/a..b.jar")));
	}

	@Test
	public void logLevelChoosesWhatIsPrinted() throws IOException
	{
		String serving = "JarDownloaderServlet : Serving " + _base;
		String printed = printed("/jars/a.jar");
		assertTrue(printed, printed.contains(serving + "/jars/a.jar"));
		assertFalse(printed, printed.contains("pathInfo="));
		printed = printed("/url/jars/a.jar");
		assertTrue(printed, printed.contains(serving + "/url/jars/a.jar"));
		assertTrue(printed, printed.contains("pathInfo=/jars/a.jar"));
		// The "/off" context is expected to print nothing at all.
		assertEquals("", printed("/off/jars/a.jar"));
	}
}
