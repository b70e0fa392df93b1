/*
 * Applies updated Kerberos settings; any failure surfaces as a checked exception.
 */
package com.zallador.apigateway.core.administration;

import com.zallador.apigateway.api.model.administration.KerberosSettings;

public interface ISKerberosSettingsManager {
    void update(KerberosSettings kerberosSettings) throws Exception;
}
