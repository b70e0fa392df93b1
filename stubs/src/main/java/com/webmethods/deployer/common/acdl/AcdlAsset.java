// Stand-in for the deployer's ACDL class (not served by any registry): only the members this project calls.
package com.webmethods.deployer.common.acdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import com.webmethods.deployer.common.acdl.AcdlConstants.SAGAssetType;

/**
 * One asset of a composite: name, display name, type, implementation, dependencies on other assets,
 * properties and free-form "other" markers. Once a type is given, the name is qualified by it: type
 * API and name "abc" give the asset "API.abc".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AcdlAsset {

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "displayName")
    private String displayName;

    /** The qualified type, e.g. "APIGateway:API". */
    @XmlAttribute(name = "type")
    private String type = SAGAssetType.APIGateway_API.getQualifiedType();

    @XmlElement(name = "implementation")
    private AcdlAssetImplementation implementation;

    @XmlElement(name = "dependency")
    private List<AcdlAssetDependency> dependencies = new ArrayList<>();

    @XmlElement(name = "property")
    private List<AcdlAssetProperty> properties = new ArrayList<>();

    @XmlElement(name = "other")
    private List<String> others = new ArrayList<>();

    /** Set for assets that only group others (e.g. communities) and carry no content of their own. */
    @XmlTransient
    private boolean grouping;

    /** Set once setType is called; the name is then qualified by the type. */
    @XmlTransient
    private boolean typed;

    public AcdlAsset() {
    }

    public AcdlAsset(String name, String displayName, boolean grouping) {
        this.name = name;
        this.displayName = displayName;
        this.grouping = grouping;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = typed ? qualified(getType(), name) : name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The asset type, or null when the stored type is not a known one. */
    public SAGAssetType getType() {
        return SAGAssetType.fromType(type);
    }

    public void setType(SAGAssetType type) {
        this.type = type == null ? null : type.getQualifiedType();
        this.typed = true;
        this.name = qualified(type, name);
    }

    private static String qualified(SAGAssetType type, String name) {
        return type == null || name == null || name.startsWith(type.getType()) ? name : type.getType() + name;
    }

    public AcdlAssetImplementation getImplementation() {
        return implementation;
    }

    public void setImplementation(AcdlAssetImplementation implementation) {
        this.implementation = implementation;
    }

    /** Sets an implementation of the given implementation type. */
    public void setImplementation(String implementationType) {
        this.implementation = new AcdlAssetImplementation(implementationType);
    }

    public List<AcdlAssetDependency> getDependencies() {
        return dependencies;
    }

    /** Adds the dependency unless one on the same asset is already there. */
    public void applyDependency(AcdlAssetDependency dependency) {
        for (AcdlAssetDependency d : dependencies) {
            if (d.getDependency() != null && d.getDependency().equals(dependency.getDependency())) {
                return;
            }
        }
        dependencies.add(dependency);
    }

    public List<AcdlAssetProperty> getProperties() {
        return properties;
    }

    /** Adds the property, replacing one of the same name. */
    public void applyProperty(AcdlAssetProperty property) {
        properties.removeIf(p -> p.getName() != null && p.getName().equals(property.getName()));
        properties.add(property);
    }

    public List<String> getOthers() {
        return others;
    }

    public void addOther(String other) {
        others.add(other);
    }
}
