/*
 * Serves the REST tracer resources. A GET returns the stored trace logs for one correlation ID as
 * a document. A POST either exports the trace logs for several correlation IDs as a zip download
 * or reads such a zip back. Export writes one indented JSON file per correlation ID plus a
 * transaction_events.json holding the API id, API type and per-event metadata, zips them from a
 * temporary folder and sends the bytes as the response; import unzips the uploaded part and
 * rebuilds the pipeline from the same two kinds of file, so an exported archive is exactly what
 * import expects. Each successful path clears the pipeline before writing its outputs.
 */
package com.zallador.apigateway.is.rest.resource.handler.tracer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.swaggerDoc.tracer.ImportTraceInfoResponse;
import com.zallador.apigateway.api.model.swaggerDoc.tracer.TraceInfoByCorrelationIDResponse;
import com.zallador.apigateway.core.manager.TraceManager;
import com.zallador.apigateway.is.converter.ContentHeader;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.ContentDisposition;

import org.apache.commons.io.FileUtils;

/**
 * The resource handler for tracing
 */
public class TraceResourceHandler implements IResourceHandler {

	/**
	 * Supplies both the logger and the localized message texts, looked up by key, used in error
	 * responses and log entries.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(TraceResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Serves both as the base name of the summary file inside an archive and as the JSON key under
     * which that file lists the events, so export and import rely on the same value.
     */
    private static final String TRANSACTION_EVENTS = "transaction_events";
    /**
     * These names are used both to read the request pipeline and as keys in the summary file and
     * the import outputs.
     */
    private static final String API_ID = "apiId";
    private static final String API_TYPE = "apiType";
    private static final APIGatewayServiceResponseUtils RESPONSE_UTILS = APIGatewayServiceResponseUtils.getInstance();

	/**
	 * Retrieves trace information for an API invocation identified by its correlation ID.
	 * <p>
	 * @operationName Retrieve trace information
	 * @param pipeline IData object containing pipeline values
	 */
	@Path(value = "/tracer/{correlationID}",
			operations =
			@ApiOperation(
					httpMethod = "GET",
					authorizations = @Authorization("Basic"),
					nickname = "getTracer",
					value = "Retrieve trace information for an API invocation event specified by its correlationID.",
					produces = "application/json",
					params = {
							@Parameter(value = "Correlation ID of the request. Correlation ID can be retrieved from the transaction event of the request.", name = "correlationID", required = true, paramType = "path", dataType = "string", example = "APIGW:c1d3d2bd-0848-4bb6-85df-580f68c60c94:63")
					},
					responses = {
							@ApiResponse(code = 200, message = "It contains the input and output data of all stages for the runtime request.", response = TraceInfoByCorrelationIDResponse.class, addExamples = true),
							@ApiResponse(code = 404, message = "This status code indicates that the correlationID specified is not found in the API Gateway"),
							@ApiResponse(code = 401, message = "This status code indicates the authentication information is not provided or is invalid.")
					}
			)
	)
	@Override
	public void handleGetRequest(final IData pipeline) throws Exception {

		// Any failure, including one from the trace lookup, is logged and rethrown wrapped in a
		// BadRequestException.
		try{

			final IDataCursor cursor = pipeline.getCursor();
			// The path segment after /tracer/ arrives under $resourceID and is used as the
			// correlation ID.
			final String correlationID = IDataUtil.getString( cursor, "$resourceID" );
			logger.debugString(() -> "TraceResourceHandler.handleGetRequest called for correlationID : "+ correlationID);

			final TraceManager manager = new TraceManager();
			// The result maps names to lists of trace log entries; it is turned into JSON and then
			// into an IData document because the pipeline carries documents, not Java maps.
			final Map<String, List<SimpleTraceTree.TraceLog>> map = manager.getTraceLog(correlationID);
			final ObjectMapper mapper = new ObjectMapper();
			final String mapString = mapper.writeValueAsString(map);
			final IData response = APIGatewayServiceResponseUtils.getInstance().jsonStringToDocument(mapString);


			// The correlation ID has already been read, so clearing is safe here; afterwards the
			// pipeline holds only the trace document.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			IDataUtil.put(pipeline.getCursor(), "trace", response); //No i18n
		}catch (final Exception e){
			logger.errorString("Error while retrieving trace information : " + e.getMessage());
			logger.debugStackTrace(e.getMessage(), e);
			throw new BadRequestException(e);
		}
	 }

