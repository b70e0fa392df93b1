/*
 * Stores an OAuth2 scope (name, description and values) as a document of type oauth2scopedata in
 * the gateway_{0} index pattern, keyed by name. It also takes part in the visitor scheme by
 * handing itself to a ModelVisitor.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "oauth2scopedata")
public class ScopeData extends OAuth2Entity implements ModelAcceptVisitor<ModelVisitor> {
    private String description;
    private String[] values;

    /**
     * The scope name is the entity id.
     */
    @Id
    private String name;
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    @Override
    public String getEntityId() {
        // Hidden from JSON so the id is written once, as name; a null name gives a null entity id.
        return name;
    }

    @Override
    public void accept(ModelVisitor v) throws Exception {
        // Passing this with static type ScopeData selects the visitor's most specific visit
        // overload at compile time; any exception from the visitor propagates unchanged.
        v.visit(this);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        // Keeps the caller's array itself, so later changes to its elements show through here.
        this.values = values;
    }
}
