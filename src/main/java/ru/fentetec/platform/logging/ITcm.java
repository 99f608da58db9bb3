/*
 * Name-keyed store: put strings, read them as Object, remove or clear.
 */
package ru.fentetec.platform.logging;

public interface ITcm {
	public abstract void put(String name, String value);

	public abstract Object get(String name);

	public abstract void remove(String name);

	public abstract void clear();
}
