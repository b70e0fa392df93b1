/*
 * Describes how one part of a multipart or form request body is encoded: its content type, the
 * headers for that part, the serialization style, and the explode and allowReserved flags. Each
 * field has a plain setter and a fluent setter that returns this.
 */
package com.zallador.apigateway.api.model.rest.openapi.parameter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.VendorExtensions;
import com.zallador.apigateway.api.model.rest.openapi.component.Header;
import java.io.Serializable;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Encoding extends VendorExtensions implements Serializable {
    private String contentType;
    /**
     * Per-part headers, keyed by header name.
     */
    private Map<String, Header> headers;
    private StyleEnum style;
    /**
     * These are Boolean objects rather than booleans, so null can mean the value was not given,
     * and it is then left out of the JSON.
     */
    private Boolean explode;
    private Boolean allowReserved;

    private static final long serialVersionUID = 1L;

    /**
     * Encoding styles. toString gives the name of the matching constant of the OpenAPI library
     * (e.g. SPACE_DELIMITED), so that valueOf(toString().toUpperCase()) finds it there.
     */
    public enum StyleEnum {
        /**
         * The constant names drop the underscores, while toString keeps them: FORM gives FORM,
         * SPACEDELIMITED gives SPACE_DELIMITED, and DEEPOBJECT gives DEEP_OBJECT.
         */
        FORM("FORM"), SPACEDELIMITED("SPACE_DELIMITED"), PIPEDELIMITED("PIPE_DELIMITED"), DEEPOBJECT("DEEP_OBJECT");

        private final String libraryName;

        StyleEnum(String libraryName) {
            this.libraryName = libraryName;
        }

        /**
         * Only toString changes here. name() and valueOf still use the constant names, so
         * valueOf("SPACE_DELIMITED") on this enum throws IllegalArgumentException.
         */
        @Override
        public String toString() {
            return libraryName;
        }
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Encoding contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public Map<String, Header> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, Header> headers) {
        this.headers = headers;
    }

    public Encoding headers(Map<String, Header> headers) {
        this.headers = headers;
        return this;
    }

    public StyleEnum getStyle() {
        return style;
    }

    public void setStyle(StyleEnum style) {
        this.style = style;
    }

    public Encoding style(StyleEnum style) {
        this.style = style;
        return this;
    }

    public Boolean getExplode() {
        return explode;
    }

    public void setExplode(Boolean explode) {
        this.explode = explode;
    }

    public Encoding explode(Boolean explode) {
        this.explode = explode;
        return this;
    }

    public Boolean getAllowReserved() {
        return allowReserved;
    }

    public void setAllowReserved(Boolean allowReserved) {
        this.allowReserved = allowReserved;
    }

    public Encoding allowReserved(Boolean allowReserved) {
        this.allowReserved = allowReserved;
        return this;
    }
}
