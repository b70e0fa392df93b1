/*
 * Builds a REST view of a SOAP gateway API from the SOAP operations that have REST invocation
 * enabled. convertSOAPtoRESTAPI gets the REST definition from getRestAPIDefinition, then copies
 * the gateway metadata onto a new RESTGatewayAPI. Both methods return null when the input is null,
 * is not SOAP-typed, or has no REST-enabled operation. getRestAPIDefinition deep-copies each
 * operation's REST path with clonePath. It then either stores the copy under its invoke path or
 * merges its methods, and through addPathParameter its parameters, into a path an earlier
 * operation already stored.
 */
package com.zallador.apigateway.core.exporter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.rest.AbstractParameter;
import com.zallador.apigateway.api.model.rest.Info;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.soap.RestEnabledPath;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.core.api.apis.RESTGatewayAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SOAPToRESTModelConverter {

    public static RESTGatewayAPI convertSOAPtoRESTAPI(GatewayAPI soapAPI) throws IOException {

        RESTGatewayAPI api = null;

        if (soapAPI != null && soapAPI.getType().equals(ServiceType.SOAP.toString())) {
            RestAPI restAPI = getRestAPIDefinition(soapAPI);
            // A null definition means no operation was REST-enabled, and then no RESTGatewayAPI is
            // built at all.
            if (restAPI != null) {
                api = new RESTGatewayAPI();
                api.setMaturityState(soapAPI.getMaturityState());
                api.setApiGroups(soapAPI.getApiGroups());
                api.setApiDefinition(restAPI);
                api.setApiDescription(soapAPI.getApiDescription());
                api.setApiGroupName(soapAPI.getApiGroupName());
                api.setApiIcon(soapAPI.getApiIcon());
                api.setApiName(soapAPI.getApiName());
                api.setApiVersion(soapAPI.getApiVersion());
                api.setCreationDate(soapAPI.getCreationDate());
                api.setId(soapAPI.getId());
                api.setIsActive(soapAPI.getIsActive());
                api.setLastModified(soapAPI.getLastModified());
                api.setNextVersion(soapAPI.getNextVersion());
                api.setOAuth2ScopeName(soapAPI.getOAuth2ScopeName());
                api.setOwner(soapAPI.getOwner());
                api.setPolicies(soapAPI.getPolicies());
                api.setPrevVersion(soapAPI.getPrevVersion());
                api.setPublishedPortals(soapAPI.getPublishedPortals());
                api.setReferencedFiles(soapAPI.getReferencedFiles());
                api.setRootFileName(soapAPI.getRootFileName());
                api.setScopes(soapAPI.getScopes());
                api.setSystemVersion(soapAPI.getSystemVersion());
                // The type is copied as is, so the returned object still reports the SOAP service
                // type.
                api.setType(soapAPI.getType());
            }

        }
        return api;
    }

    public static RestAPI getRestAPIDefinition(GatewayAPI api) throws IOException {
        RestAPI restAPI = null;

        if (api != null && api.getType().equals(ServiceType.SOAP.toString())) {
            SOAPAPI soapAPI = (SOAPAPI) api.getApiDefinition();
            if (soapAPI.getOperationsInfo() != null) {
                for (SOAPOperation op : soapAPI.getOperationsInfo()) {
                    if (op.getIsRESTInvokeEnabled()) {

                        // The RestAPI is created only when the first REST-enabled operation is
                        // found, so an API with none returns null.
                        if (restAPI == null) {
                            restAPI = new RestAPI();
                        }

                        if (soapAPI.getApiTags() != null) {
                            restAPI.setApiTags(soapAPI.getApiTags());
                        }

                        if (soapAPI.getTags() != null) {
                            restAPI.setTags(soapAPI.getTags());
                        }

                        boolean isPathAlreadyExists = false;
                        // Holds the entry already stored under this invoke path; it is read only
                        // in the merge branch below.
                        Path path = restAPI.getPath(op.getRestEnabledPath().getInvokePath());
                        Path restEnabledPath = op.getRestEnabledPath();
                        // Working on a clone keeps the scope changes below from altering the
                        // operation's own RestEnabledPath.
                        RestEnabledPath clone = clonePath(op.getRestEnabledPath());

                        // Example: op A exposes GET and op B exposes POST, both at /orders. A
                        // finds no entry, so its clone is added with GET scoped to A's scopes. B
                        // lands here, POST is copied in with B's scopes, and the path description
                        // becomes B's.
                        if (restAPI.getPaths().containsKey(op.getRestEnabledPath().getInvokePath())) {
                            // isPathAlreadyExists becomes true only if the operation has at least
                            // one HTTP method, so an empty operation map skips the parameter
                            // merge.
                            for (String httpMethod : restEnabledPath.fetchOperationMap().keySet()) {
                                isPathAlreadyExists = true;
                                // The description is overwritten for every method, even one
                                // already present, so the last merged operation's description
                                // wins.
                                path.setDescription(clone.getDescription());
                                // A method already defined by an earlier operation is kept, and
                                // methods other than the five named ones are ignored.
                                if (!path.fetchOperationMap().containsKey(httpMethod)) {
                                    if ("get".equalsIgnoreCase(httpMethod)) {
                                        path.setGet(clone.fetchOperationMap().get(httpMethod));
                                        path.getGet().setScopes(op.getScopes());
                                    } else if ("delete".equalsIgnoreCase(httpMethod)) {
                                        path.setDelete(clone.fetchOperationMap().get(httpMethod));
                                        path.getDelete().setScopes(op.getScopes());
                                    } else if ("put".equalsIgnoreCase(httpMethod)) {
                                        path.setPut(clone.fetchOperationMap().get(httpMethod));
                                        path.getPut().setScopes(op.getScopes());
                                    } else if ("post".equalsIgnoreCase(httpMethod)) {
                                        path.setPost(clone.fetchOperationMap().get(httpMethod));
                                        path.getPost().setScopes(op.getScopes());
                                    } else if ("patch".equalsIgnoreCase(httpMethod)) {
                                        path.setPatch(clone.fetchOperationMap().get(httpMethod));
                                        path.getPatch().setScopes(op.getScopes());
                                    }
                                }
                            }
                        } else {
                            // In the new-path branch every method of the clone takes this
                            // operation's scopes before the clone is stored.
                            clone.fetchOperationMap().forEach((httpMethod,operation) -> {
                                operation.setScopes(op.getScopes());
                            });

                            restAPI.addPath(op.getRestEnabledPath().getInvokePath(), clone);
                        }

                        if (isPathAlreadyExists) {
                            // Parameters come from the operation's own path, not the clone, and
                            // are merged only into an existing entry; a new entry already holds
                            // them through the clone.
                            addPathParameter(path, restEnabledPath);
                        }

                    }
                }
            }

            if (restAPI != null) {
                restAPI.setInfo(new Info());
                restAPI.getInfo().setVersion(restAPI.getVersion());
            }
        }
        return restAPI;
    }

    /**
     * Adds each parameter of restEnabledPath to existingPath unless one with the same non-null
     * name and location is already there; a null parameter list adds nothing.
     */
    private static void addPathParameter(Path existingPath, Path restEnabledPath) {
        if (restEnabledPath.getParameters() != null) {
            List<AbstractParameter> parameterList = new ArrayList<>(restEnabledPath.getParameters(null));
            parameterList.stream().forEach(param -> {
                List<AbstractParameter> parameters = existingPath.getParameters(param.getIn());
                // Only existing parameters with the same getIn value are compared.
                AbstractParameter matchedParameter = parameters.stream()
                        .filter(p -> p.getName() != null && p.getName().equals(param.getName()) && p.getIn() != null && p.getIn().equals(param.getIn()))
                        .findFirst().orElse(null);
                if (matchedParameter == null) {
                    existingPath.addParameter(param);
                }
            });
        }
    }

    /**
     * Deep-copies the path through a Jackson JSON round trip, so the copy shares no objects with
     * the input. Null fields are left out of the JSON and keep their constructor defaults on read,
     * unknown properties are ignored, and serialization errors surface as IOException.
     */
    private static RestEnabledPath clonePath(RestEnabledPath path) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(mapper.writeValueAsString(path), RestEnabledPath.class);
    }

}
