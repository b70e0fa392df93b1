/*
 * Lists validator kinds, each printing as display text, e.g. SAFE_TEXT prints SafeText.
 */
package com.zallador.apigateway.api.model;

public enum ValidatorType {

    EMAIL("Email"),
    PHONE("Phone"),
    DATE("Date"),
    FILENAME("FileName"),
    SAFE_TEXT("SafeText"),
    GLOBAL("Global");
    
    private final String text;
    
    ValidatorType(String text) {
        this.text = text;
    }
    
    /**
     * Returns the display text, not the constant name, which name() still gives.
     */
    @Override
    public String toString() {
        return text;
    }
}
