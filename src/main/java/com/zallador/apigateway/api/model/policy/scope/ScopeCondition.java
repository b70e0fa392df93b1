package com.zallador.apigateway.api.model.policy.scope;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "filterType", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = APIScopeFilter.class, name = "API"), @JsonSubTypes.Type(value = HttpMethodScopeFilter.class, name = "HTTP_METHOD"), @JsonSubTypes.Type(value = TagsScopeFilter.class, name = "TAGS") })
public abstract class ScopeCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One condition of a policy scope: a filter of some type over a list of attributes. The filter
     * type, kept by each subclass, also selects the subclass when reading JSON.
     */
    private List<Attribute> attributes = new ArrayList<>();

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes == null ? new ArrayList<>() : attributes;
    }

    public abstract ScopeConditionType getFilterType();

    public abstract void setFilterType(ScopeConditionType filterType);
}
