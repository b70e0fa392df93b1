/*
 * Evaluates one mock rule against an incoming request's headers, query parameters or body. The
 * parameter chooses where to look. The level-1 operator chooses how: whole-body equality, key
 * presence, or key and value. For key-and-value checks, the level-2 operator compares the value
 * found with value2. value1 holds the body text to compare, the header or query key, or a path
 * expression applied to the body. A rule that is unusable, or a lookup that fails, yields false.
 */
package com.zallador.apigateway.api.model.mock;

import com.jayway.jsonpath.JsonPath;
import com.zallador.apigateway.api.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.w3c.dom.NodeList;

public class MockedCondition implements Serializable {
    private MockedConditionParameter mockedConditionParameter;
    private MockedLevel1Operator mockedLevel1Operator;
    private MockedLevel2Operator mockedLevel2Operator;
    private String value1;
    private String value2;
    private String conditionName;

    public String getConditionName() {
        return conditionName;
    }

    public void setConditionName(String conditionName) {
        this.conditionName = conditionName;
    }

    public MockedConditionParameter getMockedConditionParameter() {
        return mockedConditionParameter;
    }

    public void setMockedConditionParameter(MockedConditionParameter mockedConditionParameter) {
        this.mockedConditionParameter = mockedConditionParameter;
    }

    public MockedLevel1Operator getMockedLevel1Operator() {
        return mockedLevel1Operator;
    }

    public void setMockedLevel1Operator(MockedLevel1Operator mockedLevel1Operator) {
        this.mockedLevel1Operator = mockedLevel1Operator;
    }

    public MockedLevel2Operator getMockedLevel2Operator() {
        return mockedLevel2Operator;
    }

