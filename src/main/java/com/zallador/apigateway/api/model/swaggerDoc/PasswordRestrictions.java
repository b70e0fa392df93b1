/*
 * Lists the rules a user password must meet: an on switch, a minimum length, minimum counts of
 * upper case, lower case, digit and special characters, and a history depth. Every field is a
 * primitive, so Jackson always writes all of them, with 0 meaning unset, and the NON_NULL setting
 * has no effect on this bean. No password is checked in this class.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "PasswordRestrictions", description = "This defines the rules a user password must meet")
public class PasswordRestrictions {
    @ApiModelProperty(value = "Whether the restrictions apply")
    private boolean isEnabled;

    /**
     * Nothing ties the minimum length to the per-kind minimums. With minUpperCase, minLowerCase,
     * minDigits and minSpecialChars each at 2, a password needs at least 8 characters even if this
     * field is set lower.
     */
    @ApiModelProperty(value = "Minimum number of characters")
    private int minLength;

    @ApiModelProperty(value = "Minimum number of upper case letters")
    private int minUpperCase;

    @ApiModelProperty(value = "Minimum number of lower case letters")
    private int minLowerCase;

    @ApiModelProperty(value = "Minimum number of digits")
    private int minDigits;

    @ApiModelProperty(value = "Minimum number of special characters")
    private int minSpecialChars;

    /**
     * Held as an int with no lower or upper bound enforced here.
     */
    @ApiModelProperty(value = "Number of earlier passwords that cannot be reused")
    private int maxHistory;

    public boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMinUpperCase() {
        return minUpperCase;
    }

    public void setMinUpperCase(int minUpperCase) {
        this.minUpperCase = minUpperCase;
    }

    public int getMinLowerCase() {
        return minLowerCase;
    }

    public void setMinLowerCase(int minLowerCase) {
        this.minLowerCase = minLowerCase;
    }

    public int getMinDigits() {
        return minDigits;
    }

    public void setMinDigits(int minDigits) {
        this.minDigits = minDigits;
    }

    public int getMinSpecialChars() {
        return minSpecialChars;
    }

    public void setMinSpecialChars(int minSpecialChars) {
        this.minSpecialChars = minSpecialChars;
    }

    public int getMaxHistory() {
        return maxHistory;
    }

    public void setMaxHistory(int maxHistory) {
        this.maxHistory = maxHistory;
    }
}
