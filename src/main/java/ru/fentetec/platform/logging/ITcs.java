package ru.fentetec.platform.logging;

/**
 * Stack-like thread context. Values can be pushed or all cleared, with no pop.
 */
public interface ITcs {
	/**
	 * Push value to thread context
	 */
	public void push(String value);

	public void clear();
}