    public void setMockedLevel2Operator(MockedLevel2Operator mockedLevel2Operator) {
        this.mockedLevel2Operator = mockedLevel2Operator;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    /**
     * Returns true only when the rule is well formed and the chosen check passes. Header and query
     * parameters support only ContainsKey and ContainsKeyValue, so Equals or NotEquals on them
     * gives false.
     */
    public boolean isConditionSatisfy(Map<String, String> httpHeaders, Map<String, String> queryParams, String requestBody) {
        // invalid args
        if (validateValues()) {
            return false;
        }

        // For a body, Equals and NotEquals compare the whole raw body text with value1, without
        // parsing it as JSON or XML.
        if (MockedConditionParameter.BODY == mockedConditionParameter) {
            if (MockedLevel1Operator.EQUALS == mockedLevel1Operator) {
                return requestBody.equals(value1);
            } else if (MockedLevel1Operator.NOTEQUALS == mockedLevel1Operator) {
                return !requestBody.equals(value1);
            } else if (MockedLevel1Operator.CONTAINSKEY == mockedLevel1Operator) {
                return conditionBodyContainsKey(requestBody);
            } else if (MockedLevel1Operator.CONTAINSKEYVALUE == mockedLevel1Operator) {
                return conditionBodyContainsKeyValue(requestBody);
            }
        } else if (MockedConditionParameter.HEADER == mockedConditionParameter) {
            return conditionHeaderParams(httpHeaders);
        } else if (MockedConditionParameter.QUERYPARAMETER == mockedConditionParameter) {
            return conditionQueryParams(queryParams);
        }

        return false;
    }

    /**
     * JSON bodies are read with value1 as a JSONPath, and XML bodies go through
     * CommonUtils.getXMLNode with value1; any other body text gives false.
     */
    private boolean conditionBodyContainsKeyValue(String requestBody) {
        if (CommonUtils.isJsonObject(requestBody)) {
            try {
                Object matchedValue = JsonPath.read(requestBody, value1);

                // A JSON null becomes the string "null", so a rule with value2 "null" and Equals
                // can match, as with body {"a":null} and path $.a. Numbers and other non-String
                // results never equal value2, because String.equals returns false for them.
                if (matchedValue == null) {
                    matchedValue = "null";
                }
                return isContainsKeyValueSatisfy(true, matchedValue);
               } catch (Exception e) {
                   return false;
            }
        } else if (CommonUtils.isXMLObject(requestBody)) {
            NodeList nodeList = CommonUtils.getXMLNode(requestBody, value1);
            if (nodeList == null) {
                return false;
            }

            int nodeLength = nodeList.getLength();
            if (nodeLength > 0) {
                List<String> actualValues = new ArrayList<>();
                IntStream.range(0, nodeLength).forEach(i -> actualValues.add(nodeList.item(i).getTextContent()));

                // A single node passes its text as a String, while several nodes pass a List,
                // which only Contains can match, by checking whether any node text equals value2.
                // For example, nodes "x" and "y" with Contains "y" succeed, while StartsWith
                // fails.
                return isContainsKeyValueSatisfy(true, nodeLength == 1 ? actualValues.get(0) : actualValues);
            }
        }

        return false;
    }

    private boolean conditionBodyContainsKey(String requestBody) {
        if (CommonUtils.isJsonObject(requestBody)) {
            try {
                // Only whether the read succeeds matters: the result is discarded, and any
                // exception counts as the key being absent.
                JsonPath.read(requestBody, value1);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else if (CommonUtils.isXMLObject(requestBody)) {
            NodeList nodeList = CommonUtils.getXMLNode(requestBody, value1);
            if (nodeList != null && nodeList.getLength() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keys are matched by exact Map lookup, so whether header names match regardless of case
     * depends on the map the caller passes.
     */
    private boolean conditionHeaderParams(Map<String, String> httpHeaders) {
        if (MockedLevel1Operator.CONTAINSKEY == mockedLevel1Operator) {
            return httpHeaders.containsKey(value1);
        } else if (MockedLevel1Operator.CONTAINSKEYVALUE == mockedLevel1Operator) {
            return isContainsKeyValueSatisfy(httpHeaders.containsKey(value1), httpHeaders.get(value1));
        }

        return false;
    }

    private boolean conditionQueryParams(Map<String, String> queryParams) {
        if (MockedLevel1Operator.CONTAINSKEY == mockedLevel1Operator) {
            return queryParams.containsKey(value1);
        } else if (MockedLevel1Operator.CONTAINSKEYVALUE == mockedLevel1Operator) {
            return isContainsKeyValueSatisfy(queryParams.containsKey(value1), queryParams.get(value1));
        }

        return false;
    }

    /**
     * Returns true when the rule cannot be evaluated: value1 is blank, or a level-2 operator is
     * set while value2 is blank. Whitespace-only values count as blank.
     */
    private boolean validateValues() {
        if (value1 == null || value1.trim().isEmpty()) {
            return true;
        }

        // value2 is required when a level2 operator is set
        if (mockedLevel2Operator != null && (value2 == null || value2.trim().isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * Compares a found value with value2 under the level-2 operator. The key must exist, and
     * value2, the value and the operator must all be non-null; otherwise the result is false.
     */
    protected boolean isContainsKeyValueSatisfy(boolean containsKey, Object actualValue) {
        // missing key or null values mean false
        boolean result = containsKey && value2 != null && actualValue != null;
        if (!result) {
            return false;
        }

        if (mockedLevel2Operator == null) {
            return false;
        }

        // level2 operator
        if (MockedLevel2Operator.EQUALS == mockedLevel2Operator) {
            return value2.equals(actualValue);
        } else if (MockedLevel2Operator.NOTEQUALS == mockedLevel2Operator) {
            return !value2.equals(actualValue);
        } else if (MockedLevel2Operator.STARTSWITH == mockedLevel2Operator) {
            // StartsWith and EndsWith apply only to String values, so a List from several XML
            // nodes gives false.
            return actualValue instanceof String && ((String) actualValue).startsWith(value2);
        } else if (MockedLevel2Operator.ENDSWITH == mockedLevel2Operator) {
            return actualValue instanceof String && ((String) actualValue).endsWith(value2);
        } else if (MockedLevel2Operator.CONTAINS == mockedLevel2Operator) {
            if (actualValue instanceof String) {
                return ((String) actualValue).contains(value2);
            } else if (actualValue instanceof List) {
                return ((List) actualValue).stream().anyMatch(val -> val.equals(value2));
            }
        }

        return false;
    }
}
