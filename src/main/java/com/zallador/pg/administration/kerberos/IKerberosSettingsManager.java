package com.zallador.pg.administration.kerberos;

import com.zallador.apigateway.api.model.administration.KerberosSettings;

/**
 * Reads and writes the gateway's single Kerberos settings entity.
 */
public interface IKerberosSettingsManager {

    void saveKerberosSettings(KerberosSettings kbs) throws Exception;

    KerberosSettings getKerberosSettings() throws Exception;
}
