package matrix.db;

import java.util.Map;

import matrix.util.StringList;

/*
 * Stand-in for the database kernel's select query row: the selectables asked of one object.
 */
public class BusinessObjectWithSelect
{
	private final Map<String, Object> selectData;

	BusinessObjectWithSelect(Map<String, Object> selectData)
	{
		this.selectData = selectData;
	}

	public String getSelectData(String select)
	{
		Object value = selectData.get(select);
		return value == null ? "" : value.toString();
	}

	public StringList getSelectDataList(String select)
	{
		Object value = selectData.get(select);
		if (value == null)
			return new StringList();
		if (value instanceof StringList)
			return (StringList)value;
		return StringList.asList(value.toString());
	}
}
