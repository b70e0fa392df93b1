/*
 * Answers read-only GET queries over transaction events. The "$resourceID" value in the pipeline
 * picks between a paged search and a grouped count. handleGetRequest looks up the
 * TransactionManager and a converter in the bean registry and builds a filter map with
 * processInput. It then queries the manager and writes the converted results back into the same
 * pipeline after clearing it. POST and PUT leave the pipeline untouched, and DELETE reports 0.
 * Each method opens its own pipeline cursor and destroys it in a finally block.
 */
package com.zallador.apigateway.is.rest.resource.handler.transactions;

import com.zallador.apigateway.api.model.event.TransactionEvent;
import com.zallador.apigateway.api.model.event.TransactionResponse;
import com.zallador.apigateway.core.manager.TransactionManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.converter.TransactionConvertor;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * RESTful Swagger handler for Transactions
 * This Handler specifies the get method details
 */

public class TransactionsResourceHandler implements IResourceHandler {

	/**
	 * These two URLs feed only the Swagger annotations; handleGetRequest dispatches on the bare
	 * "_search" and "_count" tokens instead.
	 */
	private static final String TRANSACTION_SEARCH_URL = "/transactionalEvents/_search";

	private static final String TRANSACTION_COUNT_URL = "/transactionalEvents/_count";

	private static final String TRANSACTION_SEARCH = "_search";

	private static final String TRANSACTION_COUNT = "_count";

	private static final String API_ID = "apiId";

	private static final String API_NAME = "apiName";

	private static final String API_VERSION = "apiVersion";

	private static final String APPLICATION_NAME = "applicationName";

	private static final String PACKAGE_NAME = "packageName";

	private static final String APPLICATION_ID = "applicationId";

	private static final String COMSUMER_IP = "consumerIp";

	private static final String STATUS = "status";

	private static final String REQ_PAYLOAD = "reqPayload";

	private static final String RES_PAYLOAD = "resPayload";

	private static final String TOTAL_DATA_SIZE = "totalDataSize";

	private static final String RESPONSE_CODE = "responseCode";

	private static final String CREATION_DATE = "creationDate";

	private static final String TOTAL_TIME = "totalTime";

	private static final String PROVIDER_TIME = "providerTime";
	
	private static final String OPERATION_NAME = "operationName";
	
	private static final String HTTP_METHOD = "httpMethod";
	
	private static final String PACKAGE_ID = "packageId";
	
	private static final String PLAN_NAME = "planName";
	
	private static final String PLAN_ID = "planId";
	
	private static final String FROM_DATE = "fromDate";
	
	private static final String TO_DATE = "toDate";
	
	private static final String SERVICE_ID = "serverID";
	
	private static final String APPLICATION_IP = "applicationIp";
	
	private static final String NATIVE_URL = "nativeURL";
	
	private static final String FROM = "from";
	
	private static final String SIZE = "size";

	/**
	 * Fields the manager is asked to return for a search. These are RESPONSE_FIELDS plus
	 * APPLICATION_IP, SERVICE_ID and NATIVE_URL, so those three come back in results but are never
	 * read as filters.
	 */
	private static final String[] FIELDS = { API_NAME, API_VERSION, API_ID, APPLICATION_NAME, PACKAGE_NAME, APPLICATION_ID, COMSUMER_IP, STATUS,
			TOTAL_DATA_SIZE, RESPONSE_CODE, HTTP_METHOD, PACKAGE_ID, PLAN_NAME, PLAN_ID, OPERATION_NAME, CREATION_DATE, TOTAL_TIME, PROVIDER_TIME, APPLICATION_IP, SERVICE_ID, NATIVE_URL};

	/**
	 * The only pipeline keys processInput reads as filters; any other key except the sort and date
	 * keys is ignored.
	 */
	private static final String[] RESPONSE_FIELDS = { API_NAME, API_VERSION, API_ID, APPLICATION_NAME, PACKAGE_NAME, APPLICATION_ID, COMSUMER_IP, STATUS,
			TOTAL_DATA_SIZE, RESPONSE_CODE, HTTP_METHOD, PACKAGE_ID, PLAN_NAME, PLAN_ID, OPERATION_NAME, CREATION_DATE, TOTAL_TIME, PROVIDER_TIME };

