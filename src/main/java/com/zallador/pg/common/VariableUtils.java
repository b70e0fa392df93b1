package com.zallador.pg.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the variables written in policy parameters.
 * <p>
 * A variable is written ${stage.kind[.name]} where the stage is request or response and the kind
 * one of {@link VariableNames}, e.g. ${request.headers.Accept}, ${response.statusCode} or
 * ${request.payload.jsonPath[$.order.id]}. Other ${...} references name aliases; those starting
 * with "sys:" (e.g. ${sys:query_string}) are the aliases the gateway itself provides.
 */
public final class VariableUtils {

    public static final String REQUEST = "request";

    public static final String RESPONSE = "response";

    public static final String SYSTEM_ALIAS_PREFIX = "sys:";

    private static final Pattern REFERENCE = Pattern.compile("\\$\\{(.*?)\\}");

    private static final Pattern LHS = Pattern.compile("^\\s*\\$\\{([^{}]+)\\}\\s*$");

    private VariableUtils() {
    }

    /**
     * @return the stage a variable's first part names ("request" or "response"), or null
     */
    public static String getStage(String prefix) {
        if (REQUEST.equalsIgnoreCase(prefix)) {
            return REQUEST;
        }
        if (RESPONSE.equalsIgnoreCase(prefix)) {
            return RESPONSE;
        }
        return null;
    }

    /**
     * @return true for the names of the aliases the gateway provides itself and for message
     *         variables, which need no alias of their own
     */
    public static boolean isSystemAlias(String name) {
        if (name == null) {
            return false;
        }
        String value = name.trim();
        return value.startsWith(SYSTEM_ALIAS_PREFIX) || isVariable(value);
    }

    private static boolean isVariable(String name) {
        int dot = name.indexOf('.');
        return dot > 0 && getStage(name.substring(0, dot)) != null;
    }

    /**
     * Checks a value that reads variables: every ${ must be closed, no reference may be empty and
     * every message variable must be well formed.
     *
     * @throws IllegalArgumentException when the value is not valid
     */
    public static void validateRHS(String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        int open = value.indexOf("${");
        while (open >= 0) {
            int close = value.indexOf('}', open);
            if (close < 0) {
                throw new IllegalArgumentException("Unclosed variable reference in: " + value);
            }
            open = value.indexOf("${", close);
        }
        Matcher matcher = REFERENCE.matcher(value);
        while (matcher.find()) {
            String reference = matcher.group(1).trim();
            if (reference.isEmpty()) {
                throw new IllegalArgumentException("Empty variable reference in: " + value);
            }
            if (isVariable(reference)) {
                checkVariable(reference, false);
            }
        }
    }

    /**
     * Checks a variable that is written to: it must be a single message variable of a kind that
     * can be set, naming the header, query or path parameter when the kind needs one.
     *
     * @throws IllegalArgumentException when the variable is not valid
     */
    public static void validateLHS(String variable) {
        if (variable == null) {
            throw new IllegalArgumentException("No variable given");
        }
        Matcher matcher = LHS.matcher(variable);
        if (!matcher.matches() || !isVariable(matcher.group(1).trim())) {
            throw new IllegalArgumentException("Not a variable: " + variable);
        }
        checkVariable(matcher.group(1).trim(), true);
    }

    /**
     * Checks a condition on a variable: the variable must be valid to read and an operator must be
     * given; the value, when given, is checked as a value that reads variables.
     *
     * @throws IllegalArgumentException when the condition is not valid
     */
    public static void validateVariableCondition(String variable, String operator, String value) {
        if (variable == null || variable.trim().isEmpty()) {
            throw new IllegalArgumentException("No variable in the condition");
        }
        if (operator == null || operator.trim().isEmpty()) {
            throw new IllegalArgumentException("No operator in the condition on " + variable);
        }
        validateRHS(variable);
        if (!REFERENCE.matcher(variable).find()) {
            throw new IllegalArgumentException("Not a variable: " + variable);
        }
        validateRHS(value);
    }

    private static void checkVariable(String reference, boolean write) {
        String[] parts = reference.split("\\.", 3);
        if (parts.length < 2) {
            throw new IllegalArgumentException("Incomplete variable: ${" + reference + "}");
        }
        VariableNames kind;
        try {
            kind = VariableNames.valueOf(parts[1]);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown variable kind: ${" + reference + "}", e);
        }
        String name = parts.length > 2 ? parts[2] : null;
        boolean named = kind == VariableNames.headers || kind == VariableNames.query || kind == VariableNames.path;
        if (named && (name == null || name.trim().isEmpty())) {
            throw new IllegalArgumentException("The variable needs a name: ${" + reference + "}");
        }
        if (kind == VariableNames.payload && name != null && !name.matches("(jsonPath|xpath|regex)\\[.+\\]")) {
            throw new IllegalArgumentException("Invalid payload expression: ${" + reference + "}");
        }
        if (write && !kind.isWritable()) {
            throw new IllegalArgumentException("The variable cannot be set: ${" + reference + "}");
        }
    }
}
