package matrix.db;

import java.util.ArrayList;

/*
 * Stand-in for the database kernel's list of select query rows.
 */
public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect>
{
	public BusinessObjectWithSelect getElement(int index)
	{
		return get(index);
	}
}
