/*
 * Holds when user passwords expire and who is told in advance: an on switch, two day counts and a
 * list of email addresses. The switch and the counts are primitives and always appear in the JSON,
 * as false and 0 if never set. A null address list is omitted.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "PasswordExpirySettings", description = "This defines when user passwords expire")
public class PasswordExpirySettings {
    @ApiModelProperty(value = "Whether passwords expire")
    private boolean isEnabled;

    @ApiModelProperty(value = "Days after which a password expires")
    private int expirationInterval;

    /**
     * Counts back from the expiry day: with expirationInterval at 90 and this at 7, the notice day
     * is day 83. Nothing here checks that this value is below the interval.
     */
    @ApiModelProperty(value = "Days before expiry when a reminder email is sent")
    private int expiryEmailBefore;

    @ApiModelProperty(value = "Addresses that get the expiry notices")
    private List<String> emailIds;

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public int getExpirationInterval() {
        return expirationInterval;
    }

    public void setExpirationInterval(int expirationInterval) {
        this.expirationInterval = expirationInterval;
    }

    public int getExpiryEmailBefore() {
        return expiryEmailBefore;
    }

    public void setExpiryEmailBefore(int expiryEmailBefore) {
        this.expiryEmailBefore = expiryEmailBefore;
    }

    public List<String> getEmailIds() {
        return emailIds;
    }

    public void setEmailIds(List<String> emailIds) {
        this.emailIds = emailIds;
    }
}
