/*
 * Wraps a java.util.logging logger fetched by name, mapping debug to FINE and info to INFO.
 */
package com.torvevia.log;

import java.util.logging.Level;

/**
 * Hands the servlet's messages on to the java.util.logging logger of the same name, which is
 * also given as their source.
 */
public class Logger
{
	private final java.util.logging.Logger _logger;

	private Logger(String name)
	{
		_logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getInstance(String name)
	{
		return new Logger(name);
	}

	public boolean isDebugEnabled()
	{
		return _logger.isLoggable(Level.FINE);
	}

	public void debug(String message)
	{
		// Passing the logger's name as source class and null as method skips caller lookup, so
		// records show the name.
		_logger.logp(Level.FINE, _logger.getName(), null, message);
	}

	public boolean isInfoEnabled()
	{
		return _logger.isLoggable(Level.INFO);
	}

	public void info(String message)
	{
		_logger.logp(Level.INFO, _logger.getName(), null, message);
	}
}
