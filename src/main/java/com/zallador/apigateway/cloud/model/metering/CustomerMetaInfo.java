/*
 * Maps a customer record with a name, email, Capabilities and a list of StageMetaInfo to and from
 * JSON. It is stored as a customerDetails document in the gateway_metering index.
 */
package com.zallador.apigateway.cloud.model.metering;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.zallador.apigateway.api.model.annotation.Document;

import java.io.Serializable;
import java.util.List;

/**
 * Output follows the listed property order. Null fields, such as an unset stages list, are
 * omitted, and unknown input properties are ignored.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(indexName = "gateway_metering", typeName = "customerDetails")
@JsonPropertyOrder({
    "name",
    "email",
    "capabilities",
    "stages"
})
public class CustomerMetaInfo implements Serializable
{

    // The Java field is customer but the JSON name is name; the same JsonProperty on the field and
    // on both accessors keeps reading and writing on that one name.
    @JsonProperty("name")
    private String customer;
    @JsonProperty("email")
    private String email;
    @JsonProperty("capabilities")
    private Capabilities capabilities;
    @JsonProperty("stages")
    private List<StageMetaInfo> stages = null;
    private final static long serialVersionUID = -4180777533167736492L;

    @JsonProperty("name")
    public String getCustomer() {
        return customer;
    }

    @JsonProperty("name")
    public void setCustomer(String customer) {
        this.customer = customer;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonProperty("capabilities")
    public Capabilities getCapabilities() {
        return capabilities;
    }

    @JsonProperty("capabilities")
    public void setCapabilities(Capabilities capabilities) {
        this.capabilities = capabilities;
    }

    @JsonProperty("stages")
    public List<StageMetaInfo> getStages() {
        return stages;
    }

    @JsonProperty("stages")
    public void setStages(List<StageMetaInfo> stages) {
        this.stages = stages;
    }

}
