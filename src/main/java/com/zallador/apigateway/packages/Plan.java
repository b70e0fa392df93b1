/*
 * Carries a plan's descriptive, pricing and quota data as a stored gateway entity. Its
 * Id-annotated field is the entity id and the only input to equality and hashing. Visitors reach
 * it through accept, which hands the plan itself to the visitor. The static nameComparator gives a
 * null-safe, case-insensitive order for sorting plan lists. Policies and teams start as empty
 * lists, while tags, customFields and the dates start null and are left out of JSON until they are
 * set.
 */
package com.zallador.apigateway.packages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

/**
 * A plan of packages: its price (cost), its usage limit (quota, enforced by the policies in
 * policies), terms and licence text. Stored like packages, in the "plans" type.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "plans")
public class Plan implements Serializable, ModelAcceptVisitor<ModelVisitor>, GatewayEntity {

    private static final long serialVersionUID = 1L;

    /** Orders plans by name, ignoring case; plans without a name come first. */
    public static final Comparator<Plan> nameComparator = (plan1, plan2) -> {
        // Two unnamed plans compare as 0, so they keep whatever order a stable sort gives them.
        if (plan1.getName() == null) {
            return plan2.getName() == null ? 0 : -1;
        }
        if (plan2.getName() == null) {
            return 1;
        }
        // For example, "basic" sorts before "Premium" because case is ignored, while a plain
        // compareTo would put "Premium" first since 'P' is below 'b'.
        return plan1.getName().compareToIgnoreCase(plan2.getName());
    };

    /**
     * getEntityId, equals and hashCode all read this field.
     */
    @Id
    private String id;
    private String name;
    private String description;
    private String icon;
    private String version;
    private Boolean deprecated;
    /**
     * protected is a Java keyword, so the field cannot carry that name. The annotated getter and
     * setter map it to the JSON property "protected".
     */
    private Boolean isProtected;
    private Cost cost;
    private Quota quota;
    private String terms;
    private String license;
    private String refId;
    /**
     * These start as empty lists, so callers can add to them directly. setPolicies and setTeams
     * store whatever list is passed, null included.
     */
    private List<String> policies = new ArrayList<>();
    private List<Team> teams = new ArrayList<>();
    private List<String> tags;
    private Map<String, Object> customFields;
    /**
     * No method in this class sets these values; callers supply them as Long values.
     */
    private Long creationDate;
    private Long modifiedDate;

    public Plan() {
    }

    /**
     * Leaves policies and teams as empty lists, and tags, customFields and both dates as null.
     */
    public Plan(String id, String name, String description, String icon, String version, Boolean deprecated,
            Boolean isProtected, Cost cost, Quota quota, String terms, String license, String refId) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.version = version;
        this.deprecated = deprecated;
        this.isProtected = isProtected;
        this.cost = cost;
        this.quota = quota;
        this.terms = terms;
        this.license = license;
        this.refId = refId;
    }

    @Override
    public void accept(ModelVisitor v) throws Exception {
        // Calls the visitor with this plan; the visit overload is picked at compile time from the
        // Plan type. Nested cost and quota objects are not passed on.
        v.visit(this);
    }

    /**
     * JsonIgnore keeps this alias of the id out of JSON, so the id is written only once.
     */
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    @JsonProperty("protected")
    public Boolean getProtected() {
        return isProtected;
    }

    @JsonProperty("protected")
    public void setProtected(Boolean isProtected) {
        this.isProtected = isProtected;
    }

    public Cost getCost() {
        return cost;
    }

    public void setCost(Cost cost) {
        this.cost = cost;
    }

    public Quota getQuota() {
        return quota;
    }

    public void setQuota(Quota quota) {
        this.quota = quota;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public List<String> getPolicies() {
        return policies;
    }

    public void setPolicies(List<String> policies) {
        this.policies = policies;
    }

    public List<Team> getTeams() {
        return teams;
    }

    public void setTeams(List<Team> teams) {
        this.teams = teams;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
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
        // instanceof also rejects null, so equals(null) returns false. An instance of a subclass
        // can still equal a Plan that has the same id.
        if (!(o instanceof Plan)) {
            return false;
        }
        // Only ids are compared. Two plans with different names but the same id are equal, and two
        // plans with null ids are equal too.
        return Objects.equals(((Plan) o).getId(), id);
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
