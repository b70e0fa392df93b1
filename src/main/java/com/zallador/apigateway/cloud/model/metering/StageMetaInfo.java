/*
 * Serializable bean pairing a stage name with its capabilities through plain getters and setters.
 */
package com.zallador.apigateway.cloud.model.metering;

import java.io.Serializable;

/**
 * Name and capabilities of one stage of a cloud customer.
 */
public class StageMetaInfo implements Serializable {

    /**
     * Java serialization checks this id on read, and stageCapabilities is serialized along with
     * the name, so a non-null value must itself be Serializable.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private StageCapabilities stageCapabilities;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StageCapabilities getStageCapabilities() {
        return stageCapabilities;
    }

    public void setStageCapabilities(StageCapabilities stageCapabilities) {
        this.stageCapabilities = stageCapabilities;
    }
}
