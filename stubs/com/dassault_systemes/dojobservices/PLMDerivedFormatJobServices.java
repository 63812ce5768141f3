package com.dassault_systemes.dojobservices;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Stand-in for the service library's derived-output job services: jobs are stored in the
 * context's in-memory database.
 */
public class PLMDerivedFormatJobServices
{
	private static final Logger _log = LoggerFactory.getLogger(PLMDerivedFormatJobServices.class);

	private boolean skipSyncStatusCheck = false;

	public PLMDerivedFormatJobServices(Context context)
	{
	}

	public PLMDOJobKeyAttributes createPLMDOJobKeyAttributes(ENODOJobSelectedBO selectedBO, String ruleId, String parameters)
	{
		return new PLMDOJobKeyAttributes(selectedBO, ruleId, parameters);
	}

	public void setSkipSyncStatusCheck(boolean skipSyncStatusCheck)
	{
		this.skipSyncStatusCheck = skipSyncStatusCheck;
	}

	// stores each job under a new job id; returns the new job ids with their key attributes
	public Map<String, Object> createDerivedFormatJobs(Context context, List<PLMDOJobKeyAttributes> jobs)
	{
		Map<String, Object> created = new LinkedHashMap<>();
		Map<String, PLMDOJobKeyAttributes> storedJobs = context.database.jobs;
		for (PLMDOJobKeyAttributes job : jobs)
		{
			String jobId = "DOJob-" + (storedJobs.size() + 1);
			job.skipSyncStatusCheck = skipSyncStatusCheck;
			storedJobs.put(jobId, job);
			created.put(jobId, job);
			_log.info("Stored job {}: rule {} on {} {}, skip sync status check={}", jobId, job.getRuleId(),
					job.getSelectedBO().getType(), job.getSelectedBO().getIdentifier(), skipSyncStatusCheck);
		}
		return created;
	}
}
