/*
 * Forwards log calls to one of two back ends chosen at construction: an external platform logger
 * or a Log4j logger. Each constructor sets one field and leaves the other null, and every method
 * tries the external logger first, then Log4j, so a call reaches at most one back end.
 */
package org.apache.ddlutils.logging;

import ru.fentetec.platform.logging.ILogger;

public class Logger {
	/**
	 * Null when built from a class or a name; set only by the ILogger constructor.
	 */
	private final ILogger externalLogger;
	/**
	 * Resolved through Log4j's LogManager; null when an external logger is used.
	 */
	private final org.apache.logging.log4j.Logger log4jLogger;

	public Logger(Class<?> clazz) {
		this.externalLogger = null;
		this.log4jLogger = org.apache.logging.log4j.LogManager.getLogger(clazz);
	}

	public Logger(String name) {
		this.externalLogger = null;
		this.log4jLogger = org.apache.logging.log4j.LogManager.getLogger(name);
	}

	/**
	 * A null argument leaves both fields null, and every logging method then does nothing.
	 */
	public Logger(ILogger logger) {
		this.externalLogger = logger;
		this.log4jLogger = null;
	}

	public void fatal(Throwable throwable) {
		if (externalLogger != null) {
			externalLogger.fatal(throwable);
		} else if (log4jLogger != null) {
			log4jLogger.fatal(throwable);
		}
	}

	public void error(String message) {
		if (externalLogger != null) {
			externalLogger.error(message);
		} else if (log4jLogger != null) {
			log4jLogger.error(message);
		}
	}

	public void error(Object message) {
		if (externalLogger != null) {
			externalLogger.error(message);
		} else if (log4jLogger != null) {
			log4jLogger.error(message);
		}
	}

	public void error(String message, Throwable throwable) {
		if (externalLogger != null) {
			externalLogger.error(message, throwable);
		} else if (log4jLogger != null) {
			log4jLogger.error(message, throwable);
		}
	}

	public void warn(String message) {
		if (externalLogger != null) {
			externalLogger.warn(message);
		} else if (log4jLogger != null) {
			log4jLogger.warn(message);
		}
	}

	public void info(String message) {
		if (externalLogger != null) {
			externalLogger.info(message);
		} else if (log4jLogger != null) {
			log4jLogger.info(message);
		}
	}

	/**
	 * The builder is handed over as is, not turned into a String here.
	 */
	public void info(StringBuilder message) {
		if (externalLogger != null) {
			externalLogger.info(message);
		} else if (log4jLogger != null) {
			log4jLogger.info(message);
		}
	}

	public void debug(String message) {
		if (externalLogger != null) {
			externalLogger.debug(message);
		} else if (log4jLogger != null) {
			log4jLogger.debug(message);
		}
	}

	/**
	 * The exception itself is the message argument; no separate text is added.
	 */
	public void debug(Exception exception) {
		if (externalLogger != null) {
			externalLogger.debug(exception);
		} else if (log4jLogger != null) {
			log4jLogger.debug(exception);
		}
	}

	public void trace(String message) {
		if (externalLogger != null) {
			externalLogger.trace(message);
		} else if (log4jLogger != null) {
			log4jLogger.trace(message);
		}
	}
}
