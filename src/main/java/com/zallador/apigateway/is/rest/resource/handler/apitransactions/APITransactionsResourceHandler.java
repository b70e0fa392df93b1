/*
 * Serves the /apitransactions REST resource. GET passes a time window and an event type to the
 * purge manager to download event logs and reports 200 or 500. DELETE queues a purge job and
 * returns its job id with status 202. Each handler copies its query values out of the pipeline and
 * clears it before doing anything else, so afterwards the pipeline holds only the response data
 * written by the shared response utility. A missing event type, or a missing relative age with no
 * usable date range, ends the request with a 400 error before any purge manager method runs.
 */
package com.zallador.apigateway.is.rest.resource.handler.apitransactions;

import com.zallador.apigateway.api.model.ResponseStatus;
import com.zallador.apigateway.api.model.purge.PurgeData;
import com.zallador.apigateway.core.manager.PurgeManager;
import com.zallador.apigateway.core.purge.PurgeUtil;
import com.zallador.apigateway.is.rest.IPFilter;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.MethodType;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.nio.file.AccessDeniedException;

import org.apache.commons.lang.StringUtils;

public class APITransactionsResourceHandler implements IResourceHandler {
	/**
	 * Logging resources resolve the numbered message keys used below into localized texts; the
	 * same keys are shared with ArchivesResourceHandler.
	 */
	private final static PGLoggingResources LOG_RES = new PGLoggingResources(APITransactionsResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private final static PGLogger logger = LOG_RES.logger();
	public static final String API_TRANSACTIONS_URL = "/apitransactions";
	public static final String PURGE_API_TRANSACTIONS = "purgeAPITransactions";
	public static final String ACTION = "action";
	public static final String UNTIL = "until";
	public static final String FROM = "from";
	public static final String OLDERTHAN = "olderThan";
	public static final String EVENT_TYPE = "eventType";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String DURATION = "duration";
	public static final String DOWNLOAD_API_TRANSACTION = "downloadAPITransaction";
	public static final String JOB_ID = "jobId";

	/**
	 * POST and PUT are accepted by the interface but leave the pipeline untouched.
	 */
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {

	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {

	}

	@Override
	@Path(value=API_TRANSACTIONS_URL, operations = {
			@ApiOperation(
					httpMethod = "GET", 
					authorizations = @Authorization("Basic"),
					consumes = "application/json",
					produces = "application/zip",
					nickname = DOWNLOAD_API_TRANSACTION,
					responses = { @ApiResponse(code = 200), @ApiResponse(code = 401),@ApiResponse(code = 400), @ApiResponse(code = 500) },
					params = { @Parameter(name = DURATION, required = false, paramType = "query", dataType = "string", example = "duration=2d"),
								@Parameter(name = START_DATE, required = true, paramType = "query", dataType = "string", example = "startDate=2017-10-10 00:00:00"),
								@Parameter(name = END_DATE, required = true, paramType = "query", dataType = "string", example = "endtDate=2017-10-10 00:00:00"),
								@Parameter(name = EVENT_TYPE, required = true, paramType = "query", dataType = "string",  example = "eventType=policyViolationEvents") 
							  }
			) })
	public void handleGetRequest(IData pipeline) throws Exception {
		// All four values must be read before the pipeline is cleared a few lines below; any of
		// them may be null when the query omits it.
		IDataCursor purgeCursor = pipeline.getCursor();
		String duration = IDataUtil.getString(purgeCursor, DURATION);
		String startDate = IDataUtil.getString(purgeCursor, START_DATE);
		String endDate = IDataUtil.getString(purgeCursor, END_DATE);
		String eventType = IDataUtil.getString(purgeCursor, EVENT_TYPE);
		// Clearing here means every response, error or success, starts from an empty pipeline.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		APIGatewayServiceResponseUtils gatewayServiceResponseUtils = APIGatewayServiceResponseUtils.getInstance();
		if (StringUtils.isEmpty(eventType)) {
			LocalizedMessage msg = LOG_RES.newMessage("0005.0004", new Object[] { EVENT_TYPE });
			logger.errorString(msg);
			gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException(msg.getMessage()), pipeline);
			return ;
		}
		// A duration takes priority over explicit dates: with duration=2d both date checks are
		// skipped and the dates are passed on as given, possibly null.
		if (StringUtils.isEmpty(duration)) {
			// Without a duration, both dates are needed, so a request giving only startDate is
			// rejected here.
			if (StringUtils.isEmpty(startDate) || StringUtils.isEmpty(endDate)) {
				LocalizedMessage msg = LOG_RES.newMessage("0005.0133");
				logger.errorString(msg);
				gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException(msg.getMessage()), pipeline);
				return ;
			}
			// The date range check itself, including the expected format, is done by PurgeUtil; a
			// false result becomes a 400.
			if(!PurgeUtil.validateDateRange(startDate, endDate)) {
				LocalizedMessage msg = LOG_RES.newMessage("0005.0134");
				logger.errorString(msg);
				gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException(msg.getMessage()), pipeline);
				return ;
			}
		}
		PurgeManager purgeManager = (PurgeManager) BeanConfigUtil.getInstance().getBean("purgeManager");
		// The manager reports only success or failure, which is mapped to 200 or 500; no body is
		// added to the pipeline here.
		if (purgeManager.downloadEventLogs(duration, startDate, endDate, eventType))
			gatewayServiceResponseUtils.setResponseStatusCode(200);
		else
			gatewayServiceResponseUtils.setResponseStatusCode(500);
		
	}

	@Override
	@Path(value=API_TRANSACTIONS_URL, operations = {
			@ApiOperation(
					httpMethod = "DELETE", 
					authorizations = @Authorization("Basic"),
					consumes = "application/json",
					produces = "application/json",
					nickname = PURGE_API_TRANSACTIONS,
					responses = { @ApiResponse(code = 202), @ApiResponse(code = 401),@ApiResponse(code = 400), @ApiResponse(code = 500) },
					params = { @Parameter(name = ACTION, required = false, paramType = "query", dataType = "string", example = "action=archiveAndPurge"),
								@Parameter(name = FROM, required = true, paramType = "query", dataType = "string", example = "from=2017-10-10 00:00:00"),
								@Parameter(name = UNTIL, required = true, paramType = "query", dataType = "string", example = "until=2017-10-10 00:00:00"),
								@Parameter(name = OLDERTHAN, paramType = "query", dataType = "string", example = "olderThan=2d"),
								@Parameter(name = EVENT_TYPE, required = true, paramType = "query", dataType = "string",  example = "eventType=ALL") 
							  }
			) })
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// setPurgeData reads the query values into a PurgeData and already clears the pipeline
		// itself, so the clear on the next line runs on an empty pipeline.
		PurgeData purgeData = new ArchivesResourceHandler().setPurgeData(pipeline);
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		
		// The IP whitelist call is made for every action, a plain purge as well as archiveAndPurge.
		IPFilter.isIPWhitelisted("apitransactions", MethodType.DELETE);
		APIGatewayServiceResponseUtils gatewayServiceResponseUtils = APIGatewayServiceResponseUtils.getInstance();
		PurgeManager purgeManager = (PurgeManager) BeanConfigUtil.getInstance().getBean("purgeManager");

		// Rejecting a request with no event type comes first, so it wins over the date errors
		// below.
		if (StringUtils.isEmpty(purgeData.getEventType())) {
			LocalizedMessage msg = LOG_RES.newMessage("0005.0004", new Object[] { EVENT_TYPE });
			logger.errorString(msg);
			gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException(msg.getMessage()), pipeline);
			return 0;
		}

		// olderThan replaces the from/until window, as duration does for GET.
		if (StringUtils.isEmpty(purgeData.getOlderThan())) {
			// Unlike GET, a request is rejected here only when both from and until are missing; if
			// just one is given, validateDateRange decides whether it passes.
			if (StringUtils.isEmpty(purgeData.getFrom()) && StringUtils.isEmpty(purgeData.getUntil())) {
				LocalizedMessage msg = LOG_RES.newMessage("0005.0133");
				logger.errorString(msg);
				gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException(msg.getMessage()), pipeline);
				return 0;
			}
			if(!PurgeUtil.validateDateRange(purgeData.getFrom(), purgeData.getUntil())) {
				LocalizedMessage msg = LOG_RES.newMessage("0005.0134");
				logger.errorString(msg);
				gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException(msg.getMessage()), pipeline);
				return 0;
			}
		}
		
		// Only archiveAndPurge has its target checked first; an AccessDeniedException from that
		// check becomes a 400 carrying the inaccessible location.
		if ("archiveAndPurge".equals(purgeData.getAction())) {
			try {
				purgeManager.validate(purgeData.getAction());
			} catch (AccessDeniedException e) {
				gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException("Unable to access the location "+ e.getMessage()), pipeline);
				return 0;
			}
		}else{
			// Any other action, including none or "archive", is turned into a plain purge; for
			// example action=archive on DELETE purges without archiving.
			purgeData.setAction("purge");
		}
		
		String jobId = purgeManager.purgeLogs(purgeData);
		// A null job id is reported as the NOT_FOUND status text under jobId, still with status
		// 202.
		IDataUtil.put(pipeline.getCursor(), JOB_ID, jobId != null ? jobId : ResponseStatus.NOT_FOUND.toString());
		gatewayServiceResponseUtils.setResponseStatusCode(202);
		return 0;
	}
	
}
