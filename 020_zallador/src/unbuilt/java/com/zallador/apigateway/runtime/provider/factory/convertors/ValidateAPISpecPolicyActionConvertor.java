/*
 * Converts a Validate API Spec policy action into a Synapse "validateAPISpec" element whose
 * children describe schema, header, query, cookie, path and content-type validation. The
 * PolicyAction overload first rewrites the action's headersValidationFlag parameter to match
 * whether validateHTTPHeaders exists. It then rejects the action when no qualifying setting is
 * true, and only after that builds the reader. The PolicyActionParameter overload skips both steps
 * and builds the reader from the nested parameters directly. Each child enters the ADB property
 * list as a QName followed by its value.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.NameValuePairs;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.factory.ValidateAPISpecMediatorFactory;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.utils.reader.ADBXMLStreamReaderImpl;

/**
 * This class converts an instance of the Validate API Spec Policy Action
 * to an AXIOM model that can be deployed to the API Gateway runtime.
 * 
 */
public class ValidateAPISpecPolicyActionConvertor extends AbstractOMElementConvertor {

    /**
     * Logs the message key just before validatePolicyAction throws its rejection.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ValidateAPISpecPolicyActionConvertor.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    private static final String IDENTIFIER = "validateAPISpec";
    private static final String SCHEMA_VALIDATION_FLAG = "schemaValidationFlag";
    private static final String HEADERS_VALIDATION_FLAG = "headersValidationFlag";
    private static final String SCHEMA_PROPERTIES = "schemaProperties";
    private static final String HTTP_HEADERS = "httpHeaderNonReqValue";

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyActionParameter action) {
        List<PolicyActionParameter> childParameters = action.getParameters();
        return getReader(childParameters);
    }

    @Override
    public XMLStreamReader getXMLStreamReader(PolicyAction input) {
        // The flag update must come before validatePolicyAction, because it changes values that
        // both the check and the reader read. It also alters the caller's PolicyAction in place.
        updateHeadersValidationFlag(input);
        validatePolicyAction(input);
        List<PolicyActionParameter> childParameters = input.getParameters();
        return getReader(childParameters);
    }

    /**
     * Children are emitted in a fixed order: schema features, the validate-schema flag, header
     * pairs and logical connector, the validate-headers flag, then the optional query, cookie,
     * path and content-type settings. The two flags are always emitted; the rest appear only when
     * their parameters exist.
     */
    private XMLStreamReader getReader(List<PolicyActionParameter> parameters) {
        final QName EL_QNAME = new QName("http://ws.apache.org/ns/synapse", "validateAPISpec");
        ArrayList<Object> propertyList = new ArrayList<>();

        // Validate schema settings
        PolicyActionParameter schemaValidationFlag = ConvertorHelper.getPolicyParameterByID(SCHEMA_VALIDATION_FLAG, parameters);
        // The comparison is case-sensitive, so a value of "TRUE" leaves schema validation off
        // here, even though validatePolicyAction accepts it.
        boolean schemaValidationEnabled = (schemaValidationFlag != null && "true".equals(schemaValidationFlag.getValues().get(0)));
        if (schemaValidationEnabled) {
            PolicyActionParameter validateSchema = ConvertorHelper.getPolicyParameterByID("validateSchema", parameters);
            // With the flag true but no validateSchema parameter, only the flag itself is written,
            // as "true".
            if (validateSchema != null) {
                List<PolicyActionParameter> featureParams = ConvertorHelper.getAllPolicyParametersByID(SCHEMA_PROPERTIES, validateSchema.getParameters());
                NameValuePairs schemaFeatures = new NameValuePairs(featureParams, "features", "feature", "featureNames", "featureValues");
                propertyList.add(schemaFeatures.getQName());
                propertyList.add(schemaFeatures);
            }
        }
        propertyList.add(ValidateAPISpecMediatorFactory.VALIDATE_SCHEMA_Q);
        // The flag is written as the string "true" or "false" taken from the check above.
        propertyList.add(String.valueOf(schemaValidationEnabled));

        // Validate header settings
        PolicyActionParameter validateHTTPHeaders = ConvertorHelper.getPolicyParameterByID("validateHTTPHeaders", parameters);
        // Header pairs come from the httpHeaderNonReqValue children of validateHTTPHeaders, and
        // the logical connector's first value follows them.
        if (validateHTTPHeaders != null) {
            List<PolicyActionParameter> headerParams = ConvertorHelper.getAllPolicyParametersByID(HTTP_HEADERS, validateHTTPHeaders.getParameters());
            NameValuePairs headers = new NameValuePairs(headerParams, "headers", "header", "headerKey",
                    "headerValueNonRequired");
            propertyList.add(headers.getQName());
            propertyList.add(headers);

            PolicyActionParameter logicalConnector = ConvertorHelper.getPolicyParameterByID("logicalConnector", validateHTTPHeaders.getParameters());
            propertyList.add(ValidateAPISpecMediatorFactory.LOGICAL_CONNECTOR_Q);
            propertyList.add(logicalConnector.getValues().get(0));
        }
        propertyList.add(ValidateAPISpecMediatorFactory.VALIDATE_HEADERS_Q);
        // The presence of validateHTTPHeaders alone sets this flag; its own value is not read.
        propertyList.add(String.valueOf(validateHTTPHeaders != null));

        // Validate query parameters
        PolicyActionParameter validateQueryParams = ConvertorHelper.getPolicyParameterByID("validateQueryParams", parameters);
        if (validateQueryParams != null) {
            propertyList.add(ValidateAPISpecMediatorFactory.VALIDATE_QUERY_PARAMS_Q);
            // The first value is copied as is, without being normalised to true or false.
            propertyList.add(validateQueryParams.getValues().get(0));
        }

        // Validate cookie parameters
        PolicyActionParameter validateCookieParams = ConvertorHelper.getPolicyParameterByID("validateCookieParams", parameters);
        if (validateCookieParams != null) {
            propertyList.add(ValidateAPISpecMediatorFactory.VALIDATE_COOKIE_PARAMS_Q);
            propertyList.add(validateCookieParams.getValues().get(0));
        }

        // Validate path parameters
        PolicyActionParameter validatePathParams = ConvertorHelper.getPolicyParameterByID("validatePathParams", parameters);
        if (validatePathParams != null) {
            propertyList.add(ValidateAPISpecMediatorFactory.VALIDATE_PATH_PARAMS_Q);
            propertyList.add(validatePathParams.getValues().get(0));
        }

        // Validate HTTP content types settings
        PolicyActionParameter validateContentTypes = ConvertorHelper.getPolicyParameterByID("validateContentTypes", parameters);
        if (validateContentTypes != null) {
            propertyList.add(ValidateAPISpecMediatorFactory.VALIDATE_CONTENT_TYPES_Q);
            propertyList.add(validateContentTypes.getValues().get(0));
        }
        return new ADBXMLStreamReaderImpl(EL_QNAME, propertyList.toArray(), null);
    }

