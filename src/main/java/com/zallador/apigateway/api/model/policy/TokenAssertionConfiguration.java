package com.zallador.apigateway.api.model.policy;

import com.zallador.apigateway.api.model.annotation.Document;

/**
 * The Token Assertion configuration
 * 
 *
 */
@Document(indexName = "gateway_{0}", typeName = "tokenAssertion")
public class TokenAssertionConfiguration extends AssertionConfiguration {

}
