/*
 * Adds nothing to AssertionConfiguration but is stored under the bindingAssertion document type.
 */
package com.zallador.apigateway.api.model.policy;

import com.zallador.apigateway.api.model.annotation.Document;

@Document(indexName = "gateway_{0}", typeName = "bindingAssertion")
public class BindingAssertionConfiguration extends AssertionConfiguration {

}
