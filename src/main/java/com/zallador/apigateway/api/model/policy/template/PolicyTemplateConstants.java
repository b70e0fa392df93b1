/*
 * Shared string keys for policy templates: stage keys, policy keys, and the parameter names read
 * from policy actions, grouped under short comments. Some values appear under more than one
 * constant name, so renaming a key means changing every constant that holds it.
 */
package com.zallador.apigateway.api.model.policy.template;

public class PolicyTemplateConstants {

    //stage key
    public static final String STAGE_TRANSPORT = "transport";
    /**
     * Holds the same value as REQUEST_PAYLOAD_PROCESSING_STAGE_KEY below; the two are separate
     * constants, so editing one leaves the other unchanged.
     */
    public static final String STAGE_REQUEST_PAYLOAD_PROCESSING = "requestPayloadProcessing";
    /**
     * Same value as RESPONSE_PROCESSING_STAGE_KEY below.
     */
    public static final String STAGE_RESPONSE_PROCESSING = "responseProcessing";
    /**
     * Same value as CONDITIONAL_ERROR_PROCESSING below.
     */
    public static final String STAGE_CONDITIONAL_ERROR_PROCESSING = "conditionalErrorProcessing";

    //policy key
    public static final String POLICY_REQUEST_INVOKEESB = "requestInvokeESB";
    public static final String POLICY_RESPONSE_INVOKEESB = "responseInvokeESB";
    //policy  PARAMETER
    public static final String POLICY_PARAM_invokeESB = "invokeESBParam";
    public static final String POLICY_PARAM_invokeISService = "invokeISService";
    public static final String POLICY_PARAM_serviceName = "serviceName";
    public static final String POLICY_PARAM_complyToISSpec = "complyToISSpec";
    public static final String POLICY_PARAM_runAsUser = "runAsUser";
    public static final String POLICY_PARAM_esbAlias = "esbAlias";

    public static final String CONDITIONAL_ERROR_PROCESSING = "conditionalErrorProcessing";
    /**
     * These step-list parameter names differ from ERROR_PROCESSING_PRE_PROCESSING and
     * ERROR_PROCESSING_POST_PROCESSING, whose values are "preProcessing" and "postProcessing".
     */
    public static final String POLICY_PARAM_PREPROCESSINGSTEPS = "preProcessingSteps";
    public static final String POLICY_PARAM_POSTPROCESSINGSTEPS = "postProcessingSteps";

    public static final String POLICY_PARAM_CUSTOM_FAILURE_MESSAGES = "customFailureMessages";

    public static final String POLICY_REQUEST_TRANSFORMATION = "requestTransformation";
    public static final String POLICY_RESPONSE_TRANSFORMATION = "responseTransformation";
    /**
     * Same value as PARAM_PAYLOAD_TRANSFORMATION in the transformation variables group.
     */
    public static final String POLICY_PARAM_payloadTransformation = "payloadTransformation";
    /**
     * Keys for transformation conditions and the variable and value pairs they set. The values are
     * the literal key spellings, for example "transformationConditionOperator" rather than
     * "operator".
     */
    public static final String PARAM_TRANSFORMATION_CONDITIONS = "transformationConditions";
    public static final String PARAM_LOGICAL_CONNECTOR = "logicalConnector";
    public static final String PARAM_TRANSFORMATION_CONDITION = "transformationCondition";
    public static final String PARAM_TRANSFORMATION_OPERATOR = "transformationConditionOperator";
    public static final String PARAM_TRANSFORMATION_CONDITION_VALUE = "transformationConditionValue";
    public static final String PARAM_TRANSFORMATION_VARIABLE = "transformationVariable";
    public static final String PARAM_TRANSFORMATION_VALUE = "transformationValue";
    public static final String PARAM_TRANSFORMATION_CONFIG = "transformationConfiguration";

