package com.zallador.pg.mediators.variables.transformation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

/**
 * Name/value pairs configured as nested policy action parameters, e.g. custom variables:
 * customVariables / customVariable / (variable, value).
 */
public class TupleConfiguration {

    private final Map<String, String> tuples;

    private TupleConfiguration(Map<String, String> tuples) {
        this.tuples = tuples;
    }

    public Map<String, String> getTuples() {
        return tuples;
    }

    public static class Builder {

        /**
         * @return the pairs of the tuple parameters of the parent, in order: for each child named
         *         tupleKey, the first value of its nameKey parameter mapped to the first value of its
         *         valueKey parameter (a later pair of the same name replaces an earlier one)
         */
        public Map<String, String> getTuples(PolicyActionParameter parent, String tupleKey, String nameKey,
                String valueKey) {
            Map<String, String> result = new LinkedHashMap<String, String>();
            if (parent == null || parent.getParameters() == null) {
                return result;
            }
            for (PolicyActionParameter tuple : parent.getParameters()) {
                if (tuple == null || !tupleKey.equals(tuple.getTemplateKey()) || tuple.getParameters() == null) {
                    continue;
                }
                String name = first(ConvertorHelper.getPolicyParameterByID(nameKey, tuple.getParameters()));
                if (name != null) {
                    result.put(name, first(ConvertorHelper.getPolicyParameterByID(valueKey, tuple.getParameters())));
                }
            }
            return result;
        }

        public TupleConfiguration build(PolicyActionParameter parent, String tupleKey, String nameKey, String valueKey) {
            return new TupleConfiguration(getTuples(parent, tupleKey, nameKey, valueKey));
        }

        private static String first(PolicyActionParameter param) {
            if (param == null) {
                return null;
            }
            List<String> values = param.getValues();
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }
}
