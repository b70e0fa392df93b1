/*
 * Describes a group of users as a stored gateway entity. The @Document annotation places it under
 * type "groups" of an index named by the pattern gateway_{0}, and the @Id field also serves as the
 * entity id. accept hands the group to a ModelVisitor. The group's members are a list of user ids
 * that setUserIds never leaves null, and null fields are left out of the JSON.
 */
package com.zallador.apigateway.api.model.umc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import io.swagger.annotations.ApiModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "groups")
@ApiModel(value = "Group", description = "This model contains details about a group of users in API Gateway")
public class Group implements ModelAcceptVisitor<ModelVisitor>, Serializable, GatewayEntity {
    private String name;
    private String description;
    private String type;
    private String owner;
    /**
     * A primitive, so it reads false when unset and is always written, even under NON_NULL.
     */
    private boolean systemDefined;

    private static final long serialVersionUID = 1L;

    /**
     * Marks the field used as the stored document id; getEntityId returns this same value.
     */
    @Id
    private String id;
    private List<String> userIds = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the live list, so adding an id here changes the group directly.
     */
    public List<String> getUserIds() {
        return userIds;
    }

    /**
     * Keeps a copy, so users can later be added even when a fixed-size list was given. Null gives an empty list.
     */
    public void setUserIds(List<String> userIds) {
        this.userIds = userIds == null ? new ArrayList<>() : new ArrayList<>(userIds);
    }

    /**
     * Kept out of the JSON so the id is not written a second time beside "id".
     */
    @JsonIgnore
    @Override
    public String getEntityId() {
        return id;
    }

    /**
     * Double dispatch: the visitor's Group overload runs, and any exception it throws passes
     * straight to the caller.
     */
    @Override
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isSystemDefined() {
        return systemDefined;
    }

    public void setSystemDefined(boolean systemDefined) {
        this.systemDefined = systemDefined;
    }
}
