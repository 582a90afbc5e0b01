/*
 * Stand-in for the host framework's model access options: named option values.
 */
package org.jenerateit.modelaccess;

import java.util.HashMap;

public class ModelAccessOptions extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
