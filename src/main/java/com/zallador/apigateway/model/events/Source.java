package com.zallador.apigateway.model.events;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Jackson omits null fields, so an unset externalref is absent from the JSON rather than written
 * as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Source implements Serializable {

    private String id;

    private String externalref;

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the externalref
     */
    public String getExternalref() {
        return externalref;
    }

    /**
     * @param externalref the externalref to set
     */
    public void setExternalref(String externalref) {
        this.externalref = externalref;
    }

}
