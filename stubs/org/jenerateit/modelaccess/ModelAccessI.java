/*
 * Stand-in for the host framework's model access interface, written from how this plug-in uses it.
 */
package org.jenerateit.modelaccess;

import java.io.InputStream;
import java.util.Collection;

public interface ModelAccessI {

	void init(ModelAccessOptions options);

	Object open();

	boolean isOpen();

	void close();

	boolean isProgram();

	void selectElements(Collection<?> elements);

	String getName();

	/**
	 * The host's way to load the elements of a model input.
	 */
	Collection<?> getElements(InputStream input, ModelAccessOptions options) throws ModelAccessException;
}
