/*
 * Converts alias deployment payloads between the IData pipeline format and alias request and
 * response beans. Incoming documents hold a "med:aliases" container with either a
 * "med:aliasDetails" array for updates or a "med:aliasRemove" array for removals. Each entry's
 * "med:type" string picks the bean class, the common name, key and description are copied, and a
 * type-specific nested document fills in the rest. Outgoing update or remove responses are each
 * flattened into a key, status code and status message document, gathered into one
 * "med:returnInfo" array and inserted under "med:aliasResponses". All methods are static and share
 * only the logging resource, and each cursor they open on their own documents is destroyed before
 * they return.
 */
package com.zallador.apigateway.is.deployment;

import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.deployment.alias.AliasRemoveRequest;
import com.zallador.apigateway.api.model.deployment.alias.AliasRemoveResponse;
import com.zallador.apigateway.api.model.deployment.alias.AliasUpdateRequest;
import com.zallador.apigateway.api.model.deployment.alias.AliasUpdateResponse;
import com.zallador.apigateway.api.model.deployment.alias.AuthenticationTypes;
import com.zallador.apigateway.api.model.deployment.alias.ESBServiceAliasUpdateRequest;
import com.zallador.apigateway.api.model.deployment.alias.EndpointAliasUpdateRequest;
import com.zallador.apigateway.api.model.deployment.alias.SecureAliasUpdateRequest;
import com.zallador.apigateway.api.model.deployment.alias.SimpleAliasUpdateRequest;
import com.zallador.apigateway.api.model.deployment.alias.XSLTAliasUpdateRequest;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public final class AliasesPayLoadConvertor {

	/**
	 * Shared by every method to log and to build localized messages from the message codes passed
	 * below.
	 */
	static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasesPayLoadConvertor.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

	/**
	 * Recognised values of the "med:type" entry, mapped to AliasType in getAsAliasTypes; any other
	 * non-null value maps to simple.
	 */
	private static final String ALIAS_TYPE_SIMPLE = "simpleAlias"; 
	
	private static final String ALIAS_TYPE_ENDPOINT = "endpointAlias";

	private static final String ALIAS_TYPE_SECURE = "secureAlias";
	
	private static final String ALIAS_TYPE_ESB_SERVICE = "esbServiceAlias";
	
	private static final String ALIAS_TYPE_XSLT = "xsltAlias";
 
	/** XML prefix */
	private static final String KEY_PREFIX = "med:";

	/** Alias input keys */
	private static final String ALIASES_UPDATE_KEY = KEY_PREFIX + "aliases";

	/** Alias detail input keys */
	private static final String ALIASES_DETAILS_KEY = KEY_PREFIX + "aliasDetails";

	/** Alias detail input keys */
	private static final String ALIASES_NAME_KEY = KEY_PREFIX + "name";
	
	/** Alias detail input keys */
	private static final String ALIASES_KEY_KEY = KEY_PREFIX + "key";
	
	/** Alias detail input keys */
	private static final String ALIASES_DESC_KEY = KEY_PREFIX + "description";

	/** Alias detail input keys */
	private static final String ALIASES_TYPE_KEY = KEY_PREFIX + "type";
	
	/**
	 * Array key for removal entries, read from the same "med:aliases" container that holds the
	 * update details.
	 */
	private static final String ALIASES_REMOVE_DETAILS_KEY = KEY_PREFIX + "aliasRemove";
	
	
	/**
	 * Nested document key holding the value of a simple alias.
	 */
	private static final String SIMPLE_ALIASES_TYPE_KEY = KEY_PREFIX + "alias";
	/** Simple alias input keys */
	private static final String SIMPLE_ALIASES_VALUE_KEY = KEY_PREFIX + "value";
	
	
	/**
	 * Nested document holding the endpoint settings; the two timeout entries fall back to 30 when
	 * absent.
	 */
	private static final String ENDPOINT_ALIASES_TYPE_KEY = KEY_PREFIX + "endpoint-alias";
	/** Endpoint alias input keys */
	private static final String ENDPOINT_ALIASES_EP_KEY = KEY_PREFIX + "endpoint";	
	private static final String ENDPOINT_ALIASES_CONN_TIMEOUT_KEY = KEY_PREFIX + "connection-timeout";	
	private static final String ENDPOINT_ALIASES_READ_TIMEOUT_KEY = KEY_PREFIX + "read-timeout";
	private static final String ENDPOINT_ALIASES_KEYALIAS_KEY = KEY_PREFIX + "keyalias";
	private static final String ENDPOINT_ALIASES_KEYSTORE_ALIAS_KEY = KEY_PREFIX + "keystore-alias";
	private static final String ENDPOINT_ALIASES_WSS_HDRS_KEY = KEY_PREFIX + "pass-wss-headers";
	private static final String ENDPOINT_ALIASES_SOAP_OPTMIZATION_KEY = KEY_PREFIX + "soap-optimization";
	/** end point alias key ends */
	
	
	/** secure alias key starts */
	private static final String SECURE_ALIASES_TYPE_KEY = KEY_PREFIX + "secure-alias";
	/**
	 * Required within the secure-alias document; its value decides whether the principal keys or
	 * the username and domain keys below are read.
	 */
	private static final String SECURE_ALIASES_AUTHENTICATION_TYPE_KEY = KEY_PREFIX + "authentication-type";
	private static final String SECURE_ALIASES_SECURE_STRING = KEY_PREFIX + "secure-string";
	private static final String SECURE_ALIASES_USERNAME = KEY_PREFIX + "username";
	private static final String SECURE_ALIASES_DOMAIN = KEY_PREFIX + "domain";
	private static final String SECURE_ALIASES_CLIENT_PRINCIPAL = KEY_PREFIX + "client-principal";
	private static final String SECURE_ALIASES_SERVICE_PRINCIPAL = KEY_PREFIX + "service-principal";
	private static final String SECURE_ALIASES_SERVICE_PRINCIPAL_NAME_FORM = KEY_PREFIX + "service-principal-name-form";
	/** secure alias key ends */
	
	/** ESB service Alias starts */
	private static final String ESB_ALIASES_TYPE_KEY = KEY_PREFIX + "esb-alias";
	/**
	 * Must be present and non-empty whenever the ESB nested document exists.
	 */
	private static final String ESB_ALIASES_SERVICE_NAME_KEY = KEY_PREFIX + "service-name";
	/** ESB service Alias ends */
	
	/** XSLT Alias keys start  */
	private static final String XSLT_ALIASES_TYPE_KEY = KEY_PREFIX + "xslt-alias";
	private static final String XSLT_ALIASES_XSL_KEY = KEY_PREFIX + "xslt-content";
	private static final String XSLT_ALIASES_XSL_FILENAME_KEY = KEY_PREFIX + "xslt-filename";
	/** XSLT alias keys end  */
	
	/** Alias responses keys */
	private static final String ALIAS_RESP_OUT_KEY = KEY_PREFIX + "aliasResponses";

	/** Alias responses keys */
	private static final String ONE_ALIAS_RESP_KEY = KEY_PREFIX + "returnInfo";

	/** Alias responses keys */
	private static final String ALIAS_RESP_KEY_KEY = KEY_PREFIX + "key";

	/** data key */
	private static final String STATUS_CODE_KEY = DeploymentPayload.STATUS_CODE_KEY;

	/**
	 * Like the status-code key above, taken from DeploymentPayload so alias responses carry the
	 * same status field names as other deployment payloads.
	 */
	private static final String STATUS_MSG_KEY = DeploymentPayload.STATUS_MSG_KEY;
	
	private AliasesPayLoadConvertor(){
		//-- no instantiation
	}
	
	/**
	 * Reads update entries from the "med:aliases" container under the caller's cursor and appends
	 * one request per "med:aliasDetails" element to inTarget. A missing container is only
	 * debug-logged and a missing array adds nothing, so inTarget is unchanged in both cases. A bad
	 * entry throws partway through, leaving the earlier entries already added. The caller's cursor
	 * is left open.
	 */
	public static void iDataToUpdateRequests(IDataCursor inCursor, Collection<AliasUpdateRequest> inTarget) {
		IData aliasesData = IDataUtil.getIData(inCursor, ALIASES_UPDATE_KEY);
		if (aliasesData == null) {
			LOG_RES.logger().debug("0030.0630");
		} else {
			IDataCursor appsCsr = aliasesData.getCursor();
			try {
				IData[] allDetails = IDataUtil.getIDataArray(appsCsr, ALIASES_DETAILS_KEY);
				if (allDetails != null) {
					extractUpdateDetails(allDetails, inTarget);
				}
			} finally {
				if (appsCsr != null) {
					appsCsr.destroy();
				}
			}
		}

	}
	
	/**
	 * Appends in array order and counts the target before and after for the trace output; for
	 * example a target already holding 2 requests and an array of 3 entries logs ("update", 2, 5).
	 */
	private static void extractUpdateDetails(IData[] inArray, Collection<AliasUpdateRequest> inTarget) {
		int startingRequestCount = inTarget.size();
		for (IData nextData : inArray) {
			AliasUpdateRequest updateRequest = extractUpdateDetails(nextData);
			inTarget.add(updateRequest);
		}
		if (LOG_RES.logger().isTraceEnabled()) {
			int endingRequestCount = inTarget.size();
			Object[] params = { "update", startingRequestCount, endingRequestCount };
			LOG_RES.logger().trace("0030.0631", params);
		}
	}

	/**
	 * Builds one request from an array element; the cursor is destroyed in finally even when type
	 * resolution or a builder throws.
	 */
	private static AliasUpdateRequest extractUpdateDetails(IData inData) {
		AliasUpdateRequest returnRequest = null;
		IDataCursor csr = inData.getCursor();
		try {
			// A missing "med:type" reaches getAsAliasTypes as null, which returns null for it, so
			// the type check rejects the entry.
			String type = IDataUtil.getString(csr, ALIASES_TYPE_KEY);
			returnRequest = createUpdateRequestForTypes(type, csr);
		} finally {
			csr.destroy();
		}
		return returnRequest;
	}

	/**
	 * A null type is logged at error level and then rejected with an IllegalArgumentException
	 * carrying the same localized message.
	 */
	private static AliasUpdateRequest createUpdateRequestForTypes(String type, IDataCursor csr) {
		// getAsAliasTypes returns null only for a missing type, so an unrecognised type is built
		// as a simple alias.
		AliasType myReqalias = getAsAliasTypes(type);
		if (myReqalias == null) {
			LOG_RES.logger().error("0030.0632", new Object[] { type });
			LocalizedMessage msg = LOG_RES.newMessage("0030.0632", new Object[] { type });
			throw new IllegalArgumentException(msg.getMessage());
		}
		if (myReqalias == AliasType.simple) {
			return createBeanForSimpleAlias(csr);
		} else if (myReqalias == AliasType.endpoint) {
			return createEndpointAliasBean(csr);
		} else if (myReqalias == AliasType.httpTransportSecurity) {
			return createSecureAliasBean(csr);
		} else if (myReqalias == AliasType.transformation) {
			return createBeanForXSLTAlias(csr);
		} else if (myReqalias == AliasType.webmethods) {
			return createBeanForESBAlias(csr);
		}
		// Every non-null value getAsAliasTypes returns is handled by a branch above, so this line
		// is not reached with the current mapping.
		return null;
	}
	
	/**
	 * Matches the string exactly and case-sensitively; for example "secureAlias" gives
	 * httpTransportSecurity, while "SecureAlias" falls to the default and gives simple.
	 */
	private static AliasType getAsAliasTypes(String type) {
		AliasType myReqalias = null;
		if (type == null) {
			return null;
		}
		switch (type) {
        case ALIAS_TYPE_SIMPLE:
        	myReqalias = AliasType.simple;
            break;
        case ALIAS_TYPE_ENDPOINT:
        	myReqalias = AliasType.endpoint;
            break;
        case ALIAS_TYPE_SECURE:
        	myReqalias = AliasType.httpTransportSecurity;
            break;
        case ALIAS_TYPE_XSLT:
        	myReqalias = AliasType.transformation;
            break;
        case ALIAS_TYPE_ESB_SERVICE:
        	myReqalias = AliasType.webmethods;
            break;
        default:
        	myReqalias = AliasType.simple;
		}
		return myReqalias;
	}

	/**
	 * Copies the general fields, then the value from the nested "med:alias" document; without that
	 * document the request has no value set.
	 */
	private static AliasUpdateRequest createBeanForSimpleAlias(IDataCursor csr) {
		SimpleAliasUpdateRequest simpleAliasUpdateRequest =  new SimpleAliasUpdateRequest();
		setGeneralData(simpleAliasUpdateRequest, csr);
		IData dataForAlias = IDataUtil.getIData(csr, SIMPLE_ALIASES_TYPE_KEY);
		if (dataForAlias != null) {
			IDataCursor appsCsr = dataForAlias.getCursor();
			try {
				simpleAliasUpdateRequest.setValue(IDataUtil.getString(appsCsr, SIMPLE_ALIASES_VALUE_KEY));
			} finally {
				appsCsr.destroy();
			}
		}
		
		return simpleAliasUpdateRequest;
	}
	
	
	/**
	 * When "med:endpoint-alias" is present each setting is copied from it; both timeouts are read
	 * as ints and become 30 when their entries are missing, while missing string settings are
	 * passed on as null.
	 */
	private static AliasUpdateRequest createEndpointAliasBean(IDataCursor csr) {
		EndpointAliasUpdateRequest epAliasUpdateRequest = new EndpointAliasUpdateRequest();
		setGeneralData(epAliasUpdateRequest, csr);
		IData dataForAlias = IDataUtil.getIData(csr, ENDPOINT_ALIASES_TYPE_KEY);
		if (dataForAlias != null) {
			IDataCursor appsCsr = dataForAlias.getCursor();
			try {
				epAliasUpdateRequest.setEndpointValue(IDataUtil.getString(appsCsr, ENDPOINT_ALIASES_EP_KEY));
				epAliasUpdateRequest.setConnectionTimeout(IDataUtil.getInt(appsCsr, ENDPOINT_ALIASES_CONN_TIMEOUT_KEY, 30));
				epAliasUpdateRequest.setReadTimeout(IDataUtil.getInt(appsCsr, ENDPOINT_ALIASES_READ_TIMEOUT_KEY, 30));
				epAliasUpdateRequest.setKeyAlias(IDataUtil.getString(appsCsr, ENDPOINT_ALIASES_KEYALIAS_KEY));
				epAliasUpdateRequest.setKeystoreAlias(IDataUtil.getString(appsCsr, ENDPOINT_ALIASES_KEYSTORE_ALIAS_KEY));
				epAliasUpdateRequest.setSoapOptimzation(IDataUtil.getString(appsCsr, ENDPOINT_ALIASES_SOAP_OPTMIZATION_KEY));
				epAliasUpdateRequest.setWssHeaders(IDataUtil.getString(appsCsr, ENDPOINT_ALIASES_WSS_HDRS_KEY));
			} finally {
				appsCsr.destroy();
			}
		}
		return epAliasUpdateRequest;
	}
	
	/**
	 * The authentication type is required only when the nested "med:secure-alias" document exists;
	 * without that document the request carries just name, key and description.
	 */
	private static AliasUpdateRequest createSecureAliasBean(IDataCursor csr) {
		SecureAliasUpdateRequest secureAliasUpdateRequest = new SecureAliasUpdateRequest();
		setGeneralData(secureAliasUpdateRequest, csr);
		IData dataForAlias = IDataUtil.getIData(csr, SECURE_ALIASES_TYPE_KEY);
		if (dataForAlias != null) {
			IDataCursor appsCsr = dataForAlias.getCursor();
			try {
				String authType = IDataUtil.getString(appsCsr, SECURE_ALIASES_AUTHENTICATION_TYPE_KEY);
				AuthenticationTypes type = null;
				// A missing authentication type is logged and rejected before any alias-specific
				// field is set.
				if (authType == null) {
					LOG_RES.logger().error("0030.0669");
					LocalizedMessage msg = LOG_RES.newMessage("0030.0669");
					throw new IllegalArgumentException(msg.getMessage());
				}
				type = AuthenticationTypes.fromValue(authType);
				// The raw string is stored rather than the parsed enum; the enum only chooses
				// which credential fields are read below.
				secureAliasUpdateRequest.setAuthenticationType(authType);
				String secureString = IDataUtil.getString(appsCsr, SECURE_ALIASES_SECURE_STRING);
				secureAliasUpdateRequest.setSecureString(secureString);
				// Kerberos outbound reads the three principal entries, OAuth2 reads nothing beyond
				// the secure string, and every other type reads username and domain.
				switch(type) {
					case KERBEROS_OUTBOUND_AUTH:
						secureAliasUpdateRequest.setClientPrincipal(IDataUtil.getString(appsCsr, SECURE_ALIASES_CLIENT_PRINCIPAL));
						secureAliasUpdateRequest.setServicePrincipal(IDataUtil.getString(appsCsr, SECURE_ALIASES_SERVICE_PRINCIPAL));
						secureAliasUpdateRequest.setServicePrincipalNameForm(IDataUtil.getString(appsCsr, SECURE_ALIASES_SERVICE_PRINCIPAL_NAME_FORM));
						break;
					case OAUTH2_AUTH:
						break;
					default:
						secureAliasUpdateRequest.setUsername(IDataUtil.getString(appsCsr, SECURE_ALIASES_USERNAME));
						secureAliasUpdateRequest.setDomain(IDataUtil.getString(appsCsr, SECURE_ALIASES_DOMAIN));
				}
			} finally {
				appsCsr.destroy();
			}
		}
		return secureAliasUpdateRequest;
	}
	
	/**
	 * The service name check runs only when "med:esb-alias" is present. A null or empty name
	 * raises DeploymentException, which passes through createUpdateRequestForTypes without being
	 * declared there, so it is unchecked.
	 */
	private static AliasUpdateRequest createBeanForESBAlias(IDataCursor csr) throws DeploymentException {
		ESBServiceAliasUpdateRequest updateRequest = new ESBServiceAliasUpdateRequest();
		setGeneralData(updateRequest, csr);
		IData dataForAlias = IDataUtil.getIData(csr, ESB_ALIASES_TYPE_KEY);
		if (dataForAlias != null) {
			IDataCursor appsCsr = dataForAlias.getCursor();
			try {
				String serviceName = IDataUtil.getString(appsCsr, ESB_ALIASES_SERVICE_NAME_KEY);
				if (CollectionUtils.eitherNullOrEmpty(serviceName)) {
					Object[] params = {"serviceName"};
					LOG_RES.logger().error("0030.0398", params);
					throw new DeploymentException(AliasesPayLoadConvertor.class, "0030.0398", params);
				}
				updateRequest.setServiceName(serviceName);
			} finally {
				appsCsr.destroy();
			}
		}
		return updateRequest;
	}
	
	/**
	 * Copies the XSLT content and file name from "med:xslt-alias" when that document is present;
	 * both are optional and become null when missing.
	 */
	private static AliasUpdateRequest createBeanForXSLTAlias(IDataCursor csr) {
		XSLTAliasUpdateRequest updateRequest = new XSLTAliasUpdateRequest();
		setGeneralData(updateRequest, csr);
		IData dataForAlias = IDataUtil.getIData(csr, XSLT_ALIASES_TYPE_KEY);
		if (dataForAlias != null) {
			IDataCursor appsCsr = dataForAlias.getCursor();
			try {
				updateRequest.setXSLTContent(IDataUtil.getString(appsCsr, XSLT_ALIASES_XSL_KEY));
				updateRequest.setXSLTFilename(IDataUtil.getString(appsCsr, XSLT_ALIASES_XSL_FILENAME_KEY));
			} finally {
				appsCsr.destroy();
			}
		}
		return updateRequest;
	}
	
	
	/**
	 * Reads the top-level name, key and description common to every alias type from the entry's
	 * own cursor, not from the nested type document.
	 */
	private static void setGeneralData(AliasUpdateRequest request, IDataCursor csr) {
		request.setName(IDataUtil.getString(csr, ALIASES_NAME_KEY));
		request.setKey(IDataUtil.getString(csr, ALIASES_KEY_KEY));
		request.setDescription(IDataUtil.getString(csr, ALIASES_DESC_KEY));
	}
	
	/**
	 * Builds one response document per update response and inserts them, wrapped in one container,
	 * under "med:aliasResponses" after the cursor's current position. Because they are collected
	 * in a HashSet, the output array order need not match the input order. An empty input still
	 * inserts a container, holding an empty array.
	 */
	public static void responsesToIData(Collection<AliasUpdateResponse> inUpdateResponses, IDataCursor inCursor) {
		Collection<IData> responseDatas = new HashSet<IData>();
		convertUpdateResponses(inUpdateResponses, responseDatas);
		IData respData = combineResponseData(responseDatas);
		inCursor.insertAfter(ALIAS_RESP_OUT_KEY, respData);
	}
	
	/**
	 * Mirrors iDataToUpdateRequests for removals: it reads the same "med:aliases" container but
	 * the "med:aliasRemove" array, and a missing container or array leaves the list unchanged.
	 */
	public static void iDataToRemoveRequests(IDataCursor inCursor, List<AliasRemoveRequest> aliasRemoveRequest) {
		IData aliasesData = IDataUtil.getIData(inCursor, ALIASES_UPDATE_KEY);
		if (aliasesData == null) {
			LOG_RES.logger().debug("0030.0635");
		} else {
			IDataCursor appsCsr = aliasesData.getCursor();
			try {
				IData[] allDetails = IDataUtil.getIDataArray(appsCsr, ALIASES_REMOVE_DETAILS_KEY);
				if (allDetails != null) {
					extractRemoveDetails(allDetails, aliasRemoveRequest);
				}
			} finally {
				if (appsCsr != null) {
					appsCsr.destroy();
				}
			}
		}

		
	}
	
	/**
	 * Produces the same output shape as responsesToIData, built from remove responses instead.
	 */
	public static void removeResponsesToIData(Collection<AliasRemoveResponse> inRemoveResponses, IDataCursor inCursor) {
		Collection<IData> responseDatas = new HashSet<IData>();
		convertRemoveResponses(inRemoveResponses, responseDatas);
		IData respData = combineResponseData(responseDatas);
		inCursor.insertAfter(ALIAS_RESP_OUT_KEY, respData);
	}
	
	private static void convertRemoveResponses(Collection<AliasRemoveResponse> inRemoveResponses, Collection<IData> Remove) {
		for (AliasRemoveResponse nextResponse : inRemoveResponses) {
			Remove.add(createRemoveResponse(nextResponse));
		}
	}
	
	/**
	 * Each remove response becomes a document holding key, status code and status message,
	 * inserted in that order.
	 */
	private static IData createRemoveResponse(AliasRemoveResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			csr.insertAfter(ALIAS_RESP_KEY_KEY, inResponse.getKey());
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
		} finally {
			csr.destroy();
		}
		return returnData;
	}
	
	/**
	 * Same counting and trace pattern as the update path, tagged "remove"; a failing entry throws
	 * after the earlier entries were already appended.
	 */
	private static void extractRemoveDetails(IData[] inArray, List<AliasRemoveRequest> inTarget) {
		int startingRequestCount = inTarget.size();
		for (IData nextData : inArray) {
			AliasRemoveRequest removeRequest = extractRemoveDetails(nextData);
			inTarget.add(removeRequest);
		}
		if (LOG_RES.logger().isTraceEnabled()) {
			int endingRequestCount = inTarget.size();
			Object[] params = { "remove", startingRequestCount, endingRequestCount };
			LOG_RES.logger().trace("0030.0636", params);
		}
	}
	
	/**
	 * Remove requests carry only name, key and the resolved type. The type uses the same mapping
	 * as updates, so a missing type throws and an unknown one becomes simple.
	 */
	private static AliasRemoveRequest extractRemoveDetails(IData inData) {
		AliasRemoveRequest returnRequest = null;
		IDataCursor csr = inData.getCursor();
		try {
			returnRequest = new AliasRemoveRequest();
			returnRequest.setName(IDataUtil.getString(csr, ALIASES_NAME_KEY));
			returnRequest.setKey(IDataUtil.getString(csr, ALIASES_KEY_KEY));
			String type = IDataUtil.getString(csr, ALIASES_TYPE_KEY);
			AliasType myReqalias = getAsAliasTypes(type);
			if (myReqalias == null) {
				LOG_RES.logger().error("0030.0632", new Object[] { type });
				LocalizedMessage msg = LOG_RES.newMessage("0030.0632", new Object[] { type });
				throw new IllegalArgumentException(msg.getMessage());
			}
			returnRequest.setAliasTypes(myReqalias);
		} finally {
			csr.destroy();
		}
		return returnRequest;
	}

	/**
	 * Converts in the input collection's iteration order, though the receiving set may reorder the
	 * results.
	 */
	private static void convertUpdateResponses(Collection<AliasUpdateResponse> inResponses, Collection<IData> inDatas) {
		for (AliasUpdateResponse nextResponse : inResponses) {
			inDatas.add(createUpdateResponse(nextResponse));
		}
	}
	
	/**
	 * Wraps all response documents in one array under "med:returnInfo"; an empty collection yields
	 * an empty array rather than no entry.
	 */
	private static IData combineResponseData(Collection<IData> inDatas) {
		IData returnData = IDataFactory.create();
		IDataCursor casCsr = returnData.getCursor();
		try {
			IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
			casCsr.insertAfter(ONE_ALIAS_RESP_KEY, respData);
		} finally {
			casCsr.destroy();
		}
		return returnData;
	}
	
	/**
	 * Writes the same three fields as createRemoveResponse: key, status code and status message.
	 */
	private static IData createUpdateResponse(AliasUpdateResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			csr.insertAfter(ALIAS_RESP_KEY_KEY, inResponse.getKey());
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
		} finally {
			csr.destroy();
		}
		return returnData;
	}


}
