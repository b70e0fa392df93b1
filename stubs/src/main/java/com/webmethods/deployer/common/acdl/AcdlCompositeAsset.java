// Stand-in for the deployer's ACDL class (not served by any registry): only the members this project calls.
package com.webmethods.deployer.common.acdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The root of an ACDL descriptor: the composite with its build data and its assets. */
@XmlRootElement(name = "composite")
@XmlAccessorType(XmlAccessType.FIELD)
public class AcdlCompositeAsset {

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "displayName")
    private String displayName;

    @XmlAttribute(name = "targetNamespace")
    private String targetNamespace;

    @XmlAttribute(name = "runtimeVersion")
    private String runtimeVersion;

    @XmlElement(name = "buildDatum")
    private List<BuildDatum> buildData = new ArrayList<>();

    @XmlElement(name = "asset")
    private List<AcdlAsset> assets = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    public void setRuntimeVersion(String runtimeVersion) {
        this.runtimeVersion = runtimeVersion;
    }

    /** Sets a build datum, replacing one of the same key. */
    public void applyBuildDatum(String key, String value) {
        buildData.removeIf(d -> d.key.equals(key));
        buildData.add(new BuildDatum(key, value));
    }

    public List<AcdlAsset> getAssets() {
        return assets;
    }

    public void addAsset(AcdlAsset asset) {
        assets.add(asset);
    }

    public Boolean removeAsset(AcdlAsset asset) {
        return assets.remove(asset);
    }

    public boolean hasAsset(String assetName) {
        for (AcdlAsset a : assets) {
            if (a != null && assetName != null && assetName.equals(a.getName())) {
                return true;
            }
        }
        return false;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class BuildDatum {
        @XmlAttribute(name = "key")
        String key;

        @XmlAttribute(name = "value")
        String value;

        BuildDatum() {
        }

        BuildDatum(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
