/*
 * Converts one policy action from the structure held in cep107 to the structure built in cep105,
 * and returns the result as indented JSON with null fields left out. The action arrives from a
 * FreeMarker template as a map. exec first reads every top-level parameter into a
 * ConditionalErrorProcessing holder: conditions, namespaces, failure messages and custom
 * variables. Pre- and post-processing steps are copied straight across. Only after that pass does
 * it emit faultCriteria, then customFailureMessages and customErrorVariable parameters, from the
 * holder. Any runtime or JSON failure is logged and makes the result null.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FreeMarker method model. A new ObjectMapper and a new holder are created on each exec call, so
 * the only state shared between calls is the static logging fields.
 */
public class CEP105to107RespTransformation implements TemplateMethodModelEx {

    /**
     * Looked up once, when the class is loaded, from the global ConfigProvider under the gateway
     * commons facility.
     */
    private static final ILoggingResources loggingResources = ConfigProvider.getInstance()
        .getLoggingProvider()
        .getLoggingResources(
            CEP105to107RespTransformation.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS
        );
    private static final ILogger logger = loggingResources.logger();

    /**
     * Only the first argument is read, and it must be a DefaultMapAdapter. Any other type raises
     * ClassCastException, which the catch turns into a null result. A null or empty argument list
     * returns an empty string instead.
     */
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        try {
            logger.debugString(() -> "CEP105to107RespTransformation called arguments : " + arguments.toString());
            if (CollectionUtils.eitherNullOrEmpty(arguments)) {
                return "";
            }
            final DefaultMapAdapter defaultMapAdapter = (DefaultMapAdapter) arguments.get(0);
            final ObjectMapper objectMapper = new ObjectMapper();
            // With unknown-property failures turned off, map keys that have no matching
            // PolicyAction field are ignored instead of aborting the conversion.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            final PolicyAction cep107 = objectMapper.convertValue(defaultMapAdapter.getWrappedObject(),
                PolicyAction.class);

            final PolicyAction cep105 = new PolicyAction();
            cep105.setId(cep107.getId());
            cep105.setTemplateKey(cep107.getTemplateKey());
            cep105.setParentPolicyId(cep107.getParentPolicyId());
            cep105.setStageKey(cep107.getStageKey());
            cep105.setDescriptions(cep107.getDescriptions());
            if (CollectionUtils.neitherNullNorEmpty(cep107.getNames())) {
                cep105.setNames(new ArrayList<>(cep107.getNames()));
            }

            // The result starts with an empty parameter list and every parameter is appended
            // later, so input parameters whose key is not matched below are dropped.
            cep105.setParameters(new ArrayList<>());

            ConditionalErrorProcessing conditionalErrorProcessing = new ConditionalErrorProcessing();

