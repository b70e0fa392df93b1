/*
 * Mutable holder for one masking rule: an action string, a MaskingType and a replacement value.
 */
package com.zallador.apigateway.api.model;

public class MaskingCriteria {
    private String action;
    private MaskingType maskingType;
    /**
     * Starts as an empty string, so getMaskValue returns "" rather than null until a value is set.
     */
    private String maskValue = "";

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public MaskingType getMaskingType() {
        return maskingType;
    }

    public void setMaskingType(MaskingType maskingType) {
        this.maskingType = maskingType;
    }

    public String getMaskValue() {
        return maskValue;
    }

    public void setMaskValue(String maskValue) {
        this.maskValue = maskValue;
    }
}
