/*
 * Serves the events REST resource: POST turns the request pipeline into a typed event and hands it
 * to the gateway event sender, PUT starts a restore from a named file, GET starts an archive job,
 * and DELETE starts a purge or archive-and-purge job. GET and DELETE share one flow: PurgeData is
 * filled from the pipeline by ArchivesResourceHandler, checked, and passed to the purgeManager
 * bean, and the returned job id is written back under jobId. Outcomes are reported through the
 * APIGatewayServiceResponseUtils singleton, with 202 for an accepted job and 400 for rejected
 * input. Collaborators are looked up by bean name from BeanConfigUtil on each call.
 */
package com.zallador.apigateway.is.rest.resource.handler.events;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.api.model.event.ErrorEvent;
import com.zallador.apigateway.api.model.event.LifecycleEvent;
import com.zallador.apigateway.api.model.event.MonitorEvent;
import com.zallador.apigateway.api.model.event.PerformanceMetrics;
import com.zallador.apigateway.api.model.event.PolicyViolationEvent;
import com.zallador.apigateway.api.model.event.TransactionEvent;
import com.zallador.apigateway.api.model.purge.PurgeData;
import com.zallador.apigateway.core.manager.PurgeManager;
import com.zallador.apigateway.core.manager.RestoreManager;
import com.zallador.apigateway.core.purge.PurgeUtil;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.apitransactions.ArchivesResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.gateway.GatewayEventSender;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.io.IOException;
import java.nio.file.AccessDeniedException;

public class EventsResourceHandler implements IResourceHandler {
	
	public static final String EVENTS_URL = "/events";
	public static final String EVENTS_ARCHVE_BASED_ON_DURATION = "/eventsArchiveBasedOnDuration";
	public static final String EVENTS_ARCHVE_AND_PURGE_BASED_ON_DURATION = "/eventsArchiveAndPurgeBasedOnDuration";
	
	public static final String ACTION = "action";
	public static final String UNTIL = "until";
	public static final String FROM = "from";
	public static final String OLDERTHAN = "olderThan";
	public static final String EVENT_TYPE = "eventType";
	public static final String FILE_NAME = "fileName";
	public static final String EVENTS_RESTORE_FILE = "restoreFile";
	public static final String EVENTS_SAVE = "saveEvent";
    public static final String JOB_ID = "jobId";
    public static final String NOT_FOUND = "Not Found";

    /**
     * One default-configured Jackson mapper is reused across requests. By Jackson's default, a
     * JSON field with no matching property makes readValue fail, and POST reports that as a 400.
     */
    private ObjectMapper mapper = new ObjectMapper();
    
	@Override
	@Path(value=EVENTS_URL,
			operations = @ApiOperation(httpMethod = "POST", authorizations = @Authorization(value = "Basic"), consumes = "application/json",
					produces = "application/json", nickname = EVENTS_SAVE,
					responses = { @ApiResponse(code = 401), @ApiResponse(code = 400), @ApiResponse(code = 200), @ApiResponse(code = 500)}))
	public void handlePostRequest(IData pipeline) throws Exception {
        IDataCursor restoreCursor = pipeline.getCursor();
		String eventType = IDataUtil.getString(restoreCursor, EVENT_TYPE);
		// The type is checked before anything is parsed, because it alone decides which Event
		// subclass Jackson builds.
		if(CollectionUtils.isEmpty(eventType)) {
			throw new BadRequestException("Mandatory field " + EVENT_TYPE + " is missing");
		}
		
		// The whole pipeline, eventType included, is serialized to JSON and becomes the event
		// body.
		String eventPayload = CommonUtils.documentToJsonString(pipeline);
		
		// eventType is matched against each EventType constant's toString with case-sensitive
		// equals. A value that matches none leaves eventClass null and is rejected below.
		Class<? extends Event> eventClass = null;
		if(EventType.Transactional.toString().equals(eventType)) {
			eventClass = TransactionEvent.class;
		}
		else if(EventType.Error.toString().equals(eventType)) {
			eventClass = ErrorEvent.class;
		}
		else if(EventType.Monitor.toString().equals(eventType)) {
			eventClass = MonitorEvent.class;
		}
		else if(EventType.Lifecycle.toString().equals(eventType)) {
			eventClass = LifecycleEvent.class;
		}
		else if(EventType.PolicyViolation.toString().equals(eventType)) {
			eventClass = PolicyViolationEvent.class;
		}
		else if(EventType.PerformanceData.toString().equals(eventType)) {
			eventClass = PerformanceMetrics.class;
		}
		
		if(eventClass == null) {
			throw new BadRequestException("eventType " + eventType + " is invalid");
		}
		
		
		Event event = null;
		
		try {
			event = mapper.readValue(eventPayload, eventClass);
		}
		
		catch(UnrecognizedPropertyException e) {
			throw new BadRequestException("Unrecognized field " + e.getPropertyName() + " found");
		}
		catch (IOException e) {
			throw new BadRequestException(e.getLocalizedMessage());
		}
		
		// The sender is looked up by bean name on each call, and the event is sent only after it
		// has parsed successfully.
		GatewayEventSender sender = (GatewayEventSender)BeanConfigUtil.getInstance().getBean("GatewayEventSender");
		sender.send(event);
	}

