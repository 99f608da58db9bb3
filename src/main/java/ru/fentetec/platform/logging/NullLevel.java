/*
 * An ILevel whose only behavior is a fixed toString text.
 */
package ru.fentetec.platform.logging;

public class NullLevel implements ILevel {

	@Override
	public String toString() {
		return "Null Level";
	}
}
