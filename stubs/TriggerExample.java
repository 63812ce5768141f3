import com.dassault_systemes.derivedoutput.derivedoutputrules.utils.DerivedOutputRule;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

/*
 * The start: an example that plays the PLM server's part. It fills the stand-in database with two
 * representations and the derived-output rules, reads the transaction-history text from the file
 * named by its argument, and fires the trigger as the server does when a transaction ends.
 */
public class TriggerExample
{
	public static void main(String[] args) throws Exception
	{
		Context context = new Context();
		// the server's date format, when set in its environment
		if (System.getenv("MX_NORMAL_DATETIME_FORMAT") != null)
			context.database.environment.put("MX_NORMAL_DATETIME_FORMAT", System.getenv("MX_NORMAL_DATETIME_FORMAT"));
		addRepresentation(context, "1001.2001.3001.4001", "", "master|CATPart||Bracket.CATPart");
		addRepresentation(context, "1001.2001.3001.4002", "SOLIDWORKS", "master|SLDPRT||Housing.sldprt");
		context.database.rulesPage.add(new DerivedOutputRule("checkin-to-step", "checkin", "", "3DEXPERIENCE", "CATPart", ""));
		context.database.rulesPage.add(new DerivedOutputRule("release-to-pdf", "promote", "RELEASED", "SOLIDWORKS", "SLDPRT,SLDASM", ""));
		context.database.rulesPage.add(new DerivedOutputRule("on-demand-to-stl", "ondemand", "", "SOLIDWORKS", "SLDPRT", ""));

		String[] triggerArgs = { new String(Files.readAllBytes(Paths.get(args[0]))) };
		new DerivedFormatTransactionProgram_mxJPO(context, triggerArgs).DOJobCreationAction(context, triggerArgs);
	}

	// also used by the tests to fill their database
	static void addRepresentation(Context context, String id, String cadOrigin, String streamDescriptors)
	{
		Map<String, Object> representation = new HashMap<>();
		representation.put("physicalid", id);
		representation.put("type", "VPMRepReference");
		representation.put("attribute[StreamDescriptors]", streamDescriptors);
		representation.put("attribute[XCADRepExtension.V_CADFileOrigin]", cadOrigin);
		representation.put("type.kindof[VPMRepReference]", "TRUE");
		representation.put("type.kindof[CADModelRepReference]", "FALSE");
		context.database.objects.put(id, representation);
	}
}
