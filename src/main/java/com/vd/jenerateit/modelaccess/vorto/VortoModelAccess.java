/*
 * Loads Eclipse Vorto models from a zip stream and returns all their EMF objects to a model-access
 * framework. init registers the datatype, function block, information model and mapping languages
 * and takes one shared resource set from the mapping injector. loadElements then handles each zip
 * entry in one of two ways: a model file is parsed into that resource set, and a properties file
 * names models to fetch, with their references, from the remote repository. After everything is
 * loaded, cross-references are resolved in one pass, load errors are reported, and each error-free
 * resource has its roots batch-validated. init must run before loadElements, because load needs
 * the resource set that init creates.
 */
package com.vd.jenerateit.modelaccess.vorto;

import com.google.inject.Injector;
import com.vd.jenerateit.modelaccess.vorto.repo.VortoRepositoryContent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.service.IBatchValidator;
import org.eclipse.emf.validation.service.ModelValidationService;
import org.eclipse.vorto.core.api.model.model.ModelId;
import org.eclipse.vorto.editor.datatype.DatatypeStandaloneSetup;
import org.eclipse.vorto.editor.functionblock.FunctionblockStandaloneSetup;
import org.eclipse.vorto.editor.infomodel.InformationModelStandaloneSetup;
import org.eclipse.vorto.editor.mapping.MappingStandaloneSetup;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessOptions;

public class VortoModelAccess extends MessageProviderModelAccess {
	
	/**
	 * Created in init and never cleared, so resources loaded by earlier loadElements calls remain
	 * in it and are walked again by later getAndCheckResult calls.
	 */
	private XtextResourceSet resourceSet;
	/**
	 * Only open and close change this flag, and nothing else in this class reads it.
	 */
	private boolean open = false;
	/**
	 * Options from init and from every loadElements call are merged here, with later values
	 * replacing earlier ones under the same key.
	 */
	private final ModelAccessOptions maOptions = new ModelAccessOptions();
	
	@Override
	public void init(ModelAccessOptions options) {
		if (options != null && this.maOptions != null) {
			this.maOptions.putAll(options);
		}
		// Only the mapping injector is kept; the other three calls are made for their EMF and
		// resource-factory registration, so the one resource set can parse files of all four
		// languages.
		new DatatypeStandaloneSetup().createInjectorAndDoEMFRegistration();
		new FunctionblockStandaloneSetup().createInjectorAndDoEMFRegistration();
		new InformationModelStandaloneSetup().createInjectorAndDoEMFRegistration();
		Injector injector = new MappingStandaloneSetup().createInjectorAndDoEMFRegistration();
		this.resourceSet = injector.getInstance(XtextResourceSet.class);
		// Cross-references are not resolved per resource, since a target may arrive in a later zip
		// entry or from the repository; they are all resolved at once after every load.
		this.resourceSet.addLoadOption(XtextResource.OPTION_RESOLVE_ALL, Boolean.FALSE);
	}
	
	@Override
	public Object open() {
		this.open = true;
		return this;
	}
	
	@Override
	public boolean isOpen() {
		return this.open;
	}
	
	@Override
	public void close() {
		this.open = false;
	}
	
	@Override
	public boolean isProgram() {
		return false;
	}
	
	@Override
	public void selectElements(Collection<?> elements) {
	}
	
	@Override
	public String getName() {
		return VortoModelAccess.class.getSimpleName();
	}
	
	public String getDescription() {
		return "Model access to load models from Eclipse Vorto project";
	}
	
