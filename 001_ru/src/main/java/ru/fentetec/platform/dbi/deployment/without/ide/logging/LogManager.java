package ru.fentetec.platform.dbi.deployment.without.ide.logging;

import ru.fentetec.platform.logging.ILoggerService;
import ru.fentetec.platform.logging.internal.ServiceUtils;

public class LogManager {
	/**
	 * Looked up once when the class loads; if no service is found, every logger made here falls
	 * back to Log4j.
	 */
	private static ILoggerService loggerService = ServiceUtils.lookup(ILoggerService.class, null, false);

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
