/*
 * Calls four policy action migration template methods directly, the way a FreeMarker template
 * would, on JSON policy actions parsed with Jackson. Each input puts a comment field on an outer
 * parameter. Each test asserts that the result is not null and that its text holds a marker of the
 * target form. In the forward direction the marker is ${response.statusCode} or
 * ${request.application.id}; in the reverse direction it is statusCodeCriteria or Consumer.
 */
package com.zallador.apigateway.core.migration.transformation;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.template.Configuration;
import freemarker.template.DefaultMapAdapter;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.TemplateMethodModelEx;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The template methods that move policy actions between the 10.5 and 10.7 forms, called as a template
 * calls them: with the stored policy action map, whose parameters may carry fields the model does not declare.
 */
class PolicyActionMigrationTransformationTest {

    /**
     * Parses the JSON into a plain Map and wraps it as a FreeMarker hash using an object wrapper
     * for version 2.3.32. The wrapped map is passed as the single argument to exec, as a
     * one-argument template call would pass it.
     */
    private static Object exec(TemplateMethodModelEx method, String policyAction) throws Exception {
        Map<?, ?> map = new ObjectMapper().readValue(policyAction, Map.class);
        return method.exec(Collections.singletonList(
                DefaultMapAdapter.adapt(map, new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_32).build())));
    }

    @Test
    void conditionalErrorProcessingTo107KeepsAParameterWithAnUndeclaredField() throws Exception {
        // Input: a faultCriteria parameter with a comment, holding statusCodeCriteria with status
        // code 500.
        Object json = exec(new CEP105to107ReqTransformation(), "{\"id\":\"pa1\",\"templateKey\":\"conditionalErrorProcessing\","
                + "\"parameters\":[{\"templateKey\":\"faultCriteria\",\"comment\":\"old\",\"parameters\":[{\"templateKey\":\"statusCodeCriteria\","
                + "\"parameters\":[{\"templateKey\":\"statusCode\",\"values\":[\"500\"]}]}]}]}");

        assertNotNull(json);
        // The output text must name the response status code variable.
        assertTrue(json.toString().contains("${response.statusCode}"), json.toString());
    }

    @Test
    void conditionalErrorProcessingTo105KeepsAParameterWithAnUndeclaredField() throws Exception {
        // Input in the newer form: transformationConditions with OR and one condition comparing
        // ${response.statusCode} to 500, with a comment on the outer parameter.
        Object json = exec(new CEP105to107RespTransformation(), "{\"id\":\"pa1\",\"templateKey\":\"conditionalErrorProcessing\","
                + "\"parameters\":[{\"templateKey\":\"transformationConditions\",\"comment\":\"new\",\"parameters\":["
                + "{\"templateKey\":\"logicalConnector\",\"values\":[\"OR\"]},{\"templateKey\":\"transformationCondition\",\"parameters\":["
                + "{\"templateKey\":\"transformationVariable\",\"values\":[\"${response.statusCode}\"]},"
                + "{\"templateKey\":\"transformationConditionValue\",\"values\":[\"500\"]}]}]}]}");

        assertNotNull(json);
        // Going back, the status code condition must reappear as statusCodeCriteria.
        assertTrue(json.toString().contains("statusCodeCriteria"), json.toString());
    }

    @Test
    void contextRoutingTo107KeepsAParameterWithAnUndeclaredField() throws Exception {
        // Input: a context rule r1 whose condition compares the Consumer variable to app1, with a
        // comment on contextRules.
        Object json = exec(new CtxRouting105to107Transformation(), "{\"id\":\"pa1\",\"templateKey\":\"contextBasedRouting\","
                + "\"parameters\":[{\"templateKey\":\"contextRules\",\"comment\":\"old\",\"parameters\":[{\"templateKey\":\"name\",\"values\":[\"r1\"]},"
                + "{\"templateKey\":\"contextCondition\",\"parameters\":[{\"templateKey\":\"conditionVariable\",\"values\":[\"Consumer\"]},"
                + "{\"templateKey\":\"conditionValue\",\"values\":[\"app1\"]}]}]}]}");

        assertNotNull(json);
        // Consumer must be mapped to the application id variable.
        assertTrue(json.toString().contains("${request.application.id}"), json.toString());
    }

    @Test
    void contextRoutingTo105KeepsAParameterWithAnUndeclaredField() throws Exception {
        // The newer form of the same rule: an AND connector and an equalsIgnoreCase condition
        // comparing ${request.application.id} to app1.
        Object json = exec(new CtxRouting105to107RespTransformation(), "{\"id\":\"pa1\",\"templateKey\":\"contextBasedRouting\","
                + "\"parameters\":[{\"templateKey\":\"contextRules\",\"comment\":\"new\",\"parameters\":[{\"templateKey\":\"name\",\"values\":[\"r1\"]},"
                + "{\"templateKey\":\"transformationConditions\",\"parameters\":[{\"templateKey\":\"logicalConnector\",\"values\":[\"AND\"]},"
                + "{\"templateKey\":\"transformationCondition\",\"parameters\":["
                + "{\"templateKey\":\"transformationVariable\",\"values\":[\"${request.application.id}\"]},"
                + "{\"templateKey\":\"transformationConditionOperator\",\"values\":[\"equalsIgnoreCase\"]},"
                + "{\"templateKey\":\"transformationConditionValue\",\"values\":[\"app1\"]}]}]}]}]}");

        assertNotNull(json);
        // The reverse mapping must bring Consumer back.
        assertTrue(json.toString().contains("Consumer"), json.toString());
    }
}
