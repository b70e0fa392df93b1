package com.zallador.apigateway.core.sso;

import java.util.Map;

/**
 * <p>Creates idp meta-data; looked up under {@link #BEAN_NAME}.</p>
 */
public interface SSOMetadataGenerator {

    String BEAN_NAME = "SSOMetadataGenerator";

    /**
     * <p>Creates idp meta-data for the properties passed.
     *
     * @param properties Map of properties
     * @return boolean value indicating whether idp meta-data created successfully or not
     */
    default boolean saveIDPMetadata(Map<String, Object> properties) {
        // Implementations that do not override this report success without creating anything.
        return true;
    }
}
