/*
 * Holds the fixed mask string that stands in for hidden passwords.
 */
package com.zallador.apigateway.api;

public class APIExtensionConstants {
    public static final String MASK_PWD = "********************************";
}
