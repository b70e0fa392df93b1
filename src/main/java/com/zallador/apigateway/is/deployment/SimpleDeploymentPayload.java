package com.zallador.apigateway.is.deployment;

import com.zallador.pg.exceptions.DeploymentException;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import javax.xml.datatype.DatatypeConfigurationException;

/**
 * Provides support for Integration Server IData representations of deployment requests
 */
public class SimpleDeploymentPayload extends DeploymentPayload {

    // key identifying incoming update requests (both virtual services and consumers/subscribers)
    private final static String UPDATE_KEY = getKeyPrefix() + "update";
    // key identifying incoming replace requests for consumers
    private final static String REPLACE_KEY = getKeyPrefix() + "replace";
    // key identifying incoming remove requests for consumers/subscribers
    private final static String REMOVE_KEY = getKeyPrefix() + "remove";
    // key identifying incoming OAuth2Client Requests
    private final static String FETCH_OAUTH2_CLIENT_KEY = getKeyPrefix() + "fetchOAuth2Client";

    /**
     * Constructor that takes input as iData
     * 
     * @param inData Input data
     * @param inRequestType String identifying incoming data is intended for the update or remove request
     * @throws DatatypeConfigurationException Any date number conversion problems are wrapped in this exception
     */
    public SimpleDeploymentPayload(IData inData, String inRequestType) throws DatatypeConfigurationException {
        if (LOG_RES.logger().isTraceEnabled() == true) {
            Object[] params = { inRequestType, inData };
            LOG_RES.logger().trace("0030.0638", params);
        }
        // This constructor opens its own cursor and destroys it even when parsing throws. The
        // cursor-based constructor leaves the cursor's lifetime to its caller.
        IDataCursor csr = inData.getCursor();
        try {
            initFrom(csr, inRequestType);
        } finally {
            csr.destroy();
        }
    }

    /**
     * Constructor that takes input as IDataCursor
     * 
     * @param inCursor Input cursor
     * @param inRequestType String identifying incoming data is intended for the update or remove request
     * @throws DatatypeConfigurationException Any date number conversion problems are wrapped in this exception
     */
    public SimpleDeploymentPayload(IDataCursor inCursor, String inRequestType) throws DatatypeConfigurationException,
        DeploymentException {
        // The caller's cursor is read but not destroyed here.
        initFrom(inCursor, inRequestType);
    }

    /**
     * Extracts update/remove/replace request information into object-oriented format
     * 
     * @param inCursor Access to the name/values representing the update request
     * @param inRequestType String identifying incoming data is intended for the update or remove request, or a
     *            replace request
     * @throws DatatypeConfigurationException Any date number conversion problems are wrapped in this exception
     */
    private void initFrom(IDataCursor inCursor, String inRequestType) throws DatatypeConfigurationException,
        DeploymentException {

        if (LOG_RES.logger().isTraceEnabled() == true) {
            Object[] params = { "Processing request ", inRequestType };
            LOG_RES.logger().trace("0030.0639", params);
        }

        // check for known requests
        if (getTopLevelUpdateKey().equals(inRequestType)) {
            // Every converter reads the same cursor, each looking for its own keys. One update
            // payload can therefore carry services, consumers, registered consumers, API keys,
            // OAuth2 clients, aliases and alias associations together.
            ServicesSimplePayloadConverter.iDataToDeployRequests(inCursor, serviceDeployRequests);
            ConsumerAppsSimplePayloadConverter.iDataToUpdateRequests(inCursor, consumerUpdateRequests);
            RegisteredConsumerNamesSimplePayloadConverter.iDataToUpdateRequests(inCursor,
                registeredConsumerUpdateRequests);
            ApiKeysPayLoadConvertor.iDataToApiKeyDeployRequest(inCursor, apiKeysDeployRequest);
            OAuth2ClientPayloadConvertor.iDataToOAuth2ClientDeployRequest(inCursor, this.oAuth2ClientDeploymentInput);
            AliasesPayLoadConvertor.iDataToUpdateRequests(inCursor, aliasUpdateRequest);
            AliasServiceAssociationPayloadConvertor.iDataToUpdateRequests(inCursor, aliasServiceAssocUpdateRequest);
            
        } else if (getTopLevelRemoveKey().equals(inRequestType)) {
            // Remove mirrors update but has no alias-association step.
            ServicesSimplePayloadConverter.iDataToUndeployRequests(inCursor, serviceUndeployRequests);
            ConsumerAppsSimplePayloadConverter.iDataToRemoveRequests(inCursor, consumerRemoveRequests);
            RegisteredConsumerNamesSimplePayloadConverter.iDataToRemoveRequests(inCursor,
                registeredConsumerRemoveRequests);
            ApiKeysPayLoadConvertor.iDataToApiKeyUndeployRequest(inCursor, apiKeysUndeployRequest);
            AliasesPayLoadConvertor.iDataToRemoveRequests(inCursor, aliasRemoveRequest);
            OAuth2ClientPayloadConvertor.iDataToOAuth2ClientUndeploymentRequest(inCursor, this.oAuth2ClientUndeploymentInput);
        } else if (getTopLevelReplaceKey().equals(inRequestType)) {
            // A replace request fills both the update and the remove collections for consumers and
            // registered consumers. Services, API keys, OAuth2 clients and aliases are not read
            // for a replace.
            ConsumerAppsSimplePayloadConverter.iDataToReplaceRequests(inCursor, consumerUpdateRequests,
                consumerRemoveRequests);
            RegisteredConsumerNamesSimplePayloadConverter.iDataToReplaceRequests(inCursor,
                registeredConsumerUpdateRequests, registeredConsumerRemoveRequests);
        } else if (getTopLevelFetchOAuth2ClientKey().equals(inRequestType)) {
            // accepted, but nothing to extract
        } else {
            // The error is logged first and then thrown as IllegalArgumentException carrying the
            // same localized message.
            Object[] params = { inRequestType };
            LOG_RES.logger().error("0030.0520", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0520", params);
            throw new IllegalArgumentException(msg.getMessage());
        }
    }

    /**
     * Convenience method for building bindable services
     * 
     * @return The expected identifier to mark incoming iData as a virtual services update request
     */
    public static String getTopLevelUpdateKey() {
        return UPDATE_KEY;
    }

    /**
     * Convenience method for building bindable services
     * 
     * @return The expected identifier to mark incoming iData as a replace request
     */
    public static String getTopLevelReplaceKey() {
        return REPLACE_KEY;
    }

    /**
     * Convenience method for building bindable services
     * 
     * @return The expected identifier to mark incoming iData as a virtual service remove request
     */
    public static String getTopLevelRemoveKey() {
        return REMOVE_KEY;
    }
    /**
     * Convenience method for building bindable services
     * 
     * @return The expected identifier to mark incoming iData as a OAuth2Client Request
     */
    public static String getTopLevelFetchOAuth2ClientKey() {
        return FETCH_OAUTH2_CLIENT_KEY;
    }
}
