/*
 * Converts a context-based routing policy action from its newer shape back to the older response
 * shape, as a FreeMarker method that returns JSON text. exec turns the wrapped map argument into a
 * PolicyAction, copies the identifying fields into a fresh action, and passes both to
 * transformCtxRouting. From there the parameters go through transformContextRules and then the two
 * transformContextConditon overloads. Each condition is built by createContextCondition, with
 * variables and operators renamed through the static ctxConditionMap, which is filled once at
 * class load and only read afterwards. Any exception on this path ends in exec's catch, which
 * returns null.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.InternationalizedString;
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

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/*
Template class for Context based routing 10.5 to 10.7 migration
*/
public class CtxRouting105to107RespTransformation implements TemplateMethodModelEx {
    private static final ILoggingResources loggingResources = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(CtxRouting105to107RespTransformation.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = loggingResources.logger();
    /**
     * One map serves two lookups: operator names (equalsIgnoreCase becomes EQ) and ${...} variable
     * expressions (${user} becomes USER). An absent key yields null, and createContextCondition
     * then leaves that entry out, so an unknown operator gives a condition with no
     * conditionOperator.
     */
    private static HashMap<String, String> ctxConditionMap=new HashMap<>();
    static {
        ctxConditionMap.put("equalsIgnoreCase", "EQ");
        ctxConditionMap.put("notEqualsIgnoreCase", "NE");
        ctxConditionMap.put("greaterThan", "GT");
        ctxConditionMap.put("lesserThan", "LT");
        ctxConditionMap.put("${request.application.id}", "Consumer");
        ctxConditionMap.put("${date}", "Date");
        ctxConditionMap.put("${time}", "Time");
        ctxConditionMap.put("${user}", "USER");
        ctxConditionMap.put("${inboundHttpMethod}", "INBOUND_HTTP_METHOD");
        ctxConditionMap.put("${routingMethod}", "ROUTING_METHOD");
        ctxConditionMap.put("${inboundContentType}","MESSAGE_TYPE");
        ctxConditionMap.put("${inboundAccept}","BUILDER_TYPE");
        ctxConditionMap.put("${inboundProtocol}","INBOUND_PROTOCOL");
        ctxConditionMap.put("${inboundRequestURI}","INBOUND_REQUEST_URI");
        // INBOUND_IP is used only when an ${inboundIP} value is not a two-part range; a range
        // becomes IPV4 or IPV6 instead.
        ctxConditionMap.put("${inboundIP}","INBOUND_IP");
        ctxConditionMap.put("${gatewayHostname}","MEDIATOR_HOSTNAME");
        ctxConditionMap.put("${gatewayIP}","MEDIATOR_IP");
        ctxConditionMap.put("${operationName}", "OPERATION");
    }

    /**
     * The first argument must be a DefaultMapAdapter; any other model type fails the cast and
     * yields null through the catch. A null or empty argument list returns an empty string, while
     * a failure returns null.
     */
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        try {
            if (CollectionUtils.eitherNullOrEmpty(arguments)) {
                return "";
            }
            DefaultMapAdapter defaultMapAdapter = (DefaultMapAdapter) arguments.get(0);
            ObjectMapper objectMapper = new ObjectMapper();
            // Lets the wrapped map carry fields that PolicyAction does not declare without failing
            // the conversion.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            PolicyAction ctx107 = objectMapper.convertValue(defaultMapAdapter.getWrappedObject(), PolicyAction.class);
            PolicyAction ctx105 = new PolicyAction();
            //Set id
            ctx105.setId(ctx107.getId());
            //Set templateKey,parentPolicyId & stageKey
            ctx105.setTemplateKey(ctx107.getTemplateKey());
            ctx105.setParentPolicyId(ctx107.getParentPolicyId());
            ctx105.setStageKey(ctx107.getStageKey());
            //Set Description
            ctx105.setDescriptions(ctx107.getDescriptions());
            //Set Names
            ctx105.setNames(Collections.singletonList(InternationalizedString.createInternationalizedString("Context-based Routing", Locale.ENGLISH)));
            // The source names are replaced by the fixed English name above. The parameter list
            // starts empty and is filled only by transformCtxRouting.
            ctx105.setParameters(new ArrayList<>());
            transformCtxRouting(ctx105, ctx107);
            // These settings affect only writing, so applying them after the conversion is enough.
            // Output is indented and null fields are left out.
            objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.writeValueAsString(ctx105);
        } catch (Exception e) {
            // Any exception from the conversion ends here, for example a ${time} value with no
            // colon. It is logged with its stack trace, and null is returned instead of a
            // TemplateModelException.
            logger.errorString(() -> "Error while migrating Context based routing to 10.5 response payload. Error : " + e.getMessage());
            logger.errorStackTrace(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Source order is kept, and only two template keys survive: routeTo is added as the same
     * object, and contextRules is rebuilt. Any other key is dropped. A null template key makes the
     * string switch throw NullPointerException.
     */
    private void transformCtxRouting(PolicyAction ctx105, PolicyAction ctx107) {
        for (PolicyActionParameter ctc107RoutingParams : ctx107.getParameters()) {
            switch (ctc107RoutingParams.getTemplateKey()) {
                case "routeTo":
                    ctx105.getParameters().add(ctc107RoutingParams);
                    break;
                case "contextRules":
                    ctx105.getParameters().add(transformContextRules(ctc107RoutingParams));
                    break;
            }
        }
    }

    /**
     * Rebuilds one contextRules group in source order. Name and routeTo entries are added by
     * reference. A transformationConditions entry becomes a contextConditionOperator followed by
     * its converted conditions.
     */
    private PolicyActionParameter transformContextRules(PolicyActionParameter ctc107RoutingParams) {
        PolicyActionParameter newContextRule = new PolicyActionParameter();
        newContextRule.setTemplateKey(ctc107RoutingParams.getTemplateKey());
        newContextRule.setParameters(new ArrayList<>());
        for (PolicyActionParameter ctx107RulesParam : ctc107RoutingParams.getParameters()) {
            switch (ctx107RulesParam.getTemplateKey()) {
                case "name":
                case "routeTo":
                    newContextRule.getParameters().add(ctx107RulesParam);
                    break;
                case "transformationConditions":
                    PolicyActionParameter logicalConnector = ConvertorHelper.getPolicyParameterByID("logicalConnector", ctx107RulesParam.getParameters());
                    PolicyActionParameter contextConditionOperator = new PolicyActionParameter();
                    contextConditionOperator.setTemplateKey("contextConditionOperator");
                    // Only the first logicalConnector value is read and lowercased, so OR becomes
                    // or.
                    contextConditionOperator.setValues(Collections.singletonList(logicalConnector.getValues().get(0).toLowerCase()));
                    newContextRule.getParameters().add(contextConditionOperator);
                    List<PolicyActionParameter> contextConditionList = transformContextConditon(ctx107RulesParam);
                    if (CollectionUtils.neitherNullNorEmpty(contextConditionList))
                        newContextRule.getParameters().addAll(contextConditionList);
                    break;
            }
        }
        return newContextRule;
    }

    /**
     * Collects one contextCondition per child whose template key is transformationCondition, in
     * order. Other children, such as the logicalConnector handled by the caller, are skipped. Only
     * the first value of the variable, operator and value parameters is read.
     */
    private List<PolicyActionParameter> transformContextConditon(PolicyActionParameter ctx107RulesParam) {
        List<PolicyActionParameter> contextConditionParamList = new ArrayList<>();

        for (PolicyActionParameter ctx107TransformConditionParam : ctx107RulesParam.getParameters()) {
            if ("transformationCondition".equals(ctx107TransformConditionParam.getTemplateKey())) {
                String transformationVariable = ConvertorHelper.getPolicyParameterValue("transformationVariable", ctx107TransformConditionParam.getParameters()).get(0);
                String transformationConditionOperator = ConvertorHelper.getPolicyParameterValue("transformationConditionOperator", ctx107TransformConditionParam.getParameters()).get(0);
                String transformationConditionValue = ConvertorHelper.getPolicyParameterValue("transformationConditionValue", ctx107TransformConditionParam.getParameters()).get(0);
                PolicyActionParameter contextCondition = transformContextConditon(transformationVariable, transformationConditionOperator, transformationConditionValue);

                contextConditionParamList.add(contextCondition);

            }
        }
        return contextConditionParamList;
    }

    /**
     * The switch handles the fixed variables. ${inboundIP} can still come back null when its range
     * cannot be parsed; then, like any unlisted variable, it falls through to the custom form
     * below.
     */
    private PolicyActionParameter transformContextConditon(String transformationVariable, String transformationConditionOperator, String transformationConditionValue) {
        PolicyActionParameter contextConditionParam = null;
        switch (transformationVariable) {
            case "${request.application.id}":
                // Application conditions carry only variable and value; no operator is written.
                contextConditionParam = createContextCondition(ctxConditionMap.get(transformationVariable), transformationConditionValue, null, null, null, null, null, null, null);
                break;
            case "${date}":
                contextConditionParam = createContextCondition(ctxConditionMap.get(transformationVariable), transformationConditionValue, ctxConditionMap.get(transformationConditionOperator), null, null, null, null, null, null);
                break;
            case "${time}":
                // value is expected as hour:minute
                String[] time = transformationConditionValue.split(":");
                // A value of 09:30 gives hour 09 and minute 30 with no conditionValue. A value
                // without a colon makes time[1] out of range, and any part after a second colon is
                // ignored.
                contextConditionParam = createContextCondition(ctxConditionMap.get(transformationVariable), null, ctxConditionMap.get(transformationConditionOperator), null, time[0], time[1], null, null, null);
                break;
            case "${user}":
            case "${inboundHttpMethod}":
            case "${routingMethod}":
            case "${inboundContentType}":
            case "${inboundAccept}":
            case "${inboundProtocol}":
            case "${inboundRequestURI}":
            case "${gatewayHostname}":
            case "${gatewayIP}":
            case "${operationName}":
                // These variables share the predefined form: conditionVariable is predefined, and
                // the mapped name (USER for ${user}) goes into the conditionDataType slot.
                contextConditionParam = createContextCondition("predefined", transformationConditionValue, ctxConditionMap.get(transformationConditionOperator), ctxConditionMap.get(transformationVariable), null, null, null, null, null);
                break;
            case "${inboundIP}":
                contextConditionParam = transformIPParam(transformationVariable, transformationConditionOperator, transformationConditionValue, contextConditionParam);
                break;
            default:
                break;
        }
        if (contextConditionParam != null) {
            return contextConditionParam;
        }
        // Any other variable is treated as a custom condition
        String dataType = StringUtils.isNumeric(transformationConditionValue) ? "Integer" : "String";
        StringBuilder sb = new StringBuilder(transformationVariable);
        // Removes the 18-character ${request.headers. prefix and the closing brace, so
        // ${request.headers.X-Trace} becomes PROTOCOL_HEADERS[X-Trace].
        if (transformationVariable.startsWith("${request.headers.")) {
            sb.delete(0, 18);
            sb.insert(0, "PROTOCOL_HEADERS[");
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
        } else if (transformationVariable.startsWith("${soapHeaders")) {
            sb.delete(0, 13);
            sb.insert(0, "SOAP_HEADERS");
            sb.deleteCharAt(sb.length() - 1);
        } else {
            // Removes ${ and the last character and adds an mx: prefix, so ${orderId} becomes
            // mx:orderId. An ${inboundIP} whose range failed to parse also ends here, as
            // mx:inboundIP.
            sb.delete(0, 2);
            sb.insert(0, "mx:");
            sb.deleteCharAt(sb.length() - 1);
        }
        contextConditionParam = createContextCondition("custom", transformationConditionValue, ctxConditionMap.get(transformationConditionOperator), dataType, null, null, null, null, sb.toString());
        return contextConditionParam;
    }

    private PolicyActionParameter transformIPParam(String transformationVariable, String transformationConditionOperator, String transformationConditionValue, PolicyActionParameter contextConditionParam) {
        // a range is given as fromIp-toIp
        String[] range = transformationConditionValue.split("-");
        if (range.length == 2) {
            String fromIp = range[0];
            try {
                // Only the first address decides between IPV4 and IPV6. A literal address is
                // parsed without a lookup, but a host name may trigger DNS resolution.
                InetAddress inetAddress = InetAddress.getByName(fromIp);
                if (inetAddress instanceof Inet6Address) {
                    contextConditionParam = createContextCondition("IPV6", null, ctxConditionMap.get(transformationConditionOperator), null, null, null, range[0], range[1], null);
                } else {
                    contextConditionParam = createContextCondition("IPV4", null, ctxConditionMap.get(transformationConditionOperator), null, null, null, range[0], range[1], null);
                }
            } catch (Exception e) {
                // The exception is only logged, and the still-null result is returned.
                logger.errorString(() -> "Unable to transform ip address");
            }
        } else {
            contextConditionParam = createContextCondition("predefined", transformationConditionValue, ctxConditionMap.get(transformationConditionOperator), ctxConditionMap.get(transformationVariable), null, null, null, null, null);
        }
        return contextConditionParam;
    }

    /**
     * Adds a single-valued child for each non-null argument, always in the order
     * conditionVariable, conditionValue, conditionOperator, conditionDataType, hour, minute,
     * fromIp, toIp, conditionKey. Callers therefore pass null for every field a condition kind
     * does not use.
     */
    private PolicyActionParameter createContextCondition(String conditionVariableValue, String conditionValue, String conditionOperatorValue, String conditionDataTypeValue, String hour, String min, String fromIp, String toIp, String conditionKey) {
        PolicyActionParameter contextCondition = new PolicyActionParameter();
        contextCondition.setTemplateKey("contextCondition");
        contextCondition.setParameters(new ArrayList<>());
        if (conditionVariableValue != null) {
            contextCondition.getParameters().add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("conditionVariable", Collections.singletonList(conditionVariableValue)));
        }
        if (conditionValue != null) {
            contextCondition.getParameters().add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("conditionValue", Collections.singletonList(conditionValue)));
        }
        if (conditionOperatorValue != null) {
            contextCondition.getParameters().add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("conditionOperator", Collections.singletonList(conditionOperatorValue)));
        }
        if (conditionDataTypeValue != null) {
            contextCondition.getParameters().add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("conditionDataType", Collections.singletonList(conditionDataTypeValue)));
        }
        if (hour != null) {
            contextCondition.getParameters().add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("hour", Collections.singletonList(hour)));
        }
        if (min != null) {
            contextCondition.getParameters().add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("minute", Collections.singletonList(min)));
        }
        if (fromIp != null) {
            contextCondition.getParameters().add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("fromIp", Collections.singletonList(fromIp)));
        }
        if (toIp != null) {
            contextCondition.getParameters().add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("toIp", Collections.singletonList(toIp)));
        }
        if (conditionKey != null) {
            contextCondition.getParameters().add(ConvertorHelper.createPolicyActionParameterFromTemplateKey("conditionKey", Collections.singletonList(conditionKey)));
        }
        return contextCondition;
    }
}
