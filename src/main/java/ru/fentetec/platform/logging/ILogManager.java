/*
 * Contract for a log manager; shutdown is its only operation.
 */
package ru.fentetec.platform.logging;

public interface ILogManager {

	/**
	 * Shutdown
	 */
	void shutdown();

}
