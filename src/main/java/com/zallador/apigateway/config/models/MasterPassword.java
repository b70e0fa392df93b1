package com.zallador.apigateway.config.models;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A change of the master password of the password store: its expiry interval, and the old and new
 * password.
 */
@ApiModel(value = "MasterPassword", description = "Used to change the master password of API Gateway")
public class MasterPassword {

    @ApiModelProperty(value = "Expiry interval of the master password")
    private String expiry;

    @ApiModelProperty(value = "The current master password")
    private String oldPassword;

    @ApiModelProperty(value = "The new master password")
    private String newPassword;

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    @Override
    public String toString() {
        // The passwords are never written out.
        return "MasterPassword{expiry='" + expiry + "'}";
    }
}
