/*
 * Holds the OData entity-id path placeholder and its name as shared, non-instantiable constants.
 */
package com.zallador.apigateway.core.odata;

public class ODataConstants {
    
    public static final String ENTITY_SET_ID_SUFFIX = "({entity-id})";
    public static final String ENTITY_SET_ID_NAME = "entity-id";
    
    private ODataConstants() {}

}
