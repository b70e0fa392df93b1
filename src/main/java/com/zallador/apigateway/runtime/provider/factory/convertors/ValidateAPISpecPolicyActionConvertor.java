/*
 * Turns a validate-API-spec policy action, or a nested policy action parameter, into a synapse
 * "validateAPISpec" element that is read through an ADBXMLStreamReaderImpl. The PolicyAction entry
 * point first rewrites headersValidationFlag to match whether a validateHTTPHeaders parameter
 * exists, then rejects the action unless another parameter is "true", and only then builds the
 * reader. The PolicyActionParameter entry point skips both checks and builds straight from the
 * child parameters. getReader is shared by both paths and fills a flat list of alternating QName
 * and value entries, so each value directly follows the name it belongs to.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.NameValuePairs;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.factory.BaseValidateAPISpecMediatorFactory;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

/**
 * This converter converts ValidateAPISpecPolicyAction to validateAPISpec element.
 */
public class ValidateAPISpecPolicyActionConvertor extends AbstractOMElementConvertor {

    /** Logging resources instance. */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ValidateAPISpecPolicyActionConvertor.class,
                                 ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    /**
     * Predefined member string for schemaValidationFlag.
     */
    private static final String SCHEMA_VALIDATION_FLAG = "schemaValidationFlag";
    
    /**
     * Predefined member string for headersValidationFlag http headers.
     */
    private static final String HEADERS_VALIDATION_FLAG = "headersValidationFlag";

    /**
     * Predefined member string for schema properties.
     */
    private static final String SCHEMA_PROPERTIES = "schemaProperties";

    /**
     * Predefined member string for http headers.
     */
    private static final String HTTP_HEADERS = "httpHeaderNonReqValue";

    /**
     * Fixed key for this convertor; unlike the throttle convertor, it never changes between calls.
     */
    @Override
    public String getIdentifier() {
        return "validateAPISpec";
    }

    /**
     * Nested entry point: no flag update or validation happens here, so the child parameters are
     * used exactly as given.
     */
    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        List<PolicyActionParameter> childParameters = action.getParameters();
        return getReader(childParameters);
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {

        // Must run before validatePolicyAction, because the rewritten headersValidationFlag value
        // is itself counted there; an action whose only enabled check is validateHTTPHeaders
        // passes only because this step first sets that flag to "true".
        updateHeadersValidationFlag(input);
        validatePolicyAction(input);
        List<PolicyActionParameter> childParameters = input.getParameters();
        return getReader(childParameters);
    }

    /**
     * Builds the element children in a fixed order: schema features, the schema flag, headers with
     * their logical connector, the headers flag, and then the query, cookie, path and content-type
     * flags. Each optional block is skipped when its parameter is absent.
     */
    private XMLStreamReader getReader(List<PolicyActionParameter> parameters) {

        final QName EL_QNAME = new QName("http://ws.apache.org/ns/synapse", "validateAPISpec");
        ArrayList<Object> propertyList = new ArrayList<Object>();
        
        PolicyActionParameter schemaValidationFlag = ConvertorHelper.getPolicyParameterByID(SCHEMA_VALIDATION_FLAG,
                                                                                            parameters);
        
        // A first value of "true", in any case, enables schema validation here, matching
        // validatePolicyAction.
        boolean schemaValidationEnabled = schemaValidationFlag != null
                                            && "true".equalsIgnoreCase(schemaValidationFlag.getValues().get(0));
        // Schema features are emitted only when the flag is enabled and a validateSchema parameter
        // is present; the schema flag entry below is written in every case.
        if (schemaValidationEnabled) {
            PolicyActionParameter validateSchema = ConvertorHelper.getPolicyParameterByID("validateSchema",
                                                                                          parameters);
            if (validateSchema != null) {
                // Feature entries are looked up among validateSchema's own children, not among the
                // top-level parameters.
                List<PolicyActionParameter> featureParams = ConvertorHelper.getAllPolicyParametersByID(SCHEMA_PROPERTIES,
                                                                                                       validateSchema.getParameters());
                NameValuePairs schemaFeatures = new NameValuePairs(featureParams, "features",
                                                                   "feature",
                                                                   "featureNames",
                                                                   "featureValues");
                propertyList.add(schemaFeatures.getQName());
                propertyList.add(schemaFeatures);
            }
        }

        // Written as the string "true" or "false" even when no schemaValidationFlag parameter
        // exists, in which case the value is "false".
        propertyList.add(BaseValidateAPISpecMediatorFactory.VALIDATE_SCHEMA_Q);
        propertyList.add(String.valueOf(schemaValidationEnabled));

        PolicyActionParameter validateHTTPHeaders = ConvertorHelper.getPolicyParameterByID("validateHTTPHeaders",
                                                                                           parameters);
        // Expects a logicalConnector child whenever validateHTTPHeaders is present, since its
        // first value is read below without a null check.
        if (validateHTTPHeaders != null) {
            List<PolicyActionParameter> headerParams = ConvertorHelper.getAllPolicyParametersByID(HTTP_HEADERS,
                                                                                                  validateHTTPHeaders.getParameters());
            NameValuePairs headers = new NameValuePairs(headerParams,
                                                        "headers",
                                                        "header",
                                                        "headerKey",
                                                        "headerValueNonRequired");
            propertyList.add(headers.getQName());
            propertyList.add(headers);

            PolicyActionParameter logicalConnector = ConvertorHelper.getPolicyParameterByID("logicalConnector",
                                                                                            validateHTTPHeaders.getParameters());
            propertyList.add(BaseValidateAPISpecMediatorFactory.LOGICAL_CONNECTOR_Q);
            propertyList.add(logicalConnector.getValues().get(0));
        }

        // The headers flag depends only on whether validateHTTPHeaders exists, not on any of its
        // values; for example, an empty validateHTTPHeaders still yields "true".
        propertyList.add(BaseValidateAPISpecMediatorFactory.VALIDATE_HEADERS_Q);
        propertyList.add(String.valueOf(validateHTTPHeaders != null));

        PolicyActionParameter validateQueryParams = ConvertorHelper.getPolicyParameterByID("validateQueryParams",
                                                                                           parameters);
        // The following four flags are copied from the first value of their parameter as given,
        // and are omitted entirely when the parameter is missing.
        if (validateQueryParams != null) {
            propertyList.add(BaseValidateAPISpecMediatorFactory.VALIDATE_QUERY_PARAMS_Q);
            propertyList.add(validateQueryParams.getValues().get(0));
        }

        PolicyActionParameter validateCookieParams = ConvertorHelper.getPolicyParameterByID("validateCookieParams",
                                                                                            parameters);
        if (validateCookieParams != null) {
            propertyList.add(BaseValidateAPISpecMediatorFactory.VALIDATE_COOKIE_PARAMS_Q);
            propertyList.add(validateCookieParams.getValues().get(0));
        }

        PolicyActionParameter validatePathParams = ConvertorHelper.getPolicyParameterByID("validatePathParams",
                                                                                          parameters);
        if (validatePathParams != null) {
            propertyList.add(BaseValidateAPISpecMediatorFactory.VALIDATE_PATH_PARAMS_Q);
            propertyList.add(validatePathParams.getValues().get(0));
        }

        PolicyActionParameter validateContentTypes = ConvertorHelper.getPolicyParameterByID("validateContentTypes",
                                                                                            parameters);
        if (validateContentTypes != null) {
            propertyList.add(BaseValidateAPISpecMediatorFactory.VALIDATE_CONTENT_TYPES_Q);
            propertyList.add(validateContentTypes.getValues().get(0));
        }

        // Passing null here means no attributes are set on the validateAPISpec element.
        return new ADBXMLStreamReaderImpl(EL_QNAME, propertyList.toArray(), null);
    }

