package com.dassault_systemes.donavservices;

import java.util.ArrayList;

/*
 * Stand-in for the service library's parser of the StreamDescriptors attribute. Its text here is a
 * plain format of this stand-in: one descriptor a line, four fields separated by "|",
 *     <role>|<persistency type>|<late type>|<file name>
 * where the role "master" marks the master descriptor; fields may be empty, for example
 *     master|SLDPRT||bracket.sldprt
 *     preview||PNG|bracket.png
 */
public class StreamDescriptorList extends ArrayList<StreamDescriptor>
{
	public StreamDescriptorList(String streamDescriptors)
	{
		for (String line : streamDescriptors.split("\n"))
		{
			String[] fields = (line.trim() + "|||").split("\\|", -1);
			if (!line.trim().isEmpty())
				add(new StreamDescriptor("master".equals(fields[0]), fields[1], fields[2], fields[3]));
		}
	}

	public StreamDescriptor getMasterSD()
	{
		for (StreamDescriptor descriptor : this)
		{
			if (descriptor.isMaster())
				return descriptor;
		}
		return null;
	}
}
