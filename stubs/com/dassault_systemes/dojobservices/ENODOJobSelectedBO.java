package com.dassault_systemes.dojobservices;

import java.util.List;
import java.util.Map;

/*
 * Stand-in for the service library's object that a derived-output job converts, with the ids of
 * its CAD family (null outside a family).
 */
public class ENODOJobSelectedBO
{
	private final String type;
	private final String identifier;
	private final Map<String, List<String>> familyIds;

	public ENODOJobSelectedBO(String type, String identifier, Map<String, List<String>> familyIds)
	{
		this.type = type;
		this.identifier = identifier;
		this.familyIds = familyIds;
	}

	public String getType()
	{
		return type;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public Map<String, List<String>> getFamilyIds()
	{
		return familyIds;
	}
}
