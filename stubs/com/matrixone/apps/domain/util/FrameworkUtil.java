package com.matrixone.apps.domain.util;

import java.util.List;

/*
 * Stand-in for the service library's utility class: only the join that the program calls.
 */
public class FrameworkUtil
{
	public static String join(List<String> list, String separator)
	{
		return String.join(separator, list);
	}
}