    /**
     * Counts top-level parameters whose first value equals "true", ignoring case, skipping those
     * with template keys validateHTTPHeaders and validateSchema. When none qualify, the message
     * key is logged at info level and a PGException carrying the same key stops conversion. Each
     * parameter needs at least one value for the get(0) call.
     */
    private void validatePolicyAction(PolicyAction action) {
        List<PolicyActionParameter> params = action.getParameters();
        int count = 0;
        for (PolicyActionParameter param : params) {
            if (!"validateHTTPHeaders".equals(param.getTemplateKey()) &&
                    !"validateSchema".equals(param.getTemplateKey()) &&
                    "true".equalsIgnoreCase((String) param.getValues().get(0))) {
                count++;
            }
        }
        if (count == 0) {
            LOG_RES.logger().info("0002.0099");
            throw new PGException(ValidateAPISpecPolicyActionConvertor.class, "0002.0099", new Object[0]);
        }
    }

    /**
     * If the 'Validate HTTP Headers' parameter is present,
     * set the runtime 'headersValidationFlag' parameter to true,
     * otherwise set it to false.
     */
    private void updateHeadersValidationFlag(PolicyAction action) {
        List<PolicyActionParameter> parameters = action.getParameters();
        PolicyActionParameter headersValidationFlag = ConvertorHelper.getPolicyParameterByID(HEADERS_VALIDATION_FLAG, parameters);
        PolicyActionParameter validateHTTPHeaders = ConvertorHelper.getPolicyParameterByID("validateHTTPHeaders", parameters);
        // The value list is replaced with a new single-element list, "true" or "false", on the
        // parameter found by ID.
        if (validateHTTPHeaders != null) {
            headersValidationFlag.setValues(Arrays.asList(new String[]{"true"}));
        } else {
            headersValidationFlag.setValues(Arrays.asList(new String[]{"false"}));
        }
    }
}