            // A null template key makes the String switch throw NullPointerException, which ends
            // in a null result. Keys not listed fall to default and are skipped.
            for (PolicyActionParameter cep107Paramenters : cep107.getParameters()) {
                switch (cep107Paramenters.getTemplateKey()) {
                    case "transformationConditions":
                        buildTransformationConditions(cep107Paramenters, conditionalErrorProcessing);
                        break;
                    case "transformationMetadata":
                        buildNamespaceList(cep107Paramenters, conditionalErrorProcessing);
                        break;
                    case "preProcessingSteps":
                    case "postProcessingSteps":
                        // Pre- and post-processing steps are added as the same objects, unchanged,
                        // and end up ahead of every generated parameter.
                        cep105.getParameters().add(cep107Paramenters);
                        break;
                    case "errorTransformationConfiguration":
                        buildErrorTransformationConfiguration(cep107Paramenters, conditionalErrorProcessing);
                        break;
                    default:
                        break;
                }
            }
            // This must run after the loop, because fault criteria read the namespace list filled
            // from transformationMetadata, and that entry can come after the conditions in the
            // input. The output order is processing steps, faultCriteria, customFailureMessages,
            // then customErrorVariable entries.
            transformConditionsToFaultCriteria(cep105, conditionalErrorProcessing);
            transformErrorTransformConfig(cep105, conditionalErrorProcessing);
            // Indentation and NON_NULL inclusion only affect writing, so setting them after
            // convertValue does not change how the input was read.
            objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            return objectMapper.writeValueAsString(cep105);

        } catch (RuntimeException | JsonProcessingException e) {
            logger.errorString(() -> "Error while migrating Conditional Error Processing to 10.5 response payload. " +
                "Error : "
                + e.getMessage());
            logger.errorStackTrace(e.getMessage(), e);
            // Errors are swallowed: the caller gets null and no TemplateModelException is raised
            // from this catch.
            return null;
        }
    }

    /**
     * customFailureMessages is appended as the same object read from the input. Each custom
     * variable becomes a customErrorVariable holding a name, a payloadType and one
     * payloadIdentifier per expression, with no value entry.
     */
    private void transformErrorTransformConfig(PolicyAction cep105, ConditionalErrorProcessing conditionalErrorProcessing) {
        if (conditionalErrorProcessing.getCustomFailureMessages() != null) {
            cep105.getParameters().add(conditionalErrorProcessing.getCustomFailureMessages());
        }

        if (CollectionUtils.eitherNullOrEmpty(conditionalErrorProcessing.getCustomVariables())) {
            return;
        }
        for (final ConditionalErrorProcessing.CustomVariable customVariable : conditionalErrorProcessing.getCustomVariables()) {
            boolean addCustomErrVariable = true;
            final PolicyActionParameter customErrorVariable = new PolicyActionParameter();
            customErrorVariable.setTemplateKey("customErrorVariable");
            customErrorVariable.setParameters(new ArrayList<>());

            final PolicyActionParameter name = new PolicyActionParameter();
            name.setTemplateKey("name");
            name.setValues(Collections.singletonList(customVariable.getVariable()));

            final PolicyActionParameter payloadType = createPayloadTypeParameter(customVariable);

            customErrorVariable.getParameters().add(name);
            customErrorVariable.getParameters().add(payloadType);

            // A value not wrapped as ${...} gives an empty array, and the variable is skipped
            // entirely.
            final String[] variableArray = removeVariableSyntax(customVariable.getVariableValue());
            if (variableArray.length == 0) {
                continue;
            }
            for (String variable : variableArray) {
                // createValues is false, so the identifier holds only namespaces (for xpath),
                // expressionType and expression. An expression that names none of xpath, jsonPath
                // or regex returns an identifier with no children.
                final PolicyActionParameter payloadIdentifierParameter = getPayloadIdentifierParam(conditionalErrorProcessing, customVariable.getVariableValue(), variable, false);
                // If any one expression fails, the whole customErrorVariable is dropped, even if
                // others succeeded. For example,
                // "${response.payload.jsonPath[$.a]||response.statusCode}" adds one identifier for
                // $.a, then clears the flag on the second part.
                if (CollectionUtils.neitherNullNorEmpty(payloadIdentifierParameter.getParameters())) {
                    customErrorVariable.getParameters().add(payloadIdentifierParameter);
                } else {
                    // can't create payload identifier param which has 'expressionType' & 'expression' param
                    addCustomErrVariable = false;
                }
            }
            if (addCustomErrVariable) {
                cep105.getParameters().add(customErrorVariable);
            }
        }
    }

    /**
     * This is a substring test on the whole value. "${request.payload.jsonPath[$.id]}" gives
     * request. Anything without "request", such as "${response.payload.xpath[/a]}", gives
     * response.
     */
    private PolicyActionParameter createPayloadTypeParameter(ConditionalErrorProcessing.CustomVariable customVariable) {
        final PolicyActionParameter payloadType = new PolicyActionParameter();
        payloadType.setTemplateKey("payloadType");
        if (customVariable.getVariableValue().contains("request")) {
            payloadType.setValues(Collections.singletonList("request"));
        } else {
            payloadType.setValues(Collections.singletonList("response"));
        }
        return payloadType;
    }


    /**
     * Only customFailureMessages and customVariables are read, and a repeated
     * customFailureMessages entry replaces the earlier one. Each customVariables child supplies
     * its "variable" and "value" entries, read by key through ConvertorHelper.
     */
    private void buildErrorTransformationConfiguration(PolicyActionParameter cep107Paramenters,
                                                       ConditionalErrorProcessing conditionalErrorProcessing) {
        for (PolicyActionParameter transformationConfigParam : cep107Paramenters.getParameters()) {
            switch (transformationConfigParam.getTemplateKey()) {
                case "customFailureMessages":
                    conditionalErrorProcessing.setCustomFailureMessages(transformationConfigParam);
                    break;
                case "customVariables":
                    for (PolicyActionParameter customVariablesParam : transformationConfigParam.getParameters()) {
                        final ConditionalErrorProcessing.CustomVariable customVariable = new ConditionalErrorProcessing.CustomVariable();
                        customVariable.setVariable(ConvertorHelper.getValueFromPolicyActionParameter(customVariablesParam, "variable"));
                        customVariable.setVariableValue(ConvertorHelper.getValueFromPolicyActionParameter(customVariablesParam, "value"));
                        conditionalErrorProcessing.getCustomVariables().add(customVariable);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each condition, in input order, gives at most one faultCriteria. A condition whose variable
     * is not ${...}-wrapped, or whose variables all map to nothing, adds nothing.
     */
    private void transformConditionsToFaultCriteria(PolicyAction cep105, ConditionalErrorProcessing conditionalErrorProcessing) {
        if (CollectionUtils.eitherNullOrEmpty(conditionalErrorProcessing.getTransformationConditions())) {
            return;
        }
        for (ConditionalErrorProcessing.Condition condition : conditionalErrorProcessing.getTransformationConditions()) {
            final PolicyActionParameter faultCriteriaParam = new PolicyActionParameter();
            faultCriteriaParam.setTemplateKey("faultCriteria");
            faultCriteriaParam.setParameters(new ArrayList<>());

            final String[] variableArray = removeVariableSyntax(condition.getTransformationVariable());
            if (variableArray.length == 0) {
                continue;
            }
            transformVariable(conditionalErrorProcessing, condition, faultCriteriaParam, variableArray);
            if (CollectionUtils.neitherNullNorEmpty(faultCriteriaParam.getParameters())) {
                cep105.getParameters().add(faultCriteriaParam);
            }
        }
    }

    /**
     * Every criterion built for a condition reuses that condition's value, however many variables
     * are joined by ||. Status-code and header variables each add their own criterion, payload
     * variables share one xpathCriteria, and any other variable is only logged.
     */
    private void transformVariable(ConditionalErrorProcessing conditionalErrorProcessing, ConditionalErrorProcessing.Condition condition, PolicyActionParameter faultCriteriaParam, String[] variableArray) {
        PolicyActionParameter xpathCriteria = null;
        for (String variable : variableArray) {
            // The test uses contains, not equals, so any variable holding "response.statusCode" is
            // caught here before the header and payload tests.
            if (variable.contains("response.statusCode")) {
                final PolicyActionParameter responseCodeFaultCriteria = new PolicyActionParameter();
                responseCodeFaultCriteria.setTemplateKey("statusCodeCriteria");
                responseCodeFaultCriteria.setParameters(new ArrayList<>());

                final PolicyActionParameter statusCode = new PolicyActionParameter();
                statusCode.setTemplateKey("statusCode");
                statusCode.setValues(Collections.singletonList(condition.getTransformationConditionValue()));

                responseCodeFaultCriteria.getParameters().add(statusCode);
                faultCriteriaParam.getParameters().add(responseCodeFaultCriteria);
            } else if (variable.contains("response.headers")) {
                final PolicyActionParameter headerCriteria = new PolicyActionParameter();
                headerCriteria.setTemplateKey("headerCriteria");
                headerCriteria.setParameters(new ArrayList<>());

                final PolicyActionParameter headerName = new PolicyActionParameter();
                headerName.setTemplateKey("headerName");
                // For example, "response.headers.Content-Type" gives the header name
                // "Content-Type".
                String headerNameStr = variable.replace("response.headers.", "");
                headerName.setValues(Collections.singletonList(headerNameStr));

                final PolicyActionParameter headerValue = new PolicyActionParameter();
                headerValue.setTemplateKey("headerValue");
                headerValue.setValues(Collections.singletonList(condition.getTransformationConditionValue()));

                headerCriteria.getParameters().add(headerName);
                headerCriteria.getParameters().add(headerValue);

                faultCriteriaParam.getParameters().add(headerCriteria);
            } else if (variable.contains("response.payload.xpath")
                    || variable.contains("response.payload.jsonPath")
                    || variable.contains("response.payload.regex")) {

                // all payload expressions of one condition share a single xpathCriteria
                if (xpathCriteria == null) {
                    xpathCriteria = new PolicyActionParameter();
                    xpathCriteria.setTemplateKey("xpathCriteria");
                    xpathCriteria.setParameters(new ArrayList<>());
                    faultCriteriaParam.getParameters().add(xpathCriteria);
                }
                // createValues is true here, so each identifier carries the condition value as its
                // "value" entry.
                final PolicyActionParameter payloadIdentifierParameter = getPayloadIdentifierParam(conditionalErrorProcessing, condition.getTransformationConditionValue(), variable, true);

                xpathCriteria.getParameters().add(payloadIdentifierParameter);
            } else {
                final String variableStr = variable;
                logger.debugString(() -> "variable : " + variableStr + " cannot be backported to 10.5");
            }
        }
    }

    /**
     * Strips the ${ and } wrapper and splits on the literal ||, so
     * "${response.statusCode||response.headers.X}" gives ["response.statusCode",
     * "response.headers.X"]. Input that does not both start with ${ and end with } gives an empty
     * array. A null input makes StringBuilder throw NullPointerException, which exec catches.
     */
    private String[] removeVariableSyntax(String variable) {
        final StringBuilder sb = new StringBuilder(variable);
        if ((sb.toString().startsWith("${") && sb.toString().endsWith("}"))) {
            sb.delete(0, 2);
            sb.deleteCharAt(sb.length() - 1);
            final String transformationVariable = sb.toString();
            return transformationVariable.split("\\|\\|");
        }
        return new String[]{};
    }

    private PolicyActionParameter getPayloadIdentifierParam(ConditionalErrorProcessing conditionalErrorProcessing, String variableValue, String variable, boolean createValues) {
        final PolicyActionParameter payloadIdentifierParameter;
        payloadIdentifierParameter = new PolicyActionParameter();
        payloadIdentifierParameter.setTemplateKey("payloadIdentifier");
        payloadIdentifierParameter.setParameters(new ArrayList<>());

        // Both the response and request prefixes are removed, then the last character is cut,
        // which for well-formed input is the closing bracket. So "response.payload.xpath[/a/b]"
        // becomes "/a/b". Only xpath expressions receive the namespace list.
        if (variable.contains("xpath")) {
            variable = variable
                    .replace("response.payload.xpath[", "")
                    .trim();
            variable = variable
                    .replace("request.payload.xpath[", "")
                    .trim();
            variable = variable.substring(0, variable.length() - 1);

            createPayloadIdentifierParam("xpath", variable, variableValue, conditionalErrorProcessing.getNamespaceList(), payloadIdentifierParameter, createValues);
        } else if (variable.contains("jsonPath")) {
            variable = variable
                    .replace("response.payload.jsonPath[", "")
                    .trim();
            variable = variable
                    .replace("request.payload.jsonPath[", "")
                    .trim();
            variable = variable.substring(0, variable.length() - 1);
            createPayloadIdentifierParam("jsonPath", variable, variableValue, Collections.emptyList(), payloadIdentifierParameter, createValues);
        } else if (variable.contains("regex")) {
            variable = variable
                    .replace("response.payload.regex[", "")
                    .trim();
            variable = variable
                    .replace("request.payload.regex[", "")
                    .trim();
            variable = variable.substring(0, variable.length() - 1);
            createPayloadIdentifierParam("regex", variable, variableValue, Collections.emptyList(), payloadIdentifierParameter, createValues);
        }
        return payloadIdentifierParameter;
    }

    /**
     * The identifier's children always come in this order: value (only when createValues), one
     * namespace entry per list item with prefix and uri, then expressionType and expression.
     */
    private void createPayloadIdentifierParam(String expressionType, String expression, String value, List<ConditionalErrorProcessing.Namespace> namespaceList, PolicyActionParameter payloadIdentifierParameter, boolean createValues) {
        final PolicyActionParameter expressionTypeParam = new PolicyActionParameter();
        expressionTypeParam.setTemplateKey("expressionType");
        expressionTypeParam.setValues(Collections.singletonList(expressionType));

        final PolicyActionParameter expressionParam = new PolicyActionParameter();
        expressionParam.setTemplateKey("expression");
        expressionParam.setValues(Collections.singletonList(expression));

        if(createValues) {
            final PolicyActionParameter valueParam = new PolicyActionParameter();
            valueParam.setTemplateKey("value");
            valueParam.setValues(Collections.singletonList(value));
            payloadIdentifierParameter.getParameters().add(valueParam);
        }
        for(ConditionalErrorProcessing.Namespace namespace : namespaceList) {
            final PolicyActionParameter namespaceParameter = new PolicyActionParameter();
            namespaceParameter.setTemplateKey("namespace");
            namespaceParameter.setParameters(new ArrayList<>());

            final PolicyActionParameter prefixParam = new PolicyActionParameter();
            prefixParam.setTemplateKey("prefix");
            prefixParam.setValues(Collections.singletonList(namespace.getPrefix()));

            final PolicyActionParameter uriParam = new PolicyActionParameter();
            uriParam.setTemplateKey("uri");
            uriParam.setValues(Collections.singletonList(namespace.getUri()));

            namespaceParameter.getParameters().add(prefixParam);
            namespaceParameter.getParameters().add(uriParam);
            payloadIdentifierParameter.getParameters().add(namespaceParameter);
        }
        payloadIdentifierParameter.getParameters().add(expressionTypeParam);
        payloadIdentifierParameter.getParameters().add(expressionParam);
    }

    /**
     * Each child other than logicalConnector becomes one Condition. logicalConnector is matched
     * ignoring case and dropped, so how conditions are combined is not carried into the result.
     * Only the first value of the variable and of the condition value is kept. An empty values
     * list throws IndexOutOfBoundsException, which exec catches.
     */
    private void buildTransformationConditions(PolicyActionParameter cep107Parameters, ConditionalErrorProcessing conditionalErrorProcessing) {
        for (PolicyActionParameter transformationConditionsParams : cep107Parameters.getParameters()) {
            if ("logicalConnector".equalsIgnoreCase(transformationConditionsParams.getTemplateKey())) {
                continue;
            }
            ConditionalErrorProcessing.Condition condition = new ConditionalErrorProcessing.Condition();
            for (PolicyActionParameter transformationConditionParams : transformationConditionsParams.getParameters()) {
                switch (transformationConditionParams.getTemplateKey()) {
                    case "transformationVariable":
                        condition.setTransformationVariable(transformationConditionParams.getValues().get(0));
                        break;
                    case "transformationConditionValue":
                        condition.setTransformationConditionValue(transformationConditionParams.getValues().get(0));
                        break;
                    default:
                        break;
                }
            }
            conditionalErrorProcessing.getTransformationConditions().add(condition);
        }
    }

    /**
     * Each metadata child is read as one namespace, taking the first value of its prefix and uri.
     * If either entry is missing, that field is not set.
     */
    private void buildNamespaceList(PolicyActionParameter cep107Parameters,
                                    ConditionalErrorProcessing conditionalErrorProcessing) {
        for (PolicyActionParameter transformationMetadataParams : cep107Parameters.getParameters()) {
            ConditionalErrorProcessing.Namespace namespace = new ConditionalErrorProcessing.Namespace();
            for (PolicyActionParameter namespaceParams : transformationMetadataParams.getParameters()) {
                switch (namespaceParams.getTemplateKey()) {
                    case "prefix":
                        namespace.setPrefix(namespaceParams.getValues().get(0));
                        break;
                    case "uri":
                        namespace.setUri(namespaceParams.getValues().get(0));
                        break;
                    default:
                        break;
                }
            }
            // The namespace list is applied to every xpath expression, in both fault criteria and
            // custom variables, rather than being matched to particular expressions.
            conditionalErrorProcessing.getNamespaceList().add(namespace);
        }
    }
}
