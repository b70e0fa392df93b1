/*
 * Abstract base for API services, holding the identity, version and family references shared by
 * REST and SOAP APIs, plus the child lists that subclasses walk in their visit methods: endpoints,
 * policies, properties, maturity states, API groups and attachments. XmlSeeAlso registers the two
 * concrete subclasses so a JAXB context built for this type also knows them. This class sets no
 * ACDL asset type and declares no visit; each subclass sets the type in its constructors and
 * chooses which of these lists it links.
 */
package com.zallador.apigateway.model.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({RestService.class, SoapService.class})
public abstract class Service extends RepositoryObject implements Serializable {

    private UUID centraSiteKey;
    private String icon;
    private String accessToken;
    private String systemVersion;
    private String versionFamilyRef;
    private String apiFamilyRef;
    private String version;
    // Tags are one plain string, not a list; no parsing happens here.
    private String tags;
    // Transient, so skipped by Java serialization; because Service is Serializable, its field
    // initializers do not rerun on deserialization, so these lists come back null until set.
    private transient List<EndPoint> endPointList = new ArrayList<>();
    private transient List<Policy> policyList = new ArrayList<>();
    private transient List<Property> properties = new ArrayList<>();
    // maturityState and apiGroups both hold Category objects; the subclasses' visit methods tell
    // them apart only by the connection type, referencesAPIMaturityStatus or referencesAPIGroup.
    private transient List<Category> maturityState = new ArrayList<>();
    private transient List<Category> apiGroups = new ArrayList<>();
    private transient List<Attachment> attachments = new ArrayList<>();

    public Service() {
        //Default constructor
    }

    // Parameter order is apiFamilyRef then versionFamilyRef, the reverse of the field order;
    // version receives what the subclasses call displayVersion.
    public Service(String id, I18NString name, I18NString shortDescription, I18NString longDescription, String owner, Date lastModified, Date createDate, UUID centraSiteKey,
                   String icon, String accessToken, String systemVersion, String version, String apiFamilyRef, String versionFamilyRef) {
        super(id, name, shortDescription, longDescription, owner, lastModified, createDate);
        this.centraSiteKey = centraSiteKey;
        this.icon = icon;
        this.accessToken = accessToken;
        this.systemVersion = systemVersion;
        this.version = version;
        this.versionFamilyRef = versionFamilyRef;
        this.apiFamilyRef = apiFamilyRef;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public UUID getCentraSiteKey() {
        return centraSiteKey;
    }

    public void setCentraSiteKey(UUID centraSiteKey) {
        this.centraSiteKey = centraSiteKey;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getVersionFamilyRef() {
        return versionFamilyRef;
    }

    public void setVersionFamilyRef(String versionFamilyRef) {
        this.versionFamilyRef = versionFamilyRef;
    }

    public String getApiFamilyRef() {
        return apiFamilyRef;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setApiFamilyRef(String apiFamilyRef) {
        this.apiFamilyRef = apiFamilyRef;
    }

    public List<EndPoint> getEndPointList() {
        return endPointList;
    }

    public void setEndPointList(List<EndPoint> endPointList) {
        this.endPointList = endPointList;
    }

    public List<Policy> getPolicyList() {
        return policyList;
    }

    public void setPolicyList(List<Policy> policyList) {
        this.policyList = policyList;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public List<Category> getMaturityState() {
        return maturityState;
    }

    public void setMaturityState(List<Category> maturityState) {
        this.maturityState = maturityState;
    }

    public List<Category> getApiGroups() {
        return apiGroups;
    }

    public void setApiGroups(List<Category> apiGroups) {
        this.apiGroups = apiGroups;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
