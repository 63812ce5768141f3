package matrix.db;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

/*
 * Stand-in for the database kernel's business object: the select query that the program calls,
 * answered from the context's in-memory database.
 */
public class BusinessObject
{
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, StringList objectIds, StringList selects, boolean flag)
	throws MatrixException
	{
		BusinessObjectWithSelectList rows = new BusinessObjectWithSelectList();
		for (String objectId : objectIds)
		{
			Map<String, Object> stored = context.database.objects.get(objectId);
			if (stored == null)
				throw new MatrixException("No business object with id " + objectId);

			Map<String, Object> row = new HashMap<>();
			for (String select : selects)
			{
				if (stored.containsKey(select))
					row.put(select, stored.get(select));
			}
			rows.add(new BusinessObjectWithSelect(row));
		}
		return rows;
	}
}
