/*
 * Serves files from the web application in answer to GET requests, and offers a pack200-gzip copy
 * (the name plus ".pack.gz") when the client's accept-encoding asks for it. init reads the
 * resourcePath, logLevel and ignoreGetRealPath settings. doGet then resolves the path either to a
 * filesystem path via getRealPath or to a URL under the directory that holds WEB-INF/classes. It
 * opens the resource with checkFile or checkURL, which also set the length, Last-Modified and type
 * headers, and streams it with sendOut. Paths with a ".." segment, and resources that cannot be
 * opened, get a 404.
 */
package com.torvevia.jrp.deployment;

import com.torvevia.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JarDownloaderServlet 
	extends HttpServlet   //Extend your servlet class from HttpServlet

	{
	//Logging
	private static final int LOG_NONE = 0;
	private static final int LOG_INFO = 1;
	private static final int LOG_DEBUG = 2;
	/**
	 * Static, so every instance shares it and each init call overwrites it. It starts at LOG_NONE,
	 * so nothing goes to standard output unless logLevel is configured.
	 */
	private static int _logLevel = LOG_NONE;
	private static Logger _logger = Logger.getInstance(JarDownloaderServlet.class.getName());
	private static final String JAR_MIME_TYPE = "application/x-java-archive";
	public static final String ACCEPT_ENCODING = "accept-encoding";
	public static final String CONTENT_TYPE = "content-type";
	public static final String CONTENT_ENCODING = "content-encoding";
	public static final String GZIP_ENCODING = "gzip";
	public static final String PACK200_GZIP_ENCODING = "pack200-gzip";
	/**
	 * Prefix put in front of the request's path info to form the resource path.
	 */
	protected String _resourcePath;
	protected boolean _ignoreGetRealPath;
	/**
	 * Retrieve the Logger level, resourcePath.
	 *
	 */  
	public void init() throws ServletException 
	{
		debug("JarDownloaderServlet.init");
		_resourcePath = getServletConfig().getInitParameter("resourcePath");
		if (_resourcePath==null)
		{
			// An empty prefix keeps the concatenation in doGet from inserting the text "null".
			_resourcePath = "";
		}		
		// Unrecognised values such as "WARN" fall to LOG_NONE, while an absent parameter leaves
		// the shared level as it was.
		String logLevel = getServletConfig().getInitParameter("logLevel");
		if (logLevel!= null)
		{
			if (logLevel.equals("DEBUG"))
			{
				_logLevel=LOG_DEBUG;
			} else if (logLevel.equals("INFO"))
			{
				_logLevel=LOG_INFO;
			} else {
				_logLevel=LOG_NONE;
			}
		}
		// Only the exact, case-sensitive text "true" turns this on, which forces every lookup onto
		// the URL route.
		_ignoreGetRealPath = "true".equals(getServletConfig().getInitParameter("ignoreGetRealPath"));
	}
	
	/**
	 * Closes both streams when done, and the input stream even when a write fails, so the caller
	 * must not use either one afterwards.
	 */
	private	void sendOut(InputStream in,OutputStream out) throws IOException
	{   	
		try
		{
			byte buffer[] = new byte[8192];
    
			int count = in.read(buffer);
    
			// Copying stops when read returns -1 at end of stream, and also on a zero-length read.
			while (count > 0)
			{
				out.write(buffer,0,count);
				count = in.read(buffer);
			}

			out.close();
		} finally
		{
			in.close();
		}
	}

	private static boolean hasParentSegment(String path)
	{
		if (path == null)
		{
			return false;
		}
		// Splits on forward and back slashes, so "/lib/../x.jar" gives "", "lib", "..", "x.jar"
		// and returns true. Trimming also catches " .. ".
		String[] segments = path.split("[/\\\\]");
		for (int i = 0; i < segments.length; i++)
		{
			if (segments[i].trim().equals(".."))
			{
				return true;
			}
		}
		return false;
	}
	
	InputStream checkURL(String fileLocation,HttpServletResponse servResponse)
	{
		InputStream retval = null;
		// Any failure, from a malformed URL to a missing resource, is swallowed and reported as a
		// null stream.
		try
		{
			URL u = new URL(fileLocation);
			URLConnection urlc = u.openConnection();
			retval = urlc.getInputStream();
			servResponse.setContentLength(urlc.getContentLength());
			servResponse.setDateHeader("Last-Modified",urlc.getLastModified());
			servResponse.setContentType(urlc.getContentType());
		} catch (Exception ex)
		{
		}
		if (retval==null)
		{
			debug("File not found " + fileLocation);
		}

		return retval;
	}
	
	InputStream checkFile(String fileLocation,HttpServletResponse servResponse,ServletContext sc)
	{
		FileInputStream retval = null;
		File file = new File(fileLocation);
		if (file.exists())
		{
			debug("Found file " + fileLocation); 
			
			try
			{
				retval = new FileInputStream(file);
				servResponse.setContentLength(Integer.parseInt(Long.toString(file.length())));
				servResponse.setDateHeader("Last-Modified",file.lastModified());
				// The MIME type comes from the file name, and the content type stays unset when
				// the container knows none.
				String mimeType = sc.getMimeType(fileLocation);
				if (mimeType!=null)
				{
					servResponse.setContentType(mimeType);
				}
			} catch (FileNotFoundException ex)
			{
			}
		}
		if (retval==null)
		{
			debug("File not found " + fileLocation);
		}
		return retval;
	}

	public void doGet(HttpServletRequest request, HttpServletResponse 
                    servResponse)
		throws IOException, ServletException
		{
			String acceptEncoding = request.getHeader(ACCEPT_ENCODING);
			String pathInfo = request.getPathInfo();// Jar name
			// The check runs before the path is combined with the prefix or resolved, so a
			// traversing request never reaches the filesystem or a URL.
			if (hasParentSegment(pathInfo))
			{
				servResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String contentType = request.getContentType();            	
			StringBuffer requestedURL = request.getRequestURL();
			String realPath = _resourcePath + pathInfo;
			String realURLString = null;
			String localFile = getServletContext().getRealPath(realPath);
			if (_ignoreGetRealPath)
			{
				localFile = null;
			}
			if (localFile==null)
			{
				//Resolve as a URL relative to the web application root
				String classLocation = getClass().getResource("/").toString();
				// For example, "file:/app/WEB-INF/classes/" becomes "file:/app/". With a
				// resourcePath of "res" and path info "/x.jar", the URL is "file:/app/res/x.jar".
				classLocation = classLocation.substring(0,classLocation.indexOf("WEB-INF/classes"));
				realURLString = classLocation.concat(realPath);
			}
			ServletContext servletContext = getServletContext();

			InputStream in = null;
			String contentEncoding = null;
			debug("JarDownloaderServlet.doGet");			
			debug("pathInfo="+realPath);
			debug(ACCEPT_ENCODING+"="+acceptEncoding);
			debug(CONTENT_TYPE+"="+contentType);
			debug("requestURL="+requestedURL);
			debug("realPath="+localFile);
			debug("realURLString="+realURLString);
			
			// The pack200 variant is only tried when the client sent accept-encoding and the
			// request's content type is absent or the jar MIME type.
			if ((acceptEncoding != null) && 
((contentType==null) || JAR_MIME_TYPE.equals(contentType))) 

			{  
				// This is a case-insensitive substring test, so "gzip, Pack200-GZIP" matches.
				if (acceptEncoding.toLowerCase().indexOf(PACK200_GZIP_ENCODING)>-1)
				{
					contentEncoding = PACK200_GZIP_ENCODING;
					String pack200File=null;
					if (localFile!=null)
					{
						pack200File = localFile.concat(".pack.gz");
						in = checkFile(pack200File,servResponse,servletContext);
					}else
					{
						pack200File = realURLString.concat(".pack.gz");
						in = checkURL(pack200File,servResponse);
					}			
				}
			
			} 
			// Reached when no pack200 copy was asked for or none was found. The encoding is reset
			// because the plain file is sent.
			if (in == null)
				{
				if (JAR_MIME_TYPE.equals(contentType))
				{
					contentEncoding = "";
				} else 
				{
					contentEncoding = null;
				}
				debug(CONTENT_ENCODING+"="+contentEncoding);
				
				if (localFile!=null)
				{
					in = checkFile(localFile,servResponse,servletContext );
				}else
				{
					in = checkURL(realURLString,servResponse);
				}
				
			}

			ServletOutputStream out = servResponse.getOutputStream();                    

			if (in != null)
			{
				// Set only here, after a stream has been opened, so the encoding matches the
				// variant actually found.
				servResponse.setHeader(CONTENT_ENCODING,contentEncoding);
				debug(CONTENT_ENCODING+"="+contentEncoding+" : localFile="+((localFile!=null)?localFile:realURLString));				
				try{
					info("JarDownloaderServlet : Serving "
		                                            + requestedURL);
					sendOut(in,out);
				}catch(IOException ex){ //ignore cancelled by users
					// Only the exact message "Broken pipe" is treated as a client disconnect, and
					// every other write failure propagates.
					if ("Broken pipe".equals(ex.getMessage())){
						debug("Broken Pipe while writing");
					}else{
						throw ex;
					}
				}
			}else
			{
				servResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	/**
	 * The Logger and the console are checked independently, so one message can appear on both.
	 */
	protected void debug(String message)
	{
		if (_logger.isDebugEnabled())
		{
			_logger.debug(message);
		}
		if (_logLevel>=LOG_DEBUG)
		{
			System.out.println(message);
		}
	}
	protected void info(String message)
	{
		if (_logger.isInfoEnabled())
		{
			_logger.info(message);
		}
		// LOG_DEBUG is also at least LOG_INFO, so info messages print at either level.
		if (_logLevel>=LOG_INFO)
		{
			System.out.println(message);
		}
	}
	}
