/*
 * Handles the REST operations on stored API documents: each handler reads its input from the
 * shared IData pipeline, works through the document manager bean, and writes its result or an
 * error body back into that same pipeline. POST, PUT and PATCH first turn the request body into a
 * validated APIDocument through the converter, then check the $resourceID path value, call the
 * manager, clear the pipeline and put back only the document id. GET and DELETE use only the path
 * id. Manager and converter beans are looked up from BeanConfigUtil on every call rather than held
 * in fields. Each handler opens one pipeline cursor and destroys it before any normal return.
 */
package com.zallador.apigateway.is.rest.resource.handler.apidocuments;

import com.zallador.apigateway.api.model.APIDocument;
import com.zallador.apigateway.api.model.swaggerDoc.Document;
import com.zallador.apigateway.core.manager.APIDocumentManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <pre>
 * REST resource handler for API documents
 * </pre>
 */
public class APIDocumentResourceHandler implements IResourceHandler {
	/**
	 * Logger and message source for this handler; codes such as 0005.0040 passed to it select the
	 * logged or localized message text.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIDocumentResourceHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);	
	/**
	 * Pipeline key read by every handler as the document id from the request path; whether it is
	 * present decides between single-document and collection behaviour.
	 */
	public static final String RESOURCE_ID = "$resourceID";
	public static final String DOCUMENT_IDS = "documentIds";
	private final static String COMMA_SPACES_REGEX = ",\\s*";
	/**
	 * Shared singleton used to write error bodies into the pipeline and to set the HTTP response
	 * status code.
	 */
	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();
	
	/**
	 * Creates a new document from the request body. Conversion runs before the id check, so a bad
	 * body fails with the converter's exception even on a path that carries an id. Any non-null
	 * $resourceID, for example from POST /documents/abc, is refused with
	 * MethodNotAllowedException. Any exception from create is logged and turned into a 400 error
	 * response rather than thrown, so the method returns normally.
	 */
	@Override
	@Path(
		value = "/documents",
		operations = @ApiOperation(
			httpMethod = "POST",
			authorizations = { @Authorization("Basic") },
			nickname = "storeDocument",
			value = "Stores the provided document in API Gateway.",
			consumes = "application/json",
			produces = "application/json",
			params = @Parameter(
				value = "The request payload to store the document in API Gateway.",
				name = "body",
				required = true,
				paramType = "body",
				dataType = "com.zallador.apigateway.api.model.APIDocument",
				addExamples = true
			),
			responses = {
					@ApiResponse(
							code = 200,
							message = "This status code indicates that the given document has been stored successfully in API Gateway.",
							response = Document.class,
							addExamples = true
						),
					@ApiResponse(
						code = 400,
						message = "This status code indicates invalid request or bad input."
					),
					@ApiResponse(
						code = 401,
						message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
					),
					@ApiResponse(
							code = 404,
							message = "This status code indicates that the requested resource is not found."
						),
					@ApiResponse(
							code = 405,
							message = "This status code indicates that the requested HTTP method is not supported for the resource."
						),
					@ApiResponse(
							code = 500,
							message = "This status code indicates an error occurred while storing the given document in API Gateway."
						)
				}
			
			)
	)
	
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		Converter apiDocumentConverter = getAPIDocumentConverter();
		APIDocument document;
		try {
			// convertAndValidate reads the body fields through the cursor; if it throws, the
			// cursor is destroyed here before rethrowing, because the cleanup at the end of the
			// method is never reached.
			document = (APIDocument)apiDocumentConverter.convertAndValidate(pipelineCursor);
		} catch (Exception exception) {
			pipelineCursor.destroy();
			throw exception;
		}
		
		final APIDocumentManager documentManager = (APIDocumentManager)BeanConfigUtil.getInstance().getBean("apiDocumentManager");
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		// POST targets the collection, so only a null id passes; even an empty string counts as
		// present here, while PUT and PATCH treat an empty id as missing.
		String resourceId = IDataUtil.getString(pipelineCursor, RESOURCE_ID);
		if (resourceId != null) {
			// The cursor must be destroyed before throwing, since the final destroy below is
			// skipped on this path.
			pipelineCursor.destroy();
			throw new MethodNotAllowedException("");
		}

		try {	
			// The id is read from the document after create returns, so whatever id create leaves
			// on the object is the one sent back.
			documentManager.create(document);
			
			//pipeline has already been used for doing conversion and validation now
			//of the input data. now cleared for publishing the message out.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
					
			final String id = document.getId();
			// Written through the cursor opened before the pipeline was cleared, so after a
			// successful create the id is what the caller gets back.
			IDataUtil.put(pipelineCursor, "id", id);
		} catch(IllegalArgumentException exception) {
			// Both catch branches log code 0005.0040 and answer 400 with the exception as the
			// error body; exception.getCause() is passed as the throwable and is null when the
			// exception has no cause.
			LOG_RES.logger().error("0005.0040", new Object[] {exception.getMessage()}, exception.getCause());
			responseUtils.populateErrorResponse(400, exception, pipeline);
		} catch (Exception exception) {
			LOG_RES.logger().error("0005.0040", new Object[] {exception.getMessage()}, exception.getCause());
			responseUtils.populateErrorResponse(400, exception, pipeline);
		}
		
