package com.zallador.apigateway.cloud.metering.license;

import com.zallador.pg.license.ILicenseVerifier;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * License verifier for the cloud environment, holding the metering flag.
 */
public class CloudLicenseVerifier implements ILicenseVerifier {
    
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(CloudLicenseVerifier.class,
                                                                               ILoggerProvider.LoggingFacility.ADMINISTRATION);

    /**
     * Defaults to false, so metering reads as disabled until setMeteringEnabled(true) is called.
     */
    private boolean meteringEnabled;
   
    
    /**
     * Checks if the metering is enabled in the cloud environment
     * @return    returns boolean value stating Metering enabled or not. 
     */
    public boolean isMeteringEnabled() {
        return this.meteringEnabled;
    }


    /**
     * Sets metering enabled value
     * @param isEnabled   whether metering is enabled
     */
    public void setMeteringEnabled(boolean isEnabled) {
        this.meteringEnabled = isEnabled;
    }

  
}
