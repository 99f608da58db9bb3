/*
 * Creates loggers backed by an external logging service when one is found, else by Log4j, and
 * keeps one shared deployment logger per class.
 */
package org.apache.ddlutils.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ddlutils.DeploymentLogger;

import ru.fentetec.platform.logging.ILoggerService;
import ru.fentetec.platform.logging.internal.ServiceUtils;

public class LogManager {
	/**
	 * Looked up once at class load; if null, every getLogger call falls back to Log4j.
	 */
	private static ILoggerService loggerService = ServiceUtils.lookup(ILoggerService.class, null, false);

	/**
	 * One deployment logger per class, so a flag set on it is seen by every user of that class's logger.
	 */
	private static final Map<Class<?>, DeploymentLogger> deploymentLoggers = new ConcurrentHashMap<>();

	public static DeploymentLogger getDeploymentLogger(Class<?> clazz) {
		// Creates the logger on a class's first request and returns that same instance afterwards.
		return deploymentLoggers.computeIfAbsent(clazz, c -> new DeploymentLogger());
	}

	public static Logger getLogger(Class<?> clazz) {
		if (loggerService == null) {
			return new Logger(clazz);
		} else {
			return new Logger(loggerService.getLogger(clazz));
		}
	}

	public static Logger getLogger(String name) {
		if (loggerService == null) {
			return new Logger(name);
		} else {
			return new Logger(loggerService.getLogger(name));
		}
	}
}
