package com.zallador.apigateway.model.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.acdl.ACDLVisitor;
import com.zallador.apigateway.acdl.utils.ACDLUtils;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetImplementation;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Base of the portal model. Every object is one asset of the ACDL composite: visiting it registers
 * the asset and writes the object as JSON into the archive. Transient fields hold the children,
 * which are visited as assets of their own and so are left out of the JSON.
 */
public abstract class RepositoryObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Prefix of the generated ids, removed again when entry names are built. */
    private static final String UUID_PREFIX = "uuid:";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private String id;
    private I18NString name;
    private I18NString shortDescription;
    private I18NString longDescription;
    private String owner;
    private Date lastModified;
    private Date createDate;

    /** The asset type, set by each subclass constructor. */
    protected transient AcdlConstants.SAGAssetType acdlAssetType;

    public RepositoryObject() {
        // Default constructor
    }

    public RepositoryObject(String id, I18NString name, I18NString shortDescription, I18NString longDescription,
                            String owner, Date lastModified, Date createDate) {
        this.id = id;
        this.name = name;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.owner = owner;
        this.lastModified = lastModified;
        this.createDate = createDate;
    }

    /**
     * Visits this object and its children, and returns the asset of this object.
     */
    public abstract AcdlAsset visit(ACDLVisitor visitor) throws IOException;

    /**
     * Registers the asset of this object in the composite and writes the object as a JSON entry.
     */
    protected AcdlAsset visitInternal(ACDLVisitor visitor) throws IOException {
        AcdlAsset asset = new AcdlAsset(getAssetName(visitor), getDisplayName(), false);
        if (acdlAssetType != null) {
            asset.setType(acdlAssetType);
            asset.setImplementation(new AcdlAssetImplementation(acdlAssetType.getImplType()));
        }
        visitor.add(getEntryName(visitor), toJson());
        visitor.getCompositeAsset().addAsset(asset);
        return asset;
    }

    /** The archive entry of this object: "<type>/<id>.json". */
    protected String getEntryName(ACDLVisitor visitor) {
        String type = acdlAssetType == null ? getClass().getSimpleName() : acdlAssetType.getType();
        return removeDot(type) + '/' + ACDLUtils.removeUUIDColon(getId()) + ".json";
    }

    /** The asset name of this object, its id. */
    protected String getAssetName(ACDLVisitor visitor) {
        return getId();
    }

    /** Removes the dots of a type name, so it can name an archive folder. */
    protected static String removeDot(String value) {
        return value == null ? null : value.replace(".", "");
    }

    protected String toJson() throws IOException {
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(this);
    }

    @JsonIgnore
    private String getDisplayName() {
        return name == null ? null : name.toString();
    }

    /** The id; an object made without one gets a generated "uuid:..." id on first use. */
    public String getId() {
        if (id == null) {
            id = UUID_PREFIX + UUID.randomUUID();
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public I18NString getName() {
        return name;
    }

    public void setName(I18NString name) {
        this.name = name;
    }

    public I18NString getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(I18NString shortDescription) {
        this.shortDescription = shortDescription;
    }

    public I18NString getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(I18NString longDescription) {
        this.longDescription = longDescription;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
