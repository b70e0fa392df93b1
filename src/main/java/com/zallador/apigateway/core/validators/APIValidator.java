/*
 * Static checks on gateway API input: SOAP operation visibility, version cloning, slashes in names
 * and versions, name and version clashes, mock service settings and renames of active APIs. On a
 * violation each method hands a message key, its arguments and the "badRequest" category to the
 * shared logger's logAndThrowException. The methods keep no state beyond that logger, so they can
 * be called in any order.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.MockService;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 	APIValidator provides various methods to
 * 	validate the API contents and do the basic validation
 * 		Throws 400 exception if not valid
 *
 */
public class APIValidator {
	
	/**
	 * Shared by every static method here and bound to the service management facility.
	 */
	private static LogUtils log = new LogUtils(APIValidator.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	/**
	 * Validate the soap operations
	 * The soap operations cannot be all hidden, if they are all hidden, the API might not be usable from the Portal
	 * @param operations
	 * @throws NullPointException, BadRequestException
	 */
	public static void validateSoapOperationsVisibility(Set<SOAPOperation> operations)
			throws com.zallador.pg.exceptions.BadRequestException, Exception {
		// A null set is accepted, but an empty set falls through the loop and is rejected like a
		// set with every operation disabled.
		if(operations == null) {
			return;
		}
		
		for(SOAPOperation eachOperation : operations) {
			// The first enabled operation accepts the whole set.
			if(eachOperation.getEnabled()) {
				return;
			}
		}
		
		//All operations are either disabled or have visibility attribute to False, so throw an exception
		log.logAndThrowException("0001.0071", new Object[]{}, "info", "badRequest");
	}

	public static void validateCloneInputs(String nextVersion, String newApiVersion) throws com.zallador.pg.exceptions.BadRequestException, Exception {
		// Per the message text, a non-null nextVersion means the source is not the latest version.
		if(nextVersion != null) {
			log.logAndThrowException("0001.0009", new Object[]{"create version", "Versioning is allowed only from latest version"}, "info", "badRequest");
		}
		if(StringUtils.isBlank(newApiVersion)) {
			log.logAndThrowException("0001.0014", new Object[]{"create version","newApiVersion"}, "info", "badRequest");
		}
	}

	public static void checkAPINameVersion(String apiName, String apiVersion) throws Exception {
		
		// A slash is refused in either value, e.g. "orders/v2"; StringUtils.containsAny returns
		// false for null, so null values pass.
		if(StringUtils.containsAny(apiName, "/".toCharArray())) {			
			log.logAndThrowException("0001.0016", new Object[]{"API Name"}, "info", "badRequest");
		}
		if(StringUtils.containsAny(apiVersion, "/".toCharArray())) {
			log.logAndThrowException("0001.0016", new Object[]{"API Version"}, "info", "badRequest");
		}
		
	}
	
	public static void isVersionExists(String apiVersion, Collection<GatewayAPI> apis) throws Exception {
		for(GatewayAPI eachApi: apis) {			
			// The match is exact and case-sensitive: "1.0" clashes with "1.0" but not with "1.0 ".
			if(apiVersion.equals(eachApi.getApiVersion())) {
				log.logAndThrowException("0001.0022", new Object[]{eachApi.getApiName(), eachApi.getApiVersion()}, "info", "badRequest");
			}
		}
	}
	
	public static void isAPIExists(String apiName, Collection<BaseGatewayAPI> apis) throws Exception {
		// Any existing API with an equal name, compared case-sensitively, counts as a clash.
		for(GatewayAPI eachApi: apis) {			
			if(apiName.equals(eachApi.getApiName())) {
				log.logAndThrowException("0001.0009", new Object[]{"create API", "API with apiName "+ eachApi.getApiName() +" already exists"}, "info", "badRequest");
			}
		}
	}
	
	public static void isAPIExistsIgnoreVersions(String apiName, List<GatewayAPI> versionAPIs, Collection<BaseGatewayAPI> apis) throws Exception {
		
		// Ids of the API's own versions are excluded from the clash: with versions A and B named
		// "Orders", another API C also named "Orders" is rejected while A and B are skipped.
		List<String> ignoreIds = new ArrayList<>();
		versionAPIs.forEach((versionAPI) -> {
			ignoreIds.add(versionAPI.getId());
		});
		
		for(GatewayAPI eachApi: apis) {			
			if(apiName.equals(eachApi.getApiName()) && !ignoreIds.contains(eachApi.getId())) {
				log.logAndThrowException("0001.0009", new Object[]{"create API", "API with apiName "+ eachApi.getApiName() +" already exists"}, "info", "badRequest");
			}
		}
	}
	
	public static void validateMockESBService(MockService mockService) throws Exception {
		if (mockService == null) 
			return;
	
		String service = mockService.getService();
		if (service == null) 
			return;
		
		// The server manager comes from the bean registry on each call; service existence is
		// checked before its specification.
		ServerManager serverMgr = ((ServerManager)BeanConfigUtil.getInstance().getBean("serverManager"));
		if (!serverMgr.doesServiceExists(service)) 
			log.logAndThrowException("0001.0093", new Object[]{service}, "info", "badRequest");
		String spec = "apigateway.specifications:mockService";
		if (!serverMgr.validateEsbServiceSpec(service, spec)) 
			log.logAndThrowException("0001.0094", new Object[]{service, spec}, "info", "badRequest");
		String runAsUser = mockService.getRunAsUser();
		
		// runAsUser is optional: null is only logged at debug level and ends validation, while a
		// set value must be a valid user on the server.
		if (runAsUser == null) {
			log.getLogger().debugString("The runAsUser in the MockService " + mockService.getService() + "is null inside validateMockESBService");
			return;
		}
		if (!serverMgr.isValidUser(runAsUser)) 
			log.logAndThrowException("0001.0095", new Object[]{runAsUser}, "info", "badRequest");
	}

	public static void validateAPINameOrVersionChanged(GatewayAPI oldApi, GatewayAPI currentApi) throws Exception {
		// Inactive APIs may change name and version freely; for active ones both must equal the
		// stored values exactly.
		if(!oldApi.getIsActive()) {//There are no restrictions when api is not active
			return;
		}
		
		if(!oldApi.getApiName().equals(currentApi.getApiName()) || !oldApi.getApiVersion().equals(currentApi.getApiVersion())) {
			log.logAndThrowException("0001.0009", new Object[]{"update API", "API name or version may not be updated while API is active. apiName "+ oldApi.getApiName() +" apiVersion "+ oldApi.getApiVersion()}, "info", "badRequest");
		}
	}
}