	/**
	 * Grouping order for the count query. Each call copies it into a new mutable LinkedList, so
	 * the shared array is never handed out directly.
	 */
	private static final String[] AGGREGATIONHEIRARCHY = { API_ID, API_NAME, API_VERSION };

	/**
	 * Serves both for info logging and for building the localized messages placed in exceptions
	 * and in the empty-count reply, keyed by message code.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(TransactionsResourceHandler.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * POST and PUT are accepted but do nothing, so the pipeline comes back as it went in.
	 */
	@Override
	public void handlePostRequest(IData pipeline) throws Exception { }

	@Override
	public void handlePutRequest(IData pipeline) throws Exception { }

	/**
	 * These annotations only document the two GET paths. The real checks, including the required
	 * fromDate and toDate, happen in processInput.
	 */
	@Paths({
		@Path(value = TRANSACTION_SEARCH_URL, operations = 
			@ApiOperation(
				authorizations = @Authorization("Basic"), 
				nickname = "getTransactions", 
				consumes = "application/json", 
				produces = "application/json", 
				responses = { 
					@ApiResponse(code = 200, response = TransactionEvent.class), 
					@ApiResponse(code = 401), 
					@ApiResponse(code = 400) 
				}, 
				params = { 
					@Parameter(name = API_NAME, dataType = "string", paramType = "query", example = API_NAME + "=PetStore"), 
					@Parameter(name = API_VERSION, dataType = "string", paramType = "query", example = API_VERSION + "=1.0"), 
					@Parameter(name = API_ID, dataType = "string", paramType = "query", example = API_ID + "=105e99ee-0e1b-4afa-8ff3-4322cf296558"), 
					@Parameter(name = APPLICATION_NAME, dataType = "string", paramType = "query", example = APPLICATION_NAME + "=HostBasedIdentifier"), 
					@Parameter(name = APPLICATION_ID, dataType = "string", paramType = "query", example = APPLICATION_ID + "=995e99ee-0e1b-4afa-8ff3-4322cf296587"), 
					@Parameter(name = PACKAGE_NAME, dataType = "string", paramType = "query", example = "pakageName=TravelPackage"), 
					@Parameter(name = PACKAGE_ID, dataType = "string", paramType = "query", example = "packageId=685023ee-0e1b-4afa-8ff3-4322cf296566"), 
					@Parameter(name = PLAN_NAME, dataType = "string", paramType = "query", example = PLAN_NAME + "=GoldPlan"), 
					@Parameter(name = PLAN_ID, dataType = "string", paramType = "query", example = PLAN_ID + "=785e99ee-0e1b-4afa-8ff3-4322cf296566"), 
					@Parameter(name = FROM, dataType = "integer", format = "int32", paramType = "query", example = FROM + "=0"), 
					@Parameter(name = SIZE, dataType = "integer", format = "int32", paramType = "query", example = SIZE + "=1"), 
					@Parameter(name = FROM_DATE, required = true, dataType = "string", format = "date", paramType = "query", example = FROM_DATE+"=2017-02-26"),
					@Parameter(name = TO_DATE, required = true, dataType = "string", format = "date", paramType = "query", example = TO_DATE+"=2017-02-27"),
				}
			)
		), 
		@Path(value = TRANSACTION_COUNT_URL, operations = 
			@ApiOperation(
				authorizations = @Authorization("Basic"), 
				nickname = "getTransactionsCount", 
				consumes = "application/json", 
				produces = "application/json", 
				responses = { 
					@ApiResponse(code = 200, response = TransactionResponse.class), 
					@ApiResponse(code = 401), 
					@ApiResponse(code = 400) 
				}, 
				params = { 
					@Parameter(name = API_NAME, dataType = "string", paramType = "query", example = API_NAME + "=PetStore"), 
					@Parameter(name = API_VERSION, dataType = "string", paramType = "query", example = API_VERSION + "=1.0"), 
					@Parameter(name = API_ID, dataType = "string", paramType = "query", example = API_ID + "=105e99ee-0e1b-4afa-8ff3-4322cf296558"), 
					@Parameter(name = APPLICATION_NAME, dataType = "string", paramType = "query", example = APPLICATION_NAME + "=HostBasedIdentifier"), 
					@Parameter(name = APPLICATION_ID, dataType = "string", paramType = "query", example = APPLICATION_ID + "=995e99ee-0e1b-4afa-8ff3-4322cf296587"), 
					@Parameter(name = PACKAGE_NAME, dataType = "string", paramType = "query", example = "pakageName=TravelPackage"), 
					@Parameter(name = PACKAGE_ID, dataType = "string", paramType = "query", example = "apiId=685023ee-0e1b-4afa-8ff3-4322cf296566"), 
					@Parameter(name = PLAN_NAME, dataType = "string", paramType = "query", example = PLAN_NAME + "=GoldPlan"), 
					@Parameter(name = PLAN_ID, dataType = "string", paramType = "query", example = PLAN_ID + "=785e99ee-0e1b-4afa-8ff3-4322cf296566"), 
					@Parameter(name = FROM_DATE, required = true, dataType = "string", format = "date", paramType = "query", example = FROM_DATE+"=2017-02-26 or "+FROM_DATE+"=1488091324"),
					@Parameter(name = TO_DATE, required = true, dataType = "string", format = "date", paramType = "query", example = TO_DATE+"=2017-02-27 or "+TO_DATE+"=1488177724"),
				}
			)
		) 
	})
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {

		// The manager is fetched from the bean registry on every request rather than held in a
		// field.
		TransactionManager transactionManager = (TransactionManager) BeanConfigUtil.getInstance().getBean("transactionManager");

		IDataCursor pipelineCursor = pipeline.getCursor();
		try {
		
		String resourceId = IDataUtil.getString(pipelineCursor, "$resourceID");
		// An absent "from" defaults to 0 and an absent "size" defaults to -1. The -1 is passed to
		// the manager unchanged.
		int from = IDataUtil.getInt(pipelineCursor, FROM, 0);
		int size = IDataUtil.getInt(pipelineCursor, SIZE, -1);

		// Filters are validated before the resource id is checked. So an unknown id sent with no
		// filters fails with BadRequest, not NotFound.
		Map<String, String> filterKeyValuePairs = processInput(pipeline);

		Converter transactionConveter = getTransactionConveter();

		List<TransactionEvent> transactionEvents = null;

		// Count branch: the pipeline is cleared before the query, so the inputs are gone even when
		// the query fails. From and size are then forced to 0 and -1 whatever the caller sent.
		if (TRANSACTION_COUNT.equals(resourceId)) {
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			List<TransactionResponse> countList;
			try {
				from = 0;
				size = -1;
				countList = transactionManager.getTransactionCount(filterKeyValuePairs, new LinkedList<String>(Arrays.asList(AGGREGATIONHEIRARCHY)),
						from, size);
			} catch (Exception e) {
				// Every manager failure is logged at info and rethrown as BadRequestException,
				// with the original kept as its cause.
				LOG_RES.logger().info("0300.9999", new Object[] { e.getMessage() });
				throw new BadRequestException(e.getMessage(), e);
			}
			// The cast needs the factory to return a TransactionConvertor for TRANSACTIONS; any
			// other Converter would raise ClassCastException here.
			if (!countList.isEmpty()) {
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				((TransactionConvertor) transactionConveter).convertResponseToIDataArray(countList.toArray(), pipelineCursor);
			} else {
				// With no groups found, the reply holds a single "count" key carrying the
				// localized message text instead of data.
				IDataUtil.put(pipelineCursor, "count", LOG_RES.newMessage("0300.0128").getMessage());
			}
		} else if (TRANSACTION_SEARCH.equals(resourceId)) {
			try {
				// Negative paging inputs are normalized. For example, from=-3 becomes 0 and
				// size=-5 becomes -1, the same value as an absent size.
				if (from < 0) {
					from = 0;
				}
				if (size < 0) {
					size = -1;
				}
				transactionEvents = transactionManager.getTransactionList(filterKeyValuePairs, FIELDS, from, size);
			} catch (Exception e) {
				LOG_RES.logger().info("0300.9999", new Object[] { e.getMessage() });
				throw new BadRequestException(e.getMessage(), e);
			}
			// Unlike the count branch, the pipeline is cleared only after a successful query, so a
			// failed search leaves the request inputs in place.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			transactionConveter.convertToIDataArray(transactionEvents.toArray(), pipelineCursor);
		} else {
			// Any id other than "_search" or "_count" is logged and rejected with
			// NotFoundException, whose message names that id.
			LocalizedMessage msg = LOG_RES.newMessage("0300.0010", new Object[] { resourceId });
			LOG_RES.logger().info("0300.0010", new Object[] { resourceId });
			throw new NotFoundException(msg.getMessage());
		}
		} finally {
			// Runs on every path, including the exceptions thrown above.
			pipelineCursor.destroy();
		}
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// DELETE performs no action and always reports 0.
		return 0;
	}

