/*
 * An ITcs whose push and clear both do nothing, so pushed values are discarded.
 */
package ru.fentetec.platform.logging;

public class NullTCS implements ITcs {

	/* (non-Javadoc)
	 * @see ru.fentetec.platform.logging.ITcs#push(java.lang.String)
	 */
	@Override
	public void push(final String value) {
	}

	/* (non-Javadoc)
	 * @see ru.fentetec.platform.logging.ITcs#clear()
	 */
	@Override
	public void clear() {
	}

}
