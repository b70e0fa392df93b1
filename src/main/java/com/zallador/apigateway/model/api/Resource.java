/*
 * Models a REST resource path with its methods and parameters, and turns it into assets. visit
 * writes the resource entry, then visits each method, linked with hasRestMethod, and each
 * parameter, linked with hasParameter; each method's own visit, defined by its concrete subclass,
 * handles that method's children. Both child lists are transient, so they are absent from the
 * resource JSON.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A REST resource: a path with its methods and parameters.
 */
public class Resource extends RepositoryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private UUID centraSiteKey;
    private String path;
    private String tags;

    /**
     * Typed as List<Method> so it can hold any concrete Method subtype.
     */
    private transient List<Method> methods = new ArrayList<>();
    private transient List<Parameter> parameters = new ArrayList<>();

    public Resource() {
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_RESOURCE;
    }

    /**
     * tags is not taken here and stays null until setTags runs.
     */
    public Resource(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner,
                    Date lastModified, Date createDate, UUID centraSiteKey, String path) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate);
        this.centraSiteKey = centraSiteKey;
        this.path = path;
        this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_RESOURCE;
    }

    @Override
    public AcdlAsset visit(ACDLVisitor visitor) throws IOException {
        AcdlAsset parentAsset = visitInternal(visitor);
        // Example: two methods and one parameter create three dependencies from this resource,
        // plus whatever each method's visit adds.
        for (Method method : getMethods()) {
            AcdlAsset childAsset = method.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasRestMethod);
        }
        for (Parameter parameter : getParameters()) {
            AcdlAsset childAsset = parameter.visit(visitor);
            visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasParameter);
        }
        return parentAsset;
    }

    public UUID getCentraSiteKey() {
        return centraSiteKey;
    }

    public void setCentraSiteKey(UUID centraSiteKey) {
        this.centraSiteKey = centraSiteKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<Method> getMethods() {
        return methods;
    }

    /**
     * Unlike the other setters, copies into a new ArrayList; this turns a list of a Method subtype
     * into a List<Method> and keeps later changes to the caller's list out, while a null argument
     * throws NullPointerException.
     */
    public void setMethods(List<? extends Method> methods) {
        this.methods = new ArrayList<>(methods);
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
