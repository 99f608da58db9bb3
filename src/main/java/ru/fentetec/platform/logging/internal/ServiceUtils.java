/*
 * Finds the single implementation of a service through ServiceLoader, using the service class's
 * own class loader and an optional filter.
 */
package ru.fentetec.platform.logging.internal;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.function.Predicate;

public class ServiceUtils {

	public static <T> T lookup(final Class<T> service, Predicate<T> filter, boolean notNull)
			throws ServiceConfigurationError {
		T result = null;

		if (service == null) {
			throw new IllegalArgumentException("Service class is null");
		}

		ServiceLoader<T> services = ServiceLoader.load(service, service.getClassLoader());

		for (T t : services) {
			if (filter == null || filter.test(t)) {
				if (result == null) {
					result = t;
				} else {
					// A second provider passing the filter fails, so lookup never chooses among
					// several.
					throw new ServiceConfigurationError("More than one " + service.getCanonicalName() + " found");
				}
			}
		}

		// With notNull false, finding no match returns null instead of throwing.
		if (result == null && notNull) {
			throw new ServiceConfigurationError("No one " + service.getCanonicalName() + " found");
		}

		return result;
	}

}
