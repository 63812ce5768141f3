package matrix.db;

/*
 * Stand-in for the database kernel's environment: the variables set on the in-memory database.
 */
public class Environment
{
	public static String getValue(Context context, String name)
	{
		return context.database.environment.get(name);
	}
}
