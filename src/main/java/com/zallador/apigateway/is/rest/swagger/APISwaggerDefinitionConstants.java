package com.zallador.apigateway.is.rest.swagger;

/**
 * Contains Swagger definitions annotation level constants These constants are
 * used in the Swagger annotations to generate Swagger document.
 */
public class APISwaggerDefinitionConstants {
	
	/**
	 * Base path to access all resources in APIGateway
	 */
	public static final String BASE_URL = "/rest/apigateway";
	
	/**
	 * API Version for API Gateway
	 */
	public static final String API_VERSION = "10.0";
	
	/**
	 * API Name of API Gateway
	 */
	public static final String API_GATEWAY_API = "API gateway";
	
	/**
	 * API description for API Gateway
	 */
	public static final String API_GATEWAY_API_DESC = "API gateway APIs";
	
	/**
	 * API Gateway Security Scheme Basic
	 */
	public static final String API_GATEWAY_SECURITY_SCHEME_BASIC = "Basic";
	
	/**
	 * HTTP status message for access denied
	 */
	public static final String HTTP_STATUS_MSG_ACCESS_DENITED = "Access Denied";
	
	/**
	 * HTTP status message for internal server failures
	 */
	public static final String HTTP_STATUS_MSG_INTERNAL_SERVER_ERROR = "Internal Server Error";
	
	/**
	 * HTTP status message for bad request
	 */
	public static final String HTTP_STATUS_MSG_BAD_REQUEST = "Bad request";
	
	/**
	 * HTTP status message for Success
	 */
	public static final String HTTP_STATUS_MSG_OK = "Ok";
	
	/**
	 * HTTP status message for Created
	 */
	public static final String HTTP_STATUS_MSG_CREATED = "Created";
	
	/**
	 * HTTP status message or not found
	 */
	public static final String HTTP_STATUS_MSG_NOT_FOUND = "Not found";
	
	/**
	 * HTTP status message for No content
	 **/
	public static final String HTTP_STATUS_MSG_NO_CONTENT = "No Content";
	
	/**
	 * Swagger response Container MAP
	 */
	public static final String RESPONSE_CONTAINER_MAP = "Map";
	
	/**
	 * Swagger response Container Set
	 */
	public static final String RESPONSE_CONTAINER_Set = "Set";
	
	/**
	 * Swagger response Container List
	 */
	public static final String RESPONSE_CONTAINER_List = "List";
	
	/**
	 * HTTP post method
	 */
	public static final String HTTP_POST_METHOD = "POST";
	
	/**
	 * HTTP delte method
	 */
	public static final String HTTP_DELETE_METHOD = "DELETE";
	
	/**
	 * HTTP get method
	 */
	public static final String HTTP_GET_METHOD = "GET";
	
	/**
	 * HTTP put method
	 */
	public static final String HTTP_PUT_METHOD = "PUT";
	
	/**
	 * HTTP PATCh method
	 */
	public static final String HTTP_PATCh_METHOD = "PATCH";
	
	/**
	 * Request body param type
	 */
	public static final String BODY_PARAM = "body";
	
	/**
	 * Request query param type
	 */
	public static final String QUERY_PARAM = "query";
	
	/**
	 * Request path param type
	 */
	public static final String PATH_PARAM = "path";
	
	/**
	 * Request header param type
	 */
	public static final String HEADER_PARAM = "header";
	
	/**
	 * Request form param type
	 */
	public static final String FORM_PARM = "form";
	
	/**
	 * Request formData param type
	 */
	public static final String FORM_DATA_PARM = "formData";
	
	/**
	 ************************************* SWAGGER PARAMETERS DATA TYPE ************************
	 */
	public static final String SWAGGER_DATA_TYPE_STRING = "string";
	
	/**
	 * Swagger type name for integer parameters. It is usually paired with a format constant such
	 * as SWAGGER_DATA_TYPE_FORMAT_INT32.
	 */
	public static final String SWAGGER_DATA_TYPE_INT = "integer";
	
	/**
	 * Swagger 2.0 type for file uploads. The specification allows it only on parameters whose
	 * paramType is formData (FORM_DATA_PARM) and whose operation consumes multipart/form-data or
	 * application/x-www-form-urlencoded.
	 */
	public static final String SWAGGER_DATA_TYPE_FILE = "file";
	
	/**
	 ********************************** SWAGGER PARAMETERS DATA TYPE FORMATS ********************
	 */
	public static final String SWAGGER_DATA_TYPE_FORMAT_INT32 = "int32";
	
	/**
	 * Swagger 2.0 format qualifying a "string" type as a full date such as 2020-01-31. It is not
	 * valid with the integer type.
	 */
	public static final String SWAGGER_DATA_TYPE_FORMAT_DATE = "date";

}
