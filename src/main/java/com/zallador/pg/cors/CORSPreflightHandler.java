package com.zallador.pg.cors;

import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.utils.HttpUtils;

import java.util.List;
import java.util.Map;

import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.builtin.SendMediator;

public class CORSPreflightHandler {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(CORSPreflightHandler.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	private static final PGLogger logger = LOG_RES.logger(); 
	
	private Service service;
	
	private RestMessageContext context;
	
	public CORSPreflightHandler(Service service) {
		this.service = service;
	}

	/**
	 * For the error path: the service is the one set on the message context, and may be null.
	 */
	public CORSPreflightHandler(RestMessageContext context) {
		this.context = context;
		this.service = context.getService();
	}

	/**
	 * A preflight is an OPTIONS request that has both Origin and Access-Control-Request-Method
	 * headers. Header names match in any case, but the method must be exactly "OPTIONS".
	 */
	public boolean isPreflightRequest(RestMessageContext context, String method) {
		if ( !"OPTIONS".equals(method)) {
			return false;
		}
		Map<String, String> headers = HttpUtils.getHeaders(context);
		if (HttpUtils.getHeaderIgnoreCase(headers, "Origin") == null) {
			logger.debugString( () ->  "Origin header not found for service: " + service.getApiId());
			return false;
		}
		if (HttpUtils.getHeaderIgnoreCase(headers, "Access-Control-Request-Method")==null) {
			logger.debugString( () ->  "Access-Control-Request-Method header not found");
			return false;
		}
		logger.traceString( () ->  "Detected preflight request for service: " + service.getApiId());
		return true;
	}
	
	/**
	 * Transparent means no policy named "cors" is in the current out-sequence, including when
	 * there is no out-sequence at all.
	 */
	public boolean isTransparentCORSRequest(RestMessageContext context) {
		IPolicy policy = getCORSPolicy(context);
		if (policy==null)
			return true;
		return false;
	}
	
	/**
	 * A request without an Origin header, or for a service without a "cors" policy, passes. Otherwise
	 * the policy runs on the request, and false means it stopped the request.
	 */
	public boolean handleCORSRequest(RestMessageContext context) {
		Map<String, String> headers = HttpUtils.getHeaders(context);
		if (HttpUtils.getHeaderIgnoreCase(headers, "Origin") == null) {
			return true;
		}
		IPolicy policy = getCORSPolicy(context);
		if (policy == null) {
			return true;
		}
		logger.debugString( () ->  "Checking CORS request for service: " + service.getApiId());
		return policy.run(context);
	}

	/**
	 * Checks the preflight's resource against the service. A resource that does not exist throws,
	 * with the HTTP status left on the context by the service.
	 */
	public void validateResourcePath(RestMessageContext context, ServiceFinderMatch finderMatch) throws Exception {
		service.validateResourcePath(context, finderMatch);
	}

	/**
	 * Adds the CORS response headers to an error response of a request that carries an Origin
	 * header. Nothing is done when the context has no service.
	 */
	public void setCORSResponseForError() {
		if (service == null) {
			return;
		}
		Map<String, String> headers = HttpUtils.getHeaders(context);
		if (HttpUtils.getHeaderIgnoreCase(headers, "Origin") == null) {
			return;
		}
		setCORSResponse(context);
	}
	
	public void setCORSResponse(RestMessageContext context) {
		IPolicy policy = getCORSPolicy(context);
		if (policy==null) {
			logger.debugString( () ->  "No CORS Policy defined for service: " + service.getApiId());
			return;
		}
		logger.debugString( () ->  "Setting CORS Response headers for service: " + service.getApiId());
		policy.run(context);
	}
	
	/**
	 * Returns the first policy named "cors" in any case, or null.
	 */
	private IPolicy getCORSPolicy(RestMessageContext context) {
		IPolicySequence sequence = service.getOutsequenceForCurrentInvoke(context);
		if (sequence == null) {
			logger.traceString( () ->  "Policy Sequence is empty for service: " + service.getApiId());
			return null;
		}
		for (IPolicy policy : sequence.getList()) {
			if ("cors".equalsIgnoreCase(policy.getName())) {
				return policy;
			}
		}
		return null;
	}
	
	/**
	 * Maps a request resource to one of the API's path keys. Returns "/" when the API has no paths
	 * or nothing matches.
	 */
	public String getResourcePath(String resource) {
		RestAPI restApi = (RestAPI) service.getGatewayAPI().getApiDefinition();
		if (restApi.getPaths() != null) {
			// Only one trailing slash is removed. "/" becomes "" here and is turned back into "/"
			// by the next step, and "dog/" ends up as "/dog".
			if (resource.endsWith("/")) {
				resource = resource.substring(0, resource.length()-1);
			}
			if ( !resource.startsWith("/")) {
				resource = "/"+resource;
			}
			if (resource.isEmpty())
				resource = "/";
			// 1st check is to return this as the resource path
			if (restApi.getPaths().containsKey(resource)) {
				return resource;
			}
			// 2nd check is to check for wildcard resource paths
			String[] resourceArray = resource.split("/");
			for (String eachPath : restApi.getPaths().keySet()) {
				String[] pathArray = eachPath.split("/");
				if (pathArray.length != resourceArray.length) {
					continue;
				}
				// We have same length of request resourcePath and our
				// rest api path
				// such as /dog and /{animal}
				int i=0;
				for (i=0; i<pathArray.length; i++) {
					String eachPart = pathArray[i];
					// if either of the corRequestParts are not matching, why
					// waste time!
					if ( !eachPart.startsWith("{") &&
							!eachPart.endsWith("}") &&
							!eachPart.equals(resourceArray[i])) {
						break;
					}
				}
				// i reaches the length only if no segment broke the loop. The first matching path
				// in key-set order wins.
				if (i==pathArray.length) {
					return eachPath;
				}
			}
		}
		return "/";
	}
	
	/**
	 * Runs only the SendMediator steps of the in-sequence and skips every other policy step.
	 */
	public void sendPreflightRequestToNative(RestMessageContext context) {
		// Get the insequence and run its send mediators
		IPolicySequence sequence = service.getInsequenceForCurrentInvoke(context);
		if (sequence == null) {
			logger.traceString( () ->  "Policy Sequence is empty for service: " + service.getApiId());
			return;
		}
		List<Mediator> asSynapseMediators = sequence.getAsSynapseMediators();
		for (Mediator mediator : asSynapseMediators) {
			if (mediator instanceof SendMediator) {
				mediator.mediate(context);
			}
		}
	}
	
}
