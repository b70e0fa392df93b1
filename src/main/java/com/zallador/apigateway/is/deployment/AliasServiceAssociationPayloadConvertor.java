/*
 * Converts between webMethods IData pipeline structures and the alias/service association model
 * objects, in both directions. On the way in, iDataToUpdateRequests reads a nested IData under the
 * update key, walks its array of association records, and builds one update input per record
 * holding the alias name, service names and an optional modified date. On the way out,
 * responsesToIData turns each response into an IData with alias name, nested service names, status
 * code and status message. It gathers these into an array inside a single IData and inserts that
 * after the caller's cursor position. Every key shares DeploymentPayload's prefix, and each cursor
 * opened inside this class is destroyed in a finally block.
 */
package com.zallador.apigateway.is.deployment;

import com.zallador.apigateway.api.model.deployment.alias.AliasServiceAssociationUpdateInput;
import com.zallador.apigateway.api.model.deployment.alias.AliasServiceAssociationUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Utility class used for converting between IData objects and the
 * alias/service association model objects. Used to support services within
 * the deployment alias folder.
 */
public final class AliasServiceAssociationPayloadConvertor {
	
	/**
	 * Setup logging resources.
	 */
	static final PGLoggingResources LOG_RES = new PGLoggingResources(AliasServiceAssociationPayloadConvertor.class, ILoggerProvider.LoggingFacility.CENTRASITE_DEPLOYMENT);

	/**
	 * Read once when the class is initialised. Every key below is built from it, so
	 * DeploymentPayload must be able to supply the prefix at that point.
	 */
	private static final String KEY_PREFIX = DeploymentPayload.getKeyPrefix();

	private static final String ALIAS_SERVICE_ASSOC_UPDATE_KEY = KEY_PREFIX + "serviceAliasAssociation";
	private static final String ALIAS_SERVICE_ASSOC_DETAILS_KEY = KEY_PREFIX + "associationInfo";
	private static final String ALIAS_NAME_KEY = KEY_PREFIX + "aliasName";
	private static final String MOD_DATE_KEY = KEY_PREFIX + "modifiedDate";
	private static final String SERVICES_NAME_KEY = KEY_PREFIX + "servicesName";
	private static final String NAME_KEY = KEY_PREFIX + "name";

	/**
	 * The alias and name keys produce the same strings as their request-side counterparts. The
	 * service list key differs, though: serviceNames here versus servicesName on input.
	 */
	private static final String ALIAS_SERVICE_ASSOC_RESP_OUT_KEY = KEY_PREFIX + "serviceAliasAssociationResponses";
	private static final String ONE_ASSOC_RESP_KEY = KEY_PREFIX + "returnInfo";
	private static final String RESP_ALIAS_NAME_KEY = KEY_PREFIX + "aliasName";
	private static final String RESP_SERVICE_NAMES_KEY = KEY_PREFIX + "serviceNames";
	private static final String RESP_NAME_KEY = KEY_PREFIX + "name";

	private static final String STATUS_CODE_KEY = DeploymentPayload.STATUS_CODE_KEY;
	private static final String STATUS_MSG_KEY = DeploymentPayload.STATUS_MSG_KEY;

	/**
	 * Cannot be instantiated.
	 */
	private AliasServiceAssociationPayloadConvertor() {}

	/**
	 * Takes the IData supplied and converts it to model objects. The IData
	 * will need to follow a very specific layout and is stored under the
	 * association update key.
	 * 
	 * @param inCursor The cursor which holds the association update source data.
	 * @param inTarget The target for the new objects.
	 * @throws DatatypeConfigurationException If there was a problem converting a String into an XMLGregorianCalendar.
	 */
	public static void iDataToUpdateRequests(final IDataCursor inCursor, final Collection<AliasServiceAssociationUpdateInput> inTarget) throws DatatypeConfigurationException {
		// A missing update key is not an error. It is logged at debug level, and the target
		// collection is left unchanged.
		final IData namesData = IDataUtil.getIData(inCursor, ALIAS_SERVICE_ASSOC_UPDATE_KEY);
		if (namesData == null) {
			LOG_RES.logger().debug("0030.0633");
		} else {
			final IDataCursor namesCsr = namesData.getCursor();
			try {
				final IData[] allDetails = IDataUtil.getIDataArray(namesCsr, ALIAS_SERVICE_ASSOC_DETAILS_KEY);
				// A record with no association array also adds nothing to the target and raises
				// nothing.
				if (allDetails != null) {
					extractUpdateDetails(allDetails, inTarget);
				}
			} finally {
				if (namesCsr != null) {
					namesCsr.destroy();
				}
			}
		}
	}

	/**
	 * Creates an IData object from the supplied results. Puts these results
	 * into the cursor supplied.
	 * 
	 * @param inUpdateResponses The source objects.
	 * @param inCursor The cursor to add the IData after.
	 */
	public static void responsesToIData(final Collection<AliasServiceAssociationUpdateResponse> inUpdateResponses, final IDataCursor inCursor) {
		// A HashSet is used here, so the order of entries in the output array does not follow the
		// iteration order of inUpdateResponses.
		final Collection<IData> responseDatas = new HashSet<IData>();
		convertUpdateResponses(inUpdateResponses, responseDatas);

		final IData respData = combineResponseData(responseDatas);
		// insertAfter places the result relative to the cursor's current position, so the caller
		// decides where it lands in the pipeline.
		inCursor.insertAfter(ALIAS_SERVICE_ASSOC_RESP_OUT_KEY, respData);
	}

