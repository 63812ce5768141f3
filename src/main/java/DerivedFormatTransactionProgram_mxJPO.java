/*
 * Trigger entry point that moves job creation off the caller's thread: DOJobCreationAction makes a
 * frame context, passes it with the trigger arguments to a DOJobCreationRunnable, submits that to
 * a single-thread executor and returns without waiting.
 */
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * DerivedFormatTransactionProgram
 * 
 * Program used by the Trigger on Transaction History Object
 */
public class DerivedFormatTransactionProgram_mxJPO
{
	private static final Logger _log = LoggerFactory.getLogger(DerivedFormatTransactionProgram_mxJPO.class);
	
	public DerivedFormatTransactionProgram_mxJPO(Context context, String[] args)
	throws Exception
	{

	}


	public void DOJobCreationAction(Context context, String[] args)
	{
		_log.info(" DOJobCreationAction - entering");		
	    
		ExecutorService executor = Executors.newSingleThreadExecutor();	
	    
	    try 
	    {
	        // create runnable
	        Context ctx = context.getFrameContext("DOJobCreationAction");
	        
	        _log.info("===========> DOJobCreationAction Starting Thread");
	        DOJobCreationRunnable runnable = new DOJobCreationRunnable(ctx, args);
	        executor.submit(runnable);
	        _log.info("<=========== DOJobCreationAction Thread End");
	    } catch (Exception ex) {
	    	_log.error("ERROR => Exception in DOJobCreationAction", ex);
	    } finally {
	        // shutdown still lets the submitted task run to the end but refuses new ones; the
	        // runnable itself shuts down the frame context.
	        executor.shutdown();
	    }	 
	    
	    _log.info(" DOJobCreationAction  - exiting");
	}
}
