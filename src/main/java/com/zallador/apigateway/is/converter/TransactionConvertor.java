/*
 * Serializes TransactionEvent and TransactionResponse objects to JSON and then converts them into
 * pipeline documents. A single event goes under "transaction", an array of events goes under
 * "transaction" as an IData array, and an array of responses goes under "count". Reading from the
 * pipeline is not supported: convertToObject returns null.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.event.TransactionEvent;
import com.zallador.apigateway.api.model.event.TransactionResponse;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TransactionConvertor extends AbstractConverter {
	public static final String BEAN_NAME = "transactionConvertor";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyActionConverter.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		return null;
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		// A null event adds nothing to the pipeline.
		if (object == null) {
			return;
		}
		// Any object that is not a TransactionEvent throws a ClassCastException here. That
		// exception is outside the try block, so it is not turned into a BadRequestException.
		TransactionEvent transactionEvent = (TransactionEvent) object;
		ObjectMapper mapper = new ObjectMapper();
		// Declared outside the try so the catch blocks can put the payload into the log message.
		// If writeValueAsString itself fails, the payload is still null in that message.
		String transactionEventResponsePayload = null;
		
		try {
			transactionEventResponsePayload = mapper.writeValueAsString(transactionEvent);
			IData transactionEventIData = jsonStringToDocument(transactionEventResponsePayload);
			IDataUtil.put(pipelineCursor, "transaction", transactionEventIData);

		} catch (JsonGenerationException e) {
			// JsonGenerationException and JsonMappingException are subclasses of IOException, so
			// they must be caught before it. All three handlers log the same message and rethrow
			// the exception wrapped in a BadRequestException.
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", transactionEventResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (JsonMappingException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", transactionEventResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (IOException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", transactionEventResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		}
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

		List<IData> transactionsData = new ArrayList<IData>();
		ObjectMapper mapper = new ObjectMapper();
		// Each element is cast and converted in order, so the output array matches the input
		// order. An empty input array puts an empty array under "transaction".
		for (Object object : objects) {
			TransactionEvent transactionEvent = (TransactionEvent) object;
			String transactionEventResponsePayload = mapper.writeValueAsString(transactionEvent);
			IData transactionEventIData = jsonStringToDocument(transactionEventResponsePayload);
			transactionsData.add(transactionEventIData);
		}
		// This uses the same key as convertToIData, so the value under "transaction" is a single
		// document or an array depending on which method the caller used. Serialization exceptions
		// here propagate unwrapped.
		IDataUtil.put(pipelineCursor, "transaction", transactionsData.toArray(new IData[transactionsData.size()]));
	}

	
	/**
	 * Follows the same steps as convertToIDataArray, but for TransactionResponse elements, and
	 * stores the result under "count". Exceptions are not wrapped here either.
	 */
	public void convertResponseToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

		List<IData> transactionsCountData = new ArrayList<IData>();
		ObjectMapper mapper = new ObjectMapper();
		for (Object object : objects) {
			TransactionResponse transactionResposne = (TransactionResponse) object;
			String transactionEventResponsePayload = mapper.writeValueAsString(transactionResposne);
			IData transactionEventIData = jsonStringToDocument(transactionEventResponsePayload);
			transactionsCountData.add(transactionEventIData);
		}
		IDataUtil.put(pipelineCursor, "count", transactionsCountData.toArray(new IData[transactionsCountData.size()]));
	}
}
