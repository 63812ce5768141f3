package com.dassault_systemes.donavservices;

import com.dassault_systemes.dojobservices.PLMDOJobKeyAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/*
 * Stand-in for the service library's CAD family services, answered from the family links and the
 * jobs that the context's in-memory database holds.
 */
public class ENODOJobCompletionServices
{
	private final Context context;

	public ENODOJobCompletionServices(Context context)
	{
		this.context = context;
	}

	public boolean IsPartOfFamily(String objectId)
	{
		return context.database.familyModels.containsKey(objectId);
	}

	// a job is already stored on the object's family model or on any member of its family
	public boolean IsFamilyAlreadyProcessed(String objectId)
	{
		String modelId = context.database.familyModels.get(objectId);
		for (PLMDOJobKeyAttributes job : context.database.jobs.values())
		{
			if (modelId != null && modelId.equals(context.database.familyModels.get(job.getSelectedBO().getIdentifier())))
				return true;
		}
		return false;
	}

	// {model id: model type} of the family model that the object belongs to
	public Map<String, String> GetModelIdentifier(String objectId)
	{
		String modelId = context.database.familyModels.get(objectId);
		Map<String, String> model = new HashMap<>();
		model.put(modelId, (String)context.database.objects.get(modelId).get("type"));
		return model;
	}

	// {model id: ids of the family's members, the model among them}
	public Map<String, List<String>> GetFamilyIds(String modelId)
	{
		List<String> memberIds = new ArrayList<>();
		for (Map.Entry<String, String> link : context.database.familyModels.entrySet())
		{
			if (link.getValue().equals(modelId))
				memberIds.add(link.getKey());
		}
		Map<String, List<String>> familyIds = new HashMap<>();
		familyIds.put(modelId, memberIds);
		return familyIds;
	}
}
