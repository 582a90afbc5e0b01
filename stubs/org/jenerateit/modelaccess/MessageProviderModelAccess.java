/*
 * Stand-in for the host framework's base model access: it collects error and info messages while
 * the elements are loaded.
 */
package org.jenerateit.modelaccess;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class MessageProviderModelAccess implements ModelAccessI {

	private final List<String> errors = new ArrayList<>();
	private final List<String> infos = new ArrayList<>();

	@Override
	public Collection<?> getElements(InputStream input, ModelAccessOptions options) throws ModelAccessException {
		return loadElements(input, options);
	}

	protected abstract Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException;

	protected void addError(String message) {
		this.errors.add(message);
	}

	protected void addInfo(String message) {
		this.infos.add(message);
	}

	public List<String> getErrors() {
		return this.errors;
	}

	public List<String> getInfos() {
		return this.infos;
	}
}
