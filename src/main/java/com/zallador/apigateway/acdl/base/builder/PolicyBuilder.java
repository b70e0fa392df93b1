/*
 * Builds a Policy from the inherited name, short and long descriptions and key, and passes null
 * for the other constructor arguments. The overrides return PolicyBuilder, so chained calls keep
 * the subtype.
 */
package com.zallador.apigateway.acdl.base.builder;

import com.zallador.apigateway.model.api.Policy;

import java.util.UUID;

public class PolicyBuilder  extends AbstractBuilder{


    @Override
    public PolicyBuilder withLongDescription(String longDescription)
    {
        return (PolicyBuilder) withLongDescription(createI18NString(longDescription));
    }

    @Override
    public PolicyBuilder withName(String name) {
        return (PolicyBuilder) withName(createI18NString(name));
    }
    @Override
    public PolicyBuilder withKey(String key){
        // The key must be a UUID string; otherwise UUID.fromString throws
        // IllegalArgumentException.
        this.centraSiteKey = UUID.fromString(key);
        return this;
    }

    public Policy createPolicy()
    {
        return new Policy(null,name,shortDescription,longDescription,null,null,null,centraSiteKey);
    }

}
