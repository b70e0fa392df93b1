/*
 * Lets a type fill itself from a property value string.
 */
package com.zallador.apigateway.core.acdl;

interface PropertyDeSerializer {

    void setPropertyValue(String propertyValues);


}
