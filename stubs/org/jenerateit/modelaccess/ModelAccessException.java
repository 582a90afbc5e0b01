/*
 * Stand-in for the host framework's model access exception.
 */
package org.jenerateit.modelaccess;

public class ModelAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModelAccessException(String message) {
		super(message);
	}

	public ModelAccessException(Throwable cause) {
		super(cause);
	}

	public ModelAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
