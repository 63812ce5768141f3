package com.dassault_systemes.dojobservices;

/*
 * Stand-in for the service library's key attributes of one derived-output job: the selected
 * object, the rule id and the parameters given, and, once stored, the skip-sync-status flag.
 */
public class PLMDOJobKeyAttributes
{
	private final ENODOJobSelectedBO selectedBO;
	private final String ruleId;
	private final String parameters;
	boolean skipSyncStatusCheck = false;

	PLMDOJobKeyAttributes(ENODOJobSelectedBO selectedBO, String ruleId, String parameters)
	{
		this.selectedBO = selectedBO;
		this.ruleId = ruleId;
		this.parameters = parameters;
	}

	public ENODOJobSelectedBO getSelectedBO()
	{
		return selectedBO;
	}

	public String getRuleId()
	{
		return ruleId;
	}

	public boolean isSkipSyncStatusCheck()
	{
		return skipSyncStatusCheck;
	}
}
