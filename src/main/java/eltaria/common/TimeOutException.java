package eltaria.common;

/**
 * Thrown by a scheduler whose search runs past the time limit (-timeout).
 */
public class TimeOutException extends Exception {
	/**
	 * Exceptions are serializable; a fixed version number keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
}
