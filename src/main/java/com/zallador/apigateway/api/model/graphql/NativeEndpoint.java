/*
 * Holds a single URL as a serializable bean; a null URL is left out of the JSON Jackson writes.
 */
package com.zallador.apigateway.api.model.graphql;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NativeEndpoint implements Serializable {
    private String url;

    private static final long serialVersionUID = 1L;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
