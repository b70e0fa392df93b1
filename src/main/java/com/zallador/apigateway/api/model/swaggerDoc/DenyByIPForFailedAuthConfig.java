/*
 * Holds the settings for refusing requests from an IP address after too many failed
 * authentications, as a Jackson and Swagger bean with no logic of its own. The failure limit is an
 * int, while the counting window, the block length and its unit are free strings that this class
 * never parses, so their format is set by whatever reads them. Null strings and the list are
 * omitted from the JSON, but the boolean and the int always appear, as false and 0 when never set.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "DenyByIPForFailedAuthConfig", description = "Settings to deny requests from an IP address after repeated failed authentication")
public class DenyByIPForFailedAuthConfig {
    @ApiModelProperty(value = "Whether the restriction is enabled")
    private boolean isEnabled;

    @ApiModelProperty(value = "Number of failed authentications allowed")
    private int maximumFailedAuthRequests;

    @ApiModelProperty(value = "Period in which failed authentications are counted")
    private String maximumFailedAuthRequestsDuration;

    @ApiModelProperty(value = "What to do when the limit is exceeded, e.g. BLOCK")
    private String whenLimitExceeds;

    @ApiModelProperty(value = "How long an IP address stays blocked")
    private String blockDuration;

    @ApiModelProperty(value = "Unit of the block duration")
    private String blockDurationUnit;

    @ApiModelProperty(value = "IP addresses currently denied")
    private List<String> deniedIPList;

    /**
     * Named getIsEnabled rather than isEnabled, so Jackson exposes the property as isEnabled,
     * matching the field; renaming the getter would change the JSON key.
     */
    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public int getMaximumFailedAuthRequests() {
        return maximumFailedAuthRequests;
    }

    public void setMaximumFailedAuthRequests(int maximumFailedAuthRequests) {
        this.maximumFailedAuthRequests = maximumFailedAuthRequests;
    }

    public String getMaximumFailedAuthRequestsDuration() {
        return maximumFailedAuthRequestsDuration;
    }

    public void setMaximumFailedAuthRequestsDuration(String maximumFailedAuthRequestsDuration) {
        this.maximumFailedAuthRequestsDuration = maximumFailedAuthRequestsDuration;
    }

    public String getWhenLimitExceeds() {
        return whenLimitExceeds;
    }

    public void setWhenLimitExceeds(String whenLimitExceeds) {
        this.whenLimitExceeds = whenLimitExceeds;
    }

    public String getBlockDuration() {
        return blockDuration;
    }

    public void setBlockDuration(String blockDuration) {
        this.blockDuration = blockDuration;
    }

    public String getBlockDurationUnit() {
        return blockDurationUnit;
    }

    public void setBlockDurationUnit(String blockDurationUnit) {
        this.blockDurationUnit = blockDurationUnit;
    }

    public List<String> getDeniedIPList() {
        return deniedIPList;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes the caller makes to it show in
     * this object.
     */
    public void setDeniedIPList(List<String> deniedIPList) {
        this.deniedIPList = deniedIPList;
    }
}
