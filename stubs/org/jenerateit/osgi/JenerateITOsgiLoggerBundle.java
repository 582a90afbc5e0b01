/*
 * Stand-in for the host framework's base class of OSGi components, which gives them a logger.
 */
package org.jenerateit.osgi;

import java.util.logging.Logger;

public abstract class JenerateITOsgiLoggerBundle {

	protected void info(String message) {
		Logger.getLogger(getClass().getName()).info(message);
	}
}
