package matrix.db;

import com.dassault_systemes.derivedoutput.derivedoutputrules.utils.DerivedOutputRule;
import com.dassault_systemes.dojobservices.PLMDOJobKeyAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the server's session. The server and its database kernel are not here: a Context
 * made with new Context() holds a small in-memory database, which the frame contexts opened from
 * it share. The example and the tests fill the database through its public members.
 */
public class Context
{
	public static class Database
	{
		// object id -> selectable -> value: a String, or a StringList for a multi-valued selectable
		public final Map<String, Map<String, Object>> objects = new HashMap<>();
		public final Map<String, String> environment = new HashMap<>();
		// the derived-output rules page, null when the database has none
		public List<DerivedOutputRule> rulesPage = new ArrayList<>();
		// family links: object id -> id of its family's model, the model linked to itself
		public final Map<String, String> familyModels = new HashMap<>();
		// the stored derived-output jobs, by job id
		public final Map<String, PLMDOJobKeyAttributes> jobs = new LinkedHashMap<>();
	}

	public final Database database;
	// the frame contexts opened from this one
	public final List<Context> frameContexts = new ArrayList<>();
	private volatile boolean shutdown = false;

	public Context()
	{
		this(new Database());
	}

	private Context(Database database)
	{
		this.database = database;
	}

	public Context getFrameContext(String name)
	{
		Context frame = new Context(database);
		frameContexts.add(frame);
		return frame;
	}

	public void shutdown()
	{
		shutdown = true;
	}

	public boolean isShutdown()
	{
		return shutdown;
	}
}
