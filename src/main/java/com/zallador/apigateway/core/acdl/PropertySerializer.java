/*
 * Lets a type render itself as a single property value string.
 */
package com.zallador.apigateway.core.acdl;

interface PropertySerializer {

    String getValue();

}