    /**
     * Errors out if no parameter other than "validateHTTPHeaders" and "validateSchema" has the value "true".
     * 
     * @param action PolicyAction instance
     * 
     * @throws RuntimeException if no parameter other than "validateHTTPHeaders" and "validateSchema" has the value "true".
     */
    private void validatePolicyAction(PolicyAction action) {

        List<PolicyActionParameter> params = action.getParameters();
        int count = 0;
        // The validateHTTPHeaders and validateSchema groups are skipped, while every other
        // parameter, including the flag parameters, can count. For example, headersValidationFlag
        // "true" with validateQueryParams "false" gives a count of 1 and passes.
        for (PolicyActionParameter param : params) {
            if ("validateHTTPHeaders".equals(param.getTemplateKey())
                    || "validateSchema".equals(param.getTemplateKey())) {
                continue;
            } else {
            	// Only the first value is compared, ignoring case, so each counted parameter must
            	// carry at least one value.
            	if("true".equalsIgnoreCase(param.getValues().get(0))) {
            		count++;
            	}
            }
        }
        
        // With a count of 0, for example schemaValidationFlag "false" and validateQueryParams
        // "false", the localized message is logged and thrown, and no reader is built.
        if(count == 0) {
        	LOG_RES.logger().info("0002.0099");
            String message = LOG_RES.getLocalizedMessage("0002.0099");
            throw new RuntimeException(message);
        }
    }
    
    /**
     * Updates headersValidationFlag as true if HTTPHeaders available in the policy action parameters,
     * otherwise as false. If the headersValidationFlag policy action parameter is not available,
     * nothing is changed.
     *
     * @param action PolicyAction instance
     */
    private void updateHeadersValidationFlag(PolicyAction action) {

        List<PolicyActionParameter> parameters = action.getParameters();
        
        PolicyActionParameter headersValidationFlag = ConvertorHelper.getPolicyParameterByID(HEADERS_VALIDATION_FLAG, parameters);
        // Without a headersValidationFlag parameter there is nothing to rewrite, and
        // validateHTTPHeaders still controls the headers flag in getReader.
        if(headersValidationFlag == null ) {
            return;
        }
        
        PolicyActionParameter validateHTTPHeaders = ConvertorHelper.getPolicyParameterByID("validateHTTPHeaders",
                                                                                           parameters);
        // The flag's values are replaced by a new single-element list on the parameter object
        // itself, so the change stays on the caller's policy action after this call returns.
        if(validateHTTPHeaders != null) {
            headersValidationFlag.setValues(Arrays.asList(new String[]{"true"}));
        } else {
            headersValidationFlag.setValues(Arrays.asList(new String[]{"false"}));
        }
    }
}
