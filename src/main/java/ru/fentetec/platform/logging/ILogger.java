package ru.fentetec.platform.logging;

/**
 * Logging facade with levels fatal, error, warn, info, debug and trace. Object overloads accept
 * non-string messages. Trace has no Object overload.
 */
public interface ILogger {

	public void fatal(Object message);

	public void fatal(String message, Throwable ex);

	/**
	 * Record error message.
	 * 
	 * @param msg
	 *            Message
	 */
	public void error(final String msg);

	public void error(Object message);

	/**
	 * Record error message.
	 * 
	 * @param msg
	 *            Message
	 * @param ex
	 *            Exception
	 */
	public void error(final String msg, final Throwable ex);

	public void error(Object message, final Throwable throwable);

	public void warn(final String message);

	public void warn(Object message);

	public void warn(final String message, final Throwable throwable);

	/**
	 * Information level message.
	 */
	public void info(final String message);

	public void info(Object message);

	/**
	 * Information level message.
	 */
	public void info(final String message, final Throwable ex);

	/**
	 * Debug message into log.
	 * 
	 * @param msg
	 *            Message
	 */
	public void debug(final String msg);

	public void debug(Object message);

	/**
	 * Debug message into log.
	 * 
	 * @param msg
	 *            Message
	 * @param ex
	 *            Exception
	 */
	public void debug(final String msg, final Throwable ex);

	public void trace(final String message);

	public void trace(final String message, final Throwable throwable);

	/**
	 * Lets callers skip building costly messages. No such check exists for warn, error or fatal.
	 */
	public boolean isInfoEnabled();

	/**
	 * Return if debug mode is on
	 * 
	 * @return True - if debug level on
	 */
	public boolean isDebugEnabled();

	public boolean isTraceEnabled();

	/**
	 * Get log name
	 * 
	 * @return name
	 */
	public String getName();

	/**
	 * Get level attached to logger.
	 * 
	 * @return level of logger
	 */
	public ILevel getLevel();

}
