/*
 * Fetches Vorto models from the remote repository together with every model they reference,
 * recursively, and keeps each model's metadata alongside its downloaded file bytes. Both static
 * entry points share one repository client created on first use. They fill a list in depth-first
 * order and use namespace, name and version to skip models already present. Each read of a model's
 * bytes returns a fresh stream.
 */
package com.vd.jenerateit.modelaccess.vorto.repo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.vorto.core.api.model.model.ModelId;
import org.eclipse.vorto.core.api.model.model.ModelType;
import org.eclipse.vorto.core.api.repository.ModelResource;
import org.jenerateit.modelaccess.ModelAccessException;

public class VortoRepositoryContent {
	
	private static VortoRepository repository;
	
	private ModelResource resource;
	private byte[] content;
	
	public static List<VortoRepositoryContent> getContentForInfoModel(String name, String namespace, String version) throws ModelAccessException {
		ModelId modelId = new ModelId(ModelType.InformationModel, name, namespace, version);
		return getContent(modelId);
	}
	
	public static List<VortoRepositoryContent> getContent(ModelId modelId) throws ModelAccessException {
		if (repository == null) {
			repository = new VortoRepository();
		}
		
		List<VortoRepositoryContent> models = new ArrayList<>();
		
		addContentWithDependencies(modelId, models);
		
		return models;
	}
	
	public static void addContentWithDependencies(ModelId modelId, List<VortoRepositoryContent> models) throws ModelAccessException {
		if (repository == null) {
			repository = new VortoRepository();
		}
		
		try {
			ModelResource resource = repository.getModelResource(modelId);
			
			// Metadata is fetched before this check, so a repeated id still costs one metadata
			// request but no download. Adding the model before recursing also ends reference
			// cycles here.
			if (!exists(modelId, models)) {
				System.out.println("downloading " + modelId.getName());
				byte[] content = repository.downloadModelContent(modelId);
				VortoRepositoryContent model = new VortoRepositoryContent(resource, content);
				models.add(model);
				
				// load the referenced models recursively
				for (ModelId referencedModelId : model.getResource().getReferences()) {
					addContentWithDependencies(referencedModelId, models);
				}
			}
		} catch (IOException e) {
			throw new ModelAccessException(e);
		}
	}
	
	/**
	 * Only namespace, name and version are compared; model type is ignored, so ids whose types
	 * differ or are null still match.
	 */
	private static boolean exists(ModelId modelId, List<VortoRepositoryContent> models) {
		for (VortoRepositoryContent model : models) {
			ModelId otherModelId = model.getResource().getId();
			if (modelId.getName().equals(otherModelId.getName())) {
				if (modelId.getNamespace().equals(otherModelId.getNamespace())) {
					if (modelId.getVersion().equals(otherModelId.getVersion())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public VortoRepositoryContent(ModelResource resource, byte[] content) {
		this.resource = resource;
		this.content = content;
	}
	
	public ModelResource getResource() {
		return this.resource;
	}
	
	public BufferedInputStream getStreamedContent() {
		// Wraps the same byte array anew on each call, so the content can be read any number of
		// times.
		return new BufferedInputStream(new ByteArrayInputStream(this.content));
	}
	
	@Override
	public String toString() {
		return "Model for " + this.resource.getDisplayName();
	}

}
