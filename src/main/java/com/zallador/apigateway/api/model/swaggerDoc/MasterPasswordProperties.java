/*
 * Reports the current master password settings: the expiry interval, the time of the last change
 * and the days remaining. All three are kept as strings with no computation in this class, and
 * each is omitted from the JSON when null.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "MasterPasswordProperties", description = "Describes the master password settings")
public class MasterPasswordProperties {
    @ApiModelProperty(value = "The expiry interval of the master password, in days")
    private String expireInterval;

    @ApiModelProperty(value = "When the master password was last changed")
    private String lastModified;

    /**
     * Not derived here from the other two fields; whoever fills the bean supplies this value
     * directly.
     */
    @ApiModelProperty(value = "Days left before the master password expires")
    private String daysToExpire;

    public String getExpireInterval() {
        return expireInterval;
    }

    public void setExpireInterval(String expireInterval) {
        this.expireInterval = expireInterval;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getDaysToExpire() {
        return daysToExpire;
    }

    public void setDaysToExpire(String daysToExpire) {
        this.daysToExpire = daysToExpire;
    }
}
