/*
 * Two accessors; each returns null, as the class keeps no state.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

public class InputAPIImplementation {
    public String getMaturityState() {
        return null;
    }

    public String[] getNativeBaseURLs() {
        return null;
    }
    
 }
