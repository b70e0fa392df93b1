// Stand-in for the deployer's ACDL class (not served by any registry): only the members this project calls.
package com.webmethods.deployer.common.acdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A dependency of an asset on another, written as "prefix:name", where the prefix is the last
 * segment of the other asset's application namespace and the name is the other asset's
 * (type-qualified) name, e.g. "APIGateway:API.abc".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AcdlAssetDependency {

    @XmlAttribute(name = "ref")
    private String dependency;

    @XmlAttribute(name = "type")
    private String type;

    public AcdlAssetDependency() {
    }

    public AcdlAssetDependency(String assetName, String namespace) {
        this(assetName, namespace, null);
    }

    public AcdlAssetDependency(String assetName, String namespace, String type) {
        this.dependency = AcdlConstants.SAGApplicationNs.prefixOf(namespace) + ":" + assetName;
        this.type = type;
    }

    public String getDependency() {
        return dependency;
    }
}
