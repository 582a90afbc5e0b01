/*
 * Stand-in for the host framework's OSGi service interface that hands out model accesses.
 */
package org.jenerateit.modelaccess;

import java.util.Map;

import org.osgi.service.component.ComponentContext;

public interface ModelAccessProviderI {

	ModelAccessI getModelAccess();

	void startup(ComponentContext componentContext, Map<String, Object> properties);

	void shutdown(ComponentContext componentContext);
}