	/**
	 * Builds the filter map in three passes: response-field filters, then the date range, then
	 * optional sort keys. It throws BadRequestException when a required part is missing.
	 */
	private static Map<String, String> processInput(IData pipeline) throws BadRequestException {
		List<String> keyList = new ArrayList<String>(Arrays.asList(RESPONSE_FIELDS));
		List<String> sortRelatedList = new ArrayList<String>(Arrays.asList(new String[] { "sortByField", "sortOrder" }));
		List<String> rangeList = new ArrayList<String>(Arrays.asList(new String[] { FROM_DATE, TO_DATE }));
		
		Map<String, String> filterKeyValuePairs = new HashMap<String, String>();
		Map<String, String> rangeKeyValuePairs = new HashMap<String, String>();
		String value = null;
		IDataCursor pipelineCursor = pipeline.getCursor();
		try {
		// Only keys with a non-null value are kept, so an empty string still counts as a filter.
		for (String key : keyList) {
			value = IDataUtil.getString(pipelineCursor, key);
			if (value != null) {
				filterKeyValuePairs.put(key, value);
			}
		}
		// At least one response-field filter is required. A request giving only fromDate and
		// toDate is rejected with message 0300.0126.
		if (filterKeyValuePairs.size() < 1) {
			LocalizedMessage msg = LOG_RES.newMessage("0300.0126");
			LOG_RES.logger().info("0300.0126");
			throw new BadRequestException(msg.getMessage());
		}
		for (String key : rangeList) {
			value = IDataUtil.getString(pipelineCursor, key);
			if (value != null) {
				rangeKeyValuePairs.put(key, value);
			}
		}
		// Both date bounds must be present. Supplying only fromDate, for example, leaves one entry
		// and fails with message 0300.0137.
		if(rangeKeyValuePairs.size() < 2) {
			LocalizedMessage msg = LOG_RES.newMessage("0300.0137");
			LOG_RES.logger().info("0300.0137");
			throw new BadRequestException(msg.getMessage());
		} 
		// Sort keys are read after both checks, so sortByField or sortOrder alone never meets the
		// filter requirement.
		for (String key : sortRelatedList) {
			value = IDataUtil.getString(pipelineCursor, key);
			if (value != null) {
				filterKeyValuePairs.put(key, value);
			}
		}
		// The dates are merged last. Their keys are not in RESPONSE_FIELDS, so no filter value is
		// overwritten.
		filterKeyValuePairs.putAll(rangeKeyValuePairs);
		return filterKeyValuePairs;
		} finally {
			// This cursor is separate from the caller's and is released here whatever the outcome.
			pipelineCursor.destroy();
		}
	}

	/**
	 * A converter for the TRANSACTIONS resource type is taken from the factory bean on each
	 * request.
	 */
	private Converter getTransactionConveter() {

		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.TRANSACTIONS);

	}

}
