/*
 * Maps a named composed schema holding only oneOf to its stored JSON type, then checks that the
 * schema text is a single JSON value whose root has two children.
 */
package com.zallador.apigateway.acdl.rest.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.rest.openapi.schema.ComposedSchema;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import com.zallador.apigateway.api.model.rest.openapi.schema.StringSchema;

import java.util.AbstractMap;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PortalOpenAPIObjectMappersTest {

  @Test
  void composedSchemaWithOnlyOneOfIsStoredAsJson() throws Exception {
    Schema composed = new ComposedSchema().oneOf(Arrays.asList(new StringSchema(), new StringSchema()));
    String text = PortalOpenAPIObjectMappers.schemaJSONTypeFunction
        .apply(new AbstractMap.SimpleEntry<>("Pet", composed)).getSchema();
    // FAIL_ON_TRAILING_TOKENS makes readTree fail if anything follows the first JSON value in the
    // text.
    assertEquals(2, new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(text).size());
  }
}
