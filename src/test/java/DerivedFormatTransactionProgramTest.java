/*
 * Drives derived-output job creation against the in-memory Context: each test fills
 * representations and rules, feeds a transaction-history payload built from HISTORY, and checks
 * which jobs end up in context.database.jobs, keyed as identifier:ruleId. Most tests call
 * CreateTransactionJob through createJobs. One test goes through the trigger action and another
 * through run(), and those two also check that a context is shut down. Each test captures the
 * program's log from System.err, so it can search or count the log's messages, and prints it again
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dassault_systemes.derivedoutput.derivedoutputrules.utils.DerivedOutputRule;
import com.dassault_systemes.dojobservices.ENODOJobSelectedBO;
import com.dassault_systemes.dojobservices.PLMDOJobKeyAttributes;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DerivedFormatTransactionProgramTest
{
	/**
	 * One history block: a header line with the object id and block type, then the event line,
	 * with two spaces before time and before state. A payload may chain several blocks.
	 */
	private static final String HISTORY = "id=%s type=businessobject triggerName=T history=%s - user: designer"
			+ "  time: %s  state: %s\n";

	// the program's log, which slf4j-simple writes to System.err
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream stderr;

	@Before
	public void captureLog()
	{
		stderr = System.err;
		// Autoflush pushes each log write into the buffer at once, so assertions read complete
		// messages.
		System.setErr(new PrintStream(log, true));
	}

	@After
	public void restoreLog()
	{
		System.setErr(stderr);
		// Prints the captured log to the real stderr so the output of a failing test stays
		// visible.
		stderr.print(log);
	}

	private static String history(String id, String event, String state)
	{
		// A fixed 12-hour timestamp for the default date format; the 24-hour test writes its own
		// lines.
		return String.format(HISTORY, id, event, "12/12/2026 10:15:30 AM", state);
	}

	private static Map<String, Object> createJobs(Context context, String payload) throws Exception
	{
		String[] args = { payload };
		// Calls CreateTransactionJob directly with the same args given to the constructor,
		// bypassing run() and the trigger action. It returns new job ids mapped to their key
		// attributes.
		return new DOJobCreationRunnable(context, args).CreateTransactionJob(context, args);
	}

	// identifier:ruleId of each stored job
	private static Set<String> storedJobs(Context context)
	{
		Set<String> jobs = new HashSet<>();
		for (PLMDOJobKeyAttributes job : context.database.jobs.values())
			jobs.add(job.getSelectedBO().getIdentifier() + ":" + job.getRuleId());
		return jobs;
	}

	@Test
	public void checkedInRepresentationGetsItsCheckinRuleJobOnTheTriggerThread() throws Exception
	{
		Context context = new Context();
		TriggerExample.addRepresentation(context, "1.1", "", "master|CATPart||part.CATPart");
		// The empty CAD origin of 1.1 is expected to match category 3DEXPERIENCE.
		context.database.rulesPage.add(new DerivedOutputRule("checkin-step", "checkin", "", "3DEXPERIENCE", "CATPart", ""));
		String[] args = { history("1.1", "checkin", "IN_WORK") };

		new DerivedFormatTransactionProgram_mxJPO(context, args).DOJobCreationAction(context, args);

		// The first frame context opened by the action; polling up to 500 times at 10 ms, about 5
		// seconds, waits for its shutdown before the jobs are inspected.
		Context frame = context.frameContexts.get(0);
		for (int i = 0; i < 500 && !frame.isShutdown(); i++)
			Thread.sleep(10);
		assertTrue(frame.isShutdown());
		assertEquals(1, context.database.jobs.size());
		PLMDOJobKeyAttributes job = context.database.jobs.values().iterator().next();
		assertEquals("checkin-step", job.getRuleId());
		assertEquals("1.1", job.getSelectedBO().getIdentifier());
		// Jobs stored through the trigger action carry the skip-sync-status flag.
		assertTrue(job.isSkipSyncStatusCheck());
	}

	@Test
	public void representationPromotedTwiceToReleasedGetsTheReleasedRuleJobOnce() throws Exception
	{
		Context context = new Context();
		TriggerExample.addRepresentation(context, "1.2", "SOLIDWORKS", "master|SLDPRT||part.sldprt");
		context.database.rulesPage.add(new DerivedOutputRule("release-pdf", "promote", "RELEASED", "SOLIDWORKS", "SLDPRT", ""));
		context.database.rulesPage.add(new DerivedOutputRule("approve-pdf", "promote", "APPROVED", "SOLIDWORKS", "SLDPRT", ""));

		// The second line has no id header and repeats the promote. Mixed-case Released must still
		// match RELEASED, APPROVED must not match, and only one job may result.
		createJobs(context, history("1.2", "promote", "Released")
				+ "promote - user: designer  time: 12/12/2026 10:16:00 AM  state: Released\n");

		assertEquals(Set.of("1.2:release-pdf"), storedJobs(context));
		assertEquals(1, context.database.jobs.size());
	}

	@Test
	public void twoObjectsInAPayloadOfTheTwentyFourHourFormatGetTheirJobsAndTheCallerTheirIds() throws Exception
	{
		Context context = new Context();
		// Switches parsing to the 24-hour format, e.g. 2026/12/12 22:15:30 instead of 12/12/2026
		// 10:15:30 AM.
		context.database.environment.put("MX_NORMAL_DATETIME_FORMAT", "yr4/moy/dom h24:min:sec");
		TriggerExample.addRepresentation(context, "1.1", "", "master|CATPart||part.CATPart");
		TriggerExample.addRepresentation(context, "1.2", "SOLIDWORKS", "master|SLDPRT||part.sldprt");
		context.database.rulesPage.add(new DerivedOutputRule("checkin-step", "checkin", "", "3DEXPERIENCE", "CATPart", ""));
		context.database.rulesPage.add(new DerivedOutputRule("release-pdf", "promote", "RELEASED", "SOLIDWORKS", "SLDPRT", ""));

		Map<String, Object> jobInfos = createJobs(context, String.format(HISTORY, "1.1", "checkin", "2026/12/12 22:15:30", "IN_WORK")
				+ String.format(HISTORY, "1.2", "promote", "2026/12/12 22:16:00", "Released"));

		assertEquals(Set.of("1.1:checkin-step", "1.2:release-pdf"), storedJobs(context));
		// The returned keys are the stored job ids, e.g. DOJob-1 and DOJob-2 from the job
		// services.
		assertEquals(context.database.jobs.keySet(), jobInfos.keySet());
	}

	@Test
	public void rulesMatchEachOfTheirSourcesAndTheirPartExtensionOnlyWhereTheInstanceCarriesIt() throws Exception
	{
		Context context = new Context();
		TriggerExample.addRepresentation(context, "1.1", "SOLIDWORKS", "master|SLDASM||assembly.sldasm");
		TriggerExample.addRepresentation(context, "1.2", "SOLIDWORKS", "master|SLDASM||assembly.sldasm");
		// Only the instance of 1.2 carries the SWExtension interface.
		context.database.objects.get("1.2").put("relationship[VPMRepInstance].from.interface", StringList.asList("SWExtension"));
		context.database.rulesPage.add(new DerivedOutputRule("two-sources", "checkin", "", "SOLIDWORKS", "SLDPRT,SLDASM", ""));
		context.database.rulesPage.add(new DerivedOutputRule("with-extension", "checkin", "", "SOLIDWORKS", "SLDASM", "SWExtension"));
		context.database.rulesPage.add(new DerivedOutputRule("on-demand", "ondemand", "", "SOLIDWORKS", "SLDASM", ""));

		createJobs(context, history("1.1", "checkin", "IN_WORK") + history("1.2", "checkin", "IN_WORK"));

		// two-sources matches SLDASM from its comma list on both objects, with-extension matches
		// only on 1.2, and the ondemand rule never fires on a checkin.
		assertEquals(Set.of("1.1:two-sources", "1.2:two-sources", "1.2:with-extension"), storedJobs(context));
	}

	@Test
	public void familyMemberGetsOneJobOnItsModelAndTheNextMemberIsSkipped() throws Exception
	{
		Context context = new Context();
		TriggerExample.addRepresentation(context, "2.0", "SOLIDWORKS", "master|SLDPRT||family.sldprt");
		// 2.0 is the family model; every id, the model included, links to 2.0.
		context.database.objects.get("2.0").put("type", "SWModel");
		TriggerExample.addRepresentation(context, "2.1", "SOLIDWORKS", "master|SLDPRT||member1.sldprt");
		TriggerExample.addRepresentation(context, "2.2", "SOLIDWORKS", "master|SLDPRT||member2.sldprt");
		for (String id : new String[] { "2.0", "2.1", "2.2" })
			context.database.familyModels.put(id, "2.0");
		context.database.rulesPage.add(new DerivedOutputRule("checkin-step", "checkin", "", "SOLIDWORKS", "SLDPRT", ""));

		// The first run puts the job on model 2.0 rather than on member 2.1; the second run finds
		// a job already on the family and adds none.
		createJobs(context, history("2.1", "checkin", "IN_WORK"));
		createJobs(context, history("2.2", "checkin", "IN_WORK"));

		assertEquals(1, context.database.jobs.size());
		assertEquals(Set.of("2.0:checkin-step"), storedJobs(context));
		ENODOJobSelectedBO model = context.database.jobs.values().iterator().next().getSelectedBO();
		assertEquals("SWModel", model.getType());
		assertEquals(Set.of("2.0", "2.1", "2.2"), new HashSet<>(model.getFamilyIds().get("2.0")));
	}

	@Test
	public void withNoRulesPageNoRulesOrOnlyLeftOutRulesTheRunStoresNothingAndSaysSo() throws Exception
	{
		Context context = new Context();
		TriggerExample.addRepresentation(context, "1.1", "", "master|CATPart||part.CATPart");
		String payload = history("1.1", "checkin", "IN_WORK");

		// Three runs: with no rules page (the rules reader throws), with an empty page, and with
		// only ondemand and onXCADSave rules. Each run must log Not Active once.
		context.database.rulesPage = null;
		createJobs(context, payload);
		context.database.rulesPage = new ArrayList<>();
		createJobs(context, payload);
		context.database.rulesPage.add(new DerivedOutputRule("on-demand", "ondemand", "", "3DEXPERIENCE", "CATPart", ""));
		context.database.rulesPage.add(new DerivedOutputRule("xcad-save", "onXCADSave", "", "3DEXPERIENCE", "CATPart", ""));
		createJobs(context, payload);

		assertTrue(context.database.jobs.isEmpty());
		// Limit -1 keeps trailing empty pieces, so the piece count minus one counts every
		// occurrence, even one at the very end of the log.
		assertEquals(3, log.toString().split("Not Active", -1).length - 1);
	}

	@Test
	public void nonRepresentationsRepresentationsWithoutDescriptorsAndOtherBlocksGetNoJob() throws Exception
	{
		Context context = new Context();
		TriggerExample.addRepresentation(context, "1.1", "", "master|CATPart||part.CATPart");
		// 1.1 becomes a non-representation, 1.2 has no descriptors, the block of 1.3 is a
		// relationship, and the second payload has no header line at all.
		context.database.objects.get("1.1").put("type", "Document");
		context.database.objects.get("1.1").put("type.kindof[VPMRepReference]", "FALSE");
		TriggerExample.addRepresentation(context, "1.2", "", "");
		TriggerExample.addRepresentation(context, "1.3", "", "master|CATPart||part.CATPart");
		context.database.rulesPage.add(new DerivedOutputRule("checkin-step", "checkin", "", "3DEXPERIENCE", "CATPart", ""));

		createJobs(context, history("1.1", "checkin", "IN_WORK") + history("1.2", "checkin", "IN_WORK")
				+ history("1.3", "checkin", "IN_WORK").replace("businessobject", "relationship"));
		createJobs(context, "checkin - user: designer  time: 12/12/2026 10:15:30 AM  state: IN_WORK\n");

		assertTrue(context.database.jobs.isEmpty());
	}

	@Test
	public void representationWithoutMasterDescriptorFailsTheWholeRun() throws Exception
	{
		Context context = new Context();
		TriggerExample.addRepresentation(context, "1.1", "", "master|CATPart||part.CATPart");
		TriggerExample.addRepresentation(context, "1.2", "", "preview|CATPart||part.jpg");
		context.database.rulesPage.add(new DerivedOutputRule("checkin-step", "checkin", "", "3DEXPERIENCE", "CATPart", ""));
		String[] args = { history("1.1", "checkin", "IN_WORK") + history("1.2", "checkin", "IN_WORK") };

		// run() works on the given context itself and must shut it down even after the failure.
		new DOJobCreationRunnable(context, args).run();

		// 1.1 is valid yet also gets no job, because one bad representation aborts the whole
		// batch.
		assertTrue(context.database.jobs.isEmpty());
		assertTrue(log.toString().contains("Wrong StreamDescriptor, no master SD"));
		assertTrue(context.isShutdown());
	}
}
