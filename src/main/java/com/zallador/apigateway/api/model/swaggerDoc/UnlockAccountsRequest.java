/*
 * Request model holding an inner object with an array of user names, both read through getters
 * only.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModelProperty;

public class UnlockAccountsRequest {

    @ApiModelProperty(value = "Specifies the accounts to be unlocked.")
    private UnlockAccounts unLockAccounts;

    public UnlockAccounts getUnLockAccounts() {
        return unLockAccounts;
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing UnlockAccountsRequest.
     */
    public class UnlockAccounts {
        @ApiModelProperty(value = "Username that needs to be unlocked.")
        private String[] userName;

        public String[] getUserName() {
            return userName;
        }
    }
}
