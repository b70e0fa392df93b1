/*
 * Records which applications hold a subscription to a package under a plan, as a stored gateway
 * entity. Its Id-annotated field alone drives getEntityId, equals and hashCode. accept hands the
 * object to the visitor, and NON_NULL inclusion leaves unset fields out of JSON. appIds starts as
 * an empty list, but the four-argument constructor and setAppIds store the given list as it is,
 * even null.
 */
package com.zallador.apigateway.packages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

/**
 * A subscription to a package under one of its plans, held by the applications in appIds.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "subscriptions")
public class Subscriptions implements Serializable, ModelAcceptVisitor<ModelVisitor>, GatewayEntity {

    private static final long serialVersionUID = 1L;

    @Id
    private String id;
    private String packageId;
    private String planId;
    /**
     * Application ids for this subscription; nothing here prevents duplicates.
     */
    private List<String> appIds = new ArrayList<>();
    /**
     * Neither constructor sets the dates, so they stay null until a setter is called.
     */
    private Long creationDate;
    private Long modifiedDate;

    public Subscriptions() {
    }

    public Subscriptions(String id, String packageId, String planId, List<String> appIds) {
        this.id = id;
        this.packageId = packageId;
        this.planId = planId;
        this.appIds = appIds;
    }

    @Override
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);
    }

    @JsonIgnore
    @Override
    public String getEntityId() {
        return getId();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(List<String> appIds) {
        this.appIds = appIds;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public Long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof Subscriptions)) {
            return false;
        }
        // Equality rests on id alone, so a changed appIds list does not change it. Two
        // subscriptions with null ids compare equal.
        return Objects.equals(((Subscriptions) o).getId(), id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