	/**
	 * Exports or imports tracer archive used to export or import API trace information.
	 * <p>
	 * @operationName Export or import API trace information
	 * @param pipeline IData object containing pipeline values
	 */
	@Paths(value = {
			@Path(value = "/tracer/archive",
			operations =
			@ApiOperation(
					httpMethod = "POST",
					authorizations = @Authorization("Basic"),
					nickname = "archiveTraceInfo",
					value = "Export trace data for the Correlation IDs specified in the request",
					consumes = "application/json",
					produces = "multipart/form-data",
					params = {
							@Parameter(value = "Request payload to archive tracer events.", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.tracer.ArchiveTraceInfoRequest", addExamples = true)
					},
					responses = {
							@ApiResponse(code = 200, message = "This prompts a download of the archive for the selected events."),
							@ApiResponse(code = 401, message = "This status code indicates that the authentication information is not provided or is invalid"),
							@ApiResponse(code = 500, message = "This status code indicates an error occurred while creating the export archive for the selected tracer events.")
					}
			)
	),
	@Path(value = "/tracer/import",
			operations =
			@ApiOperation(
					httpMethod = "POST",
					authorizations = @Authorization("Basic"),
					nickname = "importTraceInfo",
					value = "Import trace data from the given archive. This does not import the events in to the storage. It simply reads the archive and returns all the events and their tracing data in the archive.",
					consumes = "multipart/form-data",
					produces = "application/json",
					params = {
							@Parameter(value = "The import archive containing the exported tracer events.", name = "file", required = true, paramType = "formData", dataType = "file")
					},
					responses = {
							@ApiResponse(code = 200, message = "This response is returned when the archive has been read and processed successfully.", response = ImportTraceInfoResponse.class, addExamples = true),
							@ApiResponse(code = 401),
							@ApiResponse(code = 400, message = "A bad request error occurs if the imported archive could not be processed or if it is an invalid file or when the file size exceeds 50 MB."),
							@ApiResponse(code = 500, message = "This status code indicates that an error occurred while processing the imported archive.")
					}))
	})
	@Override
	public void handlePostRequest(final IData pipeline) throws Exception {
		final IDataCursor cursor = pipeline.getCursor();
		// For POST, $resourceID holds the last path segment, which selects archive or import.
		final String resourceID = IDataUtil.getString( cursor, "$resourceID" );

		// Comparing from the literal side means a missing resource ID falls through to the
		// unsupported branch rather than raising a NullPointerException.
		if ("archive".equals(resourceID)){
			archiveTraceInfo(pipeline);
		} else if ("import".equals(resourceID)){
			importTraceInfo(pipeline);
		}else{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Reads the uploaded multipart body part by part and hands each part to processPartData, which
	 * replaces the pipeline contents, so when several parts are present the last one processed
	 * decides the outputs.
	 */
	private void importTraceInfo(final IData pipeline) throws Exception {

		try{
			final IDataCursor pipelineCursor = pipeline.getCursor();
			// This is the raw request body; createMimeData parses it into a MIME object and
			// reports how many parts it has.
			final Object contentStream = IDataUtil.get(pipelineCursor, "contentStream");

			final IData mimeSrvcInput = IDataFactory.create();
			final IDataCursor mimeSrvcInputCursor = mimeSrvcInput.getCursor();
			IDataUtil.put(mimeSrvcInputCursor, "input", contentStream); //No i18N

			final IData responseIData = Service.doInvoke("apigateway.internalEsbServices", "createMimeData", mimeSrvcInput);//No i18N
			final IDataCursor cursor = responseIData.getCursor();
			final Object mimeData = IDataUtil.get(cursor, "mimeData"); //No i18N
			// If numParts is absent it defaults to -1, so the loop body never runs and the
			// pipeline is left unchanged, with no error raised.
			final int numParts = IDataUtil.getInt(cursor, "numParts", -1); //No i18N

			LOG_RES.logger().info("0001.0075", numParts);

			for(int index = 0; index < numParts; index++)
			{
				final IData extractContentInput = IDataFactory.create();
				final IDataCursor extractContentCursor = extractContentInput.getCursor();
				// Each call extracts a single part, by its zero-based index, from the same parsed
				// mimeData.
				IDataUtil.put(extractContentCursor, "index", index); //No i18N
				IDataUtil.put(extractContentCursor, "mimeData", mimeData); //No i18N

				final IData idata = Service.doInvoke("apigateway.internalEsbServices", "extractContent", extractContentInput);//No i18N
				// After the first part the pipeline holds that part's imported apiId and apiType,
				// so any later part is checked against those values rather than the request's.
				processPartData(idata , pipeline);
			}
		} catch (final BadRequestException e) {
			LOG_RES.logger().errorString(() -> "Error occurred while importing the correlation ID(s): " + e.getMessage());
			LOG_RES.logger().debugStackTrace("Error occurred while importing the correlation ID(s)", e); //No i18N
			throw e;
		} catch (final Exception e) {
			final String localizedMessage = LOG_RES.getLocalizedMessage("0300.0313");
			LOG_RES.logger().errorString(() -> localizedMessage + ": " + e.getMessage());
			LOG_RES.logger().debugStackTrace("Error occurred while importing the correlation ID(s)", e); //No i18n
			final BadRequestException badRequestException = new BadRequestException(localizedMessage, e);
			RESPONSE_UTILS.populateErrorResponse(400, badRequestException, pipeline);
			throw badRequestException;
		}
	}

	/**
	 * Unzips one multipart part and replaces the pipeline with the archive's apiId, apiType,
	 * transaction events and trace files; the finally block removes the temporary folder whether
	 * this succeeds or throws.
	 */
	private void processPartData(final IData idata, final IData pipeline) throws Exception{
		// These are read before the pipeline is cleared further down; they name the API the import
		// is expected to belong to.
		final String currentApiId = IDataUtil.getString(pipeline.getCursor(), API_ID);
		final String currentApiType = IDataUtil.getString(pipeline.getCursor(), API_TYPE);

		final IDataCursor cur = idata.getCursor();
		// The part's headers arrive as a JSON string and are mapped onto ContentHeader to obtain
		// the Content-Disposition value.
		final String header = IDataUtil.getString(cur, "headers"); //No i18N

		final ObjectMapper mapper = new ObjectMapper();
		final ContentHeader contentHeader = mapper.readValue(header, ContentHeader.class);

		final ContentDisposition contentDisposition = new ContentDisposition(contentHeader.getContentDisposition());

		final String tmpFolder = BaseUtils.createTempFolder();
		try {
		// Creates the folder if createTempFolder has not already done so; an existing folder is
		// not an error.
		Files.createDirectories(java.nio.file.Paths.get(tmpFolder));

		// Only the form field named file is unzipped; for any other part the folder stays empty
		// and the scan below finds no files.
		if("file".equals(contentDisposition.getParameter("name"))) //No i18N
		{
			try(final ByteArrayInputStream contentObj = (ByteArrayInputStream) IDataUtil.get(cur, "content"); //No i18N
				)
			{
				// available() on a byte array stream gives the remaining bytes, and dividing by
				// 1024 gives kilobytes, so the limit is 50000 KB; for example 51,200,000 bytes
				// gives 50000.0, which passes because the check is strictly greater.
				final double fileSizeInMB = contentObj.available()/1024.0;
				if(fileSizeInMB > 50000) //Allow 50 MB file only
				{
					final String localizedMessage = LOG_RES.getLocalizedMessage("0300.0315", "50 MB");
					final BadRequestException badRequestException = new BadRequestException(localizedMessage);
					RESPONSE_UTILS.populateErrorResponse(400, badRequestException, pipeline);
					throw badRequestException;
				}
				// The stream is closed by try-with-resources once unzipping returns or throws.
				FileUtil.unzip(contentObj,tmpFolder);
			}
		}

		String transactionEventsJson = "";
		final File directory = new File(tmpFolder);
		final List<Map> traceInfoList = new ArrayList<>();
		final ObjectMapper objectMapper = new ObjectMapper();

		// Only the top level of the folder is scanned: transaction_events.json is kept as text,
		// and every other file is parsed as one trace map, in whatever order listFiles returns.
		for (final File file : directory.listFiles()) {
			if( (TRANSACTION_EVENTS+".json").equals(file.getName()))
			{
				transactionEventsJson = FileUtils.readFileToString(file, BaseUtils.getAPIGatewayCharsetEncoding());
			}
			else {
				final String traceInfoStr = FileUtils.readFileToString(file, BaseUtils.getAPIGatewayCharsetEncoding());
				traceInfoList.add(objectMapper.readValue(traceInfoStr, Map.class)) ;
			}
		}

		// The summary holds the apiId, the apiType and the transaction_events list written by
		// archiveTraceInfo.
		final Map transactionEvent =objectMapper.readValue(transactionEventsJson, Map.class);
		final Object importedEventApiId = transactionEvent.get(API_ID);
		final Object importedEventApiType = transactionEvent.get(API_TYPE);

		// The identity check runs only when the request named both an API id and an API type; if
		// either is null or empty, any archive is accepted.
		if(CollectionUtils.neitherNullNorEmpty(currentApiId) && CollectionUtils.neitherNullNorEmpty(currentApiType))
		{
			// A mismatch in either value rejects the archive, and the message names the imported
			// id and type.
			if(!(currentApiType.equals(importedEventApiType)) || (!currentApiId.equals(importedEventApiId)) )//No i18N
			{
				final String localizedMessage = LOG_RES.getLocalizedMessage("0300.0314",importedEventApiId,importedEventApiType);
				final BadRequestException badRequestException = new BadRequestException(localizedMessage);
				RESPONSE_UTILS.populateErrorResponse(400, badRequestException, pipeline);
				throw badRequestException;
			}
		}

		// Clearing comes after every check because the request's apiId and apiType were needed for
		// the comparison above.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		IDataUtil.put(pipeline.getCursor(), API_ID, importedEventApiId); //No i18n
		IDataUtil.put(pipeline.getCursor(), API_TYPE, importedEventApiType); //No i18n

		// The events list is taken out of the summary map and serialized again so it can be
		// converted into a pipeline document.
		final IData transactionEvents = APIGatewayServiceResponseUtils.getInstance().jsonStringToDocument(objectMapper.writeValueAsString(transactionEvent.get(TRANSACTION_EVENTS)));
		IDataUtil.put(pipeline.getCursor(), TRANSACTION_EVENTS, transactionEvents); //No i18n

		// Trace maps are placed under traceInfo in the order the files were listed.
		final IData traceInfoIData = APIGatewayServiceResponseUtils.getInstance().jsonStringToDocument(objectMapper.writeValueAsString(traceInfoList));
		IDataUtil.put(pipeline.getCursor(), "traceInfo", traceInfoIData); //No i18n
		} finally {
		// Runs on every exit path, including thrown exceptions, to remove the extracted files.
		FileUtils.deleteDirectory(new File(tmpFolder));
		}
	}

	/**
	 * Builds the export zip for the requested correlation IDs, sets it as the HTTP response and
	 * adds a download header; any exception is logged and rethrown as it is.
	 */
	private void archiveTraceInfo(final IData pipeline) throws Exception{
		try{
			final IData[] correlationIDs = IDataUtil.getIDataArray(pipeline.getCursor(), "correlationIDs"); //No i18N

			//throw exception if no correlation ID's in the request
			if(correlationIDs == null || correlationIDs.length == 0)
			{
				// A missing or empty correlationIDs list is rejected before any temporary folder
				// is made.
				throw new BadRequestException(LOG_RES.getLocalizedMessage("0004.0091"));
			}

			final TraceManager manager = new TraceManager();
			final String tmpFolder = BaseUtils.createTempFolder();
			try {
			Files.createDirectories(java.nio.file.Paths.get(tmpFolder));
			// The names collected here are exactly the set that is zipped later; two identical
			// correlation IDs write the same file twice and keep one entry, while both still
			// appear in the events list.
			final Set<String> fileNames = new HashSet<>();
			final Map<String, Object> transactionDataWrapper = new HashMap<>();
			final List<Map> transactionDataList = new ArrayList<>();

			for (final IData correlationIData : correlationIDs) {
				final Map<String,Object> transactionData = new HashMap<>();
				final String correlationID = IDataUtil.getString(correlationIData.getCursor(), "correlationID");
				transactionData.put("correlationID", correlationID);
				transactionData.put("status", IDataUtil.getString(correlationIData.getCursor(), "status"));
				// An absent statusCode becomes 0 and an absent creationDate becomes -1, so every
				// event entry has both keys.
				transactionData.put("statusCode", IDataUtil.getInt(correlationIData.getCursor(), "statusCode", 0));
				transactionData.put("creationDate",IDataUtil.getLong(correlationIData.getCursor(), "creationDate", -1L ));

				final Map<String, List<SimpleTraceTree.TraceLog>> map = manager.getTraceLog(correlationID);
				final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
				final String mapString = mapper.writeValueAsString(map);
				// Colons are stripped to form the file name, so for example APIGW:abc:63 becomes
				// APIGWabc63.json.
				final String fileName = correlationID.replace(":", "")+".json";
				// resolveInFolder rejects any name that would land outside the temporary folder
				// before anything is written.
				Files.write(resolveInFolder(tmpFolder, fileName), mapString .getBytes(BaseUtils.getAPIGatewayCharsetEncoding()));
				fileNames.add(fileName);
				transactionDataList.add(transactionData);
			}
			// These summary keys match the ones processPartData reads back on import.
			transactionDataWrapper.put("apiId", IDataUtil.getString(pipeline.getCursor(), "apiId")); //No i18n
			transactionDataWrapper.put("apiType", IDataUtil.getString(pipeline.getCursor(), "apiType")); //No i18n
			transactionDataWrapper.put(TRANSACTION_EVENTS, transactionDataList);
			final String transactionDataJsonStr = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(transactionDataWrapper);
			final String fileName = TRANSACTION_EVENTS+".json";
			// The summary file name is fixed, so it is written without the folder check used for
			// correlation IDs.
			Files.write(java.nio.file.Paths.get(tmpFolder+File.separator+fileName), transactionDataJsonStr.getBytes(BaseUtils.getAPIGatewayCharsetEncoding()));
			fileNames.add(fileName);
			// Only the names in fileNames go into the zip, which is returned as a byte array.
			final byte[] zipData = FileUtil.createZipFileAsBytes(tmpFolder, fileNames, logger);
			// Clears the request values before the response is set with the zip bytes and the
			// application/zip content type.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			final IData input = IDataFactory.create();
			final IDataCursor idc = input.getCursor();
			idc.insertAfter("responseBytes", zipData); //No i18N
			idc.insertAfter("contentType", "application/zip"); //No i18N
			idc.destroy();
			Service.doInvoke("pub.flow", "setResponse2", input);
			} finally {
			// Deletes the temporary files once the zip bytes are in memory, whether or not setting
			// the response succeeded.
			FileUtils.deleteDirectory(new File(tmpFolder));
			}
			// The download header is added only after the response body has been set and the
			// folder removed; it names the file requests.zip.
			final IData name = IDataFactory.create();
			final IDataCursor nameCursor = name.getCursor();
			nameCursor.insertAfter("fieldName", "Content-Disposition"); //No i18N
			nameCursor.insertAfter("fieldValue", "attachment; filename=\"requests.zip\""); //No i18N
			nameCursor.destroy();
			Service.doInvoke("pub.flow", "setResponseHeader", name); //No i18N
		} catch (final Exception e)
		{
			LOG_RES.logger().errorString(() -> "Error occurred while exporting the correlation ID(s): " + e.getMessage());
			LOG_RES.logger().debugStackTrace("Error occurred while exporting the correlation ID(s)", e); //No i18N
			throw e;
		}
	}

	/**
	 * Resolves fileName against the absolute, normalized folder and returns the result only if it
	 * lies strictly inside that folder; for example ../x.json normalizes to the parent and is
	 * rejected with a BadRequestException, as is a name that resolves to the folder itself.
	 */
	private static java.nio.file.Path resolveInFolder(final String folder, final String fileName) throws Exception {
		final java.nio.file.Path base = java.nio.file.Paths.get(folder).toAbsolutePath().normalize();
		final java.nio.file.Path target = base.resolve(fileName).normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new BadRequestException("Invalid correlation ID: " + fileName); //No i18N
		}
		return target;
	}

	/**
	 * No PUT or DELETE operations exist for tracer resources; both always throw
	 * UnsupportedOperationException.
	 */
	@Override
	public void handlePutRequest(final IData pipeline) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public int handleDeleteRequest(final IData pipeline) throws Exception {
		 throw new UnsupportedOperationException();
	}
}
