/*
 * Immutable descriptor fields; only package code constructs it or checks isMaster.
 */
package com.dassault_systemes.donavservices;

/*
 * Stand-in for the service library's stream descriptor: one file stream of a representation.
 */
public class StreamDescriptor
{
	private final boolean master;
	private final String persistencyType;
	private final String typeLate;
	private final String fileName;

	StreamDescriptor(boolean master, String persistencyType, String typeLate, String fileName)
	{
		this.master = master;
		this.persistencyType = persistencyType;
		this.typeLate = typeLate;
		this.fileName = fileName;
	}

	boolean isMaster()
	{
		return master;
	}

	public String getPersistencyType()
	{
		return persistencyType;
	}

	public String getTypeLate()
	{
		return typeLate;
	}

	public String getFileName()
	{
		return fileName;
	}
}
