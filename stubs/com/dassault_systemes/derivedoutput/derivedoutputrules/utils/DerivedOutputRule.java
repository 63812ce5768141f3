package com.dassault_systemes.derivedoutput.derivedoutputrules.utils;

/*
 * Stand-in for the service library's derived-output rule: the event that fires it (rule type:
 * checkin, promote, ondemand or onXCADSave), the state of a promote, the CAD origin it takes
 * (category), its input formats (source, comma-separated) and an optional part extension.
 */
public class DerivedOutputRule
{
	private final String ruleId;
	private final String ruleType;
	private final String state;
	private final String category;
	private final String source;
	private final String partExtension;

	public DerivedOutputRule(String ruleId, String ruleType, String state, String category, String source, String partExtension)
	{
		this.ruleId = ruleId;
		this.ruleType = ruleType;
		this.state = state;
		this.category = category;
		this.source = source;
		this.partExtension = partExtension;
	}

	public String getRuleId()
	{
		return ruleId;
	}

	public String getRuleType()
	{
		return ruleType;
	}

	public String getState()
	{
		return state;
	}

	public String getCategory()
	{
		return category;
	}

	public String getSource()
	{
		return source;
	}

	public String getPartExtension()
	{
		return partExtension;
	}
}
