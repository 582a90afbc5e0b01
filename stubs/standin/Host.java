/*
 * Stand-in for the code generator host, which loads this plug-in as an OSGi component. It does the
 * host's part and no more: it sets up what the Eclipse platform gives the libraries inside OSGi,
 * starts the provider and prints what the model access loads from the zip file named on the
 * command line.
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.validation.internal.EMFModelValidationPlugin;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.vd.jenerateit.modelaccess.vorto.VortoModelAccessProvider;

public class Host {

	private static boolean platformReady = false;

	/**
	 * Registers what the plugin.xml files on the class path declare, the Vorto metamodels and the
	 * EMF Validation extension points among them, and starts the EMF Validation plug-in with a
	 * bundle of its own, as the platform would.
	 */
	public static synchronized void setUpPlatform() throws Exception {
		if (!platformReady) {
			EcorePlugin.ExtensionProcessor.process(null);
			Bundle bundle = (Bundle) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { Bundle.class },
					(proxy, method, arguments) -> method.getName().equals("getSymbolicName") ? "org.eclipse.emf.validation" : null);
			BundleContext context = (BundleContext) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] { BundleContext.class },
					(proxy, method, arguments) -> method.getName().equals("getBundle") ? bundle : null);
			new EMFModelValidationPlugin.Implementation().start(context);
			platformReady = true;
		}
	}

	/**
	 * Starts the provider and opens a new model access of it, as the host does.
	 */
	public static MessageProviderModelAccess openModelAccess(VortoModelAccessProvider provider) throws Exception {
		setUpPlatform();
		provider.startup(null, new HashMap<>());
		MessageProviderModelAccess modelAccess = (MessageProviderModelAccess) provider.getModelAccess();
		modelAccess.init(new ModelAccessOptions());
		modelAccess.open();
		return modelAccess;
	}

	public static void main(String[] args) throws Exception {
		VortoModelAccessProvider provider = new VortoModelAccessProvider();
		MessageProviderModelAccess modelAccess = openModelAccess(provider);
		try (InputStream input = new FileInputStream(args[0])) {
			for (Object element : modelAccess.getElements(input, new ModelAccessOptions())) {
				EObject eObject = (EObject) element;
				EStructuralFeature name = eObject.eClass().getEStructuralFeature("name");
				System.out.println(eObject.eClass().getName() + (name == null ? "" : " " + eObject.eGet(name)));
			}
		} catch (ModelAccessException e) {
			System.out.println("failed: " + e);
		}
		modelAccess.getErrors().forEach(error -> System.out.println("error: " + error));
		modelAccess.getInfos().forEach(info -> System.out.println("info: " + info));
		modelAccess.close();
		provider.shutdown(null);
	}
}