	@Override
	@Path(value=EVENTS_URL,
	operations = @ApiOperation(httpMethod = "PUT", authorizations = @Authorization(value = "Basic"), consumes = "application/json",
			produces = "application/json", nickname = EVENTS_RESTORE_FILE,
			responses = { @ApiResponse(code = 401), @ApiResponse(code = 400), @ApiResponse(code = 202), @ApiResponse(code = 500)},
			params = @Parameter(name = FILE_NAME, required = true, paramType = "query", dataType = "string", example = FILE_NAME + "=default-2017-02-09-1486644396751")))
	public void handlePutRequest(IData pipeline) throws Exception {
		IDataCursor restoreCursor = pipeline.getCursor();
		// fileName is read before the pipeline is cleared below, since clearing removes the
		// request inputs. The same cursor is then reused to write the jobId output.
		String fileName = IDataUtil.getString(restoreCursor, FILE_NAME);
		RestoreManager restoreManager= (RestoreManager)BeanConfigUtil.getInstance().getBean("restoreManager");
		 Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		 APIGatewayServiceResponseUtils gatewayServiceResponseUtils = APIGatewayServiceResponseUtils.getInstance(); 
		// A missing fileName yields 400 and no restore is attempted. Otherwise a restore job is
		// started and 202 is returned even when restoreData gives no job id, in which case jobId
		// reads "Not Found".
		if(fileName!=null){
		String jobId = restoreManager.restoreData(fileName);
		 if (jobId != null) {
	            IDataUtil.put(restoreCursor, JOB_ID, jobId);
	        } else {
	            IDataUtil.put(restoreCursor, JOB_ID,NOT_FOUND);
	        }
		gatewayServiceResponseUtils.setResponseStatusCode(202);	 
		}else{
			gatewayServiceResponseUtils.setResponseStatusCode(400);	 
		}
		
	
	}