	@Override
	protected Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException {
		if (input == null) {
			throw new NullPointerException("The input for an model access may not be null");
		}
		if (options != null && this.maOptions != null) {
			this.maOptions.putAll(options);
		}
		try {
			ZipInputStream zipInputStream = new ZipInputStream(input);
			List<VortoRepositoryContent> contents = new ArrayList<>();
			
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				// Each entry gets its own buffer over the zip stream, and reads end at that
				// entry's end; the no-op close lets Properties.load and the resource loader close
				// their input safely.
				InputStream inputNotClose = new BufferedInputStream(zipInputStream) {
					@Override
					public void close() throws IOException {
						/* the zip input stream must stay open for the following entries */
					}
				};
				// Keys come in sets sharing a suffix, e.g. name1=Lamp, namespace1=com.example,
				// version1=1.0.0 yield one model id; a name key lacking either partner is skipped.
				if (zipEntry.getName().endsWith(".properties")) {
					Properties properties = new Properties(); 
					properties.load(inputNotClose);
					
					for (String key : properties.stringPropertyNames()) {
						if (key.startsWith("name")) {
							// Keys starting with namespace also pass the check above, but their
							// tail, e.g. "space1" from namespace1, has no matching namespace or
							// version key, so they are skipped.
							String tail = key.replace("name", "");
							if (properties.containsKey("namespace" + tail) 
									&& properties.containsKey("version" + tail)) {
								String name = properties.getProperty(key);
								String namespace = properties.getProperty("namespace" + tail);
								String version = properties.getProperty("version" + tail);
								
								ModelId modelId = new ModelId(null, name, namespace, version);
								// contents is shared by all properties entries, so a model named
								// twice, or referenced by several models, is downloaded only once.
								VortoRepositoryContent.addContentWithDependencies(modelId, contents);
							}
						}
					}
				}
				else if (!zipEntry.isDirectory()) {
					// The entry name becomes the resource URI, and its file extension selects the
					// language parser; relative names are placed under a fixed in-memory prefix.
					String uri = zipEntry.getName();
					if (!uri.startsWith("/")) {
						uri = "/vorto-in-memory-model/" + uri;
					}
					load(uri, inputNotClose);
				}
			}
			// Repository models load only after all zip entries, at paths such as
			// /vorto-repo/com.example/Lamp/1.0.0/ followed by the id's file name.
			if (!contents.isEmpty()) { 
				for (VortoRepositoryContent content : contents) {
					String uri = "/vorto-repo/" + 
							content.getResource().getId().getNamespace() + "/" + 
							content.getResource().getId().getName() + "/" + 
							content.getResource().getId().getVersion() + "/" + 
							content.getResource().getId().getFileName();
					load(uri, content.getStreamedContent());
				}
			}
		}
		catch (IOException e) {
			// Only zip and properties read failures are wrapped here; repository and load failures
			// are already ModelAccessException and pass through unchanged.
			throw new ModelAccessException(e);
		}
		// Links references between zip models and repository models before any validation runs.
		EcoreUtil.resolveAll(this.resourceSet);
		return this.getAndCheckResult();
	}
	
	/**
	 * The resource factory is chosen by the URI's extension, and a null result means none is
	 * registered for it; any failure aborts the remaining entries.
	 */
	private void load(String uri, InputStream inputStream) throws ModelAccessException {
		System.out.println("loading " + uri + "...");
		URI resourceURI = URI.createURI(uri);
	    Resource resourceFromMemory = this.resourceSet.createResource(resourceURI);
	    if (resourceFromMemory != null) {
	    	try {
				resourceFromMemory.load(inputStream, resourceSet.getLoadOptions());
			} catch (IOException ex) {
				ex.printStackTrace();
				throw new ModelAccessException("Exception occured while loading the ecore resource '" + uri + "' from zip entry", ex);
			}
	    }
	    else {
	    	throw new ModelAccessException("Can not create an ecore resource for entry '" + uri + "'");
	    }
	}
	
	/**
	 * A resource with load errors contributes only messages. An error-free resource contributes
	 * all its objects in tree order, roots included, even when its validation reports errors.
	 */
	private Collection<EObject> getAndCheckResult() {
		Collection<EObject> result = new ArrayList<>();
		
		for (Resource aResource : this.resourceSet.getResources()) {
			EList<Resource.Diagnostic> errors = aResource.getErrors();
			if (errors != null && errors.size() > 0) {
				for (Resource.Diagnostic d : errors) {
					this.addError("Error in " + aResource.getURI() + " in " + d.getLocation() + " at line " + d.getLine() + ": " + d.getMessage());
				}
			}
			else {
				if (aResource.getContents().size() > 0) {
					Iterator<EObject> contentIterator = aResource.getContents().iterator();
					while (contentIterator.hasNext()) {
						IStatus status = validateResourceRootObject(contentIterator.next());  // need to check only the root object
						// Reporting starts only when the top status is ERROR, but it then includes
						// children of any severity.
						if (status != null && status.getSeverity() == IStatus.ERROR) {
							addValidationErrorMessages(aResource, status);
						}
					}
					for (TreeIterator<EObject> allContents = aResource.getAllContents(); allContents.hasNext();) {
						result.add(allContents.next());
					}
				}
			}
		}
		
		return result;
	}
	
	private IStatus validateResourceRootObject(EObject root) {
		ModelValidationService service = ModelValidationService.getInstance();
		// A fresh validator is made for each root, and live constraints are included so they also
		// run in this batch pass.
		IBatchValidator validator = (IBatchValidator) service.newValidator(EvaluationMode.BATCH);
		validator.setIncludeLiveConstraints(true);
		
		// run batch
		return validator.validate(root);
	}
	
	/**
	 * Walks the status tree depth-first. Warnings are recorded as errors, and any severity other
	 * than INFO or WARNING falls to the default error message.
	 */
	private void addValidationErrorMessages(Resource resource, IStatus status) {
		switch (status.getSeverity()) {
		case IStatus.INFO:
			this.addInfo("Validation info in " + resource.getURI() + ": " + status.getMessage());
			break;
		case IStatus.WARNING:
			this.addError("Validation warning in " + resource.getURI() + ": " + status.getMessage());
			break;
		default:
			this.addError("Validation error in " + resource.getURI() + ": " + status.getMessage());
			break;
		}
		
		for (IStatus statusChild : status.getChildren()) {
			addValidationErrorMessages(resource, statusChild);
		}
	}
	
}
