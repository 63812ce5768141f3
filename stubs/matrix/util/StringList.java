package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/*
 * Stand-in for the database kernel's list of strings: a plain ArrayList of String.
 */
public class StringList extends ArrayList<String>
{
	public StringList()
	{
		super();
	}

	public StringList(int initialCapacity)
	{
		super(initialCapacity);
	}

	public StringList(String[] values)
	{
		super(Arrays.asList(values));
	}

	public StringList(Collection<String> values)
	{
		super(values);
	}

	public static StringList asList(String... values)
	{
		return new StringList(values);
	}
}
