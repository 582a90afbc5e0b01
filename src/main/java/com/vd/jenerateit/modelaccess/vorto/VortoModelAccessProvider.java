/*
 * Hands out a new, uninitialised VortoModelAccess for each request and logs creation, startup and
 * shutdown through the inherited logger.
 */
package com.vd.jenerateit.modelaccess.vorto;

import java.util.Map;

import org.jenerateit.modelaccess.ModelAccessI;
import org.jenerateit.modelaccess.ModelAccessProviderI;
import org.jenerateit.osgi.JenerateITOsgiLoggerBundle;
import org.osgi.service.component.ComponentContext;

public class VortoModelAccessProvider extends JenerateITOsgiLoggerBundle implements ModelAccessProviderI {

	@Override
	public ModelAccessI getModelAccess() {
		this.info("Create new Vorto model access");
		// Nothing is cached, so each caller gets its own resource set once it calls init.
		return new VortoModelAccess();
	}

	@Override
	public void startup(ComponentContext componentContext, Map<String, Object> properties) {
		info("Startup Vorto model access provider");
	}

	@Override
	public void shutdown(ComponentContext componentContext) {
		info("Shutdown Vorto model access provider");
	}

}
