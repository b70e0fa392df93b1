// Stand-in for the deployer's ACDL class (not served by any registry): only the members this project calls.
package com.webmethods.deployer.common.acdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/** The implementation of an asset: its implementation type, e.g. "API". */
@XmlAccessorType(XmlAccessType.FIELD)
public class AcdlAssetImplementation {

    @XmlAttribute(name = "type")
    private String type;

    public AcdlAssetImplementation() {
    }

    public AcdlAssetImplementation(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
