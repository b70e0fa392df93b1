/*
 * Runs one REST operation on a resource. It first installs a per-thread logging context, then
 * looks up the resource handler by type, authorizes, transforms the request payload, and calls a
 * MethodHandler that returns an HTTP status. After that it transforms the response payload and
 * maps the known exceptions to status codes. Payload transformation goes through an asset
 * transformer bean, which reads the payload with a PayloadGetter and writes it back with a
 * PayloadSetter, and it runs only when a version can be extracted. The post, put, patch, get and
 * delete factories return MethodHandlers that rethrow some exceptions for handle to map and turn
 * every other exception into a 500 error written into the pipeline.
 */
package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.core.context.DesignTimeContext;
import com.zallador.apigateway.core.context.DesignTimeContextFactory;
import com.zallador.apigateway.core.migration.transformation.AssetTransformerException;
import com.zallador.apigateway.core.migration.transformation.IAssetTransformer;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.exceptions.HealthCheckUnhealthyException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.exceptions.ResourceConflictException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.AuthFilter;
import com.zallador.pg.security.AuthorizationException;
import com.zallador.pg.security.MethodType;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseResourceHandler {

	public static final String EXCEPTION_WHILE_HANDLING_REQUEST = "Exception while handling request";

	/**
	 * Logger resources are supplied by the caller, so log output is attributed to that caller
	 * rather than to this class.
	 */
	private final PGLoggingResources LOG_RES;

	private final ResourceType resourceType;
	private final String resourceName;

	/**
	 * Set only by the five-argument constructor. While it is null, convertPayload returns at once,
	 * so the getter and setter, which are then null too, are never touched.
	 */
	private IAssetTransformer assetTransformer;

	private PayloadGetter payloadGetter;
	private PayloadSetter payloadSetter;

	/**
	 * Shared by all instances and used to write status codes and error bodies into the pipeline.
	 */
	private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

	public BaseResourceHandler(PGLoggingResources loggingResources, ResourceType resourceType, String resourceName) {
		this.LOG_RES = loggingResources;
		this.resourceType = resourceType;
		this.resourceName = resourceName;
	}

	public BaseResourceHandler(PGLoggingResources loggingResources, ResourceType resourceType, String resourceName,
			PayloadGetter payloadGetter, PayloadSetter payloadSetter) {
		this(loggingResources, resourceType, resourceName);
		this.payloadGetter = payloadGetter;
		this.payloadSetter = payloadSetter;
		// If this bean lookup yields null, payload conversion is switched off for this handler.
		this.assetTransformer = (IAssetTransformer) BeanConfigUtil.getInstance().getBean("assetTransformer");
	}

	public void handle(IData pipeline, MethodType methodType, MethodHandler methodHandler, LogHandler preLogger,
			LogHandler postLogger) {
		// Authorizes against the same method that is executed and never skips authorization.
		handle(pipeline, methodType, methodHandler, preLogger, postLogger, methodType, false);
	}

	public void handle(IData pipeline, MethodType methodType, MethodHandler methodHandler, LogHandler preLogger,
			LogHandler postLogger, MethodType authMethodType, boolean skipAuth) {
		// The context carries the session ID for log lines written during this call. It is cleared
		// in the finally block so it does not outlive this call on the thread.
		DesignTimeContext requestContext = DesignTimeContextFactory.getInstance().createContext();
		requestContext.setProperty("API-Gateway.Session.ID", InvokeState.getCurrentSession().getSessionID());
		LoggingContextSupplier.getInstance().setContextForCurrentThread(requestContext);

		ResponseStatus status = null;
		try {
			LOG_RES.logger().debugString(() -> "Executing " + methodType + " request for resource " + this.resourceName);

			preLogger.log(LOG_RES.logger());

			RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance()
					.getBean("restResourceHandlerFactory");
			IResourceHandler resourceHandler = factory.getResourceHandler(this.resourceType);

			// authMethodType lets the permission checked differ from the method actually run,
			// after the resource handler has mapped it.
			if (!skipAuth)
				AuthFilter.authorize(this.resourceName, resourceHandler.getAuthMethodType(authMethodType));

			// The request is converted before the method handler runs, so the handler works on the
			// transformed pipeline.
			convertPayload("request", pipeline, methodType);

			// For example, post returns 201 on success and the status is set to 201. A return of
			// 500 sets 500 again over the error body already written by the handler.
			int statusCode = methodHandler.handle(pipeline, resourceHandler);
			// A return of -1, used by the WithErrorMessage variants, and any ARCHIVE resource
			// leave the response status untouched here.
			if (statusCode != -1 && ResourceType.ARCHIVE != this.resourceType) {
				status = responseUtils.setResponseStatusCode(statusCode);
			}

			// This is reached only if the handler returns normally, so an exception skips response
			// conversion.
			convertPayload("response", pipeline, methodType);
		} catch (AuthorizationException e) {
			status = responseUtils.populateErrorResponse(401, e, pipeline);
		} catch (ResourceConflictException e) {
			status = responseUtils.populateErrorResponse(409, e, pipeline);
		} catch (BadRequestException e) {
			status = responseUtils.populateErrorResponse(400, e, pipeline);
		} catch (MethodNotAllowedException e) {
			status = responseUtils.populateErrorResponse(405, e, pipeline);
		} catch (NotFoundException e) {
			status = responseUtils.setResponseStatusCode(404);
		} catch (HealthCheckUnhealthyException e) {
			status = responseUtils.setResponseStatusCode(500);
		} finally {
			// The post-logger runs on success and failure alike, before the logging context is
			// removed.
			postLogger.log(LOG_RES.logger());

			if (status != null) {
				LOG_RES.logger().debugString("Status: " + status);
			}

			LoggingContextSupplier.getInstance().clearContextForCurrentThread();
		}
	}

	/**
	 * Each verb rethrows a different set of exceptions. For example, a ResourceConflictException
	 * from POST is not in this list, so it becomes a 500 here rather than the 409 it would get
	 * under PUT.
	 */
	public MethodHandler post() {
		return (pipeline, resourceHandler) -> {
			try {
				LOG_RES.logger().traceString(() -> "POST Payload " + pipeline);
				resourceHandler.handlePostRequest(pipeline);
				return 201;
			} catch (AuthorizationException | NotFoundException | BadRequestException
					| MethodNotAllowedException | EffectivePolicyException ex) {
				throw ex;
			} catch (Exception ex) {
				LOG_RES.logger().debugStackTrace(EXCEPTION_WHILE_HANDLING_REQUEST, ex);
				responseUtils.populateErrorResponse(500, ex, pipeline);
				return 500;
			}
		};
	}

	public MethodHandler put() {
		return (pipeline, resourceHandler) -> {
			try {
				LOG_RES.logger().traceString(() -> "PUT Payload " + pipeline);
				resourceHandler.handlePutRequest(pipeline);
				return 200;
			} catch (AuthorizationException | NotFoundException | BadRequestException | MethodNotAllowedException
					| ResourceConflictException ex) {
				throw ex;
			} catch (Exception ex) {
				LOG_RES.logger().debugStackTrace(EXCEPTION_WHILE_HANDLING_REQUEST, ex);
				responseUtils.populateErrorResponse(500, ex, pipeline);
				return 500;
			}
		};
	}

	public MethodHandler patch() {
		return (pipeline, resourceHandler) -> {
			try {
				LOG_RES.logger().traceString(() -> "PATCH Payload " + pipeline);
				resourceHandler.handlePatchRequest(pipeline);
				return 200;
			} catch (AuthorizationException | NotFoundException | BadRequestException | MethodNotAllowedException | EffectivePolicyException ex) {
				throw ex;
			} catch (Exception ex) {
				LOG_RES.logger().debugStackTrace(EXCEPTION_WHILE_HANDLING_REQUEST, ex);
				responseUtils.populateErrorResponse(500, ex, pipeline);
				return 500;
			}
		};
	}

	public MethodHandler get() {
		return (pipeline, resourceHandler) -> {
			try {
				LOG_RES.logger().traceString(() -> "GET Payload " + pipeline);
				resourceHandler.handleGetRequest(pipeline);
				return 200;
			} catch (AuthorizationException | NotFoundException | BadRequestException | MethodNotAllowedException
					| HealthCheckUnhealthyException ex) {
				throw ex;
			} catch (Exception ex) {
				LOG_RES.logger().debugStackTrace(EXCEPTION_WHILE_HANDLING_REQUEST, ex);
				responseUtils.populateErrorResponse(500, ex, pipeline);
				return 500;
			}
		};
	}

	public MethodHandler delete() {
		return (pipeline, resourceHandler) -> {
			try {
				LOG_RES.logger().traceString(() -> "DELETE Payload " + pipeline);
				// Unlike the other verbs, DELETE returns whatever status the resource handler
				// reports.
				return resourceHandler.handleDeleteRequest(pipeline);
			} catch (AuthorizationException | NotFoundException | BadRequestException
					| MethodNotAllowedException ex) {
				throw ex;
			} catch (Exception ex) {
				LOG_RES.logger().debugStackTrace(EXCEPTION_WHILE_HANDLING_REQUEST, ex);
				responseUtils.populateErrorResponse(500, ex, pipeline);
				return 500;
			}
		};
	}

	public MethodHandler putWithErrorMessage() {
		return (pipeline, resourceHandler) -> {
			try {
				LOG_RES.logger().traceString(() -> "PUT Payload " + pipeline);
				resourceHandler.handlePutRequest(pipeline);
				// -1 makes handle skip setResponseStatusCode, so the status stays as it was before
				// handle looked at it.
				return -1;
			} catch (AuthorizationException | NotFoundException | BadRequestException
					| MethodNotAllowedException ex) {
				throw ex;
			} catch (Exception ex) {
				LOG_RES.logger().debugStackTrace(EXCEPTION_WHILE_HANDLING_REQUEST, ex);
				responseUtils.populateErrorResponse(500, ex, pipeline);
				return 500;
			}
		};
	}

	public MethodHandler getWithErrorMessage() {
		return (pipeline, resourceHandler) -> {
			try {
				LOG_RES.logger().traceString(() -> "GET Payload " + pipeline);
				resourceHandler.handleGetRequest(pipeline);
				return -1;
			} catch (AuthorizationException | NotFoundException | BadRequestException
					| MethodNotAllowedException ex) {
				throw ex;
			} catch (Exception ex) {
				LOG_RES.logger().debugStackTrace(EXCEPTION_WHILE_HANDLING_REQUEST, ex);
				responseUtils.populateErrorResponse(500, ex, pipeline);
				return 500;
			}
		};
	}
	
	
	/**
	 * Returns early when there is no transformer, no version or no payload, and in those cases the
	 * setter is not called. A single payload becomes one String and an array becomes a String[].
	 * Any other payload type, or an array whose every item transforms to null, reaches the setter
	 * as null. An AssetTransformerException becomes a BadRequestException, which handle turns into
	 * a 400. Any other failure is logged and rethrown as a RuntimeException, which handle does not
	 * catch.
	 */
	private void convertPayload(String sequence, IData pipeline, MethodType methodType) {
		if (this.assetTransformer == null) {
			return;
		}
		Object payload = null;
		try {
			String version = ResourceHandlerUtils.getInstance().extractVersion();
			if (version == null) {
				return;
			}

			payload = this.payloadGetter.getPayload(pipeline, sequence);
			if (payload == null) {
				return;
			}
			Object transformedPayload = null;
			if (payload instanceof TransformationInputPayload) {
				TransformationInputPayload tip = (TransformationInputPayload) payload;
				// populate httpMethod from the request method
				if (methodType != null) {
					// Payloads from the Builder always have a map, but a payload built some other
					// way might not, so one is created before httpMethod is added.
					if (tip.otherValues == null) {
						tip.otherValues = new HashMap<>();
					}
					// The conversion goes by enum constant name, so the model MethodType needs a
					// constant of the same name. If it has none, valueOf throws and the call ends
					// up as the RuntimeException wrapper.
					tip.otherValues.put("httpMethod", com.zallador.apigateway.api.model.rest.MethodType.valueOf(methodType.name()));
				}
				transformedPayload = convertPayload(tip.getPayload(), version, sequence, tip.getOtherValues());
			} else if (payload instanceof TransformationInputPayload[]) {
				List<String> payloadList = new ArrayList<>();
				for (TransformationInputPayload tip : (TransformationInputPayload[]) payload) {
					// populate httpMethod from the request method
					if (methodType != null) {
						if (tip.otherValues == null) {
							tip.otherValues = new HashMap<>();
						}
						tip.otherValues.put("httpMethod", com.zallador.apigateway.api.model.rest.MethodType.valueOf(methodType.name()));
					}
					// Null results are dropped. For example, if three items give "a", null and
					// "c", the setter receives a String[] of length 2.
					String transPayload = convertPayload(tip.getPayload(), version, sequence, tip.getOtherValues());
					if (transPayload != null) {
						payloadList.add(transPayload);
					}
				}
				if (!payloadList.isEmpty()) {
					transformedPayload = payloadList.toArray(new String[0]);
				}
			}

			this.payloadSetter.setPayload(pipeline, transformedPayload, sequence);
		} catch (AssetTransformerException atEx) {
			throw new BadRequestException(atEx.getMessageWithoutStackTop(), atEx);
		} catch (Exception e) {
			LOG_RES.logger().debugStackTrace("Exception while processing the payload: " + payload + ". Error Message: " + e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Always uses REST mode and passes the resource type as a string, together with the sequence
	 * and extra values.
	 */
	private String convertPayload(String payload, String version, String sequence, Map<String, Object> otherValues)
			throws Exception {
		return this.assetTransformer.convertPayload(IAssetTransformer.AssetTransformationMode.REST, payload, version,
				this.resourceType.toString(), sequence, otherValues);
	}

	/**
	 * Returns the HTTP status to set, or -1 to leave the status as it is.
	 */
	@FunctionalInterface
	public interface MethodHandler {
		int handle(IData pipeline, IResourceHandler resourceHandler) throws BadRequestException, NotFoundException,
				MethodNotAllowedException, ResourceConflictException, HealthCheckUnhealthyException;
	}

	@FunctionalInterface
	public interface LogHandler {
		void log(PGLogger logger);
	}

	/**
	 * Should return a TransformationInputPayload, an array of them, or null to skip conversion for
	 * that sequence.
	 */
	public interface PayloadGetter {
		Object getPayload(IData pipeline, String sequence) throws Exception;
	}

	public interface PayloadSetter {
		void setPayload(IData pipeline, Object payload, String sequence) throws Exception;
	}

	/**
	 * A JSON payload plus extra transformer inputs. BaseResourceHandler and
	 * ConfigurationPayloadGetter change otherValues after it is built.
	 */
	public static class TransformationInputPayload {
		private String payload;
		private Map<String, Object> otherValues;

		TransformationInputPayload(String payload, Map<String, Object> otherValues) {
			this.payload = payload;
			this.otherValues = otherValues;
		}

		public String getPayload() {
			return this.payload;
		}

		Map<String, Object> getOtherValues() {
			return this.otherValues;
		}

		public static class Builder {
			private String payload;
			/**
			 * Starts as a mutable empty map, so a payload built here never has a null map and
			 * accepts later puts. build hands over this same map, so building twice from one
			 * builder shares it.
			 */
			private Map<String, Object> otherValues = new HashMap<>();

			Builder withPayload(String payload) {
				this.payload = payload;
				return this;
			}

			Builder withOtherValues(Map<String, Object> otherValues) {
				// A null map is ignored, while a non-null one has its entries merged over those
				// added before.
				if (otherValues == null) {
					return this;
				}
				this.otherValues.putAll(otherValues);
				return this;
			}

			public TransformationInputPayload build() {
				return new TransformationInputPayload(this.payload, this.otherValues);
			}
		}

	}
}
