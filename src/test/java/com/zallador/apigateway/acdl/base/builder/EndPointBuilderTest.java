/*
 * Checks that withLongDescription hands back the same builder instance, so it can be chained with
 * other builder calls.
 */
package com.zallador.apigateway.acdl.base.builder;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class EndPointBuilderTest {

  @Test
  void longDescriptionTextReturnsTheSameBuilder() {
    EndPointBuilder builder = new EndPointBuilder();
    assertSame(builder, builder.withLongDescription("Orders endpoint"));
  }
}
