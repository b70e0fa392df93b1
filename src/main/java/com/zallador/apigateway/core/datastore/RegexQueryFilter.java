package com.zallador.apigateway.core.datastore;

import java.util.HashMap;
import java.util.Map;

/**
 * Field patterns of a search: each key is a field name and each value the pattern (or range) it
 * must match. operator says whether all patterns must match (AND) or any one of them (OR).
 */
public class RegexQueryFilter {

    public enum Operator {
        AND, OR
    }

    private Operator operator = Operator.OR;
    private Map<String, Object> keyValuePair = new HashMap<>();

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public Map<String, Object> getKeyValuePair() {
        return keyValuePair;
    }

    public void setKeyValuePair(Map<String, Object> keyValuePair) {
        this.keyValuePair = keyValuePair;
    }
}
