/*
 * Bean that holds the account-lock rules for failed logins and is described for the Swagger model.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "AccountLockSettings", description = "This defines the account lock settings for failed logins")
public class AccountLockSettings {
    /**
     * With getter getIsEnabled and setter setIsEnabled, Jackson names the property "isEnabled", so
     * renaming the accessors changes the JSON key.
     */
    @ApiModelProperty(value = "Whether accounts are locked after too many failed logins")
    private boolean isEnabled;

    /**
     * The primitive ints read as 0 when absent, so 0 cannot be told apart from unset. NON_NULL
     * never omits primitives, so these fields and isEnabled are always written.
     */
    @ApiModelProperty(value = "Number of failed logins after which the account is locked")
    private int maximumLoginAttempts;

    @ApiModelProperty(value = "How long the account stays locked")
    private int expirationInterval;

    /**
     * The unit is free text and is not validated here; expirationInterval only has meaning
     * together with it.
     */
    @ApiModelProperty(value = "Unit of the lock interval, e.g. minutes or hours")
    private String timeIntervalUnit;

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public int getMaximumLoginAttempts() {
        return maximumLoginAttempts;
    }

    public void setMaximumLoginAttempts(int maximumLoginAttempts) {
        this.maximumLoginAttempts = maximumLoginAttempts;
    }

    public int getExpirationInterval() {
        return expirationInterval;
    }

    public void setExpirationInterval(int expirationInterval) {
        this.expirationInterval = expirationInterval;
    }

    public String getTimeIntervalUnit() {
        return timeIntervalUnit;
    }

    public void setTimeIntervalUnit(String timeIntervalUnit) {
        this.timeIntervalUnit = timeIntervalUnit;
    }
}
