/*
 * Describes a package that groups APIs and plans by reference: their ids are stored as string
 * lists rather than nested objects, so callers resolve each id separately. Null name, description
 * or lists are left out of the JSON. The active flag is a primitive, so it is always present and
 * is false when unset.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "PackageResponse", description = "A package of APIs and plans")
public class PackageResponse {
    @ApiModelProperty(value = "Id of the package")
    private String id;

    @ApiModelProperty(value = "Name of the package")
    private String name;

    @ApiModelProperty(value = "Description of the package")
    private String description;

    @ApiModelProperty(value = "Whether the package is active")
    private boolean active;

    @ApiModelProperty(value = "Ids of the APIs of the package")
    private List<String> apis;

    @ApiModelProperty(value = "Ids of the plans of the package")
    private List<String> plans;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Uses the is prefix, so Jackson names the property active; a getActive getter would keep the
     * same name.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<String> getApis() {
        return apis;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show here; the same
     * holds for plans.
     */
    public void setApis(List<String> apis) {
        this.apis = apis;
    }

    public List<String> getPlans() {
        return plans;
    }

    public void setPlans(List<String> plans) {
        this.plans = plans;
    }
}