	@Override
	@Path(value = EVENTS_URL, operations = @ApiOperation(httpMethod = "GET", authorizations = @Authorization(value = "Basic"), consumes = "application/json",
	produces = "application/json", nickname = EVENTS_ARCHVE_BASED_ON_DURATION, responses = { @ApiResponse(code = 202),
			@ApiResponse(code = 401), @ApiResponse(code = 400), @ApiResponse(code = 500) }, params = {
					@Parameter(name = ACTION,required=true,paramType="query", dataType = "string", example = ACTION+"=archive"),
					@Parameter(name = FROM, paramType="query",dataType = "string", example = FROM+"=2017-10-10 00:00:00" ),
					@Parameter(name = UNTIL, paramType="query",dataType = "string", example = UNTIL+"=2017-10-10 00:00:00" ),
					@Parameter(name = OLDERTHAN, required=false, paramType="query",dataType = "string", example = OLDERTHAN+"=2d" ),
					@Parameter(name = EVENT_TYPE, required=true, paramType="query",dataType = "string", example = "EVENT_TYPE=ALL") }))
		public void handleGetRequest(IData pipeline) throws Exception {
	
		// PurgeData is filled from the request pipeline by ArchivesResourceHandler, the same
		// helper DELETE uses.
		PurgeData purgeData = new ArchivesResourceHandler().setPurgeData(pipeline);
        APIGatewayServiceResponseUtils gatewayServiceResponseUtils = APIGatewayServiceResponseUtils.getInstance();
        // The request is accepted only when action is exactly "archive", eventType is present, and
        // either from/until pass PurgeUtil.validateDateRange or olderThan is set. For example,
        // action=archive, olderThan=2d, eventType=ALL passes with no dates at all, while
        // action=purge falls through to 400 here.
        if (purgeData.getAction() != null && "archive".equals(purgeData.getAction())
                && (PurgeUtil.validateDateRange(purgeData.getFrom(), purgeData.getUntil()) || purgeData.getOlderThan() != null)
                && purgeData.getEventType() != null) {
        	   	
            PurgeManager purgeManager = (PurgeManager) BeanConfigUtil.getInstance().getBean("purgeManager");
            try {
                // validate receives the action and may throw AccessDeniedException. That exception
                // becomes a 400 error response, and the method returns before any job starts.
                purgeManager.validate(purgeData.getAction());
            } catch (AccessDeniedException e) {
                gatewayServiceResponseUtils.populateErrorResponse(400,
                        new BadRequestException("Unable to access the location " + e.getMessage()), pipeline);
                return;
            }
            
            // The job id goes back under the same jobId key and "Not Found" fallback that PUT
            // uses.
            String jobId = purgeManager.purgeLogs(purgeData);
            if (jobId != null) {
                IDataUtil.put(pipeline.getCursor(), "jobId", jobId);
            } else {
                IDataUtil.put(pipeline.getCursor(), "jobId", "Not Found");
            }
            gatewayServiceResponseUtils.setResponseStatusCode(202);
            
        } else {
        	
            gatewayServiceResponseUtils.setResponseStatusCode(400);
        }
		
	}

	@Override
	@Path(value = EVENTS_URL,
	operations = @ApiOperation(httpMethod = "DELETE", authorizations = @Authorization(value = "Basic"), consumes = "application/json",
	produces = "application/json", nickname = EVENTS_ARCHVE_AND_PURGE_BASED_ON_DURATION, responses = { @ApiResponse(code = 202),
			@ApiResponse(code = 401), @ApiResponse(code = 400), @ApiResponse(code = 500) }, params = {
					@Parameter(name = ACTION,required=true,paramType="query", dataType = "string", example = ACTION+"=archiveAndPurge"),
					@Parameter(name = UNTIL, required = false, paramType="query",dataType = "string", example = UNTIL+"=2017-10-10 00:00:00" ),
					@Parameter(name = OLDERTHAN, required = false, paramType="query",dataType = "string", example = OLDERTHAN+"=2d" ),
					@Parameter(name = EVENT_TYPE, required=true, paramType="query",dataType = "string", example = EVENT_TYPE+"=ALL") }))
		public int handleDeleteRequest(IData pipeline) throws Exception {
		   PurgeData purgeData = new ArchivesResourceHandler().setPurgeData(pipeline);
	        APIGatewayServiceResponseUtils gatewayServiceResponseUtils = APIGatewayServiceResponseUtils.getInstance();
	         
	        // These are the same checks as GET, except that the action must be "purge" or
	        // "archiveAndPurge". No purgeManager.validate call comes before the job here.
	        if (purgeData.getAction() != null && ("purge".equals(purgeData.getAction()) || "archiveAndPurge".equals(purgeData.getAction()))
	                && (PurgeUtil.validateDateRange(purgeData.getFrom(), purgeData.getUntil()) || purgeData.getOlderThan() != null)
	                && purgeData.getEventType() != null) {
	            PurgeManager purgeManager = (PurgeManager) BeanConfigUtil.getInstance().getBean("purgeManager");
	            String jobId = purgeManager.purgeLogs(purgeData);
	            if (jobId != null) {
	                IDataUtil.put(pipeline.getCursor(), "jobId", jobId);
	            } else {
	                IDataUtil.put(pipeline.getCursor(), "jobId", "Not Found");
	            }
	            gatewayServiceResponseUtils.setResponseStatusCode(202);
	        } else {
	        
	            gatewayServiceResponseUtils.setResponseStatusCode(400);
	        }
		
		
		// The returned int is always 0; the outcome is carried only by the status code and the
		// pipeline.
		return 0;
	}

}
