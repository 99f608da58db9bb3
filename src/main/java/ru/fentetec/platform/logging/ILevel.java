/*
 * Marker type for a logger level; it declares no methods.
 */
package ru.fentetec.platform.logging;

public interface ILevel {

}
