/*
 * Turns a transaction-history trigger argument into derived-output jobs on a worker thread. run
 * calls CreateTransactionJob, which first loads the admin rules into doAdminRules and ActiveEvents
 * through isDOConversionActive. It then parses args[0] with parseHistory and parseEvents into
 * CHECKIN and PROMOTE.STATE events for each business object. Objects with at least one active
 * event go to CreateJob, which reads their attributes in one query, matches each event against the
 * rule map by event, CAD origin and file format, and collects job key attributes. CreateDBJob
 * stores those jobs through the shared PLMDerivedFormatJobServices and passes on the skip-sync
 * flag set while parsing check-in events.
 */
import com.dassault_systemes.derivedoutput.derivedoutputrules.utils.DerivedOutputRule;
import com.dassault_systemes.derivedoutput.derivedoutputrules.utils.ENOGetDORules;
import com.dassault_systemes.dojobservices.ENODOJobSelectedBO;
import com.dassault_systemes.dojobservices.PLMDOJobKeyAttributes;
import com.dassault_systemes.dojobservices.PLMDerivedFormatJobServices;
import com.dassault_systemes.donavservices.ENODOJobCompletionServices;
import com.dassault_systemes.donavservices.StreamDescriptor;
import com.dassault_systemes.donavservices.StreamDescriptorList;
import com.matrixone.apps.domain.util.FrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DOJobCreationRunnable implements Runnable
{
	private static final Logger _log = LoggerFactory.getLogger(DOJobCreationRunnable.class);
	
	private static final boolean enablePCSReading = false;
    private static final String EVENT_CHECKIN = "CHECKIN";
    private static final String EVENT_PROMOTE = "PROMOTE";
    private static final String EVENT_STATE_SEPARATOR = ".";	
	private static final String KEY_SEPARATOR = "|";	
	private static final String strTRUE = "TRUE";
    
	/**
	 * Rule types with exactly these values are left out of the rule map built by
	 * isDOConversionActive.
	 */
	public static final String ONDEMAND_EVENT = "ondemand";
	public static final String XCADSAVE_EVENT = "onXCADSave";
	private static final String attrStreamDescriptor = "attribute[StreamDescriptors]";
	private static final String attrCADOrigin = "attribute[XCADRepExtension.V_CADFileOrigin]";
	private static final String attrVName = "attribute[PLMEntity.V_Name]";
	private static final String attrKindOfRep = "type.kindof[VPMRepReference]";
	private static final String attrKindOfCADModelRepReference = "type.kindof[CADModelRepReference]";
	
	/**
	 * Frame context used by this runnable; run shuts it down in its finally block, whether or not
	 * job creation succeeded.
	 */
	private Context iContext = null;
	private String[] Args = null;
	
	// rules keyed by EVENT[.STATE]|CATEGORY|SOURCE
	private Map<String, List<DerivedOutputRule>> doAdminRules;
	/**
	 * Event keys of the loaded rules (EVENT or EVENT.STATE, upper case), added once per rule
	 * source, so duplicates are possible; only membership is tested.
	 */
	private List<String> ActiveEvents = null;
	
	/**
	 * Created only after the rules are known to be active; CreateJob uses it for the SolidWorks
	 * family checks.
	 */
	private ENODOJobCompletionServices objJobComplServ = null;

	/**
	 * Set to true once any object in the transaction has a check-in event and never reset, so it
	 * applies to every job this instance creates.
	 */
	private boolean _SkipSyncStatusCheck = false;
	
	/**
	 * Built in the constructor and reused by CreateDBJob, which sets the skip flag on it just
	 * before creating jobs.
	 */
	PLMDerivedFormatJobServices doJobServices = null;
	
	/**
	 * Only stores the context and arguments and builds the job service; rules are loaded later,
	 * when run executes.
	 */
	public DOJobCreationRunnable(Context context, String[] args) 
	{
		_log.debug(" DOJobCreationRunnable Ctor");
		iContext = context;
		Args = args;
		
		doJobServices = new PLMDerivedFormatJobServices(context);
	
	}
	
	/**
	 * Exceptions are logged, not rethrown, because nothing waits on this task's result.
	 */
	@Override
	public void run() 
	{
		_log.debug(" DOJobCreationRunnable::run - entering");
		try {
			long startTime = System.currentTimeMillis();
			
			CreateTransactionJob(iContext, Args);

			long elapsedTime = System.currentTimeMillis() - startTime;

			_log.debug("<=========== DOJobCreationRunnable::run ==Total Thread Time={}  ms", elapsedTime);
		}
		catch (Exception ex) {
			_log.error(" ERROR => Exception in DOJobCreationRunnable::run", ex);
		}
		finally {
			iContext.shutdown();
		}
		_log.debug(" DOJobCreationRunnable::run - exiting");
	}
	
	/**
	 * Returns an empty map when no rule is active or no object qualifies, otherwise whatever the
	 * job service returned. Only args[0] is read; an empty history string also yields an empty
	 * result.
	 */
	public Map<String, Object> CreateTransactionJob(Context context, String[] args) throws Exception
	{
		_log.debug(" CreateTransactionJob - entering with nbargs={}", args.length);
		try 
		{
			HashMap<String, Object> jobInfos = new HashMap<>(args.length + 2);		
			// Must come first: it fills doAdminRules and ActiveEvents, which the filtering below
			// and CreateJob read.
			if (!isDOConversionActive(context))
			{
				_log.info("<=========== CreateTransactionJob End: Derived Format Conversion Not Active (return without doing DOJob)");
				return new HashMap<>();
			}

			objJobComplServ = new ENODOJobCompletionServices(context);

			HashMap<String, StringList> eventsByObject = new HashMap<>();
			
			String transactionHistoryStr = args[0];
			if (!transactionHistoryStr.isEmpty()) {
				HashMap<String, String> historyList = parseHistory(context, transactionHistoryStr);
				
				// parseHistory stores a null key when it found no "id=" block; in that case the
				// whole history is ignored.
				if (!historyList.containsKey(null)) {
					Set<String> objectIdSet = historyList.keySet();	
					Iterator <String> itr = objectIdSet.iterator();
					while(itr.hasNext()) 
					{ 
						String key = itr.next();
						if (historyList.get(key) != null){
							 // Keys are "id_type"; only entries whose type part is
							 // "businessobject" are kept, and their id becomes the object key.
							 String champs[] =key.split("_");
							if ("businessobject".equals(champs[1]))	{		
								String objectId = champs[0];
								String listOfEventAndDetails = historyList.get(key);
								// parseHistory joined each object's events with "|"; each event is
								// "name+timestamp+details", or just the name when no time field
								// was found.
								StringList listOfEventAndDetail = new StringList(listOfEventAndDetails.split("[|]"));
								
								for (Iterator itrEventAndDetails = listOfEventAndDetail.iterator(); itrEventAndDetails.hasNext();) {
									String eventAndDetail = (String)itrEventAndDetails.next();
									
									String eventAndDetailFields[] = eventAndDetail.split("[+]");
									
									String event = eventAndDetailFields[0];
									
									// A check-in is recorded once per object, whatever its
									// details.
									if ("checkin".equals(event))
									{
										if (!eventsByObject.containsKey(objectId)) {
											eventsByObject.put(objectId, new StringList());
										}
											
										StringList objectEventList = eventsByObject.get(objectId);
										if (!objectEventList.contains(EVENT_CHECKIN))
											objectEventList.add(EVENT_CHECKIN);
										
										// Any check-in in the transaction makes job creation skip
										// the sync status check.
										_SkipSyncStatusCheck = true;
									}
									else if ("promote".equals(event))
									{
										if (!eventsByObject.containsKey(objectId)) {
											eventsByObject.put(objectId, new StringList());
										}
										StringList objectEventList = eventsByObject.get(objectId);
										
										String eventDeets = null;
										// A promote only counts when parseEvents produced the
										// details field, from which the target state is cut. An
										// entry without it still registers the object with an
										// empty list, which the active-event filter later drops.
										if (eventAndDetailFields.length == 3)
										{
											eventDeets = eventAndDetailFields[2];
											// 7 is the length of "state: "; the state then runs to
											// the first newline (char 10) or double space, e.g.
											// details "state: Review  x" give "Review", stored as
											// PROMOTE.REVIEW.
											eventDeets=eventDeets.substring(eventDeets.indexOf("state: ")+7);
											int j= eventDeets.indexOf(10);
											if(j>0) eventDeets = eventDeets.substring(0, j);
											j= eventDeets.indexOf("  ");
											if(j>0) eventDeets = eventDeets.substring(0, j);											
										}								
											
										if (eventDeets != null) {
											String newEventAndDetail = EVENT_PROMOTE + EVENT_STATE_SEPARATOR + eventDeets.toUpperCase(Locale.ENGLISH);
											if (!objectEventList.contains(newEventAndDetail)) {
												objectEventList.add(newEventAndDetail);
											}
										}
									}
								}
							}
						}
					}	
				}
			}

			int nbObjects = eventsByObject.size();
			_log.debug("CreateTransactionJob: Number of Objects to Process... {}", nbObjects);
			
			// Keeps only objects with at least one event some rule listens to; for those, all
			// their events are passed on, active or not, joined with "|", e.g. [CHECKIN,
			// PROMOTE.REVIEW] becomes "CHECKIN|PROMOTE.REVIEW".
			Map<String, String> eventsAllowedByObject = new HashMap<>(nbObjects);
			
			Set<Map.Entry<String, StringList>> entries = eventsByObject.entrySet();
			for (Map.Entry<String, StringList> entry : entries) {
				String oid = entry.getKey();
				StringList listEvents = entry.getValue();

				// keep only events leading to potential DO jobs regarding active rules
				for (Iterator iterator = listEvents.iterator(); iterator.hasNext();) {
					String event = (String) iterator.next();
					
					if (ActiveEvents.contains(event)) {
						// join event list
						String eventString = String.join(KEY_SEPARATOR, listEvents);
						if (!eventsAllowedByObject.containsKey(oid)) {
							eventsAllowedByObject.put(oid, eventString);
						}						
						break;
					}
				}
			}
			
			// CreateJob's result is merged into jobInfos, which otherwise stays empty.
			if (!eventsAllowedByObject.isEmpty()) 
			{
				jobInfos.putAll(CreateJob(context, eventsAllowedByObject));
			}

			_log.debug(" CreateTransactionJob - exiting");
			
			return jobInfos;
		}
		catch(Exception ex) {
			_log.error("<=== CreateTransactionJob End: ERROR => Exception in CreateJob");
			_log.error(" CreateTransactionJob", ex);
			throw ex;
		}
	}

	/**
	 * Builds one job per matching rule and event for each object (oid to "|"-joined events),
	 * skipping objects without stream descriptors, non-representations and objects whose
	 * SolidWorks family was already processed, then stores all jobs in one CreateDBJob call. A
	 * representation without a master stream descriptor aborts the whole batch with an exception.
	 */
	private Map<String, Object> CreateJob(Context context, Map<String, String> eventsByObject) throws Exception
	{
		int nbObjects = eventsByObject.size();
		_log.debug(" CreateJob - entering with {} objects", nbObjects);
		
		try {		
			// object ID to filter selectables
			List<String> listoids = new ArrayList<String>(eventsByObject.keySet());			
			
			StringList subSelectable = new StringList(8);
			subSelectable.add("physicalid");
			subSelectable.add("type");
			subSelectable.add(attrStreamDescriptor);
			subSelectable.add(attrCADOrigin);
			subSelectable.add(attrVName);
			subSelectable.add("relationship[VPMRepInstance].from.interface");
			subSelectable.add(attrKindOfRep);
			subSelectable.add(attrKindOfCADModelRepReference);			

			StringList objectIdList = new StringList( listoids );			
			// One query for all objects; the loop below pairs result element i with objectIdList
			// entry i, so the result must keep the input order.
			BusinessObjectWithSelectList objList = BusinessObject.getSelectBusinessObjectData(context, objectIdList, subSelectable, false);
			_log.debug("After getting object details");
			
			// return map
			Map<String, Object> outmap = null;
			
			List<PLMDOJobKeyAttributes> listOfPLMDOJob = new ArrayList<>(nbObjects);
			
			for(int i=0;i<nbObjects;i++)
			{
				BusinessObjectWithSelect objWithSelect = (BusinessObjectWithSelect)objList.getElement(i);
				String oid = objectIdList.get(i);				
				String stringEventList = eventsByObject.get(oid);

				String physicalId = objWithSelect.getSelectData("physicalid");
				String objectType = objWithSelect.getSelectData("type");
				String CADOrigin = objWithSelect.getSelectData(attrCADOrigin);
				// An object without a CAD file origin is treated as native, so rules whose
				// category is 3DEXPERIENCE apply to it.
				if (CADOrigin==null || CADOrigin.isEmpty())
					CADOrigin = "3DEXPERIENCE";
				
				String strStreamDescriptors = objWithSelect.getSelectData(attrStreamDescriptor);
				String VName = objWithSelect.getSelectData(attrVName);
				StringList interfaceList = objWithSelect.getSelectDataList("relationship[VPMRepInstance].from.interface");		
				String isaRep = objWithSelect.getSelectData(attrKindOfRep);
				// The kindof selectables come back as TRUE/FALSE text, compared here
				// case-insensitively.
				boolean isaRepresentation = strTRUE.equalsIgnoreCase(isaRep);
				String isaCADModelRepRef = objWithSelect.getSelectData(attrKindOfCADModelRepReference);
				boolean isaCADModelRepReference = strTRUE.equalsIgnoreCase(isaCADModelRepRef);
				
				_log.debug("  oid = {}", oid);
				_log.debug("  EventString = {}", stringEventList);
				_log.debug("  physicalid = {}", physicalId);
				_log.debug("  objectType = {}, is a VPMRep ={}", objectType, isaRep);
				_log.debug("  CADOrigin = {}, CADModelRep={}",CADOrigin, isaCADModelRepReference);
				_log.debug("  strStreamDescriptors = {}", strStreamDescriptors);
				_log.debug("  VName = {}", VName);
				
				// sanity checks
				// without stream descriptors there is nothing to convert
				if ((strStreamDescriptors == null) || (strStreamDescriptors.isEmpty()))
				{
					_log.info("Empty StreamDescriptors for BO {} {}", objectType, physicalId);
					continue;
				}

				// only representations are supported
				if (!isaRepresentation) {
					_log.info("<=== CreateJob End: Object Type {} is not supported... ", objectType);
					continue;
				}
				
				// Family handling applies only to SolidWorks-origin objects that belong to a
				// family; this object is skipped when its family was already processed.
				boolean familyReadingNeeded = false;
				_log.debug("Input is Representation, Origin={}", CADOrigin);
				
				//////////////////////////////////////////////////////
				// only if CAD origin is SolidWorks
				//////////////////////////////////////////////////////
				if (("SOLIDWORKS".equalsIgnoreCase(CADOrigin))
				&& (objJobComplServ.IsPartOfFamily(physicalId)))
				{
					familyReadingNeeded = true;
					boolean familyAlreadyProcessed = objJobComplServ.IsFamilyAlreadyProcessed(physicalId);
					if (familyAlreadyProcessed) 
					{
						_log.debug("<=== CreateJob End: Family is already processed");
						continue;
					}
				}
				
				String identifier = physicalId;
				String objType = objectType;				
				Map<String, List<String>> familyIds = null;
				if (familyReadingNeeded) {
					
					// A family member that is not itself the CAD model is replaced by its model:
					// identifier and type come from the first entry of GetModelIdentifier, and the
					// family ids are then fetched for that model.
					if (!isaCADModelRepReference) {
						// not a CAD model: resolve the model identifier and type
						Map<String, String> ids = objJobComplServ.GetModelIdentifier(physicalId);
						// use the first entry
						Map.Entry<String, String> entry = ids.entrySet().iterator().next();
						identifier = entry.getKey();
						objType = entry.getValue();
					}
					
					// get all ids which are part of family
					familyIds = objJobComplServ.GetFamilyIds(identifier);
				}
				
				// familyIds stays null for objects outside a SolidWorks family.
				ENODOJobSelectedBO iSelectedBO = new ENODOJobSelectedBO(objType, identifier, familyIds);
				
				// assuming data is a representation
				StreamDescriptorList objSDC = new StreamDescriptorList(strStreamDescriptors);					
				StreamDescriptor objSD = objSDC.getMasterSD();
				if(objSD != null)
				{
					// input format from the persistency type
					String inputFileFormat = objSD.getPersistencyType();
					// The input format is the master descriptor's persistency type, or its late
					// type when that is empty; it is upper-cased to match the source part of the
					// rule keys.
					if (inputFileFormat.isEmpty())
					{
						// if empty fall back on the late type
						inputFileFormat = objSD.getTypeLate();
					}

					String upperCaseFormat = inputFileFormat.toUpperCase(Locale.ENGLISH);
					
					String fileName = objSD.getFileName();
					String fileNamePrefix = "";
					if(fileName != null && !fileName.isEmpty())
						fileNamePrefix = fileName + "_" ;
					
					_log.debug(" Create DO Jobs based on AdminConsole - Start");

					// strings isolated
					StringList eventList = StringList.asList(stringEventList.split("\\|"));
					
					// creates one job per event where rule = RuleType|Category|Source
					Iterator<String> iteratorOfEvents = eventList.iterator();
					// Each event of the object is looked up on its own, so an object with CHECKIN
					// and PROMOTE.REVIEW may get jobs from two rule lists.
					while (iteratorOfEvents.hasNext()) {
						String theEvent = iteratorOfEvents.next();

						// concatenate event/Origin/format
						String searchKey = theEvent + KEY_SEPARATOR + CADOrigin + KEY_SEPARATOR + upperCaseFormat;
						// The key mirrors the rule map layout EVENT[.STATE]|CATEGORY|SOURCE, with
						// CAD origin as category and format as source; e.g. event CHECKIN, no
						// origin and format abc give CHECKIN|3DEXPERIENCE|ABC.
						searchKey = searchKey.toUpperCase(Locale.ENGLISH);
						
						if(doAdminRules.containsKey(searchKey))
						{
							List<DerivedOutputRule> listofrules = doAdminRules.get(searchKey);
							// A rule with an empty part extension always applies; otherwise the
							// extension must be among the interfaces of the instances pointing to
							// this representation.
							for(DerivedOutputRule rule : listofrules)
							{
								// a rule with a part extension applies only if the instance carries that interface
								if (rule.getPartExtension().isEmpty()
								|| (!rule.getPartExtension().isEmpty() && interfaceList.contains(rule.getPartExtension())) )
								{
									// One job per matching rule and per event.
									PLMDOJobKeyAttributes objPLMDOJob = doJobServices.createPLMDOJobKeyAttributes(iSelectedBO, rule.getRuleId(), "");
									
									listOfPLMDOJob.add(objPLMDOJob);
								}
							}
						}	
					}									
					_log.debug(" Create DO Jobs based on AdminConsole - End");	
				}
				else
				{
					// This exception leaves CreateJob, so jobs already collected for earlier
					// objects are not created either.
					throw new Exception("Wrong StreamDescriptor, no master SD");
				}
			}
			
			//////////////////////////////////////////////////
			// create DOJobs in db
			if (!listOfPLMDOJob.isEmpty()) {
				// All collected jobs go to the database in one call; with none, an empty map is
				// returned instead of null.
				outmap = CreateDBJob(context, listOfPLMDOJob);
				_log.debug("CreateDBJob Output: {}", outmap);
			} else {
				_log.debug("No DOJob to create");
				// initialise here to avoid NULL
				outmap = new HashMap<>();
			}
				
			return outmap;
		}
		catch(Exception ex) {
			_log.error("<=== CreateJob End: ERROR => Exception in CreateJob");
			throw ex;
		}
	}
	
	/**
	 * Applies the skip-sync flag to the shared job service and creates all jobs in one call,
	 * returning the service's output map unchanged; failures are logged and rethrown.
	 */
	private Map<String, Object> CreateDBJob(Context context, List<PLMDOJobKeyAttributes> jobs) throws Exception{

		_log.debug(" CreateDBJob - entering with {} DOJob to create", jobs.size());
        
		try {
			// skip synchro check ? defined by event
			doJobServices.setSkipSyncStatusCheck(_SkipSyncStatusCheck);
			
			Map<String, Object> jobCreationOutput = doJobServices.createDerivedFormatJobs(context, jobs);
			_log.debug("<=== CreateDBJob End: Job Created Successfully.");		
			
			return jobCreationOutput;
		}
		catch(Exception ex){
			_log.error("<=== CreateDBJob End: ERROR => Exception in CreateJob", ex);
			throw ex;
		}
	}
	
	// fills doAdminRules, keyed by EVENT[.STATE]|CATEGORY|SOURCE, and the list of active events
	private boolean isDOConversionActive(Context context) 
	{
		_log.debug(" isDOConversionActive - entering");
		// Both collections are rebuilt on each call, so rules from an earlier call never linger.
		doAdminRules = new HashMap<String, List<DerivedOutputRule>>(64);
		ActiveEvents = new ArrayList<>(64);
		
		try {
			ENOGetDORules objdeo = new ENOGetDORules();
			// A null or empty rule list, or a MatrixException while reading rules, means
			// conversion is inactive.
			List<DerivedOutputRule> listDO = objdeo.getderivedformatrules(context);
			
			if(Objects.isNull(listDO) || listDO.isEmpty())
				return false;

			// iterate on DORules and insert them in the map
			// a rule may have several sources, comma separated
			for (DerivedOutputRule doRule : listDO) 
			{
				// on-demand and XCAD-save rules are skipped
				String triggerEvent = doRule.getRuleType();
				// Compared before upper-casing, so only the exact spellings "ondemand" and
				// "onXCADSave" are skipped.
				if (ONDEMAND_EVENT.equals(triggerEvent) || XCADSAVE_EVENT.equals(triggerEvent))					
					continue;
				
				String allSource = doRule.getSource();
				// Sources are split on commas without trimming, so a source written after ", "
				// keeps its leading space in the key.
				String[] source = allSource.split(",");
				
				//////////////////////////////////
				// insert into map
				for (String src : source)
				{
					// Example: rule type promote, state Review, category X, sources "a,b" adds
					// PROMOTE.REVIEW to ActiveEvents twice and creates keys PROMOTE.REVIEW|X|A and
					// PROMOTE.REVIEW|X|B.
					StringBuilder eventKey = new StringBuilder(64);
					eventKey.append(triggerEvent.toUpperCase(Locale.ENGLISH));
					if (Objects.nonNull(doRule.getState()) && !doRule.getState().isEmpty())
						eventKey.append(EVENT_STATE_SEPARATOR).append(doRule.getState().toUpperCase(Locale.ENGLISH));
					// record the event as active
					ActiveEvents.add(eventKey.toString());	
					
					// rule key: event|category|source
					eventKey.append(KEY_SEPARATOR).append(doRule.getCategory().toUpperCase(Locale.ENGLISH))
							.append(KEY_SEPARATOR).append(src.toUpperCase(Locale.ENGLISH));
					
					// Rules sharing a key are kept together in arrival order, and CreateJob tries
					// each of them.
					String doRuleKey = eventKey.toString();
					if (doAdminRules.containsKey(doRuleKey))
					{
						doAdminRules.get(doRuleKey).add(doRule);
					}
					else
					{	
						List<DerivedOutputRule> ListofRule = new ArrayList<DerivedOutputRule>();
						ListofRule.add(doRule);
						doAdminRules.put(doRuleKey, ListofRule);
					}
				}
			}						
		} catch (MatrixException e) {
			_log.error("Error : Fetching DORules from page object - ",e);
			return false;
		}

		_log.debug(" isDOConversionActive - exiting with {} rules to consider", doAdminRules.size());
		
		// Also false when every rule was an on-demand or XCAD-save rule.
		if (doAdminRules.isEmpty())
		{
			// earlier return
			return false;
		}
		
		return true;
    }	
	
	/**
	 * Parse Event Information
	 * @param context
	 * @param transactionDetails
	 * @return StringList
	 * @throws Exception
	 */ 
	private static final String TRANS_HISTORY_EVENT_DELIMITER = "- user:";
	/**
	 * "- user:" ends each event name in the history text, and AM/PM mark where a 12-hour time
	 * ends.
	 */
	private static final String TRANS_HISTORY_TIME_DELIMITER1 = "AM";
	private static final String TRANS_HISTORY_TIME_DELIMITER2 = "PM";
	
	/**
	 * Splits one object's history text into events, each recorded as "name+timestamp+details" when
	 * a "time:" field follows the user, or as the bare name otherwise. How much text after "time:"
	 * forms the timestamp depends on the system datetime format: its number of ':' and whether it
	 * has a "mer" (AM/PM) field.
	 */
	private static StringList parseEvents(Context context, String transactionDetails) throws Exception
	{
		StringList listOfEvents = new StringList();
		
		String event  = "";
		String time1  = "";
		String date   = "";
		String temp   = "";
		String hour1  = "";
		String result = "";
		int    hours  = 0;
		int    minute = 0;
		int    index  = 0;
		int is12HourFormat = -1;
		int delimeterCount = 2;
		
		// get the datetime format used on current system
		String dataTimeFormat = Environment.getValue(context, "MX_NORMAL_DATETIME_FORMAT");
		
		// Falls back to DEFAULT_DATE_FORMAT when the environment value is unset, empty or the text
		// "null".
		if (dataTimeFormat == null || "".equals(dataTimeFormat) || "null".equals(dataTimeFormat))
		{
			dataTimeFormat = DEFAULT_DATE_FORMAT;
		}
		
		if (dataTimeFormat.indexOf("mer") >=0)
		{
			is12HourFormat = 1;
		}

		// delimeterCount becomes the number of ':' in the format: 0 when none, 1 when exactly one,
		// otherwise 2.
		int firstIndexof = dataTimeFormat.indexOf(':');
		if (firstIndexof == -1)
		{
			delimeterCount = 0;
		}
		else
		{
			int lastIndexof = dataTimeFormat.lastIndexOf(':');
			if (firstIndexof == lastIndexof)
			{
				delimeterCount = 1;
			}
		}
		
		int delimiterIndex = transactionDetails.indexOf(TRANS_HISTORY_EVENT_DELIMITER);
		
		while (delimiterIndex != -1)
        {
			event = transactionDetails.substring(0, delimiterIndex);
			event = event.trim();
			// The event name is only the last line before "- user:", trimmed; earlier lines of
			// that text are ignored.
			index =	event.lastIndexOf('\n');
			event = transactionDetails.substring(index + 1, delimiterIndex);
			event = event.trim();
			
			transactionDetails = transactionDetails.substring(delimiterIndex + TRANS_HISTORY_EVENT_DELIMITER.length());
			
			// "time:"
			delimiterIndex = transactionDetails.indexOf("time:");			
			// the time and the event details follow "time:"
			if (delimiterIndex != -1)
			{
				if (date.isEmpty())
				{
					date = transactionDetails.substring(0, delimiterIndex).trim();
				}
			
				temp = transactionDetails;
				
				// startIndex points at the ':' of "time:"; each loop pass moves past the next ':'
				// and endIndex keeps that colon's absolute position in transactionDetails.
				int startIndex = delimiterIndex+"time:".length() - 1;
				int endIndex = startIndex;
				index = startIndex;
				// The loop runs delimeterCount + 1 times and so stops at the first ':' after the
				// time itself: with h12:min:sec it passes the two time colons and lands on the
				// colon of the next field label, and time1 is the text between "time:" and that
				// colon.
				for (int k = 0; k <= delimeterCount; k ++)
				{
					// drop the part up to the previous cut position
					temp = temp.substring(index + 1, temp.length());
					// search ':'
					index = temp.indexOf(':');
					endIndex = endIndex + index + 1;   // 1 for Delimeter
					
					if (k == delimeterCount)
					{
						time1 = transactionDetails.substring(delimiterIndex + "time:".length(), endIndex);
					}
				}
				
				int ampmIndex1 = -1;
				int ampmIndex2 = -1;
				
				// In 12-hour mode, the AM marker (else PM) is searched for in the cut time and in
				// the whole remaining text.
				if (is12HourFormat != -1)
				{
					ampmIndex1 = time1.indexOf(TRANS_HISTORY_TIME_DELIMITER1);
					if (ampmIndex1 == -1)
					{
						ampmIndex1 = time1.indexOf(TRANS_HISTORY_TIME_DELIMITER2);
					} 
					
					ampmIndex2 = transactionDetails.indexOf(TRANS_HISTORY_TIME_DELIMITER1);
					if (ampmIndex2 == -1)
					{
						ampmIndex2 = transactionDetails.indexOf(TRANS_HISTORY_TIME_DELIMITER2);
					}	
				}
				
				// Without a marker, the timestamp ends two characters after the last ':' in time1,
				// i.e. after the seconds digits; with one, it ends just after the AM or PM.
				if (ampmIndex1 == -1)
				{
					index  = time1.lastIndexOf(':');
					hours  = index + 3; 
					minute = transactionDetails.lastIndexOf(':');
				}
				else
				{
					// keep the AM/PM marker
					hours  = ampmIndex1 + 2;
					minute = ampmIndex2 + 4;
				}
				
				hour1 = time1.substring(0, hours);
				hour1 = hour1.trim();
				// The details are the rest of the text after the timestamp and one separator
				// character, up to the first newline; this is the text CreateTransactionJob
				// searches for "state: ".
				index = transactionDetails.indexOf(hour1);
				time1 = transactionDetails.substring(index + hour1.length()  +1,
						transactionDetails.indexOf('\n') == -1 ? transactionDetails.length() : transactionDetails.indexOf('\n'));
				// rid potential "\n"
				time1 = time1.trim();
				
				result = event + "+" + hour1 + "+" + time1;
				listOfEvents.add(result);
			} 
			else
			{
				// Without "time:" only the event name is stored, so a promote recorded this way
				// carries no state.
				listOfEvents.add(event);
			}			
			
			// The next search runs on the text after the current "- user:", so each event is read
			// once.
			delimiterIndex = transactionDetails.indexOf(TRANS_HISTORY_EVENT_DELIMITER);
      }
		
		return listOfEvents;
	}
	
	/**
	 * Parse Event History
	 * @param context
	 * @param transactionHistory
	 * @return HashMap
	 * @throws Exception
	 */
	// input: one or more blocks "id=... type=... triggerName=... history=...", separated by "\nid="
	private static final String TRANS_HISTORY_OBJECT_DELIMITER = "id=";
	private static final String TRANS_HISTORY_TYPE_DELIMITER = "type=";
	private static final String TRANS_HISTORY_TRIGGER_DELIMITER = "triggerName=";
	private static final String TRANS_HISTORY_HISTORY_START_DELIMITER = "history=";
	/**
	 * Used by parseEvents when MX_NORMAL_DATETIME_FORMAT is not set; it has two ':' and a mer
	 * field, so 12-hour parsing with seconds applies.
	 */
	private static final String DEFAULT_DATE_FORMAT = "moy/dom/yr4 h12:min:sec mer";
	
	/**
	 * Returns a map from "id_type" to that block's events joined with "|". A block's events are
	 * stored when the next "id=" block is found or after the loop; if the text holds no "id=" at
	 * all, the single entry has a null key, which the caller treats as no history.
	 */
	private static HashMap<String, String> parseHistory(Context context, String transactionHistory)
	throws Exception
    {
		HashMap<String, String> eventHashMap = new HashMap<>();
		
		// No transactions. Return
		if (transactionHistory.isEmpty())
		{
			return eventHashMap;
		}
		
		try
		{
			int start = -1;
			int typeIndex;
			StringList listOfEvents = new StringList();
		    String masterHistoryKey = null;
		    int delimIndex = 0;
			do
			{
				// After the first block the remaining text starts with "\nid=", so this finds the
				// next block.
				start = transactionHistory.indexOf(TRANS_HISTORY_OBJECT_DELIMITER);
				if(start != -1)
				{
					// Stores the previous block before its key and event list are replaced.
					if (masterHistoryKey != null) {
						eventHashMap.put(masterHistoryKey, (String)FrameworkUtil.join(listOfEvents, KEY_SEPARATOR));
					}
					listOfEvents = new StringList();
					typeIndex = transactionHistory.indexOf(TRANS_HISTORY_TYPE_DELIMITER);
					if (typeIndex != -1) {
						// get BO id
						masterHistoryKey = transactionHistory.substring(start + TRANS_HISTORY_OBJECT_DELIMITER.length(), typeIndex).trim();
						// The id is the trimmed text between "id=" and "type="; when "type=" is
						// missing the previous key is kept.
						transactionHistory = transactionHistory.substring(typeIndex + TRANS_HISTORY_TYPE_DELIMITER.length());
					}
					
					int triggerIndex = transactionHistory.indexOf(TRANS_HISTORY_TRIGGER_DELIMITER);
					int historyIndex = transactionHistory.indexOf(TRANS_HISTORY_HISTORY_START_DELIMITER);
					// If "triggerName=" is missing, triggerIndex is -1 and substring throws. The caller
					// rethrows this as a failure of the whole run.
					String typeName = transactionHistory.substring(0, triggerIndex).trim();
					// key: id_type
					if (masterHistoryKey != null) {
						masterHistoryKey = masterHistoryKey+"_"+typeName;
					}
					delimIndex = historyIndex + TRANS_HISTORY_HISTORY_START_DELIMITER.length();

					transactionHistory = transactionHistory.substring(delimIndex);

					String temp =transactionHistory;				
					// The block's history runs from just after "history=" to the next "\nid=", or
					// to the end of the input.
					start = transactionHistory.indexOf("\nid=");
					if(start!=-1) {
						temp = transactionHistory.substring(0, start);
						transactionHistory = transactionHistory.substring(start);
					}
					listOfEvents = parseEvents(context, temp);				
				}
			
			} while(start!= -1);
			// Stores the last block; when no block was found, the key is null and the list empty.
			eventHashMap.put(masterHistoryKey, (String)FrameworkUtil.join(listOfEvents, KEY_SEPARATOR));
			return eventHashMap;
		}
		catch (Exception ex)
		{
			_log.error("Exception:: parseHistory ", ex);
			throw ex;
		}
	}

}
