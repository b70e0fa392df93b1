package com.zallador.apigateway.api.model.wspolicy;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WSPolicyImportData implements Serializable {
    private String algorithmSuite;

    private static final long serialVersionUID = 1L;

    public String getAlgorithmSuite() {
        return algorithmSuite;
    }

    public void setAlgorithmSuite(String algorithmSuite) {
        this.algorithmSuite = algorithmSuite;
    }
}
