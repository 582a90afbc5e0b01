package com.vd.jenerateit.modelaccess.vorto.repo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.vorto.core.api.model.model.ModelId;
import org.eclipse.vorto.core.api.model.model.ModelType;
import org.eclipse.vorto.core.api.repository.ModelResource;

/**
 * Client for the Vorto repository REST API. Models are addressed as /namespace/name/version below
 * "/model" for metadata and "/model/file" for content.
 */
public class VortoRepository {
	
	private static final String STANDARD_REPO = System.getProperty("vorto.repository", "https://vorto.eclipse.org/" + "/rest");
	private static final String MODEL = "/model";
	private static final String FILE  = "/model/file";
	
	private HttpClient client;
	
	public VortoRepository() {
		this.client = new HttpClient();
	}
	
	/**
	 * Retrieve the model resource with a given id
	 * @param modelId the id of the model
	 * @return the model resource
	 */
	public ModelResource getModelResource(ModelId modelId) throws IOException{
			// The call blocks until the response arrives. An error status or an empty body is
			// treated as failure here.
			GetMethod get = new GetMethod(STANDARD_REPO + MODEL + getPath(modelId));
			execute(get, modelId);
			Gson gson = new GsonBuilder().create();
			
			String json = get.getResponseBodyAsString();
			if (json == null || json.length() == 0) {
				throw new IOException("did not get any content for " + modelId.getName());
			}
			
			RestModelResource modelResource = gson.fromJson(json, RestModelResource.class);
			
			// The model type is a separate top-level JSON field. It is copied onto the id so that
			// callers see it there.
			modelResource.getId().setModelType(modelResource.modelType);
			return modelResource;
	}
	
	
	/**
	 * Retrieve the file for a given entity
	 * @param modelId the id of the entity
	 * @return a byte array with the content
	 */
	public byte[] downloadModelContent(ModelId modelId) throws IOException{
			GetMethod get = new GetMethod(STANDARD_REPO + FILE + getPath(modelId));
			execute(get, modelId);
			return get.getResponseBody();
	}
	
	
	/**
	 * Retrieve the file for a given entity
	 * @param modelId the id of the entity
	 * @return an inputstream with access to the content
	 */
	public InputStream streamModelContent(ModelId modelId) throws IOException{
		GetMethod get = new GetMethod(STANDARD_REPO + FILE + getPath(modelId));
		execute(get, modelId);
		return get.getResponseBodyAsStream();
	}
	
	/**
	 * Runs the request. Any answer but 200 OK is a failure.
	 */
	private void execute(GetMethod get, ModelId modelId) throws IOException{
		if (client.executeMethod(get) != HttpStatus.SC_OK) {
			throw new IOException("the repository answered " + get.getStatusLine() + " for " + modelId.getName());
		}
	}
	
	/**
	 * Example: namespace "com.ex", name "Lamp", version "1.0.0" gives "/com.ex/Lamp/1.0.0".
	 */
	private String getPath(ModelId modelId){
		return "/" + modelId.getNamespace() + "/" + modelId.getName() + "/" + modelId.getVersion();
	}
	
	// we use this class to have an additional field
	private class RestModelResource extends ModelResource{
		
		public ModelType modelType;
		
		public RestModelResource(ModelId id, String description, String displayName, List<ModelId> references) {
			super(id, description, displayName, references);
		}
		
	}
}
