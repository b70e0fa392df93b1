package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads and builds policy action parameters. A parameter is found by its template key; nested
 * parameters are searched only by the "AtAllLevels" methods.
 */
public final class ConvertorHelper {

    private ConvertorHelper() {
    }

    public static PolicyActionParameter createPolicyActionParameterFromTemplateKey(String templateKey, List<String> values) {
        PolicyActionParameter parameter = new PolicyActionParameter();
        parameter.setTemplateKey(templateKey);
        parameter.setValues(values);
        return parameter;
    }

    public static PolicyActionParameter createPolicyActionParameterFromTemplateKey(String templateKey, String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        return createPolicyActionParameterFromTemplateKey(templateKey, values);
    }

    /**
     * First parameter of the list with the template key, or null.
     */
    public static PolicyActionParameter getPolicyParameterByID(String templateKey, Collection<PolicyActionParameter> parameters) {
        if (parameters == null || templateKey == null) {
            return null;
        }
        for (PolicyActionParameter parameter : parameters) {
            if (parameter != null && templateKey.equals(parameter.getTemplateKey())) {
                return parameter;
            }
        }
        return null;
    }

    public static PolicyActionParameter getPolicyParameter(String templateKey, Collection<PolicyActionParameter> parameters) {
        return getPolicyParameterByID(templateKey, parameters);
    }

    /**
     * First parameter with the template key, looking at each level before the nested ones.
     */
    public static PolicyActionParameter getPolicyParameterByIDAtAllLevels(String templateKey, Collection<PolicyActionParameter> parameters) {
        PolicyActionParameter found = getPolicyParameterByID(templateKey, parameters);
        if (found != null || parameters == null) {
            return found;
        }
        for (PolicyActionParameter parameter : parameters) {
            if (parameter != null && parameter.getParameters() != null) {
                found = getPolicyParameterByIDAtAllLevels(templateKey, parameter.getParameters());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * All parameters of the list with the template key; an empty list when there is none.
     */
    public static List<PolicyActionParameter> getAllPolicyParametersByID(String templateKey, Collection<PolicyActionParameter> parameters) {
        List<PolicyActionParameter> result = new ArrayList<>();
        if (parameters == null || templateKey == null) {
            return result;
        }
        for (PolicyActionParameter parameter : parameters) {
            if (parameter != null && templateKey.equals(parameter.getTemplateKey())) {
                result.add(parameter);
            }
        }
        return result;
    }

    /**
     * Values of the first parameter with the template key, or null when there is no such
     * parameter.
     */
    public static List<String> getPolicyParameterValue(String templateKey, Collection<PolicyActionParameter> parameters) {
        PolicyActionParameter parameter = getPolicyParameterByID(templateKey, parameters);
        return parameter == null ? null : parameter.getValues();
    }

    /**
     * First value of the child parameter with the template key, or null.
     */
    public static String getValueFromPolicyActionParameter(PolicyActionParameter parameter, String templateKey) {
        if (parameter == null) {
            return null;
        }
        return getValue(getPolicyParameterValue(templateKey, parameter.getParameters()));
    }

    /**
     * First value of the list, or null when the list is null or empty.
     */
    public static String getValue(List<String> values) {
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    /**
     * Puts the first value of each parameter of the action under its template key, then those of
     * the nested parameters that are not there yet.
     */
    public static void getParameterValues(PolicyAction action, Map<String, ? super String> values) {
        if (action != null) {
            getParameterValuesFromCollection(action.getParameters(), values);
        }
    }

    /**
     * Like {@link #getParameterValues(PolicyAction, Map)} for one parameter: its own first value,
     * then those of its nested parameters.
     */
    public static void getParameterValues(PolicyActionParameter parameter, Map<String, ? super String> values) {
        if (parameter != null) {
            getParameterValuesFromCollection(Collections.singletonList(parameter), values);
        }
    }

    public static void getParameterValuesFromCollection(Collection<PolicyActionParameter> parameters, Map<String, ? super String> values) {
        if (parameters == null) {
            return;
        }
        for (PolicyActionParameter parameter : parameters) {
            if (parameter != null && parameter.getTemplateKey() != null && !values.containsKey(parameter.getTemplateKey())) {
                String value = getValue(parameter.getValues());
                if (value != null) {
                    values.put(parameter.getTemplateKey(), value);
                }
            }
        }
        for (PolicyActionParameter parameter : parameters) {
            if (parameter != null && parameter.getParameters() != null) {
                getParameterValuesFromCollection(parameter.getParameters(), values);
            }
        }
    }

    /**
     * Deep copy of the parameters, so that the copy can be changed without touching the original.
     */
    public static List<PolicyActionParameter> clone(List<PolicyActionParameter> parameters) {
        if (parameters == null) {
            return new ArrayList<>();
        }
        List<PolicyActionParameter> copy = new ArrayList<>(parameters.size());
        for (PolicyActionParameter parameter : parameters) {
            copy.add(parameter == null ? null : copyOf(parameter));
        }
        return copy;
    }

    private static PolicyActionParameter copyOf(PolicyActionParameter parameter) {
        PolicyActionParameter copy = new PolicyActionParameter();
        copy.setTemplateKey(parameter.getTemplateKey());
        copy.setValues(parameter.getValues() == null ? null : new ArrayList<>(parameter.getValues()));
        copy.setParameters(parameter.getParameters() == null ? null : clone(parameter.getParameters()));
        copy.setExtendedProperties(parameter.getExtendedProperties() == null ? null
                : new ArrayList<>(parameter.getExtendedProperties()));
        return copy;
    }
}
