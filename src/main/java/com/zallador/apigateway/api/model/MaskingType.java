/*
 * Lowercase constants, so valueOf accepts exactly "mask" or "filter".
 */
package com.zallador.apigateway.api.model;

public enum MaskingType {
    mask, filter
}
