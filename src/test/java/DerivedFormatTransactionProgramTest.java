import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dassault_systemes.derivedoutput.derivedoutputrules.utils.DerivedOutputRule;
import com.dassault_systemes.dojobservices.PLMDOJobKeyAttributes;

import matrix.db.Context;

import org.junit.Test;

public class DerivedFormatTransactionProgramTest
{
	private static final String CHECKIN = "id=%s type=businessobject triggerName=T history=checkin - user: designer"
			+ "  time: 12/12/2026 10:15:30 AM  state: IN_WORK  format: generic  file: part.CATPart\n";

	@Test
	public void checkedInRepresentationGetsItsCheckinRuleJobOnTheTriggerThread() throws Exception
	{
		Context context = new Context();
		TriggerExample.addRepresentation(context, "1.1", "", "master|CATPart||part.CATPart");
		context.database.rulesPage.add(new DerivedOutputRule("checkin-step", "checkin", "", "3DEXPERIENCE", "CATPart", ""));
		String[] args = { String.format(CHECKIN, "1.1") };

		new DerivedFormatTransactionProgram_mxJPO(context, args).DOJobCreationAction(context, args);

		Context frame = context.frameContexts.get(0);
		for (int i = 0; i < 500 && !frame.isShutdown(); i++)
			Thread.sleep(10);
		assertTrue(frame.isShutdown());
		assertEquals(1, context.database.jobs.size());
		PLMDOJobKeyAttributes job = context.database.jobs.values().iterator().next();
		assertEquals("checkin-step", job.getRuleId());
		assertEquals("1.1", job.getSelectedBO().getIdentifier());
		assertTrue(job.isSkipSyncStatusCheck());
	}
}
