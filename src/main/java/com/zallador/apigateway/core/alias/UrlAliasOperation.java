/*
 * Describes one planned change to a URL alias and builds the alias record that change needs.
 * getCreateUpdateOperation compares the requested path and API id with the stored ones to choose
 * CREATE, UPDATE or NO_CHANGE, and returns null when the alias id or path holds a reserved
 * character. getDeleteOperation builds a DELETE that carries only the API and alias ids. Callers
 * read the operation type and, for CREATE or UPDATE only, call getNewUrlAlias to get the settings
 * object to store. The gateway endpoint name and normalized endpoint are not used here; they are
 * only carried along for the caller.
 */
package com.zallador.apigateway.core.alias;

import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.core.manager.URLAliasesManager;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class UrlAliasOperation {

    /**
     * Logs under the URLAliasesManager class rather than this class, so these messages appear in
     * the manager's log category.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(URLAliasesManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    private OperationType operationType;
    private String apiId;
    private String urlAliasId;
    /**
     * For DELETE operations this field and the two endpoint fields below stay null.
     */
    private String urlPath;
    private String gatewayEndpointName;
    private String normalizedGatewayEndpoint;

    public enum OperationType {
        /**
         * NO_CHANGE means the stored alias already has the same path and API id, so nothing needs
         * writing.
         */
        NO_CHANGE, CREATE, UPDATE, DELETE
    }

    public UrlAliasOperation(OperationType operationType, String apiId, String urlAliasId, String urlPath, String gatewayEndpointName, String normalizedGatewayEndpoint) {
        this.operationType = operationType;
        this.apiId = apiId;
        this.urlAliasId = urlAliasId;
        this.urlPath = urlPath;
        this.gatewayEndpointName = gatewayEndpointName;
        this.normalizedGatewayEndpoint = normalizedGatewayEndpoint;
    }

    public static UrlAliasOperation getCreateUpdateOperation(String apiId, String existingApiId, String urlAliasId, String newUrlPath, String existingUrlPath, String gatewayEndpointName, String normalizedGatewayEndpoint) {
        
        // Rejects space, '#', '%', '?', quotes, '<' and backslash in either value; for example,
        // the path "/orders?x" returns null with a debug log, so callers must handle a null
        // result. StringUtils.containsAny returns false for null input, so a null id or path
        // passes this check.
        if (StringUtils.containsAny(urlAliasId, " #%?\'\"<\\".toCharArray()) || StringUtils.containsAny(newUrlPath, " #%?\'\"<\\".toCharArray())) {
            logger.debugString(String.format("Processing gateway endpoints : skipping URL alias operation urlAliasId %s urlPath %s reason : urlAlias or urlPath has invalid characters", urlAliasId, newUrlPath));
            return null;
        }
        
        OperationType operationType = null;
        
        // A missing stored path or stored API id is treated as a new alias.
        if (existingUrlPath == null || existingApiId == null) {
            operationType = OperationType.CREATE;
        } else {
            // Check if alias settings are same, in order to return correct operation type.
            if (existingUrlPath.equals(newUrlPath) && existingApiId.equals(apiId)) {
                operationType = OperationType.NO_CHANGE;
            } else {
                operationType = OperationType.UPDATE;
            }
        }
        return new UrlAliasOperation(operationType, apiId, urlAliasId, newUrlPath, gatewayEndpointName, normalizedGatewayEndpoint);
    }
    
    public static UrlAliasOperation getDeleteOperation(String apiId, String urlAliasId) {
        return new UrlAliasOperation(OperationType.DELETE, apiId, urlAliasId, null, null, null);
    }
    
    public URLAliasSettings getNewUrlAlias() {
        
        // NO_CHANGE and DELETE operations have nothing to write, so they yield null.
        if (operationType != OperationType.CREATE && operationType != OperationType.UPDATE) {
            return null;
        }
        
        URLAliasSettings newUrlAlias = new URLAliasSettings();
        // The alias id is used as both the record id and the alias name.
        newUrlAlias.setId(urlAliasId);
        newUrlAlias.setAlias(urlAliasId);
        newUrlAlias.setUrlPath(urlPath);
        // Association, package and the empty port list are fixed constants here; they are not
        // taken from the request.
        newUrlAlias.setAssociation("1");
        newUrlAlias.setPkg("WmAPIGateway");
        newUrlAlias.setPortList(Collections.emptyList());
        newUrlAlias.setApiId(apiId);
        
        return newUrlAlias;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getUrlAliasId() {
        return urlAliasId;
    }

    public void setUrlAliasId(String urlAliasId) {
        this.urlAliasId = urlAliasId;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getGatewayEndpointName() {
        return gatewayEndpointName;
    }

    public void setGatewayEndpointName(String gatewayEndpointName) {
        this.gatewayEndpointName = gatewayEndpointName;
    }

    public String getNormalizedGatewayEndpoint() {
        return normalizedGatewayEndpoint;
    }

    public void setNormalizedGatewayEndpoint(String normalizedGatewayEndpoint) {
        this.normalizedGatewayEndpoint = normalizedGatewayEndpoint;
    }
}
