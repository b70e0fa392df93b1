/*
 * Evaluates a tag scope attribute against the GatewayAPI held by the value source given to the
 * constructor. equals and notEquals compare the attribute value, ignoring case, with the names of
 * the tags on the API's REST definition, and notEquals returns exactly the opposite of equals. The
 * remaining comparison operations throw UnsupportedOperationException.
 */
package com.zallador.apigateway.core.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.Tag;
import com.zallador.apigateway.core.policy.scope.filter.BaseAttributeEvaluator;

public class TagsAttributeEvaluator extends BaseAttributeEvaluator<GatewayAPI> {

    public static final String BEAN_NAME = "TagsAttributeEvaluator";

    /**
     * TagsAttributeEvaluator constructor
     */
    public TagsAttributeEvaluator() {
        super();
    }

    /**
     * Constructor for TagsAttributeEvaluator.
     * 
     * @param gatewayAPI the gatewayAPI
     */
    public TagsAttributeEvaluator(GatewayAPI gatewayAPI) {
        // The value source yields the whole API rather than one field of it, so the tag list is
        // read from its definition each time an operation is evaluated.
        super(() -> gatewayAPI);
    }

    @Override
    public boolean equals(Attribute attribute) {
        GatewayAPI localAPI = getValue().getValue();
        // Only a RestAPI definition is searched for tags; a null or non-REST definition, or a null
        // or empty tag list, makes equals return false.
        if (localAPI.getApiDefinition() != null && localAPI.getApiDefinition() instanceof RestAPI) {
            RestAPI restAPI = (RestAPI) localAPI.getApiDefinition();
            if (restAPI.getTags() != null && restAPI.getTags().size() > 0) {
                for (Tag tag : restAPI.getTags()) {
                    // The comparison ignores case, so a tag named "Billing" matches the value
                    // "billing", and the first match returns at once; each tag must have a
                    // non-null name or this call throws NullPointerException.
                    if (tag.getName().equalsIgnoreCase(attribute.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean notEquals(Attribute attribute) {
        // The same checks as equals with the results inverted: true for a non-REST definition, no
        // tags, or no tag whose name matches the value ignoring case.
        GatewayAPI localAPI = getValue().getValue();
        if (localAPI.getApiDefinition() != null && localAPI.getApiDefinition() instanceof RestAPI) {
            RestAPI restAPI = (RestAPI) localAPI.getApiDefinition();
            if (restAPI.getTags() != null && restAPI.getTags().size() > 0) {
                for (Tag tag : restAPI.getTags()) {
                    if (tag.getName().equalsIgnoreCase(attribute.getValue())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean contains(Attribute attribute) {
        throw new UnsupportedOperationException();

    }

    @Override
    public boolean startsWith(Attribute attribute) {
        throw new UnsupportedOperationException();

    }

    @Override
    public boolean endsWith(Attribute attribute) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isGreaterThan(Attribute attribute) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLessThan(Attribute attribute) {
        throw new UnsupportedOperationException();
    }
}
