/*
 * Pairs a list of mock conditions with the response to return when a request meets every one of
 * them.
 */
package com.zallador.apigateway.api.model.mock;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MockedConditionsBasedCustomResponse implements Serializable {

    private List<MockedCondition> mockedConditionList;

    private MockedResponse mockedResponse;

    public List<MockedCondition> getMockedConditionList() {
        return mockedConditionList;
    }

    public void setMockedConditionList(List<MockedCondition> mockedConditionList) {
        this.mockedConditionList = mockedConditionList;
    }

    public MockedResponse getMockedResponse() {
        return mockedResponse;
    }

    public void setMockedResponse(MockedResponse mockedResponse) {
        this.mockedResponse = mockedResponse;
    }

    /**
     * Returns null when the list is null or empty, so a rule with no conditions never yields its
     * response.
     */
    @JsonIgnore
    public MockedResponse getConditionMatchedResponse(Map<String, String> httpHeaders, Map<String, String> queryParams, String requestBody) {
        if (mockedConditionList != null && !mockedConditionList.isEmpty()) {
            for (MockedCondition eachCondition : mockedConditionList) {
                // all conditions should match the condition
                if (!eachCondition.isConditionSatisfy(httpHeaders, queryParams, requestBody)) {
                    return null;
                }
            }

            return mockedResponse;
        }
        return null;
    }
}
