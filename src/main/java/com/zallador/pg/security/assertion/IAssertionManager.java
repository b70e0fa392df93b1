package com.zallador.pg.security.assertion;

import com.zallador.apigateway.api.model.policy.AssertionConfiguration;

import java.util.Collection;

/**
 * Stores the WS-Security assertion configurations that policies refer to by id.
 */
public interface IAssertionManager {

    void createAssertion(AssertionConfiguration assertionConfiguration) throws Exception;

    AssertionConfiguration getAssertion(String assertionID);

    Collection<AssertionConfiguration> getAllAssertions();

    void deleteAssertion(String assertionId) throws Exception;
}
