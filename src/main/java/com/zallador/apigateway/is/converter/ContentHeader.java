/*
 * Jackson-bound holder for a single Content-Disposition header value. Null values are left out
 * when writing, and unknown properties are ignored when reading, so a wider header map can be
 * bound to it.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentHeader implements Serializable {
    private static final long serialVersionUID = -5527243715363407137L;

    @JsonProperty("Content-Disposition")
    String contentDisposition;

    public String getContentDisposition() {
        return contentDisposition;

    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }
}
