/*
 * Shared strings for gateway and portal REST calls: path pieces, HTTP method and content type,
 * header and query parameter names, and API definition type labels.
 */
package com.zallador.apigateway.portalinteractions;

/**
 * 
 * Constants related to Portal Interaction(For example end points, content type).
 * 
 */
public class PortalInteractionConstants {

    /**
     * Ends with a slash so a resource name can follow directly: adding
     * GATEWAY_ACCESSTOKEN_ENDPOINT gives /rest/apigateway/accesstokens.
     */
    public static final String GATEWAY_ENDPOINT = "/rest/apigateway/";

    public static final String GATEWAY_ACCESSTOKEN_ENDPOINT = "accesstokens";

    public static final String SEPARATOR = "/";

    public static final String JSON_CONTENT_TYPE = "application/json";

    public static final String POST_METHOD = "POST";

    /**
     * Portal base path; the versioned pieces below begin with a slash, so APIPORTAL_ENDPOINT plus
     * APIPORTAL_PACKAGES gives /abs/apirepository/v1/packages.
     */
    public static final String APIPORTAL_ENDPOINT = "/abs/apirepository";

    public static final String APIPORTAL_PROVIDER_ENDPOINT = "/providers";

    public static final String APIPORTAL_APIIMPORT_ENDPOINT = "/v1/apis";

    public static final String APIPORTAL_API_DELETE_ENDPOINT = "/apis/";

    public static final String APIPORTAL_PACKAGES = "/v1/packages";

    public static final String APIPORTAL_PLANS = "/v1/plans";

    /**
     * Already a full path; the {apiUuid} placeholder must be replaced before the request is sent.
     */
    public static final String APIPORTAL_BULK_ACCESSTOKENS_ENDPOINTS = "/abs/apirepository/v1/api/{apiUuid}/accesstokens";

    /**
     * Trailing slash leaves the next path segment to be appended.
     */
    public static final String ACCESSTOKEN_PATH = "/v1/accesstokens/";

    public static final String EVENTS_PATH = "/v1/events";

    public static final String APIPORTAL_TENANT_STRING = "tenant";

    public static final String APIPORTAL_SAML_ASSERTION = "SAMLAssertion";

    public static final String APIPORTAL_TENANT_HEADER = "Tenant-Subdomain";

    public static final String APIPORTAL_APIIMPORT_ASYNC_PARAM = "async";

    public static final String APIPORTAL_APIIMPORT_PAYLOAD_TYPE_PARAM = "type";

    public static final String APIPORTAL_APIIMPORT_PROVIDERID = "providerid";

    public static final String RAML_TYPE = "raml";

    public static final String SWAGGER_TYPE = "swagger";

    public static final String WSDL_TYPE = "wsdl";

    public static final String JSON_TYPE = "json";

    public static final String YAML_TYPE = "yaml";

    public static final String YML_TYPE = "yml";
}
