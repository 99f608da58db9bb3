/*
 * An ILogManager whose shutdown returns at once, doing nothing.
 */
package ru.fentetec.platform.logging;

public class NullLogManager implements ILogManager {

	/* (non-Javadoc)
	 * @see ru.fentetec.platform.logging.ILogManager#shutdown()
	 */
	@Override
	public void shutdown() {
		
	}

}