	private static void extractUpdateDetails(final IData[] inArray, final Collection<AliasServiceAssociationUpdateInput> inTarget) throws DatatypeConfigurationException {
		for (final IData nextData : inArray) {
			// Records are converted one at a time. If a later record throws, the requests already
			// added stay in the target.
			final AliasServiceAssociationUpdateInput updateRequest = extractUpdateDetails(nextData);					
			inTarget.add(updateRequest);
		}
	}

	private static AliasServiceAssociationUpdateInput extractUpdateDetails(final IData inData) throws DatatypeConfigurationException {
		AliasServiceAssociationUpdateInput returnRequest = null;
		final IDataCursor csr = inData.getCursor();
		try {
			// A fresh object receives the fields copied from the parsed one. If no date was
			// parsed, getModified returns whatever the model defaults to.
			returnRequest = new AliasServiceAssociationUpdateInput();
			final AliasServiceAssociationUpdateInput namesObj = extractNamesObject(csr);
			returnRequest.setAliasName(namesObj.getAliasName());
			returnRequest.setModified(namesObj.getModified());
			returnRequest.setServiceNames(namesObj.getServiceNames());
		} finally {
			csr.destroy();
		}
		return returnRequest;
	}

	private static AliasServiceAssociationUpdateInput extractNamesObject(final IDataCursor inCursor) throws DatatypeConfigurationException {
		AliasServiceAssociationUpdateInput returnNames = null;

		final String aliasName = extractAliasName(inCursor, ALIAS_NAME_KEY);

		final String[] nameStrings = extractServiceNames(inCursor, SERVICES_NAME_KEY, NAME_KEY, aliasName);

		// This is reached when the record has no service-names IData, or when that IData has no
		// string array under the name key. It is logged as an error and aborts the whole
		// conversion with IllegalArgumentException.
		if (nameStrings == null) {
			final Object[] params = { "extractServices", NAME_KEY };
			LOG_RES.logger().error("0030.0634", params);
			final LocalizedMessage msg = LOG_RES.newMessage("0030.0634", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		returnNames = new AliasServiceAssociationUpdateInput();
		returnNames.setAliasName(aliasName);
		// Each name is added through a one-element array. For example, {"a","b"} results in two
		// addServiceNames calls.
		for (final String nextServiceName : nameStrings) {
			returnNames.addServiceNames(new String[] { nextServiceName });
		}

		// The string is converted by DeploymentPayload. A conversion failure surfaces as
		// DatatypeConfigurationException, and only a non-null calendar is stored.
		final String tempString = IDataUtil.getString(inCursor, MOD_DATE_KEY);
		final XMLGregorianCalendar tempDate = stringToCalendar(tempString); 
		if (tempDate != null) {
			returnNames.setModified(tempDate);
		}

		return returnNames;
	}

	private static String extractAliasName(final IDataCursor inCursor, final String inKey) {
		return IDataUtil.getString(inCursor, inKey);
	}

	private static String[] extractServiceNames(final IDataCursor inCursor, final String inAllNamesKey, final String inNameKey, final String inSvcName) {
		String[] returnNames = null;

		final IData namesData = IDataUtil.getIData(inCursor, inAllNamesKey);
		if (namesData != null) {
			final IDataCursor namesCursor = namesData.getCursor();
			try {
				returnNames = IDataUtil.getStringArray(namesCursor, inNameKey);
			} finally {
				namesCursor.destroy();
			}
		} else {
			// The value logged is the alias name supplied by extractNamesObject. A null return
			// from this path then triggers the error in the caller.
			LOG_RES.logger().debug("0030.0634", new Object[] { inSvcName });
		}

		return returnNames;
	}

	private static void convertUpdateResponses(final Collection<AliasServiceAssociationUpdateResponse> inResponses, final Collection<IData> inDatas) {
		for (final AliasServiceAssociationUpdateResponse nextResponse : inResponses) {
			inDatas.add(createUpdateResponse(nextResponse));
		}
	}

	private static IData combineResponseData(final Collection<IData> inDatas) {
		IData returnData = IDataFactory.create();
		IDataCursor casCsr = returnData.getCursor();
		try {
			// The array is sized to the collection. An empty collection still inserts a
			// zero-length array under the return-info key.
			final IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
			casCsr.insertAfter(ONE_ASSOC_RESP_KEY, respData);
		} finally {
			casCsr.destroy();
		}
		return returnData;
	}

	private static IData createUpdateResponse(final AliasServiceAssociationUpdateResponse inResponse) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			csr.insertAfter(RESP_ALIAS_NAME_KEY, inResponse.getAliasName());
			// Service names are wrapped in their own nested IData under the name key, rather than
			// stored directly as an array on the response record.
			final IData namesData = getNamesIData(inResponse.getServiceNames(), RESP_NAME_KEY);
			csr.insertAfter(RESP_SERVICE_NAMES_KEY, namesData);
			csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
			csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
		} finally {
			csr.destroy();
		}
		return returnData;
	}

	private static IData getNamesIData(final Collection<String> inNames, final String inNameKey) {
		IData returnData = IDataFactory.create();
		IDataCursor csr = returnData.getCursor();
		try {
			// inNames must not be null, because calling toArray on it would throw
			// NullPointerException while building the response.
			final String[] namesArray = inNames.toArray(new String[inNames.size()]);
			csr.insertAfter(inNameKey, namesArray);
		} finally {
			csr.destroy();
		}
		return returnData;
	}

	private static XMLGregorianCalendar stringToCalendar(final String inDateString) throws DatatypeConfigurationException {
		// Delegates to the shared parser so that request dates are read the same way as in
		// DeploymentPayload. Its checked exception propagates up to callers of
		// iDataToUpdateRequests.
		return DeploymentPayload.stringToCalendar(inDateString);
	}
}
