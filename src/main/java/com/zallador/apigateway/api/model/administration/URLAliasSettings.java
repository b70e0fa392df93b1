/*
 * Describes a URL alias that maps an alias to a URL path, with package, association, API id and
 * port list. It is stored as a "urlaliases" document keyed by id. getPortList never returns null,
 * because the field starts as an empty list and the setter always builds a new one.
 */
package com.zallador.apigateway.api.model.administration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "urlaliases")
public class URLAliasSettings implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity, Serializable {
    private String alias;
    private String urlPath;
    private String pkg;
    private String association;
    private String apiId;

    private static final long serialVersionUID = 1L;

    @Id
    private String id;
    /**
     * Starts empty rather than null, so callers can iterate over it without checking.
     */
    private List<String> portList = new ArrayList<>();

    /**
     * Who made the change; used for the cluster notification only, never stored.
     */
    @JsonIgnore
    private String caller;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the live list, so adding to it changes this alias.
     */
    public List<String> getPortList() {
        return portList;
    }

    /**
     * Keeps a copy, so a fixed-size or immutable list from the caller can still be changed here.
     */
    public void setPortList(List<?> portList) {
        // A new list is made even for a null argument, so a null argument leaves the list empty
        // rather than null.
        this.portList = new ArrayList<>();
        if (portList != null) {
            for (Object port : portList) {
                // Each element is stored as its string form, so a list holding the numbers 5555
                // and 443 becomes "5555" and "443". Null elements stay null.
                this.portList.add(port == null ? null : port.toString());
            }
        }
    }

    @JsonIgnore
    public String getCaller() {
        return caller;
    }

    @JsonIgnore
    public void setCaller(String caller) {
        this.caller = caller;
    }

    /**
     * Returns id. It is hidden from JSON so the id is not written twice.
     */
    @JsonIgnore
    @Override
    public String getEntityId() {
        return id;
    }

    /**
     * Passes this object to the visitor's overload, and any exception reaches the caller.
     */
    @Override
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getAssociation() {
        return association;
    }

    public void setAssociation(String association) {
        this.association = association;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }
}
