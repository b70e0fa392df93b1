/*
 * Forwards scope create and delete requests for a third-party OAuth provider to an ESB service
 * named in the provider's metadata mapping as "interface:service". The constructor parses that
 * name once. create and delete then build a pipeline carrying the action, the scope details, the
 * provider name, endpoints, authorization info and any extended values, and hand it to a static
 * ESBInvoker shared by all instances. When no interface and service were parsed, both operations
 * return without calling anything. Invoker failures are rethrown as ErrorResponseException.
 */
package com.zallador.pg.oauth2.thirdparty.scope;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.oauth2.ClientMetadataMapping;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.thirdparty.OAuthProvider;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GenericScopeCreator implements ScopeCreator {

	public static final String CREATE = "create";
	public static final String SCOPE_DESCRIPTION = "scopeDescription";
	public static final String ACTION = "action";
	public static final String DELETE = "delete";
	public static final String SCOPE_NAME = "scopeName";
	public static final String PROVIDER_NAME = "providerName";
	public static final String ENDPOINTS = "endpoints";
	public static final String AUTHORIZATION_INFO = "authorizationInfo";
	public static final String EXTENDED_VALUES = "extendedValues";

	private static PGLoggingResources LOG_RES = new PGLoggingResources(GenericScopeCreator.class,
			ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	private final static PGLogger logger = LOG_RES.logger();
	private final OAuthProvider provider;
	private String interfaceName;
	private String service;

	/**
	 * The default invoker calls Service.doInvoke. Because the field is static, setESBInvoker
	 * changes the invoker for every instance.
	 */
	private static ESBInvoker esbInvoker = (interfaceName, serviceName, pipeline) -> Service.doInvoke(interfaceName,
			serviceName, pipeline);

	public GenericScopeCreator(OAuthProvider provider) {
		this.provider = provider;
		// Parsing runs only for a non-null provider that reports an ESB management service;
		// otherwise interfaceName and service stay null and create and delete do nothing.
		if (this.provider != null && this.provider.hasESBManagementService())
			parseESBService(this.provider.getMetadataBuilder().getMetadataMapping().getScopeManagementESBService());
	}

	@Override
	public void create(String name, String desc) throws ThirdPartyCall.ErrorResponseException {

		if (StringUtils.isBlank(service) || StringUtils.isBlank(interfaceName)) {
			logger.debugString("Either service or interface name is empty, ignoring scope creation");
			return;
		}

		IData pipeline = getPipeline(CREATE, name, desc);
		try {
			esbInvoker.doInvoke(interfaceName, service, pipeline);
		} catch (Exception e) {
			throw new ThirdPartyCall.ErrorResponseException(e);
		}
	}

	private IData getPipeline(final String action, String name, String desc) {

		IData pipeline = IDataFactory.create();
		IDataCursor cursor = pipeline.getCursor();

		// These keys are the inputs the configured ESB service receives.
		IDataUtil.put(cursor, ACTION, action);
		IDataUtil.put(cursor, SCOPE_NAME, name);
		IDataUtil.put(cursor, SCOPE_DESCRIPTION, desc);
		IDataUtil.put(cursor, PROVIDER_NAME, provider.getName());
		// Endpoints and authorization info are converted from provider objects into nested IData.
		IDataUtil.put(cursor, ENDPOINTS, convertToIData(provider.getEndPoints()));
		IDataUtil.put(cursor, AUTHORIZATION_INFO, convertToIData(provider.getAuthInfo()));
		// The extendedValues key is left out of the pipeline when the mapping has no extended
		// values.
		final IData[] extendedValues = convertExtendedValues(
				provider.getMetadataBuilder().getMetadataMapping().getExtendedValuesV2());
		if (extendedValues != null)
			IDataUtil.put(cursor, EXTENDED_VALUES, extendedValues);
		return pipeline;
	}

	private IData[] convertExtendedValues(List<ClientMetadataMapping.ExtendedValue> extendedValues) {
		// Returning null for an empty list is what lets getPipeline omit the key.
		if (extendedValues.isEmpty())
			return null;
		IData[] data = new IData[extendedValues.size()];
		int i = 0;
		for (ClientMetadataMapping.ExtendedValue value : extendedValues) {
			IData exValue = IDataFactory.create();
			IDataUtil.put(exValue.getCursor(), "endpointType", value.getEndpointType());
			IDataUtil.put(exValue.getCursor(), "key", value.getKey());
			IDataUtil.put(exValue.getCursor(), "value", value.getValue());
			data[i++] = exValue;
		}
		return data;
	}

	private IData convertToIData(Object obj) {
		// Jackson turns the bean's properties into a Map, which IDataMap then wraps as IData.
		final ObjectMapper mapper = new ObjectMapper();
		final Map mapObj = mapper.convertValue(obj, Map.class);
		IDataMap map = new IDataMap(mapObj);
		return map.getIData();
	}

	@Override
	public void delete(String name) throws ThirdPartyCall.ErrorResponseException {

		if (StringUtils.isBlank(service) || StringUtils.isBlank(interfaceName)) {
			logger.debugString("Either service or interface name is empty, ignoring scope deletion");
			return;
		}

		// A delete carries a null scope description.
		IData pipeline = getPipeline(DELETE, name, null);
		try {
			esbInvoker.doInvoke(interfaceName, service, pipeline);
		} catch (Exception e) {
			throw new ThirdPartyCall.ErrorResponseException(e);
		}
	}

	private void parseESBService(String serviceName) {

		if (StringUtils.isBlank(serviceName)) {
			logger.debugString("No ESB Service configured");
			return;
		}

		if (serviceName != null && serviceName.length() > 0) {
			// The name is split at its first colon. For example "scopes.admin:manageScope" gives
			// interface "scopes.admin" and service "manageScope". With no colon, both fields stay
			// unset.
			int interfaceIndex = serviceName.indexOf(':');

			if (interfaceIndex != -1) {
				interfaceName = serviceName.substring(0, interfaceIndex);
				service = serviceName.substring(interfaceIndex + 1, serviceName.length());
			}
		}

	}

	/**
	 * Replaces the invoker used to call the ESB service; null is ignored.
	 * 
	 * @param esbInvoker
	 *            To replace the default implementation
	 */
	public static void setESBInvoker(ESBInvoker esbInvoker) {
		// A null argument keeps the current invoker.
		if (esbInvoker == null)
			return;
		GenericScopeCreator.esbInvoker = esbInvoker;
	}

	public interface ESBInvoker {
		void doInvoke(String interfaceName, String serviceName, IData pipeline) throws Exception;
	}

}