    //Transformation variables
    public static final String PARAM_REQUEST_TRANSFORMATION_CONFIG = "requestTransformationConfiguration";
    public static final String PARAM_RESPONSE_TRANSFORMATION_CONFIG = "responseTransformationConfiguration";
    public static final String PARAM_ADD_OR_MODIFY = "addOrModify";
    public static final String PARAM_REMOVE = "remove";
    public static final String PARAM_METHOD    = "method";
    /**
     * The key is spelled "statusCodeOptional", so code looking up this parameter must use that
     * exact text.
     */
    public static final String PARAM_STATUS_CODE = "statusCodeOptional";
    public static final String PARAM_STATUS_MESSAGE = "statusMessage";
    /**
     * Same value as POLICY_PARAM_payloadTransformation above.
     */
    public static final String PARAM_PAYLOAD_TRANSFORMATION = "payloadTransformation";
    public static final String PARAM_ADVANCED_TRANSFORMATION = "advancedTransformation";
    public static final String PARAM_NAMESPACE = "namespace";
    public static final String PARAM_PREFIX = "prefix";
    public static final String PARAM_URI = "uri";
    public static final String MASHUP_PATH_PARAM_VALUE = "mashupPathParamValue";
    public static final String MASHUP_QUERY_PARAM_VALUE = "mashupQueryParamValue";



    public static final String PARAM_ACTION = "action";
    public static final String PARAM_MASK_VALUE = "maskValue";
    public static final String PARAM_FUNCTION_NAME = "functionName";
    /**
     * Both the destination key and the reply-to key have values ending in "QueueOrTopicName".
     */
    public static final String PARAM_DESTINATION_NAME = "destinationQueueOrTopicName";
    public static final String PARAM_REPLYTO_NAME = "replyToQueueOrTopicName";
    public static final String PARAM_JMS_PROP_KEY = "jmsPropertyKey";
    public static final String PARAM_JMS_PROP_VALUE = "jmsPropertyValue";

    public static final String PARAM_DEFAULT_ACCEPT  = "defaultAccept";
    public static final String PARAM_DEFAULT_CONTENT_TYPE  = "defaultContentType";
    public static final String PARAM_HEADER_VALUE = "headerValue";
    public static final String PARAM_HEADER_VALUE_NON_REQ = "headerValueNonRequired";
    public static final String PARAM_PARAM_VALUE = "parameterValue";

    /**
     * One action key followed by four of its parameter keys, which share the
     * TEMPLATE_KEY_POLICY_ACTION_PARAM prefix.
     */
    public static final String TEMPLATE_KEY_POLICY_ACTION_xsltTransformation = "xsltTransformation";
    public static final String TEMPLATE_KEY_POLICY_ACTION_PARAM_xsltDocument = "xsltDocument";
    public static final String TEMPLATE_KEY_POLICY_ACTION_PARAM_document = "document";
    public static final String TEMPLATE_KEY_POLICY_ACTION_PARAM_xsltAliasSelector = "xsltAliasSelector";
    public static final String TEMPLATE_KEY_POLICY_ACTION_PARAM_xsltAlias = "xsltAlias";

    /**
     * Distinct from POLICY_PARAM_PREPROCESSINGSTEPS and POLICY_PARAM_POSTPROCESSINGSTEPS, which
     * add a Steps suffix.
     */
    public static final String ERROR_PROCESSING_PRE_PROCESSING  = "preProcessing";
    public static final String ERROR_PROCESSING_POST_PROCESSING = "postProcessing";

    /**
     * These four names carry no POLICY_ or PARAM_ prefix.
     */
    public static final String MASHUP_ROUTING = "mashupRouting";
    public static final String MASHUP_AGGREGATOR = "mashupAggregator";
    public static final String CUSTOM_POLICY = "customPolicy";
    public static final String CUSTOM_DESTINATION = "customDestination";

    // Dependency IAM Stage Constants
    public static final String IAM_STAGE_KEY = "IAM";
    public static final String REQUEST_PAYLOAD_PROCESSING_STAGE_KEY = "requestPayloadProcessing";
    /**
     * IAM, routing, LMT and responseFaultProcessing appear only in this group; the other two keys
     * here repeat stage key values from the top of the class.
     */
    public static final String ROUTING_STAGE_KEY = "routing";
    public static final String LMT_STAGE_KEY = "LMT";
    public static final String RESPONSE_PROCESSING_STAGE_KEY = "responseProcessing";
    public static final String RESPONSE_FAULT_PROCESSING_STAGE_KEY = "responseFaultProcessing";

}
