/*
 * Builds a type with a random UUID string as its key, then checks that the key comes back as that
 * UUID and that the example text is unchanged.
 */
package com.zallador.apigateway.acdl.rest.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallador.apigateway.model.api.JSONType;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class JsonTypeBuilderTest {

  @Test
  void createdTypeKeepsKeyAndExample() {
    String key = UUID.randomUUID().toString();
    JSONType type = new JsonTypeBuilder().withName("Order").withKey(key).withExample("{\"id\":1}").createJsonType();
    assertEquals(UUID.fromString(key), type.getCentraSiteKey());
    assertEquals("{\"id\":1}", type.getExample());
  }
}
