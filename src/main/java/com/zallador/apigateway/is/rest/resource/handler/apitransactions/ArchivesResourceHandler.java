/*
 * Serves /apitransactions/archives: POST either restores one named archive file or starts an
 * archive job over a time window, and GET lists the archive files, optionally with per-file job
 * details. Request values are copied out of the pipeline and the pipeline is cleared before any
 * manager is called, so only response values remain on it. setPurgeData does this copying into a
 * PurgeData and is also used by APITransactionsResourceHandler for its DELETE request. Restore and
 * list go through the restoreManager bean, archive jobs through the purgeManager bean, both looked
 * up per request.
 */
package com.zallador.apigateway.is.rest.resource.handler.apitransactions;

import com.zallador.apigateway.api.model.ResponseStatus;
import com.zallador.apigateway.api.model.purge.PurgeData;
import com.zallador.apigateway.core.manager.PurgeManager;
import com.zallador.apigateway.core.manager.RestoreManager;
import com.zallador.apigateway.core.purge.PurgeUtil;
import com.zallador.apigateway.is.rest.IPFilter;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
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
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.io.File;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ArchivesResourceHandler implements IResourceHandler {
	private final static PGLoggingResources LOG_RES = new PGLoggingResources(ArchivesResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private final static PGLogger logger = LOG_RES.logger();
	/**
	 * Fixed date pattern stored on every PurgeData, the format in which from and until values are
	 * expected.
	 */
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String API_TRANSACTIONS_ARCHIVES_URL = "/apitransactions/archives";
	public static final String API_TRANSACTIONS_ARCHVE_BASED_ON_DURATION = "apiTransactionsArchiveBasedOnDuration";
	public static final String API_TRANSACTIONS_RESTORE_DATA = "restoreData";
	public static final String API_TRANSACTIONS_LIST_ALL_ARCHICES = "listAllArchives";
	public static final String FILE_NAME = "fileName";
	/**
	 * The {fileName} segment reaches the handler in the pipeline as $resourceID.
	 */
	public static final String API_TRANSACTIONS_ARCHIVES_RESTORE_URL = "/apitransactions/archives/{fileName}";
	public static final String FROM = "from";
	public static final String UNTIL = "until";
	public static final String OLDERTHAN = "olderThan";
	public static final String EVENT_TYPE = "eventType";
	public static final String JOB_ID = "jobId";

	@Override
	@Paths ({
		@Path(value=API_TRANSACTIONS_ARCHIVES_URL, operations = {
				@ApiOperation(httpMethod = "POST", 
						authorizations = @Authorization("Basic"),
						consumes = "application/json",
						produces = "application/json",
						nickname = API_TRANSACTIONS_ARCHVE_BASED_ON_DURATION, 
						responses = { @ApiResponse(code = 202), @ApiResponse(code = 401), @ApiResponse(code = 400), @ApiResponse(code = 500) }, 
						params = { 
								@Parameter(name = FROM, required = true, paramType = "query", dataType = "string", example = "from=2017-10-10 00:00:00"),
								@Parameter(name = UNTIL, required = true, paramType = "query", dataType = "string", example = "until=2017-10-10 00:00:00"),
								@Parameter(name = OLDERTHAN, required = false, paramType = "query", dataType = "string", example = "olderThan=2d"),
								@Parameter(name = EVENT_TYPE, required = true, paramType = "query", dataType = "string", example = "eventType=ALL")
							}
						) }), 
		@Path(value=API_TRANSACTIONS_ARCHIVES_RESTORE_URL, operations = {
				@ApiOperation(httpMethod = "POST", 
							  authorizations = @Authorization("Basic"),
							  consumes = "application/json",
							  produces = "application/json",
							  nickname = API_TRANSACTIONS_RESTORE_DATA, 
							  responses = { @ApiResponse(code = 202), @ApiResponse(code = 401), @ApiResponse(code = 500) }, 
							  params = { @Parameter(name = FILE_NAME, required = true, paramType = "path", dataType = "string", example = "default-2017-02-09-1486644396751") }
							) }) })
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		// $resourceID must be read before setPurgeData runs, because that call clears the
		// pipeline; a non-null value selects the restore branch.
		String fileName = IDataUtil.getString(pipelineCursor, "$resourceID");
		PurgeData purgeData = this.setPurgeData(pipeline);
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);

		APIGatewayServiceResponseUtils gatewayServiceResponseUtils = APIGatewayServiceResponseUtils.getInstance();

		if (fileName != null) {
			// The path segment is checked before it reaches the restore manager, so a name such as
			// ../x or a/b gets a 400 instead of a restore.
			if (!isPlainFileName(fileName)) {
				gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException("Invalid archive file name " + fileName), pipeline);
				return ;
			}
			RestoreManager restoreManager = (RestoreManager) BeanConfigUtil.getInstance().getBean("restoreManager");
			String jobId = restoreManager.restoreData(fileName);
			// As for purges, a null job id from the restore manager is written as the NOT_FOUND
			// status text.
			IDataUtil.put(pipeline.getCursor(), JOB_ID, jobId != null ? jobId : ResponseStatus.NOT_FOUND.toString());

		} else {
			// The archive branch ignores any action sent by the client and always uses archive.
			purgeData.setAction("archive");
			// Whitelist check for POST, made only for archive requests, not for restores.
			IPFilter.isIPWhitelisted("apitransactions", MethodType.POST);

			if (StringUtils.isEmpty(purgeData.getEventType())) {
				LocalizedMessage msg = LOG_RES.newMessage("0005.0004", new Object[] { EVENT_TYPE });
				logger.errorString(msg);
				gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException(msg.getMessage()), pipeline);
				return ;
			}

			// Same rule as DELETE: olderThan replaces the window, and the window fails only when
			// both ends are missing or PurgeUtil rejects the pair.
			if (StringUtils.isEmpty(purgeData.getOlderThan())) {
				if (StringUtils.isEmpty(purgeData.getFrom()) && StringUtils.isEmpty(purgeData.getUntil())) {
					LocalizedMessage msg = LOG_RES.newMessage("0005.0133");
					logger.errorString(msg);
					gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException(msg.getMessage()), pipeline);
					return ;
				}
				if(!PurgeUtil.validateDateRange(purgeData.getFrom(), purgeData.getUntil())) {
					LocalizedMessage msg = LOG_RES.newMessage("0005.0134");
					logger.errorString(msg);
					gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException(msg.getMessage()), pipeline);
					return ;
				}
			}

			PurgeManager purgeManager = (PurgeManager) BeanConfigUtil.getInstance().getBean("purgeManager");
			try {
				// Checks that the archive location can be used before the job is started; an
				// AccessDeniedException becomes a 400 naming the location.
				purgeManager.validate(purgeData.getAction());
			} catch (AccessDeniedException e) {
				gatewayServiceResponseUtils.populateErrorResponse(400, new BadRequestException("Unable to access the location "+ e.getMessage()), pipeline);
				return ;
			}
			String jobId = purgeManager.purgeLogs(purgeData);
			IDataUtil.put(pipeline.getCursor(), JOB_ID, jobId != null ? jobId : ResponseStatus.NOT_FOUND.toString());
		
		}
		// Reached only by the restore branch and a successfully queued archive job; every error
		// path returned earlier with its own 400.
		gatewayServiceResponseUtils.setResponseStatusCode(202);
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {

	}
	
	@Override
	@Path(value=API_TRANSACTIONS_ARCHIVES_URL, operations = {
			@ApiOperation(httpMethod = "GET", 
					authorizations = @Authorization("Basic"),
					consumes = "application/json",
					produces = "application/json", 
					nickname = API_TRANSACTIONS_LIST_ALL_ARCHICES, 
					responses = { @ApiResponse(code = 200), @ApiResponse(code = 401), @ApiResponse(code = 500) }, 
					params = { @Parameter(name = "filter", required = false, paramType = "query", dataType = "string", example = "ALL") }
					) })
	public void handleGetRequest(IData pipeline) throws Exception {
		RestoreManager restoreManager = (RestoreManager) BeanConfigUtil.getInstance().getBean("restoreManager");
		IDataCursor pipelineCursor = pipeline.getCursor();
		// filter is read before the clear below; the cursor made before the clear is still the one
		// used afterwards to write the results.
		String filter = IDataUtil.getString(pipelineCursor, "filter");
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		ArrayList<String> list = restoreManager.listAllBackupFiles();
		// No filter returns only the archive file names, as a String array under archiveFiles.
		if (filter == null) {
			IDataUtil.put(pipelineCursor, "archiveFiles", list.toArray(new String[list.size()]));
		} else if (filter != null && "ALL".equals(filter)) {
			List<ArchiveAndPurgeStatus> statusList = restoreManager.getArchiveDetails(list);
			// Records are filled by position, so the array size matches the number of statuses the
			// restore manager returned for these files.
			IData[] jobsDataArr = new IData[statusList.size()];
			int i = 0;
			for (ArchiveAndPurgeStatus status : statusList) {
				jobsDataArr[i] = IDataFactory.create();
				generateIData(jobsDataArr[i].getCursor(), status);
				i++;
			}
			IDataUtil.put(pipelineCursor, "archiveDetails", jobsDataArr);
		}
		

	}

	/**
	 * Accepts only a single, non-empty name component with no separators or NUL character.
	 */
	private static boolean isPlainFileName(String fileName) {
		if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)
				|| fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.indexOf('\0') >= 0) {
			return false;
		}
		// The final comparison with File.getName catches anything the platform would still treat
		// as a path; for example "a.zip" passes unchanged, while "a/b" was already refused above.
		return fileName.equals(new File(fileName).getName());
	}

	/**
	 * Writes one archive record into the given cursor: job id, archive file name under the key
	 * Filename, and creation date.
	 */
	private void generateIData(IDataCursor pipelineCursor, ArchiveAndPurgeStatus archiveAndPurgeStatus) {
		IDataUtil.put(pipelineCursor, "jobId", archiveAndPurgeStatus.getJobId());
		IDataUtil.put(pipelineCursor, "Filename", archiveAndPurgeStatus.getArchiveFileName());
		IDataUtil.put(pipelineCursor, "creationDate", archiveAndPurgeStatus.getCreationDate());
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// DELETE is not served on this resource and returns 0 without touching the pipeline.
		return 0;
	}

	/**
	 * Builds a PurgeData from the query keys objectType, from, until, olderThan, action and
	 * eventType; absent keys stay null, and callers later fill or validate action and dates.
	 */
	public PurgeData setPurgeData(IData pipeline) throws Exception {
		IDataCursor purgeCursor = pipeline.getCursor();
		String objectType = IDataUtil.getString(purgeCursor, "objectType");
		String from = IDataUtil.getString(purgeCursor, FROM);
		String until = IDataUtil.getString(purgeCursor, UNTIL);
		String olderThan = IDataUtil.getString(purgeCursor, OLDERTHAN);
		String action = IDataUtil.getString(purgeCursor, "action");
		String eventType = IDataUtil.getString(purgeCursor, EVENT_TYPE);
		PurgeData purgeData = new PurgeData();
		purgeData.setObjectType(objectType);
		purgeData.setFrom(from);
		purgeData.setUntil(until);
		purgeData.setOlderThan(olderThan);
		purgeData.setFormat(DATE_FORMAT);
		purgeData.setAction(action);
		purgeData.setEventType(eventType);
		// The pipeline is cleared before returning, so callers must read any other input first, as
		// handlePostRequest does with $resourceID.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		return purgeData;
	}

}