		// Reached both after success and after an error response, because neither catch branch
		// rethrows.
		pipelineCursor.destroy();
	}
	
	/**
	 * Replaces a stored document with the request body. The path id is only checked for presence;
	 * update receives the converted document alone, not the resourceId value. A missing or empty
	 * id gives MethodNotAllowedException, and failures inside update become 400 error responses,
	 * as in POST.
	 */
	@Override
	@Path(
		value = "/documents/{documentId}",
		operations = @ApiOperation(
			httpMethod = "PUT",
			authorizations = { @Authorization("Basic") },
			nickname = "updateDocumentContent",
			value = "Update the stored document in API Gateway.",
			consumes = "application/json",
			produces = "application/json",
			params = { 
					@Parameter(
							value = "The unique identifier of the document to update",
							name = "documentId",
							required = true,
							paramType = "path",
							dataType = "string",
							example = "353bd366-47d4-4703-aecf-9cb40cdcc864"
						),
					@Parameter(
							value = "The request payload to update the document in API Gateway.",
							name = "body",
							required = true,
							paramType = "body",
							dataType = "com.zallador.apigateway.api.model.APIDocument",
							addExamples = true
						)
					},
			responses = {
					@ApiResponse(
							code = 200,
							message = "This status code indicates that the given document has been updated successfully in API Gateway.",
							response = Document.class,
							addExamples = true
						),
					@ApiResponse(
						code = 400,
						message = "This status code indicates invalid request or bad input."
					),
					@ApiResponse(
						code = 401,
						message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
					),
					@ApiResponse(
							code = 404,
							message = "This status code indicates that the requested resource is not found."
						),
					@ApiResponse(
							code = 405,
							message = "This status code indicates that the requested HTTP method is not supported for the resource."
						),
					@ApiResponse(
							code = 500,
							message = "This status code indicates an error occurred while updating the given document in API Gateway."
						)
				}
			)
	)
	public void handlePutRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		Converter apiDocumentConverter = getAPIDocumentConverter();
		// Conversion comes before the id check, as in POST, so body errors surface before a
		// missing-id error.
		APIDocument document = (APIDocument)apiDocumentConverter.convertAndValidate(pipelineCursor);
		
		final APIDocumentManager documentManager = (APIDocumentManager)BeanConfigUtil.getInstance().getBean("apiDocumentManager");		
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		String resourceId = IDataUtil.getString(pipelineCursor, RESOURCE_ID);
		// An empty string is treated like a missing id, so a blank path segment is refused the
		// same way as no segment at all.
		if (resourceId == null || resourceId.isEmpty()) {
			throw new MethodNotAllowedException("");
		}

		try {	
			// If update throws, the pipeline is not cleared, and the error body is added next to
			// the request data.
			documentManager.update(document);
			//pipeline has already been used for doing conversion and validation now
			//of the input data. now cleared for publishing the message out.			
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
			final String id = document.getId();
			// On success the pipeline holds only this id.
			IDataUtil.put(pipelineCursor, "id", id);
		} catch(IllegalArgumentException exception) {
			LOG_RES.logger().error("0005.0040", new Object[] {exception.getMessage()}, exception.getCause());
			responseUtils.populateErrorResponse(400, exception, pipeline);
		} catch (Exception exception) {
			LOG_RES.logger().error("0005.0040", new Object[] {exception.getMessage()}, exception.getCause());
			responseUtils.populateErrorResponse(400, exception, pipeline);
		}
		
		pipelineCursor.destroy();
	}
	
	/**
	 * Returns one document when the path carries an id, or every stored document otherwise, as an
	 * IData array under documents. An unknown id logs 0600.0011 and throws NotFoundException
	 * before the pipeline is cleared, so the request data stays in place.
	 */
	@Override
	@Path(
		value = "/documents/{documentId}",
		operations = @ApiOperation(
			httpMethod = "GET",
			authorizations = { @Authorization("Basic") },
			nickname = "getDocument",
			value = "Retrieves the requested document from API Gateway",
			produces = "application/json",
			params = @Parameter(
				value = "The unique identifier of the document for retrieving from API Gateway.",
				name = "documentId",
				required = true,
				paramType = "path",
				dataType = "string",
				example = "353bd366-47d4-4703-aecf-9cb40cdcc864"
			),
			responses = {
					@ApiResponse(
							code = 200,
							message = "This status code indicates that the given document has been retrieved successfully from API Gateway.",
							response = APIDocument.class,
							addExamples = true
						),
					@ApiResponse(
						code = 400,
						message = "This status code indicates invalid request or bad input."
					),
					@ApiResponse(
						code = 401,
						message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
					),
					@ApiResponse(
							code = 404,
							message = "This status code indicates that the requested resource is not found."
						),
					@ApiResponse(
							code = 405,
							message = "This status code indicates that the requested HTTP method is not supported for the resource."
						),
					@ApiResponse(
							code = 500,
							message = "This status code indicates an error occurred while retrieving the given document from API Gateway."
						)
				}
			
			)
	)
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();

		String documentID = IDataUtil.getString(pipelineCursor, RESOURCE_ID);
		final APIDocumentManager documentManager = (APIDocumentManager)BeanConfigUtil.getInstance().getBean("apiDocumentManager");		
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		// Both branches feed one list, so the conversion loop below handles the single-document
		// case and the full listing the same way.
		Collection<APIDocument> documentsList = new ArrayList<APIDocument>();
		
		if (documentID != null) {
			final APIDocument doc = documentManager.get(documentID);
			if (doc == null) {
				String message = "Unable to find object with ID " + documentID;
		        LOG_RES.logger().error("0600.0011", new Object[] {documentID});
		        // Destroyed here because the throw skips the destroy at the end of the method.
		        pipelineCursor.destroy();
		        throw new NotFoundException(message);
			}
			documentsList.add(doc);
		} else {
			documentsList.addAll(documentManager.getAll());
		}
		
		// Sized from the list before the loop. i advances once per document, so for three
		// documents slots 0, 1 and 2 are filled and none stays null.
		IData[] documentsIDataArray = new IData[documentsList.size()];
		int i = 0;
		
		//pipeline has already been used for obtaining the input data. now cleared for publishing the message out.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		for (APIDocument document : documentsList) {
			// The guard keeps the id string from being built when trace logging is off.
			if (LOG_RES.logger().isTraceEnabled()) {
				LOG_RES.logger().traceString("DocumentResourceHandler.handleGetRequest: id: " + document.getId());
			}
			
			// Each document gets a fresh IData with its own cursor, and convertToIData fills it
			// from the APIDocument fields.
			documentsIDataArray[i] = IDataFactory.create();
			IDataCursor documentsDataCur = documentsIDataArray[i++].getCursor();
			// The converter is looked up again on every iteration through the helper below.
			Converter documentConverter = getAPIDocumentConverter();
			documentConverter.convertToIData(document, documentsDataCur);
		}
		
		// When the manager holds no documents, an empty array is stored under documents rather
		// than leaving the key absent.
		IDataUtil.put(pipelineCursor, "documents", documentsIDataArray);
		pipelineCursor.destroy();
	}
	
	/**
	 * Deletes the document named by the path id and returns the HTTP status it produced. On
	 * success it sets and returns 204. A NotFoundException from delete is rethrown after the
	 * cursor is destroyed. With no id, a 400 error body is built from message 0005.0061, and 400
	 * is returned without throwing.
	 */
	@Override
	@Path(
		value = "/documents/{documentId}",
		operations = @ApiOperation(
			httpMethod = "DELETE",
			authorizations = { @Authorization("Basic") },
			nickname = "deleteDocument",
			value = "Deletes the stored document from API Gateway",
			consumes = "application/json",
			produces = "application/json",
			params = @Parameter(
				value = "Id of the document for deletion",
				name = "documentId",
				required = true,
				paramType = "path",
				dataType = "string",
				example = "353bd366-47d4-4703-aecf-9cb40cdcc864"
			),
			responses = {
					@ApiResponse(
						code = 200,
						message = "This status code indicates that the given document has been deleted successfully from API Gateway."
					),
					@ApiResponse(
						code = 400,
						message = "This status code indicates invalid request or bad input."
					),
					@ApiResponse(
						code = 401,
						message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
					),
					@ApiResponse(
							code = 404,
							message = "This status code indicates that the requested resource is not found."
						),
					@ApiResponse(
							code = 405,
							message = "This status code indicates that the requested HTTP method is not supported for the resource."
						),
					@ApiResponse(
							code = 500,
							message = "This status code indicates an error occurred while deleting the given document from API Gateway."
						)
					}
			
			)
	)
	public int handleDeleteRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		String documentID = IDataUtil.getString(pipelineCursor, RESOURCE_ID);
		final APIDocumentManager documentManager = (APIDocumentManager)BeanConfigUtil.getInstance().getBean("apiDocumentManager");
		// Only the success path uses this value; the missing-id path returns 400 directly.
		int statusCode = 204;
		if (documentID != null) {
			try {
				documentManager.delete(documentID);
				
			} catch (NotFoundException notFoundException) {
				// Destroyed before rethrowing because the success path's destroy below is skipped.
				pipelineCursor.destroy();			
				throw notFoundException;
			}
			pipelineCursor.destroy();
			// The status is set explicitly because a successful delete writes nothing into the
			// pipeline.
			responseUtils.setResponseStatusCode(statusCode);
			return statusCode;
		}
		// The localized text of 0005.0061, formatted with an empty argument, becomes the exception
		// message used for the error body; the same code is also logged.
		LocalizedMessage msg = LOG_RES.newMessage("0005.0061", new Object[] {""} );
		LOG_RES.logger().error("0005.0061", new Object[] {""});
		responseUtils.populateErrorResponse(400, new Exception(msg.getMessage()), pipeline);
		pipelineCursor.destroy();
		return 400;
	}
	
	/**
	 * Applies the fields of the request body to a stored document through patch. Control follows
	 * PUT: conversion first, then a non-empty path id is required, then manager failures become
	 * 400 error responses instead of exceptions.
	 */
	@Override
	@Path(
		value = "/documents/{documentId}",
		operations = @ApiOperation(
			httpMethod = "PATCH",
			authorizations = { @Authorization("Basic") },
			nickname = "patchDocument",
			value = "Patch the changes in request to the mentioned document in API Gateway. Use this method if you only intend to change only a specific field information. If you want to modify the entire document data, use the PUT method instead.",
			consumes = "application/json",
			produces = "application/json",
			params = { 
					@Parameter(
							value = "The request payload to patch the document in API Gateway.",
							name = "body",
							required = true,
							paramType = "body",
							dataType = "com.zallador.apigateway.api.model.APIDocument",
							addExamples = true
						),
					@Parameter(
							value = "The unique identifier of the document to be patched.",
							name = "documentId",
							required = true,
							paramType = "path",
							dataType = "string",
							example = "353bd366-47d4-4703-aecf-9cb40cdcc864"
						)
					},
			responses = {
					@ApiResponse(
							code = 200,
							message = "This status code indicates that the given document has been patched successfully in API Gateway.",
							response = Document.class,
							addExamples = true
						),
					@ApiResponse(
						code = 400,
						message = "This status code indicates invalid request or bad input."
					),
					@ApiResponse(
						code = 401,
						message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
					),
					@ApiResponse(
							code = 404,
							message = "This status code indicates that the requested resource is not found."
						),
					@ApiResponse(
							code = 405,
							message = "This status code indicates that the requested HTTP method is not supported for the resource."
						),
					@ApiResponse(
							code = 500,
							message = "This status code indicates an error occurred while patching the given document in API Gateway."
						)
				}
			)
	)
	public void handlePatchRequest(IData pipeline) throws Exception {		
		IDataCursor pipelineCursor = pipeline.getCursor();
		
		Converter apiDocumentConverter = getAPIDocumentConverter();
		// A body that fails conversion throws from here, before the id check below.
		APIDocument document = (APIDocument)apiDocumentConverter.convertAndValidate(pipelineCursor);
		
		final APIDocumentManager documentManager = (APIDocumentManager)BeanConfigUtil.getInstance().getBean("apiDocumentManager");		
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
		String resourceId = IDataUtil.getString(pipelineCursor, RESOURCE_ID);
		// As in PUT, a null or empty id gives MethodNotAllowedException.
		if (resourceId == null || resourceId.isEmpty()) {
			throw new MethodNotAllowedException("");
		}
		try {	
			// Like update in PUT, patch receives only the converted document and not the
			// resourceId value.
			documentManager.patch(document);
					
			//pipeline has already been used for doing conversion and validation now
			//of the input data. now cleared for publishing the message out.
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
					
			final String id = document.getId();
			// After the pipeline is cleared, the document id is the only output of a successful
			// patch.
			IDataUtil.put(pipelineCursor, "id", id);
		} catch(IllegalArgumentException exception) {
			// Same handling as POST and PUT: code 0005.0040 is logged and a 400 error body is
			// written.
			LOG_RES.logger().error("0005.0040", new Object[] {exception.getMessage()}, exception.getCause());
			responseUtils.populateErrorResponse(400, exception, pipeline);
		} catch (Exception exception) {
			LOG_RES.logger().error("0005.0040", new Object[] {exception.getMessage()}, exception.getCause());
			responseUtils.populateErrorResponse(400, exception, pipeline);
		}
		
		pipelineCursor.destroy();
	}
		
	/**
	 * Looks up the converter factory bean on each call and returns its converter for
	 * ResourceType.API_DOCUMENT. POST, PUT, PATCH and GET all go through here (DELETE does not),
	 * so changing that converter changes how all four parse input or build output.
	 */
	private Converter getAPIDocumentConverter() {		
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.API_DOCUMENT);
	}
}
